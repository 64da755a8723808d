/*
 * Holds one device row's views, looking them up once in the constructor so binding does not search
 * the layout again. A tap on the row becomes a call to the IViewHolder with the holder's position.
 */
package com.alvinor.bravensport.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvinor.bravensport.R;

public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final TextView text_device_name;
    public final TextView text_device_model;
    public final TextView text_device_setup;
    public final ImageView signal_img;
    private final IViewHolder mListener;

    public DeviceViewHolder(View v, IViewHolder listener) {
        super(v);
        text_device_name = (TextView) v.findViewById(R.id.text_device_name);
        text_device_model = (TextView) v.findViewById(R.id.text_device_model);
        text_device_setup = (TextView) v.findViewById(R.id.text_device_setup);
        signal_img = (ImageView) v.findViewById(R.id.signal_img);
        mListener = listener;
        // The holder itself is the row's click listener, so every tap runs onClick with this
        // holder's position at that moment.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the position is passed; the listener, such as DevicesListAdapter, maps it to its
        // own data.
        mListener.onClickItem(getPosition());
    }

    public interface IViewHolder {
        void onClickItem(int position);
    }
}

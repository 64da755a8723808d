/*
 * Feeds a RecyclerView with scanned Bluetooth devices held in an array snapshot, binding each
 * row's name, type and a signal icon chosen from its RSSI. Row taps arrive from DeviceViewHolder
 * through onClickItem, which records the position and reports the matching BluetoothDevice to the
 * IListAdapterListener given at construction. New scan results only show after setListDevices
 * replaces the snapshot.
 */
package com.alvinor.bravensport.adapters;

import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvinor.bravensport.R;
import com.alvinor.bravensport.activities.DeviceScanActivity;
import com.alvinor.bravensport.classes.AlvinorDevice;
import com.alvinor.bravensport.views.DeviceViewHolder;

import java.util.ArrayList;

public class DevicesListAdapter extends RecyclerView.Adapter<DeviceViewHolder> implements DeviceViewHolder.IViewHolder {
    /**
     * Marks no selection; hasSelection treats any negative index as none.
     */
    private final int ITEM_NULL = -1;
    private final IListAdapterListener mListAdapterListener;
    private AlvinorDevice[] mListDevices;
    /**
     * Selection is kept as an index into mListDevices, not as a device, so setListDevices does not
     * clear it. After the array is swapped it points at whatever device now sits there, or at none
     * if the new array is shorter.
     */
    private int mSelectedItem = ITEM_NULL;
    private int rssi_val = 0;

    public DevicesListAdapter(IListAdapterListener listener) {
        mListAdapterListener = listener;
        // Starts empty so getItemCount returns 0 and hasSelection returns false before any scan
        // results arrive.
        mListDevices = new AlvinorDevice[0];
    }

    @Override
    public void onClickItem(int position) {
        mSelectedItem = position;
        // Goes through getSelectedItem, so a position outside the current array is reported to the
        // listener as null rather than throwing.
        mListAdapterListener.onDeviceItemSelected(getSelectedItem());
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_devices_item, parent, false);
        return new DeviceViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, final int position) {

        Log.v("TAG","getName = " + mListDevices[position].getDevice().getName());
        holder.text_device_name.setText(mListDevices[position].getDevice().getName());
        holder.text_device_model.setText("Model: " + mListDevices[position].getDevice().getType() + "   ");
        // The typefaces are read from a static field on DeviceScanActivity on every bind.
        holder.text_device_name.setTypeface(DeviceScanActivity.typeface_reg);
        holder.text_device_model.setTypeface(DeviceScanActivity.typeface_reg);
        holder.text_device_setup.setTypeface(DeviceScanActivity.typeface_reg);
        // Ranges are in dBm: for example -75 falls in [-80, -70) and shows ic_signal_2, and -95
        // shows ic_signal_0. Any positive value matches no range and shows ic_signal_unknown.
        rssi_val = mListDevices[position].getRssi();
        // Pick the signal bar icon matching the RSSI range
        if((-90 <= rssi_val) && (rssi_val < -80)){
            holder.signal_img.setImageResource(R.drawable.ic_signal_1);
        } else if ((-80 <= rssi_val) && (rssi_val < -70)){
            holder.signal_img.setImageResource(R.drawable.ic_signal_2);
        } else if ((-70 <= rssi_val) && (rssi_val < -60)){
            holder.signal_img.setImageResource(R.drawable.ic_signal_3);
        } else if ((-60 <= rssi_val) && (rssi_val <= 0)){
            holder.signal_img.setImageResource(R.drawable.ic_signal_4);
        } else if (rssi_val < -90){
            holder.signal_img.setImageResource(R.drawable.ic_signal_0);
        } else {
            holder.signal_img.setImageResource(R.drawable.ic_signal_unknown);
        }
    }

    @Override
    public int getItemCount() {
        return mListDevices.length;
    }

    public void setListDevices(ArrayList<AlvinorDevice> listDevices) {
        // Copies the list into an array, so later changes to the caller's list stay hidden until
        // the next call; notifyDataSetChanged then rebinds every row.
        mListDevices = listDevices.toArray(new AlvinorDevice[listDevices.size()]);
        notifyDataSetChanged();
    }

    public BluetoothDevice getSelectedItem() {
        // Returns null when nothing is selected or the stored index is out of range for the
        // current array.
        return hasSelection() ? mListDevices[mSelectedItem].getDevice() : null;
    }

    public boolean hasSelection() {
        return mSelectedItem >= 0 && mSelectedItem < mListDevices.length;
    }

    public interface IListAdapterListener {
        void onDeviceItemSelected(BluetoothDevice selectedDevice);
    }
}

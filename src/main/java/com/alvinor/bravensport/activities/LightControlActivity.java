/*
 * A screen with two toggles that switches the earbuds' light over the shared GAIA link and
 * repaints both toggles to show the chosen state. It depends on ModelActivity's lifecycle: the
 * base onResume installs the handler from getGaiaHandler on the link, and this class's onResume
 * then offers the Bluetooth settings if the link is down. The inner handler reports a dropped link
 * only while the phone's Bluetooth adapter is on, and answers a link error with the settings
 * alert.
 */
package com.alvinor.bravensport.activities;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alvinor.bravensport.Constants;
import com.alvinor.bravensport.R;
import com.csr.gaia.library.GaiaLink;

/**
 * Switches the earbuds' light on and off.
 */
public class LightControlActivity extends ModelActivity implements View.OnClickListener {
    public static String TAG = LightControlActivity.class.getSimpleName();
    private TextView light_on, light_off;
    private BluetoothAdapter mBluetoothAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.light_control);
        // Kept so the handler can tell a disconnect caused by Bluetooth being switched off from
        // the earbuds going away.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        light_on = (TextView) findViewById(R.id.light_on);
        light_off = (TextView) findViewById(R.id.light_off);
        light_on.setOnClickListener(this);
        light_off.setOnClickListener(this);
        findViewById(R.id.light_back).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // super.onResume runs first, so the handler is already installed on the link before this
        // check shows any alert.
        if (!mGaiaLink.isConnected()) {
            gotoSettingsMessage(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.light_back:
                finish();
                break;
            case R.id.light_on:
                setLight(true);
                break;
            case R.id.light_off:
                setLight(false);
                break;
        }
    }

    /**
     * Both toggles are repainted on every call, so exactly one shows as active: on gives on_bg and
     * off_bg, off gives the _dup pair. The backgrounds change before the command is sent.
     */
    private void setLight(boolean enable) {
        Log.i(TAG, "Light is: " + enable);
        if (enable) {
            light_on.setBackgroundResource(R.drawable.on_bg);
            light_off.setBackgroundResource(R.drawable.off_bg);
            mGaiaLink.sendCommand(10, Constants.COMMAND_LIGHT_CONTROL);
        } else {
            light_on.setBackgroundResource(R.drawable.on_bg_dup);
            light_off.setBackgroundResource(R.drawable.off_bg_dup);
            mGaiaLink.sendCommand(10, Constants.COMMAND_LIGHT_OFF);
        }
    }

    @Override
    protected Handler getGaiaHandler() {
        // A new handler each time the screen resumes replaces whatever handler the link held
        // before.
        return new GaiaHandler();
    }

    private class GaiaHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The integer in msg.what is mapped to the link's message enum; every message other
            // than DISCONNECTED and ERROR is ignored here.
            switch (GaiaLink.Message.valueOf(msg.what)) {
                case DISCONNECTED:
                    Log.d(TAG, "DISCONNECTED");
                    // With the adapter off no alert appears; the link is simply left down until
                    // Bluetooth returns.
                    if (mBluetoothAdapter.isEnabled()) {
                        onConnectionLost();
                        showDisconnectedAlert(LightControlActivity.this);
                    }
                    break;
                case ERROR:
                    Log.d(TAG, "ERROR light control");
                    gotoSettingsMessage(LightControlActivity.this);
                    break;
                default:
                    break;
            }
        }
    }
}

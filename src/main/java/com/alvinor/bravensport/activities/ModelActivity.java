/*
 * Base for the screens that drive the earbuds: it holds the process-wide GAIA link, builds a
 * volume dialog whose bar views subclasses fill in, and routes link messages to the subclass's
 * handler. onResume installs getGaiaHandler on the link and registers a Bluetooth state receiver,
 * and onPause unregisters it, so onBluetoothEnabled fires only while the screen is resumed. Both
 * alert helpers go through one builder whose OK button opens the Bluetooth settings for a result,
 * and setVolume sets the phone's music stream.
 */
package com.alvinor.bravensport.activities;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvinor.bravensport.R;
import com.csr.gaia.library.GaiaLink;

/**
 * Base of the screens that talk to the earbuds: the shared GAIA link, the alerts that lead to the
 * Bluetooth settings and the volume dialog.
 */
public abstract class ModelActivity extends AppCompatActivity {
    private final static String TAG = ModelActivity.class.getSimpleName();
    /**
     * Seconds the volume dialog stays up after the last volume change.
     */
    private static final int VOLUME_DIALOG_SECONDS = 3;

    /**
     * getInstance returns one shared link, so every screen sees the same connection state and the
     * handler set by the screen most recently resumed.
     */
    protected GaiaLink mGaiaLink = GaiaLink.getInstance();
    protected GaiaLink.Transport mTransport = GaiaLink.Transport.BT_SPP;

    protected Dialog cdd;
    protected ImageView cust_vol_level1, cust_vol_level2, cust_vol_level3, cust_vol_level4,
            cust_vol_level5, cust_vol_level6, cust_vol_level7, cust_vol_level8;
    protected TextView vol_status;
    protected Handler handler = new Handler();
    /**
     * Seconds counted by widgetUpdateRunner; it is set back to 0 when the dialog is dismissed.
     */
    protected int handler_value = 0;
    /**
     * Counts the seconds since the last volume change and closes the dialog after a few.
     */
    protected Runnable widgetUpdateRunner = new Runnable() {
        @Override
        public void run() {
            // Starting from 0 the runner counts 1, 2 and 3 at one-second steps, and the next run
            // finds 3 and dismisses, about three seconds after the first run.
            if (handler_value >= VOLUME_DIALOG_SECONDS) {
                handler_value = 0;
                cdd.dismiss();
            } else {
                handler_value++;
                // The runner reposts itself until the count reaches the limit, so a single post
                // keeps the dialog's timer going.
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ERROR is the fallback for a missing extra, so only an explicit STATE_ON calls
            // onBluetoothEnabled; turning off and intermediate states are ignored.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                onBluetoothEnabled();
            }
        }
    };

    /**
     * The handler that receives the link's messages while this screen is in front.
     */
    protected abstract Handler getGaiaHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is built but not shown here; its bar and status views are looked up once so
        // later volume changes only update them.
        cdd = new Dialog(this);
        cdd.setContentView(R.layout.volume_dialog);
        cust_vol_level1 = (ImageView) cdd.findViewById(R.id.cust_vol_level1);
        cust_vol_level2 = (ImageView) cdd.findViewById(R.id.cust_vol_level2);
        cust_vol_level3 = (ImageView) cdd.findViewById(R.id.cust_vol_level3);
        cust_vol_level4 = (ImageView) cdd.findViewById(R.id.cust_vol_level4);
        cust_vol_level5 = (ImageView) cdd.findViewById(R.id.cust_vol_level5);
        cust_vol_level6 = (ImageView) cdd.findViewById(R.id.cust_vol_level6);
        cust_vol_level7 = (ImageView) cdd.findViewById(R.id.cust_vol_level7);
        cust_vol_level8 = (ImageView) cdd.findViewById(R.id.cust_vol_level8);
        vol_status = (TextView) cdd.findViewById(R.id.vol_status);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replacing the receive handler on resume means link messages go to whichever screen is in
        // front.
        mGaiaLink.setReceiveHandler(getGaiaHandler());
        // Registered on resume and unregistered on pause; the two calls must stay paired or
        // unregisterReceiver throws for a receiver that was never registered.
        registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mBluetoothStateReceiver);
        super.onPause();
    }

    /**
     * Called when the Bluetooth adapter turns on while this screen is in front.
     */
    public void onBluetoothEnabled() {
    }

    /**
     * The default only logs; screens that must reset their state when the link drops override it.
     */
    public void onConnectionLost() {
        Log.w(TAG, "Connection to the earbuds lost");
    }

    public void gotoSettingsMessage(Context context) {
        showSettingsAlert(context, "The earbuds are not connected. Connect them in the Bluetooth settings.");
    }

    public void showDisconnectedAlert(Context context) {
        showSettingsAlert(context, "The earbuds were disconnected. Reconnect them in the Bluetooth settings.");
    }

    /**
     * The alert is shown on the given context, but OK always calls this activity's gotoSettings,
     * so the settings result comes back to this screen.
     */
    private void showSettingsAlert(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Earbuds");
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                gotoSettings();
            }
        });
        builder.show();
    }

    /**
     * Opens the Bluetooth settings; the screens reconnect when they get request 100 back.
     */
    public void gotoSettings() {
        startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 100);
    }

    public void gotoDeviceScanActivity(Context context) {
        startActivity(new Intent(context, DeviceScanActivity.class));
    }

    /**
     * Sets the phone's music volume.
     */
    public void setVolume(int volume) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Flags of 0 set the level without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
}

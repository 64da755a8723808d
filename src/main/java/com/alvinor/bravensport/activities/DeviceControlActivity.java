/*
 * Runs the main screen: gets the Bluetooth adapter (finishing at once if there is none), loads
 * three asset typefaces, registers a system-settings observer and wires the views. onResume and
 * the CONNECTED message both switch the audio and light entries to bright icons and white text;
 * onResume shows dull ones while the GAIA link is down, and onClick opens those screens only while
 * it is up. GaiaHandler takes GAIA link messages, ends any reconnect progress dialog and passes
 * volume event values to setVolume. The device recorded in onResume lets onBluetoothEnabled and
 * request code 100 reconnect, and SettingsContentObserver redraws eight volume bars in cdd on
 * music volume changes.
 */
package com.alvinor.bravensport.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvinor.bravensport.R;
import com.csr.gaia.library.GaiaLink;
import com.csr.gaia.library.GaiaPacket;

import java.lang.ref.WeakReference;

/**
 * Main screen: shows the connection state of the speaker and opens the audio and light
 * control screens, the privacy policy and the device scan.
 */
public class DeviceControlActivity extends ModelActivity implements View.OnClickListener {
    private final static String TAG = DeviceControlActivity.class.getSimpleName();

    /**
     * Null where the device has no Bluetooth; onCreate then finishes before any setup, and later
     * code uses it without a null check.
     */
    private BluetoothAdapter mBluetoothAdapter;

    private TextView audio_txt;
    private TextView control_txt;
    private ImageView audio_img;
    private ImageView control_img;
    private TextView privacy_policy_txt;
    private Button connect;
    private TextView fw_version_txt;
    private TextView app_version_txt;
    /**
     * Recorded by onResume only while the link is connected and never cleared here, so after a
     * disconnect it still names the last speaker for onBluetoothEnabled and onActivityResult to
     * reconnect to.
     */
    private BluetoothDevice device;
    /**
     * Created by reconnectToEarbuds; GaiaHandler dismisses it when the next link message of any
     * kind arrives.
     */
    private ProgressDialog progressDialog;

    private RelativeLayout lay_audio_control;
    private RelativeLayout lay_light_control;

    /**
     * Loaded from assets in onCreate before setUplayout, which applies them to the text views and
     * button.
     */
    private Typeface futura_medium;
    private Typeface akzidenz_grotesk_be_md;
    private Typeface typeface_reg;


    /**
     * Stays null when onCreate finishes early for lack of Bluetooth, which is why onDestroy checks
     * it before unregistering.
     */
    private SettingsContentObserver mSettingsContentObserver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gatt_services_characteristics);
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Everything after this check needs an adapter, so without one the user gets a toast and
        // the activity finishes with no layout setup.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            futura_medium = Typeface.createFromAsset(this.getAssets(), "fonts/Futura_Med.ttf");
            akzidenz_grotesk_be_md = Typeface.createFromAsset(this.getAssets(), "fonts/AkzidenzGroteskBE Md.otf");
            typeface_reg = Typeface.createFromAsset(this.getAssets(), "fonts/Berthold Akzidenz Grotesk BE Regular.ttf");
            // initialize the settings observer
            mSettingsContentObserver = new SettingsContentObserver(this, new android.os.Handler());
            // With notifyForDescendants true every change under Settings.System calls onChange,
            // not just volume changes; onChange filters them by comparing the music stream volume.
            getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, mSettingsContentObserver);
            setUplayout();
        }
    }

    /**
     * Requests the bass boost control value over the GAIA link; onResume calls it only when the
     * link is connected.
     */
    public void getHeadphoneInfo() {
        mGaiaLink.getBassBoostControl();
    }

    /**
     * This method sets up the user interface
     */
    private void setUplayout() {
        audio_img = (ImageView) findViewById(R.id.audio_img);
        control_img = (ImageView) findViewById(R.id.control_img);
        audio_txt = (TextView) findViewById(R.id.audio_txt);
        control_txt = (TextView) findViewById(R.id.control_txt);
        privacy_policy_txt = (TextView) findViewById(R.id.privacy_policy_txt);
        app_version_txt = (TextView) findViewById(R.id.app_version_txt);
        fw_version_txt = (TextView) findViewById(R.id.fw_version_txt);
        connect = (Button) findViewById(R.id.connect);

        privacy_policy_txt.setOnClickListener(this);
        audio_txt.setTypeface(futura_medium);
        control_txt.setTypeface(futura_medium);
        connect.setTypeface(futura_medium);
        privacy_policy_txt.setTypeface(typeface_reg);
        app_version_txt.setTypeface(typeface_reg);
        fw_version_txt.setTypeface(typeface_reg);

        lay_audio_control = (RelativeLayout) findViewById(R.id.lay_audio_control);
        lay_light_control = (RelativeLayout) findViewById(R.id.lay_light_control);
        lay_audio_control.setOnClickListener(this);
        lay_light_control.setOnClickListener(this);
        connect.setOnClickListener(this);

        String app_version;
        // If this package's own info is not found, the label falls back to v 0.0.0 without the App
        // Version prefix.
        try {
            app_version = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;

            app_version_txt.setText("App Version : v " + app_version);
        } catch (PackageManager.NameNotFoundException e) {
            app_version_txt.setText("v 0.0.0");
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // cdd is checked for null before any open one is closed as the screen returns to the
        // front.
        if (cdd != null) {
            if (cdd.isShowing()) {
                cdd.dismiss();
            }
        }
        // The remote device is remembered only while connected, so a later Bluetooth-enabled
        // callback or activity result can reconnect to it.
        if (mGaiaLink.isConnected()) {
            getHeadphoneInfo();
            // getRemoteDevice turns the link's address string into a BluetoothDevice.
            device = mBluetoothAdapter.getRemoteDevice(mGaiaLink.getBluetoothAddress());
            // Bright icons and white text mark the audio and light entries as usable; the else
            // branch uses dull icons and grey text #9CA9AE.
            audio_img.setBackgroundResource(R.drawable.audio_control_icon);
            control_img.setBackgroundResource(R.drawable.light_control_icon);
            audio_txt.setTextColor(Color.parseColor("#FFFFFF"));
            control_txt.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            audio_img.setBackgroundResource(R.drawable.audio_control_dull_icon);
            control_img.setBackgroundResource(R.drawable.light_control_dull_icon);
            audio_txt.setTextColor(Color.parseColor("#9CA9AE"));
            control_txt.setTextColor(Color.parseColor("#9CA9AE"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 100, a reconnect starts whenever onResume had recorded a device,
        // whatever resultCode holds.
        if (requestCode == 100) {
            if (device != null) {
                Log.v("TAG", "onBluetoothEnabled" + device.getName());
                reconnectToEarbuds(device);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Connect to given device
     *
     * @param device paired device
     */
    private void reconnectToEarbuds(BluetoothDevice device) {
        progressDialog = ProgressDialog.show(this, "", "Attempting to reconnect. Please wait...");
        mGaiaLink.connect(device, mTransport);
    }

    @Override
    public void onBluetoothEnabled() {
        Log.v("TAG", "onBluetoothEnabled");
        if (device != null) {
            Log.v("TAG", "onBluetoothEnabled" + device.getName());
            reconnectToEarbuds(device);
        }
    }

    @Override
    protected Handler getGaiaHandler() {
        return new GaiaHandler(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.privacy_policy_txt:
                Intent intent = new Intent(DeviceControlActivity.this, WebActivity.class);
                startActivity(intent);
                break;
            case R.id.lay_audio_control:
                if (mGaiaLink.isConnected()) {
                    Intent intent1 = new Intent(DeviceControlActivity.this, AudioControlActivity.class);
                    startActivity(intent1);
                } else {
                    String errorMessage = getResources().getString(R.string.audio_control_error);
                    showAlert(errorMessage);
                }
                break;

            case R.id.lay_light_control:
                if (mGaiaLink.isConnected()) {
                    Intent intent2 = new Intent(DeviceControlActivity.this, LightControlActivity.class);
                    startActivity(intent2);
                } else {
                    String errorMessage = getResources().getString(R.string.light_control_error);
                    showAlert(errorMessage);
                }
                break;

            case R.id.connect:
                gotoDeviceScanActivity(this);
                break;
        }
    }


    /**
     * To display the error alert
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.notification));
        builder.setMessage(message);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        gotoDeviceScanActivity(DeviceControlActivity.this);
                    }
                });
        builder.show();
    }


    /**
     * Turns GAIA link messages into UI changes. Being a non-static inner class it reads the
     * activity's fields directly; the WeakReference is used only to call setVolume.
     */
    private class GaiaHandler extends Handler {
        final WeakReference<DeviceControlActivity> mActivity;

        public GaiaHandler(DeviceControlActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // A reply of any kind ends a pending reconnect attempt, so the progress dialog is
            // closed before the message is examined.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Message kinds not listed below fall to default and are ignored.
            switch (GaiaLink.Message.valueOf(msg.what)) {
                case CONNECTED:
                    Log.d(TAG, "CONNECTED");
                    audio_img.setBackgroundResource(R.drawable.audio_control_icon);
                    control_img.setBackgroundResource(R.drawable.light_control_icon);
                    audio_txt.setTextColor(Color.parseColor("#FFFFFF"));
                    control_txt.setTextColor(Color.parseColor("#FFFFFF"));
                    break;

                case DISCONNECTED:
                    Log.d(TAG, "DISCONNECTED");

                    // When Bluetooth itself has been turned off no alert appears here, so only a
                    // link loss with the adapter on shows the disconnect notice.
                    if (mBluetoothAdapter.isEnabled()) {
                        onConnectionLost();
                        showDisconnectedAlert(DeviceControlActivity.this);
                    }
                    break;

                case ERROR:
                    Log.d(TAG, "ERROR DeviceControl");
                    gotoSettingsMessage(DeviceControlActivity.this);
                    break;

                case PACKET:
                    handlePacket(msg);
                    break;

                default:
                    //No packet handling.
                    break;
            }
        }

        /**
         * Acts only on command 0x4003; within it, payload byte 0 picks the event and event 0x13
         * passes byte 1 to setVolume. For example a payload starting 0x13, 0x08 sets volume 8;
         * other events and commands are only logged.
         */
        private void handlePacket(Message msg) {
            GaiaPacket packet = (GaiaPacket) msg.obj;
            if (packet == null) {
                Log.i(TAG, "Packet was null");
                return;
            }

            switch (packet.getCommand()) {
                case 0x4003: // Event notification
                    Log.i(TAG, "Received event notification");
                    switch (packet.getPayload()[0]) {
                        case 0x13: // When volume event
                            Log.v("Volume: ", " " + packet.getPayload()[1]);
                            mActivity.get().setVolume(packet.getPayload()[1]);
                            break;
                    }
                    break;
                default:
                    Log.i(TAG, "Default case with command: " + packet.getCommand());
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        // Unregistered through the same application-context resolver it was registered with, so
        // changes stop reaching it once the activity is gone.
        if (mSettingsContentObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        }

        // Drops any pending widgetUpdateRunner post; an exception here, for instance with no
        // handler, is only logged so teardown goes on.
        try {
            handler.removeCallbacks(widgetUpdateRunner);
        } catch (Exception e) {
            Log.v("Exception ", "" + e);
        }
    }

    /**
     * Observe volume change
     */
    public class SettingsContentObserver extends ContentObserver {
        /**
         * Last music stream volume seen, read first in the constructor and updated only when a
         * change is detected.
         */
        int previousVolume;
        Context context;


        /**
         * onCreate passes a Handler made on the main thread, so onChange runs there and may update
         * views.
         */
        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);
            context = c;

            AudioManager audio = (AudioManager) context.getSystemService(AUDIO_SERVICE);
            previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            AudioManager audio = (AudioManager) context.getSystemService(AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Only whether delta is zero is used; its sign plays no part.
            int delta = previousVolume - currentVolume;

            Log.v("Volume:", "pre " + previousVolume + " curr " + currentVolume);
            // A delta of 0 comes from a change to some other system setting and shows nothing.
            if (delta == 0) {
                return;
            }
            previousVolume = currentVolume;

            // Opening cdd posts widgetUpdateRunner once; further changes while it is open only
            // zero handler_value, so a run of changes does not post several runners.
            if (!cdd.isShowing()) {
                cdd.show();
                if (handler != null) {
                    handler.postDelayed(widgetUpdateRunner, 1000);
                }
            } else {
                handler_value = 0;
            }

            // Volume is bucketed in steps of two: below 3 lights one bar and each next range
            // lights one more, up to eight at 15 or more. Lit bars 1 and 2 are blue, 3 to 6 green,
            // 7 and 8 red; unlit ones show the plain bar. The label is LOW below 5, SAFE from 5 to
            // 12 and WARNING! from 13. Example: volume 10 falls in 9 to 10, lighting bars 1 to 5
            // with SAFE.
            if (currentVolume < 3) {
                // Each branch sets all eight bars, so bars lit by a higher earlier volume are
                // cleared when it drops.
                cust_vol_level1.setBackgroundResource(R.drawable.vol_blue);
                cust_vol_level2.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level3.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level4.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level5.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level6.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level7.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level8.setBackgroundResource(R.drawable.volume_bar_icon);
                vol_status.setText("LOW");
            } else if (currentVolume >= 3 && currentVolume < 5) {
                cust_vol_level1.setBackgroundResource(R.drawable.vol_blue);
                cust_vol_level2.setBackgroundResource(R.drawable.vol_blue);
                cust_vol_level3.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level4.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level5.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level6.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level7.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level8.setBackgroundResource(R.drawable.volume_bar_icon);
                vol_status.setText("LOW");
            } else if (currentVolume >= 5 && currentVolume < 7) {
                // 5 is the first SAFE volume; the third bar turns green.
                cust_vol_level1.setBackgroundResource(R.drawable.vol_blue);
                cust_vol_level2.setBackgroundResource(R.drawable.vol_blue);
                cust_vol_level3.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level4.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level5.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level6.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level7.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level8.setBackgroundResource(R.drawable.volume_bar_icon);
                vol_status.setText("SAFE");
            } else if (currentVolume >= 7 && currentVolume < 9) {
                cust_vol_level1.setBackgroundResource(R.drawable.vol_blue);
                cust_vol_level2.setBackgroundResource(R.drawable.vol_blue);
                cust_vol_level3.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level4.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level5.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level6.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level7.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level8.setBackgroundResource(R.drawable.volume_bar_icon);
                vol_status.setText("SAFE");
            } else if (currentVolume >= 9 && currentVolume < 11) {
                cust_vol_level1.setBackgroundResource(R.drawable.vol_blue);
                cust_vol_level2.setBackgroundResource(R.drawable.vol_blue);
                cust_vol_level3.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level4.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level5.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level6.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level7.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level8.setBackgroundResource(R.drawable.volume_bar_icon);
                vol_status.setText("SAFE");
            } else if (currentVolume >= 11 && currentVolume < 13) {
                cust_vol_level1.setBackgroundResource(R.drawable.vol_blue);
                cust_vol_level2.setBackgroundResource(R.drawable.vol_blue);
                cust_vol_level3.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level4.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level5.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level6.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level7.setBackgroundResource(R.drawable.volume_bar_icon);
                cust_vol_level8.setBackgroundResource(R.drawable.volume_bar_icon);
                vol_status.setText("SAFE");
            } else if (currentVolume >= 13 && currentVolume < 15) {
                // 13 and 14 light the first red bar and switch the label to WARNING!.
                cust_vol_level1.setBackgroundResource(R.drawable.vol_blue);
                cust_vol_level2.setBackgroundResource(R.drawable.vol_blue);
                cust_vol_level3.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level4.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level5.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level6.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level7.setBackgroundResource(R.drawable.vol_red);
                cust_vol_level8.setBackgroundResource(R.drawable.volume_bar_icon);
                vol_status.setText("WARNING!");
            } else if (currentVolume >= 15) {
                // No upper bound: any volume of 15 or more fills all eight bars.
                cust_vol_level1.setBackgroundResource(R.drawable.vol_blue);
                cust_vol_level2.setBackgroundResource(R.drawable.vol_blue);
                cust_vol_level3.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level4.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level5.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level6.setBackgroundResource(R.drawable.vol_green);
                cust_vol_level7.setBackgroundResource(R.drawable.vol_red);
                cust_vol_level8.setBackgroundResource(R.drawable.vol_red);
                vol_status.setText("WARNING!");
            }
        }

    }
}

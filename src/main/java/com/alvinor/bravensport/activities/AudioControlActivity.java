/*
 * Runs a headphone audio screen that shows and changes the EQ preset, ambient awareness, bass
 * boost and a fifteen-bar music volume meter, using the GaiaLink connection mGaiaLink from the
 * superclass. onCreate loads saved switch states and the current music volume, draws them, and
 * registers a content observer whose onChange repaints the meter and the eight-bar cdd dialog.
 * onResume checks the link and, when connected, requests the EQ preset; replies and link events
 * reach GaiaHandler, which routes them to the volume and EQ display. Taps pass through onClick to
 * setters that update the UI, send the command and store the state, which onPause saves to
 * preferences.
 */
package com.alvinor.bravensport.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvinor.bravensport.R;
import com.csr.gaia.library.GaiaLink;
import com.csr.gaia.library.GaiaPacket;

import java.lang.ref.WeakReference;

/**
 * Acts as the click listener for the views that setupUI registers, so all of their taps arrive in
 * onClick.
 */
public class AudioControlActivity extends ModelActivity implements View.OnClickListener {

    public static String TAG = AudioControlActivity.class.getSimpleName();
    private Button pop_type, folk_type, rock_type, default_type, jazz_type, classic_type;
    private ImageView eq_settings_img, audio_back;
    private TextView aminent_aws_on, aminent_aws_off, bass_boost_on, bass_boost_off;

    private ProgressDialog progressDialog;
    private BluetoothDevice device;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Music stream level shown by the meter. It stays -1 until getHeadphoneInfo reads the real
     * level in onCreate, and at -1 the loop in showHeadphoneSettings draws no bar. GaiaHandler
     * also overwrites it from headset volume events.
     */
    private int volume = -1;
    /**
     * Set true by onBluetoothEnabled or a request-100 result, after which onResume skips its
     * connection check; only onCreate sets it back to false.
     */
    private boolean from_settings = false;
    /**
     * Both switch defaults match the fallbacks getHeadphoneInfo uses when nothing is saved:
     * ambient awareness off, bass boost on.
     */
    private boolean ambientAwarenessSetting = false;
    private boolean bassBoostSetting = true;
    private Typeface typeface_med;
    private SharedPreferences preferences;
    private SettingsContentObserver mSettingsContentObserver;
    /**
     * Fifteen meter bar ids, lowest first. Bar i is lit when the volume is greater than i, blue
     * for indexes 0 to 3, green for 4 to 10 and red for 11 to 14.
     */
    int vol_level_array[] = {R.id.vol_level1, R.id.vol_level2, R.id.vol_level3, R.id.vol_level4, R.id.vol_level5, R.id.vol_level6, R.id.vol_level7, R.id.vol_level8, R.id.vol_level9, R.id.vol_level10, R.id.vol_level11, R.id.vol_level12, R.id.vol_level13, R.id.vol_level14, R.id.vol_level15};

    int cust_vol_level_array[] = {R.id.cust_vol_level1, R.id.cust_vol_level2, R.id.cust_vol_level3, R.id.cust_vol_level4, R.id.cust_vol_level5, R.id.cust_vol_level6, R.id.cust_vol_level7, R.id.cust_vol_level8};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_control);
        from_settings = false;
        // The typeface must exist before setupUI runs, because setupUI applies it to every label
        // and button.
        typeface_med = Typeface.createFromAsset(getAssets(), "fonts/Futura_Med.ttf");
        setupUI();
        // The adapter must be set before getHeadphoneInfo, which uses it to turn the saved address
        // into a device.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        getHeadphoneInfo();
        // new Handler() binds to the thread running onCreate, so onChange runs on the UI thread
        // and may touch views. Observing all of Settings.System with descendants means changes
        // other than volume also reach onChange.
        mSettingsContentObserver = new SettingsContentObserver(this, new Handler());
        getApplicationContext().getContentResolver().registerContentObserver(
                android.provider.Settings.System.CONTENT_URI, true,
                mSettingsContentObserver);
        // Drawn last because it needs both the views found in setupUI and the values loaded by
        // getHeadphoneInfo.
        showHeadphoneSettings();
    }

    /**
     * Looks up the controls, sends every preset, switch and back tap to onClick, and applies the
     * medium font; the heading and label TextViews stay local because only their font is set.
     */
    private void setupUI() {
        pop_type = (Button) findViewById(R.id.pop);
        folk_type = (Button) findViewById(R.id.folk);
        rock_type = (Button) findViewById(R.id.rock);
        default_type = (Button) findViewById(R.id.default_type);
        jazz_type = (Button) findViewById(R.id.jazz);
        classic_type = (Button) findViewById(R.id.classic);
        eq_settings_img = (ImageView) findViewById(R.id.eq_settings_img);
        audio_back = (ImageView) findViewById(R.id.audio_back);
        aminent_aws_on = (TextView) findViewById(R.id.aminent_aws_on);
        aminent_aws_off = (TextView) findViewById(R.id.aminent_aws_off);
        bass_boost_on = (TextView) findViewById(R.id.bass_boost_on);
        bass_boost_off = (TextView) findViewById(R.id.bass_boost_off);


        pop_type.setOnClickListener(this);
        folk_type.setOnClickListener(this);
        default_type.setOnClickListener(this);
        jazz_type.setOnClickListener(this);
        classic_type.setOnClickListener(this);
        rock_type.setOnClickListener(this);
        aminent_aws_on.setOnClickListener(this);
        aminent_aws_off.setOnClickListener(this);
        bass_boost_on.setOnClickListener(this);
        bass_boost_off.setOnClickListener(this);
        audio_back.setOnClickListener(this);
        TextView audio_text_head = (TextView) findViewById(R.id.audio_text_head);
        TextView head_top_low = (TextView) findViewById(R.id.head_top_low);
        TextView head_top_mid = (TextView) findViewById(R.id.head_top_mid);
        TextView head_top_high = (TextView) findViewById(R.id.head_top_high);
        TextView vol_status_damage = (TextView) findViewById(R.id.vol_status_damage);
        TextView vol_status_safe = (TextView) findViewById(R.id.vol_status_safe);
        TextView vol_status_low = (TextView) findViewById(R.id.vol_status_low);

        TextView audio_text_ambient = (TextView) findViewById(R.id.audio_text_ambient);
        TextView audio_text_boss = (TextView) findViewById(R.id.audio_text_boss);
        TextView audio_text_vol = (TextView) findViewById(R.id.audio_text_vol);
        TextView audio_text_eq = (TextView) findViewById(R.id.audio_text_eq);

        audio_text_head.setTypeface(typeface_med);
        head_top_low.setTypeface(typeface_med);
        head_top_mid.setTypeface(typeface_med);
        head_top_high.setTypeface(typeface_med);
        vol_status_damage.setTypeface(typeface_med);
        vol_status_safe.setTypeface(typeface_med);
        audio_text_ambient.setTypeface(typeface_med);
        audio_text_boss.setTypeface(typeface_med);
        vol_status_low.setTypeface(typeface_med);
        audio_text_vol.setTypeface(typeface_med);
        audio_text_eq.setTypeface(typeface_med);
        aminent_aws_on.setTypeface(typeface_med);
        aminent_aws_off.setTypeface(typeface_med);
        bass_boost_on.setTypeface(typeface_med);
        bass_boost_off.setTypeface(typeface_med);
        default_type.setTypeface(typeface_med);
        pop_type.setTypeface(typeface_med);
        jazz_type.setTypeface(typeface_med);
        folk_type.setTypeface(typeface_med);
        classic_type.setTypeface(typeface_med);
        rock_type.setTypeface(typeface_med);

    }

    /**
     * Paints both switches from the loaded states and lights bars 0 to volume - 1. For example,
     * volume 6 gives bars 0 to 3 blue and bars 4 and 5 green; bars above the volume keep their
     * layout background.
     */
    private void showHeadphoneSettings() {
        ambientChangeImage(ambientAwarenessSetting);
        bassBoostChangeImage(bassBoostSetting);
        for (int i = 0; i < volume; i++) {
            if (i < 4) {
                findViewById(vol_level_array[i]).setBackgroundResource(R.drawable.vol_blue);
            } else if (i < 11) {
                findViewById(vol_level_array[i]).setBackgroundResource(R.drawable.vol_green);
            } else if (i < 15) {
                findViewById(vol_level_array[i]).setBackgroundResource(R.drawable.vol_red);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once Bluetooth setup has returned, from_settings is true and reconnecting is left to
        // reconnectToHeadphones instead of being checked here.
        if (!from_settings) {
            if (!mGaiaLink.isConnected()) {
                gotoSettingsMessage(this);
            } else {
                // The device is refreshed from the live link so a later reconnect targets the
                // headset now connected. The reply to getEQControl arrives as command 660 in
                // handlePacket and highlights the current preset.
                device = mBluetoothAdapter.getRemoteDevice(mGaiaLink.getBluetoothAddress());
                mGaiaLink.getEQControl();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 starts a reconnect, and it needs a known device, taken from the
        // saved address or an earlier connection.
        if (requestCode == 100) {
            from_settings = true;
            if (device != null) {
                Log.v("TAG", "onBluetoothEnabled" + device.getName());
                reconnectToHeadphones();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveHeadphoneSettings();
    }

    /**
     * Writes both switch states and, when the link reports a non-empty address, the device
     * address. An empty address leaves the previously saved one in place, so getHeadphoneInfo can
     * still find the last headset. commit writes synchronously before returning.
     */
    private void saveHeadphoneSettings() {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ambientAwareness", ambientAwarenessSetting);
        editor.putBoolean("bassBoost", bassBoostSetting);
        if (mGaiaLink.getBluetoothAddress().equals("")) {
            // Do nothing
        } else {
            editor.putString("device_address", mGaiaLink.getBluetoothAddress());
        }
        Log.i(TAG, "Saving preferences " + TAG + ":");
        Log.i(TAG, "AmbientAwareness is: " + ambientAwarenessSetting);
        Log.i(TAG, "BassBoost is: " + bassBoostSetting);
        editor.commit();

    }

    /**
     * Shows a progress dialog that GaiaHandler dismisses on the next link message of any kind,
     * then connects to device with the inherited transport. Both callers check that device is
     * non-null first.
     */
    private void reconnectToHeadphones() {
        Log.v("AudioControl", "ReConnect " + device + " " + mGaiaLink);
        progressDialog = ProgressDialog.show(this, "", "Attempting to reconnect. Please wait...");
        mGaiaLink.connect(device, mTransport);
    }

    /**
     * Must run after mBluetoothAdapter is set. The literal default "null" marks no saved address,
     * and in that case device keeps its current value. Missing switch keys fall back to ambient
     * off and bass boost on, and volume takes the current music stream level.
     */
    private void getHeadphoneInfo() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String device_address = preferences.getString("device_address", "null");
        if (!device_address.equals("null")) {
            device = mBluetoothAdapter.getRemoteDevice(device_address);
        }
        ambientAwarenessSetting = preferences.getBoolean("ambientAwareness", false);
        bassBoostSetting = preferences.getBoolean("bassBoost", true);
        volume = getMusicVolume();
    }

    /**
     * Highlights the tapped preset with rock_btn_bg, resets the other five buttons to
     * default_btn_bg and shows the matching curve image, then sends the preset number: classic 1,
     * rock 2, jazz 3, folk 4, pop 5, default 6.
     */
    public void setEqualizer(View v) {
        // Through onClick the id is always one of the six preset buttons, so preset ends as 1 to
        // 6.
        int preset = -1;
        switch (v.getId()) {
            case R.id.default_type:
                default_type.setBackgroundResource(R.drawable.rock_btn_bg);
                pop_type.setBackgroundResource(R.drawable.default_btn_bg);
                jazz_type.setBackgroundResource(R.drawable.default_btn_bg);
                rock_type.setBackgroundResource(R.drawable.default_btn_bg);
                folk_type.setBackgroundResource(R.drawable.default_btn_bg);
                classic_type.setBackgroundResource(R.drawable.default_btn_bg);
                eq_settings_img.setBackgroundResource(R.drawable.default_eq);
                preset = 6;
                break;

            case R.id.rock:
                rock_type.setBackgroundResource(R.drawable.rock_btn_bg);
                pop_type.setBackgroundResource(R.drawable.default_btn_bg);
                jazz_type.setBackgroundResource(R.drawable.default_btn_bg);
                default_type.setBackgroundResource(R.drawable.default_btn_bg);
                folk_type.setBackgroundResource(R.drawable.default_btn_bg);
                classic_type.setBackgroundResource(R.drawable.default_btn_bg);
                eq_settings_img.setBackgroundResource(R.drawable.rock_eq);
                preset = 2;
                break;

            case R.id.folk:
                folk_type.setBackgroundResource(R.drawable.rock_btn_bg);
                pop_type.setBackgroundResource(R.drawable.default_btn_bg);
                jazz_type.setBackgroundResource(R.drawable.default_btn_bg);
                default_type.setBackgroundResource(R.drawable.default_btn_bg);
                rock_type.setBackgroundResource(R.drawable.default_btn_bg);
                classic_type.setBackgroundResource(R.drawable.default_btn_bg);
                eq_settings_img.setBackgroundResource(R.drawable.folk_eq);
                preset = 4;
                break;

            case R.id.jazz:
                jazz_type.setBackgroundResource(R.drawable.rock_btn_bg);
                pop_type.setBackgroundResource(R.drawable.default_btn_bg);
                rock_type.setBackgroundResource(R.drawable.default_btn_bg);
                default_type.setBackgroundResource(R.drawable.default_btn_bg);
                folk_type.setBackgroundResource(R.drawable.default_btn_bg);
                classic_type.setBackgroundResource(R.drawable.default_btn_bg);
                eq_settings_img.setBackgroundResource(R.drawable.jazz_eq);
                preset = 3;
                break;

            case R.id.classic:
                classic_type.setBackgroundResource(R.drawable.rock_btn_bg);
                pop_type.setBackgroundResource(R.drawable.default_btn_bg);
                jazz_type.setBackgroundResource(R.drawable.default_btn_bg);
                default_type.setBackgroundResource(R.drawable.default_btn_bg);
                folk_type.setBackgroundResource(R.drawable.default_btn_bg);
                rock_type.setBackgroundResource(R.drawable.default_btn_bg);
                eq_settings_img.setBackgroundResource(R.drawable.classical_eq);
                preset = 1;
                break;

            case R.id.pop:
                pop_type.setBackgroundResource(R.drawable.rock_btn_bg);
                rock_type.setBackgroundResource(R.drawable.default_btn_bg);
                jazz_type.setBackgroundResource(R.drawable.default_btn_bg);
                default_type.setBackgroundResource(R.drawable.default_btn_bg);
                folk_type.setBackgroundResource(R.drawable.default_btn_bg);
                classic_type.setBackgroundResource(R.drawable.default_btn_bg);
                eq_settings_img.setBackgroundResource(R.drawable.pop_eq);
                preset = 5;
                break;
            default:
                break;
        }
        Log.i(TAG, "Sending preset: " + preset);
        // Default turns user EQ control off and every other preset turns it on; this call is sent
        // ahead of setEqControl.
        if (v.getId() == R.id.default_type) {
            mGaiaLink.setUserEqControl(false);
        } else {
            mGaiaLink.setUserEqControl(true);
        }
        mGaiaLink.setEqControl(preset);
    }

    /**
     * Layout click entry point that flips the stored state. The separate on and off switches go
     * through onClick with a fixed value instead.
     */
    public void setAmbientAwareness(View v) {
        setAmbientAwareness(!ambientAwarenessSetting);
    }

    /**
     * Repaints the switch, sends command 560 with payload 1 for on or 0 for off through
     * sendGaiaPacket, and only then records the state, so the field holds what was last sent and
     * what onPause will save.
     */
    public void setAmbientAwareness(boolean enable) {
        Log.i(TAG, "Ambient Awareness is: " + enable);
        ambientChangeImage(enable);
        int payload;
        if (enable) {
            payload = 1;
        } else {
            payload = 0;
        }
        sendGaiaPacket(560, payload);
        ambientAwarenessSetting = enable;
    }

    /**
     * The on_bg and off_bg pair marks the enabled state and the _dup pair the disabled one;
     * bassBoostChangeImage follows the same scheme.
     */
    private void ambientChangeImage(boolean enable) {
        if (enable) {
            aminent_aws_on.setBackgroundResource(R.drawable.on_bg);
            aminent_aws_off.setBackgroundResource(R.drawable.off_bg);
        } else {
            aminent_aws_on.setBackgroundResource(R.drawable.on_bg_dup);
            aminent_aws_off.setBackgroundResource(R.drawable.off_bg_dup);
        }
    }

    public void setBassBoostControl(View v) {
        setBassBoostControl(!bassBoostSetting);
    }

    /**
     * Same order as setAmbientAwareness, but the value goes through GaiaLink's own
     * setBassBoostControl rather than through sendGaiaPacket.
     */
    public void setBassBoostControl(boolean enable) {
        Log.i(TAG, "Setting bass boost: " + enable);
        bassBoostChangeImage(enable);
        mGaiaLink.setBassBoostControl(enable);
        bassBoostSetting = enable;

    }

    private void bassBoostChangeImage(boolean enable) {
        if (enable) {
            bass_boost_on.setBackgroundResource(R.drawable.on_bg);
            bass_boost_off.setBackgroundResource(R.drawable.off_bg);
        } else {
            bass_boost_on.setBackgroundResource(R.drawable.on_bg_dup);
            bass_boost_off.setBackgroundResource(R.drawable.off_bg_dup);
        }
    }

    /**
     * Reads the current music stream level from AudioManager; getHeadphoneInfo uses it as the
     * meter's starting value.
     */
    public int getMusicVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected Handler getGaiaHandler() {
        // Supplies the handler that receives link events and packets for this screen, bound to
        // this activity.
        return new GaiaHandler(this);
    }

    /**
     * Being an inner class, it reads the outer progressDialog, device and adapter directly, while
     * volume updates go through the weak reference.
     */
    private class GaiaHandler extends Handler {

        final WeakReference<AudioControlActivity> mActivity;

        public GaiaHandler(AudioControlActivity activity) {
            mActivity = new WeakReference<AudioControlActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Dismiss the progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // msg.what is mapped to a GaiaLink.Message; message types other than the four listed
            // are ignored.
            switch (GaiaLink.Message.valueOf(msg.what)) {
                case CONNECTED:
                    Log.d(TAG, "CONNECTED");
                    // A successful connect, including one started by reconnectToHeadphones,
                    // refreshes device and requests the EQ preset so the buttons show the
                    // headset's setting.
                    device = mBluetoothAdapter.getRemoteDevice(mGaiaLink.getBluetoothAddress());
                    mGaiaLink.getEQControl();
                    break;
                case DISCONNECTED:
                    Log.d(TAG, "DISCONNECTED");
                    // Only a link loss with Bluetooth still on resets the connection through
                    // onConnectionLost and shows the disconnect alert.
                    if (mBluetoothAdapter.isEnabled()) {
                        onConnectionLost();
                        showDisconnectedAlert(AudioControlActivity.this);
                    }
                    break;
                case ERROR:
                    Log.d(TAG, "ERROR audio control");
                    gotoSettingsMessage(AudioControlActivity.this);
                    break;
                case PACKET:
                    handlePacket(msg);
                    break;
                default:
                    break;
            }
        }

        // Handle Packet received from headphones
        private void handlePacket(Message msg) {
            final GaiaPacket packet = (GaiaPacket) msg.obj;

            // A missing packet is logged and otherwise ignored.
            if (packet == null) {
                Log.i(TAG, "Packet was null");
            } else {
                switch (packet.getCommand()) {
                    // event notification
                    case 16387:
                        Log.i(TAG, "Received event notification");
                        // Only the first payload byte is checked, and only its first listed value
                        // is acted on. payload[1] is a signed byte, widened to int before it is
                        // stored and passed to setVolume.
                        switch (packet.getPayload()[0]) {

                            // volume event
                            case 19:
                                Log.v("Volume: ",  " " + (packet.getPayload()[1]));
                                // Storing it in volume means a later showHeadphoneSettings call
                                // would draw this level.
                                mActivity.get().volume = (packet.getPayload()[1]);
                                mActivity.get().setVolume(packet.getPayload()[1]);
                                break;
                        }
                        break;
                    // EQ control response
                    case 660:
                        // getByte is read here for the log and again inside
                        // receivePacketGetEqControl, which does the display work.
                        int selectedPreset = packet.getByte();
                        Log.v("eq", "in EQ control---" + selectedPreset);
                        receivePacketGetEqControl(packet);
                        break;
                    default:
                        Log.i(TAG, "Default case with command: " + packet.getCommand());
                        break;
                }
            }
        }
    }

    /**
     * Sends command with the given payload values through mGaiaLink.sendCommand with the fixed
     * first argument 10; setAmbientAwareness is its only caller here.
     */
    private void sendGaiaPacket(int command, int... payload) {
        mGaiaLink.sendCommand(10, command, payload);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audio_back:
                finish();
                break;
            case R.id.default_type:
                setEqualizer(v);
                break;
            case R.id.rock:
                setEqualizer(v);
                break;
            case R.id.folk:
                setEqualizer(v);
                break;
            case R.id.jazz:
                setEqualizer(v);
                break;
            case R.id.classic:
                setEqualizer(v);
                break;
            case R.id.pop:
                setEqualizer(v);
                break;
            case R.id.aminent_aws_on:
                setAmbientAwareness(true);
                break;
            case R.id.aminent_aws_off:
                setAmbientAwareness(false);
                break;
            case R.id.bass_boost_on:
                setBassBoostControl(true);
                break;
            case R.id.bass_boost_off:
                setBassBoostControl(false);
                break;
        }

    }

    /**
     * Maps the headset's preset number back to a button and curve image: 1 classic, 2 rock, 3
     * jazz, 4 folk, 5 pop, and any other value, such as 6, shows default.
     */
    private void receivePacketGetEqControl(GaiaPacket packet) {
        int selectedPreset = packet.getByte();
        Log.v("alvinor_eq", "received eq packet" + selectedPreset);
        if (selectedPreset == 1) {
            classic_type.setBackgroundResource(R.drawable.rock_btn_bg);
            eq_settings_img.setBackgroundResource(R.drawable.classical_eq);
        } else if (selectedPreset == 5) {
            pop_type.setBackgroundResource(R.drawable.rock_btn_bg);
            eq_settings_img.setBackgroundResource(R.drawable.pop_eq);
        } else if (selectedPreset == 4) {
            folk_type.setBackgroundResource(R.drawable.rock_btn_bg);
            eq_settings_img.setBackgroundResource(R.drawable.folk_eq);
        } else if (selectedPreset == 3) {
            jazz_type.setBackgroundResource(R.drawable.rock_btn_bg);
            eq_settings_img.setBackgroundResource(R.drawable.jazz_eq);
        } else if (selectedPreset == 2) {
            rock_type.setBackgroundResource(R.drawable.rock_btn_bg);
            eq_settings_img.setBackgroundResource(R.drawable.rock_eq);
        } else {
            default_type.setBackgroundResource(R.drawable.rock_btn_bg);
            eq_settings_img.setBackgroundResource(R.drawable.default_eq);
        }
    }

    /**
     * Watches system settings and, when the music volume differs from the last level it saw,
     * updates the fifteen-bar meter and the eight-bar cdd dialog. previousVolume starts at the
     * level read in the constructor.
     */
    public class SettingsContentObserver extends ContentObserver {
        int previousVolume;
        Context context;

        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);
            context = c;
            AudioManager audio = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            AudioManager audio = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            // delta is positive for a decrease: previous 9 and current 6 give delta 3.
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

            int delta = previousVolume - currentVolume;
            Log.v("Volume:", "pre " + previousVolume + " curr " + currentVolume);
            // A delta of 0 comes from a change to some other system setting and shows nothing.
            if (delta == 0) {
                return;
            }
            if (delta > 0) {
                Log.v("Volume change", "Decrease");

                // On a decrease, bars previousVolume - 1 down to currentVolume are reset to the
                // unlit icon; going from 9 to 6 resets bars 8, 7 and 6, and bars 0 to 5 keep their
                // colours.
                for (int i = 0; i < delta; i++) {
                    int k = previousVolume - (i + 1);
                    // The index guard keeps the clearing loop within the 15 bars.
                    if (k >= 0 && k < vol_level_array.length) {
                        findViewById(vol_level_array[k]).setBackgroundResource(R.drawable.volume_bar_icon);
                    }
                }

                // previousVolume is updated in both branches, so the next change is measured from
                // this level.
                previousVolume = currentVolume;

            } else if (delta < 0) {
                Log.v("Volume change", "Increase");
                // On an increase, every bar from index 0 up to currentVolume - 1 is repainted,
                // using the same colour bands as showHeadphoneSettings.
                previousVolume = currentVolume;
                for (int i = 0; i < currentVolume; i++) {
                    if (i < 4) {
                        findViewById(vol_level_array[i]).setBackgroundResource(R.drawable.vol_blue);
                    } else if (i < 11) {
                        findViewById(vol_level_array[i]).setBackgroundResource(R.drawable.vol_green);
                    } else if (i < 15) {
                        findViewById(vol_level_array[i]).setBackgroundResource(R.drawable.vol_red);
                    }
                }
            }
            // Every volume change shows cdd. The update runner is posted once, one second later,
            // when the dialog first appears. Changes while it is already showing only set
            // handler_value back to 0.
            if (!cdd.isShowing()) {
                cdd.show();
                if (handler != null) {
                    handler.postDelayed(widgetUpdateRunner, 1000);
                }
            } else {
                handler_value = 0;
            }

            // The dialog's eight bars cover roughly two levels each, and the label reads LOW below
            // 5, SAFE from 5 to 12 and WARNING! from 13. For example, volume 7 lights bars 1 and 2
            // blue and bars 3 and 4 green, resets bars 5 to 8 and shows SAFE; even volume 0 lights
            // bar 1.
            if (currentVolume < 3) {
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


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters through the same application context that registered the observer in
        // onCreate, so onChange no longer reaches this activity's views.
        getApplicationContext().getContentResolver().unregisterContentObserver(
                mSettingsContentObserver);
        // The try catches any exception from removing the runner, for example when handler is
        // null, a case onChange also allows for.
        try {
            handler.removeCallbacks(widgetUpdateRunner);
        } catch (Exception e) {
            Log.v("Exception ", e + "");
        }
    }

    @Override
    public void onBluetoothEnabled() {
        Log.v("TAG", "onBluetoothEnabled");
        from_settings = true;
        if (device != null) {
            Log.v("TAG", "onBluetoothEnabled" + device.getName());
            reconnectToHeadphones();
        }
    }
}

/*
 * Tests of losing and regaining the GAIA link on the main, audio and light screens.
 * reconnectedWithProgress searches every dialog shown so far for a dismissed progress dialog
 * carrying the reconnect text and only then reports whether the link is up, so it passes only when
 * a reconnect both ran and completed. The cases cover the earbuds going away, Bluetooth switched
 * off and on, control screens built with no link, and the light toggles.
 */
package com.alvinor.bravensport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.alvinor.bravensport.activities.AudioControlActivity;
import com.alvinor.bravensport.activities.DeviceControlActivity;
import com.alvinor.bravensport.activities.LightControlActivity;
import com.csr.gaia.library.GaiaLink;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LinkTest extends ScreenTest {

    private boolean reconnectedWithProgress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && shadowOf(dialog).hasBeenDismissed()
                    && host.texts(dialog).contains("Attempting to reconnect. Please wait...")) {
                // The first matching dialog decides; a link that is down after that reconnect
                // dialog still fails the check.
                return GaiaLink.getInstance().isConnected();
            }
        }
        return false;
    }

    @Test
    public void aLostLinkShowsTheAlertAndSettingsReconnect() throws Exception {
        connect();
        // The earbuds vanish while Bluetooth stays on, so the disconnect alert must appear.
        host.step("earbuds-gone");
        assertTrue(shows("dialog: [Earbuds, The earbuds were disconnected."));
        tap("OK");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, host.outside());
        host.back();
        assertTrue(reconnectedWithProgress());
        assertEquals(R.drawable.audio_control_icon, background(R.id.audio_img));
    }

    @Test
    public void bluetoothOffDropsTheLinkQuietlyAndOnReconnects() throws Exception {
        connect();
        // With the adapter off the drop must be silent, as the handlers skip the alert when
        // Bluetooth is disabled.
        host.step("bluetooth-off");
        assertFalse(GaiaLink.getInstance().isConnected());
        assertFalse(shows("dialog:"));
        host.step("bluetooth-on");
        assertTrue(reconnectedWithProgress());
    }

    @Test
    public void theAudioScreenReconnectsWhenBluetoothComesBack() throws Exception {
        connect();
        tap("lay_audio_control");
        host.step("bluetooth-off");
        host.step("bluetooth-on");
        assertTrue(reconnectedWithProgress());
        assertEquals("asks for the preset again", 0x0294, host.earbuds.lastCommand.getCommand());
    }

    @Test
    public void controlScreensWithoutALinkOfferTheSettings() {
        // Each screen is built on its own with no link, so its onResume must raise the
        // not-connected alert.
        for (Class<? extends Activity> screen : new Class[] {AudioControlActivity.class, LightControlActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            Dialog alert = ShadowDialog.getLatestDialog();
            assertEquals("The earbuds are not connected. Connect them in the Bluetooth settings.",
                    ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            alert.findViewById(android.R.id.button1).performClick();
            // Idling the main looper runs the work posted by the click before the started activity
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            // 100 is the request code the screens watch for on return from the settings.
            assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        }
    }

    @Test
    public void theLightScreenSwitchesTheLight() {
        connect();
        tap("lay_light_control");
        tap("light_on");
        // On sends COMMAND_LIGHT_CONTROL and off sends COMMAND_LIGHT_OFF, each checked as the last
        // command received.
        assertEquals(Constants.COMMAND_LIGHT_CONTROL, host.earbuds.lastCommand.getCommand());
        assertTrue(host.earbuds.light);
        assertEquals(R.drawable.on_bg, background(R.id.light_on));
        tap("light_off");
        assertEquals(Constants.COMMAND_LIGHT_OFF, host.earbuds.lastCommand.getCommand());
        assertFalse(host.earbuds.light);
        assertEquals(R.drawable.off_bg_dup, background(R.id.light_off));
        tap("light_back");
        assertTrue(host.front() instanceof DeviceControlActivity);
    }
}

/*
 * Tests of the main screen before and after connecting. Unconnected, it shows dull icons and grey
 * text, answers the control tiles with a notification whose OK opens the scan, and links to the
 * scan and the bundled privacy page. Connected, it shows bright icons, queries bass boost, follows
 * the volume the earbuds report and opens both control screens.
 */
package com.alvinor.bravensport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.media.AudioManager;
import android.widget.TextView;

import com.alvinor.bravensport.activities.AudioControlActivity;
import com.alvinor.bravensport.activities.DeviceControlActivity;
import com.alvinor.bravensport.activities.DeviceScanActivity;
import com.alvinor.bravensport.activities.LightControlActivity;
import com.alvinor.bravensport.activities.WebActivity;

import org.junit.Test;

import java.util.Scanner;

public class MainScreenTest extends ScreenTest {

    @Test
    public void opensDullWithTheAppVersion() {
        launch();
        assertTrue(host.front() instanceof DeviceControlActivity);
        assertEquals("App Version : v 1.0", ((TextView) view(R.id.app_version_txt)).getText().toString());
        assertEquals(R.drawable.audio_control_dull_icon, background(R.id.audio_img));
        assertEquals(R.drawable.light_control_dull_icon, background(R.id.control_img));
        assertEquals(0xFF9CA9AE, ((TextView) view(R.id.audio_txt)).getCurrentTextColor());
    }

    @Test
    public void controlsWhileNotConnectedShowTheNotificationWhoseOkOpensTheScan() {
        launch();
        tap("lay_audio_control");
        assertTrue(shows("dialog: [Notification, Connect your earbuds before opening audio control., OK]"));
        // Back leaves the notification up; only its OK button closes it.
        host.back();
        assertTrue("only OK closes it", shows("dialog: [Notification"));
        tap("OK");
        assertTrue(host.front() instanceof DeviceScanActivity);
        host.back();
        tap("lay_light_control");
        assertTrue(shows("dialog: [Notification, Connect your earbuds before opening light control., OK]"));
    }

    @Test
    public void connectOpensTheScanAndThePrivacyTextThePolicyPage() throws Exception {
        launch();
        tap("connect");
        assertTrue(host.front() instanceof DeviceScanActivity);
        host.back();
        tap("privacy_policy_txt");
        assertTrue(host.front() instanceof WebActivity);
        assertTrue(shows("web page file:///android_asset/privacy_policy.html"));
        // The \A delimiter makes next return the whole asset as one token.
        try (Scanner page = new Scanner(host.app.getAssets().open("privacy_policy.html")).useDelimiter("\\A")) {
            assertTrue(page.next().contains("the Bluetooth\naddress of your earbuds, on your phone"));
        }
    }

    @Test
    public void connectedItAsksForBassBoostFollowsTheEarbudsVolumeAndOpensTheControls() throws Exception {
        connect();
        // A connection ends with the bass boost query as the last command sent.
        assertEquals(0x0295, host.earbuds.lastCommand.getCommand());
        assertEquals(R.drawable.audio_control_icon, background(R.id.audio_img));
        // Connecting leaves a second main screen on top of the first; going back shows the lower
        // one turned bright as well.
        host.back();
        assertTrue("the main screen below turns bright too", host.front() instanceof DeviceControlActivity);
        assertEquals(R.drawable.light_control_icon, background(R.id.control_img));
        assertEquals(Color.WHITE, ((TextView) view(R.id.control_txt)).getCurrentTextColor());
        // The earbuds' reported volume must become the phone's music volume.
        host.step("earbuds-volume=7");
        assertEquals(7, host.audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tap("lay_audio_control");
        assertTrue(host.front() instanceof AudioControlActivity);
        host.back();
        tap("lay_light_control");
        assertTrue(host.front() instanceof LightControlActivity);
    }
}

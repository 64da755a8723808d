/*
 * Robolectric tests of the audio control screen, driven through the Host harness inherited from
 * ScreenTest. Each test connects, opens the screen by tapping the main screen's tile, then checks
 * drawable resources, the fake earbuds' state and the last GAIA command they received. The three
 * arrays are parallel by index, pairing each preset button with the code the earbuds store and the
 * equalizer picture. The volume tests check the 15-bar meter on the screen and the 8-bar dialog
 * separately and advance the clock to cover the dialog's timeout.
 */
package com.alvinor.bravensport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.alvinor.bravensport.activities.AudioControlActivity;

import host.Host;

import org.junit.Test;

import java.time.Duration;

public class AudioControlTest extends ScreenTest {
    private static final int[] PRESETS = {R.id.default_type, R.id.rock, R.id.folk, R.id.jazz, R.id.classic, R.id.pop};
    /**
     * Index-matched to PRESETS: default_type is stored as 6, rock as 2, folk as 4, jazz as 3,
     * classic as 1 and pop as 5.
     */
    private static final int[] CODES = {6, 2, 4, 3, 1, 5};
    private static final int[] PICTURES = {R.drawable.default_eq, R.drawable.rock_eq, R.drawable.folk_eq,
            R.drawable.jazz_eq, R.drawable.classical_eq, R.drawable.pop_eq};

    private void openAudio() {
        tap("lay_audio_control");
        assertTrue(host.front() instanceof AudioControlActivity);
    }

    /**
     * rock_btn_bg is the selected look for any preset button, not only rock; every other button
     * must show default_btn_bg.
     */
    private void assertPreset(int preset) {
        for (int i = 0; i < PRESETS.length; i++) {
            assertEquals(i == preset ? R.drawable.rock_btn_bg : R.drawable.default_btn_bg, background(PRESETS[i]));
        }
        assertEquals(PICTURES[preset], background(R.id.eq_settings_img));
    }

    /** Bars lit for the phone's music volume: 1-4 blue, 5-11 green, 12-15 red. */
    private void assertBars(int volume) {
        for (int bar = 1; bar <= 15; bar++) {
            // For volume 6: bars 1 to 4 are blue, 5 and 6 green, and 7 to 15 show the unlit icon.
            int expected = bar > volume ? R.drawable.volume_bar_icon
                    : bar <= 4 ? R.drawable.vol_blue : bar <= 11 ? R.drawable.vol_green : R.drawable.vol_red;
            assertEquals("bar " + bar, expected, background(host.id("vol_level" + bar)));
        }
    }

    @Test
    public void opensWithStoredTogglesVolumeBarsAndTheEarbudsPreset() {
        // The host is created before connect so launch reuses it, with the phone volume and the
        // earbuds' preset set up in advance.
        host = new Host(true, true);
        host.audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        // Code 3 belongs to jazz, so the jazz button and picture must be shown once the screen
        // reads the preset back.
        host.earbuds.eqPreset = 3;
        connect();
        openAudio();
        // With nothing stored, ambient awareness starts off (the _dup pair) and bass boost starts
        // on.
        assertEquals(R.drawable.on_bg_dup, background(R.id.aminent_aws_on));
        assertEquals(R.drawable.off_bg_dup, background(R.id.aminent_aws_off));
        assertEquals(R.drawable.on_bg, background(R.id.bass_boost_on));
        assertEquals(R.drawable.off_bg, background(R.id.bass_boost_off));
        assertBars(6);
        // Opening the screen queries the earbuds for their preset, so that query is the last
        // command sent.
        assertEquals(0x0294, host.earbuds.lastCommand.getCommand());
        assertEquals(R.drawable.rock_btn_bg, background(R.id.jazz));
        assertEquals(R.drawable.jazz_eq, background(R.id.eq_settings_img));
    }

    @Test
    public void eachPresetIsSentAndReadBackUnderItsOwnCode() {
        connect();
        openAudio();
        for (int i = 0; i < PRESETS.length; i++) {
            tap(host.app.getResources().getResourceEntryName(PRESETS[i]));
            assertPreset(i);
            assertEquals(CODES[i], host.earbuds.eqPreset);
            // Every preset except default_type also turns the user equalizer on.
            assertEquals(PRESETS[i] != R.id.default_type, host.earbuds.userEq);
            // Leaving and reopening proves the highlight comes from the preset read back, not from
            // the tap.
            host.back();
            openAudio();
            assertPreset(i);
        }
    }

    @Test
    public void ambientAwarenessAndBassBoostSendTheChosenState() {
        connect();
        openAudio();
        tap("aminent_aws_on");
        assertEquals(560, host.earbuds.lastCommand.getCommand());
        assertTrue(host.earbuds.ambientAwareness);
        assertEquals(R.drawable.on_bg, background(R.id.aminent_aws_on));
        tap("aminent_aws_off");
        assertFalse(host.earbuds.ambientAwareness);
        assertEquals(R.drawable.off_bg_dup, background(R.id.aminent_aws_off));
        tap("bass_boost_on");
        assertTrue(host.earbuds.bassBoost);
        tap("bass_boost_off");
        assertEquals(0x0215, host.earbuds.lastCommand.getCommand());
        assertFalse(host.earbuds.bassBoost);
        assertEquals(R.drawable.on_bg_dup, background(R.id.bass_boost_on));
    }

    @Test
    public void settingsAreSavedOnPauseAndTheAddressKeptWithoutALink() throws Exception {
        connect();
        openAudio();
        tap("aminent_aws_on");
        tap("bass_boost_off");
        host.back();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.app);
        assertTrue(preferences.getBoolean("ambientAwareness", false));
        assertFalse(preferences.getBoolean("bassBoost", true));
        assertEquals(Host.EARBUDS_ADDRESS, preferences.getString("device_address", null));
        openAudio();
        assertEquals(R.drawable.on_bg, background(R.id.aminent_aws_on));
        assertEquals(R.drawable.off_bg_dup, background(R.id.bass_boost_off));
        // The link is dropped and both screens are left; the stored address must survive with no
        // link.
        host.earbuds.drop();
        host.settle();
        host.back();
        host.back();
        assertEquals(Host.EARBUDS_ADDRESS, preferences.getString("device_address", null));
    }

    @Test
    public void volumeRedrawsTheBarsAndTheEarbudsSetIt() throws Exception {
        connect();
        openAudio();
        // Volume 12 lights bars 1 to 4 blue, 5 to 11 green and bar 12 red, and the dialog reads
        // SAFE.
        host.step("volume=12");
        assertBars(12);
        assertTrue(shows("dialog: [SAFE]"));
        // A volume report from the earbuds sets the phone's music volume to match and redraws the
        // bars.
        host.step("earbuds-volume=3");
        assertEquals(3, host.audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertBars(3);
        assertTrue(shows("dialog: [LOW]"));
        // Each change restarts the dialog's timeout: it is still up three seconds after the last
        // change and gone two seconds later.
        host.run(Duration.ofSeconds(2));
        host.step("volume=5");
        host.run(Duration.ofSeconds(3));
        assertTrue("a change keeps it up", shows("dialog: [SAFE]"));
        host.run(Duration.ofSeconds(2));
        assertFalse(shows("dialog:"));
        // A phone whose music volume goes above 15 keeps all 15 bars lit on the way down.
        shadowOf(host.audio).setStreamMaxVolume(25);
        host.step("volume=20");
        host.step("volume=18");
        assertBars(15);
    }

    @Test
    public void theVolumeDialogLightsABarForEveryTwoSteps() throws Exception {
        connect();
        // The dialog is checked on the main screen and again on the audio screen, since both
        // screens show it.
        assertDialogBands();
        openAudio();
        assertDialogBands();
    }

    /** The dialog lights bars 1-2 blue, 3-6 green, 7-8 red and says LOW, SAFE or WARNING!. */
    private void assertDialogBands() throws Exception {
        // Each pair is a phone volume and the dialog bars it lights; volume 5 lights 3 bars, 1 and
        // 2 blue and 3 green, and reads SAFE because 5 is at least 5 and below 13.
        int[][] bands = {{2, 1}, {4, 2}, {5, 3}, {8, 4}, {10, 5}, {12, 6}, {13, 7}, {15, 8}};
        for (int[] band : bands) {
            host.step("volume=" + band[0]);
            Dialog dialog = host.dialogs().get(0);
            for (int bar = 1; bar <= 8; bar++) {
                int expected = bar > band[1] ? R.drawable.volume_bar_icon
                        : bar <= 2 ? R.drawable.vol_blue : bar <= 6 ? R.drawable.vol_green : R.drawable.vol_red;
                View view = dialog.findViewById(host.id("cust_vol_level" + bar));
                assertEquals("volume " + band[0] + " bar " + bar, expected,
                        shadowOf(view.getBackground()).getCreatedFromResId());
            }
            String word = band[0] < 5 ? "LOW" : band[0] < 13 ? "SAFE" : "WARNING!";
            assertEquals(word, ((TextView) dialog.findViewById(R.id.vol_status)).getText().toString());
        }
    }
}

/*
 * Tests of the scan screen's timeline and of the device list. scan launches the app, records the
 * uptime at which the scan was opened and taps connect; at then advances the Robolectric clock to
 * an offset from that moment, so each check reads as milliseconds after opening. The tests follow
 * a scan to success with bonded earbuds, to failure and then the pair-settings panel without them,
 * through the settings buttons, and on to connecting. advertise feeds results to the shadow LE
 * scanner, while the RSSI test drives the list adapter directly with no activity.
 */
package com.alvinor.bravensport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvinor.bravensport.activities.DeviceControlActivity;
import com.alvinor.bravensport.activities.DeviceScanActivity;
import com.alvinor.bravensport.adapters.DevicesListAdapter;
import com.alvinor.bravensport.classes.AlvinorDevice;
import com.csr.gaia.library.GaiaLink;

import host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class DeviceScanTest extends ScreenTest {

    private void assertShown(int layout) {
        assertEquals(View.VISIBLE, view(layout).getVisibility());
    }

    /**
     * Uptime in milliseconds at which the current scan was opened; at measures every target from
     * it.
     */
    private long opened;

    private void scan(long millis) {
        launch();
        opened = SystemClock.uptimeMillis();
        tap("connect");
        at(millis);
    }

    /** Lets the clock run to the given time after the scan was opened. */
    private void at(long millis) {
        // The duration is target minus the current time: opened at 1000, now 1500 and target 9000
        // runs the clock 8500 ms. Callers ask for increasing offsets.
        host.run(Duration.ofMillis(opened + millis - SystemClock.uptimeMillis()));
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        // Bluetooth off: opening the scan must leave the app with a request to enable the adapter.
        host = new Host(false, true);
        scan(0);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, host.outside());
    }

    @Test
    public void findsTheBondedEarbudsAfterEightSeconds() {
        // Still scanning at 7 seconds and successful by 9, so the result lands in between.
        scan(7000);
        assertShown(R.id.lay_scan);
        at(9000);
        assertShown(R.id.lay_scan_succ);
        assertEquals("Flye Sport", ((TextView) view(R.id.text_device_name1)).getText().toString());
    }

    @Test
    public void withNoneTheScanFailsThenStopsAtThePairSettings() {
        // Bluetooth on but the earbuds out of range.
        host = new Host(true, false);
        scan(9000);
        assertShown(R.id.lay_scan_fail);
        at(15000);
        assertShown(R.id.lay_scan_fail);
        at(17000);
        assertShown(R.id.lay_pair_settings);
        // Once the pair-settings panel shows, no LE scan is left running.
        assertTrue(shadowOf(host.adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void keepsNamedBondedAdvertisersOnceEachStrongestFirst() {
        host = new Host(true, true);
        BluetoothDevice strongest = advertise("00:00:00:00:00:01", "Flye Sport B", true, -40, 1);
        advertise("00:00:00:00:00:01", "Flye Sport B", true, -40, 2);
        BluetoothDevice noUuids = advertise("00:00:00:00:00:02", "Flye Sport C", false, -30, 1);
        BluetoothDevice otherName = advertise("00:00:00:00:00:03", "Other", true, -20, 1);
        advertise("00:00:00:00:00:04", "Flye Sport E", true, -10, 1);
        shadowOf(host.adapter).setBondedDevices(
                new HashSet<>(Arrays.asList(host.earbuds.device, strongest, noUuids, otherName)));
        scan(9000);
        assertEquals("Flye Sport B", ((TextView) view(R.id.text_device_name1)).getText().toString());
        tap("home_text_search_again");
        assertTrue(host.describe(), shows("[ALL EARBUDS, Tap yours to set it up., Flye Sport B, Model: 0   , SET UP, "
                + "Flye Sport, Model: 3   , SET UP]"));
    }

    private BluetoothDevice advertise(String address, String name, boolean serviceUuids, int rssi, long time) {
        BluetoothDevice device = host.adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // serviceUuids picks between two fixed advertising records; the test relies on only the
        // first one passing the screen's filter.
        byte[] record = serviceUuids ? new byte[] {3, 3, 0x0D, 0x18} : new byte[] {2, 1, 6};
        shadowOf(host.adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, time));
        return device;
    }

    @Test
    public void buttonsLeadToSettingsAndBackDecidesAtOnce() {
        // No earbuds: next leads to the pair panel, pair and retry open the Bluetooth settings,
        // returning from settings shows the no-earbuds panel, and close returns to the main screen
        // with no link.
        host = new Host(true, false);
        scan(9000);
        tap("next_img");
        assertShown(R.id.lay_pair_settings);
        tap("pair_img");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, host.outside());
        host.back();
        assertShown(R.id.lay_no_earbuds_available);
        tap("retry_img");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, host.outside());
        host.back();
        tap("close_img");
        assertTrue(host.front() instanceof DeviceControlActivity);
        assertFalse(GaiaLink.getInstance().isConnected());
    }

    @Test
    public void earbudsPairedInSettingsAreFoundOnReturn() {
        host = new Host(true, true);
        // An empty bonded set makes the scan fail; the earbuds are bonded while the settings are
        // open and must be found on return.
        shadowOf(host.adapter).setBondedDevices(Collections.emptySet());
        scan(17000);
        tap("pair_img");
        shadowOf(host.adapter).setBondedDevices(Collections.singleton(host.earbuds.device));
        host.back();
        assertShown(R.id.lay_scan_succ);
    }

    @Test
    public void foundEarbudsAreListedAndSelected() {
        scan(9000);
        tap("scan_succ_setup");
        assertShown(R.id.lay_sounds_good);
        tap("close_img");
        tap("connect");
        host.run(Duration.ofSeconds(9));
        tap("home_text_search_again");
        assertShown(R.id.lay_all_earbuds);
        assertTrue(shows("Flye Sport, Model: 3   , SET UP"));
        ImageView signal = (ImageView) view(R.id.signal_img);
        // The host's earbuds report a strength that falls in the strongest band.
        assertEquals(R.drawable.ic_signal_4, shadowOf(signal.getDrawable()).getCreatedFromResId());
        tap("text_device_name");
        assertShown(R.id.lay_sounds_good);
    }

    @Test
    public void doneConnectsWithAProgressDialog() {
        scan(9000);
        tap("scan_succ_setup");
        // The view is clicked directly and host.settle comes after, so the progress dialog is
        // checked while the connection is still pending.
        view(R.id.done_img).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        host.settle();
        assertTrue(GaiaLink.getInstance().isConnected());
        assertEquals(Host.EARBUDS_ADDRESS, GaiaLink.getInstance().getBluetoothAddress());
        assertTrue(host.front() instanceof DeviceControlActivity);
        assertEquals(R.drawable.audio_control_icon, background(R.id.audio_img));
    }

    @Test
    public void aFailedConnectShowsTheGoToSettingsAlert() throws Exception {
        scan(9000);
        tap("scan_succ_setup");
        // Turning Bluetooth off before done makes the connection fail, which must leave the scan
        // screen in front with the settings alert.
        host.step("bluetooth-off");
        tap("done_img");
        assertTrue(host.front() instanceof DeviceScanActivity);
        assertTrue(shows("dialog: [Earbuds, The earbuds are not connected."));
        tap("OK");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, host.outside());
    }

    @Test
    public void signalIconFollowsTheRssiBands() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Host.EARBUDS_ADDRESS);
        RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication());
        parent.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        DevicesListAdapter adapter = new DevicesListAdapter(null);
        // Pairs of RSSI and icon at each band's edges: -91 gives 0 bars, -90 to -81 give 1, -80 to
        // -71 give 2, -70 to -61 give 3, -60 to 0 give 4, and any positive value the unknown icon.
        int[][] bands = {{-91, R.drawable.ic_signal_0}, {-90, R.drawable.ic_signal_1}, {-81, R.drawable.ic_signal_1},
                {-80, R.drawable.ic_signal_2}, {-71, R.drawable.ic_signal_2}, {-70, R.drawable.ic_signal_3},
                {-61, R.drawable.ic_signal_3}, {-60, R.drawable.ic_signal_4}, {0, R.drawable.ic_signal_4},
                {1, R.drawable.ic_signal_unknown}};
        for (int[] band : bands) {
            adapter.setListDevices(new ArrayList<>(Arrays.asList(new AlvinorDevice(device, band[0]))));
            // A new holder for each band, so no drawable is carried over from the previous bind.
            com.alvinor.bravensport.views.DeviceViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, 0);
            assertEquals("rssi " + band[0], band[1], shadowOf(holder.signal_img.getDrawable()).getCreatedFromResId());
        }
    }
}

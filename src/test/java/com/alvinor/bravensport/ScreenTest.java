package com.alvinor.bravensport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.csr.gaia.library.GaiaLink;

import host.Host;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;

/** Launches the app in its host, by default with Bluetooth on and the earbuds in range. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected Host host;

    protected void launch() {
        if (host == null) {
            host = new Host(true, true);
        }
        host.launch();
    }

    /** From the main screen through the scan to a connected main screen. */
    protected void connect() {
        launch();
        tap("connect");
        host.run(Duration.ofSeconds(9));
        tap("scan_succ_setup");
        tap("done_img");
        assertTrue(GaiaLink.getInstance().isConnected());
    }

    /** The link is one for the whole process: the next test starts without it. */
    @After
    public void dropLink() throws IOException {
        if (GaiaLink.getInstance().isConnected()) {
            host.earbuds.drop();
            host.settle();
        }
    }

    protected void tap(String name) {
        assertTrue("nothing to tap: " + name, host.tap(name));
    }

    protected View view(int id) {
        return host.front().findViewById(id);
    }

    protected int background(int id) {
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    protected boolean shows(String text) {
        return host.describe().contains(text);
    }
}

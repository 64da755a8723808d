package host;

import android.app.Dialog;

import com.csr.gaia.library.GaiaLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * The start: runs the app in its host, Robolectric, with Bluetooth on and the earbuds in range,
 * then carries out the steps given in -Dsteps (space-separated), letting the app's clock run 9 s
 * after each. -Dbluetooth=off starts with Bluetooth off, -Dearbuds=none with no earbuds in range.
 * After launch and after each step it prints what the screen in front shows and writes
 * target/start-NN-step.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host(!"off".equals(System.getProperty("bluetooth")),
                !"none".equals(System.getProperty("earbuds")));
        host.launch();
        host.run(Duration.ofSeconds(9));
        show(host, 0, "launch", 0);
        String[] steps = System.getProperty("steps", "").trim().split("\\s+");
        for (int i = 0; i < steps.length; i++) {
            if (steps[i].isEmpty()) {
                continue;
            }
            int dialogs = ShadowDialog.getShownDialogs().size();
            if (!host.step(steps[i])) {
                System.out.println("!! nothing to tap for " + steps[i]);
            }
            host.run(Duration.ofSeconds(9));
            show(host, i + 1, steps[i], dialogs);
        }
    }

    private static void show(Host host, int n, String step, int dialogs) throws Exception {
        String file = String.format("target/start-%02d-%s.png", n, step.replaceAll("[^A-Za-z0-9_=-]", "_"));
        host.screenshot(file);
        StringBuilder out = new StringBuilder("== " + n + ": " + step + " ==\n" + host.describe());
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown.subList(dialogs, shown.size())) {
            if (!dialog.isShowing()) {
                out.append("dialog shown and closed meanwhile: ").append(host.texts(dialog)).append('\n');
            }
        }
        out.append("link: ").append(GaiaLink.getInstance().isConnected() ? "connected" : "not connected").append('\n');
        out.append(host.earbuds == null ? "no earbuds in range" : host.earbuds).append('\n');
        out.append("screenshot: ").append(host.front() == null ? "none, outside the app" : file).append('\n');
        System.out.println(out);
    }
}

package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import earbuds.Earbuds;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's host under Robolectric: a phone with a Bluetooth adapter, the earbuds stand-in in
 * range, and the system's part in moving between screens. It follows the activities that the app
 * starts and finishes, stands in for the outside screens it opens (Bluetooth settings, the
 * request to turn Bluetooth on) and lets the app's clock run.
 */
public class Host {
    public static final String EARBUDS_ADDRESS = "00:02:5B:00:A5:A5";
    /** Flags, the GAIA service UUID, the name "Flye Sport". */
    private static final byte[] ADVERTISEMENT = {
            0x02, 0x01, 0x06,
            0x11, 0x07, (byte) 0xA5, (byte) 0xA5, 0x00, 0x5B, 0x02, 0x00, 0x23, (byte) 0x9B,
            (byte) 0xE1, 0x11, 0x02, (byte) 0xD1, 0x07, 0x11, 0x00, 0x00,
            0x0B, 0x09, 'F', 'l', 'y', 'e', ' ', 'S', 'p', 'o', 'r', 't'};

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
    /** Null when no earbuds are in range. */
    public final Earbuds earbuds;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** An outside screen in front of the app, and the screen that asked for it. */
    private IntentForResult outside;
    private Activity requester;
    private int volume;

    public Host(boolean bluetoothOn, boolean earbudsInRange) {
        shadowOf(adapter).setEnabled(true);
        if (earbudsInRange) {
            BluetoothDevice device = adapter.getRemoteDevice(EARBUDS_ADDRESS);
            shadowOf(device).setName("Flye Sport");
            shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
            shadowOf(adapter).setBondedDevices(Collections.singleton(device));
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                    new ScanResult(device, ScanRecord.parseFromBytes(ADVERTISEMENT), -55, 0));
            earbuds = new Earbuds(device, bluetoothOn);
        } else {
            earbuds = null;
        }
        shadowOf(adapter).setEnabled(bluetoothOn);
        volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /** Starts the activity that the manifest names MAIN/LAUNCHER. */
    public void launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
    }

    /** The app's screen in front, or null while an outside screen is. */
    public Activity front() {
        return outside != null || stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The outside screen in front (its intent's action), or null. */
    public String outside() {
        return outside == null ? null : outside.intent.getAction();
    }

    /** The showing dialogs of the screen in front. */
    public List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        Activity front = front();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (front != null && context == front && dialog.isShowing()) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    /** One step of the start command; false when it names nothing that can be done. */
    public boolean step(String step) throws IOException {
        String[] parts = step.split("=", 2);
        switch (parts[0]) {
            case "back":
                back();
                break;
            case "volume":
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(parts[1]), 0);
                break;
            case "earbuds-volume":
                if (earbuds == null) {
                    return false;
                }
                earbuds.sendVolume(Integer.parseInt(parts[1]));
                break;
            case "earbuds-gone":
                if (earbuds == null) {
                    return false;
                }
                earbuds.drop();
                break;
            case "bluetooth-off":
                bluetooth(false);
                break;
            case "bluetooth-on":
                bluetooth(true);
                break;
            default:
                return tap(step);
        }
        settle();
        return true;
    }

    /** Taps a dialog button by its text, or a view shown on the screen in front by its id name. */
    public boolean tap(String name) {
        for (Dialog dialog : dialogs()) {
            View button = find(dialog.getWindow().getDecorView(), name);
            if (button != null) {
                button.performClick();
                settle();
                return true;
            }
        }
        int id = id(name);
        View view = front() == null || id == 0 ? null : front().findViewById(id);
        if (view == null || !view.isShown()) {
            return false;
        }
        // A tap lands on the view, or on the first clickable view around it.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (!view.isClickable()) {
            return false;
        }
        view.performClick();
        settle();
        return true;
    }

    /** The app's view id of that name, or 0. */
    public int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && view.isClickable()
                && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Back: closes a dialog, leaves an outside screen with no result, or goes back a screen. */
    public void back() {
        List<Dialog> dialogs = dialogs();
        if (!dialogs.isEmpty()) {
            dialogs.get(dialogs.size() - 1).onBackPressed();
        } else if (outside != null) {
            IntentForResult left = outside;
            outside = null;
            ActivityController<? extends Activity> controller = controllerOf(requester);
            controller.restart();
            if (left.requestCode >= 0) {
                shadowOf(requester).receiveResult(left.intent, Activity.RESULT_CANCELED, null);
            }
            controller.resume();
        } else if (front() != null) {
            front().onBackPressed();
        }
        settle();
    }

    /** Switches the adapter and broadcasts it; while the radio is off the earbuds are out of reach. */
    public void bluetooth(boolean on) throws IOException {
        shadowOf(adapter).setEnabled(on);
        if (earbuds != null) {
            earbuds.reachable(on);
        }
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        app.sendBroadcast(intent);
    }

    /** Lets the app's clock run, with the link's messages delivered as they come. */
    public void run(Duration duration) {
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        settle();
    }

    /** Runs the main looper until the app, the link and the earbuds have nothing left to do. */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int quiet = 0; quiet < 3; ) {
            looper.idle();
            noticeVolume();
            boolean moved = follow();
            quiet = moved || busy() ? 0 : quiet + 1;
            sleep();
        }
    }

    private boolean busy() {
        try {
            if (earbuds != null && earbuds.busy()) {
                return true;
            }
        } catch (IOException e) {
            // a closed pipe holds nothing
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            Thread.State state = thread.getState();
            if ((name.equals("GaiaLink") || name.equals("Earbuds"))
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The system writes the music volume to its settings, which the app's observers watch. */
    private void noticeVolume() {
        int now = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (now != volume) {
            volume = now;
            app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.VOLUME_MUSIC), null);
        }
    }

    /** Moves to the screens that the app started and away from those it finished. */
    private boolean follow() {
        boolean moved = false;
        Activity front = front();
        IntentForResult started = front == null ? null : shadowOf(front).getNextStartedActivityForResult();
        while (started != null) {
            moved = true;
            if (started.intent.getComponent() == null) {
                requester = front;
                controllerOf(front).pause().stop();
                outside = started;
                return true;
            }
            start(started.intent);
            front = front();
            started = shadowOf(front).getNextStartedActivityForResult();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                moved = true;
                boolean wasFront = i == stack.size() - 1 && outside == null;
                stack.remove(i);
                if (wasFront) {
                    controller.pause();
                    if (!stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                    controller.stop();
                }
                controller.destroy();
            }
        }
        return moved;
    }

    private void start(Intent intent) {
        Activity below = front();
        if (below != null) {
            controllerOf(below).pause();
        }
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(controller.setup());
        if (below != null) {
            controllerOf(below).stop();
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalStateException("not on the stack: " + activity);
    }

    /** What the screen in front shows: its class, its texts, any dialog's texts. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        if (front() == null) {
            return out.append("screen: outside the app: ").append(outside()).append('\n').toString();
        }
        out.append("screen: ").append(front().getClass().getSimpleName()).append('\n');
        List<String> texts = new ArrayList<>();
        List<String> taps = new ArrayList<>();
        collect(front().getWindow().getDecorView(), texts, taps);
        out.append("texts: ").append(texts).append('\n');
        out.append("taps: ").append(taps).append('\n');
        for (Dialog dialog : dialogs()) {
            out.append("dialog: ").append(texts(dialog)).append('\n');
        }
        return out.toString();
    }

    public List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts, new ArrayList<>());
        return texts;
    }

    private void collect(View view, List<String> texts, List<String> taps) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof WebView) {
            texts.add("web page " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view.isClickable() && view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
            taps.add(app.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, taps);
            }
        }
    }

    /** Draws the screen in front, with its dialogs, into a PNG file. */
    public void screenshot(String file) throws IOException {
        if (front() == null) {
            return;
        }
        View screen = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Dialog dialog : dialogs()) {
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

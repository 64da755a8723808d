package earbuds;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.csr.gaia.library.GaiaLink;
import com.csr.gaia.library.GaiaPacket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;

/**
 * Stand-in for the Flye Sport earbuds (a device), for Robolectric: it plays the far end of the
 * RFCOMM socket that ShadowBluetoothDevice hands out. It answers every GAIA command with an
 * acknowledgement, keeps the state it was sent and answers the get commands from that state.
 */
public class Earbuds {
    private static final int VENDOR_CSR = 10;
    private static final int ACK_SUCCESS = 0;

    public final BluetoothDevice device;
    public volatile GaiaPacket lastCommand;
    public volatile int eqPreset;
    public volatile boolean userEq;
    public volatile boolean bassBoost;
    public volatile boolean ambientAwareness;
    public volatile boolean light;

    private PipedOutputStream toPhone;
    private InputStream fromPhone;
    private InputStream phoneInput;
    private Thread thread;
    private volatile boolean reachable;

    public Earbuds(BluetoothDevice device, boolean reachable) {
        this.device = device;
        this.reachable = reachable;
        listen();
    }

    /** Takes a fresh socket that the phone will connect to and serves it; out of reach, it is closed. */
    private void listen() {
        ShadowBluetoothDevice.reset();
        try {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(GaiaLink.GAIA_UUID);
            if (!reachable) {
                socket.close();
            }
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            toPhone = shadow.getInputStreamFeeder();
            fromPhone = shadow.getOutputStreamSink();
            phoneInput = socket.getInputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final InputStream in = fromPhone;
        thread = new Thread("Earbuds") {
            @Override
            public void run() {
                try {
                    GaiaPacket command;
                    while ((command = GaiaPacket.read(in)) != null) {
                        answer(command);
                    }
                } catch (IOException e) {
                    // the link is gone
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private void answer(GaiaPacket command) throws IOException {
        lastCommand = command;
        byte[] payload = command.getPayload();
        boolean on = payload.length > 0 && payload[0] == 1;
        byte[] reply = {ACK_SUCCESS};
        switch (command.getCommand()) {
            case 0x0214: // set EQ control
                eqPreset = payload[0];
                break;
            case 0x0294: // get EQ control
                reply = new byte[] {ACK_SUCCESS, (byte) eqPreset};
                break;
            case 0x0220: // set user EQ control
                userEq = on;
                break;
            case 0x0215: // set bass boost control
                bassBoost = on;
                break;
            case 0x0295: // get bass boost control
                reply = new byte[] {ACK_SUCCESS, (byte) (bassBoost ? 1 : 0)};
                break;
            case 560: // ambient awareness
                ambientAwareness = on;
                break;
            case 0x0288: // light on
                light = true;
                break;
            case 0x0207: // light off
                light = false;
                break;
            default:
                break;
        }
        send(command.getCommand() | GaiaPacket.ACK_MASK, reply);
    }

    private synchronized void send(int command, byte... payload) throws IOException {
        toPhone.write(new GaiaPacket(VENDOR_CSR, command, payload).getBytes());
        toPhone.flush();
    }

    /** Sends a volume event (0x4003, event 0x13) with the earbuds' new level. */
    public void sendVolume(int level) throws IOException {
        send(0x4003, (byte) 0x13, (byte) level);
    }

    /** Drops the link from this side, then waits for the phone to connect again while in reach. */
    public void drop() throws IOException {
        toPhone.close();
        thread.interrupt();
        listen();
    }

    /** Out of reach (the phone's radio is off) the link drops and a connect fails; in reach they listen again. */
    public void reachable(boolean on) throws IOException {
        if (on != reachable) {
            reachable = on;
            drop();
        }
    }

    /** True while a frame waits on either side of the socket. */
    public boolean busy() throws IOException {
        return fromPhone.available() > 0 || phoneInput.available() > 0;
    }

    public String toString() {
        GaiaPacket last = lastCommand;
        return "earbuds: last received " + (last == null ? "nothing" : String.format("0x%04X %s",
                last.getCommand(), java.util.Arrays.toString(last.getPayload())))
                + "; holds eq preset " + eqPreset + ", user EQ " + userEq + ", bass boost " + bassBoost
                + ", ambient awareness " + ambientAwareness + ", light " + light;
    }
}

/*
 * Keeps one lazily made instance whose socket field doubles as the link state. Connect fills it
 * from a thread named GaiaLink, which posts CONNECTED, then each frame, then DISCONNECTED once
 * reading ends, or ERROR if opening fails. Messages posted while no receive handler is set are
 * lost. Commands sent while the socket is null are logged and dropped. Message.valueOf(int) maps a
 * handler's what back by ordinal, matching post.
 */
package com.csr.gaia.library;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Stand-in for the CSR GAIA library's GaiaLink, which no registry serves: one GAIA link over an
 * RFCOMM socket, shared by every screen. Each command goes out as one {@link GaiaPacket} frame;
 * a reader thread posts each incoming frame to the receive handler as PACKET.
 */
public class GaiaLink {
    private static final String TAG = "GaiaLink";
    public static final UUID GAIA_UUID = UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5");
    private static final int VENDOR_CSR = 10;
    private static final int COMMAND_SET_EQ_CONTROL = 0x0214;
    private static final int COMMAND_GET_EQ_CONTROL = 0x0294;
    private static final int COMMAND_SET_BASS_BOOST_CONTROL = 0x0215;
    private static final int COMMAND_GET_BASS_BOOST_CONTROL = 0x0295;
    private static final int COMMAND_SET_USER_EQ_CONTROL = 0x0220;

    /** What a message's {@code what} stands for. */
    public enum Message {
        CONNECTED, DISCONNECTED, ERROR, PACKET;

        public static Message valueOf(int what) {
            return values()[what];
        }
    }

    public enum Transport {
        BT_SPP
    }

    private static GaiaLink sInstance;

    private Handler mReceiveHandler;
    private volatile BluetoothSocket mSocket;
    private volatile String mAddress = "";

    public static synchronized GaiaLink getInstance() {
        if (sInstance == null) {
            sInstance = new GaiaLink();
        }
        return sInstance;
    }

    public void setReceiveHandler(Handler handler) {
        mReceiveHandler = handler;
    }

    public boolean isConnected() {
        return mSocket != null;
    }

    /** The connected device's address, or "" with no link. */
    public String getBluetoothAddress() {
        return isConnected() ? mAddress : "";
    }

    /** Opens the device's RFCOMM socket off the main thread, then reads frames until it closes. */
    public void connect(final BluetoothDevice device, Transport transport) {
        new Thread(TAG) {
            @Override
            public void run() {
                BluetoothSocket socket;
                try {
                    socket = device.createRfcommSocketToServiceRecord(GAIA_UUID);
                    socket.connect();
                } catch (IOException e) {
                    Log.w(TAG, "connect failed: " + e);
                    post(Message.ERROR, e);
                    return;
                }
                mAddress = device.getAddress();
                mSocket = socket;
                post(Message.CONNECTED, null);
                try {
                    InputStream in = socket.getInputStream();
                    GaiaPacket packet;
                    while ((packet = GaiaPacket.read(in)) != null) {
                        post(Message.PACKET, packet);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "link lost: " + e);
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.w(TAG, "close failed: " + e);
                }
                mSocket = null;
                post(Message.DISCONNECTED, null);
            }
        }.start();
    }

    private void post(Message message, Object obj) {
        Handler handler = mReceiveHandler;
        if (handler != null) {
            handler.obtainMessage(message.ordinal(), obj).sendToTarget();
        }
    }

    /** Writes one command frame; each payload value is one byte. */
    public void sendCommand(int vendor, int command, int... payload) {
        BluetoothSocket socket = mSocket;
        if (socket == null) {
            Log.w(TAG, "not connected, command dropped: " + command);
            return;
        }
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(new GaiaPacket(vendor, command, bytes).getBytes());
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "send failed: " + e);
        }
    }

    public void getEQControl() {
        sendCommand(VENDOR_CSR, COMMAND_GET_EQ_CONTROL);
    }

    public void setEqControl(int preset) {
        sendCommand(VENDOR_CSR, COMMAND_SET_EQ_CONTROL, preset);
    }

    public void setUserEqControl(boolean enable) {
        sendCommand(VENDOR_CSR, COMMAND_SET_USER_EQ_CONTROL, enable ? 1 : 0);
    }

    public void getBassBoostControl() {
        sendCommand(VENDOR_CSR, COMMAND_GET_BASS_BOOST_CONTROL);
    }

    public void setBassBoostControl(boolean enable) {
        sendCommand(VENDOR_CSR, COMMAND_SET_BASS_BOOST_CONTROL, enable ? 1 : 0);
    }
}

package com.csr.gaia.library;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the CSR GAIA library's GaiaPacket, which no registry serves. One GAIA frame:
 * 0xFF, version 0x01, flags, payload length, vendor id (2 bytes), command id (2 bytes), payload.
 * An acknowledgement is the command id with 0x8000 set; its first payload byte is a status.
 */
public class GaiaPacket {
    static final int SOF = 0xFF;
    static final int VERSION = 0x01;
    public static final int ACK_MASK = 0x8000;

    private final int mVendorId;
    private final int mCommandId;
    private final byte[] mPayload;

    public GaiaPacket(int vendorId, int commandId, byte... payload) {
        mVendorId = vendorId;
        mCommandId = commandId;
        mPayload = payload;
    }

    /** The command id without the acknowledgement bit. */
    public int getCommand() {
        return mCommandId & ~ACK_MASK;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    /** The value after an acknowledgement's status byte. */
    public int getByte() {
        return mPayload[1];
    }

    public byte[] getBytes() {
        byte[] frame = new byte[8 + mPayload.length];
        frame[0] = (byte) SOF;
        frame[1] = VERSION;
        frame[3] = (byte) mPayload.length;
        frame[4] = (byte) (mVendorId >> 8);
        frame[5] = (byte) mVendorId;
        frame[6] = (byte) (mCommandId >> 8);
        frame[7] = (byte) mCommandId;
        System.arraycopy(mPayload, 0, frame, 8, mPayload.length);
        return frame;
    }

    /** Reads the next frame, skipping anything before its start byte; null at the end of the stream. */
    public static GaiaPacket read(InputStream in) throws IOException {
        int b;
        do {
            b = in.read();
            if (b < 0) {
                return null;
            }
        } while (b != SOF);
        int[] header = new int[7];
        for (int i = 0; i < header.length; i++) {
            header[i] = next(in);
        }
        byte[] payload = new byte[header[2]];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) next(in);
        }
        return new GaiaPacket(header[3] << 8 | header[4], header[5] << 8 | header[6], payload);
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("GAIA frame cut short");
        }
        return b;
    }
}

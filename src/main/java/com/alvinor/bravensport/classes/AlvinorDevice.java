/*
 * Pairs a scanned BluetoothDevice with its signal strength and sorts these pairs strongest first.
 * It also offers linear lookups by device over a set of them, matching with
 * BluetoothDevice.equals.
 */
package com.alvinor.bravensport.classes;

import android.bluetooth.BluetoothDevice;

import java.util.Set;

public class AlvinorDevice implements Comparable<AlvinorDevice> {
    private BluetoothDevice device;
    private Integer rssi;

    public AlvinorDevice(BluetoothDevice device, int rssi){
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice(){
        return device;
    }

    public Integer getRssi(){
        return rssi;
    }

    /**
     * Returns the RSSI of the first entry whose device matches, or 0 when none does, so a real
     * reading of 0 cannot be told apart from a miss.
     */
    public static int getRssiFromDevice(Set<AlvinorDevice> alvinorDevices, BluetoothDevice device) {
        for (AlvinorDevice alvinorDevice : alvinorDevices ) {
            if (      alvinorDevice.getDevice().equals(device) ) {
                return  alvinorDevice.getRssi();
            }
        }
        return 0;
    }

    public static boolean isDeviceInSet(Set<AlvinorDevice> alvinorDevices, BluetoothDevice device){
        for (AlvinorDevice alvinorDevice : alvinorDevices ) {
            if (      alvinorDevice.getDevice().equals(device) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int compareTo(AlvinorDevice other) {
        // Sorts by RSSI, highest first: with this at -50 and other at -80 the result is -30, so
        // the stronger -50 comes first.
        return other.getRssi() - this.rssi;
    }
}

package com.alvinor.bravensport;

/**
 * UUIDs of the EQ settings GATT service and its characteristic.
 */
public class SampleGattAttributes {
    /**
     * The service and characteristic UUIDs share one base and differ only in the first group.
     */
    public static String EQ_SETTINGS_SERVICE = "00001100-D102-11E1-9B23-00025B00A5A5";
    public static String EQ_SETTINGS_CHARACTERISTIC = "00001101-D102-11E1-9B23-00025B00A5A5";
}

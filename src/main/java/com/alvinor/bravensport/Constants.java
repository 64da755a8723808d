/*
 * Holds two public static, non-final int command codes named for lights.
 */
package com.alvinor.bravensport;

public class Constants {

    public static int COMMAND_LIGHT_CONTROL = 0x0288;

    public static int COMMAND_LIGHT_OFF = 0x0207;
}

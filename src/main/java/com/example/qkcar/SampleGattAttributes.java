/*
 * Two mutable static UUID strings, null until assigned.
 */
package com.example.qkcar;

/**
 * UUIDs of the scooter's run-data service and characteristic, as the screens found them.
 */
public class SampleGattAttributes {
	public static String QK_RUN_DATA_SERVICE;
	public static String QK_RUN_DATA_CHARA;
}

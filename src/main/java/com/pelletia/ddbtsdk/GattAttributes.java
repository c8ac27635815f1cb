/*
 * Shared constants for the Bluetooth code: the log tag used by every Log call in these files,
 * Bluetooth UUID strings and one parsed UUID, two config strings, and the broadcast action and
 * extra names.
 */
package com.pelletia.ddbtsdk;

import java.util.UUID;

public class GattAttributes {
	public static String TAG = "qjp";
	// 蓝牙特征值
	public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	/**
	 * Parsed once when the class loads, so later reassigning the non-final string does not change
	 * it.
	 */
	public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(HEART_RATE_MEASUREMENT);
	
	// 蓝牙Service UUID
	public static String DIAPER_UUID = "00001900-0000-1000-8000-00805f9b34fb";
	
	public static final String AConfig = "2b00";
	public static final String BConfig = "2b01";
	
	public static final String ACTION_DIAPER_TIME_TICK = "diaper_time_tick"; // 定时器广播
	public static final String ACTION_DIAPER_REBOOT_BLUETOOTH = "diaper_reboot_bluetooth";
	
	public static final String EXTRA_TIME_TICK_PERIOD = "time_tick_period"; // intent extra数据
	
}

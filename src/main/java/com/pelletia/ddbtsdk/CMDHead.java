/*
 * Holds the byte codes for commands, acknowledgements, scan results and upgrade packet states. It
 * also holds the five-byte tag that BtService.isKindOfDiaper looks for in advertisements. It
 * extends Activity, so isWorked runs only on a live Activity instance, whose context supplies
 * getSystemService.
 */
package com.pelletia.ddbtsdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class CMDHead extends Activity {

	public final static byte CMD_UTC = 0x10;
	public final static byte CMD_SENSOR_DATA = 0x11;
	public final static byte CMD_USAGE_COUNT = 0x12;
	public final static byte CMD_UPGRADE = 0x13;
	public final static byte CMD_VERSION = 0x14;
	public final static byte CMD_SENSOR_RT_VALUE = 0x15;

	/**
	 * These share values 0x10 to 0x13 with the command codes above, so a single byte does not show
	 * which set it comes from. The message context decides.
	 */
	public final static byte ACK_SUCCESS = 0x10;
	public final static byte ACK_BUSY = 0x11;
	public final static byte ACK_TIMEOUT = 0x12;
	public static final byte ACK_ERROR = 0x13;

	public static final int SENSOR_SCAN_ERROR = 0;
	public static final int SENSOR_SCAN_FINDED = 1;
	public static final int SENSOR_SCAN_FINISHED = 2;

	public final static byte PACKAGE_STATE_START = 0;
	public final static byte PACKAGE_STATE_MID = 1;
	public final static byte PACKAGE_STATE_LAST = 2;

	public final static byte PACKAGE_UPGRADE_DATA_LEN = 16;

	public static final int DIAPER_MATCH_TAG0 = 255;
	public static final int DIAPER_MATCH_TAG1 = 105;
	public static final int DIAPER_MATCH_TAG2 = 105;
	public static final int DIAPER_MATCH_TAG3 = 2;
	public static final int DIAPER_MATCH_TAG4 = 1;
	
	public void test(){
		
	}
	
	/**
	 * Asks for up to 65535 running services and returns true at the first one whose class name
	 * equals the given string. An empty list or no match gives false.
	 */
	public boolean isWorked() {
		ActivityManager myManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(65535);
		for (int i = 0; i < runningService.size(); i++) {
			if (runningService.get(i).service.getClassName().equals("com.android.controlAddFunctions.PhoneService")){
				return true;
			} 
		}
		return false;
	}
}

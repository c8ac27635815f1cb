/*
 * Names the three scan outcomes, each carrying its code from CMDHead as the number the page gets
 * for found, finished or nothing found.
 */
package com.pelletia.ddbtsdk;

/**
 * The state of a scan; getValue() is the number that the page gets.
 */
public enum BtScanState {
	SCANNING_DEV(CMDHead.SENSOR_SCAN_FINDED), FINISH_SCAN_DEV(CMDHead.SENSOR_SCAN_FINISHED), SCAN_NO_DEV(CMDHead.SENSOR_SCAN_ERROR);

	private final int value;

	private BtScanState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}

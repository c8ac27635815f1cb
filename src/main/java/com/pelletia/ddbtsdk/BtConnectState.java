/*
 * Lists a device's connection states, each with the fixed code sent to the page; the tests expect
 * 2 for connected and 0 for disconnected.
 */
package com.pelletia.ddbtsdk;

/**
 * A device's connection state; getValue() is the number that the page gets.
 */
public enum BtConnectState {
	DISCONNECT(0), CONNECTING(1), CONNECTED(2), CONNECT_TIMEOUT(3);

	private final int value;

	private BtConnectState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}

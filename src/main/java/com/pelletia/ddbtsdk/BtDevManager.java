/*
 * Keeps the one shared list of BtDev entries, keyed by MAC address, that scanning fills and that
 * every per-device command searches. Scan hits arrive through updateDevList, which adds or
 * refreshes an entry and then pushes the whole list as JSON to the EUExTestObject callback.
 * Connect, status, data, upgrade and query calls each find the first entry whose MAC equals the
 * given string and forward the request to it. cleanUnConnectDevList and release drop entries, and
 * each BtDev is released before it leaves the list. The list, adapter and context live on one
 * lazily created instance reached through getInstance.
 */
package com.pelletia.ddbtsdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

@SuppressLint("NewApi")
public class BtDevManager {
	/**
	 * Created on the first getInstance call. The constructor is public, so a directly built
	 * instance has its own separate list.
	 */
	private static BtDevManager btDevManager = null;
	/**
	 * Entries are matched by getDevMac with equals. updateDevList refreshes a found entry instead
	 * of adding another, so each address appears once when all additions go through it.
	 */
	private List<BtDev> devs = new ArrayList<BtDev>();
	private BluetoothAdapter btAdapter = null;
	private Context context = null;

	public BtDevManager() {
		devs = new ArrayList<BtDev>();
	}

	public static BtDevManager getInstance() {
		if (btDevManager == null) {
			btDevManager = new BtDevManager();
		}
		return btDevManager;
	}

	public List<BtDev> getDevs() {
		return devs;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public BluetoothAdapter getBtAdapter() {
		return btAdapter;
	}

	public void setBtAdapter(BluetoothAdapter btAdapter) {
		this.btAdapter = btAdapter;
	}

	/**
	 * Removes every entry whose state is not CONNECTED, so a new scan starts from the devices
	 * still linked. The logging loops before and after show the list on each side of the cleanup.
	 */
	protected void cleanUnConnectDevList() {
		if (devs == null || devs.size() <= 0) {
			return;
		}
		for (int i = 0; i < devs.size(); i++) {
			Log.e(GattAttributes.TAG, "1>>>>>>>>i:" + i
					+ "cleanUnConnectDevList item:" + devs.get(i).toString());
		}
		// MACs are collected first and removed in a second pass, so the index loop that tests
		// states is not shifted by removals while it runs.
		List<String> removeMacs = new ArrayList<String>();
		for (int i = 0; i < devs.size(); i++) {
			if (devs.get(i).getConnectState() != BtConnectState.CONNECTED) {
				removeMacs.add(devs.get(i).getDevMac());
				// Each dropped entry is released here, before removal, while it is still reachable
				// by index.
				devs.get(i).release();
			}
		}
		if (removeMacs.size() != 0) {
			for (String mac : removeMacs) {
				for (int i = 0; i < devs.size(); i++) {
					if (devs.get(i).getDevMac().equals(mac)) {
						// The break stops at the first match, so each collected MAC removes one
						// entry.
						devs.remove(i);
						break;
					}
				}
			}
		}

		if (devs.size() == 0) {
			Log.e(GattAttributes.TAG, "1>>>>>>>>devs.size()==0");
			return;
		}
		for (int i = 0; i < devs.size(); i++) {
			Log.e(GattAttributes.TAG, "2>>>>>>>>i:" + i
					+ "cleanUp and still Connect DevList item:"
					+ devs.get(i).toString());
		}

	}

	/**
	 * A scanner reports the same device many times. A match by address only updates rssi and name,
	 * so the list grows by one per distinct address. Any exception while matching, adding or
	 * reporting is caught and logged, and then no callback is sent.
	 */
	public void updateDevList(BtScanState scanState, BluetoothDevice dev,
			int rssi) {
		try {
			boolean contain = false;

			for (int i = 0; i < devs.size(); i++) {
				if (devs.get(i).getDevMac().equals(dev.getAddress())) {
					devs.get(i).setDevRssi(rssi);
					devs.get(i).setDevName(dev.getName());
					contain = true;
					break;
				}
			}

			if (!contain) {
				BtDev mDev = new BtDev(dev.getAddress(), dev.getName(), rssi);
				devs.add(mDev);
			}
			// The callback fires on every hit, even when an existing entry was only refreshed.
			scanDevsResultCallback(scanState);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(GattAttributes.TAG,
					"================BluetoothManager expresion and return");
		}

	}

	/**
	 * Reports the current device list, or SCAN_NO_DEV when it is empty.
	 */
	public void scanDevsResultCallback(BtScanState scanState) {
		// The array holds each entry's toJsonObject in list order. A null list is replaced by an
		// empty one, so later calls can rely on a non-null list.
		JSONArray array = new JSONArray();
		if (null == devs) {
			devs = new ArrayList<BtDev>();
		} else {
			for (int i = 0; i < devs.size(); i++) {
				array.put(devs.get(i).toJsonObject());
			}
		}

		EUExTestObject euex = EUExTestObject.getInstance();
		if (euex != null) {
			if (devs != null && devs.size() > 0) {
				euex.scanBtDevsCallback(scanState, array);
			} else {
				// Example: with an empty list the caller's FINISH_SCAN_DEV is replaced by
				// SCAN_NO_DEV, sent with an empty array.
				euex.scanBtDevsCallback(BtScanState.SCAN_NO_DEV, array);
			}
		}
	}

	// reports CONNECT_TIMEOUT when the devMac is not in the list
	public void connectDev(String devMac) {
		boolean isContainDev = false;
		for (int i = 0; i < devs.size(); i++) {
			if (devs.get(i).getDevMac().equals(devMac)) {
				devs.get(i).connect();
				isContainDev = true;
				break;
			}
		}

		if (!isContainDev) {
			EUExTestObject obj = EUExTestObject.getInstance();
			obj.connectStateCallback(devMac, BtConnectState.CONNECT_TIMEOUT);
		}
	}

	/**
	 * This method and the three that follow give no signal when the MAC is unknown. The boolean
	 * methods below return false in that case.
	 */
	public void getStatus(String devMac) {
		for (int i = 0; i < devs.size(); i++) {
			if (devs.get(i).getDevMac().equals(devMac)) {
				devs.get(i).getStatus();
				break;
			}
		}
	}

	public void startGetData(String devMac, int startIndex, int endIndex,
			int rate) {
		for (int i = 0; i < devs.size(); i++) {
			if (devs.get(i).getDevMac().equals(devMac)) {
				devs.get(i).startGetData(startIndex, endIndex, rate);
				break;
			}
		}
	}

	public void stopGetData(String devMac) {
		for (int i = 0; i < devs.size(); i++) {
			if (devs.get(i).getDevMac().equals(devMac)) {
				devs.get(i).stopNotifyData();
				break;
			}
		}
	}

	public void disConnectDev(String devMac) {
		for (int i = 0; i < devs.size(); i++) {
			if (devs.get(i).getDevMac().equals(devMac)) {
				devs.get(i).disconnect(BtConnectState.DISCONNECT);
				break;
			}
		}
	}

	/**
	 * True means the MAC was found and the request forwarded, not that the upgrade succeeded. The
	 * same holds for the three query methods below.
	 */
	public boolean upgradeDev(String devMac, String filePath) {
		boolean result = false;
		for (int i = 0; i < devs.size(); i++) {
			if (devs.get(i).getDevMac().equals(devMac)) {
				devs.get(i).upgrade(filePath);
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean getDevVersion(String devMac) {
		boolean result = false;
		for (int i = 0; i < devs.size(); i++) {
			if (devs.get(i).getDevMac().equals(devMac)) {
				devs.get(i).getDevRtVersion();
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean getDiaperCount(String devMac) {
		boolean result = false;
		for (int i = 0; i < devs.size(); i++) {
			if (devs.get(i).getDevMac().equals(devMac)) {
				devs.get(i).getUsageCount();
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean getSensorRtCount(String devMac) {
		boolean result = false;
		for (int i = 0; i < devs.size(); i++) {
			if (devs.get(i).getDevMac().equals(devMac)) {
				devs.get(i).getSensorRTValue();
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Releases every entry and then clears the list. The list object itself stays, so later scans
	 * refill it.
	 */
	public void release() {
		if (devs != null) {
			for (int i = 0; i < devs.size(); i++) {
				devs.get(i).release();
			}
			devs.clear();
		}
	}

}

/*
 * Forms the entry point that the plugin layer calls. Scan requests go to BtService's static scan
 * controls, and per-device requests go to the shared BtDevManager list. Results return only
 * through EUExTestObject callbacks, never as return values. startScanDev first drops every device
 * that is not connected. connectDev stops an active scan, waits, then connects on the UI thread of
 * the activity held by EUExTestObject.
 */
package com.pelletia.ddbtsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BtSDK {
	private static BtSDK btSDK = null;
	/**
	 * Set while a connect is pending and cleared only after the UI-thread connect has run.
	 * connectDev calls made during that time are dropped, not queued.
	 */
	private volatile boolean connectLock = false;

	public static BtSDK getInstance() {
		if (btSDK == null) {
			btSDK = new BtSDK();
		}
		return btSDK;
	}

	// reserved for user
	public void exit() {

	}

	// reserved for user
	public void resumeSDK() {

	}

	public void initSDK() {
		EUExTestObject obj = EUExTestObject.getInstance();
		// BtService.getInstance returns the instance stored in BtService.onCreate, so the service
		// must have been created before initSDK runs.
		if (BtService.getInstance().isSupportBLE()) {
			obj.initSDKCallback(true);
		} else {
			obj.initSDKCallback(false);
		}
	}

	public void startScanDev(int devType, int timeout) {
		// clean up the no connect devs
		BtDevManager devManager = BtDevManager.getInstance();
		if (devManager != null) {
			devManager.cleanUnConnectDevList();
		}
		BtService.startScan(timeout);
	}

	public void stopScanDev() {
		BtService.stopScan();
	}

	public void connectDev(final String devMac) {
		if (!connectLock) {
			// locked until the connect request has been issued
			connectLock = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The 2000 ms pause happens only when a scan was running. It sits on this
					// worker thread, so the UI thread is not blocked.
					if (BtService.isScanDev()) {
						BtService.stopScan();
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					EUExTestObject obj = EUExTestObject.getInstance();
					((Activity) obj.getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							BtDevManager devManager = BtDevManager
									.getInstance();
							devManager.connectDev(devMac);
							connectLock = false;
						}
					});
				}
			}).start();
		}
	}

	public void getStatus(String devMac) {
		BtDevManager devManager = BtDevManager.getInstance();
		devManager.getStatus(devMac);
	}

	public void startGetData(String devMac, int startIndex, int endIndex,
			int rate) {
		BtDevManager devManager = BtDevManager.getInstance();
		devManager.startGetData(devMac, startIndex, endIndex, rate);
	}

	public void stopGetData(String devMac) {
		BtDevManager devManager = BtDevManager.getInstance();
		devManager.stopGetData(devMac);
	}

	/**
	 * Device release comes before the service stop request. The service is stopped through the
	 * application context it saved in onCreate, and nothing is stopped when that context is null.
	 */
	public void stopDiaperSDK() {
		BtDevManager devManager = BtDevManager.getInstance();
		if (devManager != null) {
			devManager.release();
		}

		Context appContext = BtService.getInstance().getAppContext();
		Log.e(GattAttributes.TAG, "============btsdk stopDiaperSDK");
		if (appContext != null) {
			Intent intent = new Intent(appContext, BtService.class);
			appContext.stopService(intent);
			Log.e(GattAttributes.TAG, "============stopService by stopDiaperSDK");
		}
	}
}

/*
 * Runs as a foreground service that owns the Bluetooth LE adapter, a partial wake lock and the
 * periodic tick sent to the script layer. onCreate takes the wake lock, registers the tick and
 * reboot receiver and goes foreground. Unless EUExTestObject reports the app exiting, it also
 * stores itself and the adapter, enables Bluetooth when it is off and builds the scan callback.
 * Static methods drive scanning and share the flags finishScan and isScanDev with a delayed
 * runnable that ends each scan after its timeout. Each advertisement that passes isKindOfDiaper
 * goes to BtDevManager.updateDevList, which reports the list onward.
 */
package com.pelletia.ddbtsdk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

@SuppressLint("NewApi")
public class BtService extends Service {

	private BroadcastReceiver btStateReceiver = null;
	private static BluetoothManager bluetoothManager;
	private static BluetoothAdapter mBluetoothAdapter;
	/**
	 * True when no scan is active. startScan reads it to decide whether to stop a running scan
	 * before restarting, and the scan callback labels each report from it.
	 */
	private static boolean finishScan = true;
	private static boolean supportService = false;
	private static BtService btService = null;
	private static boolean isRegisterReceiver = false;
	/**
	 * Records whether the adapter was already enabled when onCreate ran. False means onCreate
	 * asked the adapter to enable.
	 */
	private static boolean haveOpenBLE = false;
	private static boolean isScanDev = false;

	/**
	 * Built with no arguments, so it is bound to the Looper of the thread that first loads this
	 * class. Scan timeouts are posted to it.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * Ends a scan: it stops the LE scan, clears the flags and reports the list as FINISH_SCAN_DEV.
	 * startScan also posts it after 1000 ms when Bluetooth is off, so the caller still gets a
	 * final report.
	 */
	private static Runnable runnable = new Runnable() {
		public void run() {
			if (mBluetoothAdapter != null) {
				mBluetoothAdapter.stopLeScan(LeScanClass.mLeScanCallback);
			}
			finishScan = true;

			BtDevManager btDevManager = BtDevManager.getInstance();
			btDevManager.scanDevsResultCallback(BtScanState.FINISH_SCAN_DEV);
			isScanDev = false;
		}
	};

	/**
	 * Starts a scan filtered to the DIAPER_UUID service on a new thread. It needs
	 * mBluetoothAdapter and the LeScanClass callback, and onCreate sets both.
	 */
	static class ScanThread extends Thread {
		public void run() {
			super.run();
			UUID[] diaperUUID = new UUID[] { UUID
					.fromString(GattAttributes.DIAPER_UUID) };
			mBluetoothAdapter.startLeScan(diaperUUID,
					LeScanClass.mLeScanCallback);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Context appContext;
	private PowerManager.WakeLock wlock;
	private Timer timer = null;
	private MyTask timerTask = null;
	/**
	 * In milliseconds, used as both the first delay and the repeat period. It starts at 15000, and
	 * a tick broadcast replaces it.
	 */
	private int javascriptTimer = 15 * 1000;
	
	public static BtService getInstance() {
		return btService;
	}

	public Context getAppContext() {
		return appContext;
	}

	public static boolean isOpenBleWhenStartApp() {
		return haveOpenBLE;
	}

	public static boolean isScanDev() {
		return isScanDev;
	}
	
	/**
	 * stopTimer runs first because a cancelled TimerTask cannot be scheduled again, so a fresh
	 * Timer and task are built on every start.
	 */
	public void startTimer() {
		stopTimer();

		if (timer == null) {
			timer = new Timer();
		}

		if (timerTask == null) {
			timerTask = new MyTask();
		}

		timer.scheduleAtFixedRate(timerTask, javascriptTimer, javascriptTimer);
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}
	
	/**
	 * Runs on the Timer's own background thread, not the main thread.
	 */
	class MyTask extends TimerTask {
		@Override
		public void run() {
			EUExTestObject euex = EUExTestObject.getInstance();
			if(euex != null) {
				euex.timeTickCallback();
			}
		}
	}
    
    private MyBroadcastReceiver receiver;

    private void registerRev(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GattAttributes.ACTION_DIAPER_TIME_TICK);
        intentFilter.addAction(GattAttributes.ACTION_DIAPER_REBOOT_BLUETOOTH);

        receiver = new MyBroadcastReceiver();
        // not exported: only this app's own broadcasts reach it
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }
 
    class MyBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
        	// A missing extra gives the default of 15000 ms.
        	int period = intent.getIntExtra(GattAttributes.EXTRA_TIME_TICK_PERIOD, 15*1000);
        	// a period of zero or less can't be scheduled and is ignored
        	if(intent.getAction().equals(GattAttributes.ACTION_DIAPER_TIME_TICK) && period > 0) {
    			javascriptTimer = period;
    			Log.d(GattAttributes.TAG, "==============javascriptTimer:" + javascriptTimer);

    			// Example: an extra of 5000 makes the tick fire after 5 s and then every 5 s.
    			startTimer();
    		} else if(intent.getAction().equals(GattAttributes.ACTION_DIAPER_REBOOT_BLUETOOTH)) {
    			// Only an adapter that is off is asked to enable. An enabled adapter is left
    			// alone.
    			if(mBluetoothAdapter != null) {
    				if(!mBluetoothAdapter.isEnabled()) {
    		            Log.e(GattAttributes.TAG,"myservice===========reboot the bluetooth");
    					mBluetoothAdapter.enable();
    				}
    			}
    		}
        }
    }
    
    private void unRegisterRev(){
    	if(receiver != null) {
    		unregisterReceiver(receiver);
    		receiver = null;
    	}
    }
 
    @Override
    public void onCreate() {
    	
    	// The wake lock, the receiver and the foreground state are set up even while the app is
    	// exiting. Only the adapter setup and the static instance are skipped then, so getInstance
    	// stays null.
    	super.onCreate();
        //获取电源管理器对象
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);                
        //获取PowerManager.WakeLock对象
        wlock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");                
        //请求获得唤醒锁                
        wlock.acquire();                
        registerRev();  
 
        int drawableID = EUExUtil.getResDrawableID("plugin_uex_icon");                
        Notification ntf = new Notification(drawableID, "程序正在运行", System.currentTimeMillis());                
        ntf.setLatestEventInfo(this, "MyServiceNotification", "MyServiceNotification is Running!", null);                
        Log.d(GattAttributes.TAG, String.format("notification = %s", ntf));
        // 6530 is the notification id passed to startForeground.
        startForeground(6530, ntf); 
        
		Log.e(GattAttributes.TAG, "myservice=======onCreate");
    	if (!EUExTestObject.isExitApp()) {
			Log.e(GattAttributes.TAG, "myservice=======onCreate1");
			// stopDiaperSDK uses this context later to stop the service.
			appContext = getApplicationContext();
			btService = this;

			try {
				if (getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_BLUETOOTH_LE)) {
					supportService = true;
					bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					mBluetoothAdapter = bluetoothManager.getAdapter();
					if (mBluetoothAdapter != null) {
						BtDevManager btDevManager = BtDevManager.getInstance();
						btDevManager.setBtAdapter(mBluetoothAdapter);

						if (!mBluetoothAdapter.isEnabled()) {
							haveOpenBLE = false;
							Log.e(GattAttributes.TAG,
									"myservice===========not enable enable and manal turn on the bluetooth");
							mBluetoothAdapter.enable();
						} else {
							haveOpenBLE = true;
						}
					}

					// The scan callback is built only when the device has the LE feature.
					// Otherwise mLeScanCallback stays null.
					LeScanClass.initScanCallback();
				} else {
					supportService = false;
				}

			} catch (Exception e) {
				// Setup errors are only logged, and the state receiver below is still registered.
				Log.e(GattAttributes.TAG,"myservice===========BtService=onCreate exception:"+ e.toString());
			}

			// The flag is static and stays true after onDestroy, so a later instance in the same
			// process skips this registration.
			if (!isRegisterReceiver) {
				isRegisterReceiver = true;
				btStateReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// A missing extra gives -1, which matches no case. Only STATE_OFF logs
						// anything.
						int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
						switch (state) {
						case BluetoothAdapter.STATE_OFF:
							Log.e(GattAttributes.TAG, "============STATE_OFF");
							break;
						case BluetoothAdapter.STATE_TURNING_OFF:
							break;
						case BluetoothAdapter.STATE_ON:
							break;
						case BluetoothAdapter.STATE_TURNING_ON:
							break;
						}
					}
				};

				// 注册BroadcastReceiver
				registerReceiver(btStateReceiver, new IntentFilter(
						BluetoothAdapter.ACTION_STATE_CHANGED));
			}
		}
	}

	// 检查当前手机是否支持藍芽....
	public boolean isSupportBLE() {
		// 檢查當前手機是否支援ble 藍芽功能
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Reads the feature again on each call and overwrites the shared flag that isOpenBt
			// checks.
			supportService = true;
		} else {
			supportService = false;
		}
		return supportService;
	}
	
	@Override
	public void onDestroy() {
		// A running scan is stopped first, which also removes any pending timeout runnable.
		if (isScanDev) {
			Log.e(GattAttributes.TAG,"myservice==================Btservice onDestroy======isScanDev");
			stopScan();
		}
		Log.e(GattAttributes.TAG,"myservice==================Btservice onDestroy==========3");
		finishScan = true;
		supportService = true;

		if (isRegisterReceiver) {
			if (btStateReceiver != null) {
				unregisterReceiver(btStateReceiver);
				btStateReceiver = null;
			}
		}
		
	    // Releases the wake lock taken in onCreate, then cancels the tick timer and its receiver.
	    wlock.release();//释放电源锁                
	    stopTimer();
	    unRegisterRev();
	    
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		finishScan = true;
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Fetches the adapter from the manager on each call and hands it to BtDevManager. It returns
	 * true only when LE is supported, a manager exists and the adapter is enabled.
	 */
	private static boolean isOpenBt() {
		boolean flag = false;
		if (supportService && bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter != null) {
				BtDevManager btDevManager = BtDevManager.getInstance();
				btDevManager.setBtAdapter(mBluetoothAdapter);

				if (mBluetoothAdapter.isEnabled()) {
					flag = true;
				}
			}
		}
		return flag;
	}

	/**
	 * Example: with finishScan true, a single scan starts. While a scan is running, that scan is
	 * stopped and restarted, so the timeout counts from this call. With Bluetooth off, no scan
	 * starts and the list is reported as finished after 1000 ms.
	 */
	public static void startScan(int timeout) {
		if (isOpenBt()) {
			if (finishScan == true) {
				finishScan = false;
				scanDevice(true, timeout);
			} else {
				scanDevice(false, timeout);
				scanDevice(true, timeout);
			}
		} else {
			mHandler.postDelayed(runnable, 1000);
		}
	}

	/**
	 * Does nothing when there is no adapter. Because the runnable is removed, no FINISH_SCAN_DEV
	 * report follows a manual stop.
	 */
	public static void stopScan() {
		if (mBluetoothAdapter != null) {
			mHandler.removeCallbacks(runnable);
			mBluetoothAdapter.stopLeScan(LeScanClass.mLeScanCallback);
			finishScan = true;
			isScanDev = false;
		}
	}

	private static void scanDevice(final boolean enable, int timeout) {
		if (enable) {
			// Removing before posting keeps exactly one timeout pending. The timeout is in
			// milliseconds, as passed to startScanDev.
			mHandler.removeCallbacks(runnable);
			mHandler.postDelayed(runnable, timeout);
			finishScan = false;
			Log.e(GattAttributes.TAG, "=myservice======start scan timeout:" + timeout);
			new ScanThread().start();
			// This flag is set on the calling thread right after the thread starts, not when the
			// scan itself begins.
			isScanDev = true;

			Log.e(GattAttributes.TAG, "=myservice======start scan timeout1:"+ timeout);
		} else {
			finishScan = true;
			Log.e(GattAttributes.TAG, "=myservice======stop scan");
			mBluetoothAdapter.stopLeScan(LeScanClass.mLeScanCallback);
			isScanDev = false;
		}
	}

	/**
	 * The same callback object is passed to both startLeScan and stopLeScan, because that object
	 * identifies which scan to stop.
	 */
	static class LeScanClass {
		private static BluetoothAdapter.LeScanCallback mLeScanCallback = null;

		public static void initScanCallback() {
			mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
				@SuppressLint("NewApi")
				@Override
				public void onLeScan(final BluetoothDevice device, int rssi,byte[] scanRecord) {
					// 在發現新設備會不斷重複調用, 可以調用 device.getName() 來判別是哪台設備
					if (isKindOfDiaper(scanRecord)) {
						Log.e(GattAttributes.TAG,
								"myservice============Device name:"
										+ device.getName() + " rssi:" + rssi);
						// The label comes from finishScan at the moment of the hit, so a hit after
						// the timeout is reported as FINISH_SCAN_DEV.
						BtDevManager devManager = BtDevManager.getInstance();
						devManager
								.updateDevList(finishScan ? BtScanState.FINISH_SCAN_DEV
										: BtScanState.SCANNING_DEV, device, rssi);
					}
				}
			};
		}
	}
	
	/**
	 * Joins the bytes as two-digit lowercase hex with dashes between them, for example {0x0a,
	 * (byte) 0xff} gives "0a-ff". A null or empty array logs nothing.
	 */
	private static void printBytes(byte[] data) {
		if (data != null && data.length > 0) {
			String str = "";
			for (int i = 0; i < data.length; i++) {
				str = str + String.format("%02x", data[i]);
				if (data.length - 1 != i) {
					str = str + "-";
				}
			}
			Log.e(GattAttributes.TAG, "===========str:" + str);
		}
	}

	// walks the advertising record's length-prefixed fields looking for the diaper tag
	private static boolean isKindOfDiaper(byte[] recordData) {
		// Each field begins with a length byte that counts the bytes after it. The five bytes
		// after a length byte are compared with DIAPER_MATCH_TAG0 to DIAPER_MATCH_TAG4.
		boolean isDiaper = false;
		if (recordData != null && recordData.length > 0) {
			int curIndex = 0;
			int lenValue = recordData[curIndex] & 255;
			// A zero length byte ends the walk, as does an index past the end of the record.
			while (lenValue != 0) {
				// The bound check keeps all five reads inside the array. A field too close to the
				// end is skipped, not read.
				if (curIndex + 5 < recordData.length
						&& ((recordData[curIndex + 1]) & 255) == CMDHead.DIAPER_MATCH_TAG0
						&& ((recordData[curIndex + 2]) & 255) == CMDHead.DIAPER_MATCH_TAG1
						&& ((recordData[curIndex + 3]) & 255) == CMDHead.DIAPER_MATCH_TAG2
						&& ((recordData[curIndex + 4]) & 255) == CMDHead.DIAPER_MATCH_TAG3
						&& ((recordData[curIndex + 5]) & 255) == CMDHead.DIAPER_MATCH_TAG4) {
					isDiaper = true;
					break;
				}
				// Example: a record starting 02 01 06 1a reads length 2 at index 0, finds no match
				// and moves to index 3. There it reads length 26 and compares bytes 4 to 8.
				curIndex = curIndex + lenValue + 1;
				if (curIndex >= recordData.length) {
					break;
				}
				lenValue = recordData[curIndex] & 255;
			}
		}
		return isDiaper;
	}

}

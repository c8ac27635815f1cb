/*
 * Gives each Robolectric test a fresh process as the engine would have it. Statics are reset by
 * reflection, BLE is present and on, and an EBrowserActivity gets one plug-in object. The
 * BtService that object asked for is created from that very intent. Tests then act as the page
 * through plugin, read what it got through page(), and let time pass with await or the main
 * looper's clock. connect and connectSensor repeat a page's scan, stop and connect steps and wait
 * for code 2.
 */
package com.pelletia.ddbtsdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.EBrowserView;

/**
 * Plays the engine: a fresh process state, the engine's activity and page, the plug-in object
 * that the engine makes for the page, and BtService started by Android from the plug-in's intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
	protected EBrowserActivity activity;
	protected EUExTestObject plugin;
	protected Intent startedService;
	protected BtService service;
	protected static final String MAC = "C4:BE:84:00:00:01";
	/** What the page gets when an upgrade has sent its last packet. */
	protected static final String UPGRADE_DONE = "javascript:if(uexDiaper.dev_upgrade_callback){uexDiaper.dev_upgrade_callback(0,0,'100');}";

	@Before
	public void startPlugin() throws Exception {
		// the process's singletons, as a new process has them
		setStatic(EUExTestObject.class, "plugObj", null);
		setStatic(EUExTestObject.class, "isRunBackground", false);
		setStatic(BtDevManager.class, "btDevManager", null);
		setStatic(BtSDK.class, "btSDK", null);
		setStatic(EUExObjectMgr.class, "objectMgr", null);
		// finishScan true with isScanDev false describes no scan running.
		setStatic(BtService.class, "finishScan", true);
		setStatic(BtService.class, "isScanDev", false);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		activity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
		plugin = new EUExTestObject(activity, new EBrowserView(activity));
		// Robolectric only records started services, so the intent is taken here and the service
		// is built from it.
		startedService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		service = Robolectric.buildService(BtService.class, startedService).create().get();
	}

	@After
	public void stopService() {
		// Robolectric's controller does not end the service by itself, so it is destroyed after
		// every test.
		service.onDestroy();
	}

	/** The sensor found by a scan and connected, as a page does it. */
	protected DiaperSensor connectSensor() throws InterruptedException {
		return connect(new DiaperSensor(MAC, "Diaper", true));
	}

	protected DiaperSensor connect(DiaperSensor sensor) throws InterruptedException {
		// A 5 s scan stays open while the sensor advertises, and stopping it before connecting
		// keeps a finish script from arriving later.
		plugin.scanDev(new String[] { "5" });
		sensor.advertise(DiaperSensor.ADVERT);
		plugin.stopScanDev(new String[0]);
		plugin.connectDev(new String[] { sensor.mac });
		// Code 2 for this MAC ends the wait; await runs the looper that carries the connection
		// report.
		await(() -> page().contains("javascript:uexDiaper.connectCallback('" + sensor.mac + "','2');"));
		return sensor;
	}

	/** Runs the action with System.exit refused; true when it tried to end the process. */
	@SuppressWarnings("removal")
	protected static boolean exitRefused(Runnable action) {
		// Allows every permission but exit, which it turns into a SecurityException carrying the
		// status.
		SecurityManager refuseExit = new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(refuseExit);
		try {
			action.run();
			return false;
		} catch (SecurityException e) {
			return true;
		} finally {
			// Cleared in finally so that no later code runs under the refusing manager, whether
			// the action returned or threw.
			System.setSecurityManager(null);
		}
	}

	/**
	 * Sets a static field, private or not, by reflection; a wrong name throws
	 * NoSuchFieldException.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Every script that reached the page, in order. */
	protected static List<String> page() {
		List<String> scripts = new ArrayList<String>();
		// EBrowserView logs each loaded script under its own tag, so that log is the page's
		// record, and Robolectric clears it between tests.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EBrowserView")) {
			scripts.add(item.msg);
		}
		return scripts;
	}

	/** Lets the main thread run, 10 ms of its clock at a time, until the condition holds (10 s at most). */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// Each round moves the looper clock 10 ms and sleeps 10 ms of real time, so other threads
		// can post their results; after 1000 rounds the check fails, listing the page's scripts.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out; the page got " + page());
		}
	}
}

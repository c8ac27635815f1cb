/*
 * Drives each page job through the plug-in object built in PluginTestBase, one test per job. Each
 * test checks the scripts the page received, the packets written to the sensor, or the Android
 * state left behind. Most device tests first call connectSensor, so the UTC packet written on
 * connect is always written[0] and later commands start at index 1. Page scripts are read back
 * from the log through page(). Timed steps move the main looper's clock instead of waiting in real
 * time.
 */
package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.zywx.wbpalmstar.engine.EBrowserView;

/** One short test a job of ../shared/JOBS.md, as the page calls the plug-in. */
public class PluginJobsTest extends PluginTestBase {

	@Test
	public void start_firstObjectStartsServiceEveryObjectRegisters() {
		// Setup already made the first object and took the service it started; the component
		// proves it asked for BtService, and the manager keeps the activity as its context.
		assertEquals(BtService.class.getName(), startedService.getComponent().getClassName());
		assertSame(activity, BtDevManager.getInstance().getContext());
		// A second object must start no further service but still be counted, which gives two.
		new EUExTestObject(activity, new EBrowserView(activity));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(2, EUExObjectMgr.getInstance().getExistObjCount());
	}

	@Test
	public void init_reportsBleState() {
		plugin.initSDK(new String[0]);
		// Code 1 means BLE is present and on, as setup makes it; PluginRulesTest covers codes 2
		// and 0.
		assertEquals("javascript:uexDiaper.initSdkCallback('1');", page().get(0));
	}

	@Test
	public void scan_listsTheSensorThenFinishesAtTheTimeout() throws Exception {
		DiaperSensor sensor = new DiaperSensor(MAC, "Diaper", true);
		plugin.scanDev(new String[] { "1" });
		sensor.advertise(DiaperSensor.ADVERT);
		// The record carries the diaper field, so the sensor is listed at once with its name, MAC,
		// version 0, the sensor's fixed rssi -60 and state 0, which is disconnected.
		String list = "[{\"name\":\"Diaper\",\"mac\":\"" + MAC + "\",\"ver\":0,\"rssi\":-60,\"state\":0}]";
		assertEquals("javascript:uexDiaper.scanCallback('1','" + list + "');", page().get(0));
		// The scan was asked for 1 s, so moving the clock by that much fires the finish, which
		// repeats the list with code 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("javascript:uexDiaper.scanCallback('2','" + list + "');", page().get(1));
	}

	@Test
	public void stopScan_stopsWithoutFinishCallback() throws Exception {
		plugin.scanDev(new String[] { "1" });
		// An empty record lacks the diaper field, so nothing is reported as found.
		new DiaperSensor(MAC, "Diaper", true).advertise(new byte[0]);
		plugin.stopScanDev(new String[0]);
		// Two seconds pass, beyond the 1 s asked for, yet stopping left no LE scan callback and
		// sent no finish script.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		assertEquals(Collections.emptyList(), page());
	}

	@Test
	public void connect_writesUtcTimeLittleEndianAndReportsConnected() throws Exception {
		// The time is taken before connecting and again after, so the seconds the plug-in sent
		// must fall between them.
		long before = System.currentTimeMillis() / 1000;
		DiaperSensor sensor = connectSensor();
		byte[] utc = sensor.written.get(0);
		assertEquals(5, utc.length);
		assertEquals(0x10, utc[0]);
		// Bytes 1 to 4 are rebuilt low byte first, each masked to 0..255 so sign extension cannot
		// spill; for example, 00 E1 F5 05 gives 0x05F5E100, which is 100000000.
		long seconds = (utc[1] & 0xffL) | (utc[2] & 0xffL) << 8 | (utc[3] & 0xffL) << 16 | (utc[4] & 0xffL) << 24;
		assertTrue(seconds >= before && seconds <= System.currentTimeMillis() / 1000);
	}

	@Test
	public void disconnect_closesGatt() throws Exception {
		DiaperSensor sensor = connectSensor();
		plugin.disconnectDev(new String[] { MAC });
		// The GATT made at connect is the device's first; it must be closed, and the manager's
		// only device must be back to DISCONNECT.
		assertTrue(shadowOf(shadowOf(sensor.device).getBluetoothGatts().get(0)).isClosed());
		assertEquals(BtConnectState.DISCONNECT, BtDevManager.getInstance().getDevs().get(0).getConnectState());
	}

	@Test
	public void isConnected_answersWithTheDeviceState() throws Exception {
		connectSensor();
		// A connected MAC answers 2 and an unknown one answers 0, both as connectCallback; only
		// the last two scripts are checked, because connecting left earlier ones.
		plugin.isConnected(new String[] { MAC });
		plugin.isConnected(new String[] { "00:11:22:33:44:55" });
		assertEquals("javascript:uexDiaper.connectCallback('" + MAC + "','2');", page().get(page().size() - 2));
		assertEquals("javascript:uexDiaper.connectCallback('00:11:22:33:44:55','0');", page().get(page().size() - 1));
	}

	@Test
	public void statusAndData_writeCodecPackets() throws Exception {
		DiaperSensor sensor = connectSensor();
		plugin.getStatus(new String[] { MAC });
		plugin.startGetData(new String[] { MAC, "1", "300", "2" });
		plugin.stopGetData(new String[] { MAC });
		// Status is 11 00. For startGetData with 1, 300 and 2, the packet is 11 01, then 1 as 01
		// 00, then 300 as 2c 01 (0x012c, low byte first), then 2 as one byte. Stop is 11 02.
		assertArrayEquals(new byte[] { 0x11, 0x00 }, sensor.written.get(1));
		assertArrayEquals(new byte[] { 0x11, 0x01, 0x01, 0x00, 0x2c, 0x01, 0x02 }, sensor.written.get(2));
		assertArrayEquals(new byte[] { 0x11, 0x02 }, sensor.written.get(3));
	}

	@Test
	public void oneByteCommands_writeTheirCode() throws Exception {
		DiaperSensor sensor = connectSensor();
		plugin.getDevVersion(new String[] { MAC });
		plugin.getDiaperCount(new String[] { MAC });
		plugin.getSensorRtData(new String[] { MAC });
		// Version, diaper count and real-time data are each a single command byte, written in call
		// order after the UTC packet.
		assertArrayEquals(new byte[] { 0x14 }, sensor.written.get(1));
		assertArrayEquals(new byte[] { 0x12 }, sensor.written.get(2));
		assertArrayEquals(new byte[] { 0x15 }, sensor.written.get(3));
	}

	@Test
	public void deviceData_notificationIsDecodedForThePage() throws Exception {
		DiaperSensor sensor = connectSensor();
		// The first byte, 0x12 or 18, becomes cmd; the rest becomes data as unsigned numbers, so
		// 0xff shows as 255, not -1.
		sensor.notify(new byte[] { 0x12, 0x05, (byte) 0xff });
		assertEquals("javascript:uexDiaper.recPktCallback('" + MAC + "','{\"cmd\":18,\"data\":[5,255]}');", page().get(page().size() - 1));
	}

	@Test
	public void upgrade_sendsBundledFirmwareInPages() throws Exception {
		DiaperSensor sensor = connectSensor();
		// The path goes unread here: the firmware compared below is the app's bundled raw
		// resource, 88 bytes long.
		plugin.upgradeDev(new String[] { MAC, "/sdcard/ignored.bin" });
		// await both advances the looper and sleeps until the done script arrives.
		await(() -> page().contains(UPGRADE_DONE));
		byte[] firmware = new byte[88];
		assertEquals(88, RuntimeEnvironment.getApplication().getResources().openRawResource(0x7f060002).read(firmware));
		// start, 5 full pages and one of 8 bytes, end; each packet written twice
		assertEquals(1 + 2 * 8, sensor.written.size());
		assertArrayEquals(new byte[] { 0x13, 0x00, 0x00, 0x00 }, Arrays.copyOf(sensor.written.get(1), 4));
		// 88 bytes in pages of 16 give five full pages and one of 8 (5*16 + 8). Each packet is
		// written twice after UTC at 0 and the start packet at 1 and 2, so page p's first copy is
		// at 3 + 2p.
		for (int page = 0; page < 6; page++) {
			byte[] packet = sensor.written.get(3 + 2 * page);
			int size = page < 5 ? 16 : 8;
			// Each page packet starts 13 01, then its length and its page index.
			assertArrayEquals(new byte[] { 0x13, 0x01, (byte) size, (byte) page }, Arrays.copyOf(packet, 4));
			assertArrayEquals(Arrays.copyOfRange(firmware, page * 16, page * 16 + size), Arrays.copyOfRange(packet, 4, 4 + size));
		}
		// The end packet, at index 15, holds the page count 6 and the size 88 as four bytes, most
		// significant first: 00 00 00 58.
		assertArrayEquals(new byte[] { 0x13, 0x02, 0x04, 0x06, 0x00, 0x00, 0x00, 88 }, Arrays.copyOf(sensor.written.get(15), 8));
	}

	@Test
	public void timer_ticksThePageEveryPeriod() throws Exception {
		// A period of 0 is started and the looper idled first; then a period of 20 must tick at
		// least twice within await's 10 s limit.
		plugin.startTimer(new String[] { "0" });
		shadowOf(Looper.getMainLooper()).idle();
		plugin.startTimer(new String[] { "20" });
		await(() -> Collections.frequency(page(), "javascript:uexDiaper.timeTickCallback();") >= 2);
	}

	@Test
	public void rebootBroadcast_enablesTheAdapter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		// Sending the reboot action and idling delivers it, and the adapter disabled just before
		// must end up enabled.
		activity.sendBroadcast(new Intent(GattAttributes.ACTION_DIAPER_REBOOT_BLUETOOTH));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(adapter.isEnabled());
	}

	@Test
	public void storageDir_sendsTheFoldersOfThePath() throws Exception {
		plugin.getStorageDir(new String[0]);
		String js = page().get(0);
		String prefix = "javascript:uexDiaper.storage_path_callback('";
		assertTrue(js, js.startsWith(prefix) && js.endsWith("');"));
		// The text between the prefix and the closing quote is a JSON array of folder names.
		// Joining them with leading slashes must rebuild the external storage path, so
		// ["storage","emulated","0"] would give /storage/emulated/0.
		JSONArray folders = new JSONArray(js.substring(prefix.length(), js.length() - 3));
		StringBuilder path = new StringBuilder();
		for (int i = 0; i < folders.length(); i++) {
			path.append('/').append(folders.getString(i));
		}
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), path.toString());
	}

	@Test
	public void suspendAndResume_setAndClearBackgroundFlag() {
		plugin.suspendSDK(new String[0]);
		// The flag is a static of EUExTestObject, which setup resets before each test.
		assertTrue(EUExTestObject.isRunBackground);
		plugin.resumeSDK();
		assertFalse(EUExTestObject.isRunBackground);
	}

	@Test
	public void log_writesTheText() {
		plugin.log(new String[] { "hello page" });
		// The text is logged under GattAttributes.TAG behind a fixed prefix, and the newest entry
		// under that tag is compared.
		assertEquals(">>>>>>>>>>>diaper log:hello page", ShadowLog.getLogsForTag(GattAttributes.TAG).get(ShadowLog.getLogsForTag(GattAttributes.TAG).size() - 1).msg);
	}

	@Test
	public void exit_releasesDevicesAndStopsServiceBeforeTheProcessEnds() throws Exception {
		DiaperSensor sensor = connectSensor();
		// exitApplication ends in System.exit, which exitRefused turns into an exception; before
		// that it must release the devices, close the GATT and stop BtService.
		assertTrue(exitRefused(() -> plugin.exitApplication(new String[0])));
		assertTrue(BtDevManager.getInstance().getDevs().isEmpty());
		assertTrue(shadowOf(shadowOf(sensor.device).getBluetoothGatts().get(0)).isClosed());
		assertEquals(BtService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void serviceCheck_findsThePhoneService() {
		CMDHead head = Robolectric.buildActivity(CMDHead.class).setup().get();
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName("com.android.controlAddFunctions", "com.android.controlAddFunctions.PhoneService");
		// With no running services listed, isWorked is false; it is true once that PhoneService is
		// listed by the activity manager.
		assertFalse(head.isWorked());
		shadowOf((ActivityManager) head.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		assertTrue(head.isWorked());
	}
}

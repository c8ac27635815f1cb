/*
 * Covers the branches the jobs rest on: BLE missing or off at init, which adverts a scan accepts,
 * and scans with no device or no adapter. It also covers connect failures and link loss, a zero
 * first data byte, firmware of whole pages, wrong argument counts, and which destroy ends the
 * process. It uses PluginTestBase's engine, sensor helpers and page log.
 */
package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.zywx.wbpalmstar.engine.EBrowserView;

/** The rules, branches and error paths that the jobs rest on. */
public class PluginRulesTest extends PluginTestBase {

	@Test
	public void init_reportsBleOffAtStartAndNoBle() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		// Creating a BtService with the adapter off turns it back on, yet initSDK still reports 2;
		// once BLE is removed as a feature, it reports 0.
		Robolectric.buildService(BtService.class).create();
		assertTrue(adapter.isEnabled());
		plugin.initSDK(new String[0]);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		plugin.initSDK(new String[0]);
		assertEquals(Arrays.asList("javascript:uexDiaper.initSdkCallback('2');", "javascript:uexDiaper.initSdkCallback('0');"), page());
	}

	@Test
	public void scan_onlyAdvertsWithTheDiaperFieldJoin() throws Exception {
		plugin.scanDev(new String[] { "1" });
		// Only the field 05 FF 69 69 02 01 joins. A last byte of 02 fails, a record cut to 8 bytes
		// inside that field fails, and a record starting with a zero length byte fails even though
		// the field follows it.
		new DiaperSensor("C4:BE:84:00:00:02", "first", false).advertise(new byte[] { 0x05, (byte) 0xff, 0x69, 0x69, 0x02, 0x01 });
		new DiaperSensor("C4:BE:84:00:00:03", "cut", false).advertise(Arrays.copyOf(DiaperSensor.ADVERT, 8));
		new DiaperSensor("C4:BE:84:00:00:04", "other", false).advertise(new byte[] { 0x05, (byte) 0xff, 0x69, 0x69, 0x02, 0x02 });
		new DiaperSensor("C4:BE:84:00:00:05", "empty", false).advertise(new byte[] { 0x00, 0x05, (byte) 0xff, 0x69, 0x69, 0x02, 0x01 });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<String> page = page();
		// One found script and one finish script, both listing only the first sensor, and the
		// manager holds one device.
		assertEquals(2, page.size());
		assertTrue(page.get(1), page.get(1).startsWith("javascript:uexDiaper.scanCallback('2','[{\"name\":\"first\",\"mac\":\"C4:BE:84:00:00:02\""));
		assertEquals(1, BtDevManager.getInstance().getDevs().size());
	}

	@Test
	public void scan_withNoDeviceOrNoBleReportsNone() throws Exception {
		// Half a second with nothing advertised finishes with code 0 and an empty list.
		plugin.scanDev(new String[] { "0.5" });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// a phone without BLE, where BtService gets no adapter
		setStatic(BtService.class, "mBluetoothAdapter", null);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// The new service is created without an adapter and with BLE off as a feature, so the
		// second scan also reports 0 and [].
		Robolectric.buildService(BtService.class).create();
		plugin.scanDev(new String[] { "0.5" });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("javascript:uexDiaper.scanCallback('0','[]');", "javascript:uexDiaper.scanCallback('0','[]');"), page());
	}

	@Test
	public void connect_unknownMacSilentDeviceAndLostLink() throws Exception {
		// An unknown MAC fails with code 3, and the MAC is escaped for the script: the quote,
		// backslash and newline come back as \', \\ and \n.
		plugin.connectDev(new String[] { "a'b\\c\n" });
		await(() -> page().contains("javascript:uexDiaper.connectCallback('a\\'b\\\\c\\n','3');"));

		String silent = "C4:BE:84:00:00:09";
		plugin.scanDev(new String[] { "1" });
		new DiaperSensor(silent, "silent", false).advertise(DiaperSensor.ADVERT);
		plugin.stopScanDev(new String[0]);
		plugin.connectDev(new String[] { silent });
		await(() -> BtDevManager.getInstance().getDevs().get(0).getConnectState() == BtConnectState.CONNECTING);
		// A device that never takes the link stays CONNECTING; there is no code 3 at 11.9 s, but
		// there is one 100 ms later, so the timeout lies at about 12 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11900));
		assertFalse(page().contains("javascript:uexDiaper.connectCallback('" + silent + "','3');"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(page().contains("javascript:uexDiaper.connectCallback('" + silent + "','3');"));

		DiaperSensor sensor = connectSensor();
		// A dropped link reports 0 for the MAC and closes the GATT.
		sensor.dropLink();
		assertEquals("javascript:uexDiaper.connectCallback('" + MAC + "','0');", page().get(page().size() - 1));
		assertTrue(shadowOf(shadowOf(sensor.device).getBluetoothGatts().get(0)).isClosed());
	}

	@Test
	public void deviceData_readAtConnectIsDecodedAndZeroFirstByteIsDropped() throws Exception {
		DiaperSensor sensor = new DiaperSensor(MAC, "Diaper", true);
		// A value set on 2b00 before connecting is read at connect and sent like a notification:
		// 0x15, which is 21, with data [7].
		sensor.notifyChar.setValue(new byte[] { 0x15, 0x07 });
		connect(sensor);
		assertTrue(page().contains("javascript:uexDiaper.recPktCallback('" + MAC + "','{\"cmd\":21,\"data\":[7]}');"));
		int before = page().size();
		// A notification whose first byte is 0 sends nothing to the page.
		sensor.notify(new byte[] { 0x00, 0x07 });
		assertEquals(before, page().size());
	}

	@Test
	public void upgrade_firmwareOfWholePagesSendsNoEmptyPage() throws Exception {
		DiaperSensor sensor = connectSensor();
		File firmware = File.createTempFile("firmware", ".bin");
		// 32 bytes are exactly two pages of 16, so no empty third page may follow.
		byte[] bytes = new byte[32];
		Arrays.fill(bytes, (byte) 0x5a);
		Files.write(firmware.toPath(), bytes);
		// The manager is called directly with the temp file's path, and the 32-byte result below
		// shows that this file is the one sent.
		BtDevManager.getInstance().upgradeDev(MAC, firmware.getPath());
		await(() -> page().contains(UPGRADE_DONE));
		// UTC, then start, two pages and end, each written twice
		assertEquals(1 + 2 * 4, sensor.written.size());
		// The second page's first copy sits at 5 (UTC at 0, start at 1 and 2, page 0 at 3 and 4):
		// 13 01, size 16, index 1.
		assertArrayEquals(new byte[] { 0x13, 0x01, 0x10, 0x01 }, Arrays.copyOf(sensor.written.get(5), 4));
		// The end packet at 7 gives 2 pages and size 32, which is 0x20.
		assertArrayEquals(new byte[] { 0x13, 0x02, 0x04, 0x02, 0x00, 0x00, 0x00, 0x20 }, Arrays.copyOf(sensor.written.get(7), 8));
	}

	@Test
	public void entryMethods_ignoreWrongArgumentCounts() throws Exception {
		DiaperSensor sensor = connectSensor();
		List<String> before = page();
		String[] none = new String[0];
		String[] two = new String[] { MAC, MAC };
		// Each call has one argument too few or too many, or gets null. None may reach the page or
		// write to the sensor, which is checked after 20 s so that no scan or timer fires late.
		plugin.scanDev(none);
		plugin.connectDev(none);
		plugin.disconnectDev(none);
		plugin.upgradeDev(new String[] { MAC });
		plugin.isConnected(two);
		plugin.getStatus(two);
		plugin.startGetData(new String[] { MAC, "1", "2" });
		plugin.stopGetData(null);
		plugin.startTimer(none);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(before, page());
		// Only the UTC packet from connecting was written, and the device stays connected.
		assertEquals(1, sensor.written.size());
		assertEquals(BtConnectState.CONNECTED, BtDevManager.getInstance().getDevs().get(0).getConnectState());
	}

	@Test
	public void destroy_onlyTheLastObjectEndsTheProcess() {
		EUExTestObject second = new EUExTestObject(activity, new EBrowserView(activity));
		// With two objects, destroying one leaves the process running; destroying the last calls
		// System.exit and stops BtService.
		assertFalse(exitRefused(second::destroy));
		assertTrue(exitRefused(plugin::destroy));
		assertEquals(BtService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}

/*
 * Runs a page's usual sequence against the sensor: init, scan, connect, a version request and the
 * sensor's reply. It then prints every page script and each written packet as hex bytes. It
 * asserts nothing, and it waits only until some connectCallback arrives.
 */
package com.pelletia.ddbtsdk;

import org.junit.Test;

/**
 * The start: plays the engine (its activity and page, the plug-in object, BtService started from
 * the plug-in's intent, all in PluginTestBase) and the sensor, calls what a page calls and prints
 * what the page receives and what is written to the sensor.
 * Run it with: mvn -B test -Dtest=UexDiaperExample
 */
public class UexDiaperExample extends PluginTestBase {

	@Test
	public void run() throws Exception {
		DiaperSensor sensor = new DiaperSensor(MAC, "Diaper", true);
		plugin.initSDK(new String[0]);
		plugin.scanDev(new String[] { "1" });
		sensor.advertise(DiaperSensor.ADVERT);
		plugin.connectDev(new String[] { sensor.mac });
		await(() -> page().stream().anyMatch(js -> js.startsWith("javascript:uexDiaper.connectCallback")));
		plugin.getDevVersion(new String[] { sensor.mac });
		// The reply starts with 0x14, the code just written for the version request.
		sensor.notify(new byte[] { 0x14, 0x01, 0x02, 0x03 });

		System.out.println("Callbacks that the page received:");
		for (String js : page()) {
			System.out.println("  " + js);
		}
		System.out.println("Packets written to the sensor:");
		for (byte[] packet : sensor.written) {
			StringBuilder hex = new StringBuilder();
			for (byte b : packet) {
				// %02x keeps a leading zero and prints a negative byte as two hex digits, so
				// (byte) 0xff prints as ff.
				hex.append(String.format("%02x ", b));
			}
			System.out.println("  " + hex.toString().trim());
		}
	}
}

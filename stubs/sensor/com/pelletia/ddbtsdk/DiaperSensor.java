package com.pelletia.ddbtsdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the Bluetooth LE diaper sensor, which is not here: a device on Robolectric's
 * Bluetooth shadows, for the tests and the example only. It advertises the field FF 69 69 02 01
 * to the running LE scan; on connect it offers service 1900 with characteristics 2b00 (read,
 * notify) and 2b01 (write), takes the link and keeps every packet written to it; it can send a
 * notification, once the client has enabled them in 2b00's configuration descriptor.
 */
public class DiaperSensor {
	public static final byte[] ADVERT = { 0x02, 0x01, 0x06, 0x05, (byte) 0xff, 0x69, 0x69, 0x02, 0x01, 0x00 };

	public final String mac;
	public final BluetoothDevice device;
	/** Every packet written to 2b01, in order. */
	public final List<byte[]> written = new ArrayList<byte[]>();
	/** 2b00: a value set before the connection is read at connect. */
	public final BluetoothGattCharacteristic notifyChar;
	private BluetoothGatt gatt;

	/** answers: whether it takes the link when a connection is made. */
	public DiaperSensor(String mac, String name, boolean answers) {
		this.mac = mac;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setName(name);
		final BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattAttributes.DIAPER_UUID),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		notifyChar = new BluetoothGattCharacteristic(uuid("2b00"),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notifyChar.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notifyChar);
		service.addCharacteristic(new BluetoothGattCharacteristic(uuid("2b01"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
			@Override
			public boolean setValue(byte[] value) {
				// Every setValue on 2b01 counts as a packet the sensor received, even without a
				// GATT write; a real sensor only gets what the client actually writes.
				written.add(value.clone());
				return super.setValue(value);
			}
		});
		if (answers) {
			shadowOf(device).setGattConnectionInterceptor(newGatt -> {
				gatt = newGatt;
				final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
				shadowGatt.addDiscoverableService(service);
				shadowGatt.allowCharacteristicNotification(notifyChar);
				new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(mac));
			});
		}
	}

	private static UUID uuid(String shortUuid) {
		return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
	}

	/** Hands the advertisement to every running LE scan, once one has started (waits up to 5 s). */
	public void advertise(byte[] record) throws InterruptedException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (int i = 0; i < 500 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
			Thread.sleep(10);
		}
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			// Every advertisement is reported with a fixed signal strength of -60, unlike a real
			// sensor, whose reading varies with distance.
			callback.onLeScan(device, -60, record);
		}
	}

	/** Sends a notification on 2b00, if notifications are enabled. */
	public void notify(byte[] value) {
		if (!Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				notifyChar.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG)).getValue())) {
			return;
		}
		notifyChar.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyChar);
	}

	/** Drops the link. */
	public void dropLink() {
		shadowOf(gatt).notifyDisconnection(mac);
	}
}

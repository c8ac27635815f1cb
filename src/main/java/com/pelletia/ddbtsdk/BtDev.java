/*
 * Wraps one Bluetooth LE device and its GATT link. connect() opens the link and arms a 12-second
 * timeout, and the GATT callback then discovers services and takes the one named by DIAPER_UUID.
 * From characteristics whose short UUID matches AConfig or BConfig, it reads them, enables
 * notifications and keeps a writable one. Once a match is found, the state becomes CONNECTED, the
 * UTC time is written 500 ms later, and the state goes to EUExTestObject.connectStateCallback.
 * Incoming values become JSON through NotifyDataHandle and go to devRecPktCallback; commands go
 * out through writeData, which needs both bluetoothGatt and btWriteCharacter.
 */
package com.pelletia.ddbtsdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class BtDev { 
	private String devMac = null;
	private String devName = null;
	private int devVer = 0;
	private int devRssi = 0;
	// Becomes CONNECTING in connect() from DISCONNECT or CONNECT_TIMEOUT, and CONNECTED after a
	// matching characteristic is found. It returns to DISCONNECT or CONNECT_TIMEOUT through
	// disconnect(), the timeout task or the callbacks.
	private BtConnectState connectState = BtConnectState.DISCONNECT;	
	// Set by connect() and again in getSupportedGattServices. disconnect() sets it to null, after
	// which every read, notification and write request is skipped.
	private BluetoothGatt bluetoothGatt = null;
	// The writable matching characteristic. If several match, the last one seen in
	// getAvailableGattServices is kept, and disconnect() does not clear it.
	private BluetoothGattCharacteristic btWriteCharacter = null;
	// Delay in milliseconds between reaching CONNECTED and sending the UTC time.
	private int SLEEP_FOR_GET_UTC = 500;
	private NotifyDataHandle notifyDataHandle;
	public  interface writeDataCallBack{
		public void writeOperation(boolean operReslt);
	}

	// Created on the first connect() and bound to the calling thread's Looper, so that thread
	// needs one. The timeout and UTC tasks run on that thread.
	private Handler handler = null;
	// Connection timeout in milliseconds.
	private final int CONNECT_TIMEOUT = 12000;
	// The timeout task, created once and reused. Each new connect attempt posts it again.
	private Runnable runnable = null;
	public BtDev(String mac, String name, int Rssi){
		
		this.devMac = mac;
		this.devName = name;
		this.devRssi = Rssi;
		// Shared packet builder and parser, also fetched again in handleNotifyData if it is null.
		notifyDataHandle = NotifyDataHandle.getInstance();
	}
	
	public String getDevMac() {
		return devMac;
	}
	public void setDevMac(String devMac) {
		this.devMac = devMac;
	}
	public String getDevName() {
		return devName;
	}
	public void setDevName(String devName) {
		this.devName = devName;
	}
	
	public int getDevVer() {
		return devVer;
	}
	public void setDevVer(int devVer) {
		this.devVer = devVer;
	}
	public int getDevRssi() {
		return devRssi;
	}
	public void setDevRssi(int devRssi) {
		this.devRssi = devRssi;
	}
	public BtConnectState getConnectState() {
		return connectState;
	}

	// Uses different keys than toJsonObject, and puts the state enum itself rather than its
	// getValue().
	@Override
	public String toString(){	
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("devName", devName);
			jsonObject.put("devMac", devMac);
			jsonObject.put("devVer", devVer);
			jsonObject.put("devRssi", devRssi);
			jsonObject.put("status", connectState);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		return jsonObject.toString();
	}
	
	public JSONObject toJsonObject(){
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("name", devName);
			jsonObject.put("mac", devMac);
			jsonObject.put("ver", devVer);
			jsonObject.put("rssi", devRssi);
			jsonObject.put("state", connectState.getValue());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}
	
	// Returns false only when the adapter, the MAC or the remote device is missing. A call while
	// CONNECTED or CONNECTING returns true without starting anything new.
	public boolean connect(){
		
		if (handler == null)
			handler = new Handler();
		
		BluetoothDevice device = null;
		boolean result = true;
		BtDevManager manager = BtDevManager.getInstance();
		BluetoothAdapter bluetoothAdapter = manager.getBtAdapter();
		if (bluetoothAdapter == null || this.devMac == null) {
			Log.e(GattAttributes.TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
	
		if (connectState == BtConnectState.CONNECTED){
			
		}else if ((connectState == BtConnectState.DISCONNECT) || (connectState == BtConnectState.CONNECT_TIMEOUT)){
			device = bluetoothAdapter.getRemoteDevice(this.devMac);
			if (device != null){		
				if (runnable == null){
					runnable = new Runnable(){
						@Override
						public void run() {
							
							// Acts only if the state is still CONNECTING when the task fires, so a
							// link that finished or failed in the meantime is left alone.
							// Otherwise it closes the link as CONNECT_TIMEOUT and reports that
							// state.
							if (connectState == BtConnectState.CONNECTING){
								disconnect(BtConnectState.CONNECT_TIMEOUT);
								EUExTestObject obj = EUExTestObject.getInstance();
								obj.connectStateCallback(devMac, connectState);
							}
							
						}
					};
				}
				
				// The timeout is posted before the state changes. With autoConnect false,
				// connectGatt makes a direct attempt instead of waiting in the background.
				handler.postDelayed(runnable, CONNECT_TIMEOUT);
				connectState = BtConnectState.CONNECTING;
				Context context = BtDevManager.getInstance().getContext();
				bluetoothGatt = device.connectGatt(context, false, mGattCallback);
				Log.e(GattAttributes.TAG, "====Trying to create a new connection.");
				result = true;
			}else {
				result = false;
			}
		}else {
			result = true;
		}
		
		return result;
	}
	
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback(){
	
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Other states and the status code are ignored. Service discovery runs on the stored
			// bluetoothGatt.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e(GattAttributes.TAG, "=======Connected to GATT server.");
				bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e(GattAttributes.TAG, "=======Disconnected from GATT server.");
                handler.removeCallbacks(runnable);
                // Frees the client of the lost link, so that a later connect() does not leave it open.
                gatt.close();
				connectState = BtConnectState.DISCONNECT;
				EUExTestObject obj = EUExTestObject.getInstance();
				obj.connectStateCallback(devMac, connectState);
            }		
		}
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// On failure the timeout is cancelled, the link is dropped as DISCONNECT, and that
			// state is reported.
			if (status == BluetoothGatt.GATT_SUCCESS) {			
				getAvailableGattServices(getSupportedGattServices(gatt));	
			}else {
				handler.removeCallbacks(runnable);
				Log.e(GattAttributes.TAG, "======onServicesDiscovered fail!!!disconnect status:"+status);
				disconnect(BtConnectState.DISCONNECT);
				Log.e(GattAttributes.TAG, "======onServicesDiscovered fail !!! callback disconnect status:"+status);
				EUExTestObject obj = EUExTestObject.getInstance();
				obj.connectStateCallback(devMac, connectState);
			}
		}
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Only successful reads are passed on, the same way as notifications.
			if (status == BluetoothGatt.GATT_SUCCESS)
				handleNotifyData(characteristic);	
		}
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			
			handleNotifyData(characteristic);
		}
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.e(GattAttributes.TAG, "=====onCharacteristicWrite callback status:"+status);

		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.e(GattAttributes.TAG, "=====onReadRemoteRssi:"+gatt.getDevice().getName()+" address:"+gatt.getDevice().getAddress()+" rssi:"+rssi+" status:"+status);
		}
		
		
	};
	
	// Gets its service from getSupportedGattServices. When the service is null, nothing here runs,
	// the state stays CONNECTING, and the armed timeout later reports CONNECT_TIMEOUT.
	private void getAvailableGattServices(BluetoothGattService gattService){
		
 		if (gattService != null){
 			Log.e(GattAttributes.TAG, "=============getAvailableGattServices");
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			boolean foundCharacteristic = false;
			if (gattCharacteristics != null){
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
		        	Log.e(GattAttributes.TAG, "==========charater item:"+gattCharacteristic.getUuid().toString());
	        		// Characters 4 to 8 of a UUID string are the 16-bit short id in the Bluetooth
	        		// base form; for example "0000fff1-0000-1000-8000-00805f9b34fb" gives "fff1".
	        		if ((gattCharacteristic.getUuid().toString().substring(4, 8).equals(GattAttributes.AConfig)) || (gattCharacteristic.getUuid().toString().substring(4, 8).equals(GattAttributes.BConfig))){
	        			foundCharacteristic = true;
	        			final int charaProp = gattCharacteristic.getProperties();
	        			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
	        				Log.e(GattAttributes.TAG, "============BluetoothGattCharacteristic.PROPERTY_READ"+gattCharacteristic.getUuid().toString());
	        				readCharacteristic(gattCharacteristic);
	        			}
	        			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
	        				Log.e(GattAttributes.TAG, "============BluetoothGattCharacteristic.PROPERTY_NOTIFY:"+gattCharacteristic.getUuid().toString());
	        				setCharacteristicNotification(gattCharacteristic, true);
	        			}
	        			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE) {
	        				Log.e(GattAttributes.TAG,"============BluetoothGattCharacteristic.PROPERTY_WRITE:"+gattCharacteristic.getUuid().toString());
	        				setWriteCharacteristic(gattCharacteristic);
	        			}
	        			
	        		}
	        	}
			}			
			// The timeout is cancelled whether or not a characteristic matched, so only the two
			// branches below report the outcome.
			handler.removeCallbacks(runnable);	
            if (foundCharacteristic){
            	connectState = BtConnectState.CONNECTED;
            	
            	// The task sends the time, sleeps 200 ms on the handler's thread, and then reports
            	// CONNECTED.
            	handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						BtDev.this.setUTCTime();

		            	try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		            	EUExTestObject obj = EUExTestObject.getInstance();
						obj.connectStateCallback(devMac, connectState);					
					}
                },SLEEP_FOR_GET_UTC);
            	
            }
            else{
        		// No expected characteristic was found, so the link is closed and the device is
        		// reported as DISCONNECT.
        		disconnect(BtConnectState.DISCONNECT);
        		// Set again because disconnect() returns without changing the state when
        		// bluetoothGatt or the adapter is null.
        		connectState = BtConnectState.DISCONNECT;
				EUExTestObject obj = EUExTestObject.getInstance();
				obj.connectStateCallback(this.devMac, connectState);
            }
		}
	
				
	}

	// Sends job byte 16 followed by the seconds since the epoch as four little-endian bytes, the
	// reverse of endPackage's order. For example, 0x12345678 gives 10 78 56 34 12 in hex. The
	// return value is writeData's.
	private boolean setUTCTime(){
		long curTime = System.currentTimeMillis();
		String sizeStr = String.format("%08x", (curTime/1000));
		byte[] datas = new byte[5];
		datas[0] = (byte) BtAsyncTask.JOB_SET_UTC_GET_DEV_INFO;
		datas[4] = (byte) (Integer.parseInt(sizeStr.substring(0, 2), 16));
		datas[3] = (byte) (Integer.parseInt(sizeStr.substring(2, 4), 16));
		datas[2] = (byte) (Integer.parseInt(sizeStr.substring(4, 6), 16));
		datas[1] = (byte) (Integer.parseInt(sizeStr.substring(6, 8), 16));
		
		return writeData(datas);
	}
	
	// These three commands send packets built by NotifyDataHandle, and the write result is
	// dropped.
	public void getStatus() {
		writeData(notifyDataHandle.getDiaperStatePacket());
	}
	
	public void startGetData(int fromIndex, int count, int notifyFreqency) {
		writeData(notifyDataHandle.getDiaperDataPacket(fromIndex, count, notifyFreqency));
	}

	public void stopNotifyData() {
		writeData(notifyDataHandle.getDiaperStopNotifyPacket());
	}

	private void handleNotifyData(BluetoothGattCharacteristic characteristic){

		// Heart-rate measurement values are skipped.
		if (GattAttributes.UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
			return;
	    }

		final byte[] data = characteristic.getValue();
		
		// A value whose first byte is zero is dropped with no log or callback. Null or empty
		// values fall through both checks and are ignored.
		if (data != null && data.length > 0 && data[0] == 0 ) return;

		
		if (data != null && data.length > 0) {
		    final StringBuilder stringBuilder = new StringBuilder(data.length);
		    for(byte byteChar : data)
		        stringBuilder.append(String.format("%02X ", byteChar));
		    Log.e(GattAttributes.TAG, "devmac:"+this.devMac+"=========== characteristic data:"+stringBuilder.toString());
		    
		    if (notifyDataHandle == null)
		    	notifyDataHandle = NotifyDataHandle.getInstance();
		    
		    // NotifyDataHandle turns the raw bytes into a JSON string, which is passed on together
		    // with this device's MAC.
		    String retJson = notifyDataHandle.getJsonWithNotifyData(data);
		    Log.e(GattAttributes.TAG, "=========get notify json string:"+retJson);
		    
		    EUExTestObject euex = EUExTestObject.getInstance();
		    
		    if (euex != null ) {
		    	euex.devRecPktCallback(devMac, retJson);
		    }
		}
	}

	private void setWriteCharacteristic(BluetoothGattCharacteristic gattCharacteristic){
		btWriteCharacter  = gattCharacteristic;
	}
	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 * 
	 * @param characteristic
	 *            The characteristic to read from.
	 */
	private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		BtDevManager btManager = BtDevManager.getInstance();
		BluetoothAdapter bluetoothAdapter = btManager.getBtAdapter();
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.e(GattAttributes.TAG, "============adapter == null || bluetoothGatt == null");
			return;
		}
		
		bluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 * 
	 * @param characteristic
	 *            Characteristic to act on.
	 * @param enabled
	 *            If true, enable notification. False otherwise.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		BtDevManager btManager = BtDevManager.getInstance();
		BluetoothAdapter bluetoothAdapter = btManager.getBtAdapter();
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.e(GattAttributes.TAG, "===bluetoothAdapter == null || bluetoothGatt == null");
			return;
		}
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		
		// The device sends notifications only once its client characteristic configuration is written.
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		// Without this descriptor, only the local notification flag is set.
		if (descriptor != null){
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			bluetoothGatt.writeDescriptor(descriptor);
		}
	}
	
	// Stores gatt in bluetoothGatt as a side effect. The service list is only logged, and the
	// result is the DIAPER_UUID service or null.
	private BluetoothGattService getSupportedGattServices(BluetoothGatt gatt) {
        bluetoothGatt = gatt;
        if (bluetoothGatt == null){
        	return null;
        }
        List<BluetoothGattService> gattServiceList = bluetoothGatt.getServices();	
        if (gattServiceList != null && gattServiceList.size() > 0){
        	
            for (int i=0; i<gattServiceList.size(); i++){
            	Log.e(GattAttributes.TAG,"name:"+devName+"=====service item uuid==:"+gattServiceList.get(i).getUuid().toString());
            }	
        }else {
        	Log.e(GattAttributes.TAG,"=====services==null");
        }
         
        return bluetoothGatt.getService(UUID.fromString(GattAttributes.DIAPER_UUID));
    }
		
	// Does nothing when the adapter or the gatt is missing, and then leaves the state unchanged.
	// It does not cancel the timeout or report the new state.
	public void disconnect(BtConnectState connectState){
		BtDevManager btManager = BtDevManager.getInstance();
		BluetoothAdapter bluetoothAdapter = btManager.getBtAdapter();
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.disconnect();
		bluetoothGatt.close();
		bluetoothGatt = null;
		this.connectState = connectState;
	}
	
	// The upgrade path uses this method, and it switches the characteristic to write without
	// response. The log reads exactly 20 bytes, so data must hold at least 20. maxIndex and index
	// are only logged. It returns true whenever both the gatt and the characteristic exist.
	public boolean writeData( int maxIndex, int index, byte[] data){
		
		boolean bResult = false;
		if (btWriteCharacter != null && bluetoothGatt != null){
			btWriteCharacter.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			btWriteCharacter.setValue(data);
			Log.e(GattAttributes.TAG,"blueWriteCharacter != null  writeCharacteristic1");
			Log.e(GattAttributes.TAG,"====len:"+maxIndex+" index:"+index+" data:"+String.format("%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x"
															+"-%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x-%02x", 
															data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7],
															data[8], data[9], data[10], data[11], data[12], data[13], data[14], data[15], data[16], data[17], data[18], data[19]));
			bluetoothGatt.writeCharacteristic(btWriteCharacter);
			Log.e(GattAttributes.TAG,"blueWriteCharacter != null  writeCharacteristic2");
			bResult = true;
		}else {
			Log.e(GattAttributes.TAG,"blueWriteCharacter == null");
		}
		
		return bResult;
		
	}
	
	public boolean writeData(byte[] data){	
		boolean bResult = false;
		if (btWriteCharacter != null && bluetoothGatt != null){
			printWriteData(data);
			btWriteCharacter.setValue(data);
			// The result of writeCharacteristic is only logged, because the next line sets true
			// whenever the write was attempted.
			bResult = bluetoothGatt.writeCharacteristic(btWriteCharacter);
			Log.e(GattAttributes.TAG,btWriteCharacter.getUuid().toString()+"========blueWriteCharacter writeSuccess:"+bResult);
			bResult = true;
		}else {
			Log.e(GattAttributes.TAG,"========blueWriteCharacter == null");
		}
		
		return bResult;
	
    }
	
	// For example, {0x10, 0x01} logs "writeData====len:2 data:10-01".
	private void printWriteData(byte[] data){
		if (data != null){
			String tmpStr = "writeData====len:"+data.length+" data:";
			for (int i=0; i<data.length; i++){
				tmpStr += String.format("%02x", data[i]);
				if (i != (data.length-1)){
					tmpStr += "-";
				}
			}	
			Log.e(GattAttributes.TAG, tmpStr);
		}
		
	}
	// Runs the upgrade on a BtAsyncTask so the transfer and its sleeps stay off the caller's
	// thread. A null path selects the bundled firmware, and BtAsyncTask.stopUpgrade ends it.
	public void upgrade(String path){ 	
		BtAsyncTask task = new BtAsyncTask();
		task.execute(BtAsyncTask.JOB_UPGRADE, devMac, path);
	}
	
	// Sends a single-byte command made of the job code. The result only says whether the write was
	// attempted, and any answer is not returned here.
	public boolean getDevRtVersion(){
		byte[] datas = new byte[1];
		datas[0] = (byte) BtAsyncTask.JOB_GET_VERSION;
		Log.e(GattAttributes.TAG,String.format("dev name:"+getDevName()+"dev mac:"+getDevMac()+"xxxxgetDevVersionxxx:%02x", datas[0]));
		return this.writeData(datas);
	}
	
	public boolean getUsageCount(){
		byte[] datas = new byte[1];
		datas[0] = (byte) BtAsyncTask.JOB_GET_USAGE_COUNT;
		Log.e(GattAttributes.TAG,String.format("dev name:"+getDevName()+"dev mac:"+getDevMac()+"xxxxgetUsageCountxxx:%02x", datas[0]));
		return this.writeData(datas);
	}
	
	public boolean getSensorRTValue(){
		byte[] datas = new byte[1];
		datas[0] = (byte) BtAsyncTask.JOB_GET_SENSOR_RT_DATA;
		Log.e(GattAttributes.TAG,String.format("dev name:"+getDevName()+"dev mac:"+getDevMac()+"xxxxgetSensorRTValuexxx:%02x", datas[0]));
		return this.writeData(datas);
	}
	
	// Same as disconnect(DISCONNECT), so it does nothing without an open link and reports nothing.
	public void release(){
		this.disconnect(BtConnectState.DISCONNECT);
	}
}

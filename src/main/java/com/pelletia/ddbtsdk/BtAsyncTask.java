/*
 * Runs device jobs on a background thread, and only JOB_UPGRADE does any work. An upgrade loads
 * the whole firmware image into memory, either from a file path or from the bundled raw resource.
 * It then finds the target BtDev by MAC in BtDevManager's list and streams the image as 20-byte
 * packets: a start packet, 16-byte data pages, then an end packet that carries the total length.
 * Each packet goes out through BtDev.writeData, and progress goes to
 * EUExTestObject.upgradeProgressCallback. The static stopUpgrade flag lets another thread end a
 * running upgrade between packets.
 */
package com.pelletia.ddbtsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import com.pelletia.diaper.R;

@SuppressLint("NewApi") public class BtAsyncTask extends AsyncTask<Object, Integer, Object>{

	/**
	 * These job codes are also written as the first byte of packets sent to the device, by this
	 * class and by BtDev.
	 */
	public static final int JOB_SET_UTC_GET_DEV_INFO = 16;
	public static final int JOB_GET_SENSOR_DATA = 17;
	public static final int JOB_GET_USAGE_COUNT = 18;
	public static final int JOB_UPGRADE = 19;
	public static final int JOB_GET_VERSION = 20;
	public static final int JOB_GET_SENSOR_RT_DATA = 21;
	public static final int JOB_GET_DEV_ALL_INFO = 22;
	
	/**
	 * Read before each packet of an upgrade. Setting it true from any thread ends the loop before
	 * the next write, and each new JOB_UPGRADE resets it to false.
	 */
	public static volatile boolean stopUpgrade = false;
	@Override
	protected Object doInBackground(Object... params) {
		// params[0] is the job code. For JOB_UPGRADE, params[1] is the device MAC and params[2] is the
		// firmware path, or null to use the bundled raw resource.
		int job = (Integer)params[0];
		// Any other job code falls to default and does nothing, and the result is always null.
		switch(job){
		
		case JOB_UPGRADE:
			stopUpgrade = false;
			updateDev((String)params[1], (String)params[2]);
			break;
			default:
		}
		return null;
	}

	/**
	 * Returns quietly if the file is missing or no context is set. Once the stream is open, it is
	 * closed whether or not the device is found.
	 */
	private void updateDev(String devMac, String filePath){
		InputStream fin = null;
		if (filePath != null){
			File file = new File(filePath);
			try {
				fin = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
		}else {
			BtDevManager manager = BtDevManager.getInstance();
			Context context = manager.getContext();
			if (context == null){
				return;
			}
			fin = context.getResources().openRawResource(R.raw.firmware);
		}
	
		Log.e(GattAttributes.TAG, "===============updateDev file path:"+filePath);
		EUExTestObject eue = EUExTestObject.getInstance();
		// The device must already be in BtDevManager's list. Its connection state is not checked
		// here, and a device without a write characteristic only gets its writes logged by
		// BtDev.writeData.
		BtDev dev = findBtDev(devMac);
		if (dev != null){
			int bufLen = 1024;
			byte[] buffer = new byte[bufLen];
			int cnt = 0;
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			try {
				// Copies the stream in 1024-byte chunks until read returns -1 at end of stream.
				while((cnt = fin.read(buffer)) != -1){
					outStream.write(buffer, 0, cnt);
				}
				outStream.close();
		
			} catch (IOException e) {
				e.printStackTrace();
				// A partly read image is no firmware, so no upgrade is sent.
				return;
			} finally {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		
			byte[] data = outStream.toByteArray();
			int len = data.length;
			Log.e(GattAttributes.TAG, "===========data len:"+len);
			// One start packet (i=0), indexCount data pages, then one end packet. Example: len=40
			// gives indexCount=3 and pages of 16, 16 and 8 bytes, with i running 0..4; len=32 gives
			// two pages of 16 bytes.
			int indexCount = (len+15)/16;
			// packet: [0]=job, [1]=type (0 start, 1 data, 2 end), [2]=payload length, [3]=page index, [4..]=payload
			byte[] databuf = new byte[20];
			for (int i=0; i<(indexCount+2); i++){	
				databuf[0] =  (byte)BtAsyncTask.JOB_UPGRADE;	
				Log.e(GattAttributes.TAG, "===========index:"+i+" str:"+String.format("%02x", databuf[3]));
				// The last iteration, i = indexCount+1, carries page index indexCount and a 4-byte
				// length payload from endPackage. For example, len=40 gives index 3 and the bytes
				// 00 00 00 28.
				if (i == (indexCount+2-1)){
					databuf[3] = (byte) (i-1);			
					Log.e(GattAttributes.TAG, "===========end index:"+i);

					databuf[1] = CMDHead.PACKAGE_STATE_LAST;
					databuf[2] = 0x04;			
					endPackage(databuf, len);
				}else {
					
					if (i == 0){
						databuf[3] = 0x0;
						databuf[1] = CMDHead.PACKAGE_STATE_START;
						databuf[2] = 0x0;				
					}else {
						
						int page_index = i-1;			
						databuf[3] = (byte) page_index;
						databuf[1] = CMDHead.PACKAGE_STATE_MID;
						byte[] dataTmp;
						// True for every full page. It is false only for the final page when len
						// is not a multiple of 16, and that page's payload is len%16 bytes.
						if (page_index*16 + 16 <= len){
							databuf[2] = CMDHead.PACKAGE_UPGRADE_DATA_LEN;
							dataTmp = Arrays.copyOfRange(data, page_index*16, (page_index*16+16));	
						}else {
							Log.e(GattAttributes.TAG, "===========end left:"+(page_index*16 + len%16)+" i:"+i);
							databuf[2] = (byte) (len%16);
							dataTmp = Arrays.copyOfRange(data, page_index*16, (page_index*16+len%16));
						}
						
						conbineData(databuf, dataTmp, 4);
					}
					
				}

				
				if (dev != null){
					// Progress is the packets sent so far over the total packet count: the last
					// packet reports 100.
					Log.e(GattAttributes.TAG, "========upgradeProgress:"+(int)(1.0f*i/(indexCount+2)*100));
					// The flag is checked before the write, so a stopped upgrade leaves the device
					// with packets 0 to i-1 only.
					if (stopUpgrade == true){
						Log.e(GattAttributes.TAG, "========stopUpgrade:"+(int)(1.0f*i/(indexCount+2)*100));
						return;
					}
					// Each packet is written twice, 50 ms apart, and progress counts it only after
					// the second write. For example, len=40 reports 20 after the start packet.
					dev.writeData(len, i, databuf);
					
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
					dev.writeData(len, i, databuf);
					eue.upgradeProgressCallback((int)(1.0f*(i+1)/(indexCount+2)*100));
				}

				// Another 50 ms pause follows every packet. An interrupt here ends the upgrade
				// with no further packets.
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}else {
			Log.e(GattAttributes.TAG, "========upgrade dev == null");
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
	}
	
	/**
	 * Writes allCount as four big-endian bytes into databuf[4..7] through its 8-digit hex form.
	 * For example, 4660 gives "00001234" and the bytes 00 00 12 34.
	 */
	private void endPackage(byte[] databuf, int allCount){
		String sizeStr = String.format("%08x", allCount);
		databuf[4] = (byte) (Integer.parseInt(sizeStr.substring(0, 2), 16));
		databuf[5] = (byte) (Integer.parseInt(sizeStr.substring(2, 4), 16));
		databuf[6] = (byte) (Integer.parseInt(sizeStr.substring(4, 6), 16));
		databuf[7] = (byte) (Integer.parseInt(sizeStr.substring(6, 8), 16));
			
	}
	
	/**
	 * Copies newBuf into originBuf starting at index start. originBuf must hold
	 * start+newBuf.length bytes, which holds here because 4+16 is at most 20.
	 */
	private void conbineData(byte[] originBuf, byte[] newBuf, int start){
		for (int i=start; i<newBuf.length+start;i++){
			originBuf[i]=newBuf[i-start];
		}
	}

	/**
	 * A linear search by exact string match on the MAC. It returns the first match, or null when
	 * the list is null or nothing matches.
	 */
	private BtDev findBtDev(String devMac){
		BtDevManager manager = BtDevManager.getInstance();
		List<BtDev> devs = manager.getDevs();
		if (devs != null){
			for (int i=0; i<devs.size(); i++){
				if (devs.get(i).getDevMac().equals(devMac)){
					return devs.get(i);
				}
			}
		}
		
		return null;
		
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}

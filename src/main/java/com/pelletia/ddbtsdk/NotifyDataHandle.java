/*
 * A lazily created singleton that wraps native functions from the ddiaper library, which is loaded
 * when the class is initialised. getJsonWithNotifyData hands notified bytes to native code and
 * returns its JSON text. The three packet getters fetch command byte arrays from native code and
 * log each one as hex before returning it.
 */
package com.pelletia.ddbtsdk;

import android.util.Log;

public class NotifyDataHandle {
	
	private static NotifyDataHandle notifyDataHandle = null;
	//防止多线程出现重复初始化，所以要同步
	public synchronized static NotifyDataHandle getInstance() {
		// getInstance is synchronized, so threads racing here cannot create two instances.
		if(notifyDataHandle == null) {
			notifyDataHandle = new NotifyDataHandle();
		}
		return notifyDataHandle;
	}
	
	static {System.loadLibrary("ddiaper");}
	/*************************************************************************************
	* 	解析通知回来的数据，将解析好的数据转json字符串.
	*************************************************************************************/
	public synchronized String getJsonWithNotifyData(byte[] data) {
		//调用c算法获取json串
		return getDiaperJsonInfo(data);
	}

	//获取数据包。
	public byte[] getDiaperDataPacket(int startIndex, int endIndex, int alg) {
		byte res[] = getDataPacket(startIndex, endIndex, alg);
		printData("getDiaperDataPacket", res);
		return res;
	}
	
	//获取状态包
	public byte[] getDiaperStatePacket() {
		byte[] res = getStatePacket();
		printData("getDiaperStatePacket", res);
		return res;
	}

	//获取停止获取数据包
	public byte[] getDiaperStopNotifyPacket() {
		byte[]res = getStopNotifyPacket();
		printData("getDiaperStopNotifyPacket", res);
		return res;
	}
	
	private void printData(String s, byte []data) {
		String str = s + ":";
		// For example, the bytes 0x0A, 0xFF log as "name:0a-ff-" with a trailing dash; a null
		// array throws NullPointerException here.
		int len = data.length;
		for(int i = 0; i < len; i++) {
			str += String.format("%02x", data[i]);
			str += "-";
		}
		Log.e(GattAttributes.TAG, str);
	}
	//解析尿布数据
	public native String getDiaperJsonInfo(byte[]data);
	//c来计算获取数据包。
	public native byte[] getDataPacket(int startIndex, int endIndex, int alg);
	//c来获取状态包
	public native byte[] getStatePacket();
	//获取停止通知包
	public native byte[] getStopNotifyPacket();

}

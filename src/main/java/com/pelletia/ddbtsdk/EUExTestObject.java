/*
 * A plugin object the browser engine exposes to JavaScript. Methods taking String[] parm are
 * called from script and forward to BtSDK, BtDevManager or BtService. The *Callback methods turn
 * results into uexDiaper script calls and pass them to the base class. The static plugObj holds
 * the instance that other classes reach through getInstance: the first constructor sets it and
 * starts the service, and many entry points reassign it to the calling instance. Each instance
 * registers with EUExObjectMgr. Destroying the last one, or calling either exit method, stops the
 * SDK and ends the process.
 */
package com.pelletia.ddbtsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import java.util.List;

import org.json.JSONArray;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

public class EUExTestObject extends EUExBase {
	
	// 布局
	private Vibrator m_v; //  手机震动支持
	private View m_myView = null; // 添加的 view


	// 动态库回调函数
	static final String func_init_sdk_callback = "javascript:uexDiaper.initSdkCallback"; // 初始化sdk的回调
	static final String func_scan_devs_callback = "javascript:uexDiaper.scanCallback"; // 扫描蓝牙设备的回调
	static final String func_connect_result_callback = "javascript:uexDiaper.connectCallback"; // 连接设备的回调
	static final String func_dev_upgrade_callback = "uexDiaper.dev_upgrade_callback"; // 蓝牙设备升级过程的回调
	static final String func_time_tick_callback = "javascript:uexDiaper.timeTickCallback"; // 启动定时器
	static final String func_dev_rec_pkt_callback = "javascript:uexDiaper.recPktCallback"; //获取特征值的回调
	static final String func_storage_path_callback = "javascript:uexDiaper.storage_path_callback"; // 存储路径回调
	static final int mMyActivityRequestCode = 10000;
	
	// 标识符
	private int objTag = 0;
	/**
	 * Set by the constructor only while still null, but initSDK, scanDev, connectDev, stopScanDev
	 * and the hardware methods overwrite it with whichever instance called last.
	 */
	private static EUExTestObject plugObj = null;
	private static boolean exitApp = false;
	public static boolean isRunBackground = false;
	/**
	 * Static, so each new instance overwrites it, and getContext returns the context of the most
	 * recently built instance, not necessarily this one's.
	 */
	private static Context myContext = null;
	
	// 类函数
	public EUExTestObject(Context context, EBrowserView view) {
		super(context, view);
		exitApp  = false;
		// Only the first instance starts the service and the SDK; later instances just register
		// with the manager.
		if(plugObj == null) {
			Log.e(GattAttributes.TAG, "=======bluetooth initSDK");
			plugObj = this;
			initSDK();
		}
		myContext = context;
		EUExObjectMgr objMgr = EUExObjectMgr.getInstance();
		objMgr.pushOject(this);
	}
	
	public Context getContext() {
		return myContext;
	}
	
	public static EUExTestObject getInstance() {
		return plugObj;
	}
	
	public int getObjTag() {
		return objTag;
	}
	
	public void setObjTag(int tag) {
		objTag = tag;
	}
	

	
	public void initSDK() {
		mContext.startService(new Intent().setClass(mContext, BtService.class));
		BtDevManager btDevManager = BtDevManager.getInstance();
		btDevManager.setContext(mContext);
	}
	
	@Override
	protected boolean clean() {
		// cancel may throw SecurityException; it is swallowed so that cleanup goes on and the
		// added view is still removed.
		if(m_v != null) {
			try {
				m_v.cancel();
			} catch (SecurityException e) {
			}
		}
		m_v = null;
		if(m_myView != null) {
			removeViewFromCurrentWindow(m_myView);
			m_myView = null;
		}
		return true;
	}
	
	// 转义后放入 JS 单引号字符串中，防止脚本注入
	private static String escapeJs(String s) {
		// Null stays null, which string concatenation then writes as the text null. Backslashes
		// are replaced first so that the backslashes added by later replacements are not doubled
		// again; for example a'b becomes a\'b inside the quoted literal.
		if(s == null) {
			return null;
		}
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}
	
	//*************************************************
		/*********** 动态库部分 ***********/
	//*************************************************
	
	/**
	 *  初始化 BtSDK
	 */
	public void initSDK(String[] parm) {
		// Makes this instance the one returned by getInstance before the SDK starts.
		plugObj = this;
		BtSDK btSDK = BtSDK.getInstance();
		btSDK.initSDK();
	}
	
	/**
	 * 初始化 BtSDK 的回调  1= 设备支持 ble, 0 = 设备不支持BLE, 2= 设备支持 BLE  但是没有打开
	 */
	public void initSDKCallback(boolean bleSupport) {
		// Sends '1' when BLE is supported and BtService reports it open at start, '2' when it is
		// supported but not open, and '0' when it is not supported.
		final String jsCallBack;
		if(bleSupport == true) {
			if(BtService.isOpenBleWhenStartApp()) {
				jsCallBack = func_init_sdk_callback + "('1');";
			}
			else {
				jsCallBack = func_init_sdk_callback + "('2');";
			}
		}
		else {
			jsCallBack = func_init_sdk_callback + "('0');";
		}
		onCallback(jsCallBack);
	}
	
	/**
	 * 挂起SDK，标记为后台运行
	 */
	public void suspendSDK(String[] parm) {
		isRunBackground = true;
	}
	
	/**
	 * 恢复sdk
	 */
	public void resumeSDK() {
		isRunBackground = false;
	}
	
	/**
	 * 扫描蓝牙设备   少于一个参数  非法参数输入
	 */
	public void scanDev(String[] parm) {
		if(parm.length < 1) {
			return;
		}
		plugObj = this;
		// The timeout is given in seconds, so "2.5" becomes 2500 ms; text that is not a number
		// throws NumberFormatException.
		float timeout = Float.parseFloat(parm[0]);
		BtSDK btSDK = BtSDK.getInstance();
		btSDK.startScanDev(0, (int)(timeout * 1000));
	}
	
	/**
	 * 扫描蓝牙设备的回调
	 * @param scanState: 扫描状态
	 * @param devArray:  设备数组
	 */
	public void scanBtDevsCallback(BtScanState scanState, JSONArray devArray) {
		// Only the JSON text is escaped, because device data may contain quotes; the scan state
		// value is inserted as it is.
		final String jsCallBack = func_scan_devs_callback + "('" + scanState.getValue() + "','" + escapeJs(devArray.toString()) + "');";
		onCallback(jsCallBack);
	}
	
	/**
	 *  主动停止扫描
	 */
	public void stopScanDev(String[] parm) {
		plugObj = this;
		BtService.stopScan();
	}
	
	/**
	 * 连接蓝牙设备
	 */
	public void connectDev(String[] parm) {
		if(parm.length < 1) {
			return;
		}
		
		plugObj = this;
		Log.e(GattAttributes.TAG, "===========connectDev para[0]:" + parm[0]);
		BtSDK btSDK = BtSDK.getInstance();
		btSDK.connectDev(parm[0]);
	}
	
	/**
	 * 连接状态的回调
	 * 
	 * @param mac
	 *            : 蓝牙设备id
	 * @param connectState
	 *            : 连接状态
	 */
	public void connectStateCallback(String mac, BtConnectState connectState) {
		if(func_connect_result_callback != null) {
			final String jsCallBack = func_connect_result_callback + "('" + escapeJs(mac) + "','" + connectState.getValue() + "');";
			onCallback(jsCallBack);
		}

	}
	
	/**
	 *  断开设备连接
	 */
	public void disconnectDev(String[] parm) {
		if(parm.length < 1) {
			Log.e(GattAttributes.TAG, "===========disconnectDev para error!");
			return;
		}
		
		BtDevManager btDevManager = BtDevManager.getInstance();
		btDevManager.disConnectDev(parm[0]);
	}
	
	/**
	 * 升级进度回调
	 */
	public void upgradeProgressCallback(int percent) {
		// Goes through the base class's jsCallback, not onCallback, with the percent sent as text.
		jsCallback(func_dev_upgrade_callback, 0, 0, String.valueOf(percent));
	}
	
	/**
	 *  升级设备
	 */
	public void upgradeDev(String[] parm) {
		if(parm.length < 2) {
			Log.e(GattAttributes.TAG, "===========upgradeDev para error");
			return;
		}
		
		BtDevManager btDevManager = BtDevManager.getInstance();
		btDevManager.upgradeDev(parm[0], null);
	}
	
	/**
	 * 获取设备版本
	 */
	public void getDevVersion(String[] parm) {
		// There is no length check, so an empty array throws ArrayIndexOutOfBoundsException; the
		// same holds for the two getters below.
		BtDevManager btDevManager = BtDevManager.getInstance();
		btDevManager.getDevVersion(parm[0]);
	}
	
	/**
	 * 获取尿布信息
	 */
	public void getDiaperCount(String[] parm) {
		BtDevManager btDevManager = BtDevManager.getInstance();
		btDevManager.getDiaperCount(parm[0]);
	}
	
	/**
	 * 获取传感器实时流量
	 */
	public void getSensorRtData(String[] parm) {
		BtDevManager btDevManager = BtDevManager.getInstance();
		btDevManager.getSensorRtCount(parm[0]);
	}
	
	/**
	 * 退出SDK
	 */
	public synchronized void stopBtSDK() {
		Log.e(GattAttributes.TAG, "===========stopBtSDK===========");
		BtSDK btSDK = BtSDK.getInstance();
		btSDK.stopDiaperSDK();
	}
	
	public void isConnected(String[] parm) {
		if(parm == null || parm.length != 1) {
			return;
		}
		
		// A MAC that is not in the device list is reported as DISCONNECT. The answer goes back
		// through connectStateCallback instead of being returned.
		BtConnectState state = BtConnectState.DISCONNECT;
		List<BtDev> devs = BtDevManager.getInstance().getDevs();
		for(int i = 0; i < devs.size(); i++) {
			// An exact, case-sensitive string match against each device's MAC.
			if(devs.get(i).getDevMac().equals(parm[0])) {
				state = devs.get(i).getConnectState();
				break;
			}
		}
		connectStateCallback(parm[0], state);
	}
	
	//*************************************************
	/******************* 动态库函数结束 ***********************/
	//*************************************************
	
	@Override
	public void destroy() {
		EUExObjectMgr objMgr = EUExObjectMgr.getInstance();
		objMgr.destroyObject(this);
		// The process ends only when the last registered object is destroyed; the other instances
		// go on to super.destroy.
		if(objMgr.getExistObjCount() == 0) {
			// 最后一个对象 退出app
			Log.e(GattAttributes.TAG, "===========EUExTestObject Runnable===========stop sdk");
			objMgr.release();
			// exitApp is set before stopBtSDK runs, so isExitApp already returns true during
			// shutdown.
			exitApp = true;
			stopBtSDK();
			System.exit(0);
	        android.os.Process.killProcess(android.os.Process.myPid());
		}
		super.destroy();
	}
	
	//当蓝牙打开失败时调用
	public void exitAppByBlueToothOff() {
		EUExObjectMgr objMgr = EUExObjectMgr.getInstance();
		objMgr.release();
		exitApp = true;
		stopBtSDK();
		System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	//用于安卓系统退出app
	public void exitApplication(String[] parm) {
		EUExObjectMgr objMgr = EUExObjectMgr.getInstance();
		objMgr.release();
		exitApp = true;
		stopBtSDK();
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	// 获取app是否结束
	public static  boolean isExitApp() {
		return exitApp;
	}
	
	/**
	 * 获取手机存储路径
	 */
	public void getStorageDir(String[] parm) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		JSONArray array = new JSONArray();
		if(path != null && !path.equals("")) {
			// Empty pieces are dropped, so "/storage/emulated/0" gives ["storage","emulated","0"].
			// A null or empty path sends [].
			String[] all = path.split("/");
			for(int i = 0; i < all.length; i++) {
				String folder = all[i];
				if(!(folder.equals(""))) {
					array.put(folder);
				}
			}
		}
		
		Log.e(GattAttributes.TAG, "======array:" + array.toString());
		final String jsCallBack = func_storage_path_callback + "('" + array.toString() + "');";
		onCallback(jsCallBack);
	}
	
	/**************************************
			***** 硬件接口 *****
	 **************************************/
	public void getStatus(String[] parm) {
		plugObj = this;
		if(parm == null || parm.length != 1) {
			return;
		}
		
		BtSDK btSDK = BtSDK.getInstance();
		btSDK.getStatus(parm[0]);
	}
	
	public void startGetData(String[] parm) {
		plugObj = this;
		// Needs exactly four arguments: the first is passed as it is and the other three are
		// parsed as ints, which throws NumberFormatException on text that is not a number.
		if(parm == null || parm.length != 4) {
			return;
		}
		BtSDK btSDK = BtSDK.getInstance();
		btSDK.startGetData(parm[0], Integer.parseInt(parm[1]), Integer.parseInt(parm[2]), Integer.parseInt(parm[3]));
	}
	
	public void stopGetData(String[] parm) {
		plugObj = this;
		if(parm == null || parm.length != 1) {
			return;
		}
		
		BtSDK btSDK = BtSDK.getInstance();
		btSDK.stopGetData(parm[0]);
	}
	
	public void devRecPktCallback(String mac, String pktStr) {
		// If either value is null, nothing is sent to script.
		if((mac == null) || (pktStr == null)) {
			return;
		}
		
		final String jsCallBack = func_dev_rec_pkt_callback + "('" + escapeJs(mac) + "','" + escapeJs(pktStr) + "');";
		onCallback(jsCallBack);
	}
	

	public void timeTickCallback() {
		final String js = func_time_tick_callback + "();";
		onCallback(js);
	}

	public void startTimer(String[] parm) {
		if(parm == null || parm.length != 1) {
			return;
		}
		
		Intent intent = new Intent();
		intent.setAction(GattAttributes.ACTION_DIAPER_TIME_TICK);
		Log.d(GattAttributes.TAG, "==============startTimer:" + parm[0]);
		// No timer runs here; the period is parsed as an int and goes out in a broadcast under
		// ACTION_DIAPER_TIME_TICK.
		intent.putExtra(GattAttributes.EXTRA_TIME_TICK_PERIOD, Integer.parseInt(parm[0]));
		mContext.sendBroadcast(intent);
	}

	public void log(String[] parm) {
		if(parm != null && parm.length > 0) {
			Log.d(GattAttributes.TAG, ">>>>>>>>>>>diaper log:" + parm[0]);
		}
	}
	
}

/*
 * Posts a status-bar notification for an alarm, opening EBrowserActivity with the alarm's JSON
 * when tapped and choosing a sound from the alarm's mode, then passes the alarm's notifyId and the
 * static mId to SkyEUexLocalNotify.addToMap.
 */
package com.pelletia.uexSkyNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

public class SkyNotification {
	
	/**
	 * Static id shared by every notification posted here; notifying again with an unchanged value
	 * replaces the earlier notification.
	 */
	public static int mId;
	
	public static void notification (Context context, SkyAlerm alerm) {		
	    // 点击通知时启动的activity，附带闹钟数据
	    Intent notyIntent = new Intent(context, EBrowserActivity.class); 
	    notyIntent.putExtra("alarm_data", alerm.toJson()); 
	    // With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent is reused and its
	    // extras are overwritten, so it carries this alarm's data.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    int iconId = EUExUtil.getResDrawableID("icon");
        // 创建通知，设置通知栏图标，通知标题，发出时间
        Notification mNotification = new Notification(iconId, alerm.title, System.currentTimeMillis());
        // 点击后自动清除通知
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        // 设置通知栏铃声
        String ringName = alerm.mode;
        // A null or empty mode, or any value other than "system" or "default", leaves the
        // notification without sound.
        if (ringName != null && ringName.length() != 0) {
        	if (ringName.equals("system")) {
        		Uri notification = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "6"); 
	            mNotification.sound = notification;
	        } else if (ringName.equals("default")) {
	        	mNotification.defaults |= Notification.DEFAULT_SOUND;
	        }
        }
        // 设置通知栏标题和内容
        mNotification.setLatestEventInfo(context, alerm.title, alerm.content, contentIntent);        
        
        // 发出通知
        NotificationManager mMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mMgr.notify(mId, mNotification);        
        SkyEUexLocalNotify.addToMap(alerm.notifyId, mId);
	}
}

/*
 * Posts alarms through SkyNotification.notification and reads the posted Notification back from
 * Robolectric's NotificationManager under SkyNotification.mId. The tests check the icon, the
 * texts, and the sound chosen by the mode. They also check the tap intent, which opens
 * EBrowserActivity with the alarm as JSON, and the id recorded in SkyEUexLocalNotify.
 */
package com.pelletia.uexSkyNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zywx.wbpalmstar.engine.EBrowserActivity;

@RunWith(RobolectricTestRunner.class)
public class SkyNotificationTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * All posts share the same alarm fields so that only the mode varies; the notification is
	 * looked up after posting, by mId as it then stands.
	 */
	private Notification post(String mode) {
		SkyAlerm alerm = new SkyAlerm();
		alerm.notifyId = "alarm-7";
		alerm.title = "Diaper";
		alerm.content = "Time to change";
		alerm.mode = mode;
		SkyNotification.notification(context, alerm);
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(SkyNotification.mId);
	}

	@Test
	public void notification_showsTheAlarmAndATapOpensTheEngine() throws Exception {
		Notification notification = post("system");
		assertEquals(com.pelletia.diaper.R.drawable.icon, notification.icon);
		assertEquals("Diaper", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Time to change", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Mode "system" picks one fixed internal media sound URI.
		assertEquals(Uri.parse("content://media/internal/audio/media/6"), notification.sound);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(EBrowserActivity.class.getName(), tap.getComponent().getClassName());
		// The tap intent carries the alarm as JSON under alarm_data, so notifyId parses back out
		// of it.
		assertEquals("alarm-7", new org.json.JSONObject(tap.getStringExtra("alarm_data")).getString("notifyId"));
		assertEquals(Integer.valueOf(SkyNotification.mId), SkyEUexLocalNotify.notifyIds.get("alarm-7"));
	}

	@Test
	public void notification_soundFollowsTheMode() {
		Notification byDefault = post("default");
		// "default" sets the default-sound flag with no URI; any other mode, here "vibrate", gives
		// neither.
		assertTrue((byDefault.defaults & Notification.DEFAULT_SOUND) != 0);
		assertNull(byDefault.sound);
		Notification silent = post("vibrate");
		assertEquals(0, silent.defaults & Notification.DEFAULT_SOUND);
		assertNull(silent.sound);
	}
}

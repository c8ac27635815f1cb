/*
 * Maps each alarm's notifyId to the integer id its notification was posted with; a repeated
 * notifyId replaces the older entry.
 */
package com.pelletia.uexSkyNotification;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, for each alarm's id, the id under which its notification was posted.
 */
public class SkyEUexLocalNotify {
	static final Map<String, Integer> notifyIds = new HashMap<String, Integer>();

	public static synchronized void addToMap(String notifyId, int id) {
		notifyIds.put(notifyId, id);
	}
}

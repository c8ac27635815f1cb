/*
 * Holds one alarm's public fields and turns them into a JSON object string. A null field leaves
 * its key out, and a JSON error is only printed, so the string can lack keys.
 */
package com.pelletia.uexSkyNotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One alarm of the local notifications: the page's id for it, what the notification shows and its
 * sound mode ("system", "default", else none).
 */
public class SkyAlerm {
	public String notifyId;
	public String title;
	public String content;
	public String mode;

	public String toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("notifyId", notifyId);
			jsonObject.put("title", title);
			jsonObject.put("content", content);
			jsonObject.put("mode", mode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
}

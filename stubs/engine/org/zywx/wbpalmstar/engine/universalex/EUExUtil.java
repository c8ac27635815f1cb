package org.zywx.wbpalmstar.engine.universalex;

import android.content.Context;

/**
 * Stand-in for the hybrid-app engine's resource helper, which is not to be had: looks up the
 * running app's resources by name.
 */
public class EUExUtil {

	/** The id of the app's drawable of that name, 0 when it has none. */
	public static int getResDrawableID(String name) {
		try {
			Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
		} catch (ReflectiveOperationException e) {
			return 0;
		}
	}
}

package org.zywx.wbpalmstar.engine.universalex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.zywx.wbpalmstar.engine.EBrowserView;

/**
 * Stand-in for the hybrid-app engine's plug-in base class, which is not to be had. The engine
 * makes one plug-in object per page and runs the scripts that it calls back with in that page,
 * on the main thread.
 */
public abstract class EUExBase {

	protected Context mContext;
	private final EBrowserView mBrwView;

	public EUExBase(Context context, EBrowserView view) {
		mContext = context;
		mBrwView = view;
	}

	/** Runs a script ("javascript:...") in the page. */
	public void onCallback(final String js) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			mBrwView.loadUrl(js);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mBrwView.loadUrl(js);
				}
			});
		}
	}

	/** Calls the page's function funcName with the operation id, the data type and the data. */
	public void jsCallback(String funcName, int opId, int dataType, String data) {
		onCallback("javascript:if(" + funcName + "){" + funcName + "(" + opId + "," + dataType + ",'" + data + "');}");
	}

	public void removeViewFromCurrentWindow(View child) {
		if (child.getParent() instanceof ViewGroup) {
			((ViewGroup) child.getParent()).removeView(child);
		}
	}

	protected abstract boolean clean();

	/** The engine calls this when the page goes away. */
	public void destroy() {
		clean();
	}
}

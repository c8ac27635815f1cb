package org.zywx.wbpalmstar.engine;

import android.app.Activity;

/**
 * Stand-in for the hybrid-app engine's activity, which is not to be had: the window that holds the
 * pages. A tapped notification opens it.
 */
public class EBrowserActivity extends Activity {
}

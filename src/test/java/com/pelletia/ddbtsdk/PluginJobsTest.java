package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.zywx.wbpalmstar.engine.EBrowserView;

/** One short test a job of the plug-in, as the page calls it. */
public class PluginJobsTest extends PluginTestBase {

	@Test
	public void start_firstObjectStartsServiceEveryObjectRegisters() {
		assertEquals(BtService.class.getName(), startedService.getComponent().getClassName());
		assertSame(activity, BtDevManager.getInstance().getContext());
		new EUExTestObject(activity, new EBrowserView(activity));
		assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());
		assertEquals(2, EUExObjectMgr.getInstance().getExistObjCount());
	}

	@Test
	public void init_reportsBleState() {
		plugin.initSDK(new String[0]);
		assertEquals("javascript:uexDiaper.initSdkCallback('1');", page().get(0));
	}
}

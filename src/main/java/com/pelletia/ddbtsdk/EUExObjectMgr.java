/*
 * Counts the plug-in objects alive in the process through one lazily made singleton whose methods
 * all lock on it. Objects are pushed when made and removed by equality when destroyed, so the
 * count tells a caller whether any object is left.
 */
package com.pelletia.ddbtsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the live plug-in objects, one per page.
 */
public class EUExObjectMgr {
	private static EUExObjectMgr objectMgr = null;
	private List<EUExTestObject> objs = new ArrayList<EUExTestObject>();

	public synchronized static EUExObjectMgr getInstance() {
		if (objectMgr == null) {
			objectMgr = new EUExObjectMgr();
		}
		return objectMgr;
	}

	public synchronized void pushOject(EUExTestObject obj) {
		objs.add(obj);
	}

	public synchronized void destroyObject(EUExTestObject obj) {
		objs.remove(obj);
	}

	public synchronized int getExistObjCount() {
		return objs.size();
	}

	public synchronized void release() {
		objs.clear();
	}
}

package com.gensee.utils;

import android.util.Log;

/**
 * Stand-in for the Gensee SDK's logger, which no registry here serves: logs through android.util.Log.
 */
public class GenseeLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}

package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush push SDK, which no registry here serves. No push notifications are
 * received here, so there are none to clear.
 */
public class JPushInterface {
	public static void clearAllNotifications(Context context) {
	}
}

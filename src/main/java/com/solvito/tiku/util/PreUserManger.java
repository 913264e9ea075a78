/*
 * One shared instance that reads per-subject mock exam data from the application's default
 * SharedPreferences.
 */
package com.solvito.tiku.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.info.MoKaoInfo;

/**
 * The user's stored data, in the application's default SharedPreferences.
 */
public class PreUserManger {
	private static PreUserManger preUserManger = new PreUserManger();

	public static PreUserManger getPreUserManger() {
		return preUserManger;
	}

	/**
	 * @return 科目的模考信息，没有保存时为null
	 */
	public MoKaoInfo getMoKaoInfo(String subjectId) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(ExamApplication.getInstance());
		// Checked first because getLong's default 0 could not be told apart from a stored 0. For
		// subject 3 the key is MoKaoBeginDate3, in seconds.
		if (!sp.contains("MoKaoBeginDate" + subjectId)) {
			return null;
		}
		MoKaoInfo info = new MoKaoInfo();
		info.BeginDate = sp.getLong("MoKaoBeginDate" + subjectId, 0);
		return info;
	}
}

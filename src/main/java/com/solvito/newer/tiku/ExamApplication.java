/*
 * Process-wide state for alarms and subject settings. onCreate records the instance and the
 * vibrator. Other classes read and write the static lists, the player and the flags directly.
 * Every preference accessor goes through the default SharedPreferences of the recorded instance,
 * so none of them may run before onCreate. Keys end in the subject id: subject 3 uses Frequency3
 * and LastBlessTime3.
 */
package com.solvito.newer.tiku;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.solvito.tiku.info.TimerAlarm;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the study alarms, the alarm's looping sound and vibrator, and the state
 * of the current subject kept in the default SharedPreferences.
 */
public class ExamApplication extends Application {
	/**
	 * Set only in onCreate; getInstance returns null until then.
	 */
	private static ExamApplication instance;

	public static List<TimerAlarm> listAlarm = new ArrayList<TimerAlarm>();
	public static List<TimerAlarm> listLaterAlarm = new ArrayList<TimerAlarm>();
	/** 闹钟铃声，循环播放，由AlarmWelecome停止 */
	public static MediaPlayer mediaPlayer;
	public static Vibrator mVibrator;
	/** 当前的闹钟 */
	public static TimerAlarm tAlarm;

	public static boolean UserInPlay = false;
	public static boolean IsInMokaoConutDown = false;
	public static boolean IsInMoKaoPaper = false;
	public static boolean HadEntry = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first, because the preference accessors build on this instance.
		instance = this;
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}

	public static ExamApplication getInstance() {
		return instance;
	}

	public static void settAlarm(TimerAlarm alarm) {
		tAlarm = alarm;
	}

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(instance);
	}

	/** 当前科目 */
	public static int getSubjectID() {
		return getPreferences().getInt("SubjectID", 0);
	}

	/** 拜考神的频率，单位小时，"0"表示没有 */
	public static String getFrequency(int subjectID) {
		return getPreferences().getString("Frequency" + subjectID, "0");
	}

	public static void setFrequency(int subjectID, String frequency) {
		// commit writes synchronously, so the new frequency is stored when this returns.
		getPreferences().edit().putString("Frequency" + subjectID, frequency).commit();
	}

	/** 上次拜考神的时间，毫秒 */
	public static String getLastBlessTime(int subjectID) {
		return getPreferences().getString("LastBlessTime" + subjectID, "0");
	}
}

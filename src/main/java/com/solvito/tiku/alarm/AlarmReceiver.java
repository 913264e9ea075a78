/*
 * On each broadcast, takes the current hour, minute and second as a lookup key and searches
 * ExamApplication.listAlarm, then listLaterAlarm. For a match it starts a looping sound or
 * vibration when the app is in the background, then posts a Handler message that opens
 * AlarmWelecome and posts a notification, or only posts the notification. After that it checks
 * whether a mock-exam start second has arrived, and broadcasts ACTION_MoKao_Match if so. It then
 * checks whether the configured interval since the last bless time has passed, and posts the
 * TestGodActivity notification if so. All shared state lives in ExamApplication statics and the
 * static mNotificationManager.
 */
package com.solvito.tiku.alarm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.live_activity.PlayerLiveActivity;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.live.LivePlayInfo;
import com.solvito.tiku.util.PreUserManger;
import com.solvito.wantiku.R;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Set only in onReceive; setNotify(ExamApplication, LivePlayInfo) and Handler case 273 read
	 * this field rather than a parameter, so they depend on onReceive having run on this instance
	 * first.
	 */
	private Context context;
	private TimerAlarm tAlarm = null;
	/**
	 * Static, so the first notify method to run creates it and every receiver instance reuses it.
	 */
	public static NotificationManager mNotificationManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		// Three separate Calendar instances: if a second boundary passes between reads, the fields
		// mix instants, e.g. hour read at 10:59:59.999 gives 10, minute read at 11:00:00 gives 0,
		// so the key becomes 10:00.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int minute = Calendar.getInstance().get(Calendar.MINUTE);
		int secends = Calendar.getInstance().get(Calendar.SECOND);
		tAlarm = new TimerAlarm();
		tAlarm.Hour = hour;
		tAlarm.Minute = minute;
		tAlarm.Seconds = secends;
		tAlarm.isAlarm = true;
		tAlarm.state = true;

		// The key's state and isAlarm values are fixed; contains and indexOf find the stored entry
		// through TimerAlarm.equals. listAlarm is checked first, and a matching entry in
		// listLaterAlarm is dropped so it does not fire again for the same second.
		if (ExamApplication.listAlarm.contains(tAlarm)) {
			if (ExamApplication.listLaterAlarm.contains(tAlarm)) {
				ExamApplication.listLaterAlarm.remove(tAlarm);
			}
			// The stored entry, not the key, supplies state, which picks sound (true) or vibration
			// (false).
			TimerAlarm mTAlarm = ExamApplication.listAlarm.get(ExamApplication.listAlarm
					.indexOf(tAlarm));

			if (!isRunningForeground(context)) {
				if (mTAlarm.state) {
					try{
						// Kept in ExamApplication because looping playback never stops by itself;
						// it must be stopped from there. Any failure, including a null player, is
						// swallowed so the message below is still sent. An earlier alarm's player is
						// released first, as it could no longer be stopped once replaced.
						if (ExamApplication.mediaPlayer != null)
							ExamApplication.mediaPlayer.release();
						ExamApplication.mediaPlayer = MediaPlayer.create(context,
								R.raw.wantiku1);
						ExamApplication.mediaPlayer.setLooping(true);
						ExamApplication.mediaPlayer.start();
					}catch(Exception ex){}
					
				} else {
					// Pattern in milliseconds: wait 300, vibrate 200, wait 300, vibrate 200, wait
					// 200, vibrate 100. Repeat index 0 restarts it from the beginning until it is
					// cancelled.
					ExamApplication.mVibrator.vibrate(new long[] { 300, 200,
							300, 200, 200, 100 }, 0);
				}

			}

			// isRunningForeground is queried again here, so the result can differ from the check
			// above. what 1 means notify only; what 0 also opens AlarmWelecome.
			Message mMessage = new Message();
			if (isRunningForeground(context)) {
				mMessage.what = 1;
			} else {
				mMessage.what = 0;
			}
			mMessage.obj = mTAlarm;
			// Handled later on the Handler's looper, not within this call.
			mHandler.sendMessage(mMessage);
		} else if (ExamApplication.listLaterAlarm.contains(tAlarm)) {
			TimerAlarm mTAlarm = ExamApplication.listLaterAlarm
					.get(ExamApplication.listLaterAlarm.indexOf(tAlarm));
			if (!isRunningForeground(context)) {
				if (mTAlarm.state) {
					try{
					if (ExamApplication.mediaPlayer != null)
						ExamApplication.mediaPlayer.release();
					ExamApplication.mediaPlayer = MediaPlayer.create(context,
							R.raw.wantiku1);
					ExamApplication.mediaPlayer.setLooping(true);
					ExamApplication.mediaPlayer.start();
					}catch(Exception ex){}
				} else {
					ExamApplication.mVibrator.vibrate(new long[] { 300, 200,
							300, 200, 200, 100 }, 0);
				}
			}

			Message mMessage = new Message();
			if (isRunningForeground(context)) {
				mMessage.what = 1;
			} else {
				mMessage.what = 0;
			}
			mMessage.obj = mTAlarm;
			mHandler.sendMessage(mMessage);
			// Entries in listLaterAlarm are removed once they fire, so each fires once; listAlarm
			// entries are kept.
			ExamApplication.listLaterAlarm.remove(tAlarm);
		}
		
		if (PreUserManger.getPreUserManger().getMoKaoInfo(""+ExamApplication.getSubjectID()) != null){
		Log.v("AlarmDount", "BeginDate :: " + PreUserManger.getPreUserManger().getMoKaoInfo(""+ExamApplication.getSubjectID()).BeginDate);
		Log.v("AlarmDount", "currentTimeMillis :: " + System.currentTimeMillis() / 1000);
		Log.v("AlarmDount", "alarmDount :: " + (( PreUserManger.getPreUserManger().getMoKaoInfo(""+ExamApplication.getSubjectID()).BeginDate - System.currentTimeMillis() / 1000)));
		}
		
		// BeginDate is in epoch seconds and is compared for equality, so the broadcast goes out
		// only if this runs in that exact second. For example, BeginDate 1000 matches at 1000999
		// ms but not at 1001000 ms. The app must also be in the foreground, not in play, countdown
		// or a paper, and HadEntry must be set.
		if (PreUserManger.getPreUserManger().getMoKaoInfo(""+ExamApplication.getSubjectID()) !=null
				&& PreUserManger.getPreUserManger().getMoKaoInfo(""+ExamApplication.getSubjectID()).BeginDate == System.currentTimeMillis() / 1000
				&& isRunningForeground(context)
				&& !ExamApplication.UserInPlay
				&& !ExamApplication.IsInMokaoConutDown
				&& !ExamApplication.IsInMoKaoPaper
				&& ExamApplication.HadEntry) {

			// Clears JPush notifications before the in-app mock-exam broadcast.
			JPushInterface.clearAllNotifications(context);
			Intent mokao_Intent = new Intent(
					GlobalConsts.ACTION_MoKao_Match);
			Bundle mbundle = new Bundle();

			mbundle.putSerializable("MoKaoInfo", PreUserManger
					.getPreUserManger().getMoKaoInfo(""+ExamApplication.getSubjectID()));
			mokao_Intent.putExtras(mbundle);
			context.sendBroadcast(mokao_Intent);
		} 

		// A frequency of "0" disables the reminder. Otherwise the value is hours, e.g. "1.5" gives
		// 60*1.5*60*1000 = 5,400,000 ms.
		if (!ExamApplication.getFrequency(ExamApplication.getSubjectID()).equals("0")) {
			double dFrequency = Double.parseDouble(ExamApplication
					.getFrequency(ExamApplication.getSubjectID()));

			// Parsed as epoch milliseconds, to be compared with currentTimeMillis; a non-numeric
			// value throws NumberFormatException.
			long lastBlessTime = Long.parseLong(ExamApplication
					.getLastBlessTime(ExamApplication.getSubjectID()));

			Log.v("Frequency", "Frequency Diff :: "
					+ (System.currentTimeMillis() - lastBlessTime));
			Log.v("Frequency", "dFrequency * 60 * 60 * 1000 :: "
					+ ((60 * dFrequency * 60) * 1000));
			if (System.currentTimeMillis() - lastBlessTime >= (60 * dFrequency * 60) * 1000) {

				// Resetting to "0" makes the notification fire once until a new frequency is
				// stored.
				ExamApplication
				.setFrequency(ExamApplication.getSubjectID(), "0");

				Log.v("Frequency",
						"getFrequency-time :: "
								+ ExamApplication
								.getFrequency(ExamApplication
										.getSubjectID()));
				setTestGodNotify(ExamApplication.getInstance());

			}
		}
		
	}

	/**
	 * @param context
	 * @return 判断该App是在前台运行还是在后台，如果在前台则返回true
	 */
	private boolean isRunningForeground(Context context) {

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if (!TextUtils.isEmpty(currentPackageName)
				&& currentPackageName.equals(context.getPackageName())) {
			return true;
		}

		return false;
	}

	/**
	 *	考神通知
	 */
	public void setTestGodNotify(Context context) {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}


		CharSequence contentTitle = "拜考神时间到了！";
		CharSequence contentText = "考神庇佑，考试必过~";
		// PendingIntent主要用于点击Notification之后要执行的跳转，比如说打开activity等
		Intent intentNotify = new Intent(context,
				TestGodActivity.class);
		intentNotify.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Tapping opens TestGodActivity. CLEAR_TOP removes activities above an existing instance,
		// and NEW_TASK allows the start from a non-Activity context.
		PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0,
				intentNotify, 0);

		Notification.Builder builder = new Notification.Builder(context);
		builder.setTicker(contentTitle);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_ALL);

		// 创建一个通知
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentIntent(mPendingIntent);
		Notification n = builder.getNotification();
		
		// AUTO_CANCEL removes the notification once it is tapped.
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		// IDs 1, 2 and 3 are separate, so notify replaces only an earlier notification with the
		// same ID; cancelAll in the setNotify overloads still clears this one.
		int testGodNoticeID = 3;
		mNotificationManager.notify(testGodNoticeID, n);

	}

	public void setNotify(Context context, TimerAlarm mTimerAlarm) {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// Removes every notification from this app, including ID 2 or 3, before posting ID 1.
		mNotificationManager.cancelAll();

		CharSequence contentTitle = context.getResources().getString(
				R.string.app_name);
		CharSequence contentText = "亲，再不学习就老了！";
		// PendingIntent主要用于点击Notification之后要执行的跳转，比如说打开activity等
		Intent intentNotify = new Intent(context,
				AlarmWelecome.class);
		// AlarmWelecome reads these extras.
		intentNotify.putExtra("Hour", mTimerAlarm.Hour);
		intentNotify.putExtra("Minute", mTimerAlarm.Minute);
		intentNotify.putExtra("State", mTimerAlarm.state);
		intentNotify.putExtra("isFromNotify", false);
		intentNotify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// UPDATE_CURRENT so that a later alarm's hour and minute replace the earlier extras.
		PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0,
				intentNotify, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(context);
		builder.setTicker(contentTitle);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_ALL);
		
		// 创建一个通知
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentIntent(mPendingIntent);
		Notification mNotification = builder.getNotification();
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		int timerNoticeID = 1;
		mNotificationManager.notify(timerNoticeID, mNotification);

	}

	protected void setNotify(ExamApplication instance, LivePlayInfo mLiveplayInfo) {

		if (mNotificationManager == null) {
			// Uses the field context, not instance, so it throws NullPointerException unless
			// onReceive has run on this receiver.
			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		mNotificationManager.cancelAll();

		CharSequence contentTitle = context.getResources().getString(
				R.string.app_name);
		// The text is the live's short slogan followed by a fixed suffix.
		CharSequence contentText = mLiveplayInfo.getShortSlogan()+"直播马上开始~";
		// PendingIntent主要用于点击Notification之后要执行的跳转，比如说打开activity等
		Intent intentNotify = new Intent();
		intentNotify.putExtra("liveinfo", mLiveplayInfo);
		intentNotify.setClass(context, PlayerLiveActivity.class);
		intentNotify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The last argument is an Intent activity flag passed where PendingIntent flags are
		// expected.
		PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0,
				intentNotify, Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification.Builder builder = new Notification.Builder(context);
		builder.setTicker(contentTitle);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_ALL);
		// 创建一个通知
		builder.setSmallIcon(R.drawable.ic_launcher);

		builder.setContentIntent(mPendingIntent);
		Notification mNotification = builder.getNotification();
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		// ID 2 keeps the live notification separate from the alarm (1) and test-god (3) ones.
		int timerNoticeID = 2;
		mNotificationManager.notify(timerNoticeID, mNotification);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				Intent alarmintent = new Intent(ExamApplication.getInstance(),
						AlarmWelecome.class);
				// case 0: the app-level context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
				// The notification is posted too, and the application's current alarm is then
				// cleared.
				TimerAlarm tAlarm = (TimerAlarm) msg.obj;
				alarmintent.putExtra("Hour", tAlarm.Hour);
				alarmintent.putExtra("Minute", tAlarm.Minute);
				alarmintent.putExtra("State", tAlarm.state);
				alarmintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ExamApplication.getInstance().startActivity(alarmintent);
				setNotify(ExamApplication.getInstance(), tAlarm);
				ExamApplication.settAlarm(null);
				break;

			// case 1: the app is in the foreground, so only the notification is shown.
			case 1:
				setNotify(ExamApplication.getInstance(), (TimerAlarm) msg.obj);
				break;
				
			// Broadcasts ACTION_LIVE with the LivePlayInfo under "LivePlayInfo", using the context
			// field set in onReceive.
			case 273:
				
				Intent intentResever = new Intent();
				intentResever.setAction(GlobalConsts.ACTION_LIVE);

				LivePlayInfo mLiveplayInfo = (LivePlayInfo) msg.obj;
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("LivePlayInfo", mLiveplayInfo);
				intentResever.putExtras(bundle);
				context.sendBroadcast(intentResever);
				
				break;
			default:
				break;
			}
		}
	};
}

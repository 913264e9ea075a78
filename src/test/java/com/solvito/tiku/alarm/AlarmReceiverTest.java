/*
 * Robolectric tests that drive AlarmReceiver by broadcasting to it and idling the main looper.
 * They then check the shared ExamApplication state, started activities, notifications and
 * broadcasts. setUp resets every static the receiver reads, since statics outlive each test, and
 * by default puts the app in front. Alarms are built for the current wall-clock second, so
 * thisSecond waits until early in a second, keeping test and receiver on the same one.
 * Notification ids used: 1 for alarms, 2 for the live notice, 3 for the 拜考神 reminder.
 */
package com.solvito.tiku.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.live_activity.PlayerLiveActivity;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.MoKaoInfo;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.live.LivePlayInfo;
import com.solvito.wantiku.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	private ExamApplication app;
	private NotificationManager nm;

	@Before
	public void setUp() {
		app = (ExamApplication) RuntimeEnvironment.getApplication();
		nm = app.getSystemService(NotificationManager.class);
		// A static on the receiver, so it is cleared with the other shared state.
		AlarmReceiver.mNotificationManager = null;
		ExamApplication.listAlarm.clear();
		ExamApplication.listLaterAlarm.clear();
		ExamApplication.mediaPlayer = null;
		ExamApplication.UserInPlay = ExamApplication.IsInMokaoConutDown = ExamApplication.IsInMoKaoPaper = false;
		ExamApplication.HadEntry = true;
		// Every source reports 1000 ms with no preparation delay, so players the receiver creates
		// can start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		inFront(true);
	}

	/**
	 * Fakes the running task list: the top activity is in this package when front is true, and in
	 * another package otherwise.
	 */
	private void inFront(boolean front) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(front ? app.getPackageName() : "com.other", "Main");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
	}

	/** This second, taken early in it so that the receiver sees the same one. */
	private long thisSecond() throws InterruptedException {
		// Sleeps in 20 ms steps until the millisecond part is at most 400, leaving about 600 ms
		// before the second changes. Example: at 12.700 s it waits until about 13.000 s and
		// returns 13.
		while (System.currentTimeMillis() % 1000 > 400) {
			Thread.sleep(20);
		}
		return System.currentTimeMillis() / 1000;
	}

	private TimerAlarm alarmNow(boolean state) throws InterruptedException {
		thisSecond();
		Calendar now = Calendar.getInstance();
		TimerAlarm alarm = new TimerAlarm();
		alarm.Hour = now.get(Calendar.HOUR_OF_DAY);
		alarm.Minute = now.get(Calendar.MINUTE);
		alarm.Seconds = now.get(Calendar.SECOND);
		alarm.state = state;
		return alarm;
	}

	private void receive() {
		// Delivery is queued on the main looper, so idling it runs onReceive before the
		// assertions.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void preferences(String key, String value) {
		// Always stores subject 3 and appends 3 to the key, matching ExamApplication's per-subject
		// keys such as Frequency3.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("SubjectID", 3).putString(key + 3, value).commit();
	}

	@Test
	public void alarmInBackgroundRingsOpensScreenAndNotifies() throws Exception {
		inFront(false);
		TimerAlarm alarm = alarmNow(true);
		ExamApplication.listAlarm.add(alarm);
		ExamApplication.settAlarm(alarm);
		receive();

		assertTrue(ExamApplication.mediaPlayer.isPlaying());
		assertTrue(ExamApplication.mediaPlayer.isLooping());
		assertEquals(R.raw.wantiku1, shadowOf(ExamApplication.mediaPlayer).getSourceResId());
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmWelecome.class.getName(), screen.getComponent().getClassName());
		assertEquals(alarm.Minute, screen.getIntExtra("Minute", -1));
		assertTrue(screen.getBooleanExtra("State", false));
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals(AlarmWelecome.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The receiver is expected to clear the current alarm once it has fired.
		assertNull(ExamApplication.tAlarm);

		// A second alarm in the same second must release the first player (state END) before a new
		// one plays.
		MediaPlayer first = ExamApplication.mediaPlayer;
		ExamApplication.listAlarm.add(alarmNow(true));
		receive();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(ExamApplication.mediaPlayer.isPlaying());
	}

	@Test
	public void silentAlarmVibratesAndAlarmInFrontOnlyNotifies() throws Exception {
		inFront(false);
		ExamApplication.listAlarm.add(alarmNow(false));
		receive();
		assertNull(ExamApplication.mediaPlayer);
		// A silent alarm vibrates with this pattern; repeat index 0 loops it until cancelled.
		assertArrayEquals(new long[] { 300, 200, 300, 200, 200, 100 }, shadowOf(ExamApplication.mVibrator).getPattern());
		assertEquals(0, shadowOf(ExamApplication.mVibrator).getRepeat());

		// In front, even a ringing alarm only posts a notification: no player and no screen.
		inFront(true);
		shadowOf(app).clearNextStartedActivities();
		ExamApplication.listAlarm.set(0, alarmNow(true));
		receive();
		assertNull(ExamApplication.mediaPlayer);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void laterAlarmRingsOnceAndRegularAlarmWins() throws Exception {
		inFront(false);
		ExamApplication.listLaterAlarm.add(alarmNow(true));
		receive();
		assertTrue(ExamApplication.mediaPlayer.isPlaying());
		// A later alarm is removed once it has rung.
		assertTrue(ExamApplication.listLaterAlarm.isEmpty());
		assertEquals(AlarmWelecome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Nulled so the next check shows whether a new player gets created.
		ExamApplication.mediaPlayer = null;
		ExamApplication.listLaterAlarm.add(alarmNow(true));
		// Both lists match this second; the silent regular alarm decides, so the later one is
		// consumed but only vibration starts.
		ExamApplication.listAlarm.add(alarmNow(false));
		receive();
		assertTrue(ExamApplication.listLaterAlarm.isEmpty());
		assertNull(ExamApplication.mediaPlayer);
		assertTrue(shadowOf(ExamApplication.mVibrator).isVibrating());
	}

	@Test
	public void closingAlarmScreenStopsSoundAndVibration() {
		// Sound and vibration are set up by hand in the state the receiver leaves them.
		MediaPlayer player = MediaPlayer.create(app, R.raw.wantiku1);
		player.setLooping(true);
		player.start();
		ExamApplication.mediaPlayer = player;
		ExamApplication.mVibrator.vibrate(new long[] { 300, 200 }, 0);
		Intent intent = new Intent(app, AlarmWelecome.class).putExtra("Hour", 7).putExtra("Minute", 5);
		AlarmWelecome screen = Robolectric.buildActivity(AlarmWelecome.class, intent).setup().get();
		assertEquals("07:05", ((android.widget.TextView) screen.findViewById(R.id.alarm_time)).getText().toString());

		screen.findViewById(R.id.alarm_close).performClick();
		assertTrue(screen.isFinishing());
		assertFalse(player.isPlaying());
		assertNull(ExamApplication.mediaPlayer);
		assertFalse(shadowOf(ExamApplication.mVibrator).isVibrating());
	}

	@Test
	public void mockExamStartsInItsSecond() throws Exception {
		long second = thisSecond();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("SubjectID", 3).putLong("MoKaoBeginDate3", second).commit();
		receive();
		// Index 1, because index 0 is the broadcast receive sent to the receiver itself.
		Intent match = shadowOf(app).getBroadcastIntents().get(1);
		assertEquals(GlobalConsts.ACTION_MoKao_Match, match.getAction());
		assertEquals(second, ((MoKaoInfo) match.getSerializableExtra("MoKaoInfo")).BeginDate);
	}

	@Test
	public void mockExamWaitsForItsConditions() throws Exception {
		// Three chances to start the exam must all send nothing: a begin date 100 s ahead, the
		// paper already open, then the app in the background. Only the three receive broadcasts
		// remain.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("SubjectID", 3)
				.putLong("MoKaoBeginDate3", System.currentTimeMillis() / 1000 + 100).commit();
		receive();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("MoKaoBeginDate3", thisSecond()).commit();
		ExamApplication.IsInMoKaoPaper = true;
		receive();
		ExamApplication.IsInMoKaoPaper = false;
		inFront(false);
		receive();
		assertEquals(3, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void testGodReminderOnceItsFrequencyHasPassed() {
		preferences("Frequency", "1");
		// 3590000 ms is 10 s short of the 1-hour frequency, so no reminder yet.
		preferences("LastBlessTime", "" + (System.currentTimeMillis() - 3590000));
		receive();
		assertNull(shadowOf(nm).getNotification(3));
		assertEquals("1", ExamApplication.getFrequency(3));

		// Exactly 3600000 ms has passed: the reminder appears and the frequency resets to "0".
		preferences("LastBlessTime", "" + (System.currentTimeMillis() - 3600000));
		receive();
		assertEquals("0", ExamApplication.getFrequency(3));
		Notification n = shadowOf(nm).getNotification(3);
		assertEquals(TestGodActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void liveNoticeOpensLiveScreen() {
		AlarmReceiver receiver = new AlarmReceiver();
		receiver.onReceive(app, new Intent(app, AlarmReceiver.class));
		LivePlayInfo info = new LivePlayInfo();
		info.setShortSlogan("高数");
		receiver.setNotify(app, info);

		Notification n = shadowOf(nm).getNotification(2);
		// The text is the slogan plus a fixed suffix; the live screen takes its title from the
		// intent's extra.
		assertEquals("高数直播马上开始~", shadowOf(n).getContentText());
		Intent live = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("高数", Robolectric.buildActivity(PlayerLiveActivity.class, live).setup().get().getTitle());
	}
}

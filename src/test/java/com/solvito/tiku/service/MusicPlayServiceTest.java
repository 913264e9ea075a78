/*
 * Robolectric tests for MusicPlayService. Broadcasts with GlobalConsts actions and extras control
 * it, and the tests observe the MediaPlayer it creates and the broadcasts it sends back. A 10 s
 * local path and a 10 s http stream are registered, and the create listener keeps the newest
 * player for inspection. The service runs a worker thread for progress reports, so setUp waits for
 * it. tearDown destroys the service unless a test already did.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.solvito.newer.tiku.tools.GlobalConsts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String LOCAL = "/sdcard/a.mp3", STREAM = "http://localhost/a.mp3";
	private Application app;
	private ServiceController<MusicPlayService> controller;
	private MediaPlayer player;

	@Before
	public void setUp() throws InterruptedException {
		app = RuntimeEnvironment.getApplication();
		// MediaInfo(10000, 0): 10 s long, prepared without delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(10000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(10000, 0));
		// Each new player replaces the last, so player is always the most recent one.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		controller = Robolectric.buildService(MusicPlayService.class).create();
		Thread.sleep(100);	// the worker reaches its wait
	}

	@After
	public void tearDown() {
		// Null when the test destroyed the service itself.
		if (controller != null) {
			controller.destroy();
		}
	}

	private void send(String action, Intent extras) {
		// Action and extras share one intent. Idling makes the service's receiver run before this
		// returns.
		app.sendBroadcast(extras.setAction(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(String path) {
		send(GlobalConsts.ACTION_PLAY, new Intent().putExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH, path));
	}

	private void buffered(int percent) {
		// Reads by reflection the listener the service registered, and calls it the way the
		// platform does when buffering advances.
		MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		listener.onBufferingUpdate(player, percent);
	}

	private void seek(int msecond) {
		send(GlobalConsts.ACTION_SEEKTO, new Intent().putExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, msecond));
	}

	/**
	 * Returns the newest broadcast with this action, or null when there is none.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void localTrackPlaysReportsProgressAndEnds() throws InterruptedException {
		play(LOCAL);
		assertTrue(player.isPlaying());
		// Progress comes from the worker thread, so real time must pass before checking.
		Thread.sleep(300);
		assertTrue(last(GlobalConsts.ACTION_UPDATE_PROGRESS).hasExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS));

		// Eleven seconds of looper time play the 10 s track to completion, which must be reported
		// as STATE_OVER.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(GlobalConsts.STATE_OVER, last(GlobalConsts.ACTION_PLAY_STATE).getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
	}

	@Test
	public void streamStartsWhenPreparedAndReportsBuffering() {
		play(STREAM);
		assertTrue(player.isPlaying());
		Intent state = last(GlobalConsts.ACTION_PLAY_STATE);
		// A stream starts only once prepared; the service then reports PLAYING with the 10000 ms
		// duration.
		assertEquals(GlobalConsts.STATE_PLAYING, state.getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
		assertEquals(10000, state.getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0));

		buffered(30);
		// The buffering percent is passed on as secondary progress.
		assertEquals(30, last(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED).getIntExtra(GlobalConsts.EXTRA_CURRENT_SECONDARYPROGRESS, 0));
	}

	@Test
	public void secureStreamPreparesOffTheMainThread() {
		String path = "https://localhost/a.mp3";
		// A 500 ms preparation delay: the player is still PREPARING right after play and starts
		// only when the looper reaches 500 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(10000, 500));
		play(path);
		assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.isPlaying());
	}

	@Test
	public void analysisTrackStartsAtItsOffsetWithoutDurationBroadcast() {
		send(GlobalConsts.ACTION_PLAY, new Intent().putExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH, STREAM)
				.putExtra(GlobalConsts.EXTRA_FROM_ANALY, true).putExtra(GlobalConsts.EXTRA_PLAY_DURATION, 5000)
				.putExtra(GlobalConsts.EXTRA_PLAY_STARTMILLS, 2000));
		assertTrue(player.isPlaying());
		assertEquals(2000, player.getCurrentPosition());
		// Here the caller supplies the duration, so none is broadcast.
		assertFalse(last(GlobalConsts.ACTION_PLAY_STATE).hasExtra(GlobalConsts.EXTRA_PLAY_DURATION));

		// seekable: (5000 + 2000) * 50% = 3500
		buffered(50);
		// 4000 is past the 3500 limit, so the seek is ignored and the position stays at the 2000
		// offset. 3000 is inside it.
		seek(4000);
		assertEquals(2000, player.getCurrentPosition());
		seek(3000);
		assertEquals(3000, player.getCurrentPosition());
	}

	@Test
	public void destroyWhilePlayingEndsTheWorker() throws InterruptedException {
		play(LOCAL);
		// Read by its field name, workThread, so renaming the field breaks this test.
		Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
		while (worker.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}
		controller.destroy();
		controller = null;
		// Waits up to 3 s; the worker must have ended by then.
		worker.join(3000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void pauseAndResumeWhereItPaused() {
		play(LOCAL);
		// Three seconds of looper time move the player to 3000 ms. Resuming with EXTRA_NEW_MEDIA
		// false continues from there.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		send(GlobalConsts.ACTION_PAUSE, new Intent());
		assertFalse(player.isPlaying());
		send(GlobalConsts.ACTION_PLAY, new Intent().putExtra(GlobalConsts.EXTRA_NEW_MEDIA, false));
		assertTrue(player.isPlaying());
		assertEquals(3000, player.getCurrentPosition());
	}

	@Test
	public void emptyNewTrackEndsThePause() {
		play(LOCAL);
		send(GlobalConsts.ACTION_PAUSE, new Intent());
		// An empty new path while paused leaves the player reset to IDLE, and the resume that
		// follows does not start it.
		play("");
		send(GlobalConsts.ACTION_PLAY, new Intent().putExtra(GlobalConsts.EXTRA_NEW_MEDIA, false));
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
	}

	@Test
	public void seekWithinLengthOrBufferedShareAndResume() {
		play(LOCAL);
		send(GlobalConsts.ACTION_PAUSE, new Intent());
		// 10000, the full length, and -1 are both rejected, so the paused player stays stopped.
		// 9000 is inside the range, so it seeks and resumes.
		seek(10000);
		seek(-1);
		assertFalse(player.isPlaying());
		seek(9000);
		assertEquals(9000, player.getCurrentPosition());
		assertTrue(player.isPlaying());

		play(STREAM);
		// A stream may seek only within its buffered share: 30% of 10000 is 3000. A seek to 3000
		// is rejected and one to 2900 is accepted.
		buffered(30);
		seek(3000);
		assertEquals(0, player.getCurrentPosition());
		seek(2900);
		assertEquals(2900, player.getCurrentPosition());
	}

	@Test
	public void seekInLongStreamDoesNotOverflow() {
		String path = "http://localhost/long.mp3";
		// Duration times percent, 30000000 × 100 = 3000000000, is past Integer.MAX_VALUE
		// (2147483647). The 20000000 seek only lands if that limit is not computed in int.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(30000000, 0));
		play(path);
		buffered(100);
		seek(20000000);
		assertEquals(20000000, player.getCurrentPosition());
	}

	@Test
	public void stopAndStopService() {
		play(LOCAL);
		send(GlobalConsts.ACTION_STOP, new Intent());
		// STOP leaves the player STOPPED, and STOP_SERVICE makes the service stop itself.
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
		send(GlobalConsts.ACTION_STOP_SERVICE, new Intent());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}
}

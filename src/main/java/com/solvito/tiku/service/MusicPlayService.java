/*
 * Plays one audio source at a time with a MediaPlayer, driven entirely by broadcast commands:
 * play, pause, stop, seek and stop-service. A network path is prepared asynchronously and starts
 * in onPrepared. A local path starts at once. Buffering updates record a percent that seekTo uses
 * to reject targets beyond the buffered range. A worker thread broadcasts the playback position
 * once a second while audio plays. Otherwise it waits on its own monitor, which play, seekTo,
 * onPrepared and onDestroy notify. In the "analy" mode the caller supplies the duration and a
 * start offset, and the prepared audio is first moved to that offset.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.IBinder;

import com.solvito.newer.tiku.tools.GlobalConsts;

public class MusicPlayService extends Service {
	private MediaPlayer player;
	/**
	 * While true, the worker thread keeps running; onDestroy clears it to end the thread.
	 */
	private	boolean		isLooper;
	private Thread		workThread;
	private InnerReceiver receiver;
	/**
	 * When false, position broadcasts stop even during playback.
	 */
	private	boolean		needUpdate;
	private boolean		isPause;
	/**
	 * Buffered share of the source as reported by onBufferingUpdate, 0 to 100; play resets it to 0
	 * for each new source.
	 */
	private	int			currentPrecent = 0;
	private	String		currentPath = "";
	/**
	 * Length in milliseconds, taken from the player after preparation or, in analy mode, from the
	 * play request.
	 */
	private	int			totalDuration = 0;
	private	boolean		isFromAnaly = false;
	private	int			startMills = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * With isNewMusic false after a pause, playback resumes from the same position. Every other
	 * case rebuilds the player from currentPath.
	 */
	public void play(boolean isNewMusic) {
		if(isPause && !isNewMusic) {	//继续播放
			player.start();
		}else {
			try {
				// Also needed after stop(), because a stopped MediaPlayer must be prepared again
				// before it can start.
				player.reset();
				// With an empty path the player is only reset and nothing plays.
				if(!currentPath.equals("")) {
					currentPrecent = 0;
					player.setDataSource(currentPath);
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// Network paths ("http:" or "https:") prepare asynchronously and start in
					// onPrepared. Local files prepare synchronously and start at once.
					if(currentPath.contains("http:") || currentPath.contains("https:"))	//网络音频
						player.prepareAsync();
					else{
						player.prepare();
						player.start();
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		isPause = false;
		
		// Wakes the worker so position broadcasts resume once the player is playing.
		synchronized(workThread) {
			try {
				workThread.notify();
				
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void pause() {
		// Pausing when nothing plays leaves isPause false, so a later play request still rebuilds
		// the player.
		if(player.isPlaying()) {
			player.pause();		//暂停
			isPause = true;
		}
	}
	
	public void stop() {
		player.stop();		//停止
		isPause = false;
	}
	
	public void seekTo(int msecond) {
		// The seek limit is the buffered share of the total length. With 200000 ms at 30%
		// buffered, targets below 60000 ms are accepted. The product is taken in long so that
		// long durations do not overflow.
		int ableTimeMills = (int) ((long) this.totalDuration * this.currentPrecent / 100);
		int totalTimeMills = this.totalDuration;
		// In analy mode the start offset counts toward the seekable range: with duration 100000
		// ms, offset 20000 ms and 50% buffered, targets below 60000 ms out of 120000 ms are
		// accepted.
		if(this.isFromAnaly) {
			ableTimeMills = (int) ((long) (this.totalDuration + this.startMills) * this.currentPrecent / 100);
			totalTimeMills = this.totalDuration + this.startMills;
		}
		
		if(!this.currentPath.contains("http")) {	//不是网络路径
			ableTimeMills = totalTimeMills;
		}
		
		// Out-of-range targets, including any past the buffered part, are dropped without a
		// message.
		if(msecond < 0 || msecond >= totalTimeMills || msecond >= ableTimeMills)
			return;
		player.seekTo(msecond);		//跳至指定位置
		
		// A successful seek also ends a pause and wakes the worker.
		if(isPause) {
			player.start();
			isPause = false;
			synchronized(workThread) {
				try {
					workThread.notify();
					
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent(GlobalConsts.ACTION_PLAY_STATE);
				intent.putExtra(GlobalConsts.EXTRA_PLAY_STATE, GlobalConsts.STATE_OVER);
				sendBroadcast(intent);
			}
		});
		player.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch(what) {
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					break;
				}
				// Returning false makes MediaPlayer call the completion listener next, so an error
				// also broadcasts STATE_OVER.
				return false;
			}
		});
		player.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// In analy mode totalDuration stays as given by the request, and playback starts
				// from startMills.
				if(isFromAnaly) {
					player.seekTo(startMills);
				}else {
					totalDuration = player.getDuration();
				}
				player.start();		//准备OK，开始播放
				synchronized(workThread) {
					try {
						workThread.notify();
						
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				Intent intent = new Intent(GlobalConsts.ACTION_PLAY_STATE);
				intent.putExtra(GlobalConsts.EXTRA_PLAY_STATE, GlobalConsts.STATE_PLAYING);
				if(!isFromAnaly) {
					// The duration goes out only when measured from the player; analy callers
					// already supplied it.
					intent.putExtra(GlobalConsts.EXTRA_PLAY_DURATION, totalDuration);
				}
				sendBroadcast(intent);
			}
		});
		player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				currentPrecent = percent;
				Intent intent = new Intent(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED);
				intent.putExtra(GlobalConsts.EXTRA_CURRENT_SECONDARYPROGRESS, percent);
				sendBroadcast(intent);
			}
		});
		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			@Override
			public void run() {
				while(isLooper) {
					// When playback stops or pauses, the loop exits and the thread waits until
					// play, seek, prepare or destroy notifies it. The state is checked again under
					// the lock that notify takes, so a notify sent before the wait is not lost.
					while(needUpdate && player.isPlaying()) {		//需要暂停更新进度，则退出循环
						Intent intent = new Intent(GlobalConsts.ACTION_UPDATE_PROGRESS);
						intent.putExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, player.getCurrentPosition());
						sendBroadcast(intent);
						try {
							Thread.sleep(1000);
						}catch(InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Inside the anonymous Thread, this is workThread itself, the same monitor the
					// notifying methods lock.
					synchronized(this) {
						try {
							if(isLooper && !(needUpdate && player.isPlaying()))
								wait();		//停止，等待
							
						}catch(InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(GlobalConsts.ACTION_PAUSE);
		filter.addAction(GlobalConsts.ACTION_STOP);
		filter.addAction(GlobalConsts.ACTION_PLAY);
		filter.addAction(GlobalConsts.ACTION_SEEKTO);
		filter.addAction(GlobalConsts.ACTION_STOP_SERVICE);
		filter.addAction(GlobalConsts.ACTION_ACTIVITY_STARTED);
		filter.addAction(GlobalConsts.ACTION_ACTIVITY_STOP);
		registerReceiver(receiver, filter,"com.solvito.custom.permission",null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flags are cleared before notify, so the woken worker sees isLooper false and leaves
		// its loop instead of waiting again.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized(workThread) {
			try {
				workThread.notify();
				
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	}
	
	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(GlobalConsts.ACTION_PLAY.equals(action)) {		//播放音乐
				// A play request without the extra counts as new media.
				boolean isNewMusic = intent.getBooleanExtra(GlobalConsts.EXTRA_NEW_MEDIA, true);
				if(isNewMusic) {
					player.reset();
				}
				if(isNewMusic) {
					currentPath = intent.getStringExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH);
					// If the new request is not in analy mode, totalDuration and startMills keep
					// the earlier values until onPrepared measures the duration.
					isFromAnaly = intent.getBooleanExtra(GlobalConsts.EXTRA_FROM_ANALY, false);
					if(isFromAnaly) {
						totalDuration = intent.getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0);
						startMills = intent.getIntExtra(GlobalConsts.EXTRA_PLAY_STARTMILLS, 0);
					}
				}
				play(isNewMusic);
			}else if(GlobalConsts.ACTION_PAUSE.equals(action)) {	//暂停音乐
				pause();
			}else if(GlobalConsts.ACTION_STOP.equals(action)) {	//停止音乐
				stop();
			}else if(GlobalConsts.ACTION_SEEKTO.equals(action)) {
				int currentProgress = intent.getIntExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, 0);
				seekTo(currentProgress);
			}else if(GlobalConsts.ACTION_STOP_SERVICE.equals(action)) {	//停止服务
				// Stops position broadcasts before the service is stopped.
				needUpdate = false;
				stopSelf();
			}
		}
		
	}

}

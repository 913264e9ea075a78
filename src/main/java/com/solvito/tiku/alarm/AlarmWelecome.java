/*
 * Alarm screen. onCreate shows the Hour and Minute extras zero-padded: 7 and 5 become 07:05, and
 * missing extras show 00:00. The close button calls finish, which stops and releases the shared
 * looping player and cancels the vibrator before the activity ends.
 */
package com.solvito.tiku.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.wantiku.R;

/**
 * 闹钟响起时的界面: shows the alarm's time. Closing it stops the looping sound and the vibration
 * that AlarmReceiver started.
 */
public class AlarmWelecome extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_welecome);
		int hour = getIntent().getIntExtra("Hour", 0);
		int minute = getIntent().getIntExtra("Minute", 0);
		((TextView) findViewById(R.id.alarm_time)).setText(String.format("%02d:%02d", hour, minute));
		findViewById(R.id.alarm_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Overriding finish, not just the click handler, makes every finish call on this screen stop
	 * sound and vibration. Nulling the field means a second finish skips the player instead of
	 * releasing it again.
	 */
	@Override
	public void finish() {
		// 关闭铃声和振动
		if (ExamApplication.mediaPlayer != null) {
			ExamApplication.mediaPlayer.stop();
			ExamApplication.mediaPlayer.release();
			ExamApplication.mediaPlayer = null;
		}
		ExamApplication.mVibrator.cancel();
		super.finish();
	}
}

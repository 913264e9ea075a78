package com.solvito.newer.tiku.live_activity;

import android.app.Activity;
import android.os.Bundle;

import com.solvito.tiku.live.LivePlayInfo;

/**
 * Live-class screen of the larger app, opened by the live notice with the "liveinfo" extra.
 */
public class PlayerLiveActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LivePlayInfo info = (LivePlayInfo) getIntent().getSerializableExtra("liveinfo");
		setTitle(info.getShortSlogan());
	}
}

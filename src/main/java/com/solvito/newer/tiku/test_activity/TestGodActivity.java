package com.solvito.newer.tiku.test_activity;

import android.app.Activity;

/**
 * 拜考神 screen of the larger app, opened by the reminder notification.
 */
public class TestGodActivity extends Activity {
}

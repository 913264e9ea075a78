/*
 * SQLite helper for tiku.db at schema version 1, with one table, livevod, keyed by vodId.
 * queryByVodId reads one row into a LiveVod. UpdateVodId overwrites status and localPath of a row
 * that already exists.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * The app's database. Table livevod holds the live-class recordings: vod id, download status and
 * local path.
 */
public class DatabaseUtil extends SQLiteOpenHelper {

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE livevod (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
	}

	/**
	 * Empty, so a version change keeps the existing schema and data.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * @return 该视频的记录，没有时为null
	 */
	public LiveVod queryByVodId(String vodId) {
		Cursor cursor = getReadableDatabase().query("livevod", null, "vodId = ?",
				new String[] { vodId }, null, null, null);
		LiveVod vod = null;
		// vodId is the primary key, so at most one row matches; no match leaves vod null.
		if (cursor.moveToFirst()) {
			vod = new LiveVod();
			vod.vodId = vodId;
			vod.status = cursor.getString(cursor.getColumnIndex("status"));
			vod.localPath = cursor.getString(cursor.getColumnIndex("localPath"));
		}
		cursor.close();
		return vod;
	}

	/** 更新状态和本地路径 */
	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		// Inserts nothing when no row has this vodId, so the row must exist beforehand. The vodId
		// field of vod is ignored; only the parameter selects the row.
		getWritableDatabase().update("livevod", values, "vodId = ?", new String[] { vodId });
	}
}

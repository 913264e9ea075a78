package com.solvito.tiku.json;

/**
 * A live-class recording as kept in the local database.
 */
public class LiveVod {
	public String vodId;
	public String status;
	public String localPath;
}

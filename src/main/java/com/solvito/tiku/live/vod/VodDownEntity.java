package com.solvito.tiku.live.vod;

import java.io.Serializable;

/**
 * A download as the UI gets it in the vod.notifyWTKlist broadcast.
 */
public class VodDownEntity implements Serializable {
	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}

package com.gensee.download;

/**
 * Stand-in for the Gensee SDK's download entry, which no registry here serves. Subject and nick
 * name are the recording's file name; the length is its size in bytes.
 */
public class VodDownLoadEntity {
	private final String downLoadId;
	private final String name;
	private final long nLength;
	volatile int nStatus;
	volatile int nPercent;

	VodDownLoadEntity(String downLoadId, String name, long nLength) {
		this.downLoadId = downLoadId;
		this.name = name;
		this.nLength = nLength;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public String getVodSubject() {
		return name;
	}

	public String getNickName() {
		return name;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}
}

package com.gensee.download;

/**
 * Stand-in for the Gensee SDK's download states, which no registry here serves.
 */
public enum VodDownLoadStatus {
	/** 已取出，准备下载 */
	BEGIN(1),
	/** 下载中 */
	START(2),
	/** 等待下载 */
	WAIT(3),
	/** 被服务器拒绝; the stand-in has no server, so it never sets it */
	DENY(4),
	FINISH(5),
	STOP(6),
	FAILED(7);

	private final int status;

	VodDownLoadStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}

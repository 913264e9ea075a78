package com.solvito.tiku.info;

import java.io.Serializable;

/**
 * A subject's mock exam.
 */
public class MoKaoInfo implements Serializable {
	/** 开始时间，秒 */
	public long BeginDate;
}

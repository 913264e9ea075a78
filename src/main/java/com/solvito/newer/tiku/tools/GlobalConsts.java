/*
 * Collects constants that components pass to each other: string keys for Intent extras, integer
 * codes for playback states and modes, and action strings for broadcasts and service commands.
 * Nothing here holds state. AlarmReceiver, for example, sends ACTION_MoKao_Match and ACTION_LIVE
 * as broadcast actions.
 */
package com.solvito.newer.tiku.tools;

/**
 * Only static final fields, so the class is used by name and never needs an instance.
 */
public class GlobalConsts {


	/**
	 * Extra keys: a sender and its receiver must use the same key string, so changing a value
	 * breaks any code that still uses the old literal. These are compile-time constants, so
	 * classes compiled against an old value keep it until they are recompiled.
	 */
	public final static String EXTRA_FROM_ANALY = "fromanaly";
	public final static String EXTRA_NEW_MEDIA = "newmedia";
	public final static String EXTRA_NEW_MEDIAPATH = "newmediapath";
	public final static String EXTRA_PLAY_STATE = "playState";
	/** 当前播放的进度 */
	public final static String EXTRA_CURRENT_PROGRESS = "currentProgress";
	public final static String EXTRA_PLAY_STARTMILLS = "playstartmills";
	public final static String EXTRA_PLAY_DURATION = "playduration";
	public final static String EXTRA_PLAY_MODE = "playMode";

	public final static String EXTRA_CURRENT_SECONDARYPROGRESS = "secondaryProgress";

	/** 在播放中 */
	public final static int STATE_PLAYING = 1;
	/** 播放暂停 */
	public final static int STATE_PAUSE = 2;
	/** 其余的状态 */
	public final static int STATE_OTHERS = 3;
	/** 播放结束 */
	public final static int STATE_OVER = 4;

	/** 顺序播放 */
	public final static int PLAY_MODE_LOOP = 0;
	/** 随机播放 */
	public final static int PLAY_MODE_RAND = 1;
	/** 单曲循环 **/
	public final static int PLAY_MODE_single = 2;

	/** 当前音乐改变的action */
	public final static String ACTION_CURRENT_MUSIC_CHANGED = "com.solvito.wantiku.tiku.action.CURRENT_MUSIC_CHANGED";

	/** 发送给service的播放动作，状态变为播放 */
	public final static String ACTION_PLAY = "com.solvito.wantiku.tiku.action.PLAY";
	/** 发送给service的暂停动作 */
	public final static String ACTION_PAUSE = "com.solvito.wantiku.tiku.action.PAUSE";
	/** 发送给service跳到指定进度的action */
	public final static String ACTION_SEEKTO = "com.solvito.wantiku.tiku.action.SEEKTO";
	/** 发送给service的停止动作，状态变为停止状态 */
	public final static String ACTION_STOP = "com.solvito.wantiku.tiku.action.STOP";
	/** 更新播放进度的action */
	public final static String ACTION_UPDATE_PROGRESS = "com.solvito.wantiku.tiku.action.PLAY_UPDATE_PROGRESS";
	/** 更新播放状态的action */
	public final static String ACTION_PLAY_STATE = "com.solvito.wantiku.tiku.action.PLAY_STATE";
	/** 退出应用停止服务 */
	public final static String ACTION_STOP_SERVICE = "com.solvito.wantiku.tiku.action.PLAY_STOP_SERVICE";

	/**
	 * Every action string from here on shares the prefix com.solvito.wantiku.tiku. and is matched
	 * exactly against intent filters. A broadcast whose action no receiver registers for simply
	 * reaches nobody, with no error.
	 */
	public final static String ACTION_ACTIVITY_STARTED = "com.solvito.wantiku.tiku.action.ACTIVITY_STARTED";
	/** Activity结束销毁时发送的广播Action */
	public final static String ACTION_ACTIVITY_STOP = "com.solvito.wantiku.tiku.action.ACTIVITY_STOP";

	public static final String ACTION_LIVE_NOTIFYLIST_SERVICE = "com.solvito.wantiku.tiku.live.vod.notifylist.service";
	public static final String ACTION_LIVE_NOTIFYLIST = "com.solvito.wantiku.tiku.live.vod.notifyWTKlist";

	/** 模考比赛开始的广播Action */
	public final static String ACTION_MoKao_Match = "com.solvito.wantiku.tiku.MoKao_Match";

	/** 跳转到直播列表 */
	public final static String ACTION_LIVE = "com.solvito.wantiku.tiku.live.live";
	/** 添加直播 */
	public final static String ACTION_LIVE_ADD = "com.solvito.wantiku.tiku.live.vod.add";
	/** 直播开始通知跳转到直播广播action */
	public final static String ACTION_LIVE_BEGIN = "com.solvito.wantiku.tiku.live.vod.begin";
	public final static String ACTION_LIVE_STOP = "com.solvito.wantiku.tiku.live.vod.stop";
	public final static String ACTION_LIVE_DELETE = "com.solvito.wantiku.tiku.live.vod.delete";
	
	public final static String ACTION_CHAPTER_NOTIFYLIST  = "com.solvito.wantiku.tiku.chapter.folder.notifyKJlist";
	
	
}

/*
 * Keeps a queue of recorded-video downloads running through the VodDownLoader and mirrors each
 * download's progress into the local database. When created, the service restarts downloads left
 * in a started, begun, waiting or denied state. It then takes add, delete, begin, stop and refresh
 * requests as broadcasts. The downloader reports back through the OnDownloadListener callbacks.
 * Each callback writes the new status of the matching LiveVod record, then calls notifyData.
 * notifyData broadcasts a snapshot of the whole download list, so listeners always receive the
 * full list and never a single changed item.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements
		VodDownLoader.OnDownloadListener {

	private final static String TAG = "DownloadService";
	// 当前准备下载的视频
	private String currentVodId;
	// 下载器
	private VodDownLoader mVodDownLoader;

	/**
	 * Passed as the duration argument of every Toast shown by download.
	 */
	private static final int DURTIME = 2000;

	private LiveReceiver receiver;
	private IntentFilter filter;
	
	private DatabaseUtil baseUtil;
	/**
	 * Static, so the counter is shared by every instance in the process and keeps counting across
	 * service restarts; each list broadcast takes the current value and then increments it.
	 */
	private static int index = 0;

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		baseUtil = new DatabaseUtil(this);
		ChatResource.initChatResource(this);
		// 初始化下载器
		mVodDownLoader = VodDownLoader.instance(this, this, null);

		// 自动后续自动下载
		mVodDownLoader.setAutoDownloadNext(true);
		// 获取列表
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		// Downloads in START, BEGIN, WAIT or DENY state are passed to download again, so
		// interrupted transfers resume when the service starts; entries in any other state are
		// left as they are.
		for (int i = 0; i < downloadList.size(); i++) {

			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START
					.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			} else if (downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN
					.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			} else if (downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT
					.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			} else if (downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY
					.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}

		}

		receiver = new LiveReceiver();
		filter = new IntentFilter();

		filter.addAction(GlobalConsts.ACTION_LIVE_ADD);// 添加新的下载项
		filter.addAction(GlobalConsts.ACTION_LIVE_DELETE);
		filter.addAction(GlobalConsts.ACTION_LIVE_BEGIN);
		filter.addAction(GlobalConsts.ACTION_LIVE_STOP);
		filter.addAction(GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE);

		// Only senders holding this permission reach the receiver, so requests from other apps
		// without it are ignored.
		registerReceiver(receiver, filter, "com.solvito.custom.permission", null);

	}

	@Override
	public void onDLFinish(String downLoadId, String localPath) {

		// The downloader id is also the key of the LiveVod record, so each callback reads the
		// record, changes its fields and writes it back under the same id.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + VodDownLoadStatus.FINISH.getStatus();
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);

		// The tag changes nothing in the broadcast; the value 5 only adds extra logging of the
		// list inside notifyData.
		notifyData(5);

		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status
				+ ", localPath= " + localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int percent) {
		// The percent argument is not used here, because the list snapshot already carries each
		// entry's nPercent from the downloader.
		notifyData(6);

	}

	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		this.currentVodId = downLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// Stores the literal "100" as the status, not a VodDownLoadStatus code.
		vodBean.status = "100";
		baseUtil.UpdateVodId(vodBean, downLoadId);

		notifyData(7);

	}

	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);

		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = ""+VodDownLoadStatus.START.getStatus();
		baseUtil.UpdateVodId(vodBean, downLoadId);

		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {

		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// When the stored status is empty, the record is not written and no broadcast is sent.
		if (!"".equals(vodBean.status)) {
			vodBean.status = "" + VodDownLoadStatus.STOP.getStatus();
			baseUtil.UpdateVodId(vodBean, downLoadId);

			notifyData(9);
		}
	}

	@Override
	public void onDLError(String downLoadId, int errorCode) {

		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + VodDownLoadStatus.FAILED.getStatus();
		baseUtil.UpdateVodId(vodBean, downLoadId);
		
		notifyData(10);
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered before the downloader is released and set to null, because
		// every receiver branch calls mVodDownLoader.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	protected class LiveReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: " + action);
			if (GlobalConsts.ACTION_LIVE_ADD.equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				// Requests carry the id in the "vodId" extra; delete instead takes a string list
				// in "vodlist".
				download(vodId);
			} else if (GlobalConsts.ACTION_LIVE_DELETE.equals(action)) {
				mVodDownLoader.delete(intent
						.getStringArrayListExtra("vodlist"));

				// Every request, refresh included, ends with a list broadcast, so the UI sees the
				// result without waiting for a downloader callback.
				notifyData(1);

			} else if (GlobalConsts.ACTION_LIVE_BEGIN.equals(action)) {
				mVodDownLoader.download(intent.getStringExtra("vodId"));

				notifyData(2);
			} else if (GlobalConsts.ACTION_LIVE_STOP.equals(action)) {
				mVodDownLoader.stop(intent.getStringExtra("vodId"));

				notifyData(3);

			} else if (GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE.equals(action)) {

				notifyData(4);
			}

		}

	};

	// 下载指定的视频
	private void download(String vodId) {

		// Turned back on before each new download, so finishing this item moves the queue on to
		// the next one.
		mVodDownLoader.setAutoDownloadNext(true);
		synchronized (this) {
			int ret = mVodDownLoader.download(vodId);

			// Each listed return code shows its own message; any other code, success included,
			// shows nothing.
			switch (ret) {
			case 5:
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			case 4:
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			case 3:
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			case 1:
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			case 6:
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			default:
				break;
			}
		}
		return;
	}

	
	private void notifyData(int tag) {
		// Copies five fields of each downloader entry into VodDownEntity objects. The broadcast
		// then carries plain values rather than the library's entities.
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		if (tag == 5) {
			Log.v("LiveLoad", "downloadList : " + downloadList.size());

			for (int i = 0; i < downloadList.size(); i++) {
				Log.e("LiveLoadDownload", "downloadList : "
						+ downloadList.get(i).getNickName());
			}
		}

		for (int i = 0; i < downloadList.size(); i++) {

			VodDownEntity entity = new VodDownEntity();
			Log.e("LiveLoadDownload", "downloadList : "
					+ downloadList.get(i).getNickName());
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();
			downlist.add(entity);
		}

		Intent intent = new Intent(GlobalConsts.ACTION_LIVE_NOTIFYLIST);
		// The ArrayList is Serializable, so the cast lets the whole list travel as one extra.
		intent.putExtra("vodentity", (Serializable) downlist);
		// flag is always 0 here; index lets receivers tell successive broadcasts apart.
		intent.putExtra("flag", 0);
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}

}

package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Gensee SDK's recording downloader, which no registry here serves and whose
 * server can't be had. Recording <id> is the file <id> in the folder named by the system property
 * gensee.vod.source. It is copied into the local folder on a worker thread, one download at a
 * time, and each step is reported to the listener on the main thread. The process has one
 * downloader, and its entries outlive a release.
 */
public class VodDownLoader {
	public static final String SOURCE = "gensee.vod.source";

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int percent);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int errorCode);
	}

	private static final int ON_PREPARE = 0, ON_START = 1, ON_POSITION = 2, ON_FINISH = 3,
			ON_STOP = 4, ON_ERROR = 5;

	private static VodDownLoader downLoader;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<VodDownLoadEntity> entities = new ArrayList<VodDownLoadEntity>();
	// 等待或正在下载的id，按顺序
	private final List<String> queue = new ArrayList<String>();
	private volatile OnDownloadListener listener;
	private volatile File localDir;
	private boolean autoDownloadNext;
	private Thread worker;

	/**
	 * @param localDir 本地下载目录，null时为应用的files/vod
	 */
	public static synchronized VodDownLoader instance(Context context,
			OnDownloadListener listener, String localDir) {
		if (downLoader == null) {
			downLoader = new VodDownLoader();
		}
		downLoader.listener = listener;
		downLoader.localDir = localDir != null ? new File(localDir) : new File(
				context.getFilesDir(), "vod");
		return downLoader;
	}

	public synchronized void setAutoDownloadNext(boolean autoDownloadNext) {
		this.autoDownloadNext = autoDownloadNext;
	}

	/**
	 * @return 0 已加入下载队列；5 id为空；6 没有设置下载来源；4 目标不存在；3 本地目录无法创建；1 已在下载队列中
	 */
	public synchronized int download(String id) {
		if (id == null || id.length() == 0) {
			return 5;
		}
		String source = System.getProperty(SOURCE);
		if (source == null) {
			return 6;
		}
		File file = new File(source, id);
		if (!file.isFile()) {
			return 4;
		}
		if (!localDir.isDirectory() && !localDir.mkdirs()) {
			return 3;
		}
		if (queue.contains(id)) {
			return 1;
		}
		VodDownLoadEntity entity = find(id);
		if (entity == null) {
			entity = new VodDownLoadEntity(id, file.getName(), file.length());
			entities.add(entity);
		}
		entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
		entity.nPercent = 0;
		queue.add(id);
		next();
		return 0;
	}

	public synchronized void stop(String id) {
		if (queue.remove(id)) {
			find(id).nStatus = VodDownLoadStatus.STOP.getStatus();
			report(ON_STOP, id, 0, null);
		}
	}

	/** Stops the downloads and removes their entries and local files. */
	public synchronized void delete(List<String> ids) {
		for (String id : ids) {
			queue.remove(id);
			entities.remove(find(id));
			new File(localDir, id).delete();
		}
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<VodDownLoadEntity>(entities);
	}

	/** Ends the worker and reports nothing more; unfinished entries keep their status. */
	public synchronized void release() {
		worker = null;
		queue.clear();
		listener = null;
	}

	private VodDownLoadEntity find(String id) {
		for (VodDownLoadEntity entity : entities) {
			if (entity.getDownLoadId().equals(id)) {
				return entity;
			}
		}
		return null;
	}

	private void next() {
		if (worker != null || queue.isEmpty()) {
			return;
		}
		final VodDownLoadEntity entity = find(queue.get(0));
		final File source = new File(System.getProperty(SOURCE), entity.getDownLoadId());
		final File local = new File(localDir, entity.getDownLoadId());
		worker = new Thread() {
			@Override
			public void run() {
				copy(entity, source, local);
			}
		};
		worker.start();
	}

	private void copy(VodDownLoadEntity entity, File source, File local) {
		String id = entity.getDownLoadId();
		File part = null;
		try {
			if (!step(entity, VodDownLoadStatus.BEGIN, ON_PREPARE, 0, null)) {
				return;
			}
			// A file of its own, so that a stopped download never meets the next one's
			part = File.createTempFile(id, ".part", local.getParentFile());
			try (InputStream in = new FileInputStream(source);
					OutputStream out = new FileOutputStream(part)) {
				if (!step(entity, VodDownLoadStatus.START, ON_START, 0, null)) {
					return;
				}
				byte[] buffer = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
					done += n;
					int percent = (int) (done * 100 / Math.max(done, entity.getnLength()));
					boolean changed = percent != entity.nPercent;
					entity.nPercent = percent;
					if (!step(entity, VodDownLoadStatus.START, changed ? ON_POSITION : -1, percent, null)) {
						return;
					}
				}
			}
			synchronized (this) {
				if (goesOn(id) && !part.renameTo(local)) {
					throw new IOException("cannot move " + part + " to " + local);
				}
				step(entity, VodDownLoadStatus.FINISH, ON_FINISH, 0, local.getPath());
			}
		} catch (IOException e) {
			step(entity, VodDownLoadStatus.FAILED, ON_ERROR, 1, null);
		} finally {
			if (part != null) {
				part.delete();
			}
			ended();
		}
	}

	private boolean goesOn(String id) {
		return worker == Thread.currentThread() && queue.contains(id);
	}

	/**
	 * Sets the status and reports the step, unless the download was stopped, deleted or released
	 * meanwhile. A finished or failed download leaves the queue.
	 */
	private synchronized boolean step(VodDownLoadEntity entity, VodDownLoadStatus status,
			int what, int arg, String path) {
		String id = entity.getDownLoadId();
		if (!goesOn(id)) {
			return false;
		}
		entity.nStatus = status.getStatus();
		if (status == VodDownLoadStatus.FINISH || status == VodDownLoadStatus.FAILED) {
			queue.remove(id);
		}
		report(what, id, arg, path);
		return true;
	}

	private synchronized void ended() {
		if (worker == Thread.currentThread()) {
			worker = null;
			if (autoDownloadNext) {
				next();
			}
		}
	}

	private void report(final int what, final String id, final int arg, final String path) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				OnDownloadListener l = listener;
				if (l == null) {
					return;
				}
				switch (what) {
				case ON_PREPARE:
					l.onDLPrepare(id);
					break;
				case ON_START:
					l.onDLStart(id);
					break;
				case ON_POSITION:
					l.onDLPosition(id, arg);
					break;
				case ON_FINISH:
					l.onDLFinish(id, path);
					break;
				case ON_STOP:
					l.onDLStop(id);
					break;
				case ON_ERROR:
					l.onDLError(id, arg);
					break;
				}
			}
		});
	}
}

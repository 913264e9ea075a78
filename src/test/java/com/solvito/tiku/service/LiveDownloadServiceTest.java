/*
 * Robolectric tests for LiveDownloadService. Broadcasts carrying a vodId drive it, and it reports
 * through ACTION_LIVE_NOTIFYLIST broadcasts and the livevod table. Recordings are files in a
 * temporary folder named by the gensee.vod.source property. VodDownLoader copies them on a worker
 * thread, so waitFor polls the database while idling the main looper to let reports through.
 * Holding the downloader's lock blocks the worker's synchronized steps, which lets a test queue,
 * stop, delete or destroy before any copying happens.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	@Rule
	public TemporaryFolder source = new TemporaryFolder();
	private Application app;
	private DatabaseUtil db;
	private VodDownLoader loader;
	private ServiceController<LiveDownloadService> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		System.setProperty(VodDownLoader.SOURCE, source.getRoot().getPath());
		db = new DatabaseUtil(app);
		// The downloader is one per process; the tests keep it only to hold its lock.
		loader = VodDownLoader.instance(app, null, null);
		controller = Robolectric.buildService(LiveDownloadService.class).create();
	}

	/** A recording in the source and its row, as the larger app keeps it. */
	private byte[] recording(String id, String status) throws Exception {
		// 50000 bytes filled with a byte taken from the id's hash, so the content differs between
		// ids. The row starts with the given status and no localPath.
		byte[] data = new byte[50000];
		Arrays.fill(data, (byte) id.hashCode());
		Files.write(new File(source.getRoot(), id).toPath(), data);
		db.getWritableDatabase().execSQL("INSERT INTO livevod (vodId, status) VALUES (?, ?)", new Object[] { id, status });
		return data;
	}

	private void send(String action, String vodId) {
		app.sendBroadcast(new Intent(action).putExtra("vodId", vodId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private LiveVod waitFor(String id, VodDownLoadStatus status) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 s. It compares the stored text with the enum's
		// number: FINISH is 5, so it waits for "5". It returns the row even if the wait ran out.
		for (int i = 0; i < 500 && !("" + status.getStatus()).equals(db.queryByVodId(id).status); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return db.queryByVodId(id);
	}

	private List<Intent> lists() {
		List<Intent> lists = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (GlobalConsts.ACTION_LIVE_NOTIFYLIST.equals(intent.getAction())) {
				lists.add(intent);
			}
		}
		return lists;
	}

	private VodDownEntity entry(Intent list, String id) {
		// Returns the entry with this id from the list's vodentity extra, or null when it is
		// absent.
		for (VodDownEntity entity : (List<VodDownEntity>) list.getSerializableExtra("vodentity")) {
			if (entity.getDownloadId.equals(id)) {
				return entity;
			}
		}
		return null;
	}

	@Test
	public void addDownloadsAndBroadcastsEachStep() throws Exception {
		byte[] data = recording("r11", "0");
		send(GlobalConsts.ACTION_LIVE_ADD, "r11");
		LiveVod vod = waitFor("r11", VodDownLoadStatus.FINISH);
		assertArrayEquals(data, Files.readAllBytes(new File(vod.localPath).toPath()));

		List<Intent> lists = lists();
		// At least four list broadcasts over one download. After the first, each must carry flag 0
		// and an index above the one before.
		assertTrue(lists.size() >= 4);
		for (int i = 1; i < lists.size(); i++) {
			assertEquals(0, lists.get(i).getIntExtra("flag", -1));
			assertTrue(lists.get(i).getIntExtra("index", 0) > lists.get(i - 1).getIntExtra("index", 0));
		}
		VodDownEntity entity = entry(lists.get(lists.size() - 1), "r11");
		// The last list shows the whole 50000-byte file at 100 percent.
		assertEquals(100, entity.getnPercent);
		assertEquals(50000, entity.getnLength);
	}

	@Test
	public void unreadableRecordingFails() throws Exception {
		recording("r11f", "0");
		// The lock keeps the worker from its first step until the source is deleted. Opening the
		// source then fails, and the status becomes FAILED, 7.
		synchronized (loader) {
			send(GlobalConsts.ACTION_LIVE_ADD, "r11f");
			new File(source.getRoot(), "r11f").delete();
		}
		assertEquals("" + VodDownLoadStatus.FAILED.getStatus(), waitFor("r11f", VodDownLoadStatus.FAILED).status);
	}

	@Test
	public void badAddsShowTheirToast() throws Exception {
		// Each bad add maps to a downloader result: an empty id, a missing source file, an id
		// already queued, and no source property.
		send(GlobalConsts.ACTION_LIVE_ADD, "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		send(GlobalConsts.ACTION_LIVE_ADD, "none");
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
		recording("r11b", "0");
		synchronized (loader) {
			send(GlobalConsts.ACTION_LIVE_ADD, "r11b");
			send(GlobalConsts.ACTION_LIVE_ADD, "r11b");
			assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
			// Stopped while still locked, so no copy of r11b runs and the later add is not
			// rejected as a duplicate.
			send(GlobalConsts.ACTION_LIVE_STOP, "r11b");
		}
		System.clearProperty(VodDownLoader.SOURCE);
		send(GlobalConsts.ACTION_LIVE_ADD, "r11b");
		assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopAndBeginAgain() throws Exception {
		recording("r12", "0");
		// r12e starts with an empty status, and stopping it must leave that empty.
		recording("r12e", "");
		synchronized (loader) {
			send(GlobalConsts.ACTION_LIVE_ADD, "r12");
			send(GlobalConsts.ACTION_LIVE_ADD, "r12e");
			send(GlobalConsts.ACTION_LIVE_STOP, "r12");
			send(GlobalConsts.ACTION_LIVE_STOP, "r12e");
		}
		assertEquals("" + VodDownLoadStatus.STOP.getStatus(), db.queryByVodId("r12").status);
		assertEquals("", db.queryByVodId("r12e").status);

		// After ACTION_LIVE_BEGIN the stopped r12 must reach FINISH with its file in place.
		send(GlobalConsts.ACTION_LIVE_BEGIN, "r12");
		assertTrue(new File(waitFor("r12", VodDownLoadStatus.FINISH).localPath).isFile());
	}

	@Test
	public void deleteRemovesEntryAndFile() throws Exception {
		recording("r13", "0");
		send(GlobalConsts.ACTION_LIVE_ADD, "r13");
		File local = new File(waitFor("r13", VodDownLoadStatus.FINISH).localPath);
		// Delete takes a list of ids under vodlist, not a single vodId.
		app.sendBroadcast(new Intent(GlobalConsts.ACTION_LIVE_DELETE).putStringArrayListExtra("vodlist", new ArrayList<String>(Arrays.asList("r13"))));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(local.exists());
		List<Intent> lists = lists();
		assertNull(entry(lists.get(lists.size() - 1), "r13"));
	}

	@Test
	public void refreshBroadcastsTheList() {
		// Only the increase is checked, since list broadcasts sent earlier are counted too.
		int before = lists().size();
		send(GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE, null);
		assertEquals(before + 1, lists().size());
	}

	@Test
	public void unfinishedEntriesResumeOnStart() throws Exception {
		recording("r15", "0");
		synchronized (loader) {
			send(GlobalConsts.ACTION_LIVE_ADD, "r15");
			// Destroying under the lock leaves r15 unfinished. The downloader keeps its entry, and
			// the new service must complete it.
			controller.destroy();
		}
		controller = Robolectric.buildService(LiveDownloadService.class).create();
		assertTrue(new File(waitFor("r15", VodDownLoadStatus.FINISH).localPath).isFile());
	}
}

/*
 * Checks the rules behind the screens on a Phone built per test: how local and store versions
 * compare, how the version lists are read, how packages unzip and downloads resume, where the data
 * folder is found, and how sizes and MIME types are named. load() builds the app environment and
 * has the version checker read both sides, and update() reduces an item to its two flags. run()
 * lets a worker report through a handler on the main looper and waits for a chosen message or for
 * 5, which these tests see when an install fails. tearDown stops any store server a test started.
 */
package com.brinorix.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.aliyun.oss.module.SuffixToMime;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import yf.navi.Sdcardpath;
import yf.navi.YFNaviActivity;

/** The rules under the screens: version rules, MIME types, downloads, installs and the data path. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private Phone phone;

	@After
	public void tearDown() {
		if (phone != null)
			phone.server.stop();
	}

	/**
	 * The environment is rebuilt per call, so the checker reads this test's card and store.
	 */
	private static Map<String, UpdateItem> load() {
		CYNaviAppEnvironment.build(Device.app());
		CYNaviAppEnvironment.getVersionChecker().loadUpdateItems();
		return CYNaviAppEnvironment.getVersionChecker().getUpdateItems();
	}

	private static String update(UpdateItem item) {
		return (item.hasUpdate ? "has" : "none") + (item.needToUpdate ? ", needs" : "");
	}

	/** Runs a worker with a handler on the main looper; returns the messages it sent. */
	private static List<Integer> run(java.util.function.Function<Handler, Thread> worker, int last) throws Exception {
		List<Integer> whats = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				whats.add(msg.what);
			}
		};
		Thread thread = worker.apply(handler);
		if (thread != null)
			thread.start();
		Device.idleUntil(() -> whats.contains(last) || whats.contains(5));
		return whats;
	}

	@Test
	public void versionCheckerMarksUpdatesAndSaysWhetherTheDataCanRun() throws Exception {
		phone = new Phone("3.5.5.1", "3.1.0.0").installed("beijing_1101_3_0_0_0.mdb", "guangzhou_4401_2_1_0_0.mdb");
		Map<String, UpdateItem> items = load();
		VersionChecker checker = CYNaviAppEnvironment.getVersionChecker();
		assertEquals("none", update(items.get("apk"))); // fields 0 and 3 as the app's
		assertEquals("none", update(items.get("res")));
		assertEquals("none", update(items.get("skin")));
		assertEquals("has", update(items.get("1101"))); // second field differs
		assertEquals("has, needs", update(items.get("4401"))); // first field differs
		assertEquals("has", update(items.get("4403"))); // not downloaded
		assertEquals("has, needs", update(items.get("0"))); // base data missing
		assertTrue(checker.hasUpade());
		assertFalse(checker.canRun()); // 广州's data is of version 2, the app of 3

		// The reader caches what it read, so each change on the card needs reset() before canRun
		// sees it.
		new File(phone.cynavi, "MDB/guangzhou_4401_2_1_0_0.mdb").delete();
		CYNaviAppEnvironment.getLocalVersionReader().reset();
		assertTrue(checker.canRun());
		new File(phone.cynavi, "skin/version.dat").delete();
		CYNaviAppEnvironment.getLocalVersionReader().reset();
		// Without the skin version file the data can't run again.
		assertFalse(checker.canRun());
	}

	@Test
	public void versionCheckerMakesUpdatesMandatoryBehindANewerBaseVersion() throws Exception {
		phone = new Phone("3.0.0.2", "4.1.0.0").installed("jichu_0_3_1_0_0.mdb");
		Map<String, UpdateItem> items = load();
		assertEquals("has, needs", update(items.get("0")));
		assertEquals("has, needs", update(items.get("apk"))); // 3 lags the data's 4
		assertEquals("has", update(items.get("4403"))); // nothing local to lag
		assertEquals("none", update(items.get("res")));
	}

	@Test
	public void localVersionReaderReadsVersionFilesAndMapFileNames() throws Exception {
		phone = new Phone("3.0.0.1", "3.1.0.0").installed("beijing_1101_3_1_0_0.mdb");
		// The skin file is overwritten as a plain CRLF-terminated line; the reader accepts both
		// this and the writeUTF form, ending without the line break.
		Files.write(new File(phone.cynavi, "skin/version.dat").toPath(), "3.0.0.3\r\n".getBytes("UTF-8"));
		LocalVersionReader reader = new LocalVersionReader(Device.app(), new CYNaviPaths(Device.app()));
		assertEquals("3.0.0.2", reader.getResVersion()); // as written by writeUTF
		assertEquals("3.0.0.3", reader.getSkinVersion()); // as a plain line
		assertEquals("3.0.0.2 3.0.0.3 3.1.0.0", reader.getNeededResVersion() + " "
				+ reader.getNeededSkinVersion() + " " + reader.getNeededMDBVersion());
		assertEquals("3.0.0.1", reader.getApkVersion());
		assertEquals(3, reader.getApkBigVersion());
		assertEquals(Map.of("1101", "3.1.0.0"), reader.getMDBVersions());
		// The version is the last four underscore fields before ".mdb", so the extra underscore in
		// the city part doesn't matter.
		assertEquals("3.0.2.1", reader.getDataVersionOfCityFromFileName("guang_zhou_4401_3_0_2_1.mdb"));

		// The new file is not seen until reset(), because the earlier map-file scan is kept.
		Files.write(new File(phone.cynavi, "MDB/guangzhou_4401_3_0_2_1.mdb").toPath(), new byte[1]);
		assertNull(reader.getDataVersionOfCityByCode("4401")); // kept until reset
		reader.reset();
		assertEquals("3.0.2.1", reader.getDataVersionOfCityByCode("4401"));
	}

	@Test
	public void serverVersionReaderGroupsItemsAndLetsTheDistrictListReplace() throws Exception {
		phone = new Phone("3.0.0.1", "3.1.0.0");
		// This list holds a city with code "0", the same key as the base data item from
		// YFnavi.config, and its entry takes that key's place.
		phone.write(OSSUtils.CONFIG_BUCKET + "/District.config", "<District><province code=\"11\" name=\"北京\">"
				+ "<city code=\"0\" name=\"北京基础\" hot=\"1\" version=\"3.1.0.0\" "
				+ phone.zip("b0.zip", "b_0_3_1_0_0.mdb") + "/></province></District>");
		ServerVersionReader reader = new ServerVersionReader(Device.app());
		reader.loadUpdateItems();
		// The group maps print their keys in no fixed order, so each is rewritten to code first
		// before comparing.
		assertEquals("[{code=cynavi, name=导航}, {code=hot, name=热门城市}, {code=11, name=北京}]",
				reader.getGroupsCodeAndName().toString().replace("name=导航, code=cynavi", "code=cynavi, name=导航")
						.replace("name=热门城市, code=hot", "code=hot, name=热门城市")
						.replace("name=北京, code=11", "code=11, name=北京"));
		UpdateItem apk = reader.getUpdateItems().get("apk");
		assertEquals("cynavi 3.0.0.1 false", apk.parentCode + " " + apk.serverVersion + " " + apk.isMdbData);
		assertEquals("资源", reader.getUpdateItems().get("res").name);
		UpdateItem base = reader.getUpdateItems().get("0");
		assertEquals("北京基础 11 true true", base.name + " " + base.parentCode + " " + base.isMdbData + " " + base.isHot);

		// a list that can't be fetched adds nothing, nor the other list's items again
		new File(phone.store, OSSUtils.CONFIG_BUCKET + "/District.config").delete();
		// A reload after the district list is gone leaves the two groups of YFnavi.config and item
		// "0" back as its own, non-map entry.
		reader.loadUpdateItems();
		assertEquals(2, reader.getGroupsCodeAndName().size()); // 导航, 热门城市
		assertFalse(reader.getUpdateItems().get("0").isMdbData);
		new File(phone.store, OSSUtils.CONFIG_BUCKET + "/YFnavi.config").delete();
		// Without the app list nothing is loaded at all, even though the district list is also
		// gone.
		reader.loadUpdateItems();
		assertTrue(reader.getUpdateItems().isEmpty());
	}

	@Test
	public void unzipChecksTheSizeAndKeepsEntriesInside() throws Exception {
		phone = new Phone("3.0.0.1", "3.1.0.0").installed("guangzhou_4401_3_0_0_0.mdb");
		Map<String, UpdateItem> items = load();
		File temp = new File(phone.cynavi, "update/temp");
		temp.mkdirs();
		File zip = new File(temp, "city4401.zip");
		Files.copy(new File(phone.store, "data/city4401.zip").toPath(), zip.toPath());
		File old = new File(phone.cynavi, "MDB/guangzhou_4401_3_0_0_0.mdb");
		File installed = new File(phone.cynavi, "MDB/guangzhou_4401_3_1_0_0.mdb");

		String unzipSize = items.get("4401").unzipSize;
		// An unpacked size of 1 byte fails the check: message 5, the old map file stays, nothing
		// is installed and the zip is kept.
		items.get("4401").unzipSize = "1";
		assertEquals(5, (int) last(run(h -> new UnzipThread(Device.app(), h, "4401"), 4)));
		assertTrue(old.exists() && !installed.exists() && zip.exists());
		items.get("4401").unzipSize = unzipSize;
		assertEquals(4, (int) last(run(h -> new UnzipThread(Device.app(), h, "4401"), 4)));
		assertTrue(!old.exists() && installed.exists() && !zip.exists());

		// an install stopped for want of space fails and keeps its zip; stopAll ends every install
		File res = new File(temp, "res.zip");
		Files.copy(new File(phone.store, "data/res.zip").toPath(), res.toPath());
		// Zero blocks reported for the card stop the res install after message 0, with 5, and its
		// zip stays.
		ShadowStatFs.registerStats(phone.card, 0, 0, 0);
		assertEquals(List.of(0, 5), run(h -> new UnzipThread(Device.app(), h, "res"), 4));
		assertTrue(res.exists());
		// Installs created with no handler count as running until stopAll ends them.
		new UnzipThread(Device.app(), null, "res");
		new UnzipThread(Device.app(), null, "4401");
		UnzipThread.stopAll();
		assertEquals(0, UnzipThread.getRunningNumber());

		// An entry named with ".." makes the install fail with 5, and nothing is written outside
		// the data folder.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(res))) {
			out.putNextEntry(new ZipEntry("../evil.txt"));
			out.write(1);
		}
		assertEquals(5, (int) last(run(h -> new UnzipThread(Device.app(), h, "res"), 4)));
		assertFalse(new File(phone.card, "evil.txt").exists());
	}

	private static Integer last(List<Integer> whats) {
		return whats.get(whats.size() - 1);
	}

	@Test
	public void downloadResumesAfterThePartAlreadyOnTheCard() throws Exception {
		phone = new Phone("3.0.0.1", "3.1.0.0");
		Map<String, UpdateItem> items = load();
		byte[] whole = Files.readAllBytes(new File(phone.store, "data/city4403.zip").toPath());
		File part = new File(phone.cynavi, "update/temp/city4403.zip");
		part.getParentFile().mkdirs();
		// Only the first 100 bytes are on the card, while the item's completeSize says 0.
		Files.write(part.toPath(), java.util.Arrays.copyOf(whole, 100));
		items.get("4403").completeSize = 0; // less than is on the card, as after a stop

		// runNewDownloadThread starts its own worker, hence null; the only message is
		// DowloadComplete and the file ends equal to the store's zip, so the download continued
		// from the 100 bytes on the card.
		assertEquals(List.of(E.what.DowloadComplete), run(h -> {
			DownloadThread.runNewDownloadThread(Device.app(), h, "4403");
			return null;
		}, E.what.DowloadComplete));
		assertArrayEquals(whole, Files.readAllBytes(part.toPath()));
	}

	@Test
	public void dataFolderIsFoundOnTheCardOrUnderAListedRoot() throws Exception {
		// The test writes to a real path, so it first makes sure neither folder exists before
		// creating and later deleting it.
		File listed = new File("/mnt/sdcard2"); // "/sdcard2" in SdDirectory.txt, tried under /mnt too
		assertFalse(listed.exists() || new File("/sdcard2").exists());
		try {
			new File(listed, "Cynavi").mkdirs();
			new File(listed, "CYNavi").mkdirs();
			// With external storage removed, the data folder is looked for under the listed root;
			// of the two folders there, the one spelled CYNavi is the one used.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			CYNaviPaths paths = new CYNaviPaths(Device.app());
			assertEquals("/mnt/sdcard2/ true", paths.getSdcard() + " " + paths.isAvailable());
			assertTrue(new File(paths.getMdbDirectory()).isDirectory());
			YFNaviActivity navi = Robolectric.buildActivity(YFNaviActivity.class).create().get();
			assertEquals("/mnt/sdcard2/CYNavi", Sdcardpath.GetDataPath(navi));

			File card = Files.createTempDirectory("card").toFile();
			// Once a card is mounted it takes precedence over the listed root for both lookups.
			Device.card(card, 1 << 20);
			assertEquals(card + "/", new CYNaviPaths(Device.app()).getSdcard());
			assertEquals(card + "/CYNavi", Sdcardpath.GetDataPath(navi));
		} finally {
			Utils.deleteDir(listed);
		}
		// With storage removed and the listed root gone, no data folder is available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(new CYNaviPaths(Device.app()).isAvailable());
	}

	@Test
	public void formatFileSizeUsesTheLargestUnitThatFits() {
		// Sizes use the largest unit that fits: 1536 / 1024 = 1.50K, 2415919104 / 1024^3 = 2.25G,
		// whole values drop the decimals, 0 shows as 0K and the string form parses the same way.
		assertEquals("0K", Utils.FormatFileSize(0));
		assertEquals("1023B", Utils.FormatFileSize(1023));
		assertEquals("1.50K", Utils.FormatFileSize("1536"));
		assertEquals("1M", Utils.FormatFileSize(1048576L));
		assertEquals("2.25G", Utils.FormatFileSize(2415919104L));
	}

	@Test
	public void suffixToMimeTakesTheLastSuffixInAnyCase() {
		assertEquals("image/jpeg", SuffixToMime.getContentTypeByFileName("photo.JPG"));
		assertEquals("text/html", SuffixToMime.getContentTypeByFileName("index.htm"));
		// Only the last suffix counts, "gz" here, and a name with no suffix falls back to the
		// generic binary type.
		assertEquals("application/octet-stream", SuffixToMime.getContentTypeByFileName("map.tar.gz"));
		assertEquals("application/octet-stream", SuffixToMime.getContentTypeByFileName("README"));
	}
}

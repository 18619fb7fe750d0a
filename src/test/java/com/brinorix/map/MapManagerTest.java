/*
 * Drives the map data manager end to end under Robolectric. Each test builds a Phone with two
 * version strings and optional installed MDB files, and starts MapActivity through it. It then
 * works the tabs, dialogs and download list as a user would, checking files under the data folder,
 * the server's recorded posts and the shared update items. The helpers switch tabs, expand groups,
 * find rows by their text and tick boxes, idling the main looper through Device.idleUntil so
 * worker threads and posted messages finish before assertions.
 */
package com.brinorix.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import yf.navi.R;

/** What the map data manager does, started where a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class MapManagerTest {
	/**
	 * Kept in a field so tearDown can stop its server even when a test fails.
	 */
	private Phone phone;

	@Before
	public void setUp() {
		// Set before every test so each test starts from the same DownloadThread settings,
		// whatever an earlier test left.
		ReflectionHelpers.setStaticField(DownloadThread.class, "noWifiStop", true);
		ReflectionHelpers.setStaticField(DownloadThread.class, "sendNoWifi", false);
	}

	@After
	public void tearDown() {
		// Tests that make a second Phone stop the first one themselves, so only the last one is
		// left here.
		if (phone != null)
			phone.server.stop();
	}

	private static Map<String, UpdateItem> items() {
		// This is the version checker's live map, keyed by "res", "skin", "0" or a city code such
		// as "4403"; tests change its entries to steer the screens.
		return CYNaviAppEnvironment.getVersionChecker().getUpdateItems();
	}

	private static Activity tab(MapActivity map, String tag) throws InterruptedException {
		// Switching tabs creates the tab's activity; idling lets that finish before the activity
		// is looked up by the same tag.
		map.getTabHost().setCurrentTabByTag(tag);
		Device.idleUntil(() -> true);
		return map.getLocalActivityManager().getActivity(tag);
	}

	/** The view of a list that shows text, expanding group first. */
	private static View shown(ExpandableListView list, int group, String text) throws InterruptedException {
		// A negative group leaves the list as it is, for text on a group row itself.
		if (group >= 0)
			list.expandGroup(group);
		// Rows appear only after the list lays out on the main looper, so the search is repeated
		// until the text shows.
		Device.idleUntil(() -> Device.find(list, text) != null);
		return Device.find(list, text);
	}

	private static View row(ExpandableListView list, int group, String text) throws InterruptedException {
		// The parent of the matching text view is the row layout that holds the tick box.
		return (View) shown(list, group, text).getParent();
	}

	private static void tick(View row) throws InterruptedException {
		row.findViewById(R.id.box_select).performClick();
		// Idling once lets the click's refresh and any posted work run.
		Device.idleUntil(() -> true);
	}

	private static List<String> queued(TabSecondActivity second) {
		List<String> codes = new ArrayList<String>();
		// Codes of the downloading tab's rows, in list order.
		for (Map<String, String> map : ((DownloadingExpandbleListAdapter) second.lvObj.getExpandableListAdapter()).getItemList())
			codes.add(map.get("code"));
		return codes;
	}

	private File binDat() {
		// The downloading tab reads its queue from this file; tests write codes into it with
		// DataOutputStream.writeUTF.
		return new File(phone.cynavi, "update/bin.dat");
	}

	@Test
	public void startRunsNavigationWhenTheDataCanRun() throws Exception {
		// A matching "jichu" base file plus start(false), meaning not opened from navigation,
		// makes the activity hand off to navigation and finish. The first post to the server
		// carries the app version.
		phone = new Phone("3.0.0.1", "3.1.0.0").installed("jichu_0_3_1_0_0.mdb");
		MapActivity map = phone.start(false).get();

		assertTrue(map.isFinishing());
		assertEquals("yf.navi.YFNAVI", shadowOf(Device.app()).getNextStartedActivity().getAction());
		assertEquals("3.0.0.1", phone.server.posts.get(0).get("version"));
	}

	@Test
	public void startShowsTheTabsAndAsksForWhatTheDataLacks() throws Exception {
		phone = new Phone("3.0.0.1", "3.1.0.0");
		MapActivity map = phone.start(false).get();

		assertEquals(3, map.getTabHost().getTabWidget().getTabCount());
		assertEquals("downloaded", map.getTabHost().getCurrentTabTag());
		// With nothing installed, the skin is the first missing item in getUpdateStatus's order,
		// so the dialog names the skin.
		assertTrue(Device.dialogText().contains("SD卡上没有找到皮肤文件"));
		// The negative button closes the manager.
		Device.press("暂不下载");
		assertTrue(map.isFinishing());

		// from navigation the tabs show even when the data can run; map data of another
		// version than the app's is named when it can't
		phone.installed("beijing_1101_2_1_0_0.mdb");
		map = phone.start(true).get();
		assertFalse(map.isFinishing());
		assertTrue(Device.dialogText().contains("检测到有数据在此导航程序上不能使用"));
	}

	@Test
	public void startWithoutCardOrNetworkAlertsAndCloses() throws Exception {
		// With no card, the alert appears and the screen closes once it is confirmed, before any
		// network check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		assertTrue(Device.dialogText().contains("没有检测到SD卡"));
		Device.press("确定");
		assertTrue(map.isFinishing());

		Device.card(Files.createTempDirectory("card").toFile(), 1 << 20);
		// -1 sets no active network, so isConnected is false.
		Device.network(-1);
		map = Robolectric.buildActivity(MapActivity.class).setup().get();
		assertTrue(Device.dialogText().contains("网络连接失败"));
		Device.press("确定");
		assertTrue(map.isFinishing());
	}

	@Test
	public void undownloadedTabMovesCheckedCitiesToDownloading() throws Exception {
		phone = new Phone("3.0.0.1", "3.1.0.0").installed("jichu_0_3_1_0_0.mdb");
		MapActivity map = phone.start(true).get();
		TabThirdActivity third = (TabThirdActivity) tab(map, "undownloaded");
		ExpandableListView list = third.expandableListView;
		assertEquals(3, list.getExpandableListAdapter().getGroupCount()); // 热门城市, 北京, 广东

		// 北京 holds only 北京: a tap does not expand it
		View beijing = row(list, -1, "北京");
		int position = list.getPositionForView(beijing);
		list.performItemClick(beijing, position, list.getItemIdAtPosition(position));
		assertFalse(list.isGroupExpanded(1));

		View shenzhen = row(list, 2, "深圳");
		tick(shenzhen);
		View bar = third.findViewById(R.id.bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar counts the ticked cities and sums their server sizes; with one city it shows
		// that city's size alone.
		assertEquals("1个城市 共" + Utils.FormatFileSize(items().get("4403").size),
				((TextView) third.findViewById(R.id.txt_show)).getText().toString());
		third.findViewById(R.id.btn_cancel).performClick();
		assertEquals(View.GONE, bar.getVisibility());

		// ticking 广东 ticks its cities; 广州 shows ticked among the hot cities too
		tick(row(list, 2, "广东"));
		tick(row(list, 0, "广州")); // untick in 热门城市: 广东 is no longer all ticked
		assertEquals("false", ((MapExpandableListAdapter) list.getExpandableListAdapter()).group.get(2).get("checked"));
		third.findViewById(R.id.btn_download).performClick();
		// Download switches to tab 1, and only the ticked 深圳 arrives; 广州 was unticked before the
		// press.
		Device.idleUntil(() -> new File(phone.cynavi, "MDB/shenzhen_4403_3_1_0_0.mdb").exists());
		assertEquals(1, map.getTabHost().getCurrentTab());
		assertFalse(new File(phone.cynavi, "MDB/guangzhou_4401_3_1_0_0.mdb").exists());
	}

	@Test
	public void undownloadedTabChecksTheDataAgainstTheApp() throws Exception {
		phone = new Phone("3.0.0.1", "3.1.0.0").installed("jichu_0_3_1_0_0.mdb");
		TabThirdActivity third = (TabThirdActivity) tab(phone.start(true).get(), "undownloaded");
		items().get("1101").serverVersion = "4.1.0.0";
		tick(row(third.expandableListView, 2, "深圳"));
		tick(row(third.expandableListView, -1, "北京"));
		third.findViewById(R.id.btn_download).performClick();
		assertTrue(Device.dialogText().contains("当前导航程序不支持新版数据，请升级导航程序。"));
		// 深圳, taken before 北京, is still offered
		assertEquals(2, ((MapExpandableListAdapter) third.expandableListView.getExpandableListAdapter()).child.get(2).size());
		phone.server.stop();

		phone = new Phone("3.0.0.1", "2.1.0.0").installed("jichu_0_3_1_0_0.mdb");
		third = (TabThirdActivity) tab(phone.start(true).get(), "undownloaded");
		tick(row(third.expandableListView, 2, "深圳"));
		third.findViewById(R.id.btn_download).performClick();
		assertEquals("深圳的数据正在升级中，请稍后下载", ShadowToast.getTextOfLatestToast());
		// The first post is the version post sent at start, so the second one is the city report.
		Device.idleUntil(() -> phone.server.posts.size() == 2);
		assertEquals("3", phone.server.posts.get(1).get("navi"));
		assertEquals(URLEncoder.encode("深圳"), phone.server.posts.get(1).get("cityname"));
	}

	@Test
	public void downloadingTabInstallsWhatIsNeededThenOffersNavigation() throws Exception {
		phone = new Phone("3.0.0.1", "3.1.0.0");
		MapActivity map = phone.start(false).get();
		// The positive button of the start dialog moves to the downloading tab, and the mandatory
		// items download and install.
		Device.press("现在下载");
		TabSecondActivity second = (TabSecondActivity) map.getLocalActivityManager().getActivity("downloading");

		Device.idleUntil(() -> Device.dialogText().contains("已经下载完成了！"));
		// The resource and skin packages are installed into their folders with the server's
		// versions, the base MDB is in place, and the temp folder is left empty.
		assertEquals("3.0.0.2", VersionReader.getVersionFromPlainTextFile(phone.cynavi + "/res/version.dat"));
		assertEquals("3.0.0.3", VersionReader.getVersionFromPlainTextFile(phone.cynavi + "/skin/version.dat"));
		assertTrue(new File(phone.cynavi, "MDB/jichu_0_3_1_0_0.mdb").exists());
		assertEquals(0, new File(phone.cynavi, "update/temp").list().length);
		assertTrue(queued(second).isEmpty());
		Device.press("启动导航");
		assertEquals("yf.navi.YFNAVI", shadowOf(Device.app()).getNextStartedActivity().getAction());
	}

	@Test
	public void downloadingWithoutWifiAsksAndKeepsTheList() throws Exception {
		phone = new Phone("3.0.0.1", "3.1.0.0").installed("jichu_0_3_1_0_0.mdb");
		// A queue file holding only 4403 restores that city into the downloading tab.
		binDat().getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(binDat()))) {
			out.writeUTF("4403");
		}
		// Mobile data rather than Wi-Fi makes the download ask first.
		Device.network(ConnectivityManager.TYPE_MOBILE);
		ActivityController<MapActivity> controller = phone.start(true);
		TabSecondActivity second = (TabSecondActivity) tab(controller.get(), "downloading");
		assertEquals(List.of("4403"), queued(second));

		Device.idleUntil(() -> Device.dialogText().contains("未检测到WiFi连接"));
		Device.press("取消下载");
		Device.idleUntil(() -> items().get("4403").status == E.status.stop);
		// Pausing writes the queue back; the file must hold exactly 4403 and nothing after it.
		controller.pause();
		try (DataInputStream in = new DataInputStream(new FileInputStream(binDat()))) {
			assertEquals("4403", in.readUTF());
			assertEquals(0, in.available());
		}
		controller.resume();

		// Row 0's start button asks again, and 继续下载 then downloads over mobile data.
		shown(second.lvObj, 0, "开始").performClick();
		Device.idleUntil(() -> Device.dialogText().contains("未检测到WiFi连接"));
		Device.press("继续下载");
		Device.idleUntil(() -> new File(phone.cynavi, "MDB/shenzhen_4403_3_1_0_0.mdb").exists());
	}

	@Test
	public void downloadingStopsWithoutSpaceAndRowsStartCancelAndRetry() throws Exception {
		phone = new Phone("3.0.0.1", "3.1.0.0");
		File res = new File(phone.store, "data/res.zip");
		byte[] good = Files.readAllBytes(res.toPath());
		// Zero-filled copies of the same length, so the downloads complete but installing them
		// fails.
		Files.write(res.toPath(), new byte[good.length]); // broken zip
		File city = new File(phone.store, "data/city4403.zip");
		byte[] goodCity = Files.readAllBytes(city.toPath());
		Files.write(city.toPath(), new byte[goodCity.length]);
		binDat().getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(binDat()))) {
			out.writeUTF("4403");
			out.writeUTF("1101");
		}
		MapActivity map = phone.start(false).get();
		// No free blocks on the card, so downloading stops at the space check.
		ShadowStatFs.registerStats(phone.card, 0, 0, 0);
		Device.press("现在下载");
		Device.idleUntil(() -> Device.dialogText().contains("SD卡空间只剩下0K，下载需要"));
		TabSecondActivity second = (TabSecondActivity) map.getLocalActivityManager().getActivity("downloading");
		assertEquals(List.of("res", "skin", "0"), queued(second).subList(0, 3)); // apk, res, skin, "0" first
		// Every queued item is left stopped after the space failure.
		for (String code : queued(second))
			assertEquals(E.status.stop, items().get(code).status);

		// Cancelling a row removes it from the queue; the rest keep their order.
		shown(second.lvObj, queued(second).indexOf("1101"), "取消").performClick();
		assertEquals(List.of("res", "skin", "0", "4403"), queued(second));

		ShadowStatFs.registerStats(phone.card, 1 << 20, 1 << 20, 1 << 20);
		View start = shown(second.lvObj, 0, "开始");
		// The res row is marked as mandatory.
		assertTrue(Device.find(second.lvObj, "必须下载此项才能运行导航软件") != null);
		start.performClick();
		Device.idleUntil(() -> Device.find(second.lvObj, "重新下载") != null);
		assertTrue(Device.find(second.lvObj, "安装失败") != null);
		// Restoring the good zip and retrying installs it and drops "res" from the queue.
		Files.write(res.toPath(), good);
		Device.find(second.lvObj, "重新下载").performClick();
		Device.idleUntil(() -> new File(phone.cynavi, "res/version.dat").exists() && !queued(second).contains("res"));

		// a broken city package ends the same way, and its zip is gone
		shown(second.lvObj, 2, "开始").performClick();
		Device.idleUntil(() -> Device.find(second.lvObj, "重新下载") != null);
		assertTrue(Device.find(second.lvObj, "安装失败") != null);
		assertFalse(new File(phone.cynavi, "update/temp/city4403.zip").exists());
		Files.write(city.toPath(), goodCity);
		Device.find(second.lvObj, "重新下载").performClick();
		Device.idleUntil(() -> new File(phone.cynavi, "MDB/shenzhen_4403_3_1_0_0.mdb").exists() && !queued(second).contains("4403"));
	}

	@Test
	public void downloadedTabListsDeletesAndUpdates() throws Exception {
		phone = new Phone("3.0.0.1", "3.1.0.0").installed("jichu_0_3_1_0_0.mdb",
				"beijing_1101_3_1_0_0.mdb", "guangzhou_4401_3_0_0_0.mdb");
		MapActivity map = phone.start(true).get();
		TabThirdActivity third = (TabThirdActivity) tab(map, "undownloaded");
		TabFirstActivity first = (TabFirstActivity) tab(map, "downloaded");
		ExpandableListView list = (ExpandableListView) first.findViewById(R.id.expandable_list);
		View bar = first.findViewById(R.id.bar);
		// 热门城市 here holds 北京 and 广州, whatever the undownloaded tab counts in its own
		assertEquals("2", ((MapExpandableListAdapter) list.getExpandableListAdapter()).group.get(1).get("count"));

		View beijing = row(list, 2, "北京 3.1.0.0");
		// Rows compare the installed version with the server's: equal gives 无更新, older gives 有更新.
		assertEquals("无更新", ((TextView) beijing.findViewById(R.id.txt_size)).getText().toString());
		View guangzhou = row(list, 3, "广州 3.0.0.0");
		assertEquals("有更新", ((TextView) guangzhou.findViewById(R.id.txt_size)).getText().toString());
		tick(guangzhou);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// btn_select clears the tick and hides the bar.
		first.findViewById(R.id.btn_select).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertFalse(((CheckBox) row(list, 3, "广州 3.0.0.0").findViewById(R.id.box_select)).isChecked());

		tick(row(list, 3, "广州 3.0.0.0"));
		first.findViewById(R.id.btn_delete).performClick();
		assertTrue(Device.dialogText().contains("确认要删除吗？"));
		// Confirming deletes only the ticked 广州 file, empties its local version and drops 热门城市's
		// count to 1; the undownloaded tab lists 4401 again.
		Device.press("确定");
		assertFalse(new File(phone.cynavi, "MDB/guangzhou_4401_3_0_0_0.mdb").exists());
		assertTrue(new File(phone.cynavi, "MDB/beijing_1101_3_1_0_0.mdb").exists());
		assertEquals("", items().get("4401").localVersion);
		assertEquals("1", ((MapExpandableListAdapter) list.getExpandableListAdapter()).group.get(1).get("count")); // 热门城市 too
		boolean listed = false;
		for (List<Map<String, String>> cities : ((MapExpandableListAdapter) third.expandableListView.getExpandableListAdapter()).child)
			for (Map<String, String> city : cities)
				listed |= "4401".equals(city.get("code"));
		assertTrue(listed);

		// Update switches to the downloading tab.
		first.findViewById(R.id.btn_update).performClick();
		assertEquals(1, map.getTabHost().getCurrentTab());
	}

	@Test
	public void appUpdateDownloadsTheNewApkOrSaysWhy() throws Exception {
		phone = new Phone("3.0.0.9", "3.1.0.0").installed("jichu_0_3_1_0_0.mdb");
		MapActivity map = phone.start(true).get();
		Utils.updateApp(map);
		Device.idleUntil(() -> shadowOf(Device.app()).peekNextStartedActivity() != null);
		String download = Device.texts(Device.dialog().getWindow().getDecorView());
		assertTrue(download, download.contains("[下载导航][ 版本:3.0.0.9 共 ") && !Device.dialog().isShowing());
		Intent installer = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(new File(phone.cynavi, "update/temp/YFnavi.apk").length(),
				new File(phone.store, "data/YFnavi.apk").length());

		phone.server.stop();
		// Equal versions, then a stopped server, then no network each give their own message; the
		// last one offers the wireless settings.
		phone = new Phone("3.0.0.1", "3.1.0.0");
		Utils.updateApp(map);
		Device.idleUntil(() -> Device.dialogText().contains("当前导航程序已经是最新版本"));

		phone.server.stop();
		Utils.updateApp(map);
		Device.idleUntil(() -> Device.dialogText().contains("无法连接到服务器。"));

		Device.network(-1);
		Utils.updateApp(map);
		assertTrue(Device.dialogText().contains("网络连接失败，现在就进行网络设置？"));
		Device.press("确定");
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(Device.app()).getNextStartedActivity().getAction());
	}

	@Test
	public void uncaughtExceptionOpensTheBugReport() throws Exception {
		// The default handler is restored afterwards, so the one in place during this test does
		// not reach later tests.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try {
			phone = new Phone("3.0.0.1", "3.1.0.0").installed("jichu_0_3_1_0_0.mdb");
			phone.start(true);
			Thread thread = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			thread.start();
			// join returns after the handler has run, so the started intent and the kill are
			// already recorded.
			thread.join();
			Intent report = shadowOf(Device.app()).getNextStartedActivity();
			assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
			// The report intent is resolved to its activity class and started with that intent, as
			// the system would do.
			Activity bug = Robolectric.buildActivity(Device.resolve(report), report).setup().get();
			String text = Device.texts(bug.getWindow().getDecorView());
			assertTrue(text, text.contains("[3.0.0.1\n1\n\njava.lang.IllegalStateException: boom"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void downloadAdapterShowsProgressAndKeepsMandatoryRowsChecked() throws Exception {
		phone = new Phone("3.0.0.1", "3.1.0.0").installed("jichu_0_3_1_0_0.mdb");
		TabThirdActivity third = (TabThirdActivity) tab(phone.start(true).get(), "undownloaded");
		// 512 of 2048 bytes shows as 25% and a progress of 25.
		items().get("res").size = "2048";
		items().get("res").completeSize = 512;
		items().get("4403").status = E.status.install;
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String code : new String[] {"res", "4403"}) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("code", code);
			row.put("checked", "false");
			rows.add(row);
		}
		DownloadAdapter adapter = new DownloadAdapter(third, rows);

		View res = adapter.getView(0, null, null);
		assertEquals("25%", ((TextView) res.findViewById(R.id.txt_size)).getText().toString());
		assertEquals(25, ((ProgressBar) res.findViewById(R.id.progress)).getProgress());
		res.findViewById(R.id.box_select).performClick();
		res.findViewById(R.id.box_select).performClick();
		// Two clicks leave the mandatory res row ticked, so it cannot be unticked.
		assertEquals("true", rows.get(0).get("checked"));

		View city = adapter.getView(1, null, null);
		assertEquals("安装中..", ((TextView) city.findViewById(R.id.txt_size)).getText().toString());
		city.findViewById(R.id.box_select).performClick();
		city.findViewById(R.id.box_select).performClick();
		// An ordinary city row goes back to "false" after two clicks, and its install status shows
		// 安装中...
		assertEquals("false", rows.get(1).get("checked"));
	}
}

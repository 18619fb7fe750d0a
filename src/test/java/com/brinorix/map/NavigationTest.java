/*
 * Drives the navigation activity under Robolectric and checks what its Java side passes to the
 * engine, by shadowing the engine's native methods with recorders that each append one text line
 * to the shared static calls list. setUp empties that list and prepares a card holding the data
 * folder, then a phone, through Device. Most tests build the activity, give its surface view a
 * size with Device.surface and idle the main looper so posted work runs, then assert either the
 * exact last entry or that an entry appears.
 */
package com.brinorix.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.SurfaceViewShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowProcess;

import yf.navi.YFNaviActivity;
import yf.navi.YFSurfaceView;

/** Navigation: what the Java side hands the engine, recorded at its native methods. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NavigationTest.Engine.class, NavigationTest.EngineView.class})
public class NavigationTest {
	// Shared by both shadows and by every test, in the order the calls arrive; setUp clears it, so
	// indexes and last() refer only to the current test.
	static final List<String> calls = new ArrayList<String>();

	/** Records the engine calls of YFNaviActivity. */
	@Implements(YFNaviActivity.class)
	public static class Engine extends ShadowActivity {
		@Implementation
		protected static void SetDatapath(String path) {
			calls.add("SetDatapath " + path);
		}

		@Implementation
		protected void Init(double lat, double lon) {
			calls.add("Init " + lat + " " + lon);
		}

		/**
		 * The satellite array is cut to count * 5 ints, five per satellite, so stale slots past
		 * the reported count never reach the recorded string; accuracy and direction are left out
		 * of it.
		 */
		@Implementation
		protected void OnGetGPS(int[] satellites, int count, double lat, double lon, float speed,
				float accuracy, float direction, long time) {
			calls.add("OnGetGPS " + Arrays.toString(Arrays.copyOf(satellites, count * 5)) + " " + lat + " "
					+ lon + " " + speed + " " + time);
		}

		@Implementation
		protected void OnGpsChange(boolean on) {
			calls.add("OnGpsChange " + on);
		}

		/**
		 * The suffix marks a call made off the main looper, so a test that waits for the bare
		 * string also proves the message was handed over to the main thread.
		 */
		@Implementation
		protected void DealMessage(int msg, int wParam, int lParam) {
			calls.add("DealMessage " + msg + " " + wParam + " " + lParam
					+ (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
		}

		@Implementation
		protected void Message(int msg, float wParam, float lParam) {
			calls.add("Message " + msg + " " + wParam + " " + lParam);
		}

		@Implementation
		protected void OnRefresh() {
			calls.add("OnRefresh");
		}

		@Implementation
		protected void ScreenChange() {
			calls.add("ScreenChange");
		}
	}

	/** Records the engine calls of YFSurfaceView. */
	@Implements(YFSurfaceView.class)
	public static class EngineView extends SurfaceViewShadow {
		/**
		 * Records the engine resolution picked for the surface, which need not be the surface's
		 * own size.
		 */
		@Implementation
		protected void SetScreen(int x, int y) {
			calls.add("SetScreen " + x + " " + y);
		}

		/**
		 * Only the bitmap's size is kept, enough to tell which resolution the engine was asked to
		 * draw at.
		 */
		@Implementation
		protected void nativeOnDraw(Bitmap bitmap) {
			calls.add("nativeOnDraw " + bitmap.getWidth() + "x" + bitmap.getHeight());
		}
	}

	// The data folder the activity should find, set anew by setUp for each test.
	private File data;

	@Before
	public void setUp() throws Exception {
		calls.clear();
		// Canonical-path comparison later resolves the ".." here, so the expected text matches the
		// path the activity passes to SetDatapath.
		data = new File(Device.card(Files.createTempDirectory("card").toFile(), 1 << 20), "../CYNavi");
		Device.phone();
	}

	private static ActivityController<YFNaviActivity> navigation() {
		return Robolectric.buildActivity(YFNaviActivity.class, new Intent("yf.navi.YFNAVI")).setup();
	}

	private static YFSurfaceView view(YFNaviActivity activity) {
		// The activity's content view is taken to hold the engine's surface view as its first
		// child; the cast fails otherwise.
		return (YFSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static LocationManager location() {
		return (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
	}

	private static String last() {
		// Throws if nothing has been recorded yet.
		return calls.get(calls.size() - 1);
	}

	@Test
	public void startHandsTheEngineItsDataAndPosition() throws Exception {
		Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
		fix.setLatitude(30.5);
		fix.setLongitude(114.25);
		shadowOf(location()).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
		YFNaviActivity activity = navigation().get();
		// SetDatapath is static and the first call recorded, and it already happens during
		// setup(), before the surface has a size; the path ends with a separator.
		assertEquals("SetDatapath " + data.getCanonicalPath() + "/", calls.get(0));

		// Init comes only after the surface is sized and the looper idled, and it carries the
		// passive provider's last known fix.
		Device.surface(view(activity), 480, 800);
		Device.idleUntil(() -> true);
		assertTrue(calls.toString(), calls.contains("Init 30.5 114.25"));
		// Exactly one GPS update listener, so starting registers once.
		assertEquals(1, shadowOf(location()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		// No dialog is open after a normal start.
		assertEquals("", Device.dialogText());
	}

	@Test
	public void startWithoutDataOrGpsShowsWhatToDo() throws Exception {
		// Without the data folder the activity shows a dialog; pressing its button kills the
		// process and the engine is never initialised.
		Files.delete(data.toPath());
		YFNaviActivity activity = navigation().get();
		Device.surface(view(activity), 480, 800);
		Device.idleUntil(() -> true);
		assertTrue(Device.dialogText().contains("请确定数据已拷到SD卡！"));
		Device.press("确定");
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertFalse(calls.toString().contains("Init"));

		// With the data back but GPS off, the dialog offers the location settings, started for a
		// result.
		data.mkdirs();
		shadowOf(location()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		activity = navigation().get();
		Device.surface(view(activity), 480, 800);
		Device.idleUntil(() -> true);
		assertTrue(Device.dialogText().contains(activity.getString(yf.navi.R.string.GPSNOTEnable)));
		Device.press(activity.getString(yf.navi.R.string.GPSSettingOK));
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void gpsFixesAndStatusGoToTheEngine() throws Exception {
		YFNaviActivity activity = navigation().get();
		Device.surface(view(activity), 480, 800);
		Device.idleUntil(() -> true);
		ShadowLocationManager gps = shadowOf(location());
		// The builder takes constellation, svid 7, C/N0 35, elevation 45, azimuth 120, then flags;
		// the engine's five ints per satellite come out as elevation 45, azimuth 120, C/N0 35,
		// svid 7 and a used-in-fix flag 1.
		gps.simulateGnssStatus(new GnssStatus.Builder().addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 35f,
				45f, 120f, true, true, true, false, 0f, false, 0f).build());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.5);
		fix.setLongitude(114.25);
		fix.setSpeed(12f);
		fix.setTime(1000000);
		gps.simulateLocation(fix);
		Device.idleUntil(() -> true);
		assertEquals("OnGetGPS [45, 120, 35, 7, 1] 30.5 114.25 12.0 29800", last());

		// A first fix reports GPS on; an OUT_OF_SERVICE status sent straight to the registered
		// listener reports it off.
		gps.simulateGnssStatusFirstFix(900);
		Device.idleUntil(() -> true);
		assertEquals("OnGpsChange true", last());
		LocationListener listener = gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0);
		listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
		assertEquals("OnGpsChange false", last());
	}

	@Test
	public void touchKeysAndTextGoToTheEngine() throws Exception {
		ActivityController<YFNaviActivity> controller = navigation();
		YFNaviActivity activity = controller.get();
		YFSurfaceView view = view(activity);
		Device.surface(view, 1080, 1920);
		// On a 1080x1920 surface the engine runs at 480x800, so the touch is scaled: 540 * 480 /
		// 1080 = 240 and 960 * 800 / 1920 = 400.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 960, 0));
		assertEquals("Message 0 240.0 400.0", last());

		InputConnection input = view.onCreateInputConnection(new EditorInfo());
		// Committed text goes to the engine one code point at a time: "a" as 97 and the surrogate
		// pair as the single code point 131072, not as two UTF-16 units.
		input.commitText("a\uD840\uDC00", 1);
		assertEquals("[DealMessage 10 97 0, DealMessage 10 131072 0]", calls.subList(calls.size() - 2, calls.size()).toString());
		activity.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		// The delete key reaches the engine as its key code 67.
		assertEquals("DealMessage 67 0 0", last());
		assertEquals("a\uD840", input.getExtractedText(new ExtractedTextRequest(), 0).text.toString());

		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		activity.ShowInput();
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		activity.HideInput();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		activity.ShowInput();
		// The Done editor action also hides the soft keyboard.
		input.performEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(shadowOf(keyboard).isSoftInputVisible());

		// Back asks first; confirming finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Device.dialogText().contains(activity.getString(yf.navi.R.string.quit_desc)));
		Device.press(activity.getString(yf.navi.R.string.confirm));
		assertTrue(activity.isFinishing());
		// Killed processes are cleared after the confirmation, so the kill asserted next comes
		// from destroying the activity.
		ShadowProcess.clearKilledProcesses();
		controller.pause().stop().destroy();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void engineMessagesAndFramesReachTheScreen() throws Exception {
		ActivityController<YFNaviActivity> controller = navigation();
		YFNaviActivity activity = controller.get();
		YFSurfaceView view = view(activity);
		Device.surface(view, 480, 800);
		// SendMessage is called from a plain thread; the wait succeeds only when DealMessage runs
		// on the main looper, since the recorder tags other threads.
		Thread engine = new Thread(() -> activity.SendMessage(5, 6, 7));
		engine.start();
		engine.join();
		Device.idleUntil(() -> calls.contains("DealMessage 5 6 7"));

		// The engine draws its 480x800 bitmap into a frame as large as the surface.
		activity.invalidateFromNative(480, 800, 0, 0, 480, 800);
		assertEquals("nativeOnDraw 480x800", last());
		SurfaceViewShadow.Holder screen = (SurfaceViewShadow.Holder) shadowOf(view).getFakeSurfaceHolder();
		assertEquals(480, screen.frame.getWidth());
		// The engine's bitmap stays 480x800 while the frame grows to 1920 high, so the frame is
		// scaled up to the surface.
		Device.surface(view, 1080, 1920); // a new size: the engine redraws, the frame is scaled
		assertTrue(calls.contains("OnRefresh"));
		// Searching up to one entry past the first SetScreen shows the first sizing is not
		// followed by OnRefresh; only the later size change is.
		assertFalse(calls.subList(0, calls.indexOf("SetScreen 480 800") + 2).contains("OnRefresh"));
		activity.invalidateFromNative(480, 800, 0, 0, 480, 800);
		assertEquals("nativeOnDraw 480x800", last());
		assertEquals(1920, screen.frame.getHeight());
		// Once the surface is destroyed, engine invalidations draw nothing and record no call.
		view.surfaceDestroyed(view.getHolder());
		calls.clear();
		activity.invalidateFromNative(480, 800, 0, 0, 480, 800);
		assertTrue(calls.isEmpty());

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A switch to landscape is passed on as ScreenChange.
		controller.configurationChange(landscape);
		assertEquals("ScreenChange", last());
	}

	@Test
	public void surfaceSizeChoosesTheEngineResolution() throws Exception {
		YFSurfaceView view = view(navigation().get());
		// Surface sizes and the engine resolutions they should pick: both portrait and landscape
		// sizes of at least 480 by 800 map to 480x800, the small ones to 480x272 in the same
		// orientation.
		int[][] sizes = {{1080, 1920}, {800, 600}, {320, 240}, {240, 320}};
		String[] screens = {"480 800", "800 480", "480 272", "272 480"};
		for (int i = 0; i < sizes.length; i++) {
			view.surfaceChanged(view.getHolder(), 0, sizes[i][0], sizes[i][1]);
			// After the first size, each change records one more call after SetScreen, so the
			// expected entry moves from last to second to last.
			assertEquals("SetScreen " + screens[i], calls.get(calls.size() - (i == 0 ? 1 : 2)));
		}
	}

	@Test
	public void engineRequestsOpenTheManagerHomeOrQuit() throws Exception {
		// MapActivity launched by the launcher intent starts navigation once the card holds data
		// it can run, so the next started activity is the navigation intent.
		Phone phone = new Phone("3.0.0.1", "3.1.0.0").installed("jichu_0_3_1_0_0.mdb");
		phone.start(false);
		Intent navi = shadowOf(Device.app()).getNextStartedActivity();
		YFNaviActivity activity = (YFNaviActivity) Robolectric.buildActivity(Device.resolve(navi), navi).setup().get();
		ShadowActivity shadow = shadowOf(activity);

		// Update types 0 and 2 open MapActivity for result with request code 3 and the FromNavi
		// flag.
		for (int type : new int[] {0, 2}) {
			activity.MapOnlineUpdates(type);
			ShadowActivity.IntentForResult manager = shadow.getNextStartedActivityForResult();
			assertEquals(3, manager.requestCode);
			assertEquals(MapActivity.class.getName(), manager.intent.getComponent().getClassName());
			assertTrue(manager.intent.getBooleanExtra("FromNavi", false));
		}
		// With no network, type 1 shows the connection error dialog instead of opening anything.
		Device.network(-1);
		activity.MapOnlineUpdates(1);
		assertTrue(Device.dialogText().contains("网络连接失败"));

		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "com.example.home";
		home.activityInfo.name = "com.example.home.Launcher";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		// BackgroundRun starts whatever answers the home intent, in a new task.
		activity.BackgroundRun();
		Intent launched = shadow.getNextStartedActivity();
		assertEquals("com.example.home.Launcher", launched.getComponent().getClassName());
		assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Earlier kills are cleared so the assertion below sees the one made by Quit.
		ShadowProcess.clearKilledProcesses();
		activity.Quit();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		phone.server.stop();
	}
}

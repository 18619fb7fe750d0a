package com.brinorix.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import host.StoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yf.navi.YFNaviActivity;

/**
 * Starts the app in its host, as a user would on a phone with an empty card: the store stand-in
 * on stubs/store, the launcher's intent, then the buttons a user presses, printing each screen.
 * Not a test: run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		StoreServer store = new StoreServer(new File("stubs/store")).use();
		File card = Files.createTempDirectory("card").toFile();
		Device.card(card, 1 << 20);
		Device.phone();

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(Device.app().getPackageName());
		Activity map = Robolectric.buildActivity(Device.resolve(launcher), launcher).setup().get();
		show(map);
		Device.idleUntil(() -> ((MapActivity) map).getTabHost().getTabWidget().getTabCount() == 3);
		show(map);
		press("现在下载");
		Device.idleUntil(() -> Device.dialogText().contains("已经下载完成了"));
		show(map);
		press("启动导航");
		show(map);
		Intent navi = shadowOf(Device.app()).getNextStartedActivity();
		System.out.println("== intent " + navi);
		YFNaviActivity activity = (YFNaviActivity) Robolectric
				.buildActivity(Device.resolve(navi), navi).setup().get();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		Device.surface((SurfaceView) content.getChildAt(0), 480, 800);
		show(activity);
		store.stop();
	}

	private static void press(String label) throws InterruptedException {
		System.out.println("== press " + label);
		Device.press(label);
	}

	private static void show(Activity activity) throws InterruptedException {
		Device.idleUntil(() -> true);
		System.out.println("== screen " + activity.getClass().getSimpleName()
				+ (activity.isFinishing() ? " (closed)" : "") + ": "
				+ Device.texts(activity.getWindow().getDecorView()));
		if (!Device.dialogText().isEmpty())
			System.out.println("== dialog: " + Device.dialogText());
	}
}

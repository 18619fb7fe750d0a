package com.brinorix.map;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The device's part in the host, for the start and the tests: card, network, permissions, GPS. */
final class Device {
	/** A mounted card at dir holding the data folder, under both spellings the code uses. */
	static File card(File dir, int freeBlocks) throws Exception {
		File folder = new File(dir, "CYNavi");
		folder.mkdirs();
		File alias = new File(dir, "Cynavi");
		if (!alias.exists())
			Files.createSymbolicLink(alias.toPath(), folder.toPath());
		ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(dir, freeBlocks, freeBlocks, freeBlocks);
		return alias;
	}

	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Wi-Fi, the manifest's permissions and an enabled GPS. */
	static void phone() {
		network(ConnectivityManager.TYPE_WIFI);
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** The holder's callbacks, as a device makes them once the surface is there. */
	static void surface(SurfaceView view, int width, int height) {
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
			callback.surfaceChanged(view.getHolder(), 0, width, height);
		}
	}

	/** Runs the main looper while the app's threads work, until done says so (10 s at most). */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The text of the latest dialog, or "" when none is showing. */
	static String dialogText() {
		Dialog dialog = dialog();
		return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
	}

	/** Presses the button of the latest dialog that carries label, as a user taps it. */
	static void press(String label) throws InterruptedException {
		View button = find(dialog().getWindow().getDecorView(), label);
		if (button == null)
			throw new AssertionError("no button " + label + " in " + dialogText());
		button.performClick();
		idleUntil(() -> true);
	}

	/** The first visible view under root that shows text. */
	static View find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE)
			return null;
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts of the visible views, in order. */
	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append('[').append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The activity that the intent a screen started resolves to, as the system would choose it. */
	static Class<? extends Activity> resolve(Intent intent) throws ClassNotFoundException {
		String name = app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return Class.forName(name).asSubclass(Activity.class);
	}
}

/*
 * Shows a plain-text report in a single TextView: the app's version name, then its version code,
 * then the stack trace passed in the launching intent under the STACKTRACE extra key.
 */
package com.brinorix.map;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class BugReportActivity extends Activity {
	static final String STACKTRACE = "fbreader.stacktrace";

	/**
	 * Any failure while reading package info leaves the empty string, so the report still shows a
	 * blank line instead of stopping.
	 */
	private String getVersionName() {
		String versionName = "";
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}

	private String getVersionCode() {
		String versionCode = "";
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			// versionCode is an int, so it is turned into a string by concatenating it with "" to
			// match the other report lines.
			versionCode = info.versionCode + "";
		} catch (Exception e) {
		}
		return versionCode;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		final TextView reportTextView = new TextView(this);
		setContentView(reportTextView);

		final Intent intent = getIntent();
		final String stackTrace = intent.getStringExtra(STACKTRACE);

		reportTextView.append(getVersionName() + "\n");
		reportTextView.append(getVersionCode() + "\n\n");
		reportTextView.append(stackTrace);
	}
}

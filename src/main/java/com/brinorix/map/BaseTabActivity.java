/*
 * Base activity that holds a popup window and a main layout for subclasses. HideMenu dismisses the
 * popup only when one exists.
 */
package com.brinorix.map;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class BaseTabActivity extends Activity {
	protected PopupWindow popWin;
	protected LinearLayout mainLayout;

	/**
	 * 显示菜单
	 */
	public void ShowMenu() {

	}

	/**
	 * 隐藏菜单
	 */
	public void HideMenu() {
		if (popWin != null)
			popWin.dismiss();
	}

	/**
	 * 设置适配器
	 */
	public void setAdapter() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Installed as the default handler for every thread before super.onCreate runs, and bound
		// to this activity.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				BaseTabActivity.this));
		super.onCreate(savedInstanceState);
	}
}

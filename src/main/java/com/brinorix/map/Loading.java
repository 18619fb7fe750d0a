/*
 * A progress dialog that shows a default loading message; close marks it closed and dismisses it,
 * and show clears that mark.
 */
package com.brinorix.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

public class Loading extends ProgressDialog {

	private final String defaultMessage = "加载数据中......";
	private final int TIMEOUT = 30;
	private boolean isClose = false;
	private Runnable runnable;
	
	public Loading(Context context) {
		super(context);
		setMessage(defaultMessage);
		// Polls every 200 ms and dismisses once close is called or 30 seconds, about 150 steps of
		// 0.2, have passed.
		runnable = new Runnable() {
			public void run() {
				float currentTime = 0;
				while (currentTime < TIMEOUT && !isClose) {
					try {
						Thread.sleep(200);
						currentTime += 0.2;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				dismiss();
			}
		};
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void show() {
		super.show();
		isClose = false;
	}

	public void close() {
		isClose = true;
		dismiss();
	}
}

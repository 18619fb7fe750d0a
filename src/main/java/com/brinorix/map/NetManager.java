/*
 * Answers connectivity questions by asking ConnectivityManager for the active network on every
 * call, so results follow the current state. No active network counts as not connected.
 */
package com.brinorix.map;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态管理。
 */
public class NetManager {
	private Context context;

	public NetManager(Context context) {
		this.context = context;
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/**
	 * 返回是否已联网。
	 */
	public boolean isConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 返回是否已连接WiFi。
	 */
	public boolean isWifiConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		// Mobile or any type other than TYPE_WIFI gives false, even when connected.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}

/*
 * Holds the app-wide helpers in static fields. build creates all of them from one Context, and the
 * static getters hand them out. Every getter returns null until build has run, and calling build
 * again replaces every instance. startNaviActivity launches whichever activity answers the
 * yf.navi.YFNAVI action.
 */
package com.brinorix.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 保存导航应用程序运行的基础信息。
 * 信息包括：导航图路径信息、当前安装的导航图本地版本信息、服务器上最新的导航图版本信息。
 */
public class CYNaviAppEnvironment
{
	private static NetManager netManager;
	private static CYNaviPaths cynaviPaths = null;
	private static LocalVersionReader localVersionReader = null;
	private static ServerVersionReader serverVersionReader = null;
	private static VersionChecker versionChecker = null;
	private static Context context = null;
	
	public static void build(Context context)
	{
		CYNaviAppEnvironment.context = context;
		netManager = new NetManager(context);
		// The construction order matters: the local reader and the checker take the paths object,
		// and the checker also takes both readers, so each must exist before the next line builds
		// on it.
		cynaviPaths = new CYNaviPaths(context);
		localVersionReader = new LocalVersionReader(context, cynaviPaths);
		serverVersionReader = new ServerVersionReader(context);
		versionChecker = new VersionChecker(localVersionReader, serverVersionReader, cynaviPaths);
	}
	
	/**
	 * 返回导航图路径。
	 */
	public static CYNaviPaths getCYNaviPaths()
	{
		return cynaviPaths;
	}
	
	/**
	 * 返回当前已安装的导航图版本信息。
	 */
	public static LocalVersionReader getLocalVersionReader()
	{
		return localVersionReader;
	}
	
	/**
	 * 返回服务器上可以下载的导航图版本。
	 */
	public static ServerVersionReader getServerVersionReader()
	{
		return serverVersionReader;
	}

	/**
	 * 返回版本检测类。
	 */
	public static VersionChecker getVersionChecker()
	{
		return versionChecker;
	}
	
	/**
	 * 返回网络管理类。
	 */
	public static NetManager getNetManager()
	{
		return netManager;
	}
	
	/**
	 * 启动导航。
	 */
	public static void startNaviActivity(Activity activity)
	{
		Intent intent = new Intent();
		intent.setAction("yf.navi.YFNAVI");
		activity.startActivity(intent);
	}
}

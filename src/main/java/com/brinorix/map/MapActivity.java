/*
 * Decides at launch whether to hand off to navigation or show the data manager. onCreate stops
 * with an alert when the card or the network is missing. Otherwise it shows a loading indicator
 * and loads the server's update items on a worker thread. The worker then messages a Handler made
 * on the main thread, so the dialog, tab and navigation work in handleMessage runs on the UI
 * thread after loading ends.
 */
package com.brinorix.map;

import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TabHost;

import yf.navi.R;

/**
 * 地图数据管理主界面：读取服务器上的版本信息，数据可用时直接启动导航，
 * 否则显示"已下载"、"下载中"、"未下载"三个分页。
 */
public class MapActivity extends TabActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabmain);

		CYNaviAppEnvironment.build(this);
		if (!CYNaviAppEnvironment.getCYNaviPaths().isAvailable()) {
			Utils.alertEx(this, "没有检测到SD卡，请插入SD卡后再运行。");
			return;
		}
		if (!CYNaviAppEnvironment.getNetManager().isConnected()) {
			Utils.alertEx(this, "网络连接失败，请检查网络设置后再运行。");
			return;
		}

		final Loading loading = new Loading(this);
		loading.show();
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				loading.close();
				Utils.accessUrl(MapActivity.this);
				boolean canRun = CYNaviAppEnvironment.getVersionChecker().canRun();
				// 不是从导航打开且数据可用，直接启动导航
				if (!getIntent().getBooleanExtra("FromNavi", false) && canRun) {
					CYNaviAppEnvironment.startNaviActivity(MapActivity.this);
					finish();
					return;
				}
				addTabs();
				if (!canRun) {
					// The tabs are added first so that the positive choice can switch to tab 1,
					// the "downloading" tab; the negative choice closes the screen.
					Utils.confirm(MapActivity.this, getUpdateStatus(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									getTabHost().setCurrentTab(1);
								}
							}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
				}
			}
		};
		new Thread() {
			public void run() {
				CYNaviAppEnvironment.getVersionChecker().loadUpdateItems();
				// The message carries no data; it only signals that loadUpdateItems has returned.
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	private void addTabs() {
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("downloaded").setIndicator("已下载")
				.setContent(new Intent(this, TabFirstActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("downloading").setIndicator("下载中")
				.setContent(new Intent(this, TabSecondActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("undownloaded").setIndicator("未下载")
				.setContent(new Intent(this, TabThirdActivity.class)));
	}

	/**
	 * 按VersionChecker.canRun的检查顺序返回第一个不满足的条件：
	 * 2 没有皮肤，3 皮肤版本不可用，0 没有资源，1 资源版本不可用，6 地图数据与程序版本不符。
	 */
	private int getUpdateStatus() {
		LocalVersionReader reader = CYNaviAppEnvironment.getLocalVersionReader();
		if ("".equals(reader.getSkinVersion()))
			return 2;
		if (!reader.getSkinVersion().equals(reader.getNeededSkinVersion()))
			return 3;
		if ("".equals(reader.getResVersion()))
			return 0;
		if (!reader.getResVersion().equals(reader.getNeededResVersion()))
			return 1;
		return 6;
	}
}

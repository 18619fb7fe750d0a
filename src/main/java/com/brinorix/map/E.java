/*
 * Shared integer constants: status holds the states an update item moves through, and what holds
 * the Message.what codes that DownloadThread sends to its handlers.
 */
package com.brinorix.map;

public final class E {
	
	public static class status {
		public static final int stop = 0;
		public static final int wait = 1;
		public static final int download = 2;
		public static final int finish = 3;
		public static final int install = 4;
		public static final int failed = 9;
		public static final int pause = 10;
		
	}
	public static class what {
		
		//下载中
		public static final int Downloading = 1;
		//下载完成
		public static final int DowloadComplete = 2;
		//开始安装
		public static final int Installing = 3;
		//安装完成
		public static final int InstallComplete = 4;
		//安装失败
		public static final int InstallFailed = 5;
		//未连接WiFi
		public static final int NoWifi = 6;
		//未联网
		public static final int NoOnline = 7;
		//下载停止
		public static final int DowloadStop = 8;
		//存储错误
		public static final int StoreFailed = 0;
		
	}
}

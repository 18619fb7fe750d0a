/*
 * Plain holder for one update package: server metadata, download and install progress, and flags.
 */
package com.brinorix.map;

public class UpdateItem {
	public long downloadedSize;//下载的大小
	/**
	 * Bytes extracted so far, reset to zero by UnzipThread at each install.
	 */
	public long completeSize;
	public long installedSize;//安装的大小
	public String localVersion;
	public String serverVersion;
	public boolean needToUpdate;
	public boolean hasUpdate;
	
	public String bucket;
	public String code;
	public String name;
	public String date;
	public String size;
	public String unzipSize;
	public String object;
	public String parentCode;
	public String parentName;
	
	public int status;
	
	public boolean isHot;
	public boolean isMdbData;
}

/*
 * Works out the storage root that holds the Cynavi folder and derives the map, download and log
 * paths from it. The constructor first tries mounted external storage and falls back to candidate
 * roots listed in the SdDirectory.txt asset. isAvailable is true only when a root was found and
 * the MDB folder exists or could be created. When no root is found the constructor returns early
 * and the derived paths stay null. getLocalCityFileName then looks up map files by city code
 * inside the MDB folder.
 */
package com.brinorix.map;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 导航图路径信息。
 */
public class CYNaviPaths 
{
	private static final String CYNAVI_FOLDER = "Cynavi";
	
	private String sdcardDirectory = null;
	private String cynaviDirectory = null;
	private String downloadDirectory = null;
	private String downloadLogPath = null;
	private String mdbDirectory = null;
	private boolean isAvailable = false;
	
	/**
	 * Constructor. 使用指定的Context初始化导航图路径信息。
	 * 
	 * @param context 当前应用的上下文对象。 
	 */
	public CYNaviPaths(Context context)
	{
		isAvailable = false;
		
		//获取SD卡路径
		boolean sdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(sdcardExist)
		{ 
			File sdcardDirectoryFile = Environment.getExternalStorageDirectory(); 
			sdcardDirectory = sdcardDirectoryFile.toString() + "/";
			cynaviDirectory = sdcardDirectory + CYNAVI_FOLDER + "/";
		}
		
		// 读配置文件，获得SD卡路径
		if(sdcardDirectory == null || !(new File(cynaviDirectory).exists()))
		{   
			SearchSdcard(context);
		}
		
		if(sdcardDirectory != null)
		{
			isAvailable = true;
		}
		else
		{
			return;
		}
		
		// Recomputed here because SearchSdcard may have replaced sdcardDirectory with a different
		// root.
		cynaviDirectory = sdcardDirectory + CYNAVI_FOLDER + "/";
		mdbDirectory = cynaviDirectory + "MDB/";
		downloadDirectory = cynaviDirectory + "update/temp/";
		downloadLogPath = cynaviDirectory + "update/bin.dat";
		
		File mdb = new File(mdbDirectory);
		if(!mdb.exists())
		{
			// The result of mkdirs decides availability, so a folder that cannot be created marks
			// the paths unusable.
			isAvailable = mdb.mkdirs();
		}
	}
	
	private void SearchSdcard(Context context)
	{
		// Each asset line is a candidate root, and the first one containing a Cynavi folder wins.
		// A root that does not exist is retried with a /mnt prefix, so "/sdcard2" becomes
		// "/mnt/sdcard2/". A root that exists but lacks Cynavi is not retried.
		try (InputStream is = context.getAssets().open("SdDirectory.txt")) {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null) {
				if (!line.endsWith("/")) {
					line = line + "/";
				}
				if ((new File(line)).exists()) {
					if ((new File(line + CYNAVI_FOLDER + "/")).exists()) {
						sdcardDirectory = line;
						return;
					}
				} else {
					line = "/mnt" + line;
					if ((new File(line)).exists()
							&& (new File(line + CYNAVI_FOLDER + "/")).exists()) {
						sdcardDirectory = line;
						return;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 返回是否可用。
	 */
	public boolean isAvailable()
	{
		return isAvailable;
	}
	
	/**
	 * 返回SD卡路径。
	 */
	public String getSdcard()
	{
		return sdcardDirectory;
	}
	
	/**
	 * 返回Cynavi文件夹所在路径。
	 */
	public String getCynaviDirectory()
	{
		return cynaviDirectory;
	}
	
	/**
	 * 返回导航图数据下载目录。
	 */
	public String getDownloadDirectory()
	{
		return downloadDirectory;
	}
	
	/**
	 * 返回导航图下载状态文件路径。
	 */
	public String getDownloadLogPath()
	{
		return downloadLogPath;
	}
	
	/**
	 * 返回MDB文件夹所在路径。
	 */
	public String getMdbDirectory()
	{
		return mdbDirectory;
	}
	
	/**
	 * 根据城市编码返回本地已安装的导航图文件名。
	 */
	public String getLocalCityFileName(String cityCode)
	{
		// 在anonymous inner class中，函数参数使用final声明
		// 才能被anonymous inner class使用
		final String finalCityCode = cityCode;
		File mdbDir = new File(mdbDirectory);
		String[] files = mdbDir.list(new FilenameFilter()
		{
			public boolean accept(File dir, String filename)
			{
				// The city code is inserted into the pattern as is. For code "0101", a file named
				// "a_0101_b.mdb" matches and "a0101b.mdb" does not.
				return filename.matches(".*_" + finalCityCode + "_.*");
			}
		});
		
		// When several files match, the first one in listing order is returned. An empty string
		// means no file for that city.
		if(files.length == 0)
		{
			return "";
		}
		
		return files[0];
	}
}

/*
 * Declares the version queries each concrete reader must answer, covering current and needed
 * versions of the app, resources, skin and map data. It also offers two static helpers: one reads
 * a version string from a file, and one reads the running app's version name.
 */
package com.brinorix.map;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class VersionReader {
	public abstract String getApkVersion();
	public abstract String getResVersion();
	public abstract String getSkinVersion();
	
	public abstract String getNeededResVersion();
	public abstract String getNeededSkinVersion();
	public abstract String getNeededMDBVersion();
	
	/**
	 * First tries a length-prefixed modified UTF-8 string, then, if that leaves the result empty,
	 * reopens the file and takes its first line. Errors are printed and swallowed, so a missing or
	 * unreadable file yields "".
	 */
	public static String getVersionFromPlainTextFile(String filePath){
		String ver = "";
		FileInputStream fis = null;
		DataInputStream dis = null;
		try {
			File file = new File(filePath);
			if (file.exists()) {
				fis = new FileInputStream(file);
				dis = new DataInputStream(fis);
				if (dis.available() > 0) {
					ver = dis.readUTF();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null)
					fis.close();
				if (dis != null)
					dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Fall back to reading the first line as plain text
		if("".equals(ver)){
			try {
				File file = new File(filePath);
				if (file.exists()) {
					fis = new FileInputStream(file);
					dis = new DataInputStream(fis);
					if (dis.available() > 0) {
						// Because at least one byte is available, readLine returns a non-null
						// line, possibly empty.
						ver = dis.readLine();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null)
						fis.close();
					if (dis != null)
						dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ver;
	}
	
	/**
	 * Returns the versionName of the app's own package, or "" if the package manager cannot find
	 * it.
	 */
	public static String getApkVersionOfContext(Context context){
		String ver = "";
		try {
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			ver = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ver;
	}
	
	
}

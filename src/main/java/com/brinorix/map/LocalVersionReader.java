/*
 * Reports the installed app, resource, skin and per-city map data versions, plus the versions this
 * build requires, reading each from its source on first use and keeping it in a field. A null
 * field means "not read yet", so reset() only nulls the fields. The next getter call then rereads
 * from the app context, a version.dat file in the data folder, the R.array.YFData string array or
 * the MDB folder listing.
 */
package com.brinorix.map;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import yf.navi.R;

/**
 * 读取本地已安装的程序、资源、皮肤和地图数据的版本，以及本程序需要的数据版本。
 * 读到的值会保存下来，reset之后重新读取。
 */
public class LocalVersionReader extends VersionReader {
	private Context context;
	private CYNaviPaths cynaviPaths;

	private String apkVersion = null;
	private String resVersion = null;
	private String skinVersion = null;
	private String[] neededVersions = null;
	private Map<String, String> mdbVersions = null;

	public LocalVersionReader(Context context, CYNaviPaths cynaviPaths) {
		this.context = context;
		this.cynaviPaths = cynaviPaths;
	}

	/**
	 * 清除已读取的版本信息，下次使用时重新读取。
	 */
	public void reset() {
		apkVersion = null;
		resVersion = null;
		skinVersion = null;
		neededVersions = null;
		mdbVersions = null;
	}

	@Override
	public String getApkVersion() {
		if (apkVersion == null)
			apkVersion = getApkVersionOfContext(context);
		return apkVersion;
	}

	/**
	 * 返回程序版本的第一段，如"3.0.0.1"返回3。
	 */
	public int getApkBigVersion() {
		// Parses the first dot-separated piece; a version whose first piece is not a number throws
		// NumberFormatException.
		return Integer.parseInt(getApkVersion().split("\\.")[0]);
	}

	@Override
	public String getResVersion() {
		if (resVersion == null)
			resVersion = getVersionFromPlainTextFile(cynaviPaths.getCynaviDirectory() + "res/version.dat");
		return resVersion;
	}

	@Override
	public String getSkinVersion() {
		if (skinVersion == null)
			skinVersion = getVersionFromPlainTextFile(cynaviPaths.getCynaviDirectory() + "skin/version.dat");
		return skinVersion;
	}

	/**
	 * R.array.YFData依次为需要的资源、皮肤、地图数据版本。
	 */
	private String getNeededVersion(int index) {
		if (neededVersions == null)
			neededVersions = context.getResources().getStringArray(R.array.YFData);
		// Only indices 0, 1 and 2 are used, so the array must hold at least three entries.
		return neededVersions[index];
	}

	@Override
	public String getNeededResVersion() {
		return getNeededVersion(0);
	}

	@Override
	public String getNeededSkinVersion() {
		return getNeededVersion(1);
	}

	@Override
	public String getNeededMDBVersion() {
		return getNeededVersion(2);
	}

	/**
	 * 返回MDB文件夹中每个城市数据文件的版本，以城市编码为键。
	 * 文件名如"beijing_0101_3_1_0_0.mdb"，倒数第五段为城市编码。
	 */
	public Map<String, String> getMDBVersions() {
		if (mdbVersions == null) {
			Map<String, String> map = new HashMap<String, String>();
			File[] files = new File(cynaviPaths.getMdbDirectory()).listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile()) {
						String[] array = file.getName().split("_");
						// Every file in the folder needs at least five underscore-separated
						// pieces, or the index drops below zero and throws. For
						// "beijing_0101_3_1_0_0.mdb" the six pieces give the key array[1] =
						// "0101". A later file with the same code overwrites an earlier one.
						map.put(array[array.length - 5], getDataVersionOfCityFromFileName(file.getName()));
					}
				}
			}
			// Directories are skipped, and a missing folder (listFiles gives null) still caches an
			// empty map.
			mdbVersions = map;
		}
		return mdbVersions;
	}

	/**
	 * 由城市数据文件名取得版本，"beijing_0101_3_1_0_0.mdb"返回"3.1.0.0"。
	 */
	public String getDataVersionOfCityFromFileName(String fileName) {
		int pos = fileName.lastIndexOf(".");
		if (pos != -1)
			fileName = fileName.substring(0, pos);
		String[] array = fileName.split("_");
		int n = array.length;
		return array[n - 4] + "." + array[n - 3] + "." + array[n - 2] + "." + array[n - 1];
	}

	/**
	 * 返回指定城市已安装数据的版本，没有安装时返回null。
	 */
	public String getDataVersionOfCityByCode(String code) {
		return getMDBVersions().get(code);
	}
}

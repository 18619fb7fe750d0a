/*
 * Works out, for each updatable part (app package, resources, skin, base map data and each city's
 * map data), whether a newer version exists and whether it must be installed. loadUpdateItems
 * fetches the server's items, fills in local versions and flags in a fixed order, and stores the
 * result for getUpdateItems and hasUpade. canRun separately checks whether the installed
 * resources, skin and city data fit the installed app.
 */
package com.brinorix.map;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class VersionChecker {
	  private LocalVersionReader localVersionReader = null;
	  private CYNaviPaths cynaviPaths = null;
	  private ServerVersionReader serverVersionReader = null;
	  /**
	   * Null until loadUpdateItems has run; hasUpade reads it without a check, so it must not be
	   * called before then.
	   */
	  private Map<String, UpdateItem> updateItems;
	  
	  public VersionChecker(LocalVersionReader localVersionReader, ServerVersionReader serverVersionReader,
			  CYNaviPaths cynaviPaths){
		this.localVersionReader = localVersionReader;
		this.serverVersionReader = serverVersionReader;
		this.cynaviPaths = cynaviPaths;
	  }
	  
	  /**
	   * Returns true only when resources and skin both match their needed versions, with a
	   * non-empty needed version, and every city data version's leading number equals the app's
	   * big version; with no city data only the first two checks apply.
	   */
	  public boolean canRun(){
		  if(("".equals(localVersionReader.getNeededSkinVersion()) || !localVersionReader.getSkinVersion()
					  .equals(localVersionReader.getNeededSkinVersion()))){
			  return false;
		  }
		  if(("".equals(localVersionReader.getNeededResVersion()) || !localVersionReader.getResVersion()
					  .equals(localVersionReader.getNeededResVersion()))){
			  return false;
		  }
		  String apkBigVersion = String.valueOf(localVersionReader.getApkBigVersion());
		  Set<Entry<String, String>> set = localVersionReader.getMDBVersions().entrySet();
		  for (Entry<String, String> entry : set) {
			  // Only the part before the first dot counts, so "3.7" matches big version 3.
			  String ver = entry.getValue().split("\\.")[0];
			  if(!apkBigVersion.equals(ver)){
				  return false;
			  }
		  }
		  return true;
	  }
	  
	  public Map<String, UpdateItem> getUpdateItems(){
		  return updateItems;
	  }
	  
	  /**
	   * The items of the returned map are changed in place. Every per-part step sets the flags
	   * that rectifyUpdateInfo then reads, so it has to run last.
	   */
	  public void loadUpdateItems(){
		  serverVersionReader.loadUpdateItems();
		  Map<String, UpdateItem> updateItems = serverVersionReader.getUpdateItems();
		  setApkUpdateInfo(updateItems);
		  setResUpdateInfo(updateItems);
		  setSkinUpdateInfo(updateItems);
		  setMDBUpdateInfo(updateItems);
		  rectifyUpdateInfo(updateItems);
		  this.updateItems = updateItems;
	  }
	  
	  /**
	   * Only the first and fourth dot-separated parts are compared, so both versions need at least
	   * four parts or indexing throws ArrayIndexOutOfBoundsException. The app item is only ever
	   * marked as having an update here, never as required.
	   */
	  private void setApkUpdateInfo(Map<String, UpdateItem> updateItems){
		  UpdateItem ui = updateItems.get("apk");
		  ui.localVersion = localVersionReader.getApkVersion();
		  String[] serverVer = ui.serverVersion.split("\\.");
		  String[] localVer = ui.localVersion.split("\\.");
		  if(serverVer[0].equals(localVer[0]) && serverVer[3].equals(localVer[3])){
			  ui.hasUpdate = false;
		  }else{
			  ui.hasUpdate = true;
		  }
		  ui.needToUpdate = false;
		  setCompleteSizeOfDownload(ui);
	  }
	  
	  private void setCompleteSizeOfDownload(UpdateItem ui){
		  // The directory and object name are joined with no separator, so the directory value
		  // must supply one. The size of any partly downloaded file is recorded, or 0 if there is
		  // none.
		  File file = new File(cynaviPaths.getDownloadDirectory() + ui.object);
		  if(file.exists()){
			  ui.completeSize = file.length();
		  }else{
			  ui.completeSize = 0;
		  }
	  }
	  
	  private void setResUpdateInfo(Map<String, UpdateItem> updateItems){
		  UpdateItem ui = updateItems.get("res");
		  ui.localVersion = localVersionReader.getResVersion();
		  // An empty local version, or one that differs from the needed version, makes the
		  // resources both available and required.
		  if("".equals(ui.localVersion) || !ui.localVersion.equals(localVersionReader.getNeededResVersion())){
			  ui.needToUpdate = true;
			  ui.hasUpdate = true;
		  }else{
			  ui.needToUpdate = false;
			  ui.hasUpdate = false;
		  }
		  setCompleteSizeOfDownload(ui);
	  }
	  
	  private void setSkinUpdateInfo(Map<String, UpdateItem> updateItems){
		  UpdateItem ui = updateItems.get("skin");
		  ui.localVersion = localVersionReader.getSkinVersion();
		  if(("".equals(ui.localVersion) || !ui.localVersion.equals(localVersionReader.getNeededSkinVersion()))){
			  ui.needToUpdate = true;
			  ui.hasUpdate = true;
		  }else{
			  ui.needToUpdate = false;
			  ui.hasUpdate = false;
		  }
		  setCompleteSizeOfDownload(ui);
	  }
	  
	  /**
	   * A city with no local data gets hasUpdate but not needToUpdate, so it stays an optional
	   * download. A local city whose leading number differs from the server's must update. When
	   * only the second part differs, the update is available but optional. For example, local
	   * "2.3" against server "2.4" is optional, while "1.9" against "2.0" is required.
	   */
	  private void setMDBUpdateInfo(Map<String, UpdateItem> updateItems){
		  Map<String, String> map = getDownloadedCitiesFromLocal();
		  Set<Entry<String, UpdateItem>> set = updateItems.entrySet();
		  for (Entry<String, UpdateItem> entry : set) {
			  UpdateItem ui = entry.getValue();
			  if(ui.isMdbData){
				  String localVerStr = map.get(entry.getKey());
				  if(localVerStr == null){
					  ui.localVersion = "";
					  ui.needToUpdate = false;
					  ui.hasUpdate = true;
				  }else{
					  ui.localVersion = localVerStr;
					  String[] serverVer = ui.serverVersion.split("\\.");
					  String[] localVer = ui.localVersion.split("\\.");
					  if(localVer[0].equals(serverVer[0])){
						  ui.needToUpdate = false;
						  if(localVer[1].equals(serverVer[1])){
							  ui.hasUpdate = false;
						  }else{
							  ui.hasUpdate = true;
						  }
					  }else{
						  ui.needToUpdate = true;
						  ui.hasUpdate = true;
					  }
				  }
				  setCompleteSizeOfDownload(ui);
			  }
		  }
		  // This runs after the loop, so its flags for key "0" replace whatever the loop set.
		  setBaseMdbUpdateItem(updateItems);
	  }
	  /**
	   * Sets the update state of the base map data item (key "0").
	   * @param updateItems update items by key
	   */
	  private void setBaseMdbUpdateItem(Map<String, UpdateItem> updateItems){
		  UpdateItem ui = updateItems.get("0");
		  String localVerStr = localVersionReader.getDataVersionOfCityByCode(ui.code);
		  // Unlike a city, missing base data is always required.
		  if(localVerStr == null){
			  ui.localVersion = "";
			  ui.needToUpdate = true;
			  ui.hasUpdate = true;
		  }else{
			  ui.localVersion = localVerStr;
			  String[] serverVer = ui.serverVersion.split("\\.");
			  String[] localVer = ui.localVersion.split("\\.");
			  if(localVer[0].equals(serverVer[0])){
				  ui.needToUpdate = false;
				  if(localVer[1].equals(serverVer[1])){
					  ui.hasUpdate = false;
				  }else{
					  ui.hasUpdate = true;
				  }
			  }else{
				  ui.needToUpdate = true;
				  ui.hasUpdate = true;
			  }
		  }
	  }
	  
	  private void rectifyUpdateInfo(Map<String, UpdateItem> updateItems){
		  // Resources and skin are taken out so that their versions do not count toward the
		  // highest base version, and they are put back at the end.
		  UpdateItem resItem = updateItems.remove("res");
		  UpdateItem skinItem = updateItems.remove("skin");
		  int maxBaseVer = getMaxBaseVersionAfterUpdate(updateItems);
		  Set<Entry<String, UpdateItem>> set = updateItems.entrySet();
		  for (Entry<String, UpdateItem> entry : set) {
			  UpdateItem ui = entry.getValue();
			  if(!ui.needToUpdate && ui.hasUpdate){
				  int ver = getBaseVersion(ui.localVersion);
				  // Items with an empty local version, such as cities that have not been
				  // downloaded, are never promoted.
				  if(ver == -1)
					  continue;
				  // For example, if some required item brings base version 3 and an optional city
				  // is still on 2.x, that city becomes required too.
				  if(ver < maxBaseVer){
					  ui.needToUpdate = true;
				  }
			  }
		  }
		  UpdateItem apkItem = updateItems.get("apk");
		  if(apkItem.needToUpdate){
			  if(resItem.hasUpdate){
				  resItem.needToUpdate = true;
			  }
			  if(skinItem.hasUpdate){
				  skinItem.needToUpdate = true;
			  }
		  }
		  updateItems.put("res", resItem);
		  updateItems.put("skin", skinItem);
	  }
	  
	  /**
	   * Returns -1 for an empty string, otherwise the number before the first dot; a non-numeric
	   * leading part throws NumberFormatException.
	   */
	  private int getBaseVersion(String versionStr){
		  if(versionStr.length() < 1){
			  return -1;
		  }
		  return Integer.parseInt(versionStr.split("\\.")[0]);
	  }
	  
	  /**
	   * Each item counts with the version it will have afterwards: the server version if it must
	   * update, otherwise its local one.
	   */
	  private int getMaxBaseVersionAfterUpdate(Map<String, UpdateItem> updateItems){
		  int maxBaseVersion = -1;
		  Set<Entry<String, UpdateItem>> set = updateItems.entrySet();
		  for (Entry<String, UpdateItem> entry : set) {
			  UpdateItem ui = entry.getValue();
			  String version;
			  if(ui.needToUpdate){
				  version = ui.serverVersion;
			  }else{
				  version = ui.localVersion;
			  }
			  int baseVersion = getBaseVersion(version);
			  if(maxBaseVersion < baseVersion){
				  maxBaseVersion = baseVersion;
			  }
		  }
		  return maxBaseVersion;
	  }
	  
	  /**
	   * Maps a city code to its local data version. A subdirectory counts as that city with
	   * version "1.1".
	   */
	  public Map<String, String> getDownloadedCitiesFromLocal(){
		  Map<String, String> map = new HashMap<String, String>();
		  String cityName = null;
		  File mdbDir = new File(cynaviPaths.getMdbDirectory());
		  if(mdbDir.exists()){
			  String[] fileList = mdbDir.list();
			  for (int i = 0; i < fileList.length; i++) {
				cityName = fileList[i];
				File file = new File(mdbDir.getPath() + "/" + cityName);
				if(file.isDirectory()){
					map.put(cityName, "1.1");
				}else{
					String[] array = cityName.split("_");
					// The city code is the fifth part from the end of the underscore-separated
					// file name, so names need at least five parts.
					String cityCode = array[array.length - 5];
					String dataVersion = localVersionReader.getDataVersionOfCityFromFileName(cityName);
					map.put(cityCode, dataVersion);
				}
			}
		  }
		  return map;
	  }
	 
	  /**
	   * Returns true as soon as any item, required or optional, has an update.
	   */
	  public boolean hasUpade(){
		  boolean hasUpdate = false;
		  Set<Entry<String, UpdateItem>> set = updateItems.entrySet();
		  for (Entry<String, UpdateItem> entry : set) {
			  UpdateItem ui = entry.getValue();
			  if(ui.hasUpdate){
				  hasUpdate = true;
				  break;
			  }
		  }
		  return hasUpdate;
	  }
}

/*
 * Provides static helpers for a navigation app: it collects device details and posts them to a
 * statistics server, shows alert, confirm and upgrade dialogs, measures and deletes files and free
 * storage, and drives an update download. updateApp loads update items on a worker thread and
 * reports back through a Handler. When the "apk" item has an update, it builds a parameter map and
 * calls downloadOnDialog, which starts DownloadThread and shows a progress dialog. That Handler
 * and the dialog buttons share the static downloadDialog and the download code, and the finished
 * file goes to the package installer.
 */
package com.brinorix.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aliyun.oss.api.OSSClient;
import com.aliyun.oss.module.Response;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;

import yf.navi.R;

public class Utils 
{
	/**
	 * 访问统计URL
	 */
	public static final String STATISTICS_URL = "http://stats.example/MapActive/";
	/**
	 * 下载对话框
	 */
	
	public  static    AlertDialog downloadDialog = null;
	
	static  ArrayList<ArrayList<Map<String, String>>>  mCities;
	
	static  List<Map<String, String>>  mProvinces;
	
	public   static  boolean  IsNaviStarted=false ;//记录导航是否已启动
	
	public  static  boolean  noSpaceAlert=false;//是否已经弹出过空间不足提示
	
	/**
	 * 获取软件相关信息
	 * @param activity
	 * @return
	 */
	public static  Map<String, String>  getPhoneInfo(Activity activity)
	{
		// The returned map holds only strings, so the screen sizes are turned into text by
		// concatenating them with an empty string.
		Map<String, String>  map=new  HashMap<String, String>();
		//
		TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager   wifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		// getMetrics fills dm in place, so the width and height are read only after this call.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		//imei
	    map.put("imei", telephonyManager.getDeviceId());
	    //imsi
	    map.put("imsi", telephonyManager.getSubscriberId());
	    //width
	    map.put("width", dm.widthPixels + "");
	    //heigth
	    map.put("height",  dm.heightPixels + "");
	    //sdk
	    map.put("sdk", android.os.Build.VERSION.RELEASE);
	    //manufacturer
	    map.put("manufacturer",  android.os.Build.MANUFACTURER);
	    //model
	    map.put("model",  android.os.Build.MODEL);
	    //mac address
	    map.put("mac", wifiManager.getConnectionInfo().getMacAddress());
	    //version
	    map.put("version", CYNaviAppEnvironment.getLocalVersionReader().getApkVersion());
	    return map;
	}
	
	/**
	 * 访问统计服务器URL
	 */
	public static  void accessUrl(final Activity activity)
	{
		// The device query and the POST run on a new thread, which keeps network I/O off the
		// calling thread, and the caller gets no result or error back.
		new  Thread()
		{
			public void run() 
			{
				Map<String, String>  map = getPhoneInfo(activity);
				accessUrl(STATISTICS_URL, map);
			}
		}.start();
	}
	
	/**
	 * 访问统计服务器
	 * @param postData
	 */
	public static void accessUrl(Map<String, String>  postData)
	{
		accessUrl(STATISTICS_URL, postData);
	}
	
	/**
	 * 访问统计服务器
	 * @param serverUrl
	 * @param postData
	 */
	public static void accessUrl(String serverUrl, Map<String, String>  postData)
	{
	    try 
	    {
	    	// Failures of any kind, network errors included, are only printed, and the method
	    	// returns normally either way.
	    	OSSClient  client = new OSSClient();
	    	HttpMethod method = client.accessByUrl("POST", serverUrl, postData, null);
	    	Response  response = new Response(method);
		} 
	    catch (Exception e) 
		{
			e.printStackTrace();
		}  
	}
	
	/**
	 * 按更新状态进行提示
	 * @param context
	 * @param updateStatus
	 * @param yesListener
	 * @param noListener
	 */
	public static void confirm(Context context, int updateStatus, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener)
	{
		String  msg="";
		// This branch is checked first, so every status of 6 or more shares one message. A status
		// below 0 matches no branch and leaves the message empty; for example, status 4 asks about
		// missing map data.
		if(updateStatus>=6)
			msg = "检测到有数据在此导航程序上不能使用，导航程序可能不能正常启动，是否要下载新数据？";
		else if(updateStatus == 0)
			msg = "SD卡上没有找到资源文件，是否要下载资源文件？";
		else if(updateStatus == 1)
			msg = "SD卡上资源文件版本不可用，是否要下载最新的资源文件？";
		else if(updateStatus == 2)
			msg = "SD卡上没有找到皮肤文件，是否要下载皮肤文件？";
		else if(updateStatus == 3)
			msg = "SD卡上皮肤文件版本不可用，是否要下载最新的皮肤？";
		else if(updateStatus == 4)
			msg = "SD卡上没有找到地图数据，是否要下载数据？";
		else if(updateStatus == 5)
			msg = "SD卡上地图数据版本不可用，是否要下载数据？";
		//
		confirm(context, msg, "现在下载", "暂不下载", yesListener, noListener);
	}
	
	/**
	 * 删除目录及目录当中文件
	 * @param path
	 * @return
	 */
	public static boolean deleteDir(String path) 
	{
		File f = new File(path);
		// A missing path returns false without touching anything, which is the same value a failed
		// delete gives.
		if(!f.exists())
			return false;
		return deleteDir(f);
	}
	
	/**
	 * 删除目录及目录当中文件
	 * @param dir
	 * @return
	 */
	public static boolean deleteDir(File dir) 
	{
		// Children are deleted depth first, so each directory is empty by the time its own
		// delete() runs, while a plain file goes straight to delete().
		if (dir.isDirectory()) 
		{
			String[] children = dir.list();
			//递归删除目录中的子目录下
			for (int i = 0; i < children.length; i++) 
			{
				// The first failure stops the walk and returns false, so entries already removed
				// stay deleted and the rest stay in place.
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) 
					return false;
			}
		}
		//目录此时为空，可以删除
		return dir.delete();
	}
	
	/**
	 * 获取文件大小
	 * @param path
	 * @return
	 */
	public static long getFileSize(String path)
	{
		long   size   =   0;
		File   f = new File(path);
		// listFiles returns null for a plain file or a path that cannot be listed, so such a path
		// reports its own length, which is 0 if it does not exist.
		File   flist[] = f.listFiles();
		if (flist == null)// 不是文件夹
			return f.length();
		for   (int   i   =   0;   i   <   flist.length;   i++)
		{
			if   (flist[i].isDirectory())   {
				// Subdirectories are summed recursively, giving the total bytes of every file
				// beneath path.
				size   =   size   +   getFileSize(flist[i].toString());
			}   else   {
				size   =   size   +   flist[i].length();
			}
		}
		return   size;
	}
	
	/**
	 * 格式化文件大小
	 * @param object
	 * @return
	 */
	public static String FormatFileSize(Object  object) 
	{
		String  fileS = "" + object;
		//
	    DecimalFormat df = new DecimalFormat("0.00");
	    String fileSizeString= "";
	    // The object is printed to text and parsed as a long, so it must be a whole number such as
	    // a Long or a numeric String; anything else throws NumberFormatException.
	    long newFileSize= Long.parseLong(fileS);
	    // Zero is reported as "0K" rather than "0B". Each other branch divides by the unit it
	    // names: 1536 gives 1536/1024 = 1.5, which is formatted as "1.50K".
	    if (newFileSize==0) {
	      fileSizeString="0K";
	    }
	    else if (newFileSize < 1024) {
	      fileSizeString = df.format((double) newFileSize) + "B";
	    }
	    else if (newFileSize < 1048576) {
	      fileSizeString = df.format((double) newFileSize / 1024) + "K";
	    }
	    else if (newFileSize < 1073741824) {
	    	fileSizeString = df.format((double) newFileSize / 1048576) + "M";
	    }
	    else {
	    	fileSizeString = df.format((double) newFileSize / 1073741824) + "G";
	    }
	    // Two trailing zeros are dropped so whole values read cleanly: 2048 becomes "2.00K" and
	    // then "2K", while "1.50K" keeps its decimals.
	    fileSizeString = fileSizeString.replace(".00B", "B");
	    fileSizeString = fileSizeString.replace(".00K", "K");
	    fileSizeString = fileSizeString.replace(".00M", "M");
	    fileSizeString = fileSizeString.replace(".00G", "G");
	    return fileSizeString;
	}
	
	/**
	 * 弹出警告对话框(点击“确定”关闭指定Activity)
	 * @param context
	 * @param msg
	 */
	public static void alertEx(Context context, String msg)
	{
		// The cast runs before any dialog appears, so a Context that is not an Activity fails
		// here, and the OK button finishes that Activity.
		final Activity  fActivity=(Activity) context;
		alert(context, msg, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{
				if (fActivity != null) {
					fActivity.finish();
				}
			}
		});
	}
	
	/**
	 * 弹出警告对话框
	 * @param context
	 * @param msg
	 */
	public static void alert(Context context, String msg)
	{
		alert(context, msg, null);
	}
	
	/**
	 * 弹出警告对话框
	 * @param context
	 * @param msg
	 * @param listener
	 */
	public static void alert(Context context, String msg, DialogInterface.OnClickListener listener)
	{
		// With a null listener, the OK button just closes the dialog.
		new AlertDialog.Builder(context)
		.setTitle("提示")
		.setMessage(msg)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton("确定", listener)
		.show();
	}
	
	/**
	 * 弹出询问对话框
	 * @param context
	 * @param msg
	 * @param yesListener
	 */
	public static void confirm(Context context, String msg, final DialogInterface.OnClickListener yesListener)
	{
		confirm(context, "提示", msg, "确定", "取消", yesListener, null, null);
	}
	
	/**
	 * 弹出询问对话框
	 * @param context
	 * @param msg
	 * @param yesListener
	 */
	public static void confirm(Context context, String msg, final String yestext, final String notext, final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener noListener)
	{
		confirm(context, "提示", msg, yestext, notext, yesListener, noListener, null);
	}
	
	/**
	 * 弹出询问对话框
	 * @param context
	 * @param msg
	 */
	public static void confirm(Context context, String title, String msg, final String yestext, final String notext, final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener noListener, View   view)
	{
		// The dialog is not cancelable, so the back key cannot close it and the user must pick a
		// button; a null listener on either button just closes it, and a null view shows only the
		// message.
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage(msg)
		.setView(view)
		.setPositiveButton(yestext, yesListener)
		.setNegativeButton(notext, noListener)
		.setCancelable(false)
		.show();
	}
	
	/**
	 * 提示升级
	 * @param context
	 */
	public static void updateMsg(Context context)
	{
		// This passes false for fCloseOnForce, so declining leaves the current Activity open.
		updateMsg(context, "当前导航程序不支持新版数据，请升级导航程序。", null, false);
	}
	
	/**
	 * 提示升级，选择暂不升级时关闭当前Activity
	 * @param context
	 */
	public static void updateExit(Context context, String msg)
	{
		// This passes true, so choosing not to upgrade finishes the calling Activity.
		updateMsg(context, msg, null, true);
	}
	
	/**
	 * 提示升级(缺省弹出可以关闭)
	 * @param context
	 */
	public static void updateMsg(final Context context, String msg)
	{
		// Declining runs an empty listener, which only closes the dialog.
		confirm(context, "提示", msg, "现在升级", "暂不升级", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{
				Utils.updateApp(context);
			}
		}, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{
			}
		}, null);
	}
	
	/**
	 * 升级提示
	 * @param context
	 */
	public static void updateMsg(final Context context, String msg, View  customView, boolean fCloseOnForce)
	{
		confirm(context, "提示", msg, "现在升级", "暂不升级", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{
				Utils.updateApp(context);
			}
		}, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{
				// fCloseOnForce is read when the button is pressed, and the cast needs context to
				// be an Activity.
				if (fCloseOnForce) {
					Activity  fActivity=(Activity) context;
					if (fActivity != null) {
						fActivity.finish();
					}
				}
			}
		}, customView);
	}
	
	/**
	 * 获取手机空间大小
	 * @return
	 */
	public static long getAvailableStore() 
	{
		//检查指定SD卡分区是否存在
		File  directory = new File(CYNaviAppEnvironment.getCYNaviPaths().getCynaviDirectory());
		// The app's own directory is measured when it exists; otherwise the SD card root is
		// measured.
		if(directory.exists())
			return getAvailableStore(CYNaviAppEnvironment.getCYNaviPaths().getCynaviDirectory());
		else
			return getAvailableStore(CYNaviAppEnvironment.getCYNaviPaths().getSdcard());
    }
	   
	/**
	 * 获取手机空间大小
	 * @param filePath
	 * @return
	 */
    public static long getAvailableStore(String filePath) 
    {
    	StatFs  statFs=new StatFs(filePath);
		long  blockSize=statFs.getBlockSize();
		long  blocks=statFs.getAvailableBlocks();
		// Free bytes are available blocks times block size; for example, 1000 blocks of 4096 bytes
		// give 4,096,000 bytes. Both factors are long, so large cards do not overflow int range.
		return blocks*blockSize;
    }
    
    /**
     * 在弹出框中显示下载过程
     * @param context
     * @param download
     */
    public static void downloadOnDialog(final Context  context, Map<String, String> download)
    {
    	final Activity fActivity = (Activity)context;
    	File  targetFile = new File(CYNaviAppEnvironment.getCYNaviPaths().getDownloadDirectory() + download.get("object"));
    	// The target is built from the "object" entry, so a target whose canonical path falls
    	// outside the download directory returns before any view, handler or thread is created.
    	if (!isInsideDirectory(targetFile, CYNaviAppEnvironment.getCYNaviPaths().getDownloadDirectory()))
    	{
    		return;
    	}
    	//依据布局文件downloaddialog生成View对象 
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView =inflater.inflate(R.layout.downloaddialog, null);
		//设置显示的文件名称
		TextView  msgTextView=(TextView)dialogView.findViewById(R.id.txt_msg);
		msgTextView.setText(" " + download.get("msg"));
		//创建表示百分比的TextView
		final  TextView  percentTextView = (TextView)dialogView.findViewById(R.id.txt_percent);
		//状态栏中进度条控件
		final  ProgressBar progress =(ProgressBar)dialogView.findViewById(R.id.progress);
		//
		final  String   code = download.get("code");
		//创建进度同步消息处理器
		final  Handler  handler = new Handler()
		{
			// Each message carries the update item code in obj, and the item is looked up again on
			// every message to read its current completeSize and size.
			public void handleMessage(final Message msg) 
			{
				//下载线程发来的是下载项的编码
				UpdateItem  item = CYNaviAppEnvironment.getVersionChecker().getUpdateItems().get((String)msg.obj);
				//下载结束
				if (msg.what  ==  E.what.DowloadComplete)
				{
					//取消下载对话框的显示
					try 
					{
						// Pausing leaves mShowing false to keep the dialog open, so it is forced
						// back to true here; otherwise dismiss() would treat the dialog as already
						// closed and leave it on screen.
						Field field = downloadDialog.getClass().getSuperclass().getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(downloadDialog, true);
						downloadDialog.dismiss();
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					//
					File  file = new File(CYNaviAppEnvironment.getCYNaviPaths().getDownloadDirectory() + item.object);
					// The path is checked again because it now comes from item.object rather than
					// from the map the dialog was started with.
					if (!isInsideDirectory(file, CYNaviAppEnvironment.getCYNaviPaths().getDownloadDirectory()))
					{
						return;
					}
					//自动安装
		            Intent  intent = new Intent(Intent.ACTION_VIEW);
		            intent.setDataAndType(Uri.parse("file://" + file.toString()),"application/vnd.android.package-archive");
		            fActivity.startActivity(intent);
				}
				//更新进度
				else
				{
		            double  dValue = 0;
		            //
		            if (Long.parseLong(item.size) > 0)
		            {
		            	// size is a decimal string, and when it parses to 0 or less the ratio
		            	// stays 0, which avoids dividing by zero; for example, completeSize 512 of
		            	// size "2048" gives 0.25.
		            	dValue = (double)item.completeSize /(double)Long.parseLong(item.size);
		            }
		            //
		            progress.setProgress((int)(dValue*100));
		            // The percent text changes only for ratios in (0, 1]: 0.25 gives "25.00" and
		            // then "25%" once ".00" is removed, while 0.125 shows "12.50%".
		            if(dValue>0 && dValue<=1 && percentTextView!=null)
		            {
		            	DecimalFormat df = new DecimalFormat("0.00");
		            	String  value=df.format(dValue*100).replace(".00", "");
		            	percentTextView.setText(value + "%");
		            }
				}
			}
		};
		//如果文件已经存在，先删除之
		File  file = new File(CYNaviAppEnvironment.getCYNaviPaths().getDownloadDirectory() + download.get("object"));
		// A file left from an earlier run is removed before the download thread starts, so the new
		// download does not find it on disk.
		if (file.exists()) 
		{
			file.delete();
		}
		//下载线程
		DownloadThread.runNewDownloadThread(context, handler, code);
		
		// The new dialog replaces the static downloadDialog, which the handler and both button
		// listeners read later, so only the latest download dialog is reachable from them.
		downloadDialog = new AlertDialog.Builder(context)
		.setCancelable(false)
		.setTitle(download.get("title"))
		.setView(dialogView)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton("暂停下载", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{
				// The button's current label holds the pause state: "暂停下载" means the download is
				// running, so pressing it suspends, and any other label resumes.
				final   Button  btnPause = downloadDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				//按下按钮将状态改为停止
				if ("暂停下载".equals(btnPause.getText())) 
				{
					DownloadThread.suspendEx(code);
					btnPause.setText("继续下载");
				}
				else
				{
					DownloadThread.resumeEx(code);
					btnPause.setText("暂停下载");
				}
				//调用dialog的dismiss()方法总是会将dialog关闭，但是我希望按下按钮后不关闭dialog，所以我利用反射将dialog的mShowing字段设为false，也就是关闭状态那个字段，这样就把dialog的关闭状态给骗过去了，dialog就不会被关闭了。
				try 
				{
					// The field is looked up on the superclass of arg0's class, so this depends on
					// the dialog's class hierarchy, and a failure here is only printed.
					Field field = arg0.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					//将mShowing变量设为false，表示对话框已关闭
					field.set(arg0,false);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		})
		.setNegativeButton("取消下载", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{
				// The download for this code is stopped before the dialog closes, and mShowing is
				// restored because an earlier pause may have left it false.
				DownloadThread.stopEx(code);
				//利用反射将dialog的mShowing字段设回true，使dismiss()能真正关闭对话框
		        try 
				{
					Field field = arg0.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					//将mShowing变量设为true，表示对话框正在显示
					field.set(arg0,true);
					arg0.dismiss();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}).create();
		//显示下载对话框
		downloadDialog.show();	
    }
    
    private static boolean isInsideDirectory(File file, String directory)
    {
    	try
    	{
    		// Canonical paths resolve "..", "." and symbolic links, so a name like "../x.apk" is
    		// compared by where it really points.
    		String base = new File(directory).getCanonicalPath();
    		// A trailing separator is added so that a sibling such as "/data/dl2/a" does not pass
    		// as being inside "/data/dl"; any IOException counts as outside.
    		if (!base.endsWith(File.separator))
    			base = base + File.separator;
    		return file.getCanonicalPath().startsWith(base);
    	}
    	catch (IOException e)
    	{
    		return false;
    	}
    }
    
    /**
     * 升级程序
     * @param context
     */
    public static void updateApp(final Context  context)
    {
    	final  Activity  fActivity = (Activity)context;
		// When the device is offline, the user is offered the wireless settings screen and nothing
		// is loaded.
		if(!CYNaviAppEnvironment.getNetManager().isConnected())
		{
			new AlertDialog.Builder(context)
			.setTitle("网络错误")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage("网络连接失败，现在就进行网络设置？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int  arg1)
				{
					Intent intent=new Intent(Settings.ACTION_WIRELESS_SETTINGS); 
					fActivity.startActivity(intent); 
				}})
			.setNegativeButton("取消", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int  arg1)
				{
				}})
			.show();
		}
		else
		{
			// The Loading indicator stays up until the handler receives the worker's result.
			final Loading  loading=new Loading(context);
			loading.show();
			//创建进度同步消息处理器
			final  Handler  handler = new Handler()
			{
				// The handler is created on the calling thread, so handleMessage runs there. A
				// what of 2 means offline or a failed load, and any other value means the update
				// items were loaded.
				public void handleMessage(final Message msg) 
				{
					loading.dismiss();
					//
					Map<String, String>  download = new HashMap<String, String>();
					//无法连接网络
					if (msg.what  ==  2)
					{
						Utils.alert(context, "无法连接到服务器。");
					}
					else
					{
						// This reads the "apk" entry the worker loaded, and when it has an update
						// its fields are copied into the string map that downloadOnDialog expects.
						UpdateItem  updateItem = CYNaviAppEnvironment.getVersionChecker().getUpdateItems().get("apk");
						//没有新版本
						if (!updateItem.hasUpdate) {
							Utils.alert(context, "当前导航程序已经是最新版本");
						}
						else
						{
							//获取下载项目参数
							download.put("code", updateItem.code);
							download.put("name", updateItem.name);  
							download.put("size", updateItem.size);
							download.put("unzipsize", updateItem.unzipSize);
							download.put("bucket", updateItem.bucket);
							download.put("object", updateItem.object);
							download.put("date", updateItem.date);
							download.put("compelete", "0");
							download.put("title", "下载导航");
							download.put("version", updateItem.serverVersion);
							// The message combines the server version and the formatted size; for
							// example, size "1536" shows as 1.50K.
							download.put("msg", "版本:" + download.get("version") + " 共 " + Utils.FormatFileSize(download.get("size")));
							Utils.downloadOnDialog(context, download);
						}
					}
				}
			};
			new Thread()
			{
				@Override
				public void run() 
				{
					// Connectivity is checked again on the worker thread because it may have
					// changed since the first check, and an exception from loadUpdateItems also
					// maps to 2.
					Message  message=handler.obtainMessage();
					//检查网络
					if (CYNaviAppEnvironment.getNetManager().isConnected())
					{
						try
						{
							CYNaviAppEnvironment.getVersionChecker().loadUpdateItems();
							message.what=1;
						}
						catch (Exception e)
						{
							//无法连接服务器时读不到版本信息
							message.what=2;
						}
					}
					else
					{
						message.what=2;
					}
					// One message is sent on each run, whichever branch set what, so the handler
					// always gets to dismiss the loading indicator.
					message.sendToTarget();
				}
			}.start();
		}
    }
}

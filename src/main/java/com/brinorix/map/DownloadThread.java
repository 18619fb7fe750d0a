/*
 * Downloads one update item, looked up by its code, into the download directory, resuming from the
 * file's current length with a Range header. A static concurrent map links each code to its
 * running thread, so the static suspendEx, resumeEx, stopEx and stopAll calls from the UI reach
 * it, and run removes the entry when it ends. The loop reads 4 KB chunks and checks free space,
 * stop status, connectivity and WiFi before each read. A lost connection, an early end of stream
 * or a read error sets RESTART, which reopens the stream from completeSize. Progress and the final
 * result go to the caller's handler, and dialogs go through dialogHandler.
 */
package com.brinorix.map;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadThread extends Thread{

	private Context context;
	private Handler handler;
	/**
	 * Volatile because the UI thread writes it through the static calls while the download loop
	 * reads it.
	 */
	private volatile Status status;
	private String code;
	private String path;
	/**
	 * The loop's condition; only stopEx clears it.
	 */
	private volatile boolean isContinue;
	/**
	 * Static, so once the user accepts mobile data in the dialog, every download stops checking
	 * for WiFi.
	 */
	private static boolean noWifiStop = true;
	private static Map<String,DownloadThread> downloadThreads = new ConcurrentHashMap<String, DownloadThread>();
	/**
	 * Keeps the no-WiFi dialog to one post until the next thread is constructed.
	 */
	private static boolean sendNoWifi = false;

	/**
	 * RESTART tells the next loop pass to reopen the stream from completeSize.
	 */
	private enum Status {
		WORKING, SUSPEND, RESTART, STOP
	}

	/**
	 * Lock object for suspend/resume, one per thread; resumeEx must notify on this same object that
	 * run() waits on.
	 */
	private Object control = new Object();

	/**
	 * Runs on the caller's thread and registers in the map before start, so hasRunningThread is
	 * already true when runNewDownloadThread returns; resetting Utils.noSpaceAlert lets this
	 * download show the low-space alert again.
	 */
	private DownloadThread(Context context, Handler handler, String code) {
		this.context = context;
		this.handler = handler;
		this.status = Status.WORKING;
		this.code = code;
		UpdateItem updateItem = CYNaviAppEnvironment.getVersionChecker().getUpdateItems().get(code);
		this.path = CYNaviAppEnvironment.getCYNaviPaths().getDownloadDirectory() + updateItem.object;
		Utils.noSpaceAlert = false;
		// A new download without WiFi asks again.
		sendNoWifi = false;
		// A second thread for the same code replaces the earlier map entry.
		downloadThreads.put(code, this );
		isContinue = true;
	}
	public static void runNewDownloadThread(Context context, Handler handler, String code){
		new DownloadThread(context, handler, code).start();
	}
	/**
	 * The static controls do nothing when no thread is registered for the code.
	 */
	public static void suspendEx(String code){
		DownloadThread downloadThread = downloadThreads.get(code);
		if(downloadThread != null){
			downloadThread.suspendEx();
		}
	}
	public static void resumeEx(String code){
		DownloadThread downloadThread = downloadThreads.get(code);
		if(downloadThread != null){
			downloadThread.resumeEx();
		}
	}
	public static void stopEx(String code){
		DownloadThread downloadThread = downloadThreads.get(code);
		if(downloadThread != null){
			downloadThread.stopEx();
		}
	}
	/**
	 * Iterating a ConcurrentHashMap tolerates threads removing their own entries while this runs.
	 */
	public static void stopAll(){
		Iterator<Entry<String, DownloadThread>> iterator = downloadThreads.entrySet().iterator();
		while(iterator.hasNext()){
			Entry<String, DownloadThread> next = iterator.next();
			next.getValue().stopEx();
		}
	}
	public static boolean hasRunningThread(){
		return downloadThreads.size() >= 1;
	}
	/**
	 * Only sets the flag; the loop blocks on control at its next pass.
	 */
	private void suspendEx(){
		status = Status.SUSPEND;
	}
	private void resumeEx(){
		// Set before notifying, so the woken loop sees WORKING and not SUSPEND.
		status = Status.WORKING;
		synchronized (control) {
			control.notifyAll();				
		}
	}
	private void stopEx(){
		// A suspended thread is woken first so it can reach the STOP check and leave the loop.
		if(status == Status.SUSPEND){
			resumeEx();
		}
		status = Status.STOP;
		isContinue = false;
	}
	@Override
	public void run() {
		RandomAccessFile raf = null;
		InputStream in = null;
		UpdateItem updateItem = CYNaviAppEnvironment.getVersionChecker().getUpdateItems().get(code);
		long itemSize = Long.parseLong(updateItem.size);
		long completeSize = updateItem.completeSize;
		long updateViewStep = 0;

		// With a size of zero or less there is nothing to fetch; for example size 0 and
		// completeSize 0 reports DowloadComplete.
		if(itemSize <=0 ){
			downloadThreads.remove(code);
			Message msg = handler.obtainMessage();
	    	msg.obj = updateItem.code;
	    	msg.what = completeSize >= itemSize ? E.what.DowloadComplete : E.what.DowloadStop;
	    	msg.sendToTarget();
	    	try {
	    		if(raf != null){
	    			raf.close();
	    		}
	    		if(in != null){
	    			in.close();
	    		}
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	return;
		}
		try {
			File file = new File(path);
	    	if(!file.getParentFile().exists()){
	    		boolean mkdirs = file.getParentFile().mkdirs();
	    		Log.v("t", mkdirs + "");
	    	}
			// Mode "rwd" writes file content to storage synchronously on each write.
			raf = new RandomAccessFile(path, "rwd");
			Map<String,String> headers = new HashMap<String, String>();
			//判断是否是续传
			if (file.exists()) {
				long length = file.length();
				raf.seek(length);
				headers.put("Range", "bytes=" + length + "-");
				updateItem.completeSize = file.length();
				completeSize = length;
			}
			
			long len = itemSize;
			in = OSSUtils.getStream(updateItem.bucket, updateItem.object, headers);
			byte[] buffer = new byte[1024 * 4];
			while (isContinue) {
				// Bytes still to fetch, checked on every pass; for example 10 MB total and 4 MB
				// done needs 6 MB free.
				long needSpace = len - completeSize;
				if( needSpace > Utils.getAvailableStore()){
					noSpaceAlert();
					Message m = handler.obtainMessage();
					m.what = E.what.StoreFailed;
					m.obj = updateItem.code;
					m.sendToTarget();
					break;
				}if(status == Status.STOP){
					break;
				}
				// With no connection the loop spins until the network returns, then RESTART
				// reopens the stream.
				if(!CYNaviAppEnvironment.getNetManager().isConnected()){
					status = Status.RESTART;
					continue;
				}
				// The loop keeps rechecking until WiFi returns, the user allows mobile data
				// (noWifiStop false) or cancels (stopAll).
				if(noWifiStop && !CYNaviAppEnvironment.getNetManager().isWifiConnected()){
					noWifiWait();
					continue;
				}
				// While suspended the thread waits here until resumeEx or stopEx notifies control.
				synchronized (control) {
					if(status == Status.SUSPEND){
						try {
							control.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				//重新请求剩余部分
				if(status == Status.RESTART){
					headers.put("Range", "bytes=" + completeSize + "-");
					in = OSSUtils.getStream(updateItem.bucket, updateItem.object, headers);
					status = Status.WORKING;
				}				
				try {
					int size = in.read(buffer);
					// Once completeSize reaches len the loop ends; a -1 before that means the
					// stream closed early, so it is reopened from completeSize.
					if(completeSize < len){
						if(size == -1){
							status = Status.RESTART;
							continue;
						}else{
							raf.write(buffer,0,size);
							completeSize += size;
							updateViewStep += size;
							// Progress is published only after more than 100 KB since the last
							// message, so updateItem.completeSize, which the UI reads, advances in
							// those steps.
							if(updateViewStep > 100 * 1024){//更新速度
								updateViewStep = 0;
								Message msg = handler.obtainMessage();
								msg.what = E.what.Downloading;
								updateItem.completeSize = completeSize;
								msg.obj = updateItem.code;
								msg.sendToTarget();
							}
						}
					}else{
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					status = Status.RESTART;
				}	
			}
	    } catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    } finally{
	    	// Every exit path, whether finished, stopped, low on space or failed, unregisters the
	    	// thread and reports complete only if completeSize reached itemSize, otherwise
	    	// DowloadStop.
	    	downloadThreads.remove(code);
	    	Message msg = handler.obtainMessage();
	    	msg.obj = updateItem.code;
	    	msg.what = completeSize >= itemSize ? E.what.DowloadComplete : E.what.DowloadStop;
	    	msg.sendToTarget();
	    	try {
	    		if(raf != null){
	    			raf.close();
	    		}
	    		if(in != null){
	    			in.close();
	    		}
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	}
	/**
	 * Posts dialogs from the download thread; StoreFailed is the low-space alert, any other value
	 * the no-WiFi confirm.
	 */
	private Handler dialogHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// StoreFailed shows the free space against the item's full size, not the remaining
			// bytes.
			if (msg.what == E.what.StoreFailed) {
				UpdateItem updateItem = CYNaviAppEnvironment.getVersionChecker().getUpdateItems().get(code);
				Utils.alert(context, "SD卡空间只剩下" + Utils.FormatFileSize(Utils.getAvailableStore() + "") + "，下载需要" + Utils.FormatFileSize(updateItem.size));
			} else {
				Utils.confirm(context, 
							"未检测到WiFi连接，继续下载可能产生运营商流量费用。", "继续下载", "取消下载", 
							new OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									// Static, so all downloads stop waiting for WiFi, and this
									// thread is woken.
									noWifiStop = false;
									resumeEx();
								}
							}, 
							new OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									// Declining stops every registered download, not just this
									// one.
									DownloadThread.stopAll();
								}
							});
			}
		}
	};
	/**
	 * Stops this thread; Utils.noSpaceAlert keeps concurrent threads from showing more than one
	 * alert.
	 */
	private void noSpaceAlert(){
		stopEx();
		if(!Utils.noSpaceAlert){
			Utils.noSpaceAlert = true;
			Message msg = dialogHandler.obtainMessage();
			msg.what = E.what.StoreFailed;
			msg.sendToTarget();
		}
	}
	private void noWifiWait(){
		if(!sendNoWifi){
			sendNoWifi = true;
			Message msg = dialogHandler.obtainMessage();
			msg.what = E.what.NoWifi;
			msg.sendToTarget();
		}
	}
}

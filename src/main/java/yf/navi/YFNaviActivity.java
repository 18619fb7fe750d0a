/*
 * Hosts a native navigation engine in one full-screen activity. onCreate loads the native
 * libraries, passes the data folder to native code, initialises it and shows a YFSurfaceView.
 * Start confirms the data folder, prompts for GPS and seeds the engine with the last passive fix.
 * It then streams each GPS fix, with satellite details held in the shared satellitesInfo and
 * satelliteCount fields, into OnGetGPS. SendMessage queues messages on a main-looper handler that
 * routes them back into native DealMessage. Other public methods open screens, show input or end
 * the process.
 */
package yf.navi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.util.Iterator;

import com.brinorix.map.Utils;

public class YFNaviActivity extends Activity { 
	/**
	 * Read by Sdcardpath.GetDataPath to open the SdDirectory.txt asset, so it must be set before
	 * runStaticLibOrFun runs.
	 */
	android.content.res.AssetManager assetManager;
	private UIHandler myhandler;
	protected static native void onPlaybackPositionUpdate(int i);
	public native void ScreenChange();
	public native void DealMessage(int iMsg, int wParam, int lParam);
	public native void Message(int iMsg, float wParam, float lParam);
	public native void OnRefresh();
	private native void OnGpsChange(boolean gpsOn);
	
	private static native void SetDatapath(String datapath);
	private native void Init(double lat, double lon);
	private native void OnGetGPS(int[] satelliteInfo, int count, 
			double latitude, double longitude, float speed, float Accur, float direction, long time);
	
	/**
	 * Five ints per satellite: elevation, azimuth, SNR, PRN and a used-in-fix flag of 1 or 0. The
	 * GPS status listener fills it and each location update passes it to native code.
	 */
	int[] satellitesInfo;
	/**
	 * Number of satellites in satellitesInfo; the filled length is satelliteCount * 5.
	 */
	int satelliteCount;
	private native void nativeInit();

	/**
	 * This nested class hides the top-level yf.navi.UIHandler inside the activity and calls the
	 * activity's own native DealMessage.
	 */
	public class UIHandler extends Handler {
		public UIHandler(Looper looper) {
			super(looper);
		}
		
		@Override
	    public void handleMessage(Message msg) {
			DealMessage(msg.what, msg.arg1, msg.arg2);
	    }
	}
	
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        assetManager = getResources().getAssets();
        // Loads every library and sets the data path; this must happen before nativeInit or any
        // other native call.
        runStaticLibOrFun(this);

        nativeInit();
        
        // prevent the display lock
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Bound to the main looper, so messages sent through SendMessage are handled on the UI
        // thread.
        myhandler = new UIHandler(Looper.getMainLooper());
        
        surfaceView = new YFSurfaceView(this, this);
        setContentView(surfaceView);
    } 
	
	YFSurfaceView surfaceView;
	
	public void onNewIntent(Intent intent) {
	     super.onNewIntent(intent);
	     Log.e("YFNaviActivity", "onNewIntent");
	   }
	
	public void Start(){
		String path = Sdcardpath.GetDataPath(this);
		if(path == null){
			new AlertDialog.Builder(this)    
			 .setIcon(R.drawable.ic_launcher)//图标    
			 .setTitle("ERROR")//标题    
			 .setMessage("请确定数据已拷到SD卡！")//文字    
			 .setPositiveButton("确定",new DialogInterface.OnClickListener(){    
			  
			  public void onClick(DialogInterface dialog,    
			    int which) {    
				  // Ends the whole process, since the engine cannot run without its data.
				  android.os.Process.killProcess(android.os.Process.myPid());   
			 }    
			 }).show();//创建  
			// Returning here leaves the engine without a data path and without GPS listeners.
			return ;
		}
		// The trailing slash lets native code append file names directly.
		SetDatapath(path + "/");
		
		GPSSetting.setGPS(this);
		
		 //注册监听函数
        LocationManager locMan = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        // The passive provider returns the last fix any provider obtained without turning GPS on;
        // it is null when none exists.
        Location lastLocation = locMan.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if(lastLocation != null){
        	Init(lastLocation.getLatitude(), lastLocation.getLongitude());
        }else {
        	// The float zeros widen to doubles, so with no earlier fix the engine starts at
        	// latitude 0, longitude 0.
        	Init(0.0f, 0.0f);
        }
        
        LocationListener locationListener = new LocationListener()
		{    
	
	                    // getTime is in milliseconds, so 1,000,000 ms becomes 1000 s plus 28800 (8
	                    // × 3600) = 29800. satellitesInfo stays null until the first satellite
	                    // status event, so early fixes can pass null with a count of 0.
	                    public void onLocationChanged(Location location)
	                      {
			// 时间换算为秒并加8小时
			OnGetGPS(satellitesInfo, satelliteCount, location.getLatitude(), location.getLongitude(), location.getSpeed(), location.getAccuracy(), location.getBearing(),
					location.getTime() / 1000 + 28800);
	                     }    
	
	                    public void onProviderDisabled(String provider)
	                     {   
	                    	 
	                     }    
	
	                    public void onProviderEnabled(String provider)
	                    {      
	                    	
	                    }    
	 
	                     public void onStatusChanged(String provider, int status,      Bundle extras)
	                     {    
	                                       Log.e("MYLOG","GPSCHANGED");
	                                
	                    	 // AVAILABLE maps to true; OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE
	                    	 // map to false.
	                    	 OnGpsChange(status == LocationProvider.AVAILABLE);
	                     }   
		        };   
		               
        GpsStatus.Listener listener = new GpsStatus.Listener() {     
            public void onGpsStatusChanged(int event) 
            {     
            	switch (event) 
            	  {     
            	     case GpsStatus.GPS_EVENT_FIRST_FIX:   
            	    	 
            	    	// A first fix reports GPS as working even before any status change
            	    	// arrives.
            	    	OnGpsChange(true);
            	   break;     
            	case GpsStatus.GPS_EVENT_SATELLITE_STATUS:    
            		  LocationManager locMan =  (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            		  // A fresh 500-int array, room for 100 satellites at five ints each, replaces
            		  // the old one on every status event.
            		  satellitesInfo = new int[500];
            		  
            		  GpsStatus status=locMan.getGpsStatus(null); //取当前状态    
            		 Iterable<GpsSatellite> iters=status.getSatellites();   
            		                Iterator<GpsSatellite> itrt=iters.iterator(); 
            		               // Reset before the loop so the count reflects only the current
            		               // snapshot.
            		               satelliteCount = 0;
            		                while(itrt.hasNext()){   
            		                    GpsSatellite temp=itrt.next();  
            	
            		                    // Satellite n occupies indices n*5 to n*5+4; the third
            		                    // satellite (count 2) fills 10 through 14.
            		                    satellitesInfo[satelliteCount * 5] = (int)temp.getElevation();
            		                    satellitesInfo[satelliteCount * 5 + 1] = (int)temp.getAzimuth();
            		                    satellitesInfo[satelliteCount * 5 + 2] = (int)temp.getSnr();
            		                    satellitesInfo[satelliteCount * 5 + 3] = temp.getPrn();
            		                    satellitesInfo[satelliteCount * 5 + 4] = temp.usedInFix() ? 1 : 0;
            		                    satelliteCount++;
            		                   
            		              }  
            		break;     
            	      }  
            	
            } 
       };

       locMan.addGpsStatusListener(listener); 
      
		  
        // Minimum time 1000 ms and minimum distance 0, so fixes arrive about once a second even
        // when stationary.
        locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.0f, locationListener);
		
	}
	
//	提醒
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{   
		boolean quit = true;
		// Back only shows the confirm dialog. quit stays true, consuming the key so the activity
		// is not closed by default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{  
			new AlertDialog.Builder(this)    
			 .setIcon(R.drawable.ic_launcher)//图标    
			 .setTitle(R.string.prompt)//标题    
			 .setMessage(R.string.quit_desc)//文字    
			 .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {    
			  
			  public void onClick(DialogInterface dialog,    
			    int which) {    
			 }    
			  })   
			  .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){    
			  
			  public void onClick(DialogInterface dialog,    
			    int whichButton) {    
                   // finish leads to onDestroy, which kills the process.
                   finish();
			 }    
			}).show();
		}  
		else if(keyCode == KeyEvent.KEYCODE_DEL) {
			// The key code doubles as the message id for native code, and the surface view then
			// removes one character of its own input.
			this.DealMessage(KeyEvent.KEYCODE_DEL, 0, 0);
			surfaceView.DeleteChar();
		} else {
			quit = super.onKeyDown(keyCode, event);
		}
		return quit;
	}    
	
	
	
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called only when the activity handles a configuration change itself instead of being
        // recreated; the engine then relays out for the new screen.
        ScreenChange();
    }
	
	public void onReSume(){
		super.onResume();
		// Posting queues OnRefresh on the view's UI-thread message queue, so it runs after the
		// current work finishes.
		surfaceView.post(new Runnable() {
			
			@Override
			public void run() {
				OnRefresh();
			}
		});
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Killing the process also discards native engine state, so the next launch reloads all
		// libraries from scratch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void Quit(){
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	// 发送消息
	public void SendMessage(int msg, int wParam, int lParam) {
			  // obtainMessage reuses a pooled Message with what=msg, arg1=wParam and arg2=lParam.
			  Message m = myhandler.obtainMessage(msg, wParam, lParam);
			  myhandler.sendMessage(m);
	}
	
	public void invalidateFromNative(int width, int height, int left, int top, int right, int bottom) {
		surfaceView.invalidateFromNative(width, height, left, top, right, bottom);
	}
	public void startActivitySafely(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
}
	/**
	 * Resolves the current home-screen activity and launches it, sending this app to the
	 * background without finishing it.
	 */
	public void BackgroundRun() {
        PackageManager pm = getPackageManager();
        ResolveInfo homeInfo =
            pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        ActivityInfo ai = homeInfo.activityInfo;
        Intent startIntent = new Intent(Intent.ACTION_MAIN);
        startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        startIntent.setComponent(new ComponentName(ai.packageName, ai.name));
        startActivitySafely(startIntent);
	}
	
	/**
	 * 1 starts an app update through Utils.updateApp. 0 and every other value open MapActivity
	 * with FromNavi set and request code 3.
	 */
	public void MapOnlineUpdates(int updateType){
		
		 switch (updateType) {
		case 0:
			
			Intent intent = new Intent();
			intent.putExtra("FromNavi", true);
			intent.setClass(this, com.brinorix.map.MapActivity.class);
			startActivityForResult(intent, 3);
			break;
		case 1:
			Utils.updateApp(YFNaviActivity.this);
			break;

		default:
			
				Intent intent1 = new Intent();	
				intent1.putExtra("FromNavi", true);
				intent1.setClass(this, com.brinorix.map.MapActivity.class);
				startActivityForResult(intent1, 3);
			break;
		}
	}

	public void ShowInput(){
		surfaceView.showSoftInput(this);
	}
	
	public void HideInput(){
		surfaceView.hideSoftInput(this);
	}


	//添加静态方法和库
	private static void runStaticLibOrFun(YFNaviActivity context){
		  
		 // SetDatapath is called after only three libraries are loaded, so its native
		 // implementation must come from one of these.
		 System.loadLibrary("crystax_shared");
		 System.loadLibrary("gnustl_shared");
		 System.loadLibrary("Platform");

		// A null result is concatenated as the text "null/"; Start checks the folder again and
		// reports missing data.
		String datapath = Sdcardpath.GetDataPath(context);
		SetDatapath(datapath + "/");
 
		 System.loadLibrary("Json");
		 System.loadLibrary("TinyXml");
		 System.loadLibrary("YFFreeType");
		 System.loadLibrary("YFJpeg");
		 System.loadLibrary("ProtobufLite");
		 System.loadLibrary("Sqlite");
		 System.loadLibrary("YF_Common_Base");
		 System.loadLibrary("YF_Common_Draw2D");
		 System.loadLibrary("YF_Common_Event");
		 System.loadLibrary("YF_Common_Map");
		 System.loadLibrary("YF_Common_UI");
		 System.loadLibrary("YF_Common_TTS_Aisound");
		 System.loadLibrary("QP");
		 System.loadLibrary("YFProtoBuf");
		 System.loadLibrary("YF_Navi_CommonInclude");
		 System.loadLibrary("YF_Navi_DisplayData");
		 System.loadLibrary("YF_Navi_GuideData");
		 System.loadLibrary("YF_Navi_Map2D");
		 System.loadLibrary("YF_Navi_QpProxy");
		 System.loadLibrary("YF_Navi_PoiNew");
		 System.loadLibrary("YF_Navi_Guide");
		 System.loadLibrary("YF_Navi_PathCompute");
		 System.loadLibrary("YF_Navi_SearchNearby");
		 System.loadLibrary("YF_Navi_ProcedureController");
		 System.loadLibrary("YF_Navi_UI");
		 // Loaded last, after all the other libraries, before nativeInit runs in onCreate.
		 System.loadLibrary("YF_Navi");
	}
}

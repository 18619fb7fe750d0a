/*
 * Checks whether the GPS location provider is on. If it is off, or the check throws
 * IllegalArgumentException, it shows the same prompt dialog. The dialog's confirm button opens the
 * system location-source settings screen, and its cancel button only closes the dialog.
 */
package yf.navi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

public class GPSSetting{
	public static void setGPS(Activity context) {
		LocationManager alm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		 //判断GPS是否正常启动
		try 
		{
			
 		// When GPS is already enabled no dialog is built at all.
 		if( alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)){
 			return ;
 		}
	}
 		catch(IllegalArgumentException ex ){
 		
		
		AlertDialog.Builder altdlgTemp = new AlertDialog.Builder(context);
		altdlgTemp.setTitle(R.string.GPSStatusTitle);
		altdlgTemp.setMessage(R.string.GPSNOTEnable);
		// PositiveButton_OnClickListener is a non-static inner class, so a throwaway GPSSetting
		// instance is created just to construct it.
		altdlgTemp.setPositiveButton(R.string.GPSSettingOK,new GPSSetting().new PositiveButton_OnClickListener(context));
		altdlgTemp.setNegativeButton(R.string.GPSSettingCancle, null);
		altdlgTemp.show();
		return;
 		}
 		AlertDialog.Builder altdlgTemp = new AlertDialog.Builder(context);
		altdlgTemp.setTitle(R.string.GPSStatusTitle);
		altdlgTemp.setMessage(R.string.GPSNOTEnable);
		altdlgTemp.setPositiveButton(R.string.GPSSettingOK,new GPSSetting().new PositiveButton_OnClickListener(context));
		altdlgTemp.setNegativeButton(R.string.GPSSettingCancle, null);
		altdlgTemp.show();
		
	}
	
	private class  PositiveButton_OnClickListener implements android.content.DialogInterface.OnClickListener {
		private Activity context;
		private   PositiveButton_OnClickListener(Activity context){
			this.context = context;
		}
		public void onClick(DialogInterface arg0, int arg1) {
			//转到设置
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// Request code 0; any result is delivered to the passed activity.
			context.startActivityForResult(intent,0);
		}
	}
	
}

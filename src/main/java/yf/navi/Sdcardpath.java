/*
 * Finds the folder that holds the navigation data. It first tries CYNavi under the primary
 * external storage, then CYNavi under each directory listed in the SdDirectory.txt asset. Each
 * listed directory is also retried with a /mnt prefix, and the first existing folder wins.
 */
package yf.navi;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Sdcardpath {

	// 获取SD卡根目录
	public static String getSDPath()
	{
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState()
		.equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在
		if (sdCardExist)
		{
			Log.d("sdpath", " mAudio null11111");
			sdDir = Environment.getExternalStorageDirectory();//获取跟目录
		}
		// With storage unmounted sdDir stays null, and String.valueOf yields the text "null",
		// giving a candidate like "null/CYNavi/".
		return String.valueOf(sdDir);
		
	}
	
	public static String GetDataPath(YFNaviActivity context){
		String sdPath = getSDPath();
		File datafile = new File(sdPath +"/CYNavi/");
		if(datafile.exists()){
			return datafile.getAbsolutePath();
		}else{
			InputStream in= null;
			 try {	
				  in = context.assetManager.open("SdDirectory.txt");
		 		} catch (IOException e) {
		 			Log.e("tag", e.getMessage());
		 		}
			try (BufferedReader br = new BufferedReader( new InputStreamReader(in))) {
       	        for(String line = br.readLine(); line != null; line = br.readLine()) {
       	        	datafile = new File(line +"/CYNavi/");
       	        	if(datafile.exists()){
       	        		return datafile.getAbsolutePath();
       	        	}else{
       	        		// Example: a line "/sdcard2" is tried as /sdcard2/CYNavi/ and then as
       	        		// /mnt/sdcard2/CYNavi/.
       	        		line = "/mnt"+line;
       	        		datafile = new File(line +"/CYNavi/");
       	        		if(datafile.exists()){
       	        			return datafile.getAbsolutePath();
       	        		}
       	        	}
       	        }  	
			}catch(IOException e){
				Log.v("testsd", e.getMessage());
				e.printStackTrace();
			}
			// Reached when no candidate exists; Start treats this null as data not copied to the
			// card.
			return null;
		}
		
	}
}

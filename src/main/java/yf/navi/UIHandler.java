/*
 * Handler bound to a given Looper that passes each message's what, arg1 and arg2 to native
 * DealMessage on that looper's thread.
 */
package yf.navi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler extends Handler{

	public UIHandler(Looper looper) {
		super(looper);
	}
	
	@Override
    public void handleMessage(Message msg) {
		DealMessage(msg.what, msg.arg1, msg.arg2);
    }
	
	private native void DealMessage(int arg0, int arg1, int arg2);
}

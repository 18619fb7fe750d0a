/*
 * Hosts a native navigation renderer on an Android surface and routes soft-keyboard text into it.
 * Surface callbacks pick one of four fixed native resolutions from the surface area and
 * orientation and pass it to SetScreen. invalidateFromNative has the native side fill a bitmap,
 * which is scaled to the surface size when the two differ. Touches are rescaled into native
 * coordinates before reaching the activity. The inner input connection forwards typed code points
 * to the activity and keeps a local text copy mirrored into the input method's extracted-text
 * view.
 */
package yf.navi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

final public class YFSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback
{
	/**
	 * Input method bridge: each committed code point goes to the activity, and mText is the
	 * running copy shown in fullscreen extract mode.
	 */
	private class CYFInputConnection extends BaseInputConnection
	{
		public CYFInputConnection(View targetView)
		{
			super(targetView, false);
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition)
		{
			String s = text.toString();
			// One code point at a time; a surrogate pair counts as one.
			for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i)))
			{
				mactivity.DealMessage(10, s.codePointAt(i), 0);
			}

			// The extract view is refreshed only after the input method has requested extracted
			// text with flags equal to 1.
			mText = mText.toString() + text;
			if (mExtractFlag == 1)
			{
				InputMethodManager imm = (InputMethodManager) mactivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
				{
					mEt.startOffset = 0;
					mEt.selectionStart = mText.length();
					mEt.selectionEnd = mText.length();
					mEt.partialStartOffset = -1;
					mEt.partialEndOffset = -1;
					mEt.text = mText;
					imm.updateExtractedText(YFSurfaceView.this, mToken, mEt);
				}
			}
			return true;
		}

		@Override
		public ExtractedText getExtractedText(ExtractedTextRequest request,
				int flags)
		{
			// Keeps the flags and token so that later commitText and DeleteChar calls can push
			// updates to the same request.
			mExtractFlag = flags;
			mToken = request.token;
			mEt.flags = 1;
			mEt.text = mText;
			mEt.startOffset = 0;
			mEt.selectionStart = mText.length();
			mEt.selectionEnd = mText.length();
			mEt.partialStartOffset = -1;
			mEt.partialEndOffset = -1;
			return mEt;
		}
		
		
		@Override
		public boolean performEditorAction(int actionCode) 
		{
		        // Any editor action, including the Done action set in onCreateInputConnection,
		        // simply hides the keyboard.
		        hideSoftInput(mactivity);
		        return true;
		}
	}

	/**
	 * Extracted-text state shared by the input connection and DeleteChar; the cursor is always
	 * placed at the end of mText.
	 */
	ExtractedText mEt = new ExtractedText();
	CharSequence mText = "";
	int mToken = 0;
	int mExtractFlag = 0;

	public YFSurfaceView(Context context, YFNaviActivity activity)
	{
		super(context);
		mactivity = activity;
		getHolder().addCallback(this);

		mInited = false;
		mIsDestroyed = false;
		firstChange = true;

		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public boolean showSoftInput(Context context)
	{
		boolean result = false;
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			imm.showSoftInput(this, 0);
			result = true;
		}

		return result;
	}

	@Override
	public boolean onCheckIsTextEditor()
	{
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT;
		outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
		return new CYFInputConnection(this);
	}
	
	/**
	 * Drops the last char of the local text copy and refreshes the extract view under the same
	 * rule as commitText; empty text is left as it is.
	 */
	public void DeleteChar()
	{
		if (mText.length() > 0)
		{
			mText = mText.subSequence(0, mText.length() - 1);
			if (mExtractFlag == 1)
			{
				InputMethodManager imm = (InputMethodManager) mactivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
				{
					mEt.startOffset = 0;
					mEt.selectionStart = mText.length();
					mEt.selectionEnd = mText.length();
					mEt.partialStartOffset = -1;
					mEt.partialEndOffset = -1;
					mEt.text = mText;
					imm.updateExtractedText(YFSurfaceView.this, mToken, mEt);
				}
			}
		}
	}
	

	public boolean hideSoftInput(Context context)
	{
		boolean result = false;

		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			result = true;
		}

		return result;
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		nativeInit();
		// Pick the native render resolution from the surface area and orientation
		int averageArea = 480 * 536;
		int Area = getWidth() * getHeight();
		if (Area > averageArea)
		{
			if (getWidth() > getHeight())
			{
				NativeX = 800;
				NativeY = 480;
				SetScreen(800, 480);
			} else
			{
				NativeX = 480;
				NativeY = 800;
				SetScreen(480, 800);
			}
		} else
		{
			if (getWidth() > getHeight())
			{
				NativeX = 480;
				NativeY = 272;
				SetScreen(480, 272);
			} else
			{
				NativeX = 272;
				NativeY = 480;
				SetScreen(272, 480);
			}
		}
		// The activity is started only on the first surface creation; later recreations just clear
		// the destroyed flag.
		if (!mInited)
		{
			post(new Runnable()
			{
				public void run()
				{
					mactivity.Start();
				}
			});
		}

		mIsDestroyed = false;
		mInited = true;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
		// Applies the same size rule as surfaceCreated, but with the reported width and height.
		int averageArea = 480 * 536;
		int Area = width * height;
		if (Area > averageArea)
		{
			if (width > height)
			{
				NativeX = 800;
				NativeY = 480;
				SetScreen(800, 480);
			} else
			{
				NativeX = 480;
				NativeY = 800;
				SetScreen(480, 800);
			}
		} else
		{
			if (width > height)
			{
				NativeX = 480;
				NativeY = 272;
				SetScreen(480, 272);
			} else
			{
				NativeX = 272;
				NativeY = 480;
				SetScreen(272, 480);
			}
		}
		mWidth = width;
		mHeight = height;
		// The first change follows creation, where Start has already been posted, so only later
		// changes trigger a refresh.
		if (!firstChange)
		{
			mactivity.OnRefresh();
		}

		firstChange = false;
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mIsDestroyed = true;
	}

	/**
	 * Only runs while a surface exists; the native side draws into a fresh bitmap at native
	 * resolution. Example: 800x480 native on a 1280x720 surface is scaled up before drawing, while
	 * an exact size match is drawn directly.
	 */
	public void invalidateFromNative(int width, int height, int left, int top,
			int right, int bottom)
	{
		if (!mIsDestroyed)
		{
			Bitmap mBitmap = Bitmap.createBitmap(NativeX, NativeY,
					Bitmap.Config.RGB_565);
			Rect Destdirty = new Rect(0, 0, mWidth, mHeight);
			Canvas canvas = getHolder().lockCanvas(Destdirty);
			nativeOnDraw(mBitmap);
			if (((NativeX == mWidth) && (NativeY == mHeight)))
			{
				canvas.drawBitmap(mBitmap, Destdirty, Destdirty, null);
			} else
			{
				Bitmap sbitmap = Bitmap.createScaledBitmap(mBitmap, mWidth,
						mHeight, true);
				canvas.drawBitmap(sbitmap, Destdirty, Destdirty, null);
			}
			getHolder().unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Maps view pixels into native coordinates, e.g. x = 640 on a 1280-wide surface with
		// NativeX 800 becomes 400.
		mactivity.Message(event.getAction(), event.getX() * NativeX / mWidth,
				event.getY() * NativeY / mHeight);
		return true;
	}

	native private void nativeInit();

	native private void nativeOnDraw(Bitmap Nativebitmap);

	native private void SetScreen(int x, int y);

	YFNaviActivity mactivity;
	boolean mInited;
	boolean mIsDestroyed;
	boolean firstChange;
	/**
	 * Native render size chosen by the size rule; mWidth and mHeight hold the actual surface size
	 * from surfaceChanged.
	 */
	int NativeX;
	int NativeY;
	int mWidth;
	int mHeight;
}

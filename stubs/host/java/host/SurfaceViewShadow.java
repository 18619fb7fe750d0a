/*
 * Host stand-in (Robolectric): Robolectric's SurfaceView holder hands out no canvas. As on a
 * device, this one's lockCanvas gives a canvas over a frame of the locked size, and
 * unlockCanvasAndPost shows it (kept as the last frame).
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class SurfaceViewShadow extends ShadowSurfaceView {
	private final Holder holder = new Holder();

	public static class Holder extends FakeSurfaceHolder {
		private Bitmap drawing;
		/** The frame last posted to the screen. */
		public Bitmap frame;

		@Override
		public Canvas lockCanvas(Rect dirty) {
			drawing = Bitmap.createBitmap(Math.max(1, dirty.width()), Math.max(1, dirty.height()),
					Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frame = drawing;
		}
	}

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public Holder getFakeSurfaceHolder() {
		return holder;
	}
}

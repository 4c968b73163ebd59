// Robolectric shadow, a stand-in for the host: Robolectric's SurfaceView has no surface, so its
// holder returns a valid Surface, lockCanvas gives a Canvas over a bitmap of the view's size and
// unlockCanvasAndPost keeps that bitmap as what the screen shows. Registered in robolectric.properties.
package com.draretia.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    private Bitmap locked, posted;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface() {
            @Override public boolean isValid() { return true; }
        };

        @Override public Surface getSurface() { return surface; }

        @Override public Canvas lockCanvas() {
            locked = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(locked);
        }

        @Override public void unlockCanvasAndPost(Canvas canvas) {
            posted = locked;
        }
    };

    @Implementation @Override protected SurfaceHolder getHolder() { return holder; }

    /** What the surface shows: the bitmap of the last canvas posted, or null before the first. */
    public Bitmap getPosted() { return posted; }
}

/*
 * Pinch gestures go through a ScaleGestureDetector to zoomBy, which clamps the zoom to 1..maxZoom
 * and scales a matrix around the fingers' focus point. On the first zoom step the view switches to
 * MATRIX scaling, seeded with the matrix the old scale type produced. When the zoom comes back to
 * 1, the saved scale type is restored.
 */
package gmin.app.reservations.ts.free;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that zooms the picture with a two-finger pinch, between its normal size and
 * the maximum zoom. Back at normal size it is drawn with its own scale type again.
 */
public class ZoomImageView extends ImageView {
    /**
     * Defaults to 1, so pinching changes nothing until setMaxZoom gives a larger value.
     */
    private float maxZoom = 1f;
    private float zoom = 1f;
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Non-null only while zoomed in; holds the scale type to restore at zoom 1.
     */
    private ScaleType baseScaleType;
    private final ScaleGestureDetector scaleDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Example: zoom 1.5, factor 2 and maxZoom 2 give 2, and the matrix is then scaled by 2 /
        // 1.5 ≈ 1.33, so it always carries the total zoom.
        float newZoom = Math.max(1f, Math.min(maxZoom, zoom * factor));
        if (newZoom == zoom) return;
        if (baseScaleType == null) {
            // Start from the picture as the scale type draws it now.
            zoomMatrix.set(getImageMatrix());
            baseScaleType = getScaleType();
            setScaleType(ScaleType.MATRIX);
        }
        zoomMatrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
        zoom = newZoom;
        if (zoom == 1f) {
            setScaleType(baseScaleType);
            baseScaleType = null;
        } else {
            setImageMatrix(zoomMatrix);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Consumes every touch, so the detector sees whole gestures.
        return true;
    }
}

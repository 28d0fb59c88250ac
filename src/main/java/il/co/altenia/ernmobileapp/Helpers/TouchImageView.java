/*
 * Draws its image through one matrix that fitImage resets to a centred fit whenever the drawable
 * or the view size changes. Every touch goes to a ScaleGestureDetector, and pinches scale that
 * matrix about the fingers' focus point. The scale field tracks the total zoom so each step can be
 * clamped between 1 and 4.
 */
package il.co.altenia.ernmobileapp.Helpers;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView fitted to its bounds that the user zooms with two fingers, from 1x to 4x.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private Matrix imageMatrix;
    private float scale = MIN_SCALE;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        imageMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the total zoom: at scale 3, a factor of 2 gives min(4, 6) = 4, and at
                // scale 1.2, a factor of 0.5 gives max(1, 0.6) = 1.
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // At 1x it refits from scratch instead of scaling, which also drops the offset the
                // focus points left, so the image comes back centred.
                if (newScale == MIN_SCALE) {
                    fitImage();
                } else {
                    // The matrix already holds the old scale, so only the ratio is posted: going
                    // from 2 to 3 posts 1.5.
                    float factor = newScale / scale;
                    scale = newScale;
                    imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    setImageMatrix(imageMatrix);
                }
                return true;
            }
        });
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true claims every touch, so the detector sees whole gestures.
        return true;
    }

    /**
     * Centres the whole image in the view at scale 1. The super constructor calls
     * setImageDrawable before init, hence the null check.
     */
    private void fitImage() {
        if (imageMatrix == null) {
            return;
        }
        scale = MIN_SCALE;
        imageMatrix.reset();
        Drawable drawable = getDrawable();
        // Before layout the view size is 0; until onSizeChanged or a new drawable refits it, the
        // matrix stays identity.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            RectF imageRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
            imageMatrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(imageMatrix);
    }
}

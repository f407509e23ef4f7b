/*
 * Keeps an image matrix that fit sets so the whole drawable is centred in the view. Pinches
 * post-scale that matrix around the fingers, and one-finger moves post-translate it while zoomed.
 * scale tracks the zoom over the fit and returns to 1 whenever fit runs, which happens on a new
 * bitmap, a size change or a pinch back to 1.
 */
package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView que muestra la imagen entera, ajustada y centrada, se amplía con el gesto de pellizcar
 * (de 1x a 5x sobre ese ajuste) y, ampliada, se desplaza con un dedo.
 */
public class TouchImageView extends ImageView {

    /**
     * Changed in place: fit sets it, and each pinch and pan post-multiplies it.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Zoom over the fitted size, kept from 1 to 5.
     */
    private float scale = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new zoom and applies only the remaining ratio: at scale 4 a detector
                // factor of 1.5 gives 6, clamped to 5, so the matrix is scaled by 1.25.
                float zoom = Math.max(1f, Math.min(5f, scale * detector.getScaleFactor()));
                float factor = zoom / scale;
                scale = zoom;
                // Returning to 1 refits instead of scaling, which also drops any panning offset.
                if (scale == 1f) {
                    fit();
                } else {
                    matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Before layout the view has zero size and fit returns early; onSizeChanged fits the image
        // once the size is known.
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    // La imagen entera, ajustada a la vista y centrada en ella
    private void fit() {
        Drawable image = getDrawable();
        if (image == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        scale = 1f;
        setImageMatrix(matrix);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // When one of two fingers lifts, tracking moves to the other one so the next
            // one-finger move does not make the image jump.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(remaining);
            lastY = event.getY(remaining);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && scale > 1f) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
            lastX = event.getX();
            lastY = event.getY();
        }
        // Returns true so the view receives the whole gesture.
        return true;
    }
}

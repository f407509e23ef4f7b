/*
 * Keeps its own reference to the current bitmap so rotation and cropping read pixels, not the
 * shown drawable. Decoded, rotated and caller-supplied bitmaps all pass through setImageBitmap,
 * which updates that reference, so each rotation builds on the last. setImageResource clears it,
 * after which rotateImage does nothing and getCroppedImage returns null. The ratio setters only
 * store values that getCroppedImage reads when it runs.
 */
package com.lorridex.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Vista de imagen recortable: muestra una imagen, la gira y entrega el recorte.
 * El recorte es la imagen entera o, con relación de aspecto fija, el mayor rectángulo centrado con esa relación.
 */
public class CropImageView extends ImageView {

    private Bitmap bitmap;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean fixedAspectRatio;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageResource(int resId) {
        bitmap = null;
        super.setImageResource(resId);
    }

    public void setImageUriAsync(final Uri uri) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    setImageBitmap(result);
                }
            }
        }.execute();
    }

    public void rotateImage(int degrees) {
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // The filter flag smooths the result; a 90-degree turn swaps width and height.
            setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
        }
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (fixedAspectRatio) {
            // Cross-multiplies to compare width/height with X/Y in integers: 400x300 at 1:1 gives
            // 400 > 300, so width becomes 300.
            if (width * aspectRatioY > height * aspectRatioX) {
                width = height * aspectRatioX / aspectRatioY;
            } else {
                // Image no wider than the ratio: 300x400 at 4:3 gives 900 <= 1600, so height
                // becomes 300*3/4 = 225.
                height = width * aspectRatioY / aspectRatioX;
            }
        }
        // Centres the crop: 300x300 taken from 400x300 starts at x = 50, y = 0.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
    }
}

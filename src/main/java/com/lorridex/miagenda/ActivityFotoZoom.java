/*
 * Shows the image file named by the "PATH" extra in a TouchImageView. onCreate reads the path,
 * binds the view, then decodes and shows the file.
 */
package com.lorridex.miagenda;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityFotoZoom extends AppCompatActivity {

    private String photoPath;
    private TouchImageView photoView;

    /**
     * A sample size of 1 decodes the file at full resolution, without downsampling.
     */
    private void showImage() {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inSampleSize = 1;
        Bitmap bmpFoto = BitmapFactory.decodeFile(photoPath, bmpFactoryOptions);
        photoView.setImageBitmap(bmpFoto);
    }

    private void bindViews() {
        photoView = findViewById(R.id.TouchImage);
    }

    /**
     * With no extras, photoPath stays null.
     */
    private void readExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            photoPath = bundle.getString("PATH");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foto_zoom);
        readExtras();
        bindViews();
        showImage();
    }
}

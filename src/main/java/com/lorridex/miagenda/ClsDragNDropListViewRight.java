package com.lorridex.miagenda;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ListView cuyas filas se arrastran por su asa derecha (ver ClsDragNDropListViewLeft).
 */
public class ClsDragNDropListViewRight extends ClsDragNDropListViewLeft {

    public ClsDragNDropListViewRight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // El asa ocupa la quinta parte derecha de la fila
    @Override
    boolean isOnHandle(float x) {
        return x > getWidth() * 4 / 5f;
    }
}

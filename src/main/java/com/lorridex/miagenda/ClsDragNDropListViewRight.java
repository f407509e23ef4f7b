package com.lorridex.miagenda;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ListView cuyas filas se arrastran por su asa (imgPuntero, a la derecha; ver ClsDragNDropListViewLeft).
 */
public class ClsDragNDropListViewRight extends ClsDragNDropListViewLeft {

    public ClsDragNDropListViewRight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

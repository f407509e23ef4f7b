/*
 * Draws recent amplitudes as vertical lines spaced 5 px apart, each centred on the view's
 * mid-height. onSizeChanged creates the list, so it must run before addAmplitude or onDraw, and
 * every size change discards the stored values.
 */
package com.lorridex.miagenda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class ClsViewRecord extends View {
    private Paint paint = new Paint();

    private List<Float> amplitudes;
    private int width;
    private int height;

    public ClsViewRecord(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.ColAmplitud));
        paint.setStrokeWidth(5f);
    }

    public void addAmplitude(float amplitude) {
        amplitudes.add(amplitude); //agregar la amplitud más reciente
        int longitud=amplitudes.size()*5;
        // At most about width/5 values are kept: with width 500, the 100th add gives 500, so the
        // oldest is removed, leaving 99.
        if (longitud >= width) { // Desplazar las amplitudes anteriores hacia la izquierda
            amplitudes.remove(0);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        float centerY = height / 2;
        float startX = 0;

        // Dibujar las amplitudes
        for (float amplitude : amplitudes) {
            // An amplitude of 5000 gives a 100 px line, 50 px above and 50 px below the centre.
            float lineHeight = amplitude / 50f; // Altura de la línea según la amplitud
            startX += 5f;
            canvas.drawLine(
                    startX,
                    centerY + (lineHeight / 2),
                    startX,
                    centerY - (lineHeight / 2),
                    paint
            );
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;

        amplitudes = new ArrayList<Float>(width/5); //una colección para almacenar las amplitudes
    }
}

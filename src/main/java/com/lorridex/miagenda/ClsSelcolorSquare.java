/*
 * Draws a saturation/value square for one hue by multiplying a left-to-right gradient, from white
 * to the pure hue, with a top-to-bottom gradient from white to black. setHue stores the hue and
 * invalidates the view, so the next onDraw rebuilds the horizontal gradient with it. The vertical
 * gradient is built only once, on the first draw, from the height measured then.
 */
package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ClsSelcolorSquare extends View {

    Paint mPaint;
    Shader mShader;
    /**
     * Saturation and value stay at 1, so HSVToColor yields the fully saturated hue.
     */
    final float[] mHSV = new float[] { 1.f, 1.f, 1.f};

    public ClsSelcolorSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPaint == null) {
            mPaint = new Paint();
            mShader = new LinearGradient(0,0,0,getMeasuredHeight(), Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        }
        int RGB = Color.HSVToColor(mHSV);
        Shader luminosity = new LinearGradient(0,0,getMeasuredWidth(),0,Color.WHITE,RGB,Shader.TileMode.CLAMP);
        Shader shader = new ComposeShader(mShader,luminosity,PorterDuff.Mode.MULTIPLY);
        mPaint.setShader(shader);
        canvas.drawRect(0,0,getMeasuredWidth(),getMeasuredHeight(),mPaint);
    }

    void setHue(float hue) {
        mHSV[0] = hue;
        invalidate();
    }
}

/*
 * Draws a menu entry as an optional icon with a title centered beneath it, using one Paint for
 * both the text and the bitmap. Every constructor runs init to prepare that paint. setTitle,
 * setIcon and setTitleColor change state and request a redraw, and onDraw then places both parts
 * around the view's center.
 */
package com.pelrabex.apps.proplayer.CustomViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CustomMenuItem extends View {

    Paint paint;
    String title = "";
    Bitmap icon;

    public CustomMenuItem(Context context) {
        super(context);
        init();
    }

    public CustomMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init(){
        paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(20);
        paint.setColor(Color.WHITE);
        icon = BitmapFactory.decodeResource(getResources(), 0);

    }

    public void setTitle(String title){
        this.title = title;
        invalidate();
    }

    /**
     * Scales the decoded drawable to 60x60 so that onDraw's fixed 30-pixel offsets center it; on a
     * 200x200 view it spans 70 to 130 on both axes.
     */
    public void setIcon(int res){
        icon = BitmapFactory.decodeResource(getResources(), res);
        icon = Bitmap.createScaledBitmap(icon, 60, 60, false);
        invalidate();
    }

    public void setTitleColor(int titleColor){
        if(paint != null) {
            paint.setColor(titleColor);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(icon != null) {
            canvas.drawBitmap(icon, (getWidth()/2) - 30, (getHeight()/2) - 30, paint);
        }
        // The baseline sits at center + 30 + text size, just below the icon's bottom edge; with
        // size 20 on a 200-tall view it is at 150.
        canvas.drawText(title, (getWidth()/2), (getHeight()/2) + 30 + paint.getTextSize(), paint);

        invalidate();
    }
}

/*
 * Draws a fixed backdrop: a 200x200 icon centered over a grid of colored music-note bitmaps. The
 * constructor decodes the icon and picks one random note color for each of 30 columns, and onDraw
 * repaints that same grid and reschedules itself every 100 ms.
 */
package com.pelrabex.apps.proplayer.CustomViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.pelrabex.apps.proplayer.R;

import java.util.Random;

public class MusicRainView extends View {

    Bitmap[] bitmaps;
    Bitmap icon;
    int[] randomX, randomY;
    int[] bmpIds = new int[]{
            R.drawable.music_blue,
            R.drawable.music_pink,
            R.drawable.music_red,
            R.drawable.music_yellow
    };

    public MusicRainView(Context context) {
        super(context);
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.pro_ic);
        icon = Bitmap.createScaledBitmap(icon, 200, 200, false);
        bitmaps = new Bitmap[30];
        randomX = new int[bitmaps.length];
        randomY = new int[bitmaps.length];
        for(int c=0; c<bitmaps.length; c++){
            // The index ranges from 0 to 3, so each column gets one of the four bmpIds colors.
            bitmaps[c] = BitmapFactory.decodeResource(getResources(), bmpIds[new Random().nextInt(bmpIds.length)]);
            randomX[c] = c*30;
            randomY[c] = new Random().nextInt(60);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int i = 0;
        canvas.drawBitmap(icon, (getWidth()/2)-100, (getHeight()/2)-100, new Paint());
        for(i=0; i<bitmaps.length; i++){
            for(int r=0; r<bitmaps.length; r++){
                // Column i always reuses bitmaps[i], so every note in a column has the same color;
                // 30 columns by 30 rows at 60-pixel steps cover 1800x1800 pixels from the top-left
                // corner.
                canvas.drawBitmap(bitmaps[i], i*60, r*60, new Paint());
            }
        }
        postInvalidateDelayed(100);

    }


}

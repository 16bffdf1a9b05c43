/*
 * Supplies one preview view per drawable resource id in bgs. Each image is decoded on a background
 * thread and set as the background of the view's ImageView through a Handler.
 */
package com.pelrabex.apps.proplayer.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelrabex.apps.proplayer.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ThemeShowcaseAdapter extends BaseAdapter {
    Context context;
    int[] bgs;
    Handler handler;

    public ThemeShowcaseAdapter(Context context, int[] bgs) {
        this.context = context;
        this.bgs = bgs;
    }

    @Override
    public int getCount() {
        return bgs.length;
    }

    /**
     * No item objects or stable ids are exposed: getItem is null and every id is 0, so callers
     * work only with positions.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // Recreated on each call on the caller's thread, so the posted runnable runs on that
        // thread.
        handler = new Handler();
        final LinearLayout showcaseLayout = (LinearLayout) ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.theme_showcase, viewGroup, false);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final ImageView showcaseView = (ImageView)
                        showcaseLayout.findViewById(R.id.imageShowcaseImageView);
                // Any exception while decoding is swallowed and nothing is posted, so the inflated
                // layout keeps its own background.
                try {
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), bgs[position]);
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 50 is ignored and the round trip keeps
                    // the decoded pixels in a separate bitmap.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 50, bout);
                    final Bitmap finalBitmap = BitmapFactory.decodeStream
                            (new ByteArrayInputStream(bout.toByteArray()));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showcaseView.setBackground(new BitmapDrawable(finalBitmap));
                        }
                    });
                } catch (Exception e) {
                }
                System.gc();
            }
        });
        t.start();
        // Returned at once, before its image is set; the background appears when the posted
        // runnable runs.
        return showcaseLayout;
    }
}

/*
 * Shows a favourites card that steps through a song list one song at a time, showing each song's
 * title and album art for two seconds. The list must be passed in through setSongs before the view
 * is created. A background thread walks the list, and every view change it causes goes through the
 * fragment's Handler.
 */
package com.pelrabex.apps.proplayer.fragments;

import android.app.Fragment;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class FavoritesFragment extends Fragment {

    ArrayList<Song> favSongs;
    /**
     * Created when the fragment is constructed, so it posts to that thread's Looper; both the
     * title updates and the art updates from the background thread are posted through it.
     */
    Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View base = inflater.inflate(R.layout.fav_layout, container, false);

        ImageView favArtView = (ImageView) base.findViewById(R.id.favArtView);
        TextView titleView = (TextView) base.findViewById(R.id.favTitleView);

        // With no list set, the fragment returns a null view and nothing is shown.
        if (favSongs == null) {
            base = null;
        } else {
            // Runs through the list once and then stops; at 2000 ms per song, five songs take
            // about ten seconds.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < favSongs.size(); i++) {
                        // Called on the background thread, so the image is loaded off the main
                        // thread; the method posts its own view change.
                        setAlbumArtFromId(favSongs.get(i).getAlbumId(), favArtView);

                        // Copied into a final local so the posted Runnable still reads this song's
                        // index after the loop moves on.
                        final int finalI = i;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                titleView.setText(favSongs.get(finalI).getTitle());
                            }
                        });

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }

        return base;
    }

    /**
     * Appends the album id to the album-art content URI and loads the bitmap. It then re-encodes
     * the bitmap as JPEG at quality 50 and decodes those bytes again, so the posted background is
     * a lower-quality copy.
     */
    public void setAlbumArtFromId(long artFromId, final ImageView view) {
        Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, artFromId);

        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), albumArtUri);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bout);
            final Bitmap finalBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bout.toByteArray()));

            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.setBackground(new BitmapDrawable(finalBitmap));
                }
            });
        } catch (Exception e) {
            // Any failure while loading or re-encoding falls back to the bundled default art.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.setBackgroundResource(R.drawable.default_art);
                }
            });
        }
    }

    public void setSongs(ArrayList<Song> songs) {
        favSongs = songs;
    }
}

/*
 * Backs a list of playlist songs. Each row shows the title and artist in asset fonts, a formatted
 * duration, album art loaded on a background thread, and an equalizer animation when the song is
 * flagged as playing. list is the caller's own ArrayList, which the filter methods clear and
 * refill from resultList, a copy taken at construction. resultList is therefore the full set and
 * list is what is shown. syncNowPlaying separately loads a saved playlist file into nowPlaying.
 */
package com.pelrabex.apps.proplayer.adapters;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;

import eu.gsottbauer.equalizerview.EqualizerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class PlaylistSongAdapter extends BaseAdapter {

    ArrayList<Song> list;
    Context context;
    LayoutInflater songInflater;
    ArrayList<Song> resultList;
    ArrayList<Song> nowPlaying;
    SharedPreferences prefs;
    int pos;
    int animCode = 0;
    Activity activity = null;
    Song selectedSong = null;
    ArrayList<Song> mStringFilterList;
    Handler handler;


    public PlaylistSongAdapter(Context c, ArrayList<Song> theSongs) {
        // Kept by reference, not copied, so when filter and reset clear and refill this list the
        // caller's list changes too.
        list = theSongs;
        context = c;
        songInflater = LayoutInflater.from(context);
        resultList = new ArrayList<>();
        // Snapshot of the songs at construction. Later additions to the caller's list do not
        // appear here, and every filter draws only from this copy.
        resultList.addAll(theSongs);
        nowPlaying = new ArrayList<>();
        prefs = context.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Song getItem(int i) {
        // Records the last requested index in pos as a side effect.
        pos = i;
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // getView runs on the UI thread, so this Handler posts back to it from the loader thread.
        // A fresh row is inflated on every call rather than reusing view, so the art is applied
        // without any tag check.
        handler = new Handler();
        RelativeLayout songLayout = (RelativeLayout) songInflater.inflate(R.layout.playlist_song_layout_new, viewGroup, false);
        final EqualizerView equalizerView = songLayout.findViewById(R.id.equalizerView);
        TextView titleView = (TextView) songLayout.findViewById(R.id.titleView);
        TextView durationView = (TextView) songLayout.findViewById(R.id.durationView);
        final ImageView artView = songLayout.findViewById(R.id.albumArtViewSong);
        Typeface custom_title_font = Typeface.createFromAsset(context.getAssets(), "BRADHITC.TTF");
        Typeface custom_artist_font = Typeface.createFromAsset(context.getAssets(), "angelina.TTF");
        TextView artistView = (TextView) songLayout.findViewById(R.id.artistView);
        Song currentSong = list.get(i);
        equalizerView.setVisibility(View.INVISIBLE);
        titleView.setText(currentSong.getTitle());
        artistView.setText(currentSong.getArtist());
        titleView.setTypeface(custom_title_font);
        artistView.setTypeface(custom_artist_font);
        // A duration that is not an integer string leaves durationView with its layout text, and
        // the error is only logged.
        try {
            durationView.setText("" + getLength(Integer.parseInt(currentSong.getDuration())));
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }

        songLayout.setTag(currentSong.getId());
        new Thread(new Runnable() {
            @Override
            public void run() {
                setAlbumArtFromId(currentSong.getAlbumId(), artView);
                // The playing flag is read on the background thread after the art has loaded. The
                // equalizer is then shown and animated on the UI thread.
                if(currentSong.isPLaying){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            equalizerView.setVisibility(View.VISIBLE);
                            equalizerView.animateBars();
                        }
                    });
                }
            }
        }).start();
        if (animCode == 1) {
            // With a single animation in the array, the random index is always 0.
            int[] anims = {R.anim.slide_in_right};
            int ran = new Random().nextInt(anims.length);
            Animation animation = AnimationUtils.loadAnimation(context, anims[ran]);
            songLayout.setAnimation(animation);
        }
        return songLayout;
    }


    public void filter(String query) {
        // Matching is a case-insensitive substring test on the title only, using the default
        // locale. An empty query restores every song from resultList.
        String charText = query.toLowerCase(Locale.getDefault());
        list.clear();
        if (charText.length() == 0) {
            list.addAll(resultList);
        } else {
            for (Song song : resultList) {
                if (song.getTitle().toLowerCase(Locale.getDefault())
                        .contains(charText)) {
                    list.add(song);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void filter(String query, String option) {
        String charText = query.toLowerCase(Locale.getDefault());
        list.clear();
        // Only option "all" fills the list. It tests the title, then the artist, then the album,
        // and adds a song at most once. Any other option leaves the list empty before notifying.
        if (option.equals("all")) {
            if (charText.length() == 0) {
                list.addAll(resultList);
            } else {
                for (Song song : resultList) {
                    if (song.getTitle().toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        list.add(song);
                    } else if (song.getArtist().toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        list.add(song);
                    } else if (song.getAlbum().toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        list.add(song);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Turns milliseconds into a compact string. The checks below overwrite length in order, so the
     * last matching case wins. For example, 3725000 ms is 3725 s, which gives 62 min and 5 s, then
     * 1 h and 2 min, so "1h2m5s". 65000 gives "1m5s", 3605000 gives "1h5s", and anything under one
     * second gives "".
     */
    public String getLength(int time) {
        time = time / 1000;
        int hrs = 0;
        int mins = time / 60;
        int secs = time % 60;
        if (mins >= 60) {
            hrs = mins / 60;
        }
        mins = mins % 60;
        String length = "";
        if (hrs == 0) {
            length = mins + "m" + secs + "s";
        }
        if (mins == 0 && hrs != 0) {
            length = hrs + "h" + secs + "s";
        }
        if (mins == 0 && hrs == 0) {
            length = secs + "s";
        }
        if (hrs == 0 && mins == 0 && secs == 0) {
            length = "";
        }
        if (mins != 0 && hrs != 0) {
            length = hrs + "h" + mins + "m" + secs + "s";
        }
        return length;
    }

    public Filter getFilter() {
        return null;
    }

    public void reset() {
        // Restores the full song set but does not call notifyDataSetChanged, so the caller has to
        // refresh the view itself.
        list.clear();
        list.addAll(resultList);
    }

    public void setAlbumArtFromId(long artFromId, final ImageView imageView) {
        Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, artFromId);

        try {
            // Reads the cover from the media provider on the calling background thread. It is then
            // re-encoded as JPEG at quality 50 and decoded again, so the row gets a lower-quality
            // copy.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), albumArtUri);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50 , bout);
            final Bitmap finalBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bout.toByteArray()));

            handler.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(finalBitmap);
                }
            });


        } catch (Exception e) {
            // Any exception, such as an album with no cover, shows default_art instead.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageResource(R.drawable.default_art);
                }
            });
        }
    }


    /**
     * Replaces nowPlaying with the list serialized at Constants.PLAYLIST_FILE_PATH. If the file is
     * missing, or reading fails with an IOException or ClassNotFoundException, nowPlaying keeps
     * its previous value and the error is only logged.
     */
    public void syncNowPlaying() {
        File f = new File(Constants.PLAYLIST_FILE_PATH);
        if (f.exists()) {
            try {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(Constants.PLAYLIST_FILE_PATH));
                nowPlaying = (ArrayList<Song>) ois.readObject();
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void setAnimCode(int code) {
        // Code 1 makes getView attach a slide-in animation to every row built afterwards; any
        // other value adds none.
        animCode = code;
    }

    public void setActivity(Activity a) {
        activity = a;
    }

}

/*
 * Shows playlist songs in a CdsRecyclerViewAdapter, whose base also receives the list at
 * construction, and binds rows in bindHolder. Each bind tags the art view with the album id and
 * the equalizer with the Song object. A background thread then loads the cover and, if the song is
 * flagged as playing, posts the equalizer animation. Both posts to the UI thread check those tags
 * first, so a recycled holder is not updated for a song it no longer shows. list is the caller's
 * list; resultList is a copy taken at construction.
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
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gaurav.cdsrecyclerview.CdsRecyclerViewAdapter;
import com.pelrabex.apps.proplayer.CommonFunctions;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;

import eu.gsottbauer.equalizerview.EqualizerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class PlaylistSwipDragAdapter extends CdsRecyclerViewAdapter<Song, PlaylistSwipDragAdapter.MyViewHolder> {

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

    public boolean isBarEnabled = false;

    public PlaylistSwipDragAdapter(Context c, ArrayList<Song> theSongs) {
        super(c, theSongs);
        list = theSongs;
        context = c;
        songInflater = LayoutInflater.from(context);
        resultList = new ArrayList<>();
        resultList.addAll(theSongs);
        nowPlaying = new ArrayList<>();
        prefs = context.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created on the thread that creates holders, so loader threads can post back to it. It is
        // set before any bind runs.
        handler = new Handler();
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_song_layout_new, parent, false));
    }

    @Override
    public void bindHolder(final MyViewHolder holder, final int position) {
        // Hidden on every bind, so a recycled holder shows the equalizer only if its new song is
        // playing.
        holder.equalizerView.setVisibility(View.INVISIBLE);
        holder.titleView.setText(list.get(position).getTitle());
        holder.artistView.setText(list.get(position).getArtist());
        try {
            // A duration that does not parse as an integer leaves the previous text, possibly from
            // another song in a recycled holder, and the error is only logged.
            holder.durationView.setText(""+ CommonFunctions.getLength(Integer.parseInt(list.get(position).getDuration())));
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        final Song song = list.get(position);
        holder.artView.setTag(song.getAlbumId());
        // The tag is the Song object itself, compared by identity when the animation post runs.
        holder.equalizerView.setTag(song);
        new Thread(new Runnable() {
            @Override
            public void run() {
                setAlbumArtFromId(song.getAlbumId(), holder.artView);
                if(song.isPLaying){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the holder was rebound to another Song while the art loaded, this
                            // post does nothing.
                            if(holder.equalizerView.getTag() == song) {
                                holder.equalizerView.setVisibility(View.VISIBLE);
                                holder.equalizerView.animateBars();
                            }
                        }
                    });
                }
            }
        }).start();
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the row's views once per holder, so bindHolder never searches the layout again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        EqualizerView equalizerView;
        TextView titleView;
        TextView durationView;
        ImageView artView;
        Typeface custom_title_font;
        Typeface custom_artist_font;
        TextView artistView;

        public MyViewHolder(View v) {
            super(v);
            equalizerView = v.findViewById(R.id.equalizerView);
            titleView = (TextView) v.findViewById(R.id.titleView);
            durationView = (TextView) v.findViewById(R.id.durationView);
            artView = v.findViewById(R.id.albumArtViewSong);
            custom_title_font = Typeface.createFromAsset(context.getAssets(), "BRADHITC.TTF");
            custom_artist_font = Typeface.createFromAsset(context.getAssets(), "angelina.TTF");
            artistView = (TextView) v.findViewById(R.id.artistView);
        }
    }


    public void setAlbumArtFromId(long artFromId, final ImageView imageView) {
        Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, artFromId);

        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), albumArtUri);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // Recompresses to JPEG at quality 50 and decodes back, so the shown image is a
            // lower-quality copy of the provider's cover.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50 , bout);
            final Bitmap finalBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bout.toByteArray()));

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Applied only if the view still carries this album id; the fallback below
                    // uses the same check.
                    if (Long.valueOf(artFromId).equals(imageView.getTag()))
                        imageView.setImageBitmap(finalBitmap);
                }
            });


        } catch (Exception e) {
            // Any exception, such as an album without a cover, shows default_art.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (Long.valueOf(artFromId).equals(imageView.getTag()))
                        imageView.setImageResource(R.drawable.default_art);
                }
            });
        }
    }
}

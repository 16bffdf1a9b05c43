/*
 * Shows songs as RecyclerView tiles of title and album art, loading each cover on a new background
 * thread per bind and posting the result to the UI thread through a Handler made in
 * onCreateViewHolder. Each art view is tagged with its album id at bind time. The loader applies
 * an image only if the tag still matches, so a recycled tile never shows a cover meant for an
 * earlier row. Tapping the art sends the song to MusicService as two commands in a row.
 */
package com.pelrabex.apps.proplayer.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.CustomAlbumArt;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.services.MusicService;

import java.io.File;
import java.util.ArrayList;

public class LatestAddedAdapter extends RecyclerView.Adapter<LatestAddedAdapter.MyViewHolder> {

    ArrayList<Song> sList = null;
    Context context;
    ArrayList<CustomAlbumArt> customAlbumList;
    Handler handler;

    public LatestAddedAdapter(Context context, ArrayList<Song> sList) {
        this.context = context;
        this.sList = sList;
    }

    @Override
    public LatestAddedAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created here, on the thread that creates holders, so that setAlbumArtFromId's background
        // work can post view changes back to it. A holder is always created before it is bound, so
        // the field is set before any loader runs.
        handler = new Handler();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fav_layout, parent, false);

        return new LatestAddedAdapter.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final LatestAddedAdapter.MyViewHolder holder, final int position) {

        holder.titleView.setText(sList.get(position).getTitle());
        holder.albumArtView.setTag(sList.get(position).getAlbumId());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The Song is looked up again inside the thread, from sList as it stands when the
                // thread runs.
                setAlbumArtFromId(sList.get(position).getAlbumId(),holder.albumArtView);
            }
        }).start();


        holder.albumArtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both startService calls share one Intent. The first carries command play_next
                // together with the song. The second changes only the command, to play_next_song,
                // so the song extra goes with both.
                Intent intent = new Intent(context, MusicService.class);
                intent.putExtra("command", "play_next");
                intent.putExtra("song_object", sList.get(position));
                context.startService(intent);
                intent.putExtra("command", "play_next_song");
                context.startService(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return sList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView albumArtView;
        public TextView titleView;

        public MyViewHolder(View v) {
            super(v);
            albumArtView = (ImageView) v.findViewById(R.id.favArtView);
            titleView = (TextView) v.findViewById(R.id.favTitleView);
        }
    }


    public void setAlbumArtFromId(long artFromId, final ImageView imageView) {

        Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, artFromId);

        try {
            // The cover is read from the media provider's albumart URI for this id and scaled to
            // 160 by 160 pixels without filtering. The read runs on the caller's thread, which
            // here is a background one.
            final Bitmap finalBitmap = Bitmap.createScaledBitmap(MediaStore.Images.Media.getBitmap(context.getContentResolver(), albumArtUri), 160, 160, false);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (Long.valueOf(artFromId).equals(imageView.getTag()))
                        imageView.setBackground(new BitmapDrawable(finalBitmap));
                }
            });
            System.out.println("---------->" + finalBitmap.getByteCount());
            File f = new File(Constants.ALBUM_ART_DIR + "/" + artFromId);
            boolean alreadySaved = f.exists();
        } catch (Exception e) {
            // Any failure, such as an album with no cover, falls back to default_art, with the
            // same tag check so a rebound tile is left alone.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (Long.valueOf(artFromId).equals(imageView.getTag()))
                        imageView.setBackgroundResource(R.drawable.default_art);
                }
            });
            hasStableIds();
        }
    }
}

/*
 * Shows albums as RecyclerView tiles of name and cover, with two actions per tile. Tapping the
 * cover opens SongsOfAlbumActivity for that album name. The play button gathers the album's songs
 * into sList and sends them to MusicService. Covers load on one new thread per bind and are posted
 * through a Handler made in onCreateViewHolder, applied only when the view's tag still holds that
 * album id. sList is shared by all tiles and reused on each play, so filling it and sending it
 * happen inside one lock on it.
 */
package com.pelrabex.apps.proplayer.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.AlbumData;
import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.activities.SongsOfAlbumActivity;
import com.pelrabex.apps.proplayer.services.MusicService;

import java.io.File;
import java.util.ArrayList;

public class RecyclerAlbumAdapter extends RecyclerView.Adapter<RecyclerAlbumAdapter.MyViewHolder> {

    ArrayList<AlbumData> datas = null;
    ArrayList<Song> sList = null;
    Context context;
    Handler handler;

    public RecyclerAlbumAdapter(Context context, ArrayList<AlbumData> datas) {
        this.datas = datas;
        this.context = context;
        // Shared by every tile's play button and refilled by getAllSongs on each press, so it is
        // only touched while holding a lock on itself.
        this.sList = new ArrayList<>();
    }

    @Override
    public RecyclerAlbumAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Made on the thread that creates holders, so cover-loading threads can post view updates
        // back to it before any bind uses it.
        handler = new Handler();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_layout, parent, false);

        return new RecyclerAlbumAdapter.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerAlbumAdapter.MyViewHolder holder, final int position) {

        holder.playButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Two quick taps run on separate threads. The lock makes one finish
                        // clearing, filling and sending before the other can clear sList again.
                        synchronized (sList) {
                            getAllSongs(datas.get(position).albumName);
                            Intent intent = new Intent(context, MusicService.class);
                            intent.putExtra("command","play_whole_album");
                            intent.putExtra("play_list",sList);
                            context.startService(intent);
                        }
                    }
                }).start();
            }
        });
        holder.albumNameView.setText(datas.get(position).albumName);
        // The tag lets setAlbumArtFromId skip a cover that arrives after the tile has been rebound
        // to another album.
        holder.albumArtView.setTag(datas.get(position).albumID);

        new Thread(new Runnable() {
            @Override
            public void run() {
                setAlbumArtFromId(datas.get(position).albumID,holder.albumArtView);
            }
        }).start();


        holder.albumArtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SongsOfAlbumActivity.class);
                intent.putExtra("album_name", datas.get(position).albumName);
                // Required because context need not be an Activity, and starting an activity from
                // a non-Activity context needs the new-task flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView albumArtView,playButtonView;
        public TextView albumNameView;

        public MyViewHolder(View v) {
            super(v);
            albumArtView = (ImageView) v.findViewById(R.id.albumArtView);
            albumNameView = (TextView) v.findViewById(R.id.albumNameView);
            playButtonView = (ImageView) v.findViewById(R.id.albumPlayButton);
        }
    }

    public void setAlbumArtFromId(long artFromId, final ImageView imageView) {

        Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, artFromId);

        try {
            // Loaded at full size, with no scaling or re-encoding, on the calling background
            // thread.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), albumArtUri);
            final Bitmap finalBitmap = bitmap;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (Long.valueOf(artFromId).equals(imageView.getTag()))
                        imageView.setImageBitmap(finalBitmap);
                }
            });
            System.out.println("---------->" + bitmap.getByteCount());
            File f = new File(Constants.ALBUM_ART_DIR + "/" + artFromId);
            boolean alreadySaved = f.exists();
        } catch (Exception e) {
            // Any exception, such as an album without a cover, shows default_art, again only if
            // the tag still matches.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (Long.valueOf(artFromId).equals(imageView.getTag()))
                        imageView.setImageResource(R.drawable.default_art);
                }
            });
            hasStableIds();
        }
    }

    /**
     * Scans every audio row on external storage with no selection. It keeps rows whose album
     * equals name exactly, which is case-sensitive, and skips rows with a null album. If the query
     * returns null or no rows, sList stays empty.
     */
    public void getAllSongs(String name) {
        // start from an empty list so songs of a previously played album are not kept
        sList.clear();
        ContentResolver songResolver = context.getContentResolver();
        Uri songUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = songResolver.query(songUri, null, null, null, null);

        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColoumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
            int titleColoumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE);
            int artistColoumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST);
            int albumColoumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM);
            // Unlike the other columns, a missing ALBUM_ID column throws IllegalArgumentException
            // here, before any row is read.
            int albumArtColoumn = musicCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ALBUM_ID);
            int durationColoumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION);
            int pathColoumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA);

            do {
                String title = musicCursor.getString(titleColoumn);
                String artist = musicCursor.getString(artistColoumn);
                String album = musicCursor.getString(albumColoumn);
                long id = musicCursor.getLong(idColoumn);
                long albumId = musicCursor.getLong(albumArtColoumn);
                String duration = musicCursor.getString(durationColoumn);
                String path = musicCursor.getString(pathColoumn);
                if (album != null)
                    if (name.equals(album))
                        sList.add(new Song(id, title, artist, album, albumId, duration,path));
            } while (musicCursor.moveToNext());
        }
        // Closed whether or not any rows were found.
        if (musicCursor != null)
            musicCursor.close();
        System.gc();
    }
}

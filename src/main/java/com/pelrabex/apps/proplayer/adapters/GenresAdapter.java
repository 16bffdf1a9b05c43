/*
 * Builds one row view per genre in a list and fills each row off the UI thread. A worker thread
 * looks up the genre's members in the media store and takes the album id of the first member
 * returned. It then loads that album's cover scaled to 60x60 and posts the image, and after it the
 * genre name, back through a Handler. If the cover cannot be loaded, a default drawable is shown
 * instead. When setAnimCode has set animCode to 1, each newly inflated row gets a slide-in
 * animation.
 */
package com.pelrabex.apps.proplayer.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.GenresData;
import com.pelrabex.apps.proplayer.R;

import java.util.ArrayList;
import java.util.Random;

public class GenresAdapter extends BaseAdapter {
    /**
     * Genre entries behind the list, read by position both in getView and on its worker threads;
     * the constructor keeps the caller's list reference, so later changes to that list show here.
     */
    ArrayList<GenresData> genresDataList;

    /**
     * Created with the adapter, so it posts to the looper of the constructing thread; image and
     * name updates from worker threads reach the views only through it.
     */
    Handler handler=new Handler();

    /**
     * Returns 0 when the query gives no cursor or no rows. Because of the break, only the first
     * member row is read, so the result is that row's album id. The other columns are read only
     * for printing, and the shared count field is set to the genre's number of members.
     */
    private long getGenreFirstAlbumArtId(long id){
        long albumArtId = 0;
        String[] projection = {MediaStore.Audio.Genres.Members.TITLE, MediaStore.Audio.Genres.Members.ARTIST, MediaStore.Audio.Genres.Members._ID,
                MediaStore.Audio.Genres.Members.ALBUM, MediaStore.Audio.Genres.Members.ALBUM_ID, MediaStore.Audio.Genres.Members.DURATION, MediaStore.Audio.Genres.Members.DATA};
        ContentResolver cr = context.getContentResolver();
        Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", id);
        Cursor membersCursor = cr.query(uri, projection, null, null, null);
        if (membersCursor != null && membersCursor.moveToFirst()) {
            int idColoumn = membersCursor.getColumnIndex(MediaStore.Audio.Genres.Members._ID);
            int titleColoumn = membersCursor.getColumnIndex(MediaStore.Audio.Genres.Members.TITLE);
            int artistColoumn = membersCursor.getColumnIndex(MediaStore.Audio.Genres.Members.ARTIST);
            int albumColoumn = membersCursor.getColumnIndex(MediaStore.Audio.Genres.Members.ALBUM);
            // Unlike the other lookups, which give -1 for a missing column, this throws
            // IllegalArgumentException if ALBUM_ID is absent.
            int albumArtColoumn = membersCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.ALBUM_ID);
            int durationColoumn = membersCursor.getColumnIndex(MediaStore.Audio.Genres.Members.DURATION);
            int pathColoumn = membersCursor.getColumnIndex(MediaStore.Audio.Genres.Members.DATA);
            do {
                count = membersCursor.getCount();
                String currentMusicTitle = membersCursor.getString(titleColoumn);
                String currentMusicArtist = membersCursor.getString(artistColoumn);
                String currentMusicAlbum = membersCursor.getString(albumColoumn);
                long currentMusicId = membersCursor.getLong(idColoumn);
                albumArtId = membersCursor.getLong(albumArtColoumn);
                String currentMusicDuration = membersCursor.getString(durationColoumn);
                String currentMusicPath = membersCursor.getString(pathColoumn);

                if (currentMusicAlbum != null) {
                    System.out.println("" + currentMusicId);
                    System.out.println(currentMusicTitle);
                    System.out.println(currentMusicArtist);
                    System.out.println(currentMusicAlbum);
                } else {
                    System.out.println("" + currentMusicId);
                    System.out.println(currentMusicTitle);
                    System.out.println(currentMusicArtist);
                }
                break;
            } while (membersCursor.moveToNext());
        }
        if (membersCursor != null)
            membersCursor.close();
        return albumArtId;
    }

    Context context;
    int count=0;

    public GenresAdapter(Context appContext,ArrayList<GenresData> list){
        context=appContext;
        genresDataList=list;
    }

    @Override
    public int getCount() {
        return genresDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
/**
 * Set through setAnimCode; only the value 1 turns on the entry animation for rows inflated
 * afterwards.
 */
int animCode=0;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final RelativeLayout genreLayout;
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         genreLayout=(RelativeLayout)inflater.inflate(R.layout.genres_adapter_layout,parent,false);

        final ImageView artView=(ImageView)genreLayout.findViewById(R.id.genresArtView);
        final TextView genreNameView=(TextView)genreLayout.findViewById(R.id.genresNameView);



        new Thread(new Runnable() {
            @Override
            public void run() {

                setAlbumArtFromId(getGenreFirstAlbumArtId(genresDataList.get(position).genresId),artView);

                // The name is posted only after the art lookup and image load finish, so the text
                // appears after the image attempt rather than at inflation.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        genreNameView.setText(genresDataList.get(position).genresName);
                    }
                });
                System.gc();
            }
        }).start();

        if(animCode==1){
            // With a single entry nextInt(1) is 0, so slide_in_right is always chosen.
            int[] anims={R.anim.slide_in_right};
            int ran=new Random().nextInt(anims.length);
            Animation animation = AnimationUtils.loadAnimation(context, anims[ran]);
            genreLayout.setAnimation(animation);
        }
        return genreLayout;
    }

    public void setAlbumArtFromId(long id, final ImageView artCoverView) {
        final Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");

        Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, id);
        final Bitmap finalBitmap;
        try {
            finalBitmap=Bitmap.createScaledBitmap(MediaStore.Images.Media.getBitmap(context.getContentResolver(), albumArtUri),60,60,false);
            handler.post(new Runnable() {
                @Override
                public void run() {

                    artCoverView.setImageBitmap(finalBitmap);
                }
            });

        }catch (Exception e){

            handler.post(new Runnable() {
                @Override
                public void run() {

                    artCoverView.setImageResource(R.drawable.default_art);
                }
            });

        }
    }

    public void setAnimCode(int anim_code){
        animCode=anim_code;
    }
}

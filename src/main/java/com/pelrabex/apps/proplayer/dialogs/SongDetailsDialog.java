/*
 * Shows a song's metadata, file size, length and album art, and opens TempActivity with the song
 * when the art is tapped. setSong must be called before the dialog is first shown, because
 * onCreate reads song only once; with no song, the fields keep their layout defaults. onCreate
 * first loads the user's custom art list through getCustomAlbumArt. setAlbumArtFromId then prefers
 * a custom image over the MediaStore album art and falls back to a default drawable.
 */
package com.pelrabex.apps.proplayer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.CustomAlbumArt;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.activities.TempActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class SongDetailsDialog extends Dialog {

    Song song;
    TextView pathView, albumView, artistView, titleView, lengthView, sizeTextView;
    ImageView albumArtView;

    ArrayList<CustomAlbumArt> customAlbumList;

    Activity activity;
    Dialog d = this;

    public SongDetailsDialog(Activity activity) {
        super(activity);

        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.song_details_dialog);

        titleView = (TextView) findViewById(R.id.titleViewDetails);
        artistView = (TextView) findViewById(R.id.artistViewDetails);
        albumView = (TextView) findViewById(R.id.albumViewDetails);
        pathView = (TextView) findViewById(R.id.pathViewDetails);
        lengthView = (TextView) findViewById(R.id.lengthViewDetails);
        albumArtView = (ImageView) findViewById(R.id.albumArtViewDetails);
        sizeTextView = (TextView) findViewById(R.id.sizeTextView);

        getCustomAlbumArt();

        if (song != null) {
            titleView.setText("Title: " + song.getTitle());
            artistView.setText("Artist: " + song.getArtist());
            albumView.setText("Album: " + song.getAlbum());
            pathView.setText("Path: " + song.getPath());
            // File.length() in bytes is divided by 1024², so 5,242,880 bytes prints "Size: 5.0
            // MB". A missing file reports 0.0.
            sizeTextView.setText("Size: " + new File(song.getPath()).length() / (1024.0f * 1024.0f) + " MB");
            // The duration is stored as text, so a non-numeric value throws NumberFormatException
            // here.
            lengthView.setText("Length: " + getLength(Integer.parseInt(song.getDuration())));
            setAlbumArtFromId(song.getAlbumId());
        }

        albumArtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, TempActivity.class);
                // The song is passed as the "song" extra, and NEW_TASK is added to the launch.
                intent.putExtra("song", song);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public void setAlbumArtFromId(long artFromId) {

        Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, artFromId);
        Bitmap bitmap = null;

        // Only the first entry whose albumId matches is used. If its file exists, the method
        // returns after trying it; otherwise the loop breaks and MediaStore is tried next.
        if (customAlbumList != null) {
            for (CustomAlbumArt csa : customAlbumList) {
                if (csa.albumId == artFromId) {
                    if (new File(csa.artPath).exists()) {

                        try {

                            bitmap = BitmapFactory.decodeFile(csa.artPath);

                            // The image is re-encoded as JPEG at quality 50 and decoded again, so
                            // the view shows the compressed copy. Decode errors are swallowed and
                            // the method still returns, leaving the previous image in place.
                            ByteArrayOutputStream bout = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bout);

                            ByteArrayInputStream inputStream = new ByteArrayInputStream(bout.toByteArray());
                            Bitmap finalBitmap = BitmapFactory.decodeStream(inputStream);
                            albumArtView.setImageBitmap(finalBitmap);
                        } catch (Exception e) {

                        }
                        return;
                    }
                    // only the first matching entry is considered
                    break;
                }
            }
        }

        try {
            bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), albumArtUri);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bout);

            ByteArrayInputStream inputStream = new ByteArrayInputStream(bout.toByteArray());
            Bitmap finalBitmap = BitmapFactory.decodeStream(inputStream);
            albumArtView.setImageBitmap(finalBitmap);
        } catch (Exception e) {

        }

        if (bitmap == null) {
            albumArtView.setImageResource(R.drawable.default_art);
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and pads seconds to two digits. For
     * example, 185000 gives sec 185, then mins 3 and sec 5, and returns "3:05". 45000 has no
     * minutes or hours and returns "45". 0 returns an empty string. From an hour on, hours lead:
     * 3725000 returns "1:02:05".
     */
    public String getLength(int millis) {

        String length = "";
        int sec, mins, hrs;

        sec = millis / 1000;
        mins = sec / 60;
        sec = sec % 60;
        hrs = 0;

        if (mins >= 60) {
            hrs = mins / 60;
        }

        mins = mins % 60;

        if (hrs == 0) {
            if (sec < 10) {
                length = mins + ":0" + sec;
            } else {
                length = mins + ":" + sec;
            }
        }
        if (hrs != 0) {
            length = hrs + (mins < 10 ? ":0" : ":") + mins + (sec < 10 ? ":0" : ":") + sec;
        }
        if (mins == 0 && hrs == 0) {
            length = "" + sec;
        }

        if (hrs == 0 && mins == 0 && sec == 0) {
            length = "";
        }

        return length;
    }

    /**
     * Loads the serialized ArrayList of CustomAlbumArt from Constants.CUSTOM_ALBUM_ART_PATH into
     * customAlbumList. If the file is absent, it is created empty and the list stays null. An
     * empty or unreadable file makes ObjectInputStream fail with an IOException that is only
     * printed, so the list again stays null and setAlbumArtFromId skips custom art.
     */
    public void getCustomAlbumArt() {
        File f = new File(Constants.CUSTOM_ALBUM_ART_PATH);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ObjectInputStream ois;
            try {
                ois = new ObjectInputStream(new FileInputStream(f));
                customAlbumList = (ArrayList<CustomAlbumArt>) ois.readObject();
                ois.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (ClassNotFoundException e2) {
                e2.printStackTrace();
            }
        }
    }
}

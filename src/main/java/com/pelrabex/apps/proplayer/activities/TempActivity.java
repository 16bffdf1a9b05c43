/*
 * Shows the art of the song in the "song" extra full screen: the custom art picked for its album
 * first, as SongDetailsDialog finds it, else the media store's album art, else default_art.
 */
package com.pelrabex.apps.proplayer.activities;

import android.content.ContentUris;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelrabex.apps.proplayer.CommonFunctions;
import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.CustomAlbumArt;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * The art view is a field so that setCustomArt can draw into it, which means onCreate must look
 * the view up before calling setCustomArt.
 */
public class TempActivity extends AppCompatActivity {
    ImageView artView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds the content, so this
        // call and the fullscreen flag come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.temp_activity);

        View background = findViewById(R.id.tempActivityBase);
        CommonFunctions.setThemeBackground(this, background);

        artView = (ImageView) findViewById(R.id.tempArtView);
        Song song = (Song) getIntent().getSerializableExtra("song");
        // With no song extra, the short circuit skips setCustomArt, song.getAlbumId() below then
        // throws inside the try, and the catch shows default_art.
        if (song == null || !setCustomArt(song.getAlbumId())) {
            try {
                Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                        song.getAlbumId());
                artView.setImageBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), albumArtUri));
            } catch (Exception e) {
                artView.setImageResource(R.drawable.default_art);
            }
        }
    }

    /**
     * Only the first custom entry for the album counts, and only while its file exists.
     */
    private boolean setCustomArt(long albumId) {
        try {
            // The whole custom art list is deserialized again on every call. A missing file makes
            // the FileInputStream throw, which lands in the catch and returns false.
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(Constants.CUSTOM_ALBUM_ART_PATH));
            ArrayList<CustomAlbumArt> customAlbumList = (ArrayList<CustomAlbumArt>) ois.readObject();
            ois.close();
            for (CustomAlbumArt csa : customAlbumList) {
                if (csa.albumId == albumId) {
                    // A first match whose file is gone returns false at once, without looking at
                    // later entries, so onCreate goes on to the media store's art.
                    if (new File(csa.artPath).exists()) {
                        artView.setImageBitmap(BitmapFactory.decodeFile(csa.artPath));
                        return true;
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            // Any failure here, such as no file or a stream that does not hold this list, ends in
            // false from the return below, the same as when no entry matches.
            e.printStackTrace();
        }
        return false;
    }
}

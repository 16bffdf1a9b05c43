/*
 * Shows the songs of the artist named by the "artist_name" extra: SongsOfAlbumActivity matched on
 * the artist column.
 */
package com.pelrabex.apps.proplayer.activities;

import android.provider.MediaStore;

public class SongsOfArtistActivity extends SongsOfAlbumActivity {

    public SongsOfArtistActivity() {
        column = MediaStore.Audio.Media.ARTIST;
        extra = "artist_name";
    }
}

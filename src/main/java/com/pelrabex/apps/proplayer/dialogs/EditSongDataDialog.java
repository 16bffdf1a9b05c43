/*
 * Edits a song's title, artist and album. Save writes them to the song's row in the media store,
 * so every list shows the new values when it is next read.
 */
package com.pelrabex.apps.proplayer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;

/**
 * setSong must be called before show(), because onCreate fills the fields from the song.
 */
public class EditSongDataDialog extends Dialog {

    Song song;
    EditText titleText, artistText, albumText;
    Activity activity;

    public EditSongDataDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_song_data_dialog);
        setTitle("Edit music metadata");

        titleText = (EditText) findViewById(R.id.editTitleText);
        artistText = (EditText) findViewById(R.id.editArtistText);
        albumText = (EditText) findViewById(R.id.editAlbumText);
        // The fields start with the current values, so a field left alone writes back its old
        // value.
        titleText.setText(song.getTitle());
        artistText.setText(song.getArtist());
        albumText.setText(song.getAlbum());

        ((Button) findViewById(R.id.saveSongDataButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues values = new ContentValues();
                // All three columns are written on every save, and an emptied field stores an
                // empty string.
                values.put(MediaStore.Audio.Media.TITLE, titleText.getText().toString());
                values.put(MediaStore.Audio.Media.ARTIST, artistText.getText().toString());
                values.put(MediaStore.Audio.Media.ALBUM, albumText.getText().toString());
                // The update matches the song's row by _ID. rows is the number of rows changed, so
                // 0, meaning no row has that id, shows "Could not save.".
                int rows = activity.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                        MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(song.getId())});
                Toast.makeText(activity, rows > 0 ? "Saved." : "Could not save.", Toast.LENGTH_SHORT).show();
                // The dialog closes whatever the result of the update.
                dismiss();
            }
        });
    }
}

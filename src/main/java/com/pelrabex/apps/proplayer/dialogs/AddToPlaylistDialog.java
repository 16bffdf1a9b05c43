/*
 * Adds songs to a custom playlist: one of the *.pplist files in Constants.CUSTOM_PLAYLISTS_PATH,
 * or a new one named here. The playlist is an ArrayList<Song> written whole with an
 * ObjectOutputStream, as CustomPLaylistActivity and PlaylistData read it.
 */
package com.pelrabex.apps.proplayer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelrabex.apps.proplayer.CommonFunctions;
import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * setList has to be called before a playlist is picked, because addTo appends the list it was
 * given and counts its size in the toast.
 */
public class AddToPlaylistDialog extends Dialog {

    ArrayList<Song> list;
    ArrayList<String> playlistNames;
    EditText newPlaylistText;
    Activity activity;

    public AddToPlaylistDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setList(ArrayList<Song> list) {
        this.list = list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_to_playlist_dialog);
        setTitle("Add to playlist");

        // The list view's adapter and its click handler share this same list, so a clicked
        // position maps straight to a playlist name.
        playlistNames = CommonFunctions.getPlaylistNames();

        ListView playlistsView = (ListView) findViewById(R.id.playlistNamesListView);
        playlistsView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, playlistNames));
        playlistsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addTo(playlistNames.get(position));
            }
        });
        newPlaylistText = (EditText) findViewById(R.id.newPlaylistText);
        ((Button) findViewById(R.id.createPlaylistButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed and a blank entry does nothing, so the dialog stays open.
                // For example, " Mix " becomes "Mix", and the songs go to Mix.pplist.
                String name = newPlaylistText.getText().toString().trim();
                if (name.length() > 0) {
                    addTo(name);
                }
            }
        });
    }

    private void addTo(String playlistName) {
        // A picked name and a typed name both end up here. A typed name that matches an existing
        // playlist appends to that playlist rather than replacing it.
        File file = new File(Constants.CUSTOM_PLAYLISTS_PATH, playlistName + ".pplist");
        ArrayList<Song> songs = new ArrayList<>();
        try {
            // With no file yet, the list starts empty, so the first add creates the playlist
            // holding only these songs. Songs already in a playlist are added again, with no check
            // for duplicates.
            if (file.exists()) {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
                songs = (ArrayList<Song>) ois.readObject();
                ois.close();
            }
            songs.addAll(list);
            // The file is overwritten with the whole merged list, old songs followed by the new
            // ones.
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(songs);
            oos.close();
            // The count is the number of songs added this time, not the playlist's size: adding 1
            // song to a 5-song Mix shows "1 added to Mix.".
            Toast.makeText(activity, list.size() + " added to " + playlistName + ".", Toast.LENGTH_SHORT).show();
        } catch (IOException | ClassNotFoundException e) {
            Toast.makeText(activity, "Could not write the playlist.", Toast.LENGTH_SHORT).show();
        }
        // The dialog closes after a failed write as well as after a successful one.
        dismiss();
    }
}

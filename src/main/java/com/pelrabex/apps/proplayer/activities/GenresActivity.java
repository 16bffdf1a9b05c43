/*
 * Lists the genres of the media store, each with the art of its first song, and opens
 * SongsOfGenresActivity with the tapped genre's id and name.
 */
package com.pelrabex.apps.proplayer.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelrabex.apps.proplayer.CommonFunctions;
import com.pelrabex.apps.proplayer.GenresData;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.adapters.GenresAdapter;

import java.util.ArrayList;

public class GenresActivity extends AppCompatActivity {
    ListView genresListView;
    /**
     * Filled only by getAllGenres, and read by position in the click handler, so its order is the
     * row order.
     */
    ArrayList<GenresData> genres;
    RelativeLayout background;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.genres_activity);

        background = (RelativeLayout) findViewById(R.id.genresActivityBase);
        CommonFunctions.setThemeBackground(this, background);

        genres = new ArrayList<>();
        // Runs on the main thread and must finish before the adapter below is built over the same
        // list.
        getAllGenres();
        genresListView = (ListView) findViewById(R.id.genresListView);
        genresListView.setAdapter(new GenresAdapter(getApplicationContext(), genres));
        genresListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(GenresActivity.this, SongsOfGenresActivity.class);
                // The id and the display name both go along, so the next screen can query by id
                // and show the name as its title.
                intent.putExtra("genre_id", genres.get(position).genresId);
                intent.putExtra("genre_name", genres.get(position).genresName);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    public void getAllGenres() {
        // Only the id and name columns, in that order, which is why rows are read by index 1 for
        // the name and 0 for the id. Sorting by name gives the list its alphabetical order.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME},
                null, null, MediaStore.Audio.Genres.NAME);
        // A null cursor leaves the list empty, and the screen then shows no genres.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                genres.add(new GenresData(cursor.getString(1), cursor.getLong(0)));
            }
            cursor.close();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reverse of the slide used when opening a genre.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}

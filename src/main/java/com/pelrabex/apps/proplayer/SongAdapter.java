/*
 * Lists songs with custom fonts and a formatted duration, and filters them in place by search
 * text. The constructor removes songs whose ids appear in the "removed_songs" preference from the
 * caller's own list, then copies what remains into resultList as the unfiltered master. Each
 * filter call clears list and rebuilds it from resultList, and reset restores it in full.
 */
package com.pelrabex.apps.proplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

public class SongAdapter extends BaseAdapter implements Filterable {
    ArrayList<Song> list;
    LayoutInflater songInflater;
    Context context;
    /**
     * Records the last position passed to getItem.
     */
    int pos;
    ArrayList<Song> mStringFilterList;

    /**
     * Snapshot taken after removed songs are dropped; the filters read from it and never change
     * it.
     */
    ArrayList<Song> resultList;

    public SongAdapter(final Context context, ArrayList<Song> list) {
        this.list = list;

        SharedPreferences prefs = context.getSharedPreferences("pro_prefs" , Context.MODE_PRIVATE);
        Set<String> removedSongs = prefs.getStringSet("removed_songs" , null);

        // Drop songs the user has removed, matched by id
        if(removedSongs != null) {
            for (String songId : removedSongs) {
                for (int i = 0; i < list.size(); i++) {
                    // Ids are compared as decimal strings, so id 42 matches "42"; the break
                    // removes only the first song with that id.
                    if (("" + list.get(i).getId()).trim().equals(songId)) {
                        list.remove(i);
                        break;
                    }
                }
            }
        }

        this.context = context;
        songInflater = LayoutInflater.from(context);
        resultList =  new ArrayList<Song>();

        resultList.addAll(list);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Song getItem(int position) {
        pos = position;
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout songLayout = (LinearLayout) songInflater.inflate(
                R.layout.song_layout, parent, false);

        TextView songView = (TextView) songLayout.findViewById(R.id.titleView);
        TextView durationView = (TextView) songLayout
                .findViewById(R.id.durationView);

        Typeface custom_title_font = Typeface.createFromAsset(context.getAssets(), "julius-sans-one.ttf");
        Typeface custom_artist_font = Typeface.createFromAsset(context.getAssets() , "angelina.TTF");

        songView.setTypeface(custom_title_font);

        TextView artistTextView = (TextView) songLayout.findViewById(R.id.artistView);
        artistTextView.setTypeface(custom_artist_font);

        Song currSong = list.get(position);

        songView.setText(currSong.getTitle());
        artistTextView.setText(currSong.getArtist());

        // Duration text that is null or not an integer leaves the duration view as inflated.
        try {
            durationView.setText(""
                    + getLength(Integer.parseInt(currSong.getDuration())));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // The tag carries the song id, so code holding the row view can recover which song it
        // shows.
        songLayout.setTag(currSong.getId());
        return songLayout;
    }

    /**
     * Matches titles case-insensitively by substring in the default locale, so "lo" matches
     * "Hello"; an empty query restores every song.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        list.clear();

        if (charText.length() == 0) {
            list.addAll(resultList);
        }
        else
        {
            for (Song song : resultList)
            {
                if (song.getTitle().toLowerCase(Locale.getDefault()).contains(charText))
                {
                    list.add(song);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * With type "all", a song matches if its title, artist or album contains the query, and the
     * else-if chain adds each song once; any other type leaves the list empty.
     */
    public void filter(String charText , String type) {
        charText = charText.toLowerCase(Locale.getDefault());
        list.clear();

        if(type.equals("all")) {
            if (charText.length() == 0) {
                list.addAll(resultList);
            } else {
                for (Song song : resultList) {
                    if (song.getTitle().toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        list.add(song);
                    }
                    else if (song.getArtist().toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        list.add(song);
                    }
                    else if(song.getAlbum().toLowerCase(Locale.getDefault()).contains(charText)){
                        list.add(song);
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Later checks override earlier ones: 65000 gives "1m5s", 45000 gives "45s", 3725000 gives
     * "1h2m5s", 3605000 gives "1h5s" with zero minutes dropped, and anything under one second
     * gives an empty string.
     */
    public String getLength(int milliseconds) {
        String songLength = "";

        int seconds = milliseconds / 1000;
        int mins = seconds / 60;
        int hours = 0;

        int remSeconds = seconds % 60;

        if (mins >= 60) {
            hours = mins / 60;
        }

        mins = mins % 60;

        if (hours == 0) {
            songLength = mins + "m" + remSeconds + "s";
        }
        if (mins == 0 && hours != 0) {
            songLength = hours + "h" + remSeconds + "s";
        }
        if (mins == 0 && hours == 0) {
            songLength = remSeconds + "s";
        }
        if (hours == 0 && mins == 0 && remSeconds == 0) {
            songLength = "";
        }
        if (mins != 0 && hours != 0) {
            songLength = hours + "h" + mins + "m" + remSeconds + "s";
        }

        return songLength;
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    /**
     * Unlike filter, this does not call notifyDataSetChanged, so the caller must do so to refresh
     * the list.
     */
    public void reset() {
        list.clear();
        list.addAll(resultList);
    }
}

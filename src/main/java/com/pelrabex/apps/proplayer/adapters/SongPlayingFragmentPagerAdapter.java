/*
 * Pages through songs with one SongPlayingFragment per song, all built up front by setSongsList.
 */
package com.pelrabex.apps.proplayer.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.fragments.SongPlayingFragment;

import java.util.ArrayList;

public class SongPlayingFragmentPagerAdapter extends FragmentPagerAdapter {

    ArrayList<Song> songsList = new ArrayList<>();
    ArrayList<SongPlayingFragment> songPlayingFragments = new ArrayList<>();

    public SongPlayingFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return songPlayingFragments.get(position);
    }

    @Override
    public int getCount() {
        // Counts fragments, not songs, so the pager stays empty until setSongsList gets a
        // non-empty list.
        return songPlayingFragments.size();
    }

    public void setSongsList(ArrayList<Song> songs) {
        // Null or empty input changes nothing; otherwise the songs are appended and a fragment is
        // made for each entry of songsList, e.g. three songs on the first call give three pages.
        if(songs != null && songs.size() > 0) {
            songsList.addAll(songs);
            for(Song s: songsList) {
                SongPlayingFragment spf = new SongPlayingFragment();
                spf.setSong(s);
                songPlayingFragments.add(spf);
            }
        }
    }

}

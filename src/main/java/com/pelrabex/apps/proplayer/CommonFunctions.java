package com.pelrabex.apps.proplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class CommonFunctions {

    /**
     * A duration in milliseconds as minutes and seconds, with hours in front from one hour on:
     * 185000 gives "3:05" and 3725000 gives "1:02:05".
     */
    public static String getLength(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Puts the theme chosen in ThemeSelectorActivity ("theme_drawables" in "pro_prefs") on a
     * screen's background, as every screen does; an unknown choice falls back to the first theme,
     * which is then stored.
     */
    public static void setThemeBackground(Activity activity, View background) {
        SharedPreferences prefs = activity.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
        int bg = prefs.getInt("theme_drawables", R.drawable.abstract_colors);
        for (int i = 0; i < Constants.drawables.length; i++) {
            if (bg == Constants.drawables[i]) {
                background.setBackgroundResource(bg);
                break;
            } else if (i == Constants.drawables.length - 1) {
                background.setBackgroundResource(Constants.drawables[0]);
                prefs.edit().putInt("theme_drawables", Constants.drawables[0]).apply();
            }
        }
    }

    /**
     * The names of the custom playlists, the *.pplist files in Constants.CUSTOM_PLAYLISTS_PATH
     * without that ending, sorted.
     */
    public static ArrayList<String> getPlaylistNames() {
        ArrayList<String> names = new ArrayList<>();
        File[] files = new File(Constants.CUSTOM_PLAYLISTS_PATH).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(".pplist")) {
                    names.add(f.getName().substring(0, f.getName().length() - ".pplist".length()));
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Keeps a picked image as the art of the song's album: the PNG goes to a file under
     * Constants.ALBUM_ART_DIR and replaces the album's entry in the custom art list at
     * Constants.CUSTOM_ALBUM_ART_PATH, which every art lookup reads first.
     */
    public static void putMetaData(Activity activity, Song song, byte[] png) throws IOException {
        File artDir = new File(Constants.ALBUM_ART_DIR);
        artDir.mkdirs();
        File art = new File(artDir, song.getAlbumId() + ".png");
        FileOutputStream fos = new FileOutputStream(art);
        fos.write(png);
        fos.close();

        ArrayList<CustomAlbumArt> arts = new ArrayList<>();
        File list = new File(Constants.CUSTOM_ALBUM_ART_PATH);
        if (list.length() > 0) {
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(list));
            try {
                arts = (ArrayList<CustomAlbumArt>) ois.readObject();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            ois.close();
        }
        for (int i = arts.size() - 1; i >= 0; i--) {
            if (arts.get(i).albumId == song.getAlbumId()) {
                arts.remove(i);
            }
        }
        arts.add(new CustomAlbumArt(song.getAlbumId(), art.getAbsolutePath()));
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(list));
        oos.writeObject(arts);
        oos.close();
    }
}

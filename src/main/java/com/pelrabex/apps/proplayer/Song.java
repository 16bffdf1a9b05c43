/*
 * Serializable record of one audio track as read from MediaStore, which SimpleAdapter passes to
 * MusicService inside an intent. duration holds milliseconds as text, which SongAdapter parses for
 * display.
 */
package com.pelrabex.apps.proplayer;

import android.content.SharedPreferences;

import java.io.Serializable;

public class Song implements Serializable {
    long id;
    String title;
    String album;
    long albumId;
    String artist;
    String duration = "0";
    String path;
    public long dateAdded;

    public boolean isPLaying = false;
    public boolean isSelected = false;

    SharedPreferences mostPlayedPreferences;

    /**
     * albumArtId is stored as albumId, the MediaStore album id that art lookup and album matching
     * use.
     */
    public Song(long id, String title, String artist, String album,
                long albumArtId, String duration, String path) {
        this.artist = artist;
        this.title = title;
        this.id = id;
        this.album = album;
        albumId = albumArtId;
        this.duration = duration;
        this.path = path;
    }

    /**
     * For tracks without album info; album is set to "unknown album" so album filtering in
     * SongAdapter gets a non-null string.
     */
    public Song(long id, String title, String artist, long albumArtId,
                String duration, String path) {
        this.artist = artist;
        this.title = title;
        this.id = id;
        this.album = "unknown album";
        albumId = albumArtId;
        this.duration = duration;
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getId() {
        return id;
    }

    public String getAlbum() {
        return album;
    }

    public String getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }
}

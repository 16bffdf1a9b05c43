/*
 * Serializable pairing of a Song with a day of week, hour of day and minute, each defaulting to
 * zero.
 */
package com.pelrabex.apps.proplayer;

import java.io.Serializable;

public class SongSuggest implements Serializable {

    public Song song;

    public int HOUR_OF_DAY = 0;
    public int DAY_OF_WEEK = 0;
    public int MINUTE = 0;

    public SongSuggest(Song song , int dayOfWeek , int hourOfDay , int minute){
        this.song = song;
        DAY_OF_WEEK = dayOfWeek;
        HOUR_OF_DAY = hourOfDay;
        MINUTE = minute;
    }
}

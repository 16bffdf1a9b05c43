/*
 * Wraps a list of strings in Android's stock spinner layouts: the simple item layout for the
 * closed spinner, and the dropdown item layout for the rows of its open list.
 */
package com.pelrabex.apps.proplayer.adapters;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The equalizer's preset names as spinner rows.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Activity activity, ArrayList<String> presetNames) {
        super(activity, android.R.layout.simple_spinner_item, presetNames);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}

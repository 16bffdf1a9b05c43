/*
 * Lets the user choose the song sort field and direction, and stores them as "sort_code" and
 * "sort_order_code" in the "pro_prefs" preferences. onCreate reads both values and checks the
 * matching controls. It then attaches listeners that update code and orderCode as the user changes
 * them; only OK writes these back. Whenever the dialog stops, whether by OK, Cancel or otherwise,
 * onStop finishes the host activity and starts a new instance of its class.
 */
package com.pelrabex.apps.proplayer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.pelrabex.apps.proplayer.R;

public class SortOptionsDialog extends Dialog {

    RadioButton title, artist, album, dateAdded;
    Button ok, cancel;
    CheckBox descending;

    //code = 0 for song title, code = 1 for artist, code = 2 for album, code = 3 for date added
    //orderCode = 0 for ascending, orderCode = 1 for descending order of songs
    int code = 0, orderCode = 0;

    Activity activity;
    SharedPreferences preferences;

    /**
     * Anonymous listeners use d to dismiss the dialog, because their own this refers to the
     * listener.
     */
    Dialog d = this;

    public SortOptionsDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sort_options_dialog);

        preferences = activity.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);

        code = preferences.getInt("sort_code", 0);
        orderCode = preferences.getInt("sort_order_code", 0);

        title = (RadioButton) findViewById(R.id.songTitleRButton);
        artist = (RadioButton) findViewById(R.id.artistRButton);
        album = (RadioButton) findViewById(R.id.albumRButton);
        dateAdded = (RadioButton) findViewById(R.id.dateAddedRButton);

        ok = (Button) findViewById(R.id.okButtonSort);
        cancel = (Button) findViewById(R.id.cancelButtonSort);

        descending = (CheckBox) findViewById(R.id.descendingCheckBox);

        // A stored code outside 0–3 checks no button, and code keeps that value unless the user
        // picks one.
        if (code == 0)
            title.setChecked(true);
        else if (code == 1)
            artist.setChecked(true);
        else if (code == 2)
            album.setChecked(true);
        else if (code == 3)
            dateAdded.setChecked(true);

        if (orderCode == 0) {
            descending.setChecked(false);
        } else {
            descending.setChecked(true);
        }

        // Listeners are attached after the initial checks, so restoring the saved state does not
        // run them. Each listener reacts only when its button becomes checked, not when it is
        // cleared.
        title.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    code = 0;
                }
            }
        });

        artist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    code = 1;
                }
            }
        });

        album.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    code = 2;
                }
            }
        });

        dateAdded.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    code = 3;
                }
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // There are two separate commits, both synchronous, so both values are stored
                // before the dialog is dismissed.
                preferences.edit().putInt("sort_code", code).commit();
                preferences.edit().putInt("sort_order_code", orderCode).commit();

                d.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel saves nothing: the edited fields are discarded, and the next onCreate
                // reloads the stored values.
                d.dismiss();
            }
        });

        descending.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    orderCode = 1;
                } else {
                    orderCode = 0;
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This runs after any dismissal, so the host restarts even on Cancel. The new intent
        // targets activity.getClass() with NEW_TASK added and carries no extras from the old
        // instance.
        activity.finish();
        Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}

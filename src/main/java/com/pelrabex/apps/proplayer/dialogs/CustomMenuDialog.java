/*
 * The home screen's menu, reached from its menu button: themes, settings, the sleep timer, sharing
 * the app and exit, each doing what the matching item of MainActivity's drop menu does. Its items
 * are CustomMenuItem views.
 */
package com.pelrabex.apps.proplayer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.pelrabex.apps.proplayer.CustomViews.CustomMenuItem;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.activities.MainActivity;
import com.pelrabex.apps.proplayer.activities.SettingsActivity;
import com.pelrabex.apps.proplayer.activities.ThemeSelectorActivity;
import com.pelrabex.apps.proplayer.services.MusicService;

/**
 * setActivity must be called before any item is clicked, because every action starts from that
 * activity.
 */
public class CustomMenuDialog extends Dialog implements View.OnClickListener {

    /**
     * The activity that every action starts from. The context given to the constructor is used
     * only to build the dialog.
     */
    MainActivity activity;

    public CustomMenuDialog(Context context) {
        super(context);
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_menu_dialog);
        setItem(R.id.themeMenuItem, "Themes", R.drawable.shirt);
        setItem(R.id.settingsMenuItem, "Settings", R.drawable.icn_settings_player);
        setItem(R.id.sleepMenuItem, "Sleep timer", R.drawable.sleep);
        setItem(R.id.shareMenuItem, "Share", R.drawable.share);
        setItem(R.id.exitMenuItem, "Exit", R.drawable.exit);
    }

    /**
     * Each CustomMenuItem in the layout gets its title and icon, and all of them send clicks to
     * this dialog's onClick, which tells them apart by view id.
     */
    private void setItem(int id, String title, int icon) {
        CustomMenuItem item = (CustomMenuItem) findViewById(id);
        item.setTitle(title);
        item.setIcon(icon);
        item.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each item dismisses the menu first, so it never stays open behind the screen, dialog or
        // intent it starts.
        dismiss();
        int id = view.getId();
        if (id == R.id.themeMenuItem) {
            activity.startActivity(new Intent(activity, ThemeSelectorActivity.class));
        } else if (id == R.id.settingsMenuItem) {
            activity.startActivity(new Intent(activity, SettingsActivity.class));
        } else if (id == R.id.sleepMenuItem) {
            // The timer dialog is built on the activity, not on this dialog, which has just been
            // dismissed.
            new TimerDialog(activity).show();
        } else if (id == R.id.shareMenuItem) {
            // The share text ends with a store link built from the package name. The intent is
            // started directly, without a chooser.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi. I just discovered an awesome Music Player App." +
                    " Just try it. Its beautiful. Link: https://play.google.com/store/apps/details?id=" + activity.getPackageName());
            sendIntent.setType("text/plain");
            activity.startActivity(sendIntent);
        } else if (id == R.id.exitMenuItem) {
            // Exit asks MusicService to stop itself through the "stop_service" command, then
            // finishes only this activity.
            Intent intent = new Intent(activity, MusicService.class);
            intent.putExtra("command", "stop_service");
            activity.startService(intent);
            activity.finish();
        }
    }
}

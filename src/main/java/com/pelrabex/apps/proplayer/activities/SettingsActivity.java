/*
 * Settings: switches for the song-list and album animations, kept in "pro_prefs" as
 * is_song_anim_enabled (read by NewSongAdapter) and is_album_anim_enabled (read by SimpleAdapter).
 */
package com.pelrabex.apps.proplayer.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.pelrabex.apps.proplayer.CommonFunctions;
import com.pelrabex.apps.proplayer.R;

public class SettingsActivity extends AppCompatActivity {
    LinearLayout background;
    Switch songAnimSwitch, albumAnimSwitch;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.settings_activity);

        background = (LinearLayout) findViewById(R.id.settingsActivityBase);
        // Final so the two listeners below can capture it.
        final SharedPreferences prefs = getSharedPreferences("pro_prefs", MODE_PRIVATE);
        CommonFunctions.setThemeBackground(this, background);

        songAnimSwitch = (Switch) findViewById(R.id.songAnimSwitch);
        albumAnimSwitch = (Switch) findViewById(R.id.albumAnimSwitch);
        // Both animations count as off until a switch is first turned on.
        songAnimSwitch.setChecked(prefs.getBoolean("is_song_anim_enabled", false));
        albumAnimSwitch.setChecked(prefs.getBoolean("is_album_anim_enabled", false));
        // Listeners are added after setChecked, so showing the stored values does not write them
        // straight back.
        songAnimSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() writes the change in the background. Adapters that read the key pick it
                // up the next time they check.
                prefs.edit().putBoolean("is_song_anim_enabled", isChecked).apply();
            }
        });
        albumAnimSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on its own key, so each switch works independently of the other.
                prefs.edit().putBoolean("is_album_anim_enabled", isChecked).apply();
            }
        });
    }
}

/*
 * Lets the user pick one of eighteen background images from a plain list. The choice is written to
 * the "pro_prefs" key theme_drawables, which other screens read, and is applied to this screen at
 * once.
 */
package com.pelrabex.apps.proplayer.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelrabex.apps.proplayer.R;

public class ThemeSelectorActivity extends AppCompatActivity {

    ListView themeSelectorListView;
    LinearLayout background;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.theme_selector_layout);

        background = (LinearLayout) findViewById(R.id.theme_selector_layout_base);
        final SharedPreferences prefs = getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
        int bg = prefs.getInt("theme_drawables", R.drawable.abstract_colors);
        // The stored value is applied as it is; this screen does not check it against a known set.
        background.setBackgroundResource(bg);

        // These names must keep the same order and count as the drawables array below, because a
        // tapped row's position indexes that array directly. For example, row 4, "Abstract
        // Colors", maps to R.drawable.abstract_colors, which is also the default read above.
        String[] themes = {"Abstract back", "Coffer blur", "Bird", "Pink Rose", "Abstract Colors", "Pink Stream",
                "Grass Waterdrop", "Vintage Player", "Wooden Texture", "Grey Heart", "Hill Sunset", "Gradient 1", "Gradient 2",
                "Gradient 3", "Influenze", "Auberzine", "Berimbolo", "Cosmic fusion"};
        themeSelectorListView = (ListView) findViewById(R.id.themeSelectorList);
        themeSelectorListView.setAdapter(
                new ArrayAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, themes));
        final int drawables[] = {
                R.drawable.abstract_back,
                R.drawable.abstract_coffee_blur,
                R.drawable.bird,
                R.drawable.pink_rose,
                R.drawable.abstract_colors,
                R.drawable.pink_stream,
                R.drawable.grass_waterdrop,
                R.drawable.player,
                R.drawable.wooden_texture,
                R.drawable.grey_heart,
                R.drawable.nature_sunset_hills,
                R.drawable.splash_background,
                R.drawable.gradient_2,
                R.drawable.gradient_3,
                R.drawable.influenza_bg,
                R.drawable.auberzine_bg,
                R.drawable.bermibolo_bg,
                R.drawable.cosmic_fision_bg
        };
        themeSelectorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // commit writes synchronously before the background changes, so the new choice is
                // stored even if the activity closes right after the tap.
                prefs.edit().putInt("theme_drawables", drawables[position]).commit();
                background.setBackgroundResource(drawables[position]);
            }
        });
    }
}

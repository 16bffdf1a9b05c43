package com.pelrabex.apps.proplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;

import com.pelrabex.apps.proplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeSelectorActivityTest {

    @Test
    public void tappingAThemeStoresItAndShowsItAsTheBackground() {
        ThemeSelectorActivity activity = Robolectric.setupActivity(ThemeSelectorActivity.class);
        ListView list = activity.findViewById(R.id.themeSelectorList);
        shadowOf(list).populateItems();

        shadowOf(list).performItemClick(2);

        assertEquals(R.drawable.bird, activity.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE)
                .getInt("theme_drawables", 0));
        assertEquals(R.drawable.bird, shadowOf(activity.findViewById(R.id.theme_selector_layout_base)
                .getBackground()).getCreatedFromResId());
    }
}

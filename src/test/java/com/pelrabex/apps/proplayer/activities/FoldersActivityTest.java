package com.pelrabex.apps.proplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FoldersActivityTest {

    @Test
    public void listsTheFoldersOfTheIndexedSongsWithTheirCounts() throws Exception {
        TestMedia.setUp();
        FoldersActivity activity = Robolectric.setupActivity(FoldersActivity.class);
        final ListView list = activity.findViewById(R.id.foldersListView);
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        shadowOf(list).populateItems();
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (text(list, i, R.id.songsView).isEmpty()) {
                        return false;
                    }
                }
                return true;
            }
        });

        assertEquals(2, list.getChildCount());
        String[][] expected = {{"Jazzhall", "1"}, {"Rockpile", "2"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], text(list, i, R.id.folderNameView));
            assertEquals(expected[i][1], text(list, i, R.id.songsView));
        }
    }

    private static String text(ListView list, int position, int view) {
        return ((TextView) list.getChildAt(position).findViewById(view)).getText().toString();
    }
}

/*
 * Checks how songs are grouped into folders. The folders screen must count each song only under
 * its own directory, so neither a folder whose name is a prefix of another folder's name nor a
 * parent folder gains songs that are not directly in it. FoldersData entries for songs in the same
 * directory must compare equal. Rows fill in their counts after they are drawn, so the helper
 * waits until every count shows before checking names and numbers.
 */
package com.pelrabex.apps.proplayer.activities;

import static com.pelrabex.apps.proplayer.Screens.text;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.ListView;

import com.pelrabex.apps.proplayer.FoldersData;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Screens;
import com.pelrabex.apps.proplayer.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FoldersActivityTest {

    @Test
    public void aFolderCountsOnlyItsOwnSongsNotThoseOfFoldersNamedLikeItOrWithinIt() throws Exception {
        TestMedia.setUp();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // Rock is a prefix of Rockpile, and Rock/Live sits inside Rock: the two cases a plain
        // starts-with match on paths would count wrongly.
        new File(music, "Rock/Live").mkdirs();
        Files.copy(new File(music, "Rockpile/one.mp3").toPath(), new File(music, "Rock/a.mp3").toPath());
        Files.copy(new File(music, "Rockpile/two.mp3").toPath(), new File(music, "Rock/Live/b.mp3").toPath());
        // The copies are listed only after the re-index; then Rock and Live each expect one song,
        // and Rockpile keeps its two.
        TestMedia.index(music);
        assertFolders(new String[][]{{"Jazzhall", "1"}, {"Live", "1"}, {"Rock", "1"}, {"Rockpile", "2"}});
    }

    @Test
    public void songsOfOneFolderMakeOneFolderEntry() {
        FoldersData one = new FoldersData("/sdcard/Music/Rockpile/one.mp3");
        // Three entries, two from the same directory: a set size of 2 needs equal entries for that
        // directory and a distinct one for Rock, so equals and hashCode must both follow the
        // directory.
        assertEquals(2, new HashSet<>(Arrays.asList(one, new FoldersData("/sdcard/Music/Rockpile/two.mp3"),
                new FoldersData("/sdcard/Music/Rock/a.mp3"))).size());
    }

    /** Opens the folders screen and checks each row's name and count. */
    private static void assertFolders(String[][] expected) throws Exception {
        final ListView list = Screens.filled((ListView) Robolectric.setupActivity(FoldersActivity.class)
                .findViewById(R.id.foldersListView));
        // Waits through TestMedia.idleUntil until no row's count text is empty, because the counts
        // arrive after the rows are drawn.
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (text(list.getChildAt(i), R.id.songsView).isEmpty()) {
                        return false;
                    }
                }
                return true;
            }
        });

        // The rows must be exactly the expected ones, in the given order, which here is
        // alphabetical by folder name.
        assertEquals(expected.length, list.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], text(list.getChildAt(i), R.id.folderNameView));
            assertEquals(expected[i][1], text(list.getChildAt(i), R.id.songsView));
        }
    }
}

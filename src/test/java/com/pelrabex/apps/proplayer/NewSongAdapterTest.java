/*
 * Robolectric tests that drive the All songs screen the way a user would: most of them seed a
 * media store through TestMedia.setUp, open the three-row list and pick a row's menu item by its
 * title. Each test then checks what the user would see next, such as the queue, a toast or another
 * screen's rows, or what the action wrote: a playlist file, the default ringtone row or the intent
 * it started. The helpers at the end chain together, so tempArt clicks the art inside the view
 * that details returns to reach TempActivity.
 */
package com.pelrabex.apps.proplayer;

import static com.pelrabex.apps.proplayer.Screens.art;
import static com.pelrabex.apps.proplayer.Screens.menu;
import static com.pelrabex.apps.proplayer.Screens.queue;
import static com.pelrabex.apps.proplayer.Screens.songs;
import static com.pelrabex.apps.proplayer.Screens.text;
import static com.pelrabex.apps.proplayer.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrabex.apps.proplayer.activities.AlbumsActivity;
import com.pelrabex.apps.proplayer.activities.AllPLaylistsActivity;
import com.pelrabex.apps.proplayer.activities.AllSongsActivity;
import com.pelrabex.apps.proplayer.activities.SongsOfAlbumActivity;
import com.pelrabex.apps.proplayer.activities.SongsOfArtistActivity;
import com.pelrabex.apps.proplayer.activities.TempActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import mediastore.MediaStoreProvider;

/** The song rows (NewSongAdapter) and their menu, in the All songs list. */
@RunWith(RobolectricTestRunner.class)
public class NewSongAdapterTest {

    /**
     * Clicking row 0 plays First Song. Play next on row 2 puts three straight after it, so three
     * appears twice; Add to queue on row 1 then appends Second Song at the end, and First Song
     * stays playing.
     */
    @Test
    public void playNextAndAddToQueuePutTheSongIntoTheQueue() throws Exception {
        TestMedia.setUp();
        ViewGroup list = allSongs();
        list.getChildAt(0).performClick();
        menu(list.getChildAt(2), "Play next");
        assertEquals("First Song, three, Second Song, three, playing First Song", queue());
        menu(list.getChildAt(1), "Add to queue");
        assertEquals("First Song, three, Second Song, three, Second Song, playing First Song", queue());
    }

    @Test
    public void addToPlaylistMakesANewPlaylistAppendsToAnExistingOneAndThePlaylistsScreenListsIt() throws Exception {
        TestMedia.setUp();
        ViewGroup list = allSongs();
        menu(list.getChildAt(0), "Add to playlist");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newPlaylistText)).setText("Mix");
        dialog.findViewById(R.id.createPlaylistButton).performClick();
        assertEquals("1 added to Mix.", ShadowToast.getTextOfLatestToast());
        menu(list.getChildAt(2), "Add to playlist");
        ListView names = ShadowDialog.getLatestDialog().findViewById(R.id.playlistNamesListView);
        shadowOf(names).populateItems();
        shadowOf(names).performItemClick(0);
        assertEquals("First Song, three", Screens.saved(Constants.CUSTOM_PLAYLISTS_PATH + "Mix.pplist"));
        assertEquals("Mix", texts(Screens.rows((ViewGroup) Robolectric.setupActivity(AllPLaylistsActivity.class)
                .findViewById(R.id.playlistsListView), 1, R.id.playlistArt), R.id.playlistNameView));
    }

    @Test
    public void shareSendsTheSongFile() throws Exception {
        TestMedia.setUp();
        menu(allSongs().getChildAt(1), "Share");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("two.mp3", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void aRemovedSongIsLeftOutOfListsOpenedAfter() throws Exception {
        TestMedia.setUp();
        menu(allSongs().getChildAt(1), "Remove");
        assertEquals("First Song\nthree", texts(songs(Robolectric.setupActivity(AllSongsActivity.class),
                R.id.songListView, 2), R.id.titleView));
    }

    @Test
    public void setAsRingtoneMakesTheSongTheDefaultRingtone() throws Exception {
        TestMedia.setUp();
        menu(allSongs().getChildAt(2), "Set as ringtone");
        Application app = RuntimeEnvironment.getApplication();
        Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_RINGTONE), new String[]{"title", "is_ringtone"}, null, null, null);
        row.moveToFirst();
        assertEquals("three 1", row.getString(0) + " " + row.getInt(1));
    }

    @Test
    public void gotoArtistAndGotoAlbumOpenTheirSongs() throws Exception {
        TestMedia.setUp();
        ViewGroup list = allSongs();
        menu(list.getChildAt(0), "Goto artist");
        assertEquals("First Song\nSecond Song", texts(songs(Screens.open(SongsOfArtistActivity.class),
                R.id.songsOfGenresListView, 2), R.id.titleView));
        menu(list.getChildAt(2), "Goto album");
        assertEquals("three", texts(songs(Screens.open(SongsOfAlbumActivity.class), R.id.songsOfGenresListView, 1),
                R.id.titleView));
    }

    @Test
    public void detailsShowTheSongAndItsArtOpensTheCustomArtElseTheStoresElseTheDefault() throws Exception {
        TestMedia.setUp();
        ViewGroup list = allSongs();
        View details = details(list.getChildAt(0));
        assertEquals("Title: First Song", text(details, R.id.titleViewDetails));
        assertEquals("Artist: Ann Arbor", text(details, R.id.artistViewDetails));
        assertEquals("Album: Stones", text(details, R.id.albumViewDetails));
        assertEquals("ffe0a030", tempArt(details));
        assertEquals(R.drawable.default_art, tempArt(details(list.getChildAt(2))));
        Screens.customArt("Stones", 0x3060c0);
        assertEquals("ff3060c0", tempArt(details(list.getChildAt(1))));
    }

    @Test
    public void anHourLongSongShowsItsLengthInItsRowAndItsDetails() throws Exception {
        MediaStoreProvider store = TestMedia.setUp();
        ContentValues hour = new ContentValues();
        hour.put("duration", 3600000);
        store.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, hour, "title = ?", new String[]{"three"});
        ViewGroup list = allSongs();
        assertEquals("1h0m0s", text(list.getChildAt(2), R.id.durationView));
        assertEquals("Length: 1:00:00", text(details(list.getChildAt(2)), R.id.lengthViewDetails));
    }

    @Test
    public void theSearchListsRowsShowAnHourAndAHalfAndAWholeHour() throws Exception {
        SongAdapter rows = new SongAdapter(RuntimeEnvironment.getApplication(), new ArrayList<Song>());
        assertEquals("1h30m5s", rows.getLength(5405000));
        assertEquals("1h5s", rows.getLength(3605000));
    }

    @Test
    public void aCustomAlbumArtShowsInSongRowsAndAlbumViews() throws Exception {
        TestMedia.setUp();
        Screens.customArt("Stones", 0x3060c0);
        ViewGroup list = allSongs();
        assertEquals("ff3060c0", art(list.getChildAt(0), R.id.albumArtViewSong));
        assertEquals(R.drawable.default_art, art(list.getChildAt(2), R.id.albumArtViewSong));
        ViewGroup albums = Screens.rows((ViewGroup) Robolectric.setupActivity(AlbumsActivity.class)
                .findViewById(R.id.allAlbumsLayout), 2, R.id.albumArtView);
        assertEquals("Night\nStones", texts(albums, R.id.albumNameView));
        assertEquals("ff3060c0", art(albums.getChildAt(1), R.id.albumArtView));
    }

    @Test
    public void editedMetadataIsSavedToTheStoreAndShownWhenTheListIsOpenedAgain() throws Exception {
        TestMedia.setUp();
        menu(allSongs().getChildAt(2), "Edit music metadata");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTitleText)).setText("Blue Night");
        ((EditText) dialog.findViewById(R.id.editArtistText)).setText("Ben Blue Trio");
        dialog.findViewById(R.id.saveSongDataButton).performClick();
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
        View row = allSongs().getChildAt(0);
        assertEquals("Blue Night Ben Blue Trio", text(row, R.id.titleView) + " " + text(row, R.id.artistView));
    }

    /**
     * The All songs list, which is expected to have three rows.
     */
    static ViewGroup allSongs() throws Exception {
        return songs(Robolectric.setupActivity(AllSongsActivity.class), R.id.songListView, 3);
    }

    /**
     * The dialog's whole decor view is returned, so text lookups search every view in the Details
     * dialog.
     */
    private static View details(View row) {
        menu(row, "Details");
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Clicking the art in the details opens TempActivity, and the art shown in its image view is
     * returned.
     */
    private static Object tempArt(View details) {
        details.findViewById(R.id.albumArtViewDetails).performClick();
        return art(Screens.open(TempActivity.class).getWindow().getDecorView(), R.id.tempArtView);
    }
}

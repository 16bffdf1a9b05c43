/*
 * Drives the now-playing screen against the real MusicService under Robolectric. Songs start from
 * taps on the All songs screen, and the commands the screens send are run with
 * TestMedia.runStartedServices. State is read back from the service's fields, its foreground
 * notification and the screen's views. Time moves only when the main looper idles, so song endings
 * and the periodic status updates are reached with idleFor and idleUntil. The public static
 * helpers (play, allSongs, playing, touch, playerOfService) are also used by the other activity
 * tests.
 */
package com.pelrabex.apps.proplayer.activities;

import static android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.TestMedia;
import com.pelrabex.apps.proplayer.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SongPlayingActivityTest {

    @Test
    public void aTappedSongPlaysAndItsControlsPauseSkipAndPlayFromTheQueueStrip() throws Exception {
        TestMedia.setUp();
        // Row 1 is Second Song, out of the sample order First Song, Second Song, three.
        final SongPlayingActivity player = play(1);
        MusicService service = TestMedia.service(MusicService.class);
        waitForText(player, "Second Song");
        // Second Song's length shows as minutes:seconds, here 0:02.
        assertEquals("0:02", text(player, R.id.totalTimeView));

        // Each tap toggles pause. tap also runs the service command, so isPaused can be read right
        // after.
        tap(player, R.id.playPauseButton);
        assertTrue(service.isPaused);
        tap(player, R.id.playPauseButton);
        assertEquals(false, service.isPaused);
        // paused elsewhere, as by the mini player: once the icon shows play, one tap plays
        player.startService(new Intent(player, MusicService.class).putExtra("command", "pause"));
        TestMedia.runStartedServices();
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The icon is compared by the resource id its drawable was created from.
                return icon(player, R.id.playPauseButton) == R.drawable.play;
            }
        });
        tap(player, R.id.playPauseButton);
        assertEquals(false, service.isPaused);
        // Next goes from Second Song to three, and the previous button goes back.
        tap(player, R.id.nextButton);
        assertEquals("three", playing());
        waitForText(player, "three");
        tap(player, R.id.preButton);
        assertEquals("Second Song", playing());
        // Strip position 0 is First Song, the head of the queue.
        fromQueueStrip(player, 0);
        assertEquals("First Song", playing());
    }

    @Test
    public void theSeekBarAndTheTenSecondButtonsMoveThroughAnHourLongSong() throws Exception {
        MediaStoreProvider store = TestMedia.setUp();
        ContentValues hour = new ContentValues();
        // The hour is set in both the media store and the shadow MediaPlayer, so the shown total
        // time and the player's own duration agree.
        hour.put("duration", 3600000);
        String[] first = {"First Song"};
        store.update(EXTERNAL_CONTENT_URI, hour, "title = ?", first);
        Cursor song = store.query(EXTERNAL_CONTENT_URI, new String[]{"_data"}, "title = ?", first, null);
        song.moveToFirst();
        // ShadowMediaPlayer needs MediaInfo for a data source before it can prepare it: 3600000 ms
        // long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getString(0)),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        SongPlayingActivity player = play(0);
        MusicService service = TestMedia.service(MusicService.class);
        // 3600000 ms is shown with an hours field, as 1:00:00.
        assertEquals("1:00:00", text(player, R.id.totalTimeView));
        waitForText(player, "First Song");

        final SeekBar bar = player.findViewById(R.id.musicSeekbar);
        // A press and release at the bar's middle seeks to about half of the hour. The check
        // accepts anything from 1000 to 2600 seconds rather than exactly 1800.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 2f);
        TestMedia.runStartedServices();
        final int at = service.getPosition() / 1000;
        assertTrue(at > 1000 && at < 2600);
        // The bar's progress is in seconds and moves only when a status update arrives, so the
        // test waits for it to reach the seeked second.
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bar.getProgress() == at;
            }
        });
        tap(player, R.id.ff10sButton);
        // Forward adds ten seconds: from at = 1800 the service is at 1810000 ms.
        assertEquals((at + 10) * 1000, service.getPosition());
        int shown = bar.getProgress();
        tap(player, R.id.rew10sButton);
        // Rewind is checked from the bar's value after the forward tap: a shown value of 1810
        // gives 1800000 ms.
        assertEquals((shown - 10) * 1000, service.getPosition());
    }

    @Test
    public void thePlayModeButtonCyclesRepeatAllRepeatOneAndStopAtTheEnd() throws Exception {
        // The array captures the service's MediaPlayer so its state can be checked after songs
        // end.
        MediaPlayer[] media = playerOfService();
        SongPlayingActivity player = play(2);
        // One tap sets repeat all, shown by the repeat_new icon.
        tap(player, R.id.playModeView);
        assertEquals(R.drawable.repeat_new, icon(player, R.id.playModeView));
        // complete's argument is the playing song's length. When "three" ends under repeat all,
        // the queue wraps to First Song.
        complete(3135);
        assertEquals("First Song", playing());
        // A second tap sets repeat one: First Song ends and starts again, and its player stays
        // STARTED.
        tap(player, R.id.playModeView);
        complete(1045);
        assertEquals("First Song", playing());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(media[0]).getState());
        // A third tap shows the proceed icon, under which the queue plays on to its end.
        tap(player, R.id.playModeView);
        assertEquals(R.drawable.proceed, icon(player, R.id.playModeView));
        // Second Song ends and the next song, "three", plays.
        fromQueueStrip(player, 1);
        complete(2090);
        assertEquals("three", playing());
        // the queue reached its end once; a song tapped after that plays on to the end again
        fromQueueStrip(player, 0);
        complete(1045);
        assertEquals("Second Song", playing());
        // When "three" ends there is nothing after it. The notification keeps its title and the
        // player is left IDLE.
        fromQueueStrip(player, 2);
        complete(3135);
        assertEquals("three", playing());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(media[0]).getState());
    }

    @Test
    public void theHeartKeepsAFavouriteAndTheTopButtonsAndAlbumNameOpenTheirScreens() throws Exception {
        TestMedia.setUp();
        SongPlayingActivity player = play(0);
        player.findViewById(R.id.favCheckView).performClick();
        // A new player opened for the same song shows the heart checked, so the favourite is kept
        // beyond the screen that set it.
        assertEquals(R.drawable.heart_checked, icon(play(0), R.id.favCheckView));
        // opened with no song while the saved position is past the queue: no song, no heart
        player.getSharedPreferences("pro_prefs", 0).edit().putInt("playlist_position", 3).commit();
        assertEquals(R.drawable.heart_unchecked, icon(Robolectric.setupActivity(SongPlayingActivity.class), R.id.favCheckView));

        // The button and screen arrays are paired by index. Only the album button passes
        // "album_name", set to First Song's album "Stones".
        int[] buttons = {R.id.albumView, R.id.nowPlayingButton, R.id.equalizerButtonView, R.id.settingsView};
        Class<?>[] screens = {SongsOfAlbumActivity.class, PlayListActivity.class, EqualizerActivity.class,
                SettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            player.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(player).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(i == 0 ? "Stones" : null, started.getStringExtra("album_name"));
        }
    }

    @Test
    public void anImagePickedForTheArtShowsAsTheAlbumsArt() throws Exception {
        TestMedia.setUp();
        SongPlayingActivity player = play(0);
        // A real 8x8 PNG is written to external storage so the returned Uri points to a file that
        // can be decoded.
        File picked = new File(Environment.getExternalStorageDirectory(), "Pictures/mine.png");
        picked.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Tapping the art starts an ACTION_PICK request.
        player.findViewById(R.id.albumArtImageView).performClick();
        Intent pick = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // The picked file's Uri comes back as a successful result of that request.
        shadowOf(player).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ImageView art = player.findViewById(R.id.albumArtImageView);
        Bitmap scaled = ((BitmapDrawable) art.getDrawable()).getBitmap();
        // The shown bitmap was scaled from another bitmap. The shadows trace that one back to the
        // picked file's path.
        assertEquals(picked.getPath(), shadowOf(shadowOf(scaled).getCreatedFromBitmap()).getCreatedFromPath());
    }

    /** Sets up the sample; the array will hold the MediaPlayer that the music service makes. */
    public static MediaPlayer[] playerOfService() throws Exception {
        TestMedia.setUp();
        final MediaPlayer[] media = new MediaPlayer[1];
        // Each MediaPlayer created later replaces the one before, so call this before play to
        // catch the service's player. The array lets the listener write the value.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                media[0] = player;
            }
        });
        return media;
    }

    /** Opens All songs and taps its row'th song (First Song, Second Song, three); the player opens. */
    public static SongPlayingActivity play(int row) throws Exception {
        AllSongsActivity all = allSongs();
        GridView list = all.findViewById(R.id.songListView);
        // populateItems lays out the grid's rows so the tapped row exists.
        shadowOf(list).populateItems();
        list.getChildAt(row).performClick();
        // The service commands started by the tap run before the player screen is built.
        TestMedia.runStartedServices();
        Intent player = shadowOf(all).getNextStartedActivity();
        // The player is built from the Intent the All songs screen started, so it gets that
        // Intent's extras.
        return Robolectric.buildActivity(SongPlayingActivity.class, player).setup().get();
    }

    /** The All songs screen once its list is filled; it has started the music service by then. */
    public static AllSongsActivity allSongs() throws Exception {
        AllSongsActivity all = Robolectric.setupActivity(AllSongsActivity.class);
        final GridView list = all.findViewById(R.id.songListView);
        // The adapter is set only once the songs are loaded, so the looper idles until then.
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        return all;
    }

    /** The title in the music service's notification, set whenever a song starts. */
    public static String playing() {
        // The title comes from the last notification the service showed in the foreground.
        Notification shown = shadowOf(TestMedia.service(MusicService.class)).getLastForegroundNotification();
        return shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** Idles until the status broadcasts, sent every 500 ms by the service's thread, show title. */
    static void waitForText(final Activity player, final String title) throws Exception {
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return title.equals(text(player, R.id.titleView));
            }
        });
        // If idling stops before the title appears, this assertion reports the title that was
        // expected.
        assertEquals(title, text(player, R.id.titleView));
    }

    static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    static int icon(Activity screen, int view) {
        // Gives the resource id the drawable was created from, which exists only for drawables
        // loaded from resources.
        return shadowOf(((ImageView) screen.findViewById(view)).getDrawable()).getCreatedFromResId();
    }

    static void fromQueueStrip(Activity player, int position) throws Exception {
        RecyclerView strip = player.findViewById(R.id.playing_activity_playlist_recycler_view);
        // The click goes to the art view inside the strip row, not to the row itself.
        strip.getChildAt(position).findViewById(R.id.recycler_playlist_art_view).performClick();
        TestMedia.runStartedServices();
    }

    static void tap(Activity screen, int view) throws Exception {
        screen.findViewById(view).performClick();
        TestMedia.runStartedServices();
    }

    /** A finger's touch event on view at x, y; the looper then runs for 20 ms. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same instant.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Idling 20 ms lets handlers posted by the event run before the next event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets the playing song run to its end (of that many ms) on the looper's clock. */
    static void complete(int millis) {
        // The extra 100 ms past the song's length lets its completion, and what the service does
        // next, run on the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 100));
    }
}

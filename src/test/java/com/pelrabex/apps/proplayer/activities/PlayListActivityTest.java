/*
 * Tests the play queue screen with Robolectric. It plays the third sample song from the All songs
 * screen, opens the queue through the player's now-playing button, and then swipes, drags and taps
 * rows of the queue's RecyclerView. After each gesture it runs the service commands the screen
 * started. It then checks that the on-screen rows, the music service's nowPlaying list and the
 * saved "playlist_position" all agree. The gesture helper builds its finger events from
 * SongPlayingActivityTest.touch, and the two titles overloads turn rows and songs into title lists
 * that can be compared.
 */
package com.pelrabex.apps.proplayer.activities;

import static com.pelrabex.apps.proplayer.activities.SongPlayingActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.TestMedia;
import com.pelrabex.apps.proplayer.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class PlayListActivityTest {

    @Test
    public void theQueueDropsASwipedSongMovesADraggedOneAndPlaysATappedOne() throws Exception {
        TestMedia.setUp();
        // Row 2 is "three", so the queue starts as [First Song, Second Song, three] with the
        // playing song at index 2.
        SongPlayingActivity player = SongPlayingActivityTest.play(2);
        MusicService service = TestMedia.service(MusicService.class);
        player.findViewById(R.id.nowPlayingButton).performClick();
        PlayListActivity queue = Robolectric.buildActivity(PlayListActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        RecyclerView list = queue.findViewById(R.id.playlistRecyclerView);

        View first = list.getChildAt(0);
        // A plain horizontal move of one full row width with no long press, which the list treats
        // as a swipe that removes the row.
        gesture(list, first, false, first.getWidth(), 0);
        TestMedia.runStartedServices();
        assertEquals("[Second Song, three]", titles(list) + "");
        assertEquals(titles(list), titles(service.nowPlaying));
        // Removing a row above the playing song shifts its index down: "three" goes from 2 to 1.
        assertEquals(1, position(queue));

        View second = list.getChildAt(0);
        // A long press, then a drag down by one and a half row heights, which carries the top row
        // below the next one.
        gesture(list, second, true, 0, second.getHeight() * 3 / 2);
        TestMedia.runStartedServices();
        assertEquals("[three, Second Song]", titles(list) + "");
        assertEquals(titles(list), titles(service.nowPlaying));
        assertEquals(0, position(queue));

        // Tapping the second row makes Second Song the playing song.
        list.getChildAt(1).performClick();
        TestMedia.runStartedServices();
        assertEquals("Second Song", SongPlayingActivityTest.playing());
        // after the tap, a drag keeps the tapped song as the playing one
        View third = list.getChildAt(0);
        gesture(list, third, true, 0, third.getHeight() * 3 / 2);
        TestMedia.runStartedServices();
        assertEquals("[Second Song, three]", titles(list) + "");
        // Index 0 is where Second Song lands after the drag, so the saved position follows the
        // tapped song rather than staying at the old index.
        assertEquals(0, position(queue));
    }

    /** A finger put on the middle of row, held for a long press if hold, moved by dx, dy and lifted. */
    private static void gesture(RecyclerView list, View row, boolean hold, int dx, int dy) {
        // The finger starts at the row's middle; getTop and getBottom are relative to the list, so
        // y is in the list's own coordinates.
        float x = row.getWidth() / 2f;
        float y = (row.getTop() + row.getBottom()) / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        if (hold) {
            // Holding still for a second on the looper's clock lets the long-press timeout pass
            // before any move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Ten equal steps make the move gradual rather than a single jump. For example, dy = 150
        // moves the finger 15 px per step.
        for (int step = 1; step <= 10; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x + dx * step / 10f, y + dy * step / 10f);
        }
        touch(list, MotionEvent.ACTION_UP, x + dx, y + dy);
        // After the lift, idling lets the swipe or drop animation and any work it posts finish
        // before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Only rows that are currently laid out count, read in on-screen order.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.titleView)).getText().toString());
        }
        return titles;
    }

    /**
     * The service's queue titles in queue order, so they compare directly with the row titles.
     */
    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    /** Where the service keeps the playing song in the queue, as the player and widget read it. */
    private static int position(Context context) {
        // -1 means no position has been saved.
        return context.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE).getInt("playlist_position", -1);
    }
}

/*
 * Drives the home screen under Robolectric: the latest-added header, the five tiles, and the
 * shuffle dialog with and without songs. It also covers voice search and the rating prompt that
 * follows it, the offer dialog, an audio file opened by another app, the update check against a
 * local HTTP server, and the suggestion box tied to back presses. Most tests start from
 * TestMedia's sample library through launchOnSample. launch clears the activities started while
 * the screen comes up, so each check sees only what its own action starts. Helpers fake the speech
 * recogniser's answer, draw the shuffle dialog frame by frame, and read the pro_prefs preferences.
 */
package com.pelrabex.apps.proplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.StartApp;
import com.pelrabex.apps.proplayer.TestMedia;
import com.pelrabex.apps.proplayer.dialogs.HappinessDialog;
import com.pelrabex.apps.proplayer.dialogs.MyShuffleDialog;
import com.pelrabex.apps.proplayer.dialogs.SuggestFeatureDialog;
import com.pelrabex.apps.proplayer.dialogs.UpdateDialog;
import com.pelrabex.apps.proplayer.services.MusicService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theLatestAddedHeaderHidesAndShowsTheStrip() throws Exception {
        MainActivity home = launchOnSample();
        View strip = home.findViewById(R.id.latestAddedRecycler);

        home.findViewById(R.id.latestAddedTextView).performClick();
        // The header toggles the strip between INVISIBLE and VISIBLE, so the strip keeps its space
        // in the layout.
        assertEquals(View.INVISIBLE, strip.getVisibility());
        home.findViewById(R.id.latestAddedTextView).performClick();
        assertEquals(View.VISIBLE, strip.getVisibility());
    }

    @Test
    public void eachTileOpensItsScreen() throws Exception {
        MainActivity home = launchOnSample();
        int[] tiles = {R.id.allSongsLayoutHome, R.id.artistsRelativeLayout, R.id.albumsRelativeLayout,
                R.id.foldersRelativeLayout, R.id.playlistsRelativeLayout};
        // Screens are matched to tiles by index; the foldersRelativeLayout tile opens
        // GenresActivity.
        Class<?>[] screens = {AllSongsActivity.class, ArtistActivity.class, AlbumsActivity.class,
                GenresActivity.class, AllPLaylistsActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Each screen is also built from the exact intent its tile started.
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup();
        }
    }

    @Test
    public void shuffleWithNoSongsShowsTheAnimationAndPlaysNothing() throws Exception {
        // Only an empty directory is indexed and TestMedia.setUp is skipped, so the app finds no
        // songs.
        File empty = new File(Environment.getExternalStorageDirectory(), "Empty");
        empty.mkdirs();
        TestMedia.index(empty);
        MainActivity home = launch();

        home.findViewById(R.id.shuffleView).performClick();
        Dialog shuffle = ShadowDialog.getLatestDialog();
        assertTrue(shuffle instanceof MyShuffleDialog && shuffle.isShowing());
        // The dialog closes itself at the end of its animation, and the animation advances only as
        // frames are drawn.
        animate(shuffle);

        assertFalse(shuffle.isShowing());
        // With no song, neither a service start nor the player screen may follow.
        assertNull(shadowOf(application()).getNextStartedService());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void shufflePlaysARandomSongAndOpensThePlayer() throws Exception {
        MainActivity home = launchOnSample();

        home.findViewById(R.id.shuffleView).performClick();
        // a frame that slept on the UI thread would take this interrupt and clear it
        Thread.currentThread().interrupt();
        animate(ShadowDialog.getLatestDialog());
        // Thread.interrupted both checks the flag and clears it, so the thread carries no
        // interrupt into the rest of the run.
        assertTrue(Thread.interrupted());
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(SongPlayingActivity.class.getName(), player.getComponent().getClassName());
        TestMedia.runStartedServices();

        MusicService music = TestMedia.service(MusicService.class);
        // Shuffle is on and exactly one song is queued: the random pick, not the whole library.
        assertTrue(music.isShuffleEnabled);
        assertEquals(1, music.nowPlaying.size());
        Robolectric.buildActivity(SongPlayingActivity.class, player).setup();
    }

    @Test
    public void voiceSearchPlaysTheMatchingSongsThenAsksForARatingOnce() throws Exception {
        MainActivity home = launchOnSample();

        // The first phrase plays the named artist's two songs.
        assertEquals(Arrays.asList("First Song", "Second Song"), say(home, "play songs of Ann Arbor"));
        // The rating prompt shows some time after playback starts, so the test waits until it is
        // the latest dialog.
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof HappinessDialog;
            }
        });
        Dialog rating = ShadowDialog.getLatestDialog();
        // Choosing the happiest option closes the prompt and opens the app's entry in the store.
        rating.findViewById(R.id.amazingFeelLayout).performClick();
        assertFalse(rating.isShowing());
        assertEquals("market://details?id=com.pelrabex.apps.proplayer",
                shadowOf(home).getNextStartedActivity().getDataString());

        // Once a rating has been given, a second search must not prompt again: 4.5 s of real time
        // and an idle looper give any delayed prompt the chance to show, and still only the first
        // dialog has been shown.
        assertEquals(Arrays.asList("First Song"), say(home, "first song"));
        Thread.sleep(4500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void voiceSearchAlsoPlaysSongsThatMatchPartOfTheWords() throws Exception {
        MainActivity home = launchOnSample();

        // Lower-case names still match, and naming both artists plays three songs, with the
        // second-named artist's song listed first; an extra leading word still finds the single
        // matching song.
        assertEquals(Arrays.asList("three", "First Song", "Second Song"),
                say(home, "play songs of ann arbor and ben blue"));
        assertEquals(Arrays.asList("First Song"), say(home, "the first song"));
    }

    @Test
    public void theOfferTextSharesTheReferralLinkOnYes() throws Exception {
        MainActivity home = launchOnSample();

        home.findViewById(R.id.shareTextView).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Offer!!!", text(offer, R.id.generalTitleView));
        assertTrue(text(offer, R.id.generalMessageView).startsWith("Do you want to make the app AD free?"));
        // No closes the dialog and starts nothing.
        offer.findViewById(R.id.generalNegativeButton).performClick();
        assertFalse(offer.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.shareTextView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.generalPositiveButton).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Yes shares a text ending with the referral link and records is_shared in the
        // preferences.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "http://musicapp.example/music_player/download.php?user=ABC"));
        assertTrue(prefs().getBoolean("is_shared", false));
    }

    @Test
    public void anAudioFileOpenedByAnotherAppPlaysInThePlayer() throws Exception {
        TestMedia.setUp();
        File three = new File(Environment.getExternalStorageDirectory(), "Music/Jazzhall/three.mp3");
        // The launch intent is ACTION_VIEW with a file URI and an audio MIME type, as another app
        // would send it.
        final MainActivity home = StartApp.launch(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(three), "audio/mpeg")).get();
        // The player starts some time after launch. peekNextStartedActivity leaves the intent in
        // place for the get below, and the wait ends once the next started intent names a
        // component.
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(home).peekNextStartedActivity();
                return next != null && next.getComponent() != null;
            }
        });

        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(SongPlayingActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("three", ((Song) player.getSerializableExtra("song_object")).getTitle());
        TestMedia.runStartedServices();
        // The service must be playing the very file that was opened, compared by path.
        assertEquals(three.getPath(), TestMedia.service(MusicService.class).nowPlaying.get(0).getPath());
        Robolectric.buildActivity(SongPlayingActivity.class, player).setup();
    }

    @Test
    public void aNewerVersionAtTheUpdateAddressOffersTheStoreOrElseItsWebPage() throws Exception {
        // The app asks http://updates.example/app/proplayer.version; the JVM's proxy setting points
        // it at this machine, where this server answers a newer version code.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The body's length is sent as the content length, so the client can read the version code
        // to its end; close then ends the exchange.
        server.createContext("/app/proplayer.version", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "2".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // Setting the JVM's http.proxyHost and http.proxyPort routes plain HTTP requests to this
        // server's port; the finally block clears both and stops the server, so later tests run
        // with no proxy.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            TestMedia.setUp();
            String id = "com.pelrabex.apps.proplayer";
            // With only a viewer for the web address installed, the update button opens the
            // store's web page; once a viewer for the market: address is also installed, the
            // button opens that instead.
            installApp(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + id)));
            assertEquals("http://play.google.com/store/apps/details?id=" + id, update());
            installApp(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
            assertEquals("market://details?id=" + id, update());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    @Test
    public void theTenthAndEvery35thBackPressAskForASuggestion() throws Exception {
        MainActivity first = launchOnSample();
        // Nine presses on the first launch close home without the suggestion dialog. The count
        // carries over to the next launch, where the tenth press shows it.
        for (int i = 1; i < 10; i++) {
            first.onBackPressed();
        }
        assertTrue(first.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        MainActivity home = launch();
        home.onBackPressed();
        Dialog suggest = ShadowDialog.getLatestDialog();
        assertTrue(suggest instanceof SuggestFeatureDialog && suggest.isShowing());
        assertFalse(home.isFinishing());
        // Cancelling the dialog lets home finish once the posted work has run.
        suggest.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());

        home = launch();
        // Presses 11 to 34, twenty-four in all, show nothing new, so only the tenth press's dialog
        // has been shown; the next press, the 35th, shows the dialog again.
        for (int i = 11; i < 35; i++) {
            home.onBackPressed();
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        home.onBackPressed();
        suggest = ShadowDialog.getLatestDialog();
        ((EditText) suggest.findViewById(R.id.suggestionText)).setText("Lyrics please");
        suggest.findViewById(R.id.sendSuggestionButton).performClick();
        Intent sent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Lyrics please", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Sending a suggestion stores can_show_suggestion_box as false.
        assertFalse(prefs().getBoolean("can_show_suggestion_box", true));
    }

    /** Launches the home screen, waits for the UpdateDialog and taps its button: the address opened. */
    private static String update() throws Exception {
        final MainActivity home = launch();
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest instanceof UpdateDialog && latest.isShowing();
            }
        });
        // With checkActivities on, startActivity fails unless an installed app resolves the
        // intent, so the address the button opens depends on which apps installApp added; the
        // check is switched off again straight after the tap.
        shadowOf(application()).checkActivities(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.updateButton).performClick();
        shadowOf(application()).checkActivities(false);
        return shadowOf(home).getNextStartedActivity().getDataString();
    }

    /** Another app on the device that takes this intent. */
    private static void installApp(Intent intent) {
        // The shadow package manager resolves the intent to this ResolveInfo using only its
        // package and class name.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "other.app";
        app.activityInfo.name = "other.app.Viewer";
        shadowOf(application().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    private static MainActivity launchOnSample() throws Exception {
        TestMedia.setUp();
        return launch();
    }

    /** The home screen from the launcher, its permission request answered and taken off. */
    private static MainActivity launch() throws Exception {
        MainActivity home = StartApp.launch().get();
        // getNextStartedActivity in the tests then returns only what their own taps start.
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    /** Answers the speech recogniser that the mic icon starts; returns the titles MusicService plays. */
    private static ArrayList<String> say(MainActivity home, String words) throws Exception {
        home.findViewById(R.id.searchButton).performClick();
        // The mic asks the recogniser for a result; receiveResult answers that same request with
        // RESULT_OK and a single recognised phrase.
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(words)));
        shadowOf(home).receiveResult(asked, Activity.RESULT_OK, heard);
        // The search result leads to a service start only later, so the test waits until one is
        // queued, and runStartedServices then carries it out.
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(application()).peekNextStartedService() != null;
            }
        });
        TestMedia.runStartedServices();
        ArrayList<String> titles = new ArrayList<>();
        for (Song song : TestMedia.service(MusicService.class).nowPlaying) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    /** Draws the shuffle dialog's view frame by frame, as the screen does, until the dialog closes. */
    private static void animate(Dialog shuffle) {
        // The content view gets a fixed 400 by 400 size so that it has room to draw in. At most
        // 100 frames are drawn, so a dialog that never closes still ends the loop.
        View view = shuffle.findViewById(android.R.id.content);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 100 && shuffle.isShowing(); frame++) {
            view.draw(canvas);
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        // pro_prefs is the preference file the tests read for is_shared and
        // can_show_suggestion_box.
        return application().getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
    }
}

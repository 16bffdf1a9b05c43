package com.pelrabex.apps.proplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.services.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The user's and the system's part in the tests of the screens and song lists. */
public final class Screens {

    private Screens() {
    }

    /** Starts the screen the app last asked for, with that intent, as the system does. */
    public static <T extends Activity> ActivityController<T> start(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    public static <T extends Activity> T open(Class<T> type) {
        return start(type).get();
    }

    /** Launches the app, taps tile on the home screen and starts the screen it asks for. */
    public static <T extends Activity> T fromHome(int tile, Class<T> type) throws Exception {
        StartApp.launch().get().findViewById(tile).performClick();
        return open(type);
    }

    /** Waits for list's adapter (a worker thread sets it) and lays out its rows. */
    public static ListView filled(final ListView list) throws Exception {
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        shadowOf(list).populateItems();
        return list;
    }

    /** Waits until list shows count rows, each with its art (worker threads post both). */
    public static ViewGroup rows(final ViewGroup list, final int count, final int art) throws Exception {
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (((ImageView) list.getChildAt(i).findViewById(art)).getDrawable() == null) {
                        return false;
                    }
                }
                return list.getChildCount() == count;
            }
        });
        assertEquals(count, list.getChildCount());
        return list;
    }

    /** The song rows of the list view id of screen, once count are shown. */
    public static ViewGroup songs(Activity screen, int id, int count) throws Exception {
        return rows((ViewGroup) screen.findViewById(id), count, R.id.albumArtViewSong);
    }

    /** The texts of view id in the rows of list, a line each. */
    public static String texts(ViewGroup list, int id) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.append(i == 0 ? "" : "\n").append(text(list.getChildAt(i), id));
        }
        return texts.toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** An image view's resource, or else the colour in the middle of its bitmap. */
    public static Object art(View view, int id) {
        Drawable drawable = ((ImageView) view.findViewById(id)).getDrawable();
        int resource = shadowOf(drawable).getCreatedFromResId();
        if (resource > 0) {
            return resource;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return Integer.toHexString(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    /** Makes an image of colour the custom art of album, as the player's art picker keeps it. */
    public static void customArt(String album, int colour) throws Exception {
        File png = new File(Constants.ALBUM_ART_DIR, album + ".png");
        png.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            image.setRGB(x % 4, x / 4, colour);
        }
        ImageIO.write(image, "png", png);
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"album_id"}, "album = ?", new String[]{album}, null);
        row.moveToFirst();
        ArrayList<CustomAlbumArt> arts = new ArrayList<>();
        arts.add(new CustomAlbumArt(row.getLong(0), png.getPath()));
        row.close();
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(Constants.CUSTOM_ALBUM_ART_PATH));
        out.writeObject(arts);
        out.close();
    }

    /** The titles in a song list file (a playlist, the favourites). */
    @SuppressWarnings("unchecked")
    public static String saved(String path) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
        StringBuilder titles = new StringBuilder();
        for (Song song : (ArrayList<Song>) in.readObject()) {
            titles.append(titles.length() == 0 ? "" : ", ").append(song.getTitle());
        }
        in.close();
        return titles.toString();
    }

    /** Taps a song row's "more" button and picks title from its menu. */
    public static void menu(View row, String title) {
        row.findViewById(R.id.btnMore).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = popup.getMenu();
        for (int i = 0; i < items.size(); i++) {
            if (items.getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(items.getItem(i));
            }
        }
    }

    /** Long-presses "First Song", taps it and "three": the screen's selection controls act on them. */
    public static void playQueueAndShareSelection(Activity screen, ViewGroup list) throws Exception {
        View first = row(list, "First Song");
        first.performLongClick();
        assertEquals("Multiselect enabled.", ShadowToast.getTextOfLatestToast());
        first.performClick();
        row(list, "three").performClick();
        final TextView details = screen.findViewById(R.id.detailsView);
        TestMedia.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return details.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("2 files selected, 0 MB", details.getText().toString());

        screen.findViewById(R.id.playAllView).performClick();
        assertEquals("First Song, three, playing First Song", queue());
        screen.findViewById(R.id.addAllToQueueView).performClick();
        assertEquals("2 songs added to queue.", ShadowToast.getTextOfLatestToast());
        assertEquals("First Song, three, First Song, three, playing First Song", queue());
        screen.findViewById(R.id.shareMultiple).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("one.mp3 three.mp3", files.get(0).getLastPathSegment() + " " + files.get(1).getLastPathSegment());
    }

    private static View row(ViewGroup list, String title) {
        for (int i = 0; ; i++) {
            if (text(list.getChildAt(i), R.id.titleView).equals(title)) {
                return list.getChildAt(i);
            }
        }
    }

    /** The music service's queue once it has run what it was sent, and the song it plays. */
    public static String queue() throws Exception {
        TestMedia.runStartedServices();
        MusicService service = TestMedia.service(MusicService.class);
        StringBuilder titles = new StringBuilder();
        for (Song song : service.nowPlaying) {
            titles.append(song.getTitle()).append(", ");
        }
        return titles + "playing " + shadowOf(service).getLastForegroundNotification().tickerText;
    }
}

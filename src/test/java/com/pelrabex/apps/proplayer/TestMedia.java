package com.pelrabex.apps.proplayer;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import mediastore.MediaStoreProvider;

/**
 * Sets up the device around the app for tests and the run command: a music folder indexed by the
 * media store stand-in, the app's permissions and data folders, and each song's duration for
 * Robolectric's MediaPlayer.
 */
public final class TestMedia {

    private static final FieldKey[] TAGS = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE};
    /** Folder, file, then the tags above; the third song has no title tag. */
    private static final String[][] SAMPLES = {
            {"Rockpile", "one.mp3", "First Song", "Ann Arbor", "Stones", "Rock"},
            {"Rockpile", "two.mp3", "Second Song", "Ann Arbor", "Stones", "Rock"},
            {"Jazzhall", "three.mp3", null, "Ben Blue", "Night", "Jazz"},
    };

    /** The services running for the app, by class name, as the system keeps them. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private TestMedia() {
    }

    /** The sample songs and the Stones' cover.png, indexed: see index. */
    public static MediaStoreProvider setUp() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "Music");
        // A silent MPEG-1 layer III frame, 128 kbit/s, 44.1 kHz, mono: 1152 samples.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC4;
        for (int i = 0; i < SAMPLES.length; i++) {
            File file = new File(root, SAMPLES[i][0] + "/" + SAMPLES[i][1]);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                for (int n = 0; n < 40 * (i + 1); n++) {
                    out.write(frame);
                }
            }
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTagOrCreateAndSetDefault();
            for (int t = 0; t < TAGS.length; t++) {
                if (SAMPLES[i][t + 2] != null) {
                    tag.setField(TAGS[t], SAMPLES[i][t + 2]);
                }
            }
            audio.commit();
        }
        BufferedImage cover = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            cover.setRGB(x % 4, x / 4, 0xE0A030);
        }
        ImageIO.write(cover, "png", new File(root, "Rockpile/cover.png"));
        return index(root);
    }

    /**
     * Grants the app's permissions, empties its data folder (Constants keeps the first test's
     * paths), registers the media store stand-in for "media", scans folder into it and tells
     * MediaPlayer each song's duration, by path and by content uri.
     */
    public static MediaStoreProvider index(File folder) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        stopServices();
        delete(new File(Constants.PLAYLISTS_PATH));
        new File(Constants.CUSTOM_PLAYLISTS_PATH).mkdirs();
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        store.scan(folder);
        Cursor rows = store.query(EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "duration"},
                null, null, null);
        while (rows.moveToNext()) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(rows.getInt(2), 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rows.getString(1)), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                    ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, rows.getLong(0))), info);
        }
        rows.close();
        return store;
    }

    /** Runs the main looper until done holds (worker threads post there), for up to 10 s. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * The system's part for started services: each intent that the app started goes to a running
     * instance of its service, created on first use, and a service that stopped itself is
     * destroyed. Repeats until the app starts no more.
     */
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                services.remove(name).destroy();
            }
        }
    }

    /** The running service of that class, or null. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    /** Stops the music an earlier test left playing (its status thread would go on) and forgets it. */
    private static void stopServices() {
        ServiceController<? extends Service> music = services.get("com.pelrabex.apps.proplayer.services.MusicService");
        if (music != null) {
            music.withIntent(new Intent().putExtra("command", "stop_service")).startCommand(0, 1);
        }
        services.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}

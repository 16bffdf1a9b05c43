/*
 * Stand-in for the device's media store (authority "media", which Robolectric's own provider does
 * not model well enough): audio rows, genres and their members, and album art, held in SQLite.
 * scan(folder) fills it as the device's media scanner would, from the audio files' tags.
 * Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the audio index in an in-memory SQLite database, so, unlike the device's media store,
 * nothing outlives the provider object. Rows come from scan or insert, and query, update and
 * delete map a uri to its table through Where.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 0, AUDIO_ID = 1, GENRES = 2, MEMBERS = 3, ALBUM_ART = 4;
    /** Table (or view) and the column that the uri's id narrows, by match code. */
    private static final String[] TABLES = {"audio", "audio", "genres", "genre_members"};
    private static final String[] ID_COLUMNS = {null, "_id", null, "genre_id"};
    /** Any volume name: getContentUriForPath does not always say "external". */
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI("media", "*/audio/media", AUDIO);
        URIS.addURI("media", "*/audio/media/#", AUDIO_ID);
        URIS.addURI("media", "*/audio/genres", GENRES);
        URIS.addURI("media", "*/audio/genres/#/members", MEMBERS);
        URIS.addURI("media", "*/audio/albumart/#", ALBUM_ART);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " title TEXT, artist TEXT, album TEXT, album_id INTEGER, duration INTEGER,"
                + " date_added INTEGER, mime_type TEXT, _size INTEGER, is_music INTEGER DEFAULT 0,"
                + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT UNIQUE, art TEXT)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE audio_genres_map (audio_id INTEGER, genre_id INTEGER)");
        // A member's _id is its audio row's id.
        db.execSQL("CREATE VIEW genre_members AS SELECT audio.*, genre_id FROM audio"
                + " JOIN audio_genres_map ON _id = audio_id");
        Logger.getLogger("org.jaudiotagger").setLevel(Level.WARNING);
        return true;
    }

    /** Indexes every audio file under folder; an image in a file's folder is its album's art. */
    public void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        String art = null;
        for (File file : files) {
            if (art == null && file.getName().matches("(?i).*\\.(jpe?g|png)")) {
                art = file.getAbsolutePath();
            }
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
            } else {
                index(file, art);
            }
        }
    }

    private void index(File file, String art) {
        AudioFile audio;
        try {
            audio = AudioFileIO.read(file);
        } catch (Exception notAudio) {
            return;
        }
        Tag tag = audio.getTag();
        String name = file.getName();
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("title", field(tag, FieldKey.TITLE, name.substring(0, name.lastIndexOf('.'))));
        row.put("artist", field(tag, FieldKey.ARTIST, MediaStore.UNKNOWN_STRING));
        row.put("album", field(tag, FieldKey.ALBUM, file.getParentFile().getName()));
        row.put("duration", Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000));
        row.put("date_added", file.lastModified() / 1000);
        row.put("_size", file.length());
        // Every file that reads as audio is marked is_music = 1 and its mime_type is left null,
        // whereas the device's scanner fills mime_type and sets these flags by file and folder.
        row.put("is_music", 1);
        long id = ContentUris.parseId(insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row));
        db.execSQL("UPDATE albums SET art = coalesce(art, ?) WHERE _id = ?",
                new Object[]{art, row.getAsLong("album_id")});
        String genre = field(tag, FieldKey.GENRE, null);
        if (genre != null) {
            db.execSQL("INSERT INTO audio_genres_map (audio_id, genre_id) VALUES (?, ?)",
                    new Object[]{id, idOf("genres", "name", genre)});
        }
    }

    private static String field(Tag tag, FieldKey key, String fallback) {
        String value = tag == null ? "" : tag.getFirst(key);
        return value.isEmpty() ? fallback : value;
    }

    /** The id of the row whose column holds value, added if there is none. */
    private long idOf(String table, String column, String value) {
        db.execSQL("INSERT OR IGNORE INTO " + table + " (" + column + ") VALUES (?)",
                new Object[]{value});
        return DatabaseUtils.longForQuery(db,
                "SELECT _id FROM " + table + " WHERE " + column + " = ?", new String[]{value});
    }

    /** As the media store does, a row's album_id follows its album name. */
    private void putAlbumId(ContentValues values) {
        String album = values.getAsString("album");
        if (album != null && !values.containsKey("album_id")) {
            values.put("album_id", idOf("albums", "album", album));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                        String sortOrder) {
        Where where = new Where(uri, selection, args);
        return db.query(where.table, projection, where.selection, where.args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only audio rows can be inserted here, while the device's media store also takes inserts
        // into other tables such as genres.
        if (URIS.match(uri) != AUDIO) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        putAlbumId(values);
        return ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        Where where = new Where(uri, selection, args);
        putAlbumId(values);
        return db.update(where.table, values, where.selection, where.args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        Where where = new Where(uri, selection, args);
        return db.delete(where.table, where.selection, where.args);
    }

    /** Album art: the image found for the album by scan, else FileNotFoundException. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only album art opens here, while the device's media store also opens an audio row's uri
        // as that row's file.
        if (URIS.match(uri) == ALBUM_ART) {
            try {
                String art = DatabaseUtils.stringForQuery(db,
                        "SELECT art FROM albums WHERE _id = ? AND art IS NOT NULL",
                        new String[]{uri.getLastPathSegment()});
                return ParcelFileDescriptor.open(new File(art), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (SQLiteDoneException noArt) {
                // falls through
            }
        }
        throw new FileNotFoundException("No file for " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the device's media store gives a MIME type for its media uris.
        return null;
    }

    /** The table a uri names, with the caller's selection narrowed to the uri's id. */
    private static class Where {
        final String table;
        final String selection;
        final String[] args;

        Where(Uri uri, String selection, String[] args) {
            int match = URIS.match(uri);
            if (match < 0 || match >= TABLES.length) {
                throw new IllegalArgumentException("Unknown uri " + uri);
            }
            table = TABLES[match];
            String column = ID_COLUMNS[match];
            if (column == null) {
                this.selection = selection;
                this.args = args;
            } else {
                this.selection = column + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
                String[] narrowed = new String[1 + (args == null ? 0 : args.length)];
                // <volume>/audio/media/<id> and <volume>/audio/genres/<id>/members
                narrowed[0] = uri.getPathSegments().get(3);
                if (args != null) {
                    System.arraycopy(args, 0, narrowed, 1, args.length);
                }
                this.args = narrowed;
            }
        }
    }
}

package mediastore;

import static android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelrabex.apps.proplayer.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreProviderTest {

    private static final Uri ART = Uri.parse("content://media/external/audio/albumart");
    private ContentResolver resolver;

    @Before
    public void index() throws Exception {
        TestMedia.setUp();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void genreMembersAreAudioRowsAndArtIsTheFolderImage() throws Exception {
        Cursor genres = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "name = ?", new String[]{"Rock"}, null);
        genres.moveToFirst();
        Cursor members = resolver.query(MediaStore.Audio.Genres.Members.getContentUri("external",
                genres.getLong(0)), new String[]{"_id", "album_id"}, null, null, "title");
        assertEquals(2, members.getCount());
        members.moveToFirst();
        assertEquals("First Song", row(members.getLong(0), "title"));
        members.moveToNext();
        assertEquals("Second Song", row(members.getLong(0), "title"));

        assertNotNull(MediaStore.Images.Media.getBitmap(resolver,
                ContentUris.withAppendedId(ART, members.getLong(1))));
        Cursor night = resolver.query(EXTERNAL_CONTENT_URI, null, "album = ?", new String[]{"Night"}, null);
        night.moveToFirst();
        assertEquals("three", night.getString(night.getColumnIndex("title")));
        long nightId = night.getLong(night.getColumnIndexOrThrow("album_id"));
        try {
            MediaStore.Images.Media.getBitmap(resolver, ContentUris.withAppendedId(ART, nightId));
            fail("Night has no image");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void setAsRingtoneAndEditReplaceRows() {
        Cursor first = resolver.query(EXTERNAL_CONTENT_URI, new String[]{"_data"}, "title = ?",
                new String[]{"First Song"}, null);
        first.moveToFirst();
        String path = first.getString(0);
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
        assertEquals(1, resolver.delete(uri, "_data=?", new String[]{path}));
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("is_ringtone", true);
        long id = ContentUris.parseId(resolver.insert(uri, values));

        values = new ContentValues();
        values.put("title", "Renamed");
        values.put("album", "Night");
        assertEquals(1, resolver.update(EXTERNAL_CONTENT_URI, values, "_id=?", new String[]{"" + id}));
        Cursor night = resolver.query(EXTERNAL_CONTENT_URI, new String[]{"album_id"}, "album = ?",
                new String[]{"Night"}, null);
        assertEquals(2, night.getCount());
        night.moveToFirst();
        long albumId = night.getLong(0);
        night.moveToNext();
        assertEquals(albumId, night.getLong(0));
        assertEquals("Renamed", row(id, "title"));
        assertEquals("1", row(id, "is_ringtone"));
    }

    private String row(long id, String column) {
        try (Cursor row = resolver.query(ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, id),
                new String[]{column}, null, null, null)) {
            row.moveToFirst();
            return row.getString(0);
        }
    }
}

/*
 * Watches the device media store for newly added audio and keeps a suggestion list loaded from a
 * file. onCreate first reads the serialized SongSuggest list, then opens the pro_prefs preferences
 * and starts a polling thread, which needs prefs already assigned. Every six seconds the thread
 * compares a stored songs_count with a fresh count from getSongsCount. When the store has grown,
 * it fetches the next row with getLatestSong. onDestroy interrupts the polling thread, and its
 * sleep then ends the loop.
 */
package com.pelrabex.apps.proplayer.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.SongSuggest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

public class SuggestionService extends Service{
    /**
     * Stays null unless the suggestion file exists and is read successfully.
     */
    ArrayList<SongSuggest> suggestList;
    SharedPreferences prefs;
    Thread suggestThread;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        syncSuggestionList();
        prefs =  getSharedPreferences("pro_prefs", MODE_PRIVATE);
        newAudioFoundThread.start();
    }

    /**
     * Created along with the service object but only started in onCreate, after prefs is assigned.
     */
    Thread newAudioFoundThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while(true){
                // Defaults to the live count when songs_count was never saved, so the comparison
                // below then finds nothing new.
                int song_count = prefs.getInt("songs_count",getSongsCount());
                if(song_count<getSongsCount()){
                    // Rows are counted from 1, so a stored count of 10 with 12 songs now in the
                    // store fetches the 11th row.
                    getLatestSong(song_count + 1);
                }
                try {
                    // An interrupt that lands during a query only sets the thread's flag, and
                    // sleep throws at once when called with that flag set, so the loop still ends
                    // on its next pass.
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Interrupted from onDestroy: stop polling
                    return;
                }
            }
        }
    });

    /**
     * Read failures are printed and leave suggestList unchanged.
     */
    public void syncSuggestionList(){
        File f = new File(Constants.SUGGESTION_PATH);
        if(f.exists()){
            //Read the file and store new entries
            ObjectInputStream ois;
            try {
                ois = openSuggestionStream(f);
                suggestList = (ArrayList<SongSuggest>)ois.readObject();
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same filter as the playlist reader, widened by one class: besides top-level
     * java.lang classes, only ArrayList, SongSuggest and Song may appear in the stream.
     */
    private ObjectInputStream openSuggestionStream(File f) throws IOException {
        return new ObjectInputStream(new FileInputStream(f)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                boolean langClass = name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0;
                if (!langClass && !name.equals(ArrayList.class.getName())
                        && !name.equals(SongSuggest.class.getName()) && !name.equals(Song.class.getName())) {
                    throw new InvalidClassException(name, "Unexpected class in suggestion file");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in suggestion file");
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null and liveness checks make destroying the service a no-op for a thread that was
        // never made or has already ended.
        if(suggestThread!=null && suggestThread.isAlive()){
            suggestThread.interrupt();
        }

        if(newAudioFoundThread!=null && newAudioFoundThread.isAlive()){
            newAudioFoundThread.interrupt();
        }
    }

    /**
     * Counts media-store audio rows by stepping through the cursor one row at a time. A
     * SecurityException, such as missing storage permission, gives 0, and so does an empty result.
     */
    public int getSongsCount(){
        int c = 0;
        ContentResolver songResolver = getContentResolver();
        Uri songUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor;
        try {
            musicCursor = songResolver.query(songUri, null, null, null, null);
        }catch(SecurityException s){
            musicCursor = null;
        }

        if(musicCursor!=null && musicCursor.moveToFirst()){
            do{
                c++;
            }while (musicCursor.moveToNext());
            musicCursor.close();
        }
        System.gc();
        return c;
    }

    /**
     * Returns the row at 1-based index thresold in the query's default order. It returns null when
     * thresold is below 1 or beyond the last row. Unlike in getSongsCount, a SecurityException
     * from the query is not caught here.
     */
    public Song getLatestSong(int thresold){
        Song s = null;
        ContentResolver songResolver = getContentResolver();
        Uri songUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = songResolver.query(songUri, null, null, null, null);
        if(musicCursor!=null && musicCursor.moveToFirst()) {
            int idColoumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
            int titleColoumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE);
            int artistColoumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST);
            int albumColoumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM);
            // getColumnIndexOrThrow makes a missing ALBUM_ID column throw
            // IllegalArgumentException, while the other lookups would return -1.
            int albumArtColoumn = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            int durationColoumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION);
            int pathColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int count = 0;
            do {
                String thisTitle = musicCursor.getString(titleColoumn);
                String thisArtist = musicCursor.getString(artistColoumn);
                String thisAlbum = musicCursor.getString(albumColoumn);
                long thisId = musicCursor.getLong(idColoumn);
                long albumArt = musicCursor.getLong(albumArtColoumn);
                String duration = musicCursor.getString(durationColoumn);
                String path = musicCursor.getString(pathColoumn);
                count++;
                if(count==thresold){
                    // A null album selects the Song constructor that takes no album argument.
                    if (thisAlbum!=null){
                        s = new Song(thisId, thisTitle, thisArtist, thisAlbum, albumArt, duration, path);
                    }else{
                        s = new Song(thisId, thisTitle, thisArtist, albumArt, duration, path);
                    }
                    // Closes the cursor before the early return, because the close after the loop
                    // is skipped on this path.
                    musicCursor.close();
                    System.gc();
                    return s;
                }
            }
            while (musicCursor.moveToNext());
            musicCursor.close();
        }
        return s;
    }

}

/*
 * Plays a shuffle animation over a random sample of the device's songs and hands one of them to a
 * dialog. The constructor reads the audio MediaStore through getAllSongs, drops ids stored as
 * removed, picks 20 songs with replacement, loads custom art with getCustomAlbumArt and then
 * fetches one 120x120 art per pick through getAlbumArtFromId. onDraw reschedules itself every 50
 * ms, scatters note icons, and grows then shrinks one album art in the center. Once growth drops
 * below zero and a dialog has been set with setDialog, it passes a song to that dialog and
 * dismisses it.
 */
package com.pelrabex.apps.proplayer.CustomViews;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.CustomAlbumArt;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.activities.SongPlayingActivity;
import com.pelrabex.apps.proplayer.dialogs.MyShuffleDialog;
import com.pelrabex.apps.proplayer.services.MusicService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class ShuffleView extends View {

    Paint paint;
    ArrayList<Song> songList;
    ArrayList<CustomAlbumArt> customAlbumList;
    /**
     * Picks are drawn with replacement, so the same song can fill several slots; arts holds their
     * pictures at matching indices.
     */
    Song[] selectedRandoms;
    Bitmap[] arts, musicBitmaps;
    Activity activity;
    /**
     * Pixels added to the 120-pixel base size of the animated art; starts at 1 and moves in steps
     * of 10 each frame.
     */
    int growth=1;
    MyShuffleDialog dialog=null;
    /**
     * Index into arts of the picture currently animated.
     */
    int random=0;
    /**
     * True while growing; set to false once growth passes 100.
     */
    boolean isIncreasing=true;

    int[] bmpIds = new int[]{
            R.drawable.music_blue,
            R.drawable.music_pink,
            R.drawable.music_red,
            R.drawable.music_yellow
    };

    public ShuffleView(Activity context) {
        super(context);
        activity = context;
        System.gc();
        paint = new Paint();
        songList = new ArrayList<>();
        getAllSongs();
        selectedRandoms = new Song[20];
        // With no songs the 20 slots stay null, and each art is then looked up with album id 0.
        if(songList != null && songList.size()>0) {
            for (int c = 0; c < selectedRandoms.length; c++) {
                selectedRandoms[c] = songList.get(new Random().nextInt(songList.size()));
            }
        }
        // Must run before the art loop, because getAlbumArtFromId consults the customAlbumList
        // this fills.
        getCustomAlbumArt();
        arts = new Bitmap[selectedRandoms.length];
        int m = 0;
        for(int c=0; c<arts.length; c++){
            arts[c] = getAlbumArtFromId(selectedRandoms[c] != null ? selectedRandoms[c].getAlbumId() : 0);
            m=m+arts[c].getByteCount();
        }
        paint.setColor(Color.WHITE);
        paint.setTextSize(36);
        paint.setTextAlign(Paint.Align.CENTER);
        musicBitmaps = new Bitmap[bmpIds.length];
        for(int c=0; c<musicBitmaps.length; c++){
            musicBitmaps[c] = BitmapFactory.decodeResource(getResources(), bmpIds[c]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draws thirty note icons at random positions each frame, cycling the four colors by c %
        // 4; nextInt needs a positive bound, so this assumes the view has nonzero width and
        // height.
        for(int c=0; c<30; c++){
            canvas.drawBitmap(musicBitmaps[c%(musicBitmaps.length)], new Random().nextInt(getWidth()), new Random().nextInt(getHeight()), new Paint());
        }

        // growth equals 1 on the first frame and again on the last shrinking frame (11 minus 10),
        // so a new art is chosen at both points.
        if(growth == 1){
            random = new Random().nextInt(arts.length);
        }

        // Grow the chosen art, then shrink it; once done, pass a pick to the dialog
        Bitmap bitmap = arts[random];
        // Growing phase: growth runs 1, 11, ..., 91, drawing the art from 121 to 211 pixels wide
        // and centering it by subtracting half the scaled size; the step from 91 reaches 101.
        if(growth < 100 && isIncreasing){
            Bitmap scaledArt = Bitmap.createScaledBitmap(bitmap, growth + 120, growth + 120, false);
            canvas.drawBitmap(scaledArt, (getWidth()/2) - (scaledArt.getWidth()/2), (getHeight()/2) - (scaledArt.getHeight()/2), paint);
            growth=growth+10;
        }else if(growth > 0){
            if(!isIncreasing) {
                Bitmap scaledArt = Bitmap.createScaledBitmap(bitmap, growth + 120, growth + 120, false);
                canvas.drawBitmap(scaledArt, (getWidth() / 2) - (scaledArt.getWidth() / 2), (getHeight() / 2) - (scaledArt.getHeight() / 2), paint);
                growth = growth - 10;
            }
            // At 101 this frame draws nothing and only switches to shrinking; later frames draw
            // from 221 down to 121 and leave growth at -9.
            if(growth > 100){
                isIncreasing = false;
            }
        }else{
            // From here on growth stays at -9, so the art stays at 111 pixels and this branch
            // repeats every frame.
            Bitmap scaledArt = Bitmap.createScaledBitmap(bitmap, growth + 120, growth + 120, false);
            canvas.drawBitmap(scaledArt, (getWidth()/2) - (scaledArt.getWidth()/2), (getHeight()/2) - (scaledArt.getHeight()/2), paint);
            invalidate();
            if(dialog != null){
                // growth is never positive in this branch; with -9 the second index is 9 % 20,
                // which selects selectedRandoms[9].
                if(growth > 0){
                    dialog.setSong(selectedRandoms[growth%selectedRandoms.length]);
                }else{
                    dialog.setSong(selectedRandoms[(growth*-1) % selectedRandoms.length]);
                }
                System.gc();
                dialog.dismiss();
            }
        }
        // About 20 frames per second, so growing and shrinking take roughly 22 frames, a little
        // over a second if drawing time is ignored.
        postInvalidateDelayed(50);
    }

    /**
     * Fills songList from every row of the external audio MediaStore table. It then removes songs
     * whose id, as a decimal string, appears in the "removed_songs" set of the pro_prefs
     * preferences.
     */
    public void getAllSongs(){
        ContentResolver songResolver = activity.getContentResolver();
        Uri songUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = songResolver.query(songUri, null, null, null, null);
        HashSet<String> albumNames = new HashSet<>();
        SharedPreferences preferences = activity.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);

        Set<String> removedSongs = preferences.getStringSet("removed_songs", null);
        // A null or empty cursor leaves songList empty, and the constructor then leaves every pick
        // null.
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColoumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
            int titleColoumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE);
            int artistColoumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST);
            int albumColoumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM);
            // Only the album id column uses the throwing lookup, so a missing ALBUM_ID stops the
            // load here, while the other lookups return -1 when a column is absent.
            int albumArtColoumn = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            int durationColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int pathColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            do {
                String songTitle = musicCursor.getString(titleColoumn);
                String songArtist = musicCursor.getString(artistColoumn);
                String album = musicCursor.getString(albumColoumn);
                long songId = musicCursor.getLong(idColoumn);
                long songAlbumId = musicCursor.getLong(albumArtColoumn);
                String duration = musicCursor.getString(durationColoumn);
                String path = musicCursor.getString(pathColoumn);
                // Rows with no album name use the Song constructor that takes no album.
                if(album != null) {
                    songList.add(new Song(songId, songTitle, songArtist, album, songAlbumId, duration, path));
                    System.out.println(songId);
                    System.out.println(songTitle);
                    System.out.println(songArtist);
                    System.out.println(album);
                }else{
                    songList.add(new Song(songId,songTitle,songArtist, songAlbumId, duration, path));
                    System.out.println(songId);
                    System.out.println(songTitle);
                    System.out.println(songArtist);
                }
            } while (musicCursor.moveToNext());
            if(removedSongs != null) {
                for (String strId : removedSongs) {
                    // Each stored id removes at most one song, because the loop breaks after the
                    // first match.
                    for (int j = 0; j < songList.size(); j++) {
                        if (((songList.get(j).getId() + "").trim()).equals(strId)) {
                            songList.remove(j);
                            break;
                        }

                    }

                }
            }
            musicCursor.close();
        }
    }

    /**
     * Resolves art in three steps: a matching customAlbumList entry whose file decodes, then the
     * MediaStore album art for the id, then the bundled default_art. The first two results are
     * scaled to 120x120; the default keeps its decoded size.
     */
    public Bitmap getAlbumArtFromId(long artFromId){
        Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, artFromId);
        Bitmap bitmap;

        if(customAlbumList != null) {
            for (CustomAlbumArt csa : customAlbumList) {
                if(csa.albumId == artFromId){
                    File file = new File(csa.artPath);
                    // A missing file ends the whole custom search instead of trying later entries
                    // with the same id, so the lookup falls through to MediaStore.
                    if(!file.exists()){
                        break;
                    }
                    try {
                        bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(csa.artPath), 120, 120, false);
                        return bitmap;
                    }catch (Exception e){
                        // A decode or scale failure moves on to later entries that may share this
                        // album id.
                        continue;
                    }
                }
            }
        }

        try {
            bitmap = Bitmap.createScaledBitmap(MediaStore.Images.Media.
                    getBitmap(activity.getContentResolver(), albumArtUri), 120, 120, false);
            System.out.println("---------->"+bitmap.getByteCount());
            return bitmap;
        } catch (Exception exception) {

        } catch (OutOfMemoryError ome){
            ome.printStackTrace();
        }
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_art);
        return bitmap;
    }

    /**
     * Loads the serialized custom art list from Constants.CUSTOM_ALBUM_ART_PATH into
     * customAlbumList. If the file is missing, it is created empty and the list stays null.
     */
    public void getCustomAlbumArt(){
        File f = new File(Constants.CUSTOM_ALBUM_ART_PATH);
        if(!f.exists()){
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            ObjectInputStream ois = null;
            try {
                // An empty file makes the ObjectInputStream constructor throw EOFException, which
                // is caught below as an IOException; the list stays null then, and after any other
                // read failure too.
                ois = openAlbumArtStream(new FileInputStream(f));
                customAlbumList = (ArrayList<CustomAlbumArt>) ois.readObject();
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the stream so that deserialization resolves only ArrayList, CustomAlbumArt and
     * java.lang classes. Any other class name throws InvalidClassException and aborts readObject,
     * so every field type stored in CustomAlbumArt must stay within these classes for the list to
     * load.
     */
    private static ObjectInputStream openAlbumArtStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.equals(ArrayList.class.getName())
                        && !name.equals(CustomAlbumArt.class.getName())
                        && !name.startsWith("java.lang.")) {
                    throw new InvalidClassException(name, "Unexpected class in album art list");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Starts MusicService with the command "play_it" and the song under "song_object", then opens
     * SongPlayingActivity with the same song under the same key.
     */
    public void playSongUsingService(Song song){
        Intent service = new Intent(activity, MusicService.class);
        service.putExtra("command", "play_it");
        service.putExtra("song_object", song);
        activity.startService(service);
        Intent intent = new Intent(activity, SongPlayingActivity.class);
        intent.putExtra("song_object", song);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Until a dialog is set, the finished animation keeps redrawing its last frame without handing
     * over a song.
     */
    public void setDialog(MyShuffleDialog d){
        dialog = d;
    }
}

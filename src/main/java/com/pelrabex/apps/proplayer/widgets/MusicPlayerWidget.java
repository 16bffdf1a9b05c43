/*
 * Home-screen widget that shows the current track and sends its button presses to MusicService.
 * onUpdate stores the context and loads the custom album-art list, then for every instance of this
 * provider reads the serialized playlist and picks the song at "playlist_position" from the
 * "pro_prefs" preferences. It fills in title, artist and art, attaches five service PendingIntents
 * that differ only in their "command" extra, and pushes the views. setAlbumArtFromId reads the
 * context and customAlbumList fields, so onUpdate sets both before the per-widget loop calls it.
 */
package com.pelrabex.apps.proplayer.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.CustomAlbumArt;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.services.MusicService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * Implementation of App Widget functionality.
 */
public class MusicPlayerWidget extends AppWidgetProvider {
    /**
     * Replaced by syncNowPlaying on each successful read. If the file is missing or a read fails,
     * it keeps its previous value, which is null on a fresh instance.
     */
    ArrayList<Song> nowPlaying;
    Song currentSong;
    RemoteViews myWidget;
    Context context;
    /**
     * Filled by getCustomAlbumArt from its serialized file. It stays null until that file exists
     * and deserializes, so setAlbumArtFromId checks it for null.
     */
    ArrayList<CustomAlbumArt> customAlbumList;
    SharedPreferences prefs;
    Song prevSong = null;
    int temp = 0;
    boolean isPaused = false;
    BroadcastReceiver playPauseReceiver, preReceiver, nextReceiver, stopReceiver, shuffleReceiver;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        prefs = context.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
        RemoteViews myWidget = new RemoteViews(context.getPackageName(), R.layout.new_not_controller);
        Song currentSong = null;
        syncNowPlaying();
        if (nowPlaying != null) {
            // The saved position is used only when it is below the list size. For example, a
            // position of 5 with 3 songs leaves currentSong null, and title, artist and art are
            // not set.
            int pos = prefs.getInt("playlist_position", 0);
            if (pos < nowPlaying.size())
                currentSong = nowPlaying.get(pos);
        }
        if (currentSong != null) {
            myWidget.setTextViewText(R.id.notTitleView, currentSong.getTitle());
            myWidget.setTextViewText(R.id.notArtistView, "by " + currentSong.getArtist());
            setAlbumArtFromId(currentSong.getAlbumId(), myWidget);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Kept in the field because setAlbumArtFromId gets its ContentResolver from this.context
        // rather than from a parameter.
        this.context = context;
        // Loaded before the loop so that every setAlbumArtFromId call below can consult the custom
        // art list.
        getCustomAlbumArt();
        prefs = context.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
        ComponentName thisWidget = new ComponentName(context, MusicPlayerWidget.class);
        // Asks for every instance of this provider, not only the ids passed in, so all placed
        // widgets are repainted with the same song and buttons.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int thisWidgetId : allWidgetIds) {
            myWidget = new RemoteViews(context.getPackageName(), R.layout.new_not_controller);
            Song currentSong = null;
            // Re-reads the playlist file for each widget instance, so every instance sees the
            // file's state at the time it is drawn.
            syncNowPlaying();
            if (nowPlaying != null) {
                int pos = prefs.getInt("playlist_position", 0);
                if (pos < nowPlaying.size())
                    currentSong = nowPlaying.get(pos);
            }
            if (currentSong != null) {
                myWidget.setTextViewText(R.id.notTitleView, currentSong.getTitle());
                myWidget.setTextViewText(R.id.notArtistView, "by " + currentSong.getArtist());
                setAlbumArtFromId(currentSong.getAlbumId(), myWidget);
            }


            // Each button starts MusicService with a "command" extra. Request codes run 0 to 4
            // here, and MusicSearchWidget uses 5 and 6, so no two widget PendingIntents share a
            // code.
            Intent intent = new Intent(context, MusicService.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            intent.putExtra("command", "play_pause_toggle");
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            myWidget.setOnClickPendingIntent(R.id.notPlayPauseButton, pendingIntent);


            Intent prevIntent = new Intent(context, MusicService.class);
            prevIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            prevIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            prevIntent.putExtra("command", "play_previous_song");
            // distinct request codes keep the pending intents from replacing each other's extras
            PendingIntent pendingPrevIntent = PendingIntent.getService(context, 1, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            myWidget.setOnClickPendingIntent(R.id.notPreButton, pendingPrevIntent);

            Intent nextIntent = new Intent(context, MusicService.class);
            nextIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            nextIntent.putExtra("command", "play_next_song");
            PendingIntent pendingNextIntent = PendingIntent.getService(context, 2, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            myWidget.setOnClickPendingIntent(R.id.notNextButton, pendingNextIntent);

            Intent stopIntent = new Intent(context, MusicService.class);
            stopIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            stopIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            stopIntent.putExtra("command", "stop_service");
            PendingIntent pendingStopIntent = PendingIntent.getService(context, 3, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            myWidget.setOnClickPendingIntent(R.id.notStopButton, pendingStopIntent);

            Intent randomIntent = new Intent(context, MusicService.class);
            randomIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            randomIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            randomIntent.putExtra("command", "play_random");
            PendingIntent pendingRandomIntent = PendingIntent.getService(context, 4, randomIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            myWidget.setOnClickPendingIntent(R.id.notShuffleButton, pendingRandomIntent);


            // Nothing built above reaches the home screen until this call replaces the instance's
            // views.
            appWidgetManager.updateAppWidget(thisWidgetId, myWidget);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * Deserializes the whole playlist as an ArrayList of Song. IO and class-lookup errors are only
     * logged, which leaves nowPlaying as it was.
     */
    public void syncNowPlaying() {
        File f = new File(Constants.PLAYLIST_FILE_PATH);
        if (f.exists()) {
            try {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(Constants.PLAYLIST_FILE_PATH));
                nowPlaying = (ArrayList<Song>) ois.readObject();
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first custom entry with a matching album id is used. If its file exists, the image
     * is decoded, re-encoded as JPEG at quality 50 and decoded again. If that file is missing, the
     * loop breaks and the MediaStore album-art URI is tried instead.
     */
    public void setAlbumArtFromId(long artFromId, RemoteViews myWidget) {
        final Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
        final Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, artFromId);
        if (customAlbumList != null)
            for (CustomAlbumArt csa : customAlbumList) {
                if (csa.albumId == artFromId) {
                    if (new File(csa.artPath).exists()) {
                        try {
                            Bitmap bitmap = BitmapFactory.decodeFile(csa.artPath);
                            ByteArrayOutputStream bout = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bout);
                            Bitmap finalBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bout.toByteArray()));
                            myWidget.setImageViewBitmap(R.id.notIcon, finalBitmap);
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    } else {
                        break;
                    }
                }
            }
        try {
            // Any failure here, such as an album with no stored art, falls to the catch, which
            // shows the bundled default_art drawable.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), albumArtUri);
            myWidget.setImageViewBitmap(R.id.notIcon, bitmap);
            System.out.println("---------->" + bitmap.getByteCount());
        } catch (Exception e) {
            myWidget.setImageViewResource(R.id.notIcon, R.drawable.default_art);
        }
    }

    /**
     * A missing file is created empty, and the list keeps its prior value. An empty existing file
     * makes ObjectInputStream throw an EOFException, an IOException, which is only logged.
     */
    public void getCustomAlbumArt() {
        File f = new File(Constants.CUSTOM_ALBUM_ART_PATH);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
                customAlbumList = (ArrayList<CustomAlbumArt>) ois.readObject();
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Feeds a ListView of songs. The constructor drops songs with no duration and songs whose ids are
 * stored under "removed_songs" in the "pro_prefs" preferences, then copies what is left into
 * resultList, the unfiltered backup that filter and reset rebuild the visible list from. getView
 * inflates a new row on each call and loads album art on a worker thread, which posts results back
 * through the Handler created in that call. A row tap goes to MusicService and
 * SongPlayingActivity, and a long press starts multiselect. The overflow menu stores its row's
 * song in selectedSong, which the private menu actions then read, and the dialogs are built on the
 * activity given to setActivity.
 */
package com.pelrabex.apps.proplayer;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrabex.apps.proplayer.activities.SongPlayingActivity;
import com.pelrabex.apps.proplayer.activities.SongsOfAlbumActivity;
import com.pelrabex.apps.proplayer.activities.SongsOfArtistActivity;
import com.pelrabex.apps.proplayer.dialogs.AddToPlaylistDialog;
import com.pelrabex.apps.proplayer.dialogs.EditSongDataDialog;
import com.pelrabex.apps.proplayer.dialogs.SongDetailsDialog;
import com.pelrabex.apps.proplayer.services.MusicService;

import eu.gsottbauer.equalizerview.EqualizerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class NewSongAdapter extends BaseAdapter
{
    LayoutInflater songInflater;
    Context context;
    /**
     * list is the visible data and is the caller's own ArrayList, so the constructor's removals
     * and filter's clearing also change the caller's list. resultList holds every kept song and is
     * the source for filter and reset.
     */
    public ArrayList<Song> list, resultList;
    /**
     * Replaced by syncNowPlaying with the list read from the saved playlist file.
     */
    ArrayList<Song> nowPlaying;
    /**
     * Chooses the row entry animation in getView: 1 is expand, 2 is push_up_in, and any other
     * value gives none. It is only applied while isAnimEnabled is true.
     */
    public int animCode = 0;
    /**
     * Reassigned on every getView call. Background art loaders post through whichever Handler the
     * field holds when they run.
     */
    Handler handler;
    SharedPreferences prefs;
    /**
     * Stays null until a long press or setMultiselectEnabled(true) replaces it with a fresh empty
     * list.
     */
    public ArrayList<Song> multiSelectList;
    Activity activity = null;
    TextView detailsView;
    /**
     * When false, the playing song's row keeps its equalizer bars hidden.
     */
    public boolean isBarEnabled = true;
    int pos;
     public boolean isMultiselectEnabled = false;
    /**
     * Holds the song whose overflow menu was opened last. The menu actions read this field instead
     * of taking a parameter.
     */
    Song selectedSong = null;
    boolean isAnimEnabled = false;
    /**
     * Stays null when the custom art file is new, empty or unreadable; setAlbumArtFromId checks
     * for null.
     */
    ArrayList<CustomAlbumArt> customAlbumList ;
    public NewSongAdapter(Context c ,ArrayList<Song> theSongs)
    {

        list = theSongs;
        prefs = c.getSharedPreferences("pro_prefs",Context.MODE_PRIVATE);

        // The i-- after a removal keeps the index on the element that shifted into slot i. For
        // example, removing index 3 moves the old index 4 into slot 3, which would otherwise be
        // skipped.
        for(int i = 0 ; i < list.size() ; i++)
        {
            if(list.get(i).getDuration() == null)
            {
                list.remove(i);
                i--;
            }

        }
        Set<String> removedSongs = prefs.getStringSet("removed_songs" , null);

        if(removedSongs != null)
        {
            for(String songId : removedSongs)
            {
                for(int i = 0 ; i < list.size() ; i++)
                {
                    // Ids are compared as strings because deleteSelectedSong stores them as ""+id.
                    // The break removes only the first song matching each stored id.
                    if((""+list.get(i).getId()).trim().equals(songId))
                    {
                        list.remove(i);
                        break;
                    }
                }
            }
        }

        context = c;
        songInflater = LayoutInflater.from(context);
        // The backup is taken after pruning, so filter and reset never bring back dropped or
        // removed songs.
        resultList = new ArrayList<>();
        resultList.addAll(list);

        nowPlaying = new ArrayList<>();

        SharedPreferences pref = c.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
        if(pref.getBoolean("is_song_anim_enabled" , true))
        {
            animCode = 1;
        }
        else
        {
            animCode = 0;
        }
        getCustomAlbumArt();
        // This reads the same key as animCode but defaults to false. With the key unset, animCode
        // becomes 1 while isAnimEnabled is false, so no row animation runs.
        isAnimEnabled = prefs.getBoolean("is_song_anim_enabled" , false);
    }


    @Override
    public int getCount() {
        // Counts the visible, possibly filtered list, not resultList.
        return list.size();
    }

    @Override
    public Song getItem(int position) {
        pos=position;
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        // Created on the thread running getView, which is the UI thread. The art loader below uses
        // it to get view updates back onto that thread.
        handler = new Handler();
        // convertView is never reused, so each row starts with fresh listeners and a default
        // background.
        RelativeLayout songLayout = (RelativeLayout) songInflater.inflate(R.layout.new_song_layout , parent , false);
        final EqualizerView equalizerView=(EqualizerView) songLayout.findViewById(R.id.equalizerView);
        TextView songView = (TextView) songLayout.findViewById(R.id.titleView);
        TextView durationView = (TextView) songLayout.findViewById(R.id.durationView);
        final ImageView artView = (ImageView) songLayout.findViewById(R.id.albumArtViewSong);
        TextView artistView = (TextView) songLayout.findViewById(R.id.artistView);
        final ImageView btnMore = (ImageView) songLayout.findViewById(R.id.btnMore);

        final Song currentSong = list.get(position);
        equalizerView.setVisibility(View.INVISIBLE);
        songView.setText(currentSong.getTitle());
        artistView.setText(currentSong.getArtist());
        try {
            // Duration is a millisecond string. A non-numeric value is logged and leaves the
            // duration view as inflated.
            durationView.setText("" + getLength(Long.parseLong(currentSong.getDuration())));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        songLayout.setTag(currentSong.getId());

        songView.setTextColor(Color.WHITE);
        artistView.setTextColor(Color.WHITE);
        durationView.setTextColor(Color.WHITE);

        // Decoding and scaling the art happen off the UI thread. Every view change from here goes
        // through handler.post, because Android views may only be touched on the thread that
        // created them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                setAlbumArtFromId(currentSong.getAlbumId(), artView);
                // isBarEnabled is read when the posted runnable runs, not when the row is built.
                if (currentSong.isPLaying)
                {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(isBarEnabled) {
                            equalizerView.setVisibility(View.VISIBLE);
                            equalizerView.animateBars();

                        }
                    }
                });
                }
                System.gc();
            }
        }).start();


        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //create popmenu
                Context cw = new ContextThemeWrapper(context, R.style.WhitePopup);
                final PopupMenu popupMenu = new PopupMenu(cw, btnMore);
                popupMenu.getMenuInflater().inflate(R.menu.music_context_menu, popupMenu.getMenu());
                // Set when the menu opens, so its actions refer to this row even if other rows are
                // rendered in the meantime.
                selectedSong = currentSong;
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Dispatches on the item's title text, so the titles in music_context_menu
                        // must match these strings exactly. A title with no matching case does
                        // nothing.
                        switch(item.getTitle().toString())
                        {
                            case "Play next" : playNext(selectedSong);
                                break;
                            case "Add to queue" : addToQueue();
                                break;
                            case "Add to playlist" : addToPlaylist();
                                break;
                            case "Share" : shareSong(selectedSong.getPath());
                                break;
                            case "Remove" : deleteSelectedSong(selectedSong);
                                break;
                            // From Android 6.0, changing the default ringtone needs the
                            // write-settings grant. Without it, the user is sent to that settings
                            // screen and setAsRingtone is still called right away. The whole
                            // action sits inside this check, so on older releases it does nothing.
                            case "Set as ringtone"  : if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                if(Settings.System.canWrite(context))
                                    setAsRingtone();
                                else
                                {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                    setAsRingtone();

                                }
                            }

                                break;
                            case "Goto artist" : gotoArtist();
                                break;
                            case "Goto album" : gotoAlbum();
                                break;

                            case "Details" : showDetailsDialog();
                                break;

                            case "Edit music metadata" : editAlbumArt();
                                break;
                        }
                        return false;
                    }
                });

                popupMenu.show();

            }
        });

        // Each anims array has one entry, so the random pick is always index 0.
        if(isAnimEnabled) {
            if (animCode == 1) {
                int[] anims = {R.anim.expand};
                Random r = new Random();
                int ran = r.nextInt(anims.length);
                Animation animation = AnimationUtils.loadAnimation(context, anims[ran]);
                songLayout.setAnimation(animation);
            } else if (animCode == 2) {
                int[] anims = {R.anim.push_up_in};
                Animation animation = AnimationUtils.loadAnimation(context, anims[0]);
                songLayout.setAnimation(animation);
            }
        }

        songLayout.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                // A normal tap sends the whole visible list and this position to MusicService, so
                // playback follows the current, possibly filtered, order. It then opens the
                // playing screen. An IndexOutOfBoundsException, thrown if the list shrank after
                // the row was built, is ignored.
                if(!isMultiselectEnabled) {
                    try {
                        //send to service
                        Intent intent = new Intent(context, MusicService.class);
                        intent.putExtra("command" , "play_from_playlist");
                        intent.putExtra("play_list",list);
                        intent.putExtra("position" , position);
                        context.startService(intent);

                        Intent playingIntent = new Intent(context, SongPlayingActivity.class);
                        playingIntent.putExtra("song_object", list.get(position));
                        playingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(playingIntent);

                    } catch (IndexOutOfBoundsException e) {
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // Selection lives in the Song's isSelected flag, so it survives row recreation
                    // and is redrawn by the highlight check below. Deselection finds the song in
                    // multiSelectList by id.
                    if(multiSelectList != null) {
                        if (!currentSong.isSelected) {
                            synchronized (multiSelectList) {
                                multiSelectList.add(currentSong);
                            }
                            currentSong.isSelected = true;
                            songLayout.setBackgroundColor(Color.BLACK);
                        } else {
                            for (int i = 0; i < multiSelectList.size(); i++) {
                                if (multiSelectList.get(i).getId() == currentSong.getId()) {
                                    currentSong.isSelected = false;
                                    songLayout.setBackgroundColor(Color.TRANSPARENT);
                                    synchronized (multiSelectList) {
                                        multiSelectList.remove(i);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });


        // Each long press replaces multiSelectList with an empty list, while isSelected flags
        // already set on songs stay. Returning false leaves the long press unconsumed, so the
        // release also delivers a normal click, which now takes the multiselect branch and selects
        // this row.
        songLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                isMultiselectEnabled = true;
                multiSelectList= new ArrayList<>();
                Toast.makeText(context , "Multiselect enabled." , Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        //highlight selected songs
        if(currentSong.isSelected)
            songLayout.setBackgroundColor(Color.BLACK);

        System.gc();
        return songLayout;
    }

    public void filter(String charText) {
        // Matching is a case-insensitive substring test in the default locale. For example, "lo"
        // matches "Hello". An empty query restores every song in resultList order.
        charText = charText.toLowerCase(Locale.getDefault());

        list.clear();
        if (charText.length() == 0) {
            list.addAll(resultList);
        } else {
            for (Song s : resultList) {
                if (s.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
                    list.add(s);
                }

            }
        }

        notifyDataSetChanged();
    }

    /**
     * Only mode "all" is handled, matching the title, artist or album. The else-if chain adds each
     * song at most once, and any other mode leaves the list empty.
     */
    public void filter(String charText, String mode) {
        charText = charText.toLowerCase(Locale.getDefault());

        list.clear();

        switch (mode) {
            case "all":

                if (charText.length() == 0) {
                    list.addAll(resultList);
                } else {
                    for (Song s : resultList) {
                        if (s.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
                            list.add(s);
                        } else if (s.getArtist().toLowerCase(Locale.getDefault()).contains(charText)) {
                            list.add(s);
                        } else if (s.getAlbum().toLowerCase(Locale.getDefault()).contains(charText)) {
                            list.add(s);
                        }

                    }
                }

                break;
        }

        notifyDataSetChanged();
    }

    /**
     * Later assignments override earlier ones, and the hour branch always wins when hour > 0. For
     * example, 185000 ms gives 185 s, then 3 min 5 s, shown as "3m5s". 3725000 ms gives 62 min,
     * which is 1 h 2 min 5 s, shown as "1h2m5s". 45000 ms gives "45s", and anything under one
     * second gives "".
     */
    public String getLength( long duration )
    {
        String length = "";
        int seconds = (int) (duration / 1000);
        int minutes = seconds / 60;
        int hour = 0;

        seconds = seconds % 60;
        if (minutes >= 60) {
            hour = minutes / 60;
        }

        minutes = minutes % 60;
        if (hour == 0)
            length = minutes + "m" + seconds + "s";

        if (minutes == 0 && hour != 0)
            length = hour + "h" + seconds + "s";

        if (minutes == 0 && hour == 0)
            length = seconds + "s";

        if (hour == 0 && minutes == 0 && seconds == 0)
            length = "";

        if (hour > 0)
            length = hour + "h" + minutes + "m" + seconds + "s";

        return length;
    }
    public Filter getFilter()
    {
        return null;
    }


    /**
     * Restores the full list without calling notifyDataSetChanged, so the view only refreshes when
     * something else notifies it.
     */
    public void reset()
    {
    list.clear();
    list.addAll(resultList);

    }

    public void setAlbumArtFromId(long id , final ImageView view)
    {

        Bitmap bitmap  = null;
        final Bitmap finalBitmap;
        final Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");

        Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, id);
        if(customAlbumList != null) {
            for (CustomAlbumArt csa : customAlbumList) {
                if (csa.albumId == id) {
                    File art = new File(csa.artPath);
                    if (art.exists()) {
                        try {
                            bitmap = BitmapFactory.decodeFile(csa.artPath);
                            final Bitmap customBitmap = Bitmap.createScaledBitmap(bitmap, 90, 90, false);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.setImageBitmap(customBitmap);
                                }
                            });
                            // Both exits here return without trying the MediaStore art. A decode
                            // failure leaves the image as inflated.
                            return;
                        } catch (Exception e) {
                            return;
                        }

                    }
                    // only the first custom entry for this album is considered
                    break;
                }

            }
        }
        try {
            // Throws when the album has no art entry, which sends control to the catch that shows
            // default_art.
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), albumArtUri);
            bitmap = Bitmap.createScaledBitmap(bitmap, 250, 250, false);

            finalBitmap  =bitmap;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.setImageBitmap(finalBitmap);
                }
            });
            // Logs the scaled bitmap size in kilobytes.
            System.out.println("-<-ADAPTER" + bitmap.getByteCount() / 1024);

        }
        catch(Exception e)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    view.setImageResource(R.drawable.default_art);
                }
            });
        }



    }

    /**
     * If the playlist file is missing or cannot be read, nowPlaying keeps its previous value.
     */
    public void syncNowPlaying()
    {

        File f = new File(Constants.PLAYLIST_FILE_PATH);
        if(f.exists())
        {
            try
            {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(Constants.PLAYLIST_FILE_PATH));
                nowPlaying = (ArrayList<Song>) ois.readObject();
                ois.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }



    public void setAnimCode(int code)
    {
        this.animCode = code;
    }

    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    private void editAlbumArt() {

        EditSongDataDialog d = new EditSongDataDialog(activity);
        d.setSong(selectedSong);
        d.show();
    }

    private void showDetailsDialog() {

        SongDetailsDialog dialog = new SongDetailsDialog(activity);
        dialog.setSong(selectedSong);

        dialog.show();
    }

    private void gotoAlbum() {

        Intent intent = new Intent(context , SongsOfAlbumActivity.class);
        intent.putExtra("album_name" , selectedSong.getAlbum());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void gotoArtist() {

        Intent intent = new Intent(context , SongsOfArtistActivity.class);
        intent.putExtra("artist_name" , selectedSong.getArtist());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    /**
     * Adds the song to MediaStore as a ringtone and makes it the default. The MIME type is always
     * set to "audio/mp3", and a song with a null path is skipped.
     */
    private void setAsRingtone() {


        if(selectedSong.getPath() != null) {

            File songFile = new File(selectedSong.getPath());

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, songFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, selectedSong.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.MediaColumns.SIZE, songFile.length());
            values.put(MediaStore.Audio.Media.DURATION, selectedSong.getDuration());
            values.put(MediaStore.Audio.AudioColumns.ARTIST, selectedSong.getArtist());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            values.put(MediaStore.Audio.Media.ALBUM, selectedSong.getAlbum());
            values.put(MediaStore.Audio.Media.ALBUM_ID, selectedSong.getAlbumId());


            //Insert it into the database
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(songFile.getAbsolutePath());
            // Any existing row with the same file path is deleted first, so the insert below does
            // not leave a second entry for the file.
            context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{songFile.getAbsolutePath()});
            final Uri newUri = context.getContentResolver().insert(uri, values);


            try {
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
            } catch (Throwable t) {
                // If setting the default ringtone fails, two long toasts show a fixed hint
                // followed by the error's message.
                Toast.makeText(context , "Error in setting ringtone please check app permissions." , Toast.LENGTH_LONG).show();
                Toast.makeText(context , t.getMessage() , Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Hides the song rather than deleting its file. Its id string goes into "removed_songs", which
     * the constructor filters out the next time an adapter is built.
     */
    private void deleteSelectedSong(Song song) {
        SharedPreferences prefs = context.getSharedPreferences("pro_prefs" , Context.MODE_PRIVATE);
        Set<String> removedSongs = prefs.getStringSet("removed_songs" , null);

        if(removedSongs != null)
        {
            // the set returned by getStringSet must not be modified in place
            removedSongs = new HashSet<String>(removedSongs);
            removedSongs.add(""+song.getId());
        }
        else
        {
            removedSongs = new HashSet<String>();
            removedSongs.add(""+song.getId());
        }
        // commit writes synchronously, so the id is stored before the row disappears.
        prefs.edit().putStringSet("removed_songs" ,removedSongs ).commit();
        // Removing the song from both lists also keeps a later filter or reset from showing it
        // again.
        list.remove(song);
        resultList.remove(song);
        notifyDataSetChanged();
    }

    private void shareSong(String sharePath) {

        File f = new File(sharePath);
        Uri uri = Uri.fromFile(f);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is added because context may be a non-Activity context, which cannot start an
        // activity without that flag.
        Intent chooser = Intent.createChooser(share, "Share sound file");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private void addToPlaylist() {

        AddToPlaylistDialog addToPlaylistDialog = new AddToPlaylistDialog(activity);
        // The dialog takes a list, so the single song is wrapped in one.
        ArrayList<Song> temp = new ArrayList<>();
        temp.add(selectedSong);
        addToPlaylistDialog.setList(temp);
        addToPlaylistDialog.show();
    }

    /**
     * Asks MusicService to queue s right after the current song. Unlike addToQueue, it takes the
     * song as an argument.
     */
    public void playNext(Song s)
    {
        Intent intent = new Intent(context , MusicService.class);
        intent.putExtra("command" , "play_next");
        intent.putExtra("song_object",s);
        context.startService(intent);
    }

    /**
     * Sends selectedSong, so it must be called after a menu has set that field.
     */
    public void addToQueue()
    {
        Intent intent = new Intent(context , MusicService.class);
        intent.putExtra("command" , "add_to_queue");
        intent.putExtra("song_object",selectedSong);
        context.startService(intent);
    }

    /**
     * Enabling always starts an empty selection list. Disabling keeps the old list and the songs'
     * isSelected flags.
     */
    public void setMultiselectEnabled(boolean mode)
    {
        this.isMultiselectEnabled = mode;
        if(this.isMultiselectEnabled)
        {
            multiSelectList = new ArrayList<>();
        }
    }

    public void setDetailsView(TextView view)
    {
        this.detailsView = view;
    }

    /**
     * When the file is missing, an empty file is created and customAlbumList stays null. On a
     * later run, reading that empty file throws an EOFException while the stream header is read;
     * it is caught and the list again stays null.
     */
    public void getCustomAlbumArt()
    {
        File f = new File(Constants.CUSTOM_ALBUM_ART_PATH);

        if(!f.exists()) {

            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
                customAlbumList = (ArrayList<CustomAlbumArt>) ois.readObject();
                ois.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }



}

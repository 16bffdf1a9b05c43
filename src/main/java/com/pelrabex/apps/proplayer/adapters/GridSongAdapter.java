/*
 * Shows songs as grid cells and runs per-song actions from a popup menu. list is the visible,
 * filtered set and resultList the full set it is rebuilt from; the constructor first drops songs
 * whose ids are stored under "removed_songs" in preferences. getView inflates each cell, loads a
 * 256x256 cover on a worker thread, and wires its handlers. A tap either starts playback through
 * MusicService and opens SongPlayingActivity, or toggles the song in multiSelectList. Opening a
 * cell's menu stores its song in selectedSong, which the private helpers read; the dialog helpers
 * also need setActivity to have been called.
 */
package com.pelrabex.apps.proplayer.adapters;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.activities.SongPlayingActivity;
import com.pelrabex.apps.proplayer.activities.SongsOfAlbumActivity;
import com.pelrabex.apps.proplayer.activities.SongsOfArtistActivity;
import com.pelrabex.apps.proplayer.dialogs.AddToPlaylistDialog;
import com.pelrabex.apps.proplayer.dialogs.EditSongDataDialog;
import com.pelrabex.apps.proplayer.dialogs.SongDetailsDialog;
import com.pelrabex.apps.proplayer.services.MusicService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class GridSongAdapter extends BaseAdapter {
    /**
     * Replaced on every getView call, so cover images are posted to the thread that last ran
     * getView.
     */
    Handler handler;
    Context context;
    /**
     * Visible songs after filtering; getCount and getView index into this list, and the filter
     * methods clear and refill it.
     */
    public ArrayList<Song> list;
    /**
     * Full song set after removed songs are dropped; the filter methods and reset rebuild list
     * from it.
     */
    public ArrayList<Song> resultList;
    LayoutInflater songInflater;
    int pos;
    public int animCode = 0;
    SharedPreferences prefs;
    ArrayList<Song> nowPlaying;
    public boolean isBarEnabled=true;
    Activity activity = null;
    /**
     * Song whose menu was opened most recently; the menu helpers act on it rather than on a
     * parameter.
     */
    Song selectedSong = null;
    public boolean isMultiselectEnabled=false;
    /**
     * Null until a long-press or setMultiselectEnabled(true) creates it; taps only toggle
     * selection when it is non-null.
     */
    public ArrayList<Song> multiSelectList;

    /**
     * Removes the stored ids from theSongs itself, which is the same object as list, so the
     * caller's list shrinks too. For each stored id, only the first song with a matching id string
     * is removed.
     */
    public GridSongAdapter(Context c, ArrayList<Song> theSongs) {
        list = theSongs;
        prefs = c.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
        Set<String> removedSongs = prefs.getStringSet("removed_songs", null);
        if (removedSongs != null) {
            for (String songId : removedSongs) {
                for(int i=0;i<theSongs.size();i++){
                    String id=theSongs.get(i).getId()+"";
                    if (id.trim().equals(songId)) {
                        theSongs.remove(i);
                        break;
                    }
                }
            }
        }
        context = c;
        songInflater = LayoutInflater.from(context);
        resultList = new ArrayList<Song>();
        resultList.addAll(list);
        nowPlaying = new ArrayList<Song>();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        pos = i;
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        handler = new Handler();

        // A new cell is inflated on every call and convertView is not used, so per-cell state such
        // as the selected background is reapplied below.
        RelativeLayout songLayout = (RelativeLayout) songInflater.inflate(R.layout.grid_song_layout, viewGroup, false);

        final TextView songTitleView = (TextView) songLayout.findViewById(R.id.songTitleView);
        final TextView songLengthView = (TextView) songLayout.findViewById(R.id.songLengthView);
        final ImageView songArtView = (ImageView) songLayout.findViewById(R.id.songArtView);
        Typeface BrushType = Typeface.createFromAsset(context.getAssets(), "BRADHITC.TTF");
        Typeface AngelinType = Typeface.createFromAsset(context.getAssets(), "angelina.TTF");
        final Button btnMore = (Button) songLayout.findViewById(R.id.btnMoreOptions);
        final Song currentSong = list.get(i);
        songTitleView.setText(currentSong.getTitle());
        try {
            // Duration is a millisecond string, e.g. "215000" gives 3m35s; a non-numeric value
            // leaves the layout's default text.
            songLengthView.setText("" + getLength(Integer.parseInt(currentSong.getDuration())));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Tags the cell with the song id.
        songLayout.setTag(currentSong.getId());
        songTitleView.setTextColor(Color.WHITE);
        songLengthView.setTextColor(Color.WHITE);

        new Thread(new Runnable() {
            @Override
            public void run() {

                setAlbumArtFromId(currentSong.getAlbumId(), songArtView);

                System.gc();
            }
        }).start();

        //Setting responses
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps the context in the WhitePopup style so the popup menu takes that theme.
                Context cw = new ContextThemeWrapper(context, R.style.WhitePopup);
                PopupMenu popupMenu = new PopupMenu(cw, btnMore);
                popupMenu.getMenuInflater().inflate(R.menu.music_context_menu, popupMenu.getMenu());
                selectedSong = currentSong;
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Items are matched by their title text, so a changed or translated title
                        // in music_context_menu no longer reaches its case. Returning false leaves
                        // the click unconsumed.
                        switch (item.getTitle().toString()) {
                            case "Play next":
                                playNext(selectedSong);
                                break;
                            case "Add to queue":
                                addToQueue();
                                break;
                            case "Add to playlist":
                                addToPlaylist();
                                break;
                            case "Share":
                                shareSong(selectedSong.getPath());
                                break;
                            case "Remove":
                                deleteSelectedSong(selectedSong);
                                break;
                            case "Set as ringtone":
                                // From API 23 writing system settings needs a runtime grant;
                                // without it the grant screen is opened and setAsRingtone is
                                // called right away, not after the user returns.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (Settings.System.canWrite(context)) {
                                        setAsRingtone();
                                    }else{
                                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                        setAsRingtone();
                                    }
                                }else{
                                    // Before API 23 the settings write permission is granted at install time
                                    setAsRingtone();
                                }
                                break;
                            case "Goto artist":
                                gotoArtist();
                                break;
                            case "Goto album":
                                gotoAlbum();
                                break;
                            case "Details":
                                showDetailsDialog();
                                break;
                            case "Edit music metadata":
                                editAlbumArt();
                                break;

                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        if (animCode == 1) {
            int[] anims = {R.anim.push_up_in, R.anim.push_down_in, R.anim.slide_in_left, R.anim.slide_in_right};
            // Picks one of the four entry animations at random for each newly inflated cell.
            int ran = new Random().nextInt(anims.length);
            Animation animation = AnimationUtils.loadAnimation(context, anims[ran]);
            songLayout.setAnimation(animation);
        }


        songLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isMultiselectEnabled) {
                    // Starts playback with the "play_it" command, then opens the playing screen;
                    // NEW_TASK is added because context may not be an Activity. The song is read
                    // from list when the tap happens.
                    Intent serviceIntent = new Intent(context, MusicService.class);
                    serviceIntent.putExtra("command", "play_it");
                    serviceIntent.putExtra("song_object", list.get(i));
                    context.startService(serviceIntent);
        //          for activityPlay
                    Intent playingIntent = new Intent(context, SongPlayingActivity.class);
                    playingIntent.putExtra("song_object", list.get(i));
                    playingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(playingIntent);
                }else{
                    if(multiSelectList!=null){
                        // An unselected song is added and shown black; a selected one is removed
                        // by id from multiSelectList and shown transparent again.
                        if(!currentSong.isSelected){
                            multiSelectList.add(currentSong);
                            currentSong.isSelected=true;
                            view.setBackgroundColor(Color.BLACK);
                        }else{
                            for(int i=0;i<multiSelectList.size();i++){
                                if(multiSelectList.get(i).getId()==currentSong.getId()){
                                    currentSong.isSelected=false;
                                    view.setBackgroundColor(Color.TRANSPARENT);
                                    multiSelectList.remove(i);
                                }
                            }
                        }
                    }
                }
            }
        });

        songLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Each long-press starts a new empty selection. Returning false leaves the event
                // unconsumed, so on release the click listener also runs, now in multi-select
                // mode, and selects this song.
                isMultiselectEnabled=true;
                multiSelectList=new ArrayList<Song>();
                return false;
            }
        });

        // Cells are inflated fresh, so the selected state carried by the Song is redrawn here.
        if(currentSong.isSelected){
            songLayout.setBackgroundColor(Color.BLACK);
        }

        return songLayout;
    }

    /**
     * Case-insensitive title match using the default locale, e.g. "love" keeps "Lovely Day". An
     * empty string restores every song from resultList.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        list.clear();
        if (charText.length() == 0) {
            list.addAll(resultList);
        } else {
            for (Song song : resultList) {
                if (song.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
                    list.add(song);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only the type "all" adds anything; any other type leaves list empty. A song is added at most
     * once, for the first of title, artist or album that contains the text.
     */
    public void filter(String charText, String type) {
        charText = charText.toLowerCase(Locale.getDefault());
        list.clear();
        if (type.equals("all")) {
            if (charText.length() == 0) {
                list.addAll(resultList);
            } else {
                for (Song song : resultList) {
                    if (song.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
                        list.add(song);
                    } else if (song.getArtist().toLowerCase(Locale.getDefault()).contains(charText)) {
                        list.add(song);
                    } else if (song.getAlbum().toLowerCase(Locale.getDefault()).contains(charText)) {
                        list.add(song);
                    }

                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Integer division drops the remaining milliseconds. The checks run in order and later ones
     * overwrite earlier ones: 45000 first gives "0m45s", then "45s"; 3605000 is 60 min 5 s, giving
     * "1h5s"; 3725000 gives "1h2m5s"; under one second gives "".
     */
    public String getLength(int duration) {
        int tempSeconds = duration / 1000;
        int tempHours = 0;
        int tempMins = tempSeconds / 60;
        tempSeconds = tempSeconds % 60;
        String tempLengthStr = "";


        if (tempMins >= 60) {
            tempHours = tempMins / 60;
        }
        tempMins = tempMins % 60;


        if (tempHours == 0) {
            tempLengthStr = tempMins + "m" + tempSeconds + "s";

        }

        if (tempMins == 0 && tempHours != 0) {
            tempLengthStr = tempHours + "h" + tempSeconds + "s";

        }
        if (tempMins == 0 && tempHours == 0) {
            tempLengthStr = tempSeconds + "s";

        }
        if (tempHours == 0 && tempMins == 0 && tempSeconds == 0)
            tempLengthStr = "";
        if (tempMins != 0 && tempHours != 0)
            tempLengthStr = tempHours + "h" + tempMins + "m" + tempSeconds + "s";

        return tempLengthStr;
    }

    public Filter getFilter() {
        return null;
    }

    /**
     * Rebuilds list from resultList without notifying, so the caller must call
     * notifyDataSetChanged for the grid to redraw.
     */
    public void reset() {
        list.clear();
        list.addAll(resultList);
    }

    /**
     * Same lookup as the cell cover, scaled to 256x256; any exception, including a missing cover,
     * posts default_art. It blocks on I/O and is called from the worker thread in getView.
     */
    public void setAlbumArtFromId(long id, final ImageView artCoverView) {
        final Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");

        Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, id);
        final Bitmap finalBitmap;
        try {
            finalBitmap = Bitmap.createScaledBitmap(MediaStore.Images.Media.getBitmap(context.getContentResolver(), albumArtUri), 256, 256, false);
            handler.post(new Runnable() {
                @Override
                public void run() {

                    artCoverView.setImageBitmap(finalBitmap);
                }
            });

        } catch (Exception e) {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    artCoverView.setImageResource(R.drawable.default_art);
                }
            });

        }
    }

    /**
     * Reads a serialized song list from PLAYLIST_FILE_PATH into nowPlaying; on a read or class
     * error the stack trace is printed and nowPlaying keeps its previous value.
     */
    public void syncNowPlaying() {
        File f = new File(Constants.PLAYLIST_FILE_PATH);
        if (f.exists()) {
            try {
                ObjectInputStream playlistInput = new ObjectInputStream(new FileInputStream(Constants.PLAYLIST_FILE_PATH));
                nowPlaying = (ArrayList<Song>) playlistInput.readObject();
                playlistInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void setAnimCode(int anim_code) {
        this.animCode = anim_code;
    }

    public void setActivity(Activity activity) {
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
        Intent in = new Intent(context, SongsOfAlbumActivity.class);
        in.putExtra("album_name", selectedSong.getAlbum());
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(in);
    }

    private void gotoArtist() {
        Intent intent = new Intent(context, SongsOfArtistActivity.class);
        intent.putExtra("artist_name", selectedSong.getArtist());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Deletes the media-store row with this file's path, inserts a new one flagged as ringtone
     * only, and makes that new URI the default ringtone. Any error from setting the default is
     * caught and ignored.
     */
    private void setAsRingtone() {
        File songFile = new File(selectedSong.getPath());
        if(selectedSong.getPath()!=null){

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, songFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, selectedSong.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.MediaColumns.SIZE, songFile.length());
            values.put(MediaStore.Audio.Media.DURATION, selectedSong.getDuration());
            values.put(MediaStore.Audio.Media.ARTIST, selectedSong.getArtist());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            values.put(MediaStore.Audio.Media.ALBUM, selectedSong.getAlbum());
            values.put(MediaStore.Audio.Media.ALBUM_ID, selectedSong.getAlbumId());
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(songFile.getAbsolutePath());
            context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{songFile.getAbsolutePath()});
            Uri newUri = context.getContentResolver().insert(uri, values);
            try {

                RingtoneManager.setActualDefaultRingtoneUri(
                        context, RingtoneManager.TYPE_RINGTONE, newUri);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Hides the song rather than deleting its file: its id is added to "removed_songs", committed
     * synchronously, and the constructor drops it on the next build. It is then removed by equals
     * from both list and resultList so filtering does not bring it back.
     */
    private void deleteSelectedSong(Song song) {
        final SharedPreferences prefs = context.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
        Set<String> removedSongs=null;
        removedSongs = prefs.getStringSet("removed_songs", null);
        if (removedSongs != null) {
            // The set returned by SharedPreferences must not be modified in place
            removedSongs = new HashSet<String>(removedSongs);
            removedSongs.add(song.getId() + "");
        } else {
            removedSongs = new HashSet<String>();
            removedSongs.add(song.getId() + "");
        }
        prefs.edit().putStringSet("removed_songs", removedSongs).commit();
        list.remove(song);
        resultList.remove(song);
        notifyDataSetChanged();
    }

    /**
     * Shares the file through a chooser using a file URI built from the path; both intents carry
     * NEW_TASK since context may not be an Activity.
     */
    private void shareSong(String sharePath) {
        File f = new File(sharePath);
        Uri uri = Uri.fromFile(f);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent shareIntent = Intent.createChooser(share, "Share sound file");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(shareIntent);
    }

    private void addToPlaylist() {
        // The dialog takes a list, so the single selected song is wrapped in one.
        AddToPlaylistDialog addToPlaylistDialog = new AddToPlaylistDialog(activity);
        ArrayList<Song> temp = new ArrayList<>();
        temp.add(selectedSong);
        addToPlaylistDialog.setList(temp);
        addToPlaylistDialog.show();
    }

    /**
     * Unlike addToQueue, which uses selectedSong, this takes the song as a parameter and sends the
     * "play_next" command.
     */
    public void playNext(Song song) {
        Intent serviceIntent = new Intent(context, MusicService.class);
        serviceIntent.putExtra("command", "play_next");
        serviceIntent.putExtra("song_object", song);
        context.startService(serviceIntent);
    }

    public void addToQueue() {
        Intent serviceIntent = new Intent(context, MusicService.class);
        serviceIntent.putExtra("command", "add_to_queue");
        serviceIntent.putExtra("song_object", selectedSong);
        context.startService(serviceIntent);
    }

    /**
     * Enabling always starts a new empty selection. Disabling keeps multiSelectList and leaves
     * each song's isSelected flag as it was.
     */
    public void setMultiselectEnabled(boolean multiselectEnabled) {
        isMultiselectEnabled = multiselectEnabled;
        if(isMultiselectEnabled){
            multiSelectList=new ArrayList<>();
        }
    }
}

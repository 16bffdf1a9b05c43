/*
 * Runs audio playback as a started and bound service: one MediaPlayer plays a queue of Song
 * objects, and each request arrives as a start intent whose "command" extra onStartCommand
 * dispatches on. Notification buttons, the media session for headset keys and the headset-unplug
 * listener all turn their events into further start intents to this same service, so nearly every
 * control path ends in onStartCommand; only the phone-call listener pauses and resumes the player
 * directly. The queue is serialized to a file and read back at the start of each command, while
 * the queue index and playback offset live in shared preferences. Playback is asynchronous:
 * playSong calls prepareAsync, onPrepared starts the audio, posts the foreground notification and
 * starts a thread that broadcasts the position, and onCompletion picks the next song by play mode.
 */
package com.pelrabex.apps.proplayer.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.CustomAlbumArt;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.activities.MainActivity;
import com.pelrabex.apps.proplayer.activities.SongSearchActivity;
import com.pelrabex.apps.proplayer.activities.SongsOfAlbumActivity;
import com.pelrabex.apps.proplayer.broadcastreceivers.HeadsetClickReceiver;
import com.pelrabex.apps.proplayer.widgets.MusicPlayerWidget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * The service is its own prepared, error and completion listener; initMusicPlayer registers this
 * instance on the player, so those callbacks always run here and can read and change the queue
 * fields directly.
 */
public class MusicService extends Service
        implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Song whose title and artist the notifications and status broadcasts show. It is set by
     * playSong and by several commands, and stays null until a song is chosen or restored in
     * onCreate, while the notification builders call its getters without a null check.
     */
    Song currentSong;
    /**
     * Rebuilt by every sendStatus call; only the most recent status intent is kept here.
     */
    Intent statusBroadcast;
    RemoteViews notificationViewExpanded;
    RemoteViews notificationViewSmall;
    /**
     * Last notification built; it is replaced on each rebuild and always posted under id 1, so the
     * shown notification is updated in place rather than duplicated.
     */
    Notification not;
    /**
     * Each of these receivers only forwards a notification button broadcast to onStartCommand as a
     * start intent with a command extra. They are created and registered in onCreate and
     * unregistered in onDestroy when non-null.
     */
    BroadcastReceiver stopReceiver;
    BroadcastReceiver playPauseReceiver;
    BroadcastReceiver preReceiver;
    BroadcastReceiver nextReceiver;
    BroadcastReceiver albumReceiver;
    BroadcastReceiver headsetPlugReceiver;
    BroadcastReceiver shuffleReceiver;
    BroadcastReceiver headsetClickReceiver;
    /**
     * The "pro_prefs" store, shared with other components through its keys: is_service_running,
     * playlist_position, player_current_position, audio_session_id, eq_state, eq_preset_index and
     * play_mode.
     */
    SharedPreferences prefs;
    Equalizer equalizer;
    MediaSessionCompat mediaSessionCompat;
    /**
     * True after a pause by command, toggle or ringing call. playSong clears it, and also reads it
     * to decide whether the player must be reset before a new data source is set.
     */
    public boolean isPaused = false;
    /**
     * Handed to clients by onBind; a client casts it to MediaPlayerMusicBind and calls getService
     * to reach this instance.
     */
    public IBinder musicBind = new MediaPlayerMusicBind();
    /**
     * Static, so the value is per class, not per instance. stop_service and onDestroy set it to
     * null, and the status thread's loop ends as soon as it reads null here.
     */
    static MediaPlayer player;
    /**
     * The queue. Several commands and syncNowPlaying replace the list object itself, so a
     * reference to an earlier list held elsewhere does not see later changes.
     */
    public ArrayList<Song> nowPlaying;
    /**
     * The whole device audio library, filled from MediaStore in onCreate when the storage and
     * microphone permissions are granted; playRandom draws from it.
     */
    public ArrayList<Song> songs;
    public int playlist_position = 0;
    /**
     * Set by playRandom. While true, next and previous both pick a random library song, and the
     * queue-editing commands set it back to false.
     */
    public boolean isShuffleEnabled = false;
    /**
     * Prevents onPrepared from starting a second status thread while one is running; the thread
     * sets it back to false when it exits because the player is neither playing nor paused.
     */
    boolean isStatusThreadStarted = false;
    /**
     * Read from the "play_mode" preference on each completion: 0 stops at the end of the queue, 1
     * wraps to the start, 2 repeats the same song. Other values start nothing.
     */
    int playMode = 0;
    long id;
    /**
     * Album ID of the song last handed to playSong.
     */
    long albumId;
    /**
     * Loaded by getCustomAlbumArt; entries map an album ID to an image file that takes precedence
     * over the MediaStore album art. It stays null when the file is missing or unreadable.
     */
    ArrayList<CustomAlbumArt> customAlbumList;
    /**
     * Index into nowPlaying of the current song. It is written to "playlist_position" at the end
     * of every onStartCommand, in onDestroy and after each skip, and restored from there in
     * onCreate.
     */
    int position = 0;
    /**
     * True only while a ringing call has paused playback. The play/pause toggle and the
     * headset-unplug pause both do nothing while it is set.
     */
    boolean inCall = false;
    /**
     * Records that the ringing handler did the pausing, so that the idle handler resumes only in
     * that case and a song the user paused stays paused after the call.
     */
    boolean wasPlayingBefore = false;
    /**
     * Last headset plug state seen. An unplug pauses only when this was true, so the sticky
     * ACTION_HEADSET_PLUG broadcast delivered at registration with state 0 does not pause
     * anything.
     */
    boolean prevPlugState = false;
    /**
     * Songs started since the last updateRecents; that method merges them into the stored recent
     * list and empties this list again.
     */
    ArrayList<Song> recents;
    /**
     * Used only in play mode 0: set when an automatic advance lands on the last index so that the
     * following completion stops playback instead of continuing; queue-editing commands clear it.
     */
    boolean isQueueComplete = false;
    /**
     * Number of media-button presses in the current 750 ms window; the window's thread reads it
     * once and resets it to 0.
     */
    int headsetClicks = 0;

    /**
     * Saves what a later start needs: the playback offset and queue index go to preferences before
     * the player is released, then the receivers and the foreground notification are removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing -1 makes sendStatus omit the is_playing extra, which is how listeners can tell
        // that playback has ended.
        sendStatus(-1);
        // commit writes synchronously, so the flag is on disk before the process can be killed
        // after destruction.
        prefs.edit().putBoolean("is_service_running", false).commit();
        if (player != null) {
            // The offset has to be read before release, because getCurrentPosition may not be
            // called on a released MediaPlayer. After stop_service the player is already null and
            // the else branch stores 0.
            prefs.edit().putInt("player_current_position", player.getCurrentPosition()).commit();
            player.release();
            player = null;
        } else
            prefs.edit().putInt("player_current_position", 0).commit();
        if (position >= 0)
            prefs.edit().putInt("playlist_position", position).commit();


        // All six notification receivers and the headset receiver were registered in onCreate; the
        // null checks only skip one that was never created.
        if (headsetPlugReceiver != null)
            unregisterReceiver(headsetPlugReceiver);
        if (preReceiver != null)
            unregisterReceiver(preReceiver);
        if (playPauseReceiver != null)
            unregisterReceiver(playPauseReceiver);
        if (nextReceiver != null)
            unregisterReceiver(nextReceiver);
        if (albumReceiver != null)
            unregisterReceiver(albumReceiver);
        if (shuffleReceiver != null)
            unregisterReceiver(shuffleReceiver);
        if (stopReceiver != null)
            unregisterReceiver(stopReceiver);

        // true also removes the notification that startForeground posted.
        stopForeground(true);
        syncNowPlaying();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Preferences must be open before initMusicPlayer runs two lines below, because that
        // method writes the audio session ID into them.
        prefs = getSharedPreferences("pro_prefs", MODE_PRIVATE);

        playlist_position = 0;
        player = new MediaPlayer();
        initMusicPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        nowPlaying = new ArrayList<>();
        songs = new ArrayList<>();
        recents = new ArrayList<>();
        // The library, the stored queue and the custom art are read only when all three
        // permissions are granted; otherwise songs stays empty, the queue starts empty and
        // playRandom does nothing.
        if (checkReadExternalPermission() && checkWriteExternalPermission() && checkMicrophonePermission()) {
            getAllSongs();
            syncNowPlaying();
            getCustomAlbumArt();
        }

        prefs.edit().putBoolean("is_service_running", true).commit();
        // The equalizer is attached to the player's audio session, so it affects only this
        // player's output.
        if (player != null)
            equalizer = new Equalizer(999999999, player.getAudioSessionId());

        if (equalizer != null) {
            // The stored state decides whether the equalizer starts enabled; the preset is applied
            // only when the stored index is below the preset count, and an out-of-range index
            // still leaves the equalizer enabled with its current settings.
            if (prefs.getBoolean("eq_state", false) == true) {
                int presetIndex = prefs.getInt("eq_preset_index", 0);
                if (presetIndex < equalizer.getNumberOfPresets()) {
                    equalizer.usePreset((short) presetIndex);
                }
                equalizer.setEnabled(true);
            } else
                equalizer.setEnabled(false);
        }

        // The stored index is restored, but currentSong is set only when it falls inside the
        // queue. For example, with 3 queued songs and a stored index of 5, position becomes 5 and
        // currentSong stays null.
        position = prefs.getInt("playlist_position", 0);
        if (nowPlaying.size() > 0)
            if (prefs.getInt("playlist_position", 0) < nowPlaying.size())
                currentSong = nowPlaying.get(position);



        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only the ringing and idle states are handled, so an answered call leaves playback paused
        // from the ringing state until the call ends and the idle state resumes it.
        PhoneStateListener callStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                // If CALL_STATE_RINGING
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (player != null) {
                        if (player.isPlaying()) {
                            wasPlayingBefore = true;
                            player.pause();
                            isPaused = true;
                            inCall = true;
                        }
                    }
                }
                // If CALL_STATE_IDLE (terminated)
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    if (player != null) {
                        if (isPaused == true) {
                            if (wasPlayingBefore) {
                                wasPlayingBefore = false;
                                player.start();
                                isPaused = false;
                                inCall = false;
                            }
                        }
                    }
                }
            }
        };
        // Register the listener with the telephony manager
        // Listen for changes to the device call state.
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Notification buttons send these broadcasts; each receiver turns one into a start intent
        // so that the command is handled in onStartCommand like every other request.
        preReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent preIntent = new Intent(getApplicationContext(), MusicService.class);
                preIntent.putExtra("command", "play_previous_song");
                startService(preIntent);
            }
        };

        playPauseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent playPauseIntent = new Intent(getApplicationContext(), MusicService.class);
                playPauseIntent.putExtra("command", "play_pause_toggle");
                startService(playPauseIntent);
            }
        };

        nextReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent nextIntent = new Intent(getApplicationContext(), MusicService.class);
                nextIntent.putExtra("command", "play_next_song");
                startService(nextIntent);
            }
        };

        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent stopIntent = new Intent(getApplicationContext(), MusicService.class);
                stopIntent.putExtra("command", "stop_service");
                startService(stopIntent);
            }
        };

        shuffleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent shuffleIntent = new Intent(getApplicationContext(), MusicService.class);
                shuffleIntent.putExtra("command", "play_random");
                startService(shuffleIntent);
            }
        };

        // Pauses on headset removal only when no call is active and the headset was known to be
        // plugged in; the pause goes through the "pause" command so the notification shows the
        // play icon.
        headsetPlugReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (inCall == false) {
                    if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                        // In this broadcast the state extra is 0 for unplugged and 1 for plugged;
                        // -1 is returned only if the extra is absent, which neither branch
                        // handles.
                        if (intent.getExtras().getInt("state", -1) == 0) {
                            if (prevPlugState == true) {
                                if (player != null) {
                                    if (player.isPlaying() == true) {
                                        Intent pauseIntent = new Intent(context, MusicService.class);
                                        pauseIntent.putExtra("command", "pause");
                                        context.startService(pauseIntent);
                                    }
                                }
                            }
                            prevPlugState = false;
                        } else if (intent.getExtras().getInt("state", -1) == 1) {
                            if (prevPlugState == false) {
                                prevPlugState = true;
                            }
                        }
                    }
                }
            }
        };


        albumReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent albumIntent = new Intent(getApplicationContext(), MusicService.class);
                albumIntent.putExtra("command", "open_album");
                startService(albumIntent);
            }
        };

        // The session names HeadsetClickReceiver as its media-button receiver, and its flags ask
        // for media-button and transport-control events, which the callback below receives.
        ComponentName componentName = new ComponentName(this, HeadsetClickReceiver.class);
        mediaSessionCompat = new MediaSessionCompat(this, "HeadsetClick", componentName, null);
        mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSessionCompat.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // Presses are counted only on key-down, so each press counts once. Example: two
                // presses within 750 ms leave headsetClicks at 2 when the thread wakes, which
                // sends play_next_song; three send play_previous_song; four or more send nothing
                // and just reset the count.
                if (mediaButtonEvent != null) {
                    KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        headsetClicks++;
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(750);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                if (headsetClicks == 1) {
                                    Intent playPauseIntent = new Intent(MusicService.this, MusicService.class);
                                    playPauseIntent.putExtra("command", "play_pause_toggle");
                                    startService(playPauseIntent);
                                } else if (headsetClicks == 2) {
                                    Intent nextIntent = new Intent(MusicService.this, MusicService.class);
                                    nextIntent.putExtra("command", "play_next_song");
                                    startService(nextIntent);
                                } else if (headsetClicks == 3) {
                                    Intent previousIntent = new Intent(MusicService.this, MusicService.class);
                                    previousIntent.putExtra("command", "play_previous_song");
                                    startService(previousIntent);
                                }

                                headsetClicks = 0;
                            }
                        });
                        // Only a burst's first click starts the count's thread: two threads waking
                        // together would both act on one count.
                        if (headsetClicks == 1)
                            thread.start();
                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });

        // An active session advertising these actions lets the system route media buttons to the
        // callback above. This class sets the playback state only here, so it does not track later
        // pauses or skips.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(PlaybackStateCompat.STATE_PLAYING, position, 2, SystemClock.elapsedRealtime())
                .build();
        mediaSessionCompat.setPlaybackState(state);


        mediaSessionCompat.setActive(true);

        // These action strings have to match the ones used for the PendingIntents built with the
        // notifications, or the buttons reach no receiver.
        registerReceiver(preReceiver,
                new IntentFilter("play_previous_br"));
        registerReceiver(playPauseReceiver,
                new IntentFilter("play_pause_toggle_br"));
        registerReceiver(nextReceiver,
                new IntentFilter("play_next_br"));
        registerReceiver(stopReceiver,
                new IntentFilter("stop_br"));
        registerReceiver(shuffleReceiver,
                new IntentFilter("shuffle"));
        registerReceiver(albumReceiver,
                new IntentFilter("open_album"));

        registerReceiver(headsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

    }

    /**
     * Every command first reloads the queue from the file and writes it straight back, so the
     * file's version replaces any in-memory queue; when the file does not exist yet, the write
     * creates it from the in-memory list.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        syncNowPlaying();
        writeNowPlaying();
        // Passes media-button intents to the session, whose callback handles the headset presses;
        // intents of other kinds are ignored by it.
        MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
        if (intent != null) {
            // A missing command extra makes command.equals throw, and the NullPointerException
            // catch below then skips the dispatch, so the index is still saved and the method
            // returns normally.
            try {
                String command = intent.getStringExtra("command");
                // Replaces the queue with this single song at index 0 and plays it; both branches
                // end with a one-song queue.
                if (command.equals("play_it")) {
                    Song s = (Song) intent.getSerializableExtra("song_object");
                    if (nowPlaying.size() > 0) {
                        nowPlaying.clear();
                        nowPlaying.add(s);
                        currentSong = s;
                    } else {
                        nowPlaying.add(s);
                        currentSong = s;
                    }
                    position = 0;
                    playSong(nowPlaying, position);
                    isShuffleEnabled = false;
                    writeNowPlaying();
                } else if (command.equals("play_next")) {
                    Song s = (Song) intent.getSerializableExtra("song_object");
                    if (s == null)
                        return super.onStartCommand(intent, flags, startId);
                    addToNext(s);
                    writeNowPlaying();
                    isShuffleEnabled = false;
                    isQueueComplete = false;
                } else if (command.equals("add_to_queue")) {
                    Song s = (Song) intent.getSerializableExtra("song_object");
                    if (s == null)
                        return super.onStartCommand(intent, flags, startId);
                    addToQueue(s);
                    writeNowPlaying();
                    isShuffleEnabled = false;
                    isQueueComplete = false;
                } else if (command.equals("add_to_queue_multiple")) {
                    ArrayList<Song> templist = (ArrayList<Song>) intent.getSerializableExtra("multiple_songs");
                    if (templist == null)
                        return super.onStartCommand(intent, flags, startId);
                    addToQueueMultiple(templist);
                    writeNowPlaying();
                    isShuffleEnabled = false;
                    isQueueComplete = false;
                } else if (command.equals("set_playlist")) {
                    ArrayList<Song> temp = (ArrayList<Song>) intent.getSerializableExtra("set_playlist");
                    if (temp == null)
                        return super.onStartCommand(intent, flags, startId);
                    nowPlaying = temp;
                    position = 0;
                    if (nowPlaying.size() > 0)
                        currentSong = nowPlaying.get(0);
                    writeNowPlaying();
                    isShuffleEnabled = false;
                } else if (command.equals("play_from_playlist")) {
                    syncNowPlaying();
                    int pos = intent.getIntExtra("position", 0);
                    ArrayList<Song> temp = (ArrayList<Song>) intent.getSerializableExtra("play_list");
                    if (temp == null)
                        return super.onStartCommand(intent, flags, startId);
                    nowPlaying = temp;
                    position = pos;
                    playSong(nowPlaying, pos);
                    writeNowPlaying();
                    isShuffleEnabled = false;
                    isQueueComplete = false;
                } else if (command.equals("play_next_song")) {
                    if (isShuffleEnabled == false) {
                        playNextSong();
                        if (position < nowPlaying.size())
                            currentSong = nowPlaying.get(position);
                        writeNowPlaying();
                    } else
                        playNextSong();
                } else if (command.equals("play_previous_song")) {
                    if (isShuffleEnabled == false) {
                        playPreviousSong();
                        if (position > 0)
                            currentSong = nowPlaying.get(position);
                        writeNowPlaying();
                    } else
                        playNextSong();
                } else if (command.equals("play_random")) {
                    playRandom();
                } else if (command.equals("stop_service")) {
                    if (statusThread != null)
                        statusThread.interrupt();
                    player.stop();
                    player = null;
                    Intent communicateToPlayView = new Intent();
                    communicateToPlayView.setAction("com.pelrabex.SERVICE_STATUS");
                    communicateToPlayView.putExtra("service_status", "stopped");
                    sendBroadcast(communicateToPlayView);
                    stopSelf();
                } else if (command.equals("clear_playlist")) {
                    nowPlaying.clear();
                    position = 0;
                    prefs.edit().putInt("playlist_position", 0).commit();
                    if (player.isPlaying()) {
                        Intent i = new Intent(MusicService.this, MusicService.class);
                        i.putExtra("command", "stop_service");
                        startService(i);
                    }
                    nowPlaying = songs;
                    writeNowPlaying();
                } else if (command.equals("play_whole_album")) {
                    ArrayList<Song> templist = (ArrayList<Song>) intent.getSerializableExtra("play_list");
                    if (templist == null)
                        return super.onStartCommand(intent, flags, startId);
                    nowPlaying = templist;
                    position = 0;
                    playSong(nowPlaying, position);
                    writeNowPlaying();
                } else if (command.equals("seek")) {
                    int seekPos = intent.getIntExtra("progress", 0);
                    if (player != null) {
                        if (!player.isPlaying() && isPaused == false) {
                            playSong(nowPlaying, position);
                            if (player.isPlaying())
                                player.seekTo(seekPos * 1000);
                        } else
                            player.seekTo(seekPos * 1000);
                    }
                } else if (command.equals("pause")) {
                    player.pause();
                    isPaused = true;
                    // The notification's content intent comes back to this service as
                    // start_mainactivity, which opens MainActivity. This same notification block
                    // appears in several handlers and differs only in the play or pause icon.
                    Intent notIntent = new Intent(MusicService.this, MusicService.class);
                    notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notIntent.putExtra("command", "start_mainactivity");
                    PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    notificationViewExpanded = new RemoteViews(getPackageName(), R.layout.new_not_controller);
                    notificationViewExpanded.setTextViewText(R.id.notTitleView, currentSong.getTitle());
                    notificationViewExpanded.setTextViewText(R.id.notArtistView, currentSong.getArtist());
                    notificationViewExpanded.setImageViewBitmap(R.id.notIcon, getAlbumArtFromId(getAlbumIdFromID(nowPlaying.get(position))));
                    notificationViewExpanded.setInt(R.id.notPlayPauseButton, "setBackgroundResource", R.drawable.play);

                    // All button PendingIntents use request code 0 with FLAG_UPDATE_CURRENT; their
                    // actions differ, so each one stays a separate PendingIntent instead of
                    // overwriting another.
                    Intent preIntent = new Intent("play_previous_br");
                    PendingIntent prePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, preIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationViewExpanded.setOnClickPendingIntent(R.id.notPreButton, prePendingIntent);

                    Intent playPauseIntent = new Intent("play_pause_toggle_br");
                    PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationViewExpanded.setOnClickPendingIntent(R.id.notPlayPauseButton, playPausePendingIntent);

                    Intent nextIntent = new Intent("play_next_br");
                    PendingIntent nextPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationViewExpanded.setOnClickPendingIntent(R.id.notNextButton, nextPendingIntent);

                    Intent stopIntent = new Intent("stop_br");
                    PendingIntent stopPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationViewExpanded.setOnClickPendingIntent(R.id.notStopButton, stopPendingIntent);

                    Intent shuffleIntent = new Intent("shuffle");
                    PendingIntent shuffflePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, shuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationViewExpanded.setOnClickPendingIntent(R.id.notShuffleButton, shuffflePendingIntent);

                    Intent albumIntent = new Intent("open_album");
                    PendingIntent albumPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, albumIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationViewExpanded.setOnClickPendingIntent(R.id.notIcon, albumPendingIntent);

                    // The collapsed layout carries only play/pause and stop; previous, next,
                    // shuffle and the album tap are only in the expanded layout.
                    notificationViewSmall = new RemoteViews(getPackageName(), R.layout.not_controller);
                    notificationViewSmall.setTextViewText(R.id.titleView, currentSong.getTitle());
                    notificationViewSmall.setTextViewText(R.id.artistView, currentSong.getArtist());
                    notificationViewSmall.setImageViewBitmap(R.id.notIconView, getAlbumArtFromId(getAlbumIdFromID(nowPlaying.get(position))));
                    notificationViewSmall.setInt(R.id.playPauseNotSmallButton, "setBackgroundResource", R.drawable.play);
                    notificationViewSmall.setOnClickPendingIntent(R.id.playPauseNotSmallButton, playPausePendingIntent);

                    notificationViewSmall.setOnClickPendingIntent(R.id.stopServiceNotSmallButton, stopPendingIntent);
                    Notification.Builder builder = new Notification.Builder(MusicService.this);
                    builder.setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.pro_ic)
                            .setTicker(currentSong.getTitle())
                            .setOngoing(true)
                            .setContentTitle(currentSong.getTitle())
                            .setContentText(currentSong.getArtist());
                    not = builder.build();
                    not.bigContentView = notificationViewExpanded;
                    not.contentView = notificationViewSmall;
                    // Creating a channel whose ID already exists is allowed, so this runs on every
                    // rebuild without creating duplicates.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel nc = new NotificationChannel("pro_musica", "Pro Player", NotificationManager.IMPORTANCE_LOW);
                        builder.setChannelId("pro_musica");
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(nc);
                    }

                    // Reusing id 1 replaces the notification in place and keeps the service in the
                    // foreground while paused.
                    startForeground(1, not);
                } else if (command.equals("play")) {
                    player.start();
                    isPaused = false;
                    Intent notIntent = new Intent(MusicService.this, MusicService.class);
                    notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notIntent.putExtra("command", "start_mainactivity");
                    PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    notificationViewExpanded = new RemoteViews(getPackageName(), R.layout.new_not_controller);
                    notificationViewExpanded.setTextViewText(R.id.notTitleView, currentSong.getTitle());
                    notificationViewExpanded.setTextViewText(R.id.notArtistView, currentSong.getArtist());
                    notificationViewExpanded.setImageViewBitmap(R.id.notIcon, getAlbumArtFromId(getAlbumIdFromID(nowPlaying.get(position))));
                    notificationViewExpanded.setInt(R.id.notPlayPauseButton, "setBackgroundResource", R.drawable.pause);

                    Intent preIntent = new Intent("play_previous_br");
                    PendingIntent prePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, preIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationViewExpanded.setOnClickPendingIntent(R.id.notPreButton, prePendingIntent);

                    Intent playPauseIntent = new Intent("play_pause_toggle_br");
                    PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationViewExpanded.setOnClickPendingIntent(R.id.notPlayPauseButton, playPausePendingIntent);

                    Intent nextIntent = new Intent("play_next_br");
                    PendingIntent nextPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationViewExpanded.setOnClickPendingIntent(R.id.notNextButton, nextPendingIntent);

                    Intent stopIntent = new Intent("stop_br");
                    PendingIntent stopPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationViewExpanded.setOnClickPendingIntent(R.id.notStopButton, stopPendingIntent);

                    Intent shuffleIntent = new Intent("shuffle");
                    PendingIntent shuffflePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, shuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationViewExpanded.setOnClickPendingIntent(R.id.notShuffleButton, shuffflePendingIntent);

                    Intent albumIntent = new Intent("open_album");
                    PendingIntent albumPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, albumIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationViewExpanded.setOnClickPendingIntent(R.id.notIcon, albumPendingIntent);

                    notificationViewSmall = new RemoteViews(getPackageName(), R.layout.not_controller);
                    notificationViewSmall.setTextViewText(R.id.titleView, currentSong.getTitle());
                    notificationViewSmall.setTextViewText(R.id.artistView, currentSong.getArtist());
                    notificationViewSmall.setImageViewBitmap(R.id.notIconView, getAlbumArtFromId(getAlbumIdFromID(nowPlaying.get(position))));
                    notificationViewSmall.setInt(R.id.playPauseNotSmallButton, "setBackgroundResource", R.drawable.pause);
                    notificationViewSmall.setOnClickPendingIntent(R.id.playPauseNotSmallButton, playPausePendingIntent);

                    notificationViewSmall.setOnClickPendingIntent(R.id.stopServiceNotSmallButton, stopPendingIntent);
                    Notification.Builder builder = new Notification.Builder(this);
                    builder.setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.pro_ic)
                            .setTicker(currentSong.getTitle())
                            .setOngoing(true)
                            .setContentTitle(currentSong.getTitle())
                            .setContentText(currentSong.getArtist());
                    not = builder.build();
                    not.bigContentView = notificationViewExpanded;
                    not.contentView = notificationViewSmall;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel nc = new NotificationChannel("pro_musica", "Pro Player", NotificationManager.IMPORTANCE_LOW);
                        builder.setChannelId("pro_musica");
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(nc);
                    }
                    startForeground(1, not);
                } else if (command.equals("set_sleep")) {
                }
                else if (command.equals("play_pause_toggle")) {
                    if (nowPlaying != null) {
                        if (position >= 0 && position < nowPlaying.size()) {
                            if (nowPlaying.get(position) != null) {
                                if (!inCall) {
                                    // The direction comes from isPaused, not from
                                    // player.isPlaying(), so it follows the pause state this
                                    // service last recorded.
                                    if (isPaused == false) {
                                        player.pause();
                                        isPaused = true;
                                        Intent notIntent = new Intent(MusicService.this, MusicService.class);
                                        notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        notIntent.putExtra("command", "start_mainactivity");
                                        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                        notificationViewExpanded = new RemoteViews(getPackageName(), R.layout.new_not_controller);
                                        notificationViewExpanded.setTextViewText(R.id.notTitleView, currentSong.getTitle());
                                        notificationViewExpanded.setTextViewText(R.id.notArtistView, currentSong.getArtist());
                                        notificationViewExpanded.setImageViewBitmap(R.id.notIcon, getAlbumArtFromId(getAlbumIdFromID(nowPlaying.get(position))));
                                        notificationViewExpanded.setInt(R.id.notPlayPauseButton, "setBackgroundResource", R.drawable.play);

                                        Intent preIntent = new Intent("play_previous_br");
                                        PendingIntent prePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, preIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        notificationViewExpanded.setOnClickPendingIntent(R.id.notPreButton, prePendingIntent);

                                        Intent playPauseIntent = new Intent("play_pause_toggle_br");
                                        PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        notificationViewExpanded.setOnClickPendingIntent(R.id.notPlayPauseButton, playPausePendingIntent);

                                        Intent nextIntent = new Intent("play_next_br");
                                        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        notificationViewExpanded.setOnClickPendingIntent(R.id.notNextButton, nextPendingIntent);

                                        Intent stopIntent = new Intent("stop_br");
                                        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        notificationViewExpanded.setOnClickPendingIntent(R.id.notStopButton, stopPendingIntent);

                                        Intent shuffleIntent = new Intent("shuffle");
                                        PendingIntent shuffflePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, shuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        notificationViewExpanded.setOnClickPendingIntent(R.id.notShuffleButton, shuffflePendingIntent);

                                        Intent albumIntent = new Intent("open_album");
                                        PendingIntent albumPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, albumIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        notificationViewExpanded.setOnClickPendingIntent(R.id.notIcon, albumPendingIntent);

                                        notificationViewSmall = new RemoteViews(getPackageName(), R.layout.not_controller);
                                        notificationViewSmall.setTextViewText(R.id.titleView, currentSong.getTitle());
                                        notificationViewSmall.setTextViewText(R.id.artistView, currentSong.getArtist());
                                        notificationViewSmall.setImageViewBitmap(R.id.notIconView, getAlbumArtFromId(getAlbumIdFromID(nowPlaying.get(position))));
                                        notificationViewSmall.setInt(R.id.playPauseNotSmallButton, "setBackgroundResource", R.drawable.play);
                                        notificationViewSmall.setOnClickPendingIntent(R.id.playPauseNotSmallButton, playPausePendingIntent);

                                        notificationViewSmall.setOnClickPendingIntent(R.id.stopServiceNotSmallButton, stopPendingIntent);
                                        Notification.Builder builder = new Notification.Builder(MusicService.this);
                                        builder.setContentIntent(pendingIntent)
                                                .setSmallIcon(R.drawable.pro_ic)
                                                .setTicker(currentSong.getTitle())
                                                .setOngoing(true)
                                                .setContentTitle(currentSong.getTitle())
                                                .setContentText(currentSong.getArtist());
                                        not = builder.build();
                                        not.bigContentView = notificationViewExpanded;
                                        not.contentView = notificationViewSmall;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            NotificationChannel nc = new NotificationChannel("pro_musica", "Pro Player", NotificationManager.IMPORTANCE_LOW);
                                            builder.setChannelId("pro_musica");
                                            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(nc);
                                        }

                                        startForeground(1, not);
                                    } else if (isPaused == true) {
                                        player.start();
                                        isPaused = false;
                                        Intent notIntent = new Intent(MusicService.this, MusicService.class);
                                        notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        notIntent.putExtra("command", "start_mainactivity");
                                        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                        notificationViewExpanded = new RemoteViews(getPackageName(), R.layout.new_not_controller);
                                        notificationViewExpanded.setTextViewText(R.id.notTitleView, currentSong.getTitle());
                                        notificationViewExpanded.setTextViewText(R.id.notArtistView, currentSong.getArtist());
                                        notificationViewExpanded.setImageViewBitmap(R.id.notIcon, getAlbumArtFromId(getAlbumIdFromID(nowPlaying.get(position))));
                                        notificationViewExpanded.setInt(R.id.notPlayPauseButton, "setBackgroundResource", R.drawable.pause);

                                        Intent preIntent = new Intent("play_previous_br");
                                        PendingIntent prePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, preIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        notificationViewExpanded.setOnClickPendingIntent(R.id.notPreButton, prePendingIntent);

                                        Intent playPauseIntent = new Intent("play_pause_toggle_br");
                                        PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        notificationViewExpanded.setOnClickPendingIntent(R.id.notPlayPauseButton, playPausePendingIntent);

                                        Intent nextIntent = new Intent("play_next_br");
                                        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        notificationViewExpanded.setOnClickPendingIntent(R.id.notNextButton, nextPendingIntent);

                                        Intent stopIntent = new Intent("stop_br");
                                        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        notificationViewExpanded.setOnClickPendingIntent(R.id.notStopButton, stopPendingIntent);

                                        Intent shuffleIntent = new Intent("shuffle");
                                        PendingIntent shuffflePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, shuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        notificationViewExpanded.setOnClickPendingIntent(R.id.notShuffleButton, shuffflePendingIntent);

                                        Intent albumIntent = new Intent("open_album");
                                        PendingIntent albumPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, albumIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        notificationViewExpanded.setOnClickPendingIntent(R.id.notIcon, albumPendingIntent);

                                        notificationViewSmall = new RemoteViews(getPackageName(), R.layout.not_controller);
                                        notificationViewSmall.setTextViewText(R.id.titleView, currentSong.getTitle());
                                        notificationViewSmall.setTextViewText(R.id.artistView, currentSong.getArtist());
                                        notificationViewSmall.setImageViewBitmap(R.id.notIconView, getAlbumArtFromId(getAlbumIdFromID(nowPlaying.get(position))));
                                        notificationViewSmall.setInt(R.id.playPauseNotSmallButton, "setBackgroundResource", R.drawable.pause);
                                        notificationViewSmall.setOnClickPendingIntent(R.id.playPauseNotSmallButton, playPausePendingIntent);

                                        notificationViewSmall.setOnClickPendingIntent(R.id.stopServiceNotSmallButton, stopPendingIntent);
                                        Notification.Builder builder = new Notification.Builder(MusicService.this);
                                        builder.setContentIntent(pendingIntent)
                                                .setSmallIcon(R.drawable.pro_ic)
                                                .setTicker(currentSong.getTitle())
                                                .setOngoing(true)
                                                .setContentTitle(currentSong.getTitle())
                                                .setContentText(currentSong.getArtist());
                                        not = builder.build();
                                        not.bigContentView = notificationViewExpanded;
                                        not.contentView = notificationViewSmall;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            NotificationChannel nc = new NotificationChannel("pro_musica", "Pro Player", NotificationManager.IMPORTANCE_LOW);
                                            builder.setChannelId("pro_musica");
                                            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(nc);
                                        }

                                        startForeground(1, not);
                                    }
                                }
                            }
                        }
                    } else {
                        playRandom();
                    }
                }else if (command.equals("start_mainactivity")) {
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } else if (command.equals("open_album")) {
                    if (nowPlaying != null) {
                        if (position < nowPlaying.size()) {
                            Intent i = new Intent(getApplicationContext(), SongsOfAlbumActivity.class);
                            i.putExtra("album_name", nowPlaying.get(position).getAlbum());
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }
                } else if (command.equals("set_equalizer_settings")) {
                    Equalizer receivedEqualizer = (Equalizer) intent.getSerializableExtra("equalizer_object");
                    if (receivedEqualizer != null)
                        receivedEqualizer.setEnabled(true);
                } else if (command.equals("changed_playlist")) {
                    nowPlaying = (ArrayList<Song>) intent.getSerializableExtra("playlist");
                    position = intent.getIntExtra("position", 0);
                    writeNowPlaying();
                } else if (command.equals("remove_from_position")) {
                    int getPos = intent.getIntExtra("position", 0);
                    if (getPos == position) {
                        if (position < nowPlaying.size()) {
                            nowPlaying.remove(getPos);
                        }
                        writeNowPlaying();
                        Intent stopIntent = new Intent(MusicService.this, MusicService.class);
                        stopIntent.putExtra("command", "stop_service");
                        startService(stopIntent);
                    } else {
                        if (getPos < nowPlaying.size()) {
                            nowPlaying.remove(getPos);
                        }
                        if (getPos < position)
                            position--;
                        writeNowPlaying();
                    }
                } else if (command.equals("goto_search")) {
                    Intent i = new Intent(this, SongSearchActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } else if (command.equals("voice_command")) {
                    Intent voiceCommandIntent=new Intent(this, MainActivity.class);
                    voiceCommandIntent.putExtra("command", "voice_command");
                    voiceCommandIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(voiceCommandIntent);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        // Runs after every intent, including one without a command, so the saved index always
        // matches the last handled command.
        prefs.edit().putInt("playlist_position", position).commit();
        // A command from the player widget goes back to it, so that it redraws the song now playing.
        if (intent != null && AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()))
            sendBroadcast(intent.setClass(this, MusicPlayerWidget.class));
        // The default return value for current SDK targets is START_STICKY, so the system may
        // restart the service with a null intent, which the checks above allow for.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Advances with wrap-around: with 4 queued songs and position 3, position becomes 0. With
     * shuffle on it picks a random library song instead.
     */
    private void playNextSong() {
        if (isShuffleEnabled == false) {
            if (position + 1 < nowPlaying.size()) {
                position++;
            } else {
                position = 0;
            }
            playSong(nowPlaying, position);
        } else {
            playRandom();
        }
        prefs.edit().putInt("playlist_position", position).commit();
    }

    /**
     * Steps back, stopping at the first entry: positions 0 and 1 both go to 0, and position 3 goes
     * to 2.
     */
    private void playPreviousSong() {
        if (isShuffleEnabled == false) {
            if (position - 1 > 0) {
                position--;
            } else {
                position = 0;
            }
            playSong(nowPlaying, position);
        } else {
            playRandom();
        }
        prefs.edit().putInt("playlist_position", position).commit();
    }

    /**
     * Replaces the whole queue with one random song from the library, so the queue never grows
     * while shuffling. With an empty library nothing changes, not even the shuffle flag.
     */
    public void playRandom() {
        Random rand = new Random();
        if (songs.size() > 0) {
            int ran_pos = rand.nextInt(songs.size());
            isShuffleEnabled = true;
            nowPlaying.clear();
            nowPlaying.add(songs.get(ran_pos));
            playSong(nowPlaying, 0);
            playlist_position = 0;
            position = 0;
            prefs.edit().putInt("playlist_position", position).commit();
            writeNowPlaying();
        }
    }

    private void getAlbumArtId(int playlist_position) {
        id = songs.get(playlist_position).getAlbumId();
    }

    /**
     * Returning false means onRebind is not called when clients bind again later; each bind goes
     * through onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    /**
     * The reset is needed because playSong resets only when the player is playing or paused, and a
     * completed player is neither; without it setDataSource would fail in the completed state.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.reset();
        // -1 makes the status intent carry no is_playing extra, marking the song's end for
        // listeners.
        sendStatus(-1);
        prefs.edit().putInt("audio_session_id", mp.getAudioSessionId()).commit();
        playMode = prefs.getInt("play_mode", playMode);
        // Example with 3 queued songs in mode 0: when index 0 ends, index 1 plays; when 1 ends, 2
        // plays and isQueueComplete is set; when 2 ends, nothing plays and the flag is cleared for
        // the next run. Shuffle keeps the condition true until the flag is set.
        if (playMode == 0) {
            if (isQueueComplete == false && (isShuffleEnabled || position < nowPlaying.size() - 1)) {
                if (isShuffleEnabled)
                    playRandom();
                else
                    playNextSong();
                prefs.edit().putInt("playlist_position", position).commit();
                if (position == (nowPlaying.size() - 1)) {
                    isQueueComplete = true;
                }
            } else {
                isQueueComplete = false;
            }
        } else if (playMode == 1) {
            playNextSong();
        } else if (playMode == 2) {
            repeatSong();
        }
        prefs.edit().putInt("playlist_position", position).commit();
        // The notification is rebuilt here with the play icon even when the next song is loading;
        // onPrepared rebuilds it with the pause icon once that song is ready.
        Intent notIntent = new Intent(MusicService.this, MusicService.class);
        notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notIntent.putExtra("command", "start_mainactivity");
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationViewExpanded = new RemoteViews(getPackageName(), R.layout.new_not_controller);
        // Only the expanded title falls back to "unknown title"; the other fields take the song
        // values as they are.
        notificationViewExpanded.setTextViewText(R.id.notTitleView, currentSong.getTitle() != null ? currentSong.getTitle() : "unknown title");
        notificationViewExpanded.setTextViewText(R.id.notArtistView, currentSong.getArtist());
        notificationViewExpanded.setImageViewBitmap(R.id.notIcon, getAlbumArtFromId(getAlbumIdFromID(nowPlaying.get(position))));
        notificationViewExpanded.setInt(R.id.notPlayPauseButton, "setBackgroundResource", R.drawable.play);

        Intent preIntent = new Intent("play_previous_br");
        PendingIntent prePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, preIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViewExpanded.setOnClickPendingIntent(R.id.notPreButton, prePendingIntent);

        Intent playPauseIntent = new Intent("play_pause_toggle_br");
        PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViewExpanded.setOnClickPendingIntent(R.id.notPlayPauseButton, playPausePendingIntent);

        Intent nextIntent = new Intent("play_next_br");
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViewExpanded.setOnClickPendingIntent(R.id.notNextButton, nextPendingIntent);

        Intent stopIntent = new Intent("stop_br");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViewExpanded.setOnClickPendingIntent(R.id.notStopButton, stopPendingIntent);

        Intent shuffleIntent = new Intent("shuffle");
        PendingIntent shuffflePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, shuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViewExpanded.setOnClickPendingIntent(R.id.notShuffleButton, shuffflePendingIntent);

        Intent albumIntent = new Intent("open_album");
        PendingIntent albumPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, albumIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViewExpanded.setOnClickPendingIntent(R.id.notIcon, albumPendingIntent);

        notificationViewSmall = new RemoteViews(getPackageName(), R.layout.not_controller);
        notificationViewSmall.setTextViewText(R.id.titleView, currentSong.getTitle());
        notificationViewSmall.setTextViewText(R.id.artistView, currentSong.getArtist());
        notificationViewSmall.setImageViewBitmap(R.id.notIconView, getAlbumArtFromId(getAlbumIdFromID(nowPlaying.get(position))));
        notificationViewSmall.setInt(R.id.playPauseNotSmallButton, "setBackgroundResource", R.drawable.play);
        notificationViewSmall.setOnClickPendingIntent(R.id.playPauseNotSmallButton, playPausePendingIntent);

        notificationViewSmall.setOnClickPendingIntent(R.id.stopServiceNotSmallButton, stopPendingIntent);
        Notification.Builder builder = new Notification.Builder(MusicService.this);
        builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.pro_ic)
                .setTicker(currentSong.getTitle())
                .setOngoing(true)
                .setContentTitle(currentSong.getTitle())
                .setContentText(currentSong.getArtist());
        not = builder.build();
        not.bigContentView = notificationViewExpanded;
        not.contentView = notificationViewSmall;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel("pro_musica", "Pro Player", NotificationManager.IMPORTANCE_LOW);
            builder.setChannelId("pro_musica");
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(nc);
        }
        startForeground(1, not);
    }

    /**
     * Prepares the same index again; onCompletion has already reset the player, so the data source
     * can be set anew.
     */
    private void repeatSong() {
        playSong(nowPlaying, position);
    }

    /**
     * Returning false makes MediaPlayer call the completion listener next, so a failed song goes
     * through onCompletion and the play-mode logic; initMusicPlayer only registers the listeners
     * again on the same player.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        initMusicPlayer();
        return false;
    }

    /**
     * Starts audio as soon as the asynchronous prepare finishes, marks only the current queue
     * entry as playing and saves the queue, so screens that read the file see the flag.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        for (Song s : nowPlaying) {
            s.isPLaying = false;
        }
        nowPlaying.get(position).isPLaying = true;
        writeNowPlaying();
        Intent notIntent = new Intent(MusicService.this, MusicService.class);
        notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notIntent.putExtra("command", "start_mainactivity");
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationViewExpanded = new RemoteViews(getPackageName(), R.layout.new_not_controller);
        notificationViewExpanded.setTextViewText(R.id.notTitleView, currentSong.getTitle());
        notificationViewExpanded.setTextViewText(R.id.notArtistView, currentSong.getArtist());
        notificationViewExpanded.setImageViewBitmap(R.id.notIcon, getAlbumArtFromId(getAlbumIdFromID(nowPlaying.get(position))));
        notificationViewExpanded.setInt(R.id.notPlayPauseButton, "setBackgroundResource", R.drawable.pause);

        Intent preIntent = new Intent("play_previous_br");
        PendingIntent prePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, preIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViewExpanded.setOnClickPendingIntent(R.id.notPreButton, prePendingIntent);

        Intent playPauseIntent = new Intent("play_pause_toggle_br");
        PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViewExpanded.setOnClickPendingIntent(R.id.notPlayPauseButton, playPausePendingIntent);

        Intent nextIntent = new Intent("play_next_br");
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViewExpanded.setOnClickPendingIntent(R.id.notNextButton, nextPendingIntent);

        Intent stopIntent = new Intent("stop_br");
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViewExpanded.setOnClickPendingIntent(R.id.notStopButton, stopPendingIntent);

        Intent shuffleIntent = new Intent("shuffle");
        PendingIntent shuffflePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, shuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViewExpanded.setOnClickPendingIntent(R.id.notShuffleButton, shuffflePendingIntent);

        Intent albumIntent = new Intent("open_album");
        PendingIntent albumPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, albumIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViewExpanded.setOnClickPendingIntent(R.id.notIcon, albumPendingIntent);

        notificationViewSmall = new RemoteViews(getPackageName(), R.layout.not_controller);
        notificationViewSmall.setTextViewText(R.id.titleView, currentSong.getTitle());
        notificationViewSmall.setTextViewText(R.id.artistView, currentSong.getArtist());
        notificationViewSmall.setImageViewBitmap(R.id.notIconView, getAlbumArtFromId(getAlbumIdFromID(nowPlaying.get(position))));
        notificationViewSmall.setInt(R.id.playPauseNotSmallButton, "setBackgroundResource", R.drawable.pause);
        notificationViewSmall.setOnClickPendingIntent(R.id.playPauseNotSmallButton, playPausePendingIntent);

        notificationViewSmall.setOnClickPendingIntent(R.id.stopServiceNotSmallButton, stopPendingIntent);
        Notification.Builder builder = new Notification.Builder(MusicService.this);
        builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.pro_ic)
                .setTicker(currentSong.getTitle())
                .setOngoing(true)
                .setContentTitle(currentSong.getTitle())
                .setContentText(currentSong.getArtist());
        not = builder.build();
        not.bigContentView = notificationViewExpanded;
        not.contentView = notificationViewSmall;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel("pro_musica", "Pro Player", NotificationManager.IMPORTANCE_LOW);
            builder.setChannelId("pro_musica");
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(nc);
        }
        startForeground(1, not);
        // Broadcasts the position every 500 ms. The loop rereads the static player each time and
        // ends with a status of 0 once it is null; when the player is neither playing nor paused,
        // as after the reset in onCompletion, it clears the started flag and returns, so the next
        // onPrepared starts a fresh thread.
        statusThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (MediaPlayer current = player; current != null; current = player) {
                    if (current.isPlaying() || isPaused) {
                        try {
                            // Any NullPointerException raised while building or sending this
                            // status is dropped, so the loop keeps running.
                            sendStatus(current.getCurrentPosition());
                        } catch (NullPointerException e) {

                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        isStatusThreadStarted = false;
                        return;
                    }
                }
                sendStatus(0);
            }
        });
        // A skip during playback leaves the running thread in place; it keeps reporting because it
        // reads the shared player field on each pass, and the new Thread object is not started.
        if (isStatusThreadStarted == false) {
            statusThread.start();
            isStatusThreadStarted = true;
        }
    }

    /**
     * Most recently created status thread; stop_service interrupts it to end its sleep early.
     */
    Thread statusThread = null;

    /**
     * Sends the com.pelrabex.STATUS broadcast with the position in milliseconds and the current
     * song. is_playing is added only when a player exists and the position is not -1, so a missing
     * extra means playback ended or the service is stopping.
     */
    public void sendStatus(int currentPosition) {
        statusBroadcast = new Intent();
        statusBroadcast.setAction("com.pelrabex.STATUS");
        statusBroadcast.putExtra("current_position", currentPosition);
        statusBroadcast.putExtra("song_object", currentSong);
        if (player != null) {
            if (currentPosition != -1)
                statusBroadcast.putExtra("is_playing", player.isPlaying());
        }
        sendBroadcast(statusBroadcast);
    }

    /**
     * Sets up the existing player, if any: a partial wake lock keeps the CPU running while audio
     * plays with the screen off, the three listeners route to this service, and the session ID is
     * saved so other components can attach audio effects. prefs must be assigned first.
     */
    public void initMusicPlayer() {
        if (player != null) {
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setOnCompletionListener(this);
            prefs.edit().putInt("audio_session_id", player.getAudioSessionId()).commit();
        }
    }

    /**
     * Loads and prepares one queue entry; the song starts later in onPrepared. An out-of-range
     * index, e.g. index 2 in a two-song list, only logs the sizes and leaves the player as it was.
     */
    public void playSong(ArrayList<Song> list, int pos) {
        if (player != null) {
            // Reset only happens from the playing or paused states; a completed player is reset by
            // onCompletion, which is why both paths are needed.
            if (player.isPlaying() || isPaused == true) {
                player.reset();
            }
            if (list.size() <= 0 || list.size() - 1 < pos) {
                System.err.println("Now playing=" + list.size() + " " + "Pos=" + pos);
            } else {
                Song song = list.get(pos);
                if (song != null) {
                    long id = song.getId();
                    albumId = song.getAlbumId();
                    Uri trackUri = ContentUris.withAppendedId(
                            android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                    try {
                        // The file path from MediaStore is used as the data source. A failing
                        // IOException is logged and an IllegalStateException is ignored; in both
                        // cases currentSong and isPaused are still updated below.
                        player.setDataSource(song.getPath());
                        player.prepareAsync();
                        // Each started song goes through updateRecents at once, so the recent list
                        // on disk changes with every song.
                        recents.add(song);
                        updateRecents();
                    } catch (IOException e) {
                        Log.e("MUSIC SERVICE", "Error setting data source.");
                    } catch (IllegalStateException e) {

                    }
                    isPaused = false;
                    currentSong = song;
                }
            }
        }
    }

    /**
     * Plays by MediaStore ID through its content URI instead of a queue entry; it always resets
     * before setting the source, and like the other overload the song starts in onPrepared.
     */
    public void playSong(long id) {
        if (player.isPlaying()) {
            player.stop();
            player.reset();
        }
        Uri trackUri = ContentUris.withAppendedId(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        try {
            if (player != null) {
                player.reset();
                player.setDataSource(getApplicationContext(), trackUri);
            }
        } catch (IOException e) {
            Log.e("MUSIC SERVICE", "Error setting data source.");
        }
        player.prepareAsync();
        isPaused = false;
    }

    /**
     * Does nothing if the player is not playing, so isPaused is only set when a pause really
     * happened.
     */
    public void pausePlayer() {
        if (player.isPlaying()) {
            player.pause();
            isPaused = true;
        }
    }

    /**
     * Current playback offset of the player in milliseconds.
     */
    public int getPosition() {
        return player.getCurrentPosition();
    }

    /**
     * The value is passed straight to seekTo, in milliseconds; a null player makes this a no-op.
     */
    public void seekToPosition(int duration) {
        if (player != null)
            player.seekTo(duration);
    }

    public void printTrackDetailsToTerminal() {
        MediaPlayer.TrackInfo info[] = player.getTrackInfo();
        for (MediaPlayer.TrackInfo i : info) {
        }
    }


    /**
     * Reads every row of the external audio table into songs. Rows are appended without clearing
     * first, so a second call would add each song again. A null album makes the Song constructor
     * without an album argument be used.
     */
    public void getAllSongs() {

        ContentResolver songResolver = getContentResolver();
        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = songResolver.query(uri, null, null, null, null);

        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            // Only the album ID column uses the throwing lookup; the other indexes are -1 if their
            // column is missing.
            int albumArtColoumn = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            int durationColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int pathColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            do {
                String title = musicCursor.getString(titleColoumn);
                String artist = musicCursor.getString(artistColoumn);
                String album = musicCursor.getString(albumColoumn);
                long id = musicCursor.getLong(idColoumn);
                long albumArtId = musicCursor.getLong(albumArtColoumn);
                String duration = musicCursor.getString(durationColoumn);
                String path = musicCursor.getString(pathColoumn);
                if (album != null)
                    songs.add(new Song(id, title, artist, album, albumArtId, duration,path));
                else
                    songs.add(new Song(id, title, artist, albumArtId, duration,path));
            } while (musicCursor.moveToNext());
        }
        musicCursor.close();

    }

    /*
    This function is used to write the array list that contains the songs to the playlist file so that the playlist remains
    persistent.
     */
    public void writeNowPlaying() {
        // mkdir creates only the last directory in the path; its parent has to exist already for
        // the write below to succeed.
        File f = new File(Constants.PLAYLISTS_PATH);
        if (!f.exists())
            f.mkdir();
        try {
            // The whole list replaces the file on each call, and Song has to be Serializable for
            // writeObject to succeed; an IOException is only printed.
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(Constants.PLAYLIST_FILE_PATH));
            oos.writeObject(nowPlaying);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
    This function is used to sync the nowPlaying arraylist to that read from the playlist file.
     */
    public void syncNowPlaying() {
        // A missing file leaves the in-memory queue untouched; a failed read also keeps the
        // previous list, since nowPlaying is assigned only after readObject returns.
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
            if (nowPlaying != null) {
                // A negative index resets the queue to the library list at index 0 and saves it;
                // with a valid index the loaded list is kept as it is.
                if (position < 0) {
                    position = 0;
                    prefs.edit().putInt("playlist_position", 0).apply();
                    nowPlaying = songs;
                    currentSong = nowPlaying.get(position);
                    writeNowPlaying();
                }
            } else {
                if (position < 0) {
                    position = 0;
                    prefs.edit().putInt("playlist_position", 0).apply();
                    nowPlaying = songs;
                    currentSong = nowPlaying.get(position);
                    writeNowPlaying();
                }
            }
        }
    }

    /**
     * Appends in the given order; the current index is untouched, so playback goes on with the
     * same song.
     */
    private void addToQueueMultiple(ArrayList<Song> list) {
        nowPlaying.addAll(list);
    }

    /**
     * Appends to the end; a null queue ignores the song.
     */
    private void addToQueue(Song song) {
        if (nowPlaying != null) {
            nowPlaying.add(song);
        }
    }

    /**
     * Places the song right after the current one. Example: 4 queued and position 1 puts it at
     * index 2; at position 3, the last, it is appended, which is the same place; in an empty queue
     * it becomes the only entry.
     */
    private void addToNext(Song song) {
        if (nowPlaying.size() > 0) {
            if ((position + 1) < nowPlaying.size()) {
                nowPlaying.add(position + 1, song);
            } else {
                nowPlaying.add(song);
            }
        } else {
            nowPlaying.add(song);
        }
    }

    /**
     * Looks for album art in three steps: a custom image from customAlbumList scaled to 100x100,
     * then the MediaStore album art for the ID scaled to 200x200, then the bundled default image.
     * An ID of 0 goes straight to the default.
     */
    public Bitmap getAlbumArtFromId(long artFromId) {
        Bitmap bitmap = null;
        Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
        if (artFromId != 0) {
            Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, artFromId);
            if (customAlbumList != null) {
                for (CustomAlbumArt csa : customAlbumList) {
                    if (csa.albumId == artFromId) {
                        File file = new File(csa.artPath);
                        // A listed custom image whose file is gone ends the custom search and
                        // falls through to the MediaStore lookup.
                        if (file.exists() == false)
                            break;

                        try {
                            bitmap = BitmapFactory.decodeFile(csa.artPath);
                            bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
                            return bitmap;
                        } catch (Exception e) {

                        }
                    }
                }
            }

            // The -1 returned by getAlbumIdFromID for an unknown song is not 0, so it reaches this
            // lookup, fails, and falls through to the default image.
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), albumArtUri);
                bitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, false);
                return bitmap;
            } catch (Exception e) {
            }

        }
        bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.default_art);
        return bitmap;
    }

    /**
     * Finds a song's album ID by scanning the whole external audio table for its MediaStore ID.
     * Each notification build calls this twice, so every rebuild runs two full scans. Returns 0
     * for a null song and -1 when no row matches.
     */
    public long getAlbumIdFromID(Song song) {
        if (song == null) {
            return 0;
        }
        long albumId = -1;
        ContentResolver songResolver = getContentResolver();
        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = songResolver.query(uri, null, null, null, null);

        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int albumArtColoumn = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            do {
                long id = musicCursor.getLong(idColoumn);
                albumId = musicCursor.getLong(albumArtColoumn);
                if (id == song.getId()) {
                    musicCursor.close();
                    return albumId;
                }

            } while (musicCursor.moveToNext());
            musicCursor.close();
        }
        System.gc();

        // No matching song was found
        return -1;
    }

    /**
     * Returns the stored recent list, or null when the file is missing or cannot be read; the
     * local list shadows the field of the same name.
     */
    public ArrayList<Song> readRecentsList() {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(Constants.RECENT_PATH));
            ArrayList<Song> recents = (ArrayList<Song>) ois.readObject();
            ois.close();
            return recents;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the field, which updateRecents fills with the merged list just before calling this.
     */
    public void writeRecentLists() {
        try {
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(Constants.RECENT_PATH));
            oos.writeObject(recents);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges newly started songs into the stored list with the newest first and no repeated IDs.
     * Example: stored [A, B, C] and recents [B] give [A, C] after removal, then [B, A, C]. The 20
     * is only an initial capacity, so the list is not capped.
     */
    public void updateRecents() {
        ArrayList<Song> temp = readRecentsList();
        if (temp == null)
            temp = new ArrayList<>(20);

        for (Song s:recents){
            for (int i=0;i<temp.size();i++){
                if (s.getId()==temp.get(i).getId())
                    temp.remove(i);
            }
        }
        for(Song s:recents){
            // Each song goes to index 0 in turn, so when several are pending the last one in
            // recents ends up first.
            temp.add(0,s);
        }
        // The field briefly holds the merged list only because writeRecentLists writes the field;
        // it is emptied after writing so the next call merges only new songs.
        recents.clear();
        recents.addAll(temp);
        writeRecentLists();
        recents.clear();
    }

    /**
     * When the file is missing an empty file is created and the list stays null. Reading an empty
     * file makes the ObjectInputStream constructor throw EOFException, which is caught, so custom
     * art stays off until the file holds a list.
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
    /**
     * Each check calls checkCallingOrSelfPermission; when called from the service's own code it
     * reports whether this app holds the permission. onCreate requires all three before reading
     * media.
     */
    private boolean checkReadExternalPermission() {
        String permission = "android.permission.READ_EXTERNAL_STORAGE";
        int res = this.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    private boolean checkWriteExternalPermission() {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int res = this.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    private boolean checkMicrophonePermission() {
        String permission = "android.permission.RECORD_AUDIO";
        int res = this.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * Returned by onBind; getService hands bound clients in the same process this very instance,
     * so they call its public methods directly instead of sending intents.
     */
    public class MediaPlayerMusicBind extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }
}

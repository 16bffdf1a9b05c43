/*
 * Plays a queue of Song objects that is held in memory and mirrored to a file, driven by intents
 * rather than binding. onStartCommand reads a "command" extra and edits the nowPlaying list
 * through the add and play helpers. Playing commands call playSong, which resets the shared
 * MediaPlayer and prepares it asynchronously so that onPrepared starts the sound. After each
 * command writeNowPlaying serializes the whole list, and onCreate reloads it through
 * syncNowPlaying before the player exists. A phone-state listener pauses on ringing and resumes on
 * idle, sharing the isPaused flag with playSong.
 */
package com.pelrabex.apps.proplayer.services;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.Song;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

public class MusicService2 extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    public MediaPlayer player;
    /**
     * Queue of songs; position indexes into it, and currentSong is set to the entry at that index
     * by play_it, set_playlist and play_from_playlist.
     */
    ArrayList<Song> nowPlaying;
    boolean isShuffleEnables = false;
    boolean isRepeatEnabled = false;
    int position = 0;
    Song currentSong;
    /**
     * Starts true with nothing playing. The ringing branch sets it true, and playSong and the idle
     * branch set it false, so an idle call state starts the player whenever this is true.
     */
    boolean isPaused = true;
    PhoneStateListener callStateListener;
    @Override
    public void onCreate() {
        super.onCreate();
        nowPlaying = new ArrayList<>();
        // Loading runs before the player is created; if the file is missing or unreadable, the
        // empty list made above stays as the queue.
        syncNowPlaying();

        player = new MediaPlayer();
        initMusicPlayer();

        //Manage phone calls
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Keeping the listener in a field lets onDestroy pass the same object with LISTEN_NONE to
        // unregister it.
        mgr.listen(callStateListener = new PhoneStateListener(){
            public void onCallStateChanged(int state, String incomingNumber) {
                if(state==TelephonyManager.CALL_STATE_RINGING){
                    //Phone is ringing (pause song if playing).
                    if(player!=null && player.isPlaying()){
                        player.pause();
                        isPaused = true;
                    }
                }
                if(state==TelephonyManager.CALL_STATE_IDLE){
                    //Call disconnected (play if song was paused).
                    if(player!=null&& isPaused){
                        player.start();
                        isPaused = false;
                    }
                }
            }
        },PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
     // No binding is offered, so clients reach the service only through startService intents
     // handled in onStartCommand.
     return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent!=null){
          String command =intent.getStringExtra("command");
          // play_it replaces the queue with the single selected song and plays it from index 0;
          // both branches below end with a one-element list.
          if(command.equals("play_it")){
              Song selected = (Song)intent.getSerializableExtra("song_object");
              if(nowPlaying.size()>0){
                  nowPlaying.clear();
                  nowPlaying.add(selected);
                  currentSong = selected;
              }else{
                  nowPlaying.add(selected);
                  currentSong = selected;
              }
              position = 0;
              playSong(nowPlaying, position);
              writeNowPlaying();
          }else if(command.equals("play_next")){
              Song song = (Song)intent.getSerializableExtra("song_object");
              // Inserts the song right after the current position without interrupting what is
              // playing.
              addToNext(song);
              writeNowPlaying();
          }else if(command.equals("add_to_queue")){
              Song song = (Song)intent.getSerializableExtra("song_object");
              addToQueue(song);
              writeNowPlaying();
          }else if(command.equals("add_to_queue_multiple")){
              ArrayList<Song> songs= (ArrayList<Song>)intent.getSerializableExtra("multiple_songs");
              addToQueueMultiple(songs);
              writeNowPlaying();
          }else if(command.equals("set_playlist")){
              ArrayList<Song> setPlaylist = (ArrayList<Song>)intent.getSerializableExtra("set_playlist");
              // The received list becomes the queue as is and nothing starts playing. An empty
              // list leaves currentSong unchanged.
              nowPlaying = setPlaylist;
              position = 0;
              if(nowPlaying.size()>0)
                  currentSong = nowPlaying.get(0);
              writeNowPlaying();
          }else if(command.equals("play_from_playlist")){
              // pos defaults to 0 when the extra is missing; it must be below nowPlaying.size() or
              // get() throws IndexOutOfBoundsException.
              int pos = intent.getIntExtra("pos",0);
              playFromPlaylist(pos);
              writeNowPlaying();
          }
      }
        return super.onStartCommand(intent, flags, startId);
    }

    private void playFromPlaylist(int pos) {
        position = pos;
        currentSong = nowPlaying.get(position);
        playSong(nowPlaying, position);
    }

    private void addToQueueMultiple(ArrayList<Song> songs) {
        nowPlaying.addAll(songs);
    }

    private void addToQueue(Song song) {
        if(nowPlaying!=null)
            nowPlaying.add(song);
    }

    /**
     * Inserts at position+1, which List.add accepts up to the size: with three songs and position
     * 2 the song goes to index 3, the end. If position+1 exceeds the size the song is not added,
     * and an empty queue just gets it appended.
     */
    private void addToNext(Song song) {
        if(nowPlaying.size()>0){
            if(position+1<=nowPlaying.size())
            nowPlaying.add(position+1, song);
        }else{
            nowPlaying.add(song);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        player.release();
    }

    /**
     * Replaces the queue reference without persisting it; only the next writeNowPlaying saves it
     * to the file.
     */
    public void setList(ArrayList<Song> playlist){
        this.nowPlaying = playlist;
    }

    /**
     * Overwrites the playlist file with the whole current list, so after a successful write the
     * file matches the in-memory queue. Write errors are printed and otherwise ignored.
     */
    public  void writeNowPlaying(){
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Nav files");
        if(!f.exists()){
            f.mkdir();
        }
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(Constants.PLAYLIST_FILE_PATH));
            oos.writeObject(nowPlaying);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public  void syncNowPlaying(){
        File f = new File(Constants.PLAYLIST_FILE_PATH);
        if(f.exists()){
            //Read the file and store new entries
            ObjectInputStream ois;
            try {
                ois = openPlaylistStream(f);
                // Any failure, including a class rejected by the filtered stream, leaves
                // nowPlaying as it was.
                nowPlaying = (ArrayList<Song>)ois.readObject();
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Limits deserialization to ArrayList, Song and classes directly in java.lang. Any other class
     * name throws InvalidClassException before that class is resolved.
     */
    private ObjectInputStream openPlaylistStream(File f) throws IOException {
        return new ObjectInputStream(new FileInputStream(f)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // True only for names with no further dot after the java.lang. prefix:
                // java.lang.String passes, java.lang.reflect.Proxy does not.
                boolean langClass = name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0;
                if (!langClass && !name.equals(ArrayList.class.getName()) && !name.equals(Song.class.getName())) {
                    throw new InvalidClassException(name, "Unexpected class in playlist file");
                }
                return super.resolveClass(desc);
            }

            // Proxy descriptors are rejected outright, whatever interfaces they list.
            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in playlist file");
            }
        };
    }

    public void playSong(ArrayList<Song> list, int pos){
        // reset returns the player to its idle state, so setDataSource can be called again
        // whatever state it was in before.
        player.reset();

        if (list.size()>0 && pos<list.size()) {
            Song song = list.get(pos);
            long songId = song.getId();
            // Builds the content URI from the song's MediaStore id, so playback goes through the
            // media provider rather than the stored file path.
            Uri trackUri = ContentUris.withAppendedId(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    songId);
            try{
                player.setDataSource(getApplicationContext(), trackUri);
                // Preparation finishes in the background and then calls onPrepared, which starts
                // playback.
                player.prepareAsync();
            }
            catch(IOException e){
                Log.e("MUSIC SERVICE", "Error setting data source.");
            }
            System.out.println("Playsong called.");
            // Set even when setDataSource failed, because the catch above does not return.
            isPaused = false;
        }else{
            // When the position is out of range, nothing is prepared and the player stays reset.
            System.err.println("Now playing="+list.size()+" Pos="+pos);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false leaves the error unhandled, which makes MediaPlayer go on to call
        // onCompletion.
        return false;
    }

    public void initMusicPlayer(){
        // The partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // This service receives the prepare, error and completion callbacks that playSong relies
        // on.
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);

        System.out.println("Init music player called.");
    }
}

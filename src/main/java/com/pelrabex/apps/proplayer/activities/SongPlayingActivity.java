/*
 * Shows the current track full screen and drives MusicService only through startService intents
 * carrying a "command" extra: play, pause, seek, play_next_song and play_previous_song. Playback
 * state comes back in "com.pelrabex.STATUS" broadcasts. Their receiver moves the seek bar, time
 * labels and play/pause icon, and when the song id changes it redraws the title, album, art and
 * favourite heart. Favourites, the now-playing list and per-album picked art are each kept as a
 * serialized ArrayList in a file at a Constants path, and each file is read and rewritten whole.
 * Art comes from the picked list first, then the media store, then a default drawable, and a
 * blurred copy becomes the screen background. Banner and interstitial ads are loaded, and the
 * interstitial is shown on back press at most once every four minutes unless "ad_free" is set.
 */
package com.pelrabex.apps.proplayer.activities;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelrabex.apps.proplayer.CommonFunctions;
import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.CustomAlbumArt;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.adapters.RecyclerPlaylistAdapter;
import com.pelrabex.apps.proplayer.dialogs.VisualizerDialog;
import com.pelrabex.apps.proplayer.services.MusicService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class SongPlayingActivity extends AppCompatActivity {
    TextView albumView;
    TextView titleView;
    ImageView albumArtView;
    ImageButton playPauseButton, nextButton, preButton;
    SeekBar musicSeekBar;
    ImageView settingView;
    TextView totalTimeView;
    TextView timeElaspedView;
    RelativeLayout background;
    ImageView nowPlayingButton;
    ImageView playModeView;
    ImageView equalizerButtonView;
    ImageView visualizerViewPlaying;
    ImageView rew10sButton;
    ImageView ff10sButton;
    SharedPreferences prefs;
    RecyclerView playlistView;
    /**
     * Local view of playback, flipped at once by the play/pause button and overwritten from
     * "is_playing" on the first broadcast, on every song change and whenever is_playing changes.
     */
    boolean isPaused = false;
    boolean isServiceReceiverEnabled = false;
    Song currentSong;
    ArrayList<Song> nowPlaying;
    Song prevSong = null;
    /**
     * Stays 0 until the first status broadcast is handled, then is set to 10; it is only ever
     * compared against 0.
     */
    int temp = 0;
    /**
     * Last reported position in seconds (pos / 1000). It is multiplied by 1000 again for the
     * elapsed-time label while the user drags.
     */
    int lastPos = 0;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so setProgress calls made by
     * the receiver never send seek commands back to the service.
     */
    boolean isUserInput = false;
    boolean isFav = false;
    /**
     * The is_playing value the icon was last drawn for, so the receiver redraws the icon only when
     * that value changes.
     */
    boolean currState = false;
    long startTime, stopTime;
    ArrayList<Song> favList;
    ArrayList<CustomAlbumArt> customAlbumList;
    IntentFilter statusFilter, musicServiceFilter;
    BroadcastReceiver statusReceiver;
    ImageView favCheckView;
    InterstitialAd interstitialAd;
    private FirebaseAnalytics analytics;
    Bundle logs;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the framework throws when
        // content already exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.song_playing_layout);
        analytics = FirebaseAnalytics.getInstance(this);
        startTime = System.currentTimeMillis();
        // Loads customAlbumList before any setAlbumArtFromId call below, so a picked image applies
        // on the first draw.
        getCustomAlbumArt();
        nowPlaying = new ArrayList<>();
        titleView = (TextView) findViewById(R.id.titleView);
        albumView = (TextView) findViewById(R.id.albumView);
        playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
        nextButton = (ImageButton) findViewById(R.id.nextButton);
        preButton = (ImageButton) findViewById(R.id.preButton);
        albumArtView = (ImageView) findViewById(R.id.albumArtImageView);
        musicSeekBar = (SeekBar) findViewById(R.id.musicSeekbar);
        totalTimeView = (TextView) findViewById(R.id.totalTimeView);
        timeElaspedView = (TextView) findViewById(R.id.timeElaspedView);
        background = (RelativeLayout) findViewById(R.id.songPlayingLayout);
        nowPlayingButton = (ImageView) findViewById(R.id.nowPlayingButton);
        favCheckView = (ImageView) findViewById(R.id.favCheckView);
        playModeView = (ImageView) findViewById(R.id.playModeView);
        equalizerButtonView = (ImageView) findViewById(R.id.equalizerButtonView);
        visualizerViewPlaying = (ImageView) findViewById(R.id.visualizerViewPlaying);
        rew10sButton = (ImageView) findViewById(R.id.rew10sButton);
        ff10sButton = (ImageView) findViewById(R.id.ff10sButton);
        playlistView = (RecyclerView) findViewById(R.id.playing_activity_playlist_recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(SongPlayingActivity.this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(llm);
        visualizerViewPlaying.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VisualizerDialog d = new VisualizerDialog(SongPlayingActivity.this);
                d.show();
            }
        });
        settingView = (ImageView) findViewById(R.id.settingsView);
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SongPlayingActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
        favList = new ArrayList<>();

        equalizerButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SongPlayingActivity.this, EqualizerActivity.class);
                startActivity(intent);
                SongPlayingActivity.this.overridePendingTransition(R.anim.zoom_in_new, R.anim.zoom_out);
            }
        });
        favCheckView.setAnimation(android.view.animation.AnimationUtils.loadAnimation(SongPlayingActivity.this, R.anim.expand));
        favCheckView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectInputStream ois;
                // Un-favouriting reads the whole file (or starts empty), drops entries whose id
                // matches the current song, and writes the list back. The heart is cleared even if
                // the file step threw.
                if (isFav) {
                    ArrayList<Song> favs;
                    try {
                        if ((new File(Constants.FAVORITES_PATH)).exists()) {
                            ois = new ObjectInputStream(new FileInputStream(Constants.FAVORITES_PATH));
                            favs = (ArrayList<Song>) ois.readObject();
                            ois.close();
                        } else {
                            favs = new ArrayList<>();
                        }
                        for (int i = 0; i < favs.size(); i++) {
                            if (favs.get(i).getId() == currentSong.getId()) {
                                favs.remove(i);
                            }
                        }
                        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(Constants.FAVORITES_PATH));
                        oos.writeObject(favs);
                        oos.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    isFav = false;
                    favCheckView.animate();
                    favCheckView.setImageResource(R.drawable.heart_unchecked);
                } else {
                    ArrayList<Song> favs;
                    try {
                        if ((new File(Constants.FAVORITES_PATH)).exists()) {
                            ois = new ObjectInputStream(new FileInputStream(Constants.FAVORITES_PATH));
                            favs = (ArrayList<Song>) ois.readObject();
                            ois.close();
                        } else {
                            favs = new ArrayList<>();
                        }
                        // A duplicate id returns from onClick early, which leaves isFav, the icon
                        // and favList as they were.
                        for (Song s : favs) {
                            if (s.getId() == currentSong.getId()) {
                                return;
                            }
                        }
                        favs.add(currentSong);
                        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(Constants.FAVORITES_PATH));
                        oos.writeObject(favs);
                        oos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    isFav = true;

                    favCheckView.setImageResource(R.drawable.heart_checked);
                }
                // Reloads favList from the file just written, so later song-change checks in the
                // receiver see this click.
                syncFavList();
            }
        });
        prefs = getSharedPreferences("pro_prefs", MODE_PRIVATE);
        // Launchers pass the song under "song_object"; the value is null when the activity is
        // opened without one.
        currentSong = (Song) getIntent().getSerializableExtra("song_object");
        // nowPlaying starts as an empty list, and it is replaced only if the playlist file exists
        // and deserializes.
        syncNowPlaying();
        if (nowPlaying != null) {
            playlistView.setAdapter(new RecyclerPlaylistAdapter(this, nowPlaying));
        }
        if (currentSong == null) {
            // With no song passed, falls back to the saved "playlist_position" when it is in
            // range. For example, position 3 with 5 songs selects index 3, while position 5 leaves
            // currentSong null.
            if (nowPlaying.size() > 0 && prefs.getInt("playlist_position", 0) < nowPlaying.size()) {
                currentSong = nowPlaying.get(prefs.getInt("playlist_position", 0));
                if (playlistView != null) {
                    playlistView.scrollToPosition(prefs.getInt("playlist_position", 0));
                }
                titleView.setText(currentSong.getTitle());
                albumView.setText(currentSong.getAlbum());

            }
        }




        // play_mode is 0, 1 or 2. At startup any value other than 0 or 1 is drawn as 2.
        int playMode = prefs.getInt("play_mode", 0);
        if (playMode == 0) {
            playModeView.setImageResource(R.drawable.proceed);
        } else if (playMode == 1) {
            playModeView.setImageResource(R.drawable.repeat_new);
        } else {
            playModeView.setImageResource(R.drawable.repeat_single);
        }
        playModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int playMode = prefs.getInt("play_mode", 0);
                // Each click cycles 0 → 1 → 2 → 0. commit() writes synchronously, so the service
                // reads the new mode at once.
                if (playMode == 0) {
                    prefs.edit().putInt("play_mode", 1).commit();
                    playModeView.setImageResource(R.drawable.repeat_new);
                } else if (playMode == 1) {
                    prefs.edit().putInt("play_mode", 2).commit();
                    playModeView.setImageResource(R.drawable.repeat_single);
                } else {
                    prefs.edit().putInt("play_mode", 0).commit();
                    playModeView.setImageResource(R.drawable.proceed);
                }
            }
        });
        // Loads favourites so the heart starts checked when the current song's id is in the file.
        syncFavList();
        if (favList != null && currentSong != null) {
            for (Song s : favList) {
                if (s.getId() == currentSong.getId()) {
                    isFav = true;
                    favCheckView.animate();
                    favCheckView.setImageResource(R.drawable.heart_checked);
                }
            }
        }
        titleView.setMaxLines(1);
        if (isPaused) {
        }

        if (currentSong != null) {
            setAlbumArtFromId(currentSong.getAlbumId());
        }

        // Catches a null song or a non-numeric duration, which leaves the total-time label as the
        // layout set it.
        try {
            totalTimeView.setText("" + CommonFunctions.getLength(Long.parseLong(currentSong.getDuration())));
        } catch (NumberFormatException e) {
        } catch (NullPointerException e) {
        }
        timeElaspedView.setText("0");
        nowPlayingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SongPlayingActivity.this, PlayListActivity.class);
                startActivity(intent);
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MusicService.class);
                // The icon and isPaused change before the service confirms. Later broadcasts
                // redraw the icon and set isPaused only when is_playing differs from currState.
                if (!isPaused) {
                    intent.putExtra("command", "pause");
                    isPaused = true;
                    playPauseButton.setImageResource(R.drawable.play);

                } else {
                    intent.putExtra("command", "play");
                    isPaused = false;
                    playPauseButton.setImageResource(R.drawable.pause);

                }


                startService(intent);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MusicService.class);
                intent.putExtra("command", "play_next_song");
                startService(intent);
            }
        });
        preButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MusicService.class);
                intent.putExtra("command", "play_previous_song");
                startService(intent);
            }
        });

        albumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SongPlayingActivity.this, SongsOfAlbumActivity.class);
                intent.putExtra("album_name", currentSong.getAlbum());

                startActivity(intent);
                SongPlayingActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            }
        });

        albumArtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked image comes back in onActivityResult; request code 0 is not checked
                // there.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
            }
        });
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isUserInput) {
                    Intent intent = new Intent(getApplicationContext(), MusicService.class);
                    intent.putExtra("command", "seek");
                    intent.putExtra("progress", seekBar.getProgress());
                    startService(intent);
                    // The label uses lastPos from the last broadcast, not the new progress, so it
                    // lags until the next status broadcast.
                    timeElaspedView.setText("" + CommonFunctions.getLength(lastPos * 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                timeElaspedView.setText("" + CommonFunctions.getLength(lastPos * 1000));
                isUserInput = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clearing the flag first stops receiver-driven progress changes from sending
                // seeks; the release position is sent as a final seek.
                isUserInput = false;
                Intent intent = new Intent(getApplicationContext(), MusicService.class);
                intent.putExtra("command", "seek");
                intent.putExtra("progress", seekBar.getProgress());
                startService(intent);
            }
        });
        statusFilter = new IntentFilter("com.pelrabex.STATUS");

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Positions arrive in milliseconds and the seek bar works in seconds. For example,
                // duration "215000" gives max 215, and pos 61500 gives progress 61 and lastPos 61.
                int pos = intent.getIntExtra("current_position", lastPos);

                currentSong = (Song) intent.getSerializableExtra("song_object");
                try {
                    musicSeekBar.setMax(Integer.parseInt(currentSong.getDuration()) / 1000);
                    totalTimeView.setText("" + CommonFunctions.getLength(Integer.parseInt(currentSong.getDuration())));
                } catch (NumberFormatException e) {
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                timeElaspedView.setText("" + CommonFunctions.getLength(pos));
                // A position of -1 leaves the seek bar where it is and shows the play icon.
                // Integer division then makes lastPos 0, since -1 / 1000 is 0.
                if (pos != -1) {
                    musicSeekBar.setProgress(pos / 1000);
                } else {
                    playPauseButton.setImageResource(R.drawable.play);
                }

                lastPos = pos / 1000;
                boolean playingState = intent.getBooleanExtra("is_playing", false);
                if (playingState) {
                    if (!currState) {
                        currState = true;
                        isPaused = false;
                        playPauseButton.setImageResource(R.drawable.pause);
                    }
                } else {
                    if (currState) {
                        currState = false;
                        isPaused = true;
                        playPauseButton.setImageResource(R.drawable.play);
                    }
                }

                // First status broadcast: fill the whole screen once
                if (temp == 0) {
                    prevSong = currentSong;
                    // Setting temp non-zero makes this block run once, and setting prevSong first
                    // stops the song-change block below from running on the same broadcast.
                    temp = 10;
                    titleView.setText(currentSong.getTitle());
                    albumView.setText(currentSong.getAlbum());
                    setAlbumArtFromId(currentSong.getAlbumId());
                    isPaused = !intent.getBooleanExtra("is_playing", false);
                    if (isPaused) {
                        playPauseButton.setImageResource(R.drawable.play);
                    } else {
                        playPauseButton.setImageResource(R.drawable.pause);
                    }
                    // Looks the current song up in the media store and redraws its art from that
                    // row's album id, so the art may be drawn twice here.
                    getAllSongs();
                }


                // A song change is detected by id. The heart is reset to unchecked and then
                // re-checked against the favList loaded by the last syncFavList.
                if (prevSong.getId() != currentSong.getId()) {
                    isFav = false;
                    favCheckView.animate();
                    favCheckView.setImageResource(R.drawable.heart_unchecked);
                    prevSong = currentSong;
                    titleView.setText(currentSong.getTitle());
                    albumView.setText(currentSong.getAlbum());
                    try {
                        totalTimeView.setText(CommonFunctions.getLength(Integer.parseInt(currentSong.getDuration())));
                    } catch (NumberFormatException e){}
                    setAlbumArtFromId(currentSong.getAlbumId());
                    isPaused = !intent.getBooleanExtra("is_playing", false);
                    if (isPaused) {
                        playPauseButton.setImageResource(R.drawable.play);
                    } else {
                        playPauseButton.setImageResource(R.drawable.pause);
                    }

                    for (Song s : favList) {
                        if (s.getId() == currentSong.getId()) {
                            isFav = true;
                            favCheckView.animate();
                            favCheckView.setImageResource(R.drawable.heart_checked);

                        }
                    }
                    getAllSongs();
                }
            }
        };
        // Registered here and unregistered only in onDestroy, so updates keep arriving while the
        // activity is stopped but still alive.
        registerReceiver(statusReceiver, statusFilter);
        musicServiceFilter = new IntentFilter("com.pelrabex.SERVICE_STATUS");
        AdView adView = (AdView) findViewById(R.id.bannerHome);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        adView.loadAd(adRequest);
        // The banner starts hidden, and the listener shows it once loaded only when "ad_free" is
        // false.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if(!prefs.getBoolean("ad_free", false)){
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });

        ff10sButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MusicService.class);
                intent.putExtra("command", "seek");
                // Units are seek-bar seconds. With progress 200 and max 215, 210 is sent; with
                // progress 206, 216 is not below 215, so nothing is sent and there is no clamping
                // to the end.
                if (musicSeekBar.getProgress()+10 < musicSeekBar.getMax()) {
                    intent.putExtra("progress", musicSeekBar.getProgress() + 10);
                    startService(intent);
                }
            }
        });

        rew10sButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MusicService.class);
                intent.putExtra("command", "seek");
                // With progress 10, 0 is not greater than 0, so nothing is sent; the rewind is
                // skipped rather than clamped to 0.
                if (musicSeekBar.getProgress()-10 > 0) {
                    intent.putExtra("progress", musicSeekBar.getProgress() - 10);
                    startService(intent);
                }
            }
        });

        initInterstitial();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the playlist file so edits made in PlayListActivity show up. An empty list
        // closes this screen.
        syncNowPlaying();
        if (nowPlaying != null) {
            if(nowPlaying.size() <= 0){
                finish();
            }

            playlistView.setAdapter(new RecyclerPlaylistAdapter(this, nowPlaying));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isServiceReceiverEnabled) {
        }

    }

    /**
     * Tries art in this order: an entry in customAlbumList, then the media store albumart row for
     * the id, then default_art. Each success sets both the image and the blurred background.
     */
    public void setAlbumArtFromId(long artFromId) {
        Bitmap bitmap = null;
        Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");

        Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, artFromId);
        // Art picked by the user for this album wins over the media store art
        if (customAlbumList != null) {
            for (CustomAlbumArt csa : customAlbumList) {
                // The first entry with a matching id decides. If its file is missing, break falls
                // through to the media store. If decoding throws, the method returns and the views
                // keep their previous art.
                if (csa.albumId == artFromId) {
                    File artFile = new File(csa.artPath);
                    if (artFile.exists()) {
                        try {
                            bitmap = android.graphics.Bitmap.createScaledBitmap(BitmapFactory.decodeFile(csa.artPath), 256, 256, false);
                            albumArtView.setImageBitmap(bitmap);
                            background.setBackground(new BitmapDrawable(blur(getApplicationContext(), bitmap)));
                            return;
                        } catch (Exception e) {
                            return;
                        }


                    }
                    break;
                }
            }
        }
        try {
            // The album id is appended to the albumart content URI, and the media store resolves
            // it to an image. A missing row throws and is handled below.
            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), albumArtUri);

            bitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, 256, 256, false);
            albumArtView.setImageBitmap(bitmap);
            background.setBackground(new BitmapDrawable(blur(getApplicationContext(), bitmap)));
        } catch (Exception e) {
            // Default art is used only when getBitmap itself failed. If scaling or blurring threw
            // after a bitmap loaded, the views keep what they had.
            if (bitmap == null) {
                albumArtView.setImageResource(R.drawable.default_art);
                background.setBackground(new BitmapDrawable(blur(getApplicationContext(), BitmapFactory.decodeResource(getResources(), R.drawable.default_art))));
            }
        }
    }

    /**
     * Shrinks the image to 10% and blurs that small copy with radius 7.5, so the blur looks much
     * wider once the background stretches it. For example, 256x256 becomes 26x26, since 25.6
     * rounds to 26. Below API 17 the shrunken copy is returned without blur.
     */
    public static Bitmap blur(Context context, Bitmap image) {
        int width = Math.round(image.getWidth() * 0.1f);
        int height = Math.round(image.getHeight() * 0.1f);

        Bitmap inputBitmap = android.graphics.Bitmap.createScaledBitmap(image, width, height, false);
        // The intrinsic writes into a separate output allocation, so the output starts as a copy
        // of the input bitmap.
        Bitmap outputBitmap = android.graphics.Bitmap.createBitmap(inputBitmap);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            RenderScript rs = RenderScript.create(context);
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
            Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
            theIntrinsic.setRadius(7.5f);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(outputBitmap);
            rs.destroy();
        }
        return outputBitmap;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }

        System.gc();
    }

    /**
     * Scans all external audio rows and stops at the first one whose _ID equals the current song's
     * id and whose album is non-null, then redraws the art from that row's ALBUM_ID. With no
     * match, nothing changes. The cursor is closed on both paths.
     */
    public void getAllSongs() {
        ContentResolver songResolver = getContentResolver();
        Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = songResolver.query(songUri, null, null, null, null);

        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int albumColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            // getColumnIndexOrThrow throws when the column is absent, whereas getColumnIndex
            // returns -1.
            int albumArtColoumn = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            do {
                String album = musicCursor.getString(albumColoumn);
                long id = musicCursor.getLong(idColoumn);
                long albumId = musicCursor.getLong(albumArtColoumn);
                if (album != null && id == currentSong.getId()) {
                    setAlbumArtFromId(albumId);
                    break;
                }


            }
            while (musicCursor.moveToNext());
        }
        if (musicCursor != null) {
            musicCursor.close();
        }

    }

    /**
     * On a missing file or a failed read, nowPlaying keeps its previous value.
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

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity. The exit transition and the interstitial
        // check run after it.
        super.onBackPressed();
        SongPlayingActivity.this.overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        showInterstitialAd();
    }

    /**
     * If the favourites file is missing or unreadable, favList keeps its previous value; onCreate
     * starts it as an empty list.
     */
    public void syncFavList() {
        try {
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(Constants.FAVORITES_PATH));
            favList = (ArrayList<Song>) ois.readObject();
            ois.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void getCustomAlbumArt() {
        File f = new File(Constants.CUSTOM_ALBUM_ART_PATH);
        // Creates an empty file when none exists. Reading an empty file later makes the
        // ObjectInputStream constructor throw an EOFException, so customAlbumList stays null until
        // an image is picked.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Uri uri = data.getData();
            String path = getPath(uri);
            // The limit is 120 * 1024 = 122880 bytes. A null path gives size 0, which passes the
            // check, but no entry is added.
            long size = path != null ? new File(path).length() : 0;
            if (size > 120 * 1024) {
                Toast.makeText(SongPlayingActivity.this, "Image is very large. Please choose a smaller image.", Toast.LENGTH_SHORT).show();
            } else {

                if (customAlbumList == null) {
                    customAlbumList = new ArrayList<>();
                }
                if (currentSong != null && path != null) {

                    // Drops any earlier entry for the current album, then appends the new path.
                    // The list is rewritten whole even when nothing was added.
                    for (int i = 0; i < customAlbumList.size(); i++) {
                        if (customAlbumList.get(i).albumId == currentSong.getAlbumId()) {
                            customAlbumList.remove(i);
                        }
                    }
                    customAlbumList.add(new CustomAlbumArt(currentSong.getAlbumId(), path));
                    setAlbumArtFromId(currentSong.getAlbumId());
                }

                for (CustomAlbumArt csa : customAlbumList) {

                }
                writeCustomAlbumArts(customAlbumList);
            }

        }

    }

    public String getPath(Uri uri) {
        String path = null;
        if (uri != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            // managedQuery ties the cursor to the activity lifecycle, so it is not closed here.
            // When the query returns null, the URI's own path is used instead.
            Cursor cursor = managedQuery(uri, projection, null, null, null);

            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            } else {
                path = uri.getPath();
            }
        }
        return path;

    }

    public void writeCustomAlbumArts(ArrayList<CustomAlbumArt> arts) {
        try {
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(Constants.CUSTOM_ALBUM_ART_PATH));
            oos.writeObject(arts);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void initInterstitial() {
        // Loaded once in onCreate and shown only later, from onBackPressed.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("" + getString(R.string.interstitial_ad_id));
        AdRequest request = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(request);
    }

    private void showInterstitialAd() {
        SharedPreferences pref = getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
        // Milliseconds since the last shown interstitial; the stored default of 0 makes the first
        // check pass. For example, a showing 3 minutes ago gives 180000, which is less than
        // 240000, so nothing is shown.
        long sinceLastInterstitial = (System.currentTimeMillis() - pref.getLong("prev_interstitial_time", 0));
        if (sinceLastInterstitial < 4 * 60 * 1000) {
            return;
        }
        if (!pref.getBoolean("ad_free", false) && interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                // The time is stored only when the ad is actually shown, so an ad that has not
                // loaded does not start the cooldown.
                pref.edit().putLong("prev_interstitial_time", System.currentTimeMillis()).commit();
            }
        }
    }
}

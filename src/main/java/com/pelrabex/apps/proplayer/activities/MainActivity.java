/*
 * Runs a music player's home screen. After the storage permission is granted, it loads every audio
 * entry from the media store on a worker thread. It then fills the song, artist, album, genre and
 * playlist counters and a horizontal list of the newest twenty songs. Spoken commands come back
 * through onActivityResult into getResponse, which scores library songs against the words and
 * sends the matches to MusicService. Worker threads sync a user id, referral code and ad-free
 * state with a share server into the "pro_prefs" preferences, and post view changes to the shared
 * handler.
 */
package com.pelrabex.apps.proplayer.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.adapters.LatestAddedAdapter;
import com.pelrabex.apps.proplayer.dialogs.CustomMenuDialog;
import com.pelrabex.apps.proplayer.dialogs.GeneralDialog;
import com.pelrabex.apps.proplayer.dialogs.HappinessDialog;
import com.pelrabex.apps.proplayer.dialogs.MyShuffleDialog;
import com.pelrabex.apps.proplayer.dialogs.SuggestFeatureDialog;
import com.pelrabex.apps.proplayer.dialogs.TimerDialog;
import com.pelrabex.apps.proplayer.dialogs.UpdateDialog;
import com.pelrabex.apps.proplayer.fragments.SongPlayingFragment;
import com.pelrabex.apps.proplayer.services.MusicService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Work is split between onCreate, the permission callback (song loading) and onResume (theme,
 * playlist count and player bar). Fields such as the song lists and counters are filled on worker
 * threads. Views changed from those threads are reached through runnables posted to handler.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Banner requested in onCreate and kept hidden until an ad has loaded while ad_free is false.
     */
    private AdView adView;
    RelativeLayout background;
    ImageView searchButton;

    /**
     * Checked together with isRegistered in onDestroy; unregisterReceiver is reached only when
     * both say a receiver is present.
     */
    BroadcastReceiver receiver;
    boolean isRegistered = false;
    boolean listenToPageSelection = false;

    /**
     * allSongs receives the full library once getAllSongs has read every row. searchSongs holds
     * the same songs as separate objects and is the list getResponse scans for voice matches.
     */
    ArrayList<Song> allSongs, searchSongs;
    /**
     * songCount counts every media-store row read, with or without an album. playlistCount is
     * recomputed by getCustomLists and decides in initSongPlayingFragment whether the player bar
     * appears.
     */
    int songCount = 0,playlistCount=0;
    /**
     * One entry per song, duplicates included; getAllSongs turns them into sets only to count
     * distinct names.
     */
    ArrayList<String> albums, artists;
    /**
     * Created while the activity is built on the main thread, so runnables posted here from worker
     * threads run on the UI thread.
     */
    Handler handler = new Handler();
    RecyclerView latestAddedRecycler;
    /**
     * latestAdded first collects every song and is then cut to the newest twenty. nowPlaying is
     * the list read back and pruned by syncNowPlaying.
     */
    ArrayList<Song> latestAdded, nowPlaying;
    LatestAddedAdapter latestAddedAdapter;
    TextView latestAddedTextView,voiceCommandView,shareTextView;
    Animation slideInRight;
    Button themeButton;
    RelativeLayout allSongsLayoutHome, artistsRelativeLayout, customBarLayout;
    RelativeLayout albumsRelativeLayout, foldersReletiveLayout, playlistsRelativeLayout;
    TextView countView, artistCountView, albumCountView,genresCountView, playlistCountView;
    TextView titleView;
    /**
     * Shared "pro_prefs" store read on both the main thread and worker threads. Keys written in
     * this class include theme_drawables, ad_free, used, user_id, rcode, toast_shown,
     * share_init_time, suggestion and is_shared.
     */
    SharedPreferences prefs;
    ImageView shuffleView;

    /**
     * First artist whose name contains neither "unknown" nor ".com". It is used in the voice hint
     * and stays null when no song qualifies.
     */
    String selectedArtist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws when
        // the feature is added after content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Request code 0 is matched in onRequestPermissionsResult, and only that callback reads
        // the media store; nothing here waits for the answer.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS, Manifest.permission.RECORD_AUDIO}, 0);

        setContentView(R.layout.activity_main_grid);
        prefs = getSharedPreferences("pro_prefs", MODE_PRIVATE);

        chechCustomPlaylistFolder();
        titleView = (TextView) findViewById(R.id.appTitleView);
        latestAddedRecycler = (RecyclerView) findViewById(R.id.latestAddedRecycler);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        latestAddedRecycler.setLayoutManager(llm);
        latestAdded = new ArrayList<>();
        allSongs = new ArrayList<>();
        searchSongs = new ArrayList<>();
        latestAddedTextView = (TextView) findViewById(R.id.latestAddedTextView);
        // Toggles the latest-added strip between VISIBLE and INVISIBLE with a fade out or slide
        // in; a GONE state matches neither branch and is left unchanged.
        latestAddedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (latestAddedRecycler.getVisibility() == View.VISIBLE) {
                    latestAddedRecycler.setVisibility(View.INVISIBLE);

                    Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_delayed);
                    latestAddedRecycler.setAnimation(fadeOut);
                } else if (latestAddedRecycler.getVisibility() == View.INVISIBLE) {
                    latestAddedRecycler.setVisibility(View.VISIBLE);
                    slideInRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right_delayed);
                    latestAddedRecycler.setAnimation(slideInRight);
                }
            }
        });
        // mkdir makes one directory level and its result is ignored, so the folder stays absent if
        // its parent does not exist.
        File f = new File(Constants.PLAYLISTS_PATH);
        if (!f.exists()) {
            f.mkdir();
        }
        File customPlaylistsDir = new File(Constants.CUSTOM_PLAYLISTS_PATH);
        if (!customPlaylistsDir.exists()) {
            customPlaylistsDir.mkdir();
        }
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        themeButton = (Button) findViewById(R.id.themeButton);
        background = (RelativeLayout) findViewById(R.id.main_activity_base);
        searchButton = (ImageView) findViewById(R.id.searchButton);
        customBarLayout = (RelativeLayout) findViewById(R.id.customBarLayout);
        voiceCommandView = (TextView) findViewById(R.id.voiceCommandView);
        shareTextView = (TextView) findViewById(R.id.shareTextView);
        // The stored background is used only if it appears in Constants.drawables; otherwise the
        // last pass applies and saves the first entry. Example: with three drawables and an
        // unknown stored id, passes 0 and 1 do nothing and pass 2 sets drawables[0]. An empty
        // array sets no background.
        int bg = prefs.getInt("theme_drawables", R.drawable.gradient_2);
        for(int i=0;i<Constants.drawables.length;i++){
            if(bg == Constants.drawables[i]){
                background.setBackgroundResource(bg);
                break;
            }
            else if(i==Constants.drawables.length-1){
                background.setBackgroundResource(Constants.drawables[0]);
                prefs.edit().putInt("theme_drawables", Constants.drawables[0]).apply();
            }
        }
        countView = (TextView) findViewById(R.id.countView);
        artistCountView = (TextView) findViewById(R.id.artistsCountView);
        albumCountView = (TextView) findViewById(R.id.albumsCountView);
        genresCountView = (TextView) findViewById(R.id.genresCountView);
        albums = new ArrayList<>();
        artists = new ArrayList<>();
        allSongsLayoutHome = (RelativeLayout) findViewById(R.id.allSongsLayoutHome);
        playlistCountView = (TextView) findViewById(R.id.playlistsCountView);
        artistsRelativeLayout = (RelativeLayout) findViewById(R.id.artistsRelativeLayout);
        albumsRelativeLayout = (RelativeLayout) findViewById(R.id.albumsRelativeLayout);
        foldersReletiveLayout = (RelativeLayout) findViewById(R.id.foldersRelativeLayout);
        playlistsRelativeLayout = (RelativeLayout) findViewById(R.id.playlistsRelativeLayout);
        shuffleView = (ImageView) findViewById(R.id.shuffleView);
        shuffleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyShuffleDialog d = new MyShuffleDialog(MainActivity.this);
                d.show();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptSpeech();
            }
        });
        // "used" equal to 1 is written by the server sync below; once stored, the share offer
        // stays hidden on later launches.
        if(prefs.getInt("used", 0) == 1){
            shareTextView.setVisibility(View.GONE);
        }
        shareTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRemoveAdDialog();
            }
        });
        // Asks the media scanner to index external storage so new files can show up in
        // getAllSongs. Releases before KitKat get a media-mounted broadcast for the same effect.
        boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (isKitKat) {
            MediaScannerConnection.scanFile(this,
                    new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()},
                    new String[]{"mp3/*"}, null);
        } else {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
        allSongsLayoutHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, AllSongsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        artistsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ArtistActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        albumsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, AlbumsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        foldersReletiveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, GenresActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        playlistsRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, AllPLaylistsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        themeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomMenuDialog d = new CustomMenuDialog(new ContextThemeWrapper(MainActivity.this,R.style.MyDialogStyle));
                d.setActivity(MainActivity.this);
                d.show();
            }
        });
        // Must run before initSongPlayingFragment, which reads playlistCount to decide whether to
        // show the player bar.
        getCustomLists();

        initSongPlayingFragment();
        // 86400000 ms is one day, so the window is 14 days from "init_time". With no stored
        // init_time the default 0 makes the difference the whole current clock value. That is far
        // past the window, so ad_free becomes false and the server is told through set_used.
        if (System.currentTimeMillis() - prefs.getLong("init_time", 0) < 86400000L * 14) {
            prefs.edit().putBoolean("ad_free", true).commit();
        } else {
            prefs.edit().putBoolean("ad_free", false).commit();
            // Fire-and-forget request: the returned document is not read, and IO errors are only
            // printed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Document d = Jsoup.connect(Constants.BASE_SHARE_URL + "/music_player/set_used.php?id="+prefs.getInt("user_id", -1)).get();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        // Reads the value committed just above, so the share offer disappears during the 14-day
        // window.
        if (prefs.getBoolean("ad_free", false)) {
            shareTextView.setVisibility(View.GONE);
        }
        // The ad is requested at once but hidden. The listener checks ad_free when the ad arrives,
        // so a value changed meanwhile by the server thread decides visibility.
        adView = (AdView) findViewById(R.id.bannerHome);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("FF0703B2696AB3B2BDA61DA6D00B44EA").build();
        adView.loadAd(adRequest);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (!prefs.getBoolean("ad_free", false)) {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });
        // The cache folder gets a .nomedia marker, which tells the Android media scanner to skip
        // it so cached art does not appear as user pictures.
        File cacheFile = new File(Constants.ART_IMAGES_CACHE_PATH);
        if(!cacheFile.exists()){
            cacheFile.mkdir();
        }
        File noMediaFile = new File(Constants.ART_IMAGES_CACHE_PATH+"/.nomedia");
        if(!noMediaFile.exists()){
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setupDropMenu();
        // Server sync on a worker thread. Without a stored user_id (-1) it first asks for a new id
        // and then fetches data. With an id it only fetches data and updates the used and ad_free
        // state.
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (prefs.getInt("user_id", -1) == -1) {
                    try {
                        // The reply text must parse to a non-zero integer to be stored. A
                        // non-numeric reply is printed and user_id stays -1, so the data request
                        // below is sent with -1.
                        final Document d = Jsoup.connect(Constants.BASE_SHARE_URL+"/music_player/create_user.php").get();
                        try {
                            if (Integer.parseInt(d.text()) != 0) {
                                prefs.edit().putInt("user_id", Integer.parseInt(d.text())).commit();
                            }
                        }
                        catch(NumberFormatException nfe){
                            nfe.printStackTrace();
                        }
                    } catch (final IOException e) {
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, e.getMessage()+"", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    try {
                        final Document d = Jsoup.connect(Constants.BASE_SHARE_URL+"/music_player/get_data.php?id="+prefs.getInt("user_id", -1)).get();
                        // The reply is "id;rcode;redirections;used". Example: "12;K7;5;0" gives id
                        // 12, rcode "K7", redirections 5, used 0; in this branch only rcode is
                        // kept.
                        String[] data = d.text().split(";");
                        int id = Integer.parseInt(data[0]);
                        String rcode = data[1];
                        int redirections = Integer.parseInt(data[2]);
                        int used = Integer.parseInt(data[3]);
                        prefs.edit().putString("rcode", rcode).commit();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    // Every number is parsed before rcode is committed. A reply such as
                    // "12;K7;x;0" fails at the third field, so nothing from it is stored.
                    try {
                        final Document d = Jsoup.connect(Constants.BASE_SHARE_URL+"/music_player/get_data.php?id="+prefs.getInt("user_id", -1)).get();
                        String[] data = d.text().split(";");
                        int id = Integer.parseInt(data[0]);
                        String rcode = data[1];
                        int redirections = Integer.parseInt(data[2]);
                        int used = Integer.parseInt(data[3]);
                        prefs.edit().putString("rcode", rcode).commit();
                        // used 1 clears ad_free and hides the share offer regardless of
                        // redirections.
                        if(used == 1){
                            prefs.edit().putInt("used",1).commit();
                            prefs.edit().putBoolean("ad_free", false).commit();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    shareTextView.setVisibility(View.GONE);
                                }
                            });
                        }
                        else{
                            if(used == 0){
                                prefs.edit().putInt("used",0).commit();
                            }
                            // Four or more redirections grant ad_free. Example: redirections 4
                            // with ad_free and toast_shown both false posts the toast once,
                            // records share_init_time and sets toast_shown. Later launches with
                            // the same reply only hide the offer and set ad_free again.
                            if(redirections >= 4) {
                                if(!prefs.getBoolean("ad_free", false) && !prefs.getBoolean("toast_shown", false)) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            prefs.edit().putLong("share_init_time", System.currentTimeMillis()).commit();
                                            Toast.makeText(MainActivity.this, "AD FREE for 14 days.", Toast.LENGTH_LONG).show();
                                            prefs.edit().putBoolean("toast_shown", true).commit();
                                            shareTextView.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        shareTextView.setVisibility(View.GONE);
                                    }
                                });
                                prefs.edit().putBoolean("ad_free", true).commit();
                            }
                            else{
                                // Fewer than four redirections clear ad_free, undoing a true value
                                // set by the 14-day check earlier in onCreate.
                                prefs.edit().putBoolean("ad_free", false).commit();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    catch(NumberFormatException nfe){
                        nfe.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Inflates the drop-down menu once, places it at the theme button's x and a fixed y of 100 px
     * inside the background, and leaves it GONE. Its five icons open theme selection, settings,
     * the sleep timer, a share sheet and exit. The method then starts the update check.
     */
    private void setupDropMenu() {
        LayoutInflater inflater = (LayoutInflater)MainActivity.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dropMenuLayout = inflater.inflate(R.layout.drop_menu_layout,
                null, false);
        final ImageView themeItem = (ImageView) dropMenuLayout.findViewById(R.id.themeButton);
        themeItem.setImageResource(R.drawable.shirt);
        final ImageView settingsItem = (ImageView) dropMenuLayout.findViewById(R.id.settingsButton);
        settingsItem.setImageResource(R.drawable.icn_settings_player);
        final ImageView sleepItem = (ImageView) dropMenuLayout.findViewById(R.id.sleepButton);
        sleepItem.setImageResource(R.drawable.sleep);
        final ImageView shareItem = (ImageView) dropMenuLayout.findViewById(R.id.shareButton);
        shareItem.setImageResource(R.drawable.share);
        final ImageView exitItem = (ImageView) dropMenuLayout.findViewById(R.id.exitButton);
        exitItem.setImageResource(R.drawable.exit);


        dropMenuLayout.setX(themeButton.getX());
        dropMenuLayout.setY(100);
        background.addView(dropMenuLayout);
        dropMenuLayout.setAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.drop_down_menu_in));
        dropMenuLayout.setVisibility(View.GONE);
        themeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ThemeSelectorActivity.class);
                startActivity(intent);
            }
        });
        settingsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
        sleepItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimerDialog d = new TimerDialog(MainActivity.this);
                d.show();
            }
        });
        // Plain-text ACTION_SEND lets the user pick any app that accepts text; this link carries
        // no referral code, unlike showShareDialog.
        shareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi. I just discovered an awesome Music Player App." +
                        " Just try it. Its beautiful. Link: https://play.google.com/store/apps/details?id=com.pelrabex.apps.proplayer");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
        exitItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends MusicService the "stop_service" command before finishing, so playback is
                // asked to stop as well as the screen closing.
                Intent intent = new Intent(MainActivity.this, MusicService.class);
                intent.putExtra("command", "stop_service");
                startService(intent);
                finish();
            }
        });
        // Update check on a worker thread. The remote text is parsed as an integer and compared
        // with this package's versionCode. Network, lookup and parse failures are printed and
        // ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Document d = Jsoup.connect("http://updates.example/app/proplayer.version").get();
                    // Only a strictly larger number shows UpdateDialog: remote "42" against
                    // versionCode 41 shows it, "41" does not.
                    if(Integer.parseInt(d.text()) > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UpdateDialog ud = new UpdateDialog(MainActivity.this);
                                ud.show();
                            }
                        });
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                catch(PackageManager.NameNotFoundException e){
                    e.printStackTrace();
                }
                catch(NumberFormatException nfe){
                    nfe.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * The container's views are removed before each add because this runs from onCreate and every
     * onResume. A new fragment is added when the service flag is set or at least one custom
     * playlist exists; with neither, the bar stays empty.
     */
    private void initSongPlayingFragment() {
        RelativeLayout spf = (RelativeLayout) findViewById(R.id.songPlayingLayoutFrag);
        spf.removeAllViews();
        if (prefs.getBoolean("is_service_running", false)) {
            SongPlayingFragment songPlayingFragment = new SongPlayingFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.songPlayingLayoutFrag, songPlayingFragment);
            ft.commit();
        } else if (playlistCount > 0) {
            SongPlayingFragment songPlayingFragment = new SongPlayingFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.songPlayingLayoutFrag, songPlayingFragment);
            ft.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 is the request sent in onCreate; other codes are ignored.
        switch (requestCode) {
            case 0: {
                // Both storage permissions are checked directly, and grantResults[0], the read
                // permission listed first in the request, must be granted too. If the checks pass
                // but grantResults is empty, nothing loads and the activity stays open; if a check
                // fails, it explains and closes.
                if (checkReadExternalPermission() && checkWriteExternalPermission()) {
                    // Permission Granted
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Songs load off the main thread. When the activity was opened with
                        // ACTION_VIEW and a type, the URI is resolved to a path and the first
                        // matching library song is played and shown.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                getAllSongs();
                                Intent intent = getIntent();
                                if (intent != null) {
                                    String action = intent.getAction();
                                    String type = intent.getType();
                                    if (action != null && action.equals(Intent.ACTION_VIEW)) {
                                        if (type != null) {
                                            final String path = getPath(intent.getData());
                                            if (path != null) {
                                                for (final Song s : allSongs) {
                                                    if (s != null) {
                                                        // Matching is by substring: a resolved
                                                        // "/music/a.mp3" also matches
                                                        // "/storage/x/music/a.mp3". Only the first hit is
                                                        // played because of the break.
                                                        if (s.getPath().contains(path)) {
                                                            Intent i = new Intent(MainActivity.this, MusicService.class);
                                                            i.putExtra("command", "play_it");
                                                            i.putExtra("song_object", s);
                                                            startService(i);
                                                            Intent playingIntent = new Intent(MainActivity.this, SongPlayingActivity.class);
                                                            playingIntent.putExtra("song_object", s);
                                                            startActivity(playingIntent);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }).start();
                        // These run on the main thread right after the worker starts, without
                        // waiting for the song scan.
                        genresCountView.setText(getGenresCount()+" genres");
                        syncNowPlaying();
                    }
                } else {
                    Toast.makeText(this, "Please give this app the permission to access external storage." +
                            " It is required in order to get the list of songs.", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    /**
     * Reads every row of the external audio table. It fills searchSongs, latestAdded, allSongs and
     * the album and artist lists and counts songs. Because it runs on a worker thread, every view
     * update is posted to handler.
     */
    public void getAllSongs() {
        //retrieve song info
        ContentResolver songResolver = getContentResolver();
        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = songResolver.query(uri, null, null, null, null);
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColoumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media._ID);
            int titleColoumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.TITLE);
            int artistColoumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.ARTIST);
            int albumColoumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.ALBUM);
            // ALBUM_ID uses getColumnIndexOrThrow, so a missing column raises
            // IllegalArgumentException; the other lookups return -1 instead.
            int albumArtColoumn = musicCursor.getColumnIndexOrThrow
                    (MediaStore.Audio.Media.ALBUM_ID);
            int durationColoumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.DURATION);
            int pathColoumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.DATA);
            //add songs to list
            do {
                String thisTitle = musicCursor.getString(titleColoumn);
                String thisArtist = musicCursor.getString(artistColoumn);
                String thisAlbum = musicCursor.getString(albumColoumn);
                long thisId = musicCursor.getLong(idColoumn);
                long thisAlbumArt = musicCursor.getLong(albumArtColoumn);
                String thisDuration = musicCursor.getString(durationColoumn);
                String thisPath = musicCursor.getString(pathColoumn);
                // Rows with a null album use the Song constructor without an album and add nothing
                // to albums, but still count as songs and artists.
                if (thisAlbum != null) {
                    songCount++;
                    albums.add(thisAlbum);
                    artists.add(thisArtist);
                    // The test is case-sensitive and runs only until selectedArtist is first set,
                    // so the earliest qualifying row wins.
                    if (!thisArtist.contains("unknown") && !thisArtist.contains(".com") && selectedArtist == null) {
                        selectedArtist = thisArtist;
                    }
                    searchSongs.add(new Song(thisId, thisTitle, thisArtist, thisAlbum, thisAlbumArt, thisDuration, thisPath));
                    latestAdded.add(new Song(thisId, thisTitle, thisArtist, thisAlbum, thisAlbumArt, thisDuration, thisPath));
                } else {
                    songCount++;
                    artists.add(thisArtist);
                    searchSongs.add(new Song(thisId, thisTitle, thisArtist, thisAlbumArt, thisDuration, thisPath));
                    latestAdded.add(new Song(thisId, thisTitle, thisArtist, thisAlbumArt, thisDuration, thisPath));
                }
            }
            while (musicCursor.moveToNext());
        }
        // Must run before latestAdded is trimmed below; swapping the order would leave allSongs
        // with at most twenty songs.
        if (allSongs != null) {
            allSongs.addAll(latestAdded);
        }
        // keep the last 20 songs, newest first
        ArrayList<Song> temp = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            int p = latestAdded.size() - 1 - i;
            if (p >= 0) {
                temp.add(latestAdded.get(p));
            }
        }
        latestAdded.clear();
        latestAdded.addAll(temp);
        handler.post(new Runnable() {
            @Override
            public void run() {
                latestAddedAdapter = new LatestAddedAdapter(getApplicationContext(), latestAdded);
                latestAddedRecycler.setAdapter(latestAddedAdapter);
            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                countView.setText(songCount + " songs");
            }
        });

        // Sets drop duplicates, so the counts are distinct names. A null artist or album counts
        // once as its own entry.
        final Set<String> artSet = new HashSet<>(artists);
        final Set<String> albumSet = new HashSet<>(albums);
        handler.post(new Runnable() {
            @Override
            public void run() {
                albumCountView.setText(albumSet.size() + " albums");
                artistCountView.setText(artSet.size() + " artists");
                artSet.clear();
                System.gc();
                voiceCommandView.setText(voiceCommandView.getText().toString()+"\nTry saying, play all songs of " + selectedArtist);
                // A "voice_command" launch opens speech input only after the library is loaded, so
                // searchSongs is filled when the answer reaches getResponse.
                if (getIntent() != null) {
                    String command = getIntent().getStringExtra("command");
                    if (command != null) {
                        if (command.equals("voice_command")) {
                            promptSpeech();
                        }
                    }
                }
            }
        });
        // Closed after the runnables are queued; they use only the copied values and sets, not the
        // cursor.
        if (musicCursor != null) {
            musicCursor.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same fallback loop as in onCreate, with a different default when no theme is saved. It
        // runs again here so a theme picked in ThemeSelectorActivity shows on return.
        SharedPreferences prefs = getSharedPreferences("pro_prefs", MODE_PRIVATE);
        int bg = prefs.getInt("theme_drawables", R.drawable.abstract_colors);
        for(int i=0;i<Constants.drawables.length;i++){
            if(bg == Constants.drawables[i]){
                background.setBackgroundResource(bg);
                break;
            }
            else if(i==Constants.drawables.length-1){
                background.setBackgroundResource(Constants.drawables[0]);
                prefs.edit().putInt("theme_drawables", Constants.drawables[0]).apply();
            }
        }
        // As in onCreate, playlistCount must be refreshed before initSongPlayingFragment reads it.
        getCustomLists();
        initSongPlayingFragment();
    }

    /**
     * Creates the custom playlists folder only when absent; mkdir makes one level and its result
     * is ignored.
     */
    public void chechCustomPlaylistFolder() {
        File f = new File(Constants.CUSTOM_PLAYLISTS_PATH);
        if (!f.exists()) {
            f.mkdir();
        }
    }

    /**
     * Reads the saved play list through openPlaylistStream. Returns null when the file is missing
     * or unreadable, or holds a class other than ArrayList or Song.
     */
    public ArrayList<Song> getNowPlaying() {
        try {
            ObjectInputStream ois = openPlaylistStream(Constants.PLAYLIST_FILE_PATH);
            return (ArrayList<Song>) ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counts only regular files whose names end in ".pplist". A missing folder gives a null
     * listing and a count of 0.
     */
    public void getCustomLists() {
        playlistCount = 0;
        File customPlaylistsFolder = new File(Constants.CUSTOM_PLAYLISTS_PATH);
        File[] files = customPlaylistsFolder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    if (f.getName().endsWith(".pplist")) {
                        playlistCount++;
                    }
                }
            }
        }
        // Example: 1 gives "1 playlist"; 0 or 3 give "0 playlists" and "3 playlists".
        if(playlistCount==1) {
            playlistCountView.setText(playlistCount+" playlist");
        }
        else{
            playlistCountView.setText(playlistCount+" playlists");
        }
    }
    /**
     * Counts rows of the genres table and returns 0 when the query yields null or no rows. It is
     * called on the main thread from onRequestPermissionsResult.
     */
    public int getGenresCount(){
        int num = 0;
        ContentResolver songResolver = getContentResolver();
        Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = songResolver.query(uri, null, null, null, null);
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int nameColoumn = musicCursor.getColumnIndex(MediaStore.Audio.GenresColumns.NAME);
            int idColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Genres._ID);
            do{
                num++;
            }while (musicCursor.moveToNext());
        }
        return num;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so both the flag and a non-null receiver are required.
        if (isRegistered) {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps a content URI to a file path through the DATA column. A null uri gives null. A null
     * cursor falls back to the URI's own path, as for file URIs. An IllegalArgumentException from
     * getString leaves path null.
     */
    public String getPath(Uri uri) {
        String path = null;
        if (uri != null) {
            String[] projection = {MediaStore.Video.Media.DATA};
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                cursor.moveToFirst();
                try {
                    path = cursor.getString(column_index);
                } catch (IllegalArgumentException iae) {

                }
            } else {
                path = uri.getPath();
            }
        }
        return path;
    }

    @Override
    public void onBackPressed() {
        // With no prefs the press is ignored. With the suggestion box disabled, back works
        // normally and the counter is not updated.
        if (prefs != null) {
            int suggestion = prefs.getInt("suggestion", 0);
            if (!prefs.getBoolean("can_show_suggestion_box", true)) {
                super.onBackPressed();
            } else {
                // The counter is raised before both tests, so the dialog shows on the 10th counted
                // press and on every multiple of 35. Example: stored 34 becomes 35 and shows it;
                // stored 35 becomes 36 and goes back. Cancelling the dialog finishes the activity.
                if (++suggestion == 10 || suggestion % 35 == 0) {
                    SuggestFeatureDialog d = new SuggestFeatureDialog(this);
                    d.show();
                    d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            finish();
                        }
                    });
                } else {
                    super.onBackPressed();
                }
                // The raised counter is saved whether or not the dialog appeared.
                prefs.edit().putInt("suggestion", suggestion).apply();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the speech request sent by promptSpeech.
        switch (requestCode) {
            case 1: {
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first recognition result, the recognizer's top choice, is used.
                    getResponse(result.get(0));
                }
                break;
            }

        }
    }

    /**
     * Shows the lower-cased text, then matches on a worker thread. Text with "play" and "song"
     * matches loosely on artist, album and title. "play" alone needs a stricter match, and
     * anything else matches titles only.
     */
    private void getResponse(final String response) {
        final String lowerQuery = response.toLowerCase();
        voiceCommandView.setText(lowerQuery);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Song> searchList = new ArrayList<>();
                String query = lowerQuery;
                // This raw split on single spaces is used only by the title-only branch; the play
                // branches split again after stripping words.
                String[] tokens = query.split(" ");
                if (lowerQuery.contains("play") && lowerQuery.contains("song")) {
                    // Words are removed as substrings, not whole words, so "of" is also cut from
                    // inside a word such as "coffee".
                    query = query.replace("play", "");
                    query = query.replace("songs", "");
                    query = query.replace("song", "");
                    query = query.replace("of", "");
                    query = query.replace("by", "");
                    query = query.replace("all", "");
                    // Example: "play all songs of adele" becomes "     adele" and trims to the
                    // single token "adele". "play all songs" trims to "", which splits into one
                    // empty token that every field contains, so every song with artist, album and
                    // title set matches.
                    tokens = query.trim().split(" +");
                    float confidence;
                    for (Song s : searchSongs) {
                        int totalMatch = 0;
                        for (int i = 0; i < tokens.length; i++) {
                            if (s.getArtist() != null && s.getTitle() != null && s.getAlbum() != null) {
                                if (s.getArtist().toLowerCase().contains(tokens[i]) || s.getAlbum().toLowerCase().contains(tokens[i]) || s.getTitle().toLowerCase().contains(tokens[i])) {
                                    totalMatch++;
                                }
                            }
                        }
                        if (tokens.length > 0) {
                            // Percentage of tokens found in artist, album or title. Example:
                            // tokens "adele" and "hello" with one hit give 50, which passes the 20
                            // bar here. A song missing any of the three fields scores 0.
                            confidence = totalMatch * 100f / tokens.length;
                            if (confidence > 20) {
                                searchList.add(s);
                            }
                        } else {
                            searchList.addAll(searchSongs);
                            break;
                        }
                    }
                    if (searchList.size() > 0) {
                        // The whole match list goes to MusicService in one "play_whole_album"
                        // command.
                        Intent intent = new Intent(MainActivity.this, MusicService.class);
                        intent.putExtra("command", "play_whole_album");
                        intent.putExtra("play_list", searchList);
                        startService(intent);
                        // Waits four seconds on a separate thread, then posts HappinessDialog
                        // unless "is_rated" is set, without blocking the matching thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(4000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (!prefs.getBoolean("is_rated", false)) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            HappinessDialog hd = new HappinessDialog(MainActivity.this);
                                            hd.show();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                } else if (lowerQuery.contains("play") && !lowerQuery.contains("song")) {
                    // Same word stripping for "play" without "song", but a song needs more than 60
                    // percent of tokens. Example: "play hello adele" gives two tokens; a song
                    // matching only "adele" scores 50 and is left out here.
                    query = query.replace("play", "");
                    query = query.replace("songs", "");
                    query = query.replace("song", "");
                    query = query.replace("of", "");
                    query = query.replace("by", "");
                    query = query.replace("all", "");
                    tokens = query.trim().split(" +");
                    float confidence;
                    for (Song s : searchSongs) {
                        int totalMatch = 0;
                        for (int i = 0; i < tokens.length; i++) {
                            if (s.getArtist() != null && s.getTitle() != null && s.getAlbum() != null) {
                                if (s.getArtist().toLowerCase().contains(tokens[i]) || s.getAlbum().toLowerCase().contains(tokens[i]) || s.getTitle().toLowerCase().contains(tokens[i])) {
                                    totalMatch++;
                                }
                            }
                        }
                        if (tokens.length > 0) {
                            confidence = totalMatch * 100f / tokens.length;
                            if (confidence > 60) {
                                searchList.add(s);
                            }
                        } else {
                            searchList.addAll(searchSongs);
                            break;
                        }
                    }
                    if (searchList.size() > 0) {
                        Intent intent = new Intent(MainActivity.this, MusicService.class);
                        intent.putExtra("command", "play_whole_album");
                        intent.putExtra("play_list", searchList);
                        startService(intent);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(4000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (!prefs.getBoolean("is_rated", false)) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            HappinessDialog hd = new HappinessDialog(MainActivity.this);
                                            hd.show();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                } else {

                    // No word stripping here; each raw token is looked up in the title only, and
                    // titles decide the match.
                    for (Song s : searchSongs) {
                        int totalMatch = 0;
                        for (int i = 0; i < tokens.length; i++) {
                            // split(" ") keeps empty tokens between double spaces, and an empty
                            // token is found in every title.
                            if (s.getTitle().toLowerCase().contains(tokens[i])) {
                                totalMatch++;
                            }
                        }
                        // Example: "hello from" against "Hello From The Other Side" scores 2 of 2,
                        // 100, and passes; against "Hello" it scores 50 and fails.
                        float confidence = totalMatch * 100f / tokens.length;
                        if (confidence > 60) {
                            searchList.add(s);
                        }
                    }
                    if (searchList.size() > 0) {
                        Intent intent = new Intent(MainActivity.this, MusicService.class);
                        intent.putExtra("command", "play_whole_album");
                        intent.putExtra("play_list", searchList);
                        startService(intent);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(4000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (!prefs.getBoolean("is_rated", false)) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            HappinessDialog hd = new HappinessDialog(MainActivity.this);
                                            hd.show();
                                        }
                                    });
                                }
                            }
                        }).start();
                    } else {
                        // Only this branch reports no match; the two play branches end silently
                        // when nothing scores high enough.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "No songs found.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Showing google speech input dialog
     */
    public void promptSpeech() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        try {
            // Request code 1 ties the answer to onActivityResult. Devices without a recognizer
            // raise ActivityNotFoundException, which becomes a short toast.
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Your device doesn't support Speech to Text",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from this app's own code, so checkCallingOrSelfPermission reports this app's grant.
     */
    private boolean checkReadExternalPermission() {
        String permission = "android.permission.READ_EXTERNAL_STORAGE";
        int res = checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    private boolean checkWriteExternalPermission() {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int res = checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Needs the read permission and an existing playlist file. It loads the list, drops entries
     * whose files are gone and writes the result back.
     */
    public void syncNowPlaying() {
        if (checkReadExternalPermission()) {
            File f = new File(Constants.PLAYLIST_FILE_PATH);
            if (f.exists()) {
                try {
                    ObjectInputStream ois = openPlaylistStream(Constants.PLAYLIST_FILE_PATH);
                    nowPlaying = (ArrayList<Song>) ois.readObject();
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                if (nowPlaying != null) {
                    // After a removal the next entry shifts into slot i, so i-- rechecks that
                    // slot. Example: removing index 2 of 5 moves the old index 3 to 2, which is
                    // tested next.
                    for (int i = 0; i < nowPlaying.size(); i++) {
                        if (nowPlaying != null && nowPlaying.get(i) != null) {
                            File f1 = new File(nowPlaying.get(i).getPath());
                            if (!f1.exists()) {
                                nowPlaying.remove(i);
                                i--;
                            }
                        }
                    }
                    // Rewrites the file even when nothing was removed; writeNowPlaying skips it
                    // without the write permission.
                    writeNowPlaying();
                }
            }
        }
    }

    /**
     * Every class descriptor read from the stream passes through resolveClass. Any name other than
     * java.util.ArrayList or Song throws InvalidClassException, an IOException that both readers
     * catch and print.
     */
    private static ObjectInputStream openPlaylistStream(String path) throws IOException {
        return new ObjectInputStream(new FileInputStream(path)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.equals(ArrayList.class.getName()) && !name.equals(Song.class.getName())) {
                    throw new InvalidClassException(name, "Unexpected class in playlist file");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Needs the write permission. It creates the playlists folder if absent and replaces the whole
     * file with nowPlaying; a null list is written as a null reference, which reads back as null.
     */
    public void writeNowPlaying() {
        if (checkWriteExternalPermission()) {
            File f = new File(Constants.PLAYLISTS_PATH);
            if (!f.exists()) {
                f.mkdir();
            }
            try {
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(Constants.PLAYLIST_FILE_PATH));
                oos.writeObject(nowPlaying);
                oos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Positive answer records "is_shared" and opens the referral share sheet. Negative only
     * closes, and the dialog cannot be dismissed by tapping outside.
     */
    private void showRemoveAdDialog(){
        final SharedPreferences prefs = getSharedPreferences("pro_prefs", MODE_PRIVATE);
        final GeneralDialog gd = new GeneralDialog(this);
        gd.setCanceledOnTouchOutside(false);
        gd.setTitle("Offer!!!");
        gd.setMessage("Do you want to make the app AD free? Share this app and make it AD free for 14 days when 5 or more people download it through your share.");
        gd.setPositiveButtonAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.edit().putBoolean("is_shared", true).commit();
                showShareDialog();
                gd.dismiss();
            }
        });
        gd.setNegativeButtonAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gd.dismiss();
            }
        });
        gd.show();
    }
    public void showShareDialog(){
        SharedPreferences prefs = getSharedPreferences("pro_prefs", MODE_PRIVATE);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The link carries the referral code saved by the server sync. Before any sync has stored
        // one, "ABC" is used instead.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi. I just discovered an awesome Music Player App." +
                " Just try it. Its beautiful. Link: "+Constants.BASE_SHARE_URL+"/music_player/download.php?user="+prefs.getString("rcode","ABC"));
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }
}

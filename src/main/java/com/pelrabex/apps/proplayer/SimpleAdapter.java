/*
 * Supplies one row per album in the given list, showing the album name and art and wiring taps to
 * playback and browsing. Each getView call starts a background thread that resolves the art and
 * posts the bitmap back through handler, which that same call creates on the calling thread. Art
 * comes from a user-chosen image listed in the deserialized customAlbumList, else the MediaStore
 * album art, else a default drawable. The play button fills sList with the album's songs through
 * getAllSongs on another thread and sends them to MusicService, while tapping the art opens
 * SongsOfAlbumActivity. The constructor loads the custom art list before any row is built, and art
 * lookup reads it without reloading.
 */
package com.pelrabex.apps.proplayer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.pelrabex.apps.proplayer.activities.SongsOfAlbumActivity;
import com.pelrabex.apps.proplayer.services.MusicService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Random;

public class SimpleAdapter extends BaseAdapter {
    /**
     * Read once from the "is_album_anim_enabled" preference; when true, each new row gets a random
     * entry animation.
     */
    boolean isAnimEnabled = false;
    Context context;
    LayoutInflater inflater;
    /**
     * Recreated on the calling thread by each getView call; the art-loading threads post their
     * image updates through whichever Handler this field holds when they post.
     */
    Handler handler;
    ArrayList<AlbumData> datas;
    /**
     * Shared buffer that getAllSongs appends to; the play-button thread clears and refills it
     * while holding its lock.
     */
    ArrayList<Song> sList;
    /**
     * Set by a long press on a row's art to the AlbumData of that row.
     */
    AlbumData selectedAlbum;
    /**
     * Stays null when the custom-art file is missing, empty or unreadable, and art lookup then
     * goes straight to MediaStore.
     */
    ArrayList<CustomAlbumArt> customAlbumList;
    ImageLoader imageLoader;

    public SimpleAdapter(Context context, ArrayList<AlbumData> datas) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.datas = datas;
        sList = new ArrayList<Song>();

        SharedPreferences prefs = context.getSharedPreferences("pro_prefs", Context.MODE_PRIVATE);
        isAnimEnabled = prefs.getBoolean("is_album_anim_enabled", false);

        // Loaded synchronously here so that customAlbumList is ready before the first getView
        // call.
        getCustomAlbumArt();

        // Configures the process-wide ImageLoader singleton: a 2 MB LRU memory cache, a disk cache
        // under Constants.ART_IMAGES_CACHE_PATH, and six worker threads below normal priority that
        // take requests first in, first out.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                        .memoryCacheExtraOptions(720, 1280)
                        .diskCacheExtraOptions(720, 1280, null)
                        .threadPoolSize(6)
                        .threadPriority(Thread.NORM_PRIORITY - 2)
                        .tasksProcessingOrder(QueueProcessingType.FIFO)
                        .denyCacheImageMultipleSizesInMemory()
                        .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                        .memoryCacheSize(2 * 1024 * 1024)
                        .memoryCacheSizePercentage(13)
                        .diskCache(new UnlimitedDiskCache(new File(Constants.ART_IMAGES_CACHE_PATH)))
                        .diskCacheSize(50 * 1024 * 1024)
                        .diskCacheFileCount(100)
                        .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                        .imageDownloader(new BaseImageDownloader(context))
                        .imageDecoder(new BaseImageDecoder(true))
                        .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                        .writeDebugLogs()
                        .build();

        imageLoader = ImageLoader.getInstance();

        imageLoader.init(config);

    }

    @Override
    public int getCount() {
        // The row count follows datas directly, so code that changes that list must call
        // notifyDataSetChanged.
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A Handler made here is bound to the thread running getView (the UI thread for a list),
        // so posts from the worker threads below update views on that thread.
        handler = new Handler();
        LinearLayout albumLayout = (LinearLayout) inflater.inflate(
                R.layout.album_layout, parent, false);

        final TextView albumNameView = (TextView) albumLayout.findViewById(R.id.albumNameView);
        final ImageView artView = (ImageView) albumLayout.findViewById(R.id.albumArtView);
        final ImageView playButtonView = (ImageView) albumLayout.findViewById(R.id.albumPlayButton);

        playButtonView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The MediaStore scan runs off the UI thread. Locking sList keeps a second quick
                // tap from clearing the list while another thread is still filling or sending it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (sList) {
                            sList.clear();
                            // getAllSongs only appends, so the clear above is what keeps songs
                            // from a previously played album out of this list.
                            getAllSongs(datas.get(position).albumName);

                            Intent i = new Intent(context, MusicService.class);

                            i.putExtra("command", "play_whole_album");
                            i.putExtra("play_list", sList);

                            context.startService(i);
                        }
                    }
                }).start();
            }
        });

        albumNameView.setText(datas.get(position).albumName);

        // Art decoding and MediaStore reads run off the UI thread, and setAlbumArtFromId posts the
        // result back through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                setAlbumArtFromId(datas.get(position).albumID, artView);
            }
        }).start();

        artView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, SongsOfAlbumActivity.class);
                i.putExtra("album_name", datas.get(position).albumName);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(i);
            }
        });

        artView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                selectedAlbum = datas.get(position);

                // Returning false leaves the long press unconsumed, so other long-press handling
                // such as a context menu can still run after selectedAlbum is recorded.
                return false;
            }
        });

        if (isAnimEnabled) {
            int[] anims = {
                    R.anim.rotate_clockwise, R.anim.push_up_in, R.anim.push_down_in, R.anim.slide_in_left, R.anim.slide_in_right
            };

            Random random = new Random();
            // nextInt(5) picks one of the five animations with equal chance; for example, 3
            // selects slide_in_left.
            int ran = random.nextInt(anims.length);
            Animation animation = AnimationUtils.loadAnimation(context, anims[ran]);
            albumLayout.setAnimation(animation);
        }

        return albumLayout;
    }

    public void setAlbumArtFromId(final long id, final ImageView imageView){
        final Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
        final Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, id);

        // A custom art entry for this album takes precedence if its file still exists
        if(customAlbumList != null) {
            for (CustomAlbumArt csa : customAlbumList) {
                if (csa.albumId == id) {
                    File f = new File(csa.artPath);
                    if (f.exists()) {
                        try {
                            // If decoding the custom file fails, the exception is swallowed and
                            // the view keeps its current image; the method still returns below
                            // without trying MediaStore.
                            final Bitmap myBitmap = Bitmap.createScaledBitmap(BitmapFactory
                                    .decodeFile(csa.artPath), 180, 180, false);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(myBitmap);
                                }
                            });
                        } catch (Exception e) {
                        }

                        return;
                    }
                    // A matching entry whose file is gone ends the search, so later entries with
                    // the same id are never tried and control falls through to MediaStore.
                    break;
                }
            }
        }

        try{
            // getBitmap throws when the art cannot be opened, for example when the album has no
            // stored art, which routes to the default image in the catch.
            final Bitmap bitmap = Bitmap.createScaledBitmap(MediaStore.Images.Media.getBitmap(context.getContentResolver(), albumArtUri) , 300 , 300 , false);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(bitmap);
                }
            });

        }catch (Exception e){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageResource(R.drawable.default_art);
                }
            });

            hasStableIds();
        }

    }

    public void setAlbumArtFromId2(final long id, final ImageView imageView){
        final Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");

        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Returns a File for name inside Constants.ALBUM_ART_DIR, creating the directory if needed,
     * and returns null only when neither mkdir nor mkdirs can create it. The file itself is not
     * created here.
     */
    private File getOutputMediaFile(String name) {

        File mediaStorageDir = new File(Constants.ALBUM_ART_DIR);

        if (! mediaStorageDir.exists()){
            mediaStorageDir.mkdir();
        }

        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        File mediaFile = new File(mediaStorageDir.getPath() + "/" +  name);

        return mediaFile;
    }

    /**
     * Writes image as a PNG named by the album id, so id 42 gives ALBUM_ART_DIR/42. PNG is
     * lossless, so the quality value of 90 has no effect.
     */
    private void storeImage(Bitmap image , long id) {
        File pictureFile = getOutputMediaFile(id + "");
        if (pictureFile == null) {
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            image.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
    }

    /**
     * Scans every audio row in external MediaStore and appends to sList each song whose album
     * equals albumName exactly, case included. Rows with a null album are skipped. It never clears
     * sList, so callers clear it first and hold its lock.
     */
    public void getAllSongs(String albumName) {
        ContentResolver songResolver = context.getContentResolver();

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = songResolver.query(uri, null, null, null, null);
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);

            // Unlike the other column lookups, this one throws if the album id column is missing.
            int albumArtColoumn = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            int durationColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int pathColoumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            do {

                String title = musicCursor.getString(titleColoumn);
                String artist = musicCursor.getString(artistColoumn);
                String album = musicCursor.getString(albumColoumn);
                long id = musicCursor.getLong(idColoumn);

                long albumId = musicCursor.getLong(albumArtColoumn);
                String duration = musicCursor.getString(durationColoumn);
                String path = musicCursor.getString(pathColoumn);

                if (album != null) {
                    if (albumName.equals(album))
                        sList.add(new Song(id, title, artist, album, albumId, duration, path));
                }

            }
            while (musicCursor.moveToNext());
        }
        // Closing here covers both the empty-cursor path and the finished-scan path.
        if (musicCursor != null)
            musicCursor.close();

        System.gc();

    }

    public void setAnimCode(boolean enabled) {

    }

    /**
     * Loads customAlbumList from the serialized file at Constants.CUSTOM_ALBUM_ART_PATH. A missing
     * file is created empty and the list stays null. Reading that empty file on a later run makes
     * ObjectInputStream throw, which is caught, so the list stays null until a serialized list is
     * written there.
     */
    public void getCustomAlbumArt(){
        File f = new File(Constants.CUSTOM_ALBUM_ART_PATH);

        if(!f.exists()) {
            try {
                f.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                ObjectInputStream ois = new ObjectInputStream(
                        new FileInputStream(f));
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

/*
 * Shows each song of a playlist as an album-art tile and starts MusicService to play the tapped
 * entry. The constructor loads the custom album-art list once. Each bind tags the ImageView with
 * the song's album id and starts a thread that runs setAlbumArtFromId, which tries custom art,
 * then MediaStore art, then a default drawable. Results return through the shared Handler, so
 * onCreateViewHolder must run before any lookup, and the tag check drops results for a view since
 * rebound to another album.
 */
package com.pelrabex.apps.proplayer.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.CustomAlbumArt;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;
import com.pelrabex.apps.proplayer.services.MusicService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class RecyclerPlaylistAdapter extends RecyclerView.Adapter<RecyclerPlaylistAdapter.MyViewHolder> {
    Context context;
    ArrayList<Song> sList;
    /**
     * Null until getCustomAlbumArt reads a non-empty serialized file; while null,
     * setAlbumArtFromId skips the custom-art lookup.
     */
    ArrayList<CustomAlbumArt> customAlbumList;
    /**
     * Created in onCreateViewHolder on the thread that calls it, so posted runnables run on that
     * thread.
     */
    Handler handler;

    public class MyViewHolder extends RecyclerView.ViewHolder{
        public ImageView albumArtView;

        public MyViewHolder(View itemView) {
            super(itemView);
            albumArtView = (ImageView) itemView.findViewById(R.id.recycler_playlist_art_view);
        }
    }

    public RecyclerPlaylistAdapter(Context c, ArrayList<Song> playlist) {
        context = c;
        this.sList = playlist;
        getCustomAlbumArt();
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        handler = new Handler();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_playlist_adapter, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The tag records which album this recycled view now shows; each posted result is compared
        // against it before touching the view.
        holder.albumArtView.setTag(sList.get(position).getAlbumId());
        // The lookup decodes bitmaps and queries the content resolver, so it runs off the calling
        // thread, with one new thread per bind.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                setAlbumArtFromId(sList.get(position).getAlbumId(), holder.albumArtView);
            }
        });
        t.start();

        holder.albumArtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Intent for playing clicked song
                Intent i = new Intent(context, MusicService.class);
                // The position captured at bind time is sent with the whole playlist as a
                // Serializable extra, e.g. tapping the third tile sends position 2 and the full
                // list.
                i.putExtra("command", "play_from_playlist");
                i.putExtra("position", position);
                i.putExtra("play_list", sList);
                context.startService(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return sList.size();
    }

    public void setAlbumArtFromId (final long artFromId, final ImageView imageView) {
        Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, artFromId);
        if(customAlbumList != null) {
            // Only the first entry with a matching album id is considered
            for(CustomAlbumArt csa: customAlbumList) {
                if(csa.albumId == artFromId) {
                    // A matching entry whose file is gone breaks out to the MediaStore lookup; an
                    // existing file always returns from this branch.
                    if(new File(csa.artPath).exists()) {
                        try {
                            // Scaled to a fixed 60x60 with no filtering, so a 500x300 image is
                            // squeezed to 60x60 whatever its aspect ratio.
                            final Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(csa.artPath), 60, 60, false);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (Long.valueOf(artFromId).equals(imageView.getTag()))
                                        imageView.setImageBitmap(bitmap);
                                }
                            });
                        }
                        catch(Exception e){}
                        return;
                    }
                    break;
                }
            }
        }
        final Bitmap finalBitmap;
        try {
            // Any exception here, e.g. for an album with no art, goes to the catch, which posts
            // the default drawable.
            final Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), albumArtUri);
            finalBitmap = bitmap;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // MediaStore art and the default are set as the view's background, while
                    // custom art above is set as its image bitmap.
                    if (Long.valueOf(artFromId).equals(imageView.getTag()))
                        imageView.setBackground(new BitmapDrawable(finalBitmap));
                }
            });
            System.out.println("---------->" + bitmap.getByteCount());
            new File(Constants.ALBUM_ART_DIR + "/" + artFromId).exists();
        }
        catch(Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (Long.valueOf(artFromId).equals(imageView.getTag()))
                        imageView.setBackgroundResource(R.drawable.default_art);
                }
            });
            hasStableIds();
        }
    }

    /**
     * When the file is missing, an empty one is created and customAlbumList stays null. On a later
     * run that empty file makes the ObjectInputStream constructor throw EOFException, which is
     * logged and again leaves the list null.
     */
    public void getCustomAlbumArt() {
        File f = new File(Constants.CUSTOM_ALBUM_ART_PATH);
        if(!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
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

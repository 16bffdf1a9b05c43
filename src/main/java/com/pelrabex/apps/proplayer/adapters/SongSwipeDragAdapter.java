/*
 * Binds songs to RecyclerView rows through the base class's bindHolder hook, showing title,
 * artist, formatted duration and album art. It also shows an equalizer for a playing song when
 * isBarEnabled is set. Art loads on a new thread per bind via setAlbumArtFromId, which tries a
 * custom image from the list read by getCustomAlbumArt, then MediaStore art, then a default
 * drawable. Each found bitmap is re-encoded as JPEG first. All view updates are posted through the
 * Handler made in onCreateViewHolder, and each checks a view tag so a recycled row ignores results
 * meant for its previous song.
 */
package com.pelrabex.apps.proplayer.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gaurav.cdsrecyclerview.CdsRecyclerViewAdapter;
import com.pelrabex.apps.proplayer.CommonFunctions;
import com.pelrabex.apps.proplayer.Constants;
import com.pelrabex.apps.proplayer.CustomAlbumArt;
import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.Song;

import eu.gsottbauer.equalizerview.EqualizerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class SongSwipeDragAdapter extends CdsRecyclerViewAdapter<Song, SongSwipeDragAdapter.MyViewHolder> {
    /**
     * The same list object goes to the superclass and is read directly by bindHolder and
     * getItemCount.
     */
    public ArrayList<Song> list;
    private Context context;
    Handler handler;
    ArrayList<CustomAlbumArt> customAlbumList;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView titleView, artistView, durationView;
        ImageView artView, moreButtonView;
        EqualizerView equalizerView;

        public MyViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.titleView);
            artistView = (TextView) itemView.findViewById(R.id.artistView);
            durationView = (TextView) itemView.findViewById(R.id.durationView);
            artView = (ImageView) itemView.findViewById(R.id.albumArtViewSong);
            equalizerView = (EqualizerView) itemView.findViewById(R.id.equalizerView);
            moreButtonView = (ImageView) itemView.findViewById(R.id.btnMore);
        }
    }

    /**
     * Read when the posted runnable runs, not at bind time, so changing it affects binds still in
     * flight.
     */
    public boolean isBarEnabled = false;

    public SongSwipeDragAdapter(Context context, ArrayList<Song> list) {
        super(context, list);
        this.context = context;
        this.list = list;
        getCustomAlbumArt();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        handler = new Handler();
        return new MyViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.new_song_layout, parent, false));
    }


    @Override
    public void bindHolder(final MyViewHolder holder, final int position) {
        // A position beyond the current list leaves the row untouched.
        if(position < list.size()) {
            holder.titleView.setText(list.get(position).getTitle());
            holder.artistView.setText(list.get(position).getArtist());

            try {
                // A duration string that is not an integer is logged and skipped; the rest of the
                // row still binds.
                holder.durationView.setText(CommonFunctions
                        .getLength(Integer.parseInt(list.get(position).getDuration()))
                        + "");
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // Colours and visibility are reset on every bind because holders are recycled; only
            // the posted check below shows the equalizer again.
            holder.titleView.setTextColor(Color.WHITE);
            holder.artistView.setTextColor(Color.WHITE);
            holder.durationView.setTextColor(Color.WHITE);
            holder.equalizerView.setVisibility(View.INVISIBLE);
            holder.moreButtonView.setVisibility(View.INVISIBLE);

            final Song song = list.get(position);
            holder.artView.setTag(song.getAlbumId());
            // The Song object itself is the tag and is compared by identity, so a row rebound to
            // another Song instance never starts the animation.
            holder.equalizerView.setTag(song);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    setAlbumArtFromId(song
                            .getAlbumId(), holder.artView);
                    // Checked only after the art lookup returns, so the equalizer appears after
                    // this row's art work is done.
                    if(song.isPLaying) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(isBarEnabled && holder.equalizerView.getTag() == song) {
                                    holder.equalizerView.setVisibility(View.VISIBLE);
                                    holder.equalizerView.animateBars();
                                }
                            }
                        });
                    }
                    System.gc();
                }
            });
            t.start();
        }
    }

    public void setAlbumArtFromId(long artFromId, final ImageView view) {
        Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, artFromId);
        if(customAlbumList != null) {
            // Only the first entry with a matching album id is considered
            for(CustomAlbumArt csa: customAlbumList) {
                if(csa.albumId == artFromId) {
                    if(new File(csa.artPath).exists()) {
                        // Exceptions and OutOfMemoryError from decoding are both caught; either
                        // way an existing custom file ends the method here.
                        try {
                            Bitmap bitmap = BitmapFactory.decodeFile(csa.artPath);
                            ByteArrayOutputStream bout = new ByteArrayOutputStream();
                            // Re-encoding at JPEG quality 50 and decoding again gives a lossy
                            // bitmap of the same pixel size, and that decoded copy is what reaches
                            // the view.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bout);
                            final Bitmap finalBitmap = BitmapFactory.decodeStream
                                    (new ByteArrayInputStream(bout.toByteArray()));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (Long.valueOf(artFromId).equals(view.getTag()))
                                        view.setImageBitmap(finalBitmap);
                                }
                            });
                        }
                        catch(Exception e){}
                        catch(OutOfMemoryError ome) {
                            ome.printStackTrace();
                        }
                        return;
                    }
                    break;
                }
            }
        }
        try {
            // Success returns early; any exception or OutOfMemoryError falls through to post the
            // default art below.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap
                    (context.getContentResolver(), albumArtUri);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bout);
            final Bitmap finalBitmap = BitmapFactory.decodeStream
                    (new ByteArrayInputStream(bout.toByteArray()));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (Long.valueOf(artFromId).equals(view.getTag()))
                        view.setImageBitmap(finalBitmap);
                }
            });
            return;
        }
        catch(Exception e) {
        }
        catch(OutOfMemoryError ome) {
            ome.printStackTrace();
        }
        // Reached when no custom file applied and the MediaStore lookup failed, e.g. for an album
        // without art.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Long.valueOf(artFromId).equals(view.getTag()))
                    view.setImageResource(R.drawable.default_art);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }



    /**
     * Called from the constructor. A missing file becomes a new empty file and leaves the list
     * null. An empty or unreadable file is logged and also leaves the list null.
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

/*
 * Binds a list of AlbumData to album tiles that show the album name and its art from the media
 * provider. Tapping a tile's art starts SongsOfAlbumActivity with that album's name. getView
 * reuses a passed-in view only when its tag holds the same album ID, and otherwise inflates a new
 * tile. setAlbumArtFromId loads the art from the albumart content URI, re-encodes it as JPEG at
 * quality 50, and shows a default drawable on any exception.
 */
package com.pelrabex.apps.proplayer;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrabex.apps.proplayer.activities.SongsOfAlbumActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {
	Context context;
	ArrayList<AlbumData> dataArrayList;
	LayoutInflater inflater;
	public AlbumAdapter(Context context, ArrayList<AlbumData> albums) {
			this.context = context;
			dataArrayList = albums;
			System.out.println("===>>"+dataArrayList.size());
		}

	@Override
	public int getCount() {
		return dataArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		pos = position;
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	int pos;

	@Override
	public View getView(final int index, View view, ViewGroup parent) {
		View v = null;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The tag is set from a long, so it is a boxed Long, and Long.valueOf keeps equals
		// comparing Long with Long. For example, tag 7L and albumID 7 reuse the view, while tag 7L
		// and albumID 9 force a fresh inflate.
		if(view==null || !Long.valueOf(dataArrayList.get(index).albumID).equals(view.getTag()))
		{
			v = inflater.inflate(R.layout.album_layout, null);
			
			ImageView albumArtView = (ImageView)v.findViewById(R.id.albumArtView);
			TextView albumNameView = (TextView)v.findViewById(R.id.albumNameView);
			
			albumNameView.setText(dataArrayList.get(index).albumName);
			
			setAlbumArtFromId(dataArrayList.get(index).albumID, albumArtView);
			
			albumArtView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, SongsOfAlbumActivity.class);
					// index is captured when the tile is built, so the extra is the album name at
					// that position in the list when it is clicked.
					i.putExtra("album_name", dataArrayList.get(index).albumName);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			});
			
			
		}
		else
		{
			v = view;
		}
		// The tag is set on both branches so that the next getView call for this view can compare
		// against the album it now shows.
		v.setTag(dataArrayList.get(index).albumID);
		return v;
	}
	
	
		public void setAlbumArtFromId(long artFromId, ImageView image) {
		Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");

		Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, artFromId);
		try {

			Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), albumArtUri);

			Bitmap finalBitmap = bitmap;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// The bitmap that is finally shown is the decoded JPEG copy, not the one returned by
			// the provider.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bout);
			ByteArrayInputStream bis = new ByteArrayInputStream(bout.toByteArray());
			finalBitmap = BitmapFactory.decodeStream(bis);

			image.setImageBitmap(finalBitmap);

		} catch (Exception ex) {
			// This path is reached when the provider has no art for the ID or when loading or
			// decoding throws.
			image.setImageResource(R.drawable.default_art);
			AlbumAdapter.this.notifyDataSetChanged();
			AlbumAdapter.this.hasStableIds();
		}

	}
	
	

}

/*
 * Shows favorite songs as rows, each with a title and the song's album art. getView inflates a new
 * row on every call and fills it from the song at that position. setAlbumArtFromId sets the art as
 * the view's background, not its image source. It re-encodes the art as JPEG at quality 50 first,
 * and falls back to the default_art background on any exception.
 */
package com.pelrabex.apps.proplayer;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * The BitmapDrawable(Bitmap) constructor used below is deprecated, which this annotation silences.
 */
@SuppressWarnings("deprecation")
public class FavsAdapter extends BaseAdapter{
	Context context;
	ArrayList<Song> favSongs;
	
	public FavsAdapter(Context context, ArrayList<Song> favSongs) {
		this.context = context;
		this.favSongs = favSongs;
	}

	
	
	@Override
	public int getCount() {
		return favSongs.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored, so each call returns a newly inflated row.
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fav_layout, parent, false);
		ImageView favArtView = (ImageView) layout.findViewById(R.id.favArtView);
		TextView favTitleView = (TextView)layout.findViewById(R.id.favTitleView);
		
		setAlbumArtFromId(favSongs.get(position).getAlbumId(), favArtView);
		favTitleView.setText(favSongs.get(position).getTitle());
		return layout;
	}
	
	public void setAlbumArtFromId(long artFromId, ImageView view) {
		Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");

		Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, artFromId);
		try {

			Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), albumArtUri);

			Bitmap finalBitmap = bitmap;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// The background is built from the decoded JPEG copy, not the provider's original
			// bitmap.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bout);
			ByteArrayInputStream bis = new ByteArrayInputStream(bout.toByteArray());
			finalBitmap = BitmapFactory.decodeStream(bis);

			view.setBackground(new BitmapDrawable(finalBitmap));

		} catch (Exception ex) {
			// Reached when the album has no art or loading or decoding throws. Because the
			// background is set, an existing image source would still draw over it.
			view.setBackgroundResource(R.drawable.default_art);
		}

	}

}

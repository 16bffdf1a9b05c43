/*
 * Lists saved custom playlists, showing each one's name, track count and formatted length. Each
 * row's art comes from the album of the first song in that playlist. getView reads the playlist's
 * file into the shared playlistContent field through loadPlaylistContent, then uses its first
 * song. openPlaylistStream deserializes only an allow-listed set of classes.
 */
package com.pelrabex.apps.proplayer;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

public class AllPlaylistsAdapter extends BaseAdapter{
	
	Context context;
	ArrayList<PlaylistData> playlists;
	ArrayList<Song> playlistContent;

	public AllPlaylistsAdapter(Context context, ArrayList<PlaylistData> playlists) {
		this.context = context;
		this.playlists = playlists;
		playlistContent = new ArrayList<Song>();
	}

	@Override
	public int getCount() {
		return playlists.size();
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
		LinearLayout baseLayout = (LinearLayout) inflater.inflate(R.layout.playlist_item, parent, false);
		
		ImageView artView = (ImageView)baseLayout.findViewById(R.id.playlistArt);
		TextView titleView = (TextView)baseLayout.findViewById(R.id.playlistNameView);
		TextView detailsView = (TextView)baseLayout.findViewById(R.id.playlistDetailsView);
		
		titleView.setText(playlists.get(position).getName());
		String info = playlists.get(position).songs+" tracks, "+CommonFunctions.getLength(playlists.get(position).getLength());
		detailsView.setText(info);
		
		// playlistContent changes only when a file exists and is read without error. Otherwise the
		// size check below sees the list from the last successful read.
		loadPlaylistContent(new File(playlists.get(position).getName()));
		
		if(playlistContent.size()>0)
			setAlbumArtFromId(playlistContent.get(0).getAlbumId(), artView);
		
		return baseLayout;
	}
	
	public void setAlbumArtFromId(long artFromId, ImageView view) {
		Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");

		Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI, artFromId);
		try {

			// Unlike the other adapters, the provider's bitmap is shown as-is, with no JPEG
			// re-encode.
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), albumArtUri);

			Bitmap finalBitmap = bitmap;
			
			view.setImageBitmap(finalBitmap);

		} catch (Exception ex) {
			view.setImageResource(R.drawable.default_art);
			AllPlaylistsAdapter.this.hasStableIds();
		}

	}
	
	public void loadPlaylistContent(File file) {
		// Only the last path segment of the given name is used. For example, a playlist named
		// "Road" maps to CUSTOM_PLAYLISTS_PATH + "/Road.pplist".
		File playlistFile = new File(Constants.CUSTOM_PLAYLISTS_PATH + "/"+file.getName()+".pplist");
		// load the songs of the given custom playlist
		if (playlistFile.exists()) {
			try {
				ObjectInputStream playlistFileReader = openPlaylistStream(playlistFile.getPath());
				// The cast is unchecked, so the file must hold a serialized ArrayList of Song for
				// later getAlbumId calls to work.
				playlistContent = (ArrayList<Song>) playlistFileReader.readObject();
				playlistFileReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private static ObjectInputStream openPlaylistStream(String path) throws IOException {
		return new ObjectInputStream(new FileInputStream(path)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				// This allows ArrayList, any class in the app's package, String, Number, Enum and
				// the boxed primitive wrappers. A name of two characters starting with '[' is also
				// allowed, which is how primitive arrays such as "[I" are named. Any other class
				// aborts the read before it is resolved.
				if (name.equals("java.util.ArrayList")
						|| name.startsWith("com.pelrabex.apps.proplayer.")
						|| name.equals("java.lang.String") || name.equals("java.lang.Number")
						|| name.equals("java.lang.Long") || name.equals("java.lang.Integer")
						|| name.equals("java.lang.Boolean") || name.equals("java.lang.Double")
						|| name.equals("java.lang.Float") || name.equals("java.lang.Short")
						|| name.equals("java.lang.Byte") || name.equals("java.lang.Character")
						|| name.equals("java.lang.Enum")
						|| (name.length() == 2 && name.charAt(0) == '[')) {
					return super.resolveClass(desc);
				}
				// InvalidClassException is an IOException, so loadPlaylistContent's IOException
				// handler catches it.
				throw new InvalidClassException(name, "Unexpected class in playlist file");
			}
		};
	}

}

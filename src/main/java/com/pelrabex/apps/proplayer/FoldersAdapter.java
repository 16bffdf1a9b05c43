/*
 * Shows music folders as rows with the folder name and the number of audio files directly inside
 * it. getView inflates a row, then starts a background thread per row to derive the name and run a
 * MediaStore count query. That thread posts the results back through the handler. All rows share
 * one handler field that each getView call replaces.
 */
package com.pelrabex.apps.proplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FoldersAdapter extends BaseAdapter{
	
	Handler handler;
	Context context;
	LayoutInflater inflater;
	ArrayList<FoldersData> foldersDatas;
	
	public FoldersAdapter(Context context, ArrayList<FoldersData> fdata) {
		this.context = context;
		this.foldersDatas = fdata;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return foldersDatas.size();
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
	public View getView(final int position, View v, ViewGroup parent) {
		LinearLayout folder = (LinearLayout) inflater.inflate(R.layout.folder_list_layout, parent, false);
		// new Handler() binds to the calling thread's looper. Since getView runs on the UI thread,
		// the posted runnable can touch the views.
		handler = new Handler();
		ImageView folderIconView = (ImageView) folder.findViewById(R.id.folderIconView);
		final TextView folderNameView = (TextView)folder.findViewById(R.id.folderNameView);
		final TextView noOfSongsView = (TextView)folder.findViewById(R.id.songsView);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String path = foldersDatas.get(position).path;
				// For "/sdcard/Music/Rock/a.mp3", the text before the last "/" is
				// "/sdcard/Music/Rock". Its last "/" sits before "Rock", so the name is "Rock".
				int penultimateIndex = path.substring(0, path.lastIndexOf("/")).lastIndexOf("/");
				final String name = path.substring(penultimateIndex+1, path.lastIndexOf("/"));
				// The folderPath field is used here, so the query below targets the folder, not
				// the file.
				final int songCount = getSongsCountFromPath(foldersDatas.get(position).folderPath);
				handler.post(new Runnable() {
					@Override
					public void run() {
						folderNameView.setText(name);
						noOfSongsView.setText(""+songCount);
					}
				});
			}
		}).start();
		
		return folder;
	}
	
	public int getSongsCountFromPath(String path){
		ContentResolver musicResolver = context.getContentResolver();
		
		// The first pattern matches anything under path, and the second removes deeper files. For
		// "/sdcard/Music", "/sdcard/Music/a.mp3" counts but "/sdcard/Music/Rock/b.mp3" does not.
		// Any '%' or '_' in path also acts as a LIKE wildcard.
		Cursor musicCursor = musicResolver.query(
				android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null, MediaStore.Audio.Media.DATA + " like ? and " + MediaStore.Audio.Media.DATA
				+ " not like ? ", new String[] { path + "/%", path + "/%/%" }, null);
				
				int count = musicCursor.getCount();
				musicCursor.close();
				return count;
	}
	
	

}

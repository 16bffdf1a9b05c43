/*
 * Holds app-wide settings: storage paths under a "Pro Musica data" folder on external storage, a
 * share base URL, a search URL, and a list of background drawable IDs. The static block fills the
 * paths once, when the class is first initialized.
 */
package com.pelrabex.apps.proplayer;

import android.os.Environment;

public class Constants {
	
	public static String PLAYLIST_FILE_PATH, PLAYLISTS_PATH, CUSTOM_PLAYLISTS_PATH, ALBUM_ART_DIR, 
	FAVORITES_PATH, RECENT_PATH, EQUALIZER_OBJECT_PATH, CUSTOM_ALBUM_ART_PATH, SUGGESTION_PATH, ART_IMAGES_CACHE_PATH;
	
	public static String BASE_SHARE_URL = "http://musicapp.example";
	public static final String GOOGLE_SEARCH_URL = "https://www.google.com/search";
	
	/**
	 * Array order fixes each drawable's index.
	 */
	public static int[] drawables = {R.drawable.abstract_back, R.drawable.abstract_coffee_blur, R.drawable.bird, R.drawable.pink_rose,
		R.drawable.abstract_colors, R.drawable.pink_stream, R.drawable.grass_waterdrop,
		R.drawable.player, R.drawable.wooden_texture, R.drawable.grey_heart,
		R.drawable.nature_sunset_hills, R.drawable.splash_background, R.drawable.gradient_2, 
		R.drawable.gradient_3, R.drawable.influenza_bg, R.drawable.auberzine_bg,
		R.drawable.bermibolo_bg, R.drawable.cosmic_fision_bg};
	
	static {
		PLAYLIST_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Pro Musica data/now_playlist";
		PLAYLISTS_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Pro Musica data/";
		ALBUM_ART_DIR = PLAYLISTS_PATH+"Arts/";
		// PLAYLISTS_PATH already ends with "/", so this gives ".../Pro Musica
		// data//CustomPlaylists/". FAVORITES_PATH and RECENT_PATH are built on this value.
		CUSTOM_PLAYLISTS_PATH = PLAYLISTS_PATH+"/CustomPlaylists/";
		FAVORITES_PATH = CUSTOM_PLAYLISTS_PATH+"favorites.pplist";
		RECENT_PATH = CUSTOM_PLAYLISTS_PATH+"RECENTS.pplist";
		EQUALIZER_OBJECT_PATH = PLAYLISTS_PATH+"effect.equ";
		// The same leading slash appears here and in the two paths below.
		CUSTOM_ALBUM_ART_PATH = PLAYLISTS_PATH+"/custom.art";
		SUGGESTION_PATH = PLAYLISTS_PATH+"/songs.sug";
		ART_IMAGES_CACHE_PATH = PLAYLISTS_PATH+"/ArtCache";
	}

}

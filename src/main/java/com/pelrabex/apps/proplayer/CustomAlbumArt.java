/*
 * Serializable pairing of an album ID with an art file path.
 */
package com.pelrabex.apps.proplayer;

import java.io.Serializable;

public class CustomAlbumArt implements Serializable{
	
	public long albumId = 0;
	public String artPath = "";
	
	public CustomAlbumArt(long albumId, String artPath) {
		this.albumId = albumId;
		this.artPath = artPath;
	}

}

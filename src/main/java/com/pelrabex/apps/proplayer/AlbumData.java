/*
 * Holds an album's name and IDs. Equality compares the other object's toString with albumID, and
 * the hash is albumID truncated to int.
 */
package com.pelrabex.apps.proplayer;

public class AlbumData {
	public String albumName;
	public long albumID, id;
	public AlbumData(long id, long albumID, String albumName){
		this.albumID = albumID;
		this.id = id;
		this.albumName = albumName;
	}
	public String toString(){
		return albumID+"";
	}
	public boolean equals(Object o){
		return o.toString().equals(albumID+"");
	}
	public int hashCode(){
		return (int)albumID;
	}
}

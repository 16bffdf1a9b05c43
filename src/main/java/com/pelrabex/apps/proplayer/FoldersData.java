/*
 * Splits a file path into its folder path and folder name. Equality and hashing use folderPath, so
 * files in one folder compare equal. For example, "/sdcard/Music/a.mp3" gives folderPath
 * "/sdcard/Music" and name "Music".
 */
package com.pelrabex.apps.proplayer;

public class FoldersData{

	public String path,name, folderPath;
	
	public FoldersData(String path){
		this.path = path;
		int penultimateIndex = path.substring(0, path.lastIndexOf("/")).lastIndexOf("/");
		name = path.substring(penultimateIndex+1, path.lastIndexOf("/"));
		folderPath = path.substring(0, path.lastIndexOf("/"));
	}
	
	public String toString(){
		return folderPath;
	}
	
	public boolean equals(Object o){
		return o.toString().equals(folderPath);
	}
	
	public int hashCode(){
		return folderPath.hashCode();
	}
	
}

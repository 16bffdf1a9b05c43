/*
 * Holds a genre's name and ID. The constructor overwrites the "unknown" and 0 defaults.
 */
package com.pelrabex.apps.proplayer;

public class GenresData {
	public String genresName = "unknown";
	public long genresId = 0;
	
	public GenresData(String genresName, long genresId) {
		super();
		this.genresName = genresName;
		this.genresId = genresId;
	}
	
	

}

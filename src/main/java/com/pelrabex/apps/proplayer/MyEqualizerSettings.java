/*
 * Serializable named equalizer preset storing one level per band. The constructor sizes bandLevels
 * to numberOfBands, while setBandLevels replaces the array without checking its length.
 */
package com.pelrabex.apps.proplayer;

import java.io.Serializable;

public class MyEqualizerSettings implements Serializable {

	public String title = null;
	public int[] bandLevels = null;
	int numberOfBands = 0;
	
	public MyEqualizerSettings(String title, int numberOfBands) {
		super();
		this.numberOfBands = numberOfBands;
		this.bandLevels = new int[numberOfBands];
		this.title = title;
	}

	public void setBandLevels(int[] bandLevels){
		this.bandLevels = bandLevels;
	}
}

package com.talteto.bigfarmer.photo;

import com.talteto.bigfarmer.model.ImageItem;

import java.util.ArrayList;

/**
 * The photos picked on the screen that is open, shared statically by the screen and its adapter.
 * max counts them where the screens keep it in step.
 */
public class Bimp {
	public static int max = 0;

	public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();

	/** Frees every picked bitmap and empties the list. */
	public static void recycle() {
		for (ImageItem item : tempSelectBitmap) {
			item.getBitmap().recycle();
		}
		tempSelectBitmap.clear();
		max = 0;
	}
}

/*
 * Pairs an image source String with a file name String; both are set and read unchanged.
 */
package com.talteto.bigfarmer.model;

public class ValuesModel {

	public String getImageSource() {
		return ImageSource;
	}

	public void setImageSource(String imageSource) {
		ImageSource = imageSource;
	}

	public String getFileName() {
		return FileName;
	}

	public void setFileName(String fileName) {
		FileName = fileName;
	}

	String ImageSource;
	String FileName;
}

package com.talteto.bigfarmer.model;

import java.io.Serializable;

/**
 * One banner of BannerEntiy. Field names are the JSON keys.
 */
public class AdvertisementList implements Serializable {
	String Content;
	String Image;
	String Url;

	public String getContent() {
		return Content;
	}

	public String getImage() {
		return Image;
	}

	public String getUrl() {
		return Url;
	}
}

/*
 * Serializable holder for a banner response: a code, a rotate speed kept as a String, and a list
 * of advertisement entries, all passed through plain getters and setters with no checks.
 */
package com.talteto.bigfarmer.model;

import java.io.Serializable;
import java.util.List;

public class BannerEntiy implements Serializable {
	String code;
	String RotateSpeed;
	List<AdvertisementList> AdvertisementList;
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getRotateSpeed() {
		return RotateSpeed;
	}
	public void setRotateSpeed(String rotateSpeed) {
		RotateSpeed = rotateSpeed;
	}
	public List<AdvertisementList> getAdvertisementList() {
		return AdvertisementList;
	}
	/**
	 * The list reference is stored as given, so the caller and this object share it.
	 */
	public void setAdvertisementList(List<AdvertisementList> advertisementList) {
		AdvertisementList = advertisementList;
	}
	
}

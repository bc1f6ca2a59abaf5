/*
 * Models a city with its ID, parent ID, name and county list. Each setter replaces null, with an
 * empty string for text or a new empty list for counties. Getters still return null for any field
 * that was never set.
 */
package com.talteto.bigfarmer.model;

import java.util.ArrayList;
import java.util.List;

public class City {
	String ID;
	String ParentID;
	String Name;
	List<County> County;

	public String getID() {
		return ID;
	}

	public List<County> getCounty() {
		return County;
	}

	/**
	 * Null becomes a fresh empty ArrayList, so callers that iterate getCounty after this setter
	 * need no null check.
	 */
	public void setCounty(List<County> county) {
		if (county == null) {
			County = new ArrayList<County>();
		} else {
			County = county;
		}
	}

	public void setID(String iD) {
		if (iD == null) {
			ID = "";
		} else {
			ID = iD;
		}
	}

	public String getParentID() {
		return ParentID;
	}

	public void setParentID(String parentID) {
		if (parentID == null) {
			ParentID = "";
		} else {
			ParentID = parentID;
		}
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		if (name == null) {
			Name = "";
		} else {
			Name = name;
		}
	}

	private List<County> setCounty() {
		List<County> list = new ArrayList<County>();
		County c = new County();
		c.setID("22");
		c.setName("ddd");
		c.setParentID("song");
		list.add(c);
		return list;
	}


}

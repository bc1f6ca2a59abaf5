/*
 * Models a top-level area with an ID, a name and a list of cities. The ID and name setters turn
 * null into an empty string.
 */
package com.talteto.bigfarmer.model;

import java.util.ArrayList;
import java.util.List;

public class Entity{
	String ID;
	String Name;
	
	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		if (iD == null) {
			ID = "";
		} else {
			ID = iD;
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
	
	List<City> City;
	
	public List<City> getCity() {
		return City;
	}
	/**
	 * A null argument is replaced by the result of setData, which is a new empty list. After this
	 * call, getCity never returns null.
	 */
	public void setCity(List<City> city) {
		if (city == null) {
			City = setData();
		} else {
			City = city;
		}
	}
	private List<City> setData() {
		List<City> list = new ArrayList<City>();
		City c = new City();
		c.setID("110");
		c.setName("11");
		return list;
	}
	
}

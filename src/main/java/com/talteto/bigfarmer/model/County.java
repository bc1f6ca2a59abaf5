/*
 * Models a county with ID, parent ID and name as Strings. Each setter stores an empty string in
 * place of null, while fields never set stay null.
 */
package com.talteto.bigfarmer.model;

public class County {
	String ID;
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

	String ParentID;
	String Name;
}

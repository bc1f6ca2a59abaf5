/*
 * Public-field holder for one area record; every field except ID is a String.
 */
package com.talteto.bigfarmer.Datas;

public class Areas {

	public int ID;
	public String AreaName;
	public String Remark;
	public String WelcomeImgSrc;
	public String ColorCode;
	public String isDefault;
}

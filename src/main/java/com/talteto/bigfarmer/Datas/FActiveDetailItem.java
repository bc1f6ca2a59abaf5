/*
 * Public-field holder for one detail record; every field is a String, so counts, prices, times and
 * flags all arrive as text.
 */
package com.talteto.bigfarmer.Datas;

public class FActiveDetailItem {
	public String mAddress;
	public String mName;
	public String mTool;
	public String num;
	public String price;
	public String id;
	public String time;
	public String isShowPhone;
	public String successNum;
	
	public String mId;
	public String rId;
	public String isCooperation;
	public String isRule;
}

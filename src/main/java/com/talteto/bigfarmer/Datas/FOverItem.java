/*
 * Public-field holder of String values for one list entry, including an evaluation-state tag and
 * an operator name.
 */
package com.talteto.bigfarmer.Datas;

public class FOverItem {
	public String address;
	public String serviceType;
	public String endDate;
	public String cropType;

	public String id;
	/** 面积 */
	public String number;
	/** 开始统计时间 */
	public String startDate;

	/** 评价状态 */
	public String tag;
	/** 机手名 */
	public String sName;
}

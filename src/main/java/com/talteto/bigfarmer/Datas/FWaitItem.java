package com.talteto.bigfarmer.Datas;

/** 农人-待报名项 */
public class FWaitItem{
	/** 报名结束时间 */
	public String endDate;
	/** 作物名 */
	public String cropType;
	/** 类型名 */
	public String serviceType;
	/** 地址 */
	public String address;
	/** 开始统计模日期 */
	public String startDate;
	/** 面积 */
	public String number;
	/** 机手名 */
	public String sName;
	/** 农人的id */
	public String id;
}

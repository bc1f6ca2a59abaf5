package com.talteto.bigfarmer.Datas;

/** 机手-已完成项 */
public class MOverItem {
	/** 作物类型 */
	public String cropType;
	/** 服务内容 */
	public String serviceType;
	/** 截至时间 */
	public String deadline;
	/** 单价 */
	public String price;
	/** 地址 */
	public String address;
	/** 结束时间 */
	public String endDate;
	/** 服务名 */
	public String name;
	/** 开始统计时间 */
	public String startDate;
	/** 面积 */
	public String number;
	
	public String id;
	/** 是否评价 1否 0是 */
	public String tag;
	public String rid;
	/** 城市名 */
	public String area;
}

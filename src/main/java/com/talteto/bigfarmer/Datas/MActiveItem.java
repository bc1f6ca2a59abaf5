package com.talteto.bigfarmer.Datas;

/** 机手-进行中项 */
public class MActiveItem {
	/** 类型名 */
	public String serviceType;
	/** 作物名 */
	public String cropType;
	/** 农人id */
	public String id;
	/** 农人名 */
	public String name;
	/** 面积 */
	public String number;
	/** 地址 */
	public String address;
	/** 开始统计时间 */
	public String startDate;
	/** 报名结束时间 */
	public String endDate;
	/** 标准流程操作 0是 1否 */
	public String tag;
	/** 农人电话 */
	public String phone;
	/** 单价 */
	public String price;
	/** 截至时间 */
	public String deadline;
	/** 城市名 */
	public String area;
}

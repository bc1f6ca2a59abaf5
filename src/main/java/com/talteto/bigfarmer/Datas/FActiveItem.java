package com.talteto.bigfarmer.Datas;

/** 农人-进行中列表项 */
public class FActiveItem {
	/** 地址 */
	public String address;
	/** 类型名 */
	public String serviceType;
	/** 报名结束时间 */
	public String endDate;
	/** 作物名 */
	public String cropType;

	public String id;
	/** 面积 */
	public String area;
	/** 开始统计时间 */
	public String startDate;
	/** 单价 */
	public String price;
	/** 客户接单数 */
	public String number;
	/** 需求机手 */
	public String num;
	
}

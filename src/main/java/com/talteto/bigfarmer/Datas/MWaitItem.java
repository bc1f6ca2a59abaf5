package com.talteto.bigfarmer.Datas;

/** 机手-待接单项 */
public class MWaitItem{
	/** 服务类型 */
	public String serviceType;
	/** 截至时间 */
	public String deadline;
	/** 作物 */
	public String cropType;
	/** 农人地址 */
	public String address;
	/** 服务结束时间 */
	public String endDate;
	/** 服务时间 */
	public String startDate;
	/** 农人名 */
	public String name;
	/** 单价 */
	public String price;
	/** 面积 */
	public String number;
	/** 标准流程操作 */
	public String tag;
	/** 农人id */
	public String id;
	/** 城市名 */
	public String area;
}

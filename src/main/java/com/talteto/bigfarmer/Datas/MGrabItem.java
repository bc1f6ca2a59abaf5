package com.talteto.bigfarmer.Datas;

/** 机手-已接单服务项 */
public class MGrabItem {
	/** 截至时间 */
	public String deadline;
	/** 服务地址 */
	public String location;
	/** 农人出价 */
	public String FarmerWritePrice;
	/** 作物类型 */
	public String cropType;
	/** 服务内容 */
	public String serviceType;
	/** 需求机手 */
	public String item_num;
	
	public String id;
	/** 服务名 */
	public String name;
	/** 服务结束时间 */
	public String endDate;
	
	public String ServiceArea;
	
	/** 开始统计时间 */
	public String startDate;
	
}

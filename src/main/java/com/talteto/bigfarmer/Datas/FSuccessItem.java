package com.talteto.bigfarmer.Datas;

/** 农人-接单成功列表项 */
public class FSuccessItem extends BaseItem {
	/** 作物 */
	public String cropType;
	/** 面积 */
	public String area;
	/** 详细地址 */
	public String fAddress;
	/** 终止报名日期 */
	public String date;
	/** 需求机手 */
	public String demandNum;
	/** 农人id,状态 */
	public String id;
	/** 服务类型 */
	public String serviceType;
	/** 最终价格 */
	public String finalPrice;
	/** 机手name */
	public String farmerName;
	/** 是否按标准农业流程操作 */
	public String isRule;
	/** 评价 1:未评价，0:已评价 */
	public String evaluate;
	/** 地址 */
	public String sAddress;
	/** item图片url */
	public String imgUrl;
	/** 服务名 */
	public String serviceName;
	/** 服务图片地址 */
	public String serviceImgUrl;
}

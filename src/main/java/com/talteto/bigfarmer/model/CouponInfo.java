/*
 * Serializable record of one coupon. It holds the number, state, creation and end times, farmer
 * ID, own ID, source, service ID and start-using flag, all as Strings. Setters and getters pass
 * values straight through with no null handling, parsing or checks. Any format for dates, states
 * or the flag is decided by the code that fills the object.
 */
package com.talteto.bigfarmer.model;

import java.io.Serializable;

public class CouponInfo implements Serializable {
	private String CouponNum;
	private String CouponStates;
	private String CreateTime;
	private String FarmerId;
	private String Id;

	private String Source;
	private String ServiceId;
	
	private String IsStartUsing;
	
	public void setCouponNum(String couponNum) {
		CouponNum = couponNum;
	}
	
	public void setCouponStates(String couponStates) {
		CouponStates = couponStates;
	}
	
	public void setCreateTime(String createTime) {
		CreateTime = createTime;
	}
	
	public void setFarmerId(String farmerId) {
		FarmerId = farmerId;
	}
	
	public void setId(String id) {
		Id = id;
	}
	
	public void setIsStartUsing(String isStartUsing) {
		IsStartUsing = isStartUsing;
	}
	
	public void setServiceId(String serviceId) {
		ServiceId = serviceId;
	}
	
	public void setSource(String source) {
		Source = source;
	}
	public String getCouponNum() {
		return CouponNum;
	}
	
	
	public String getCouponStates() {
		return CouponStates;
	}
	
	
	public String getCreateTime() {
		return CreateTime;
	}
	
	
	public String getFarmerId() {
		return FarmerId;
	}
	
	
	public String getId() {
		return Id;
	}
	
	
	public String getIsStartUsing() {
		return IsStartUsing;
	}
	
	
	public String getServiceId() {
		return ServiceId;
	}
	
	
	public String getSource() {
		return Source;
	}
	
	
	public String getEndTime() {
		return EndTime;
	}
	
	public void setEndTime(String endTime) {
		EndTime = endTime;
	}

	/**
	 * Declared after its accessors; field order in the source has no effect on access, and it is
	 * serialized like the other fields.
	 */
	private String EndTime;
}

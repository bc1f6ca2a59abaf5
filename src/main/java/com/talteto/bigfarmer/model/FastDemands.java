/*
 * Holds a quick demand's ID, number and creation time as Strings, copied in and out unchanged with
 * no null handling.
 */
package com.talteto.bigfarmer.model;

public class FastDemands {
	String DId;
	public String getDId() {
		return DId;
	}

	public void setDId(String dId) {
		DId = dId;
	}

	String DemandNum;
	String CreateTime;
	
	public void setDemandNum(String demandNum) {
		DemandNum = demandNum;
	}

	public void setCreateTime(String createTime) {
		CreateTime = createTime;
	}
	
	public String getDemandNum() {
		return DemandNum;
	}
	
	public String getCreateTime() {
		return CreateTime;
	}
}

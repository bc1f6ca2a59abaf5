package com.talteto.bigfarmer.model;

import java.io.Serializable;

/**
 * A picked province, city and county (area), each with its name and id. Carried between screens
 * as an intent extra.
 */
public class ProCityArea implements Serializable {
	private String Province;
	private String ProvinceId;
	private String City;
	private String CityId;
	private String Area;
	private String AreaId;

	public String getProvince() {
		return Province;
	}

	public void setProvince(String province) {
		Province = province;
	}

	public String getProvinceId() {
		return ProvinceId;
	}

	public void setProvinceId(String provinceId) {
		ProvinceId = provinceId;
	}

	public String getCity() {
		return City;
	}

	public void setCity(String city) {
		City = city;
	}

	public String getCityId() {
		return CityId;
	}

	public void setCityId(String cityId) {
		CityId = cityId;
	}

	public String getArea() {
		return Area;
	}

	public void setArea(String area) {
		Area = area;
	}

	public String getAreaId() {
		return AreaId;
	}

	public void setAreaId(String areaId) {
		AreaId = areaId;
	}

	/** The three names joined with nothing between, as the screens show addresses. */
	public String getCityNameString() {
		return Province + City + Area;
	}
}

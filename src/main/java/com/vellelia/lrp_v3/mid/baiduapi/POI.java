/*
 * Carries one map location point (name, address, uid, latitude and longitude, and province, city
 * and district) as a mutable bean with no logic of its own. Each field stays null until it is set.
 */
package com.vellelia.lrp_v3.mid.baiduapi;

import java.math.BigDecimal;

/**
 * 地图位置点：名称、地址、坐标及所在省市区
 */
public class POI {
	/**
	 * The coordinates are BigDecimal, so their decimal digits are kept exactly as given, with no
	 * binary rounding.
	 */
	private BigDecimal Lat;
	private BigDecimal Lng;
	private String Name;
	private String Address;
	private String Uid;
	private String City;
	private String District;
	private String Province;

	public BigDecimal getLat() {
		return Lat;
	}

	public void setLat(BigDecimal lat) {
		Lat = lat;
	}

	public BigDecimal getLng() {
		return Lng;
	}

	public void setLng(BigDecimal lng) {
		Lng = lng;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public String getUid() {
		return Uid;
	}

	public void setUid(String uid) {
		Uid = uid;
	}

	public String getCity() {
		return City;
	}

	public void setCity(String city) {
		City = city;
	}

	public String getDistrict() {
		return District;
	}

	public void setDistrict(String district) {
		District = district;
	}

	public String getProvince() {
		return Province;
	}

	public void setProvince(String province) {
		Province = province;
	}
}

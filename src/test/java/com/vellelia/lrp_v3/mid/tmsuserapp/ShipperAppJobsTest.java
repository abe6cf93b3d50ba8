package com.vellelia.lrp_v3.mid.tmsuserapp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.yigo.struct.datatable.DataTable;

import org.junit.jupiter.api.Test;

/** The shipper app's jobs (mid/tmsuserapp) against the map web API stand-in the host starts. */
class ShipperAppJobsTest extends HostTest {

	@Test
	void regionOfGpsPoint() throws Throwable {
		assertEquals(310101L, service("LRP_GetRegion", 121.48, 31.23));
	}

	@Test
	void nameOfNearestPlace() throws Throwable {
		assertEquals("浦东物流园", service("LRP_GetNameByGPS", 31.2, 121.62));
	}

	@Test
	void coordinatesOfAddress() throws Throwable {
		assertEquals("{\"latitude\":31.20539,\"longitude\":121.63476}",
				service("LRP_GetLatAndLngByAddress", "上海市浦东新区华东路5001号").toString());
	}

	@Test
	void currentPositionRowOnlyInTheGivenCity() throws Throwable {
		DataTable dt = (DataTable) service("LRP_GetCityByGPS", 31.23, 121.48, 3101);
		assertEquals("[当前位置]人民广场|上海市黄浦区人民大道120号|31.23278|121.47519|31|3101", row(dt, 0));
		assertEquals(0, ((DataTable) service("LRP_GetCityByGPS", 31.23, 121.48, 1101)).size());
	}

	/** A result row's AddressName, Address, Latitude, Longitude, ProvinceId and CityId. */
	private static String row(DataTable dt, int i) {
		return String.join("|", dt.getString(i, "AddressName"), dt.getString(i, "Address"), dt.getString(i, "Latitude"),
				dt.getString(i, "Longitude"), dt.getString(i, "ProvinceId"), dt.getString(i, "CityId"));
	}
}

package com.vellelia.lrp_v3.mid.tmsuserapp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellelia.lrp_v3.HostTest;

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
}

/*
 * Checks the foundation jobs of the host: the InitData start listener, the login session item
 * provider, and common services and formulas. These cover date difference, warehouse centres,
 * batch field update, bill status change, driver points, platform reservations and owner account
 * amounts. One test checks that every MidFunction key resolves to its implementation class.
 * Another opens the graphics demo window and reads its pixels. Tests seed rows through update and
 * check results through query on the shared host.
 */
package com.vellelia.lrp_v3.mid.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.yes.base.IStartListener;
import com.vellelia.yigo.common.struct.PairItemList;
import com.vellelia.yigo.host.Host;
import com.vellelia.yigo.host.Start;
import com.vellelia.yigo.mid.session.ISessionParaItemsProvider;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** The jobs of the foundation: start listener, session items, common services and formulas. */
class FoundationJobsTest extends HostTest {

	@Test
	void initDataRunsOnceAtStartAndSkipsFilledTables() throws Throwable {
		// Starting the host runs the start listener, which has already loaded the InitData tables
		// before these counts are read.
		host();
		assertEquals(6L, query("select count(*) n from LRP_District").getLong("n"));
		assertEquals(19L, query("select count(*) n from LRP_WarehouseTxType").getLong("n"));
		// An empty extra folder is added under InitData and the listener is run again by hand. The
		// later counts show that tables already filled are left unchanged.
		Path extra = Files.createDirectories(Host.solutionPath().resolve("InitData/extra"));
		try {
			host().run(context -> {
				((IStartListener) host().plugin("startlistener.LRP_InitData")).invoke(context);
				return null;
			});
		} finally {
			// The folder is removed in finally so other tests see the plain InitData folder;
			// Files.delete succeeds only because it is still empty.
			Files.delete(extra);
		}
		assertEquals(4L, query("select count(*) n from LRP_City").getLong("n"));
		assertEquals(20L, query("select count(*) n from LRP_QuantUserDefFields").getLong("n"));
	}

	@Test
	void dateDiffAsServiceAndFormula() throws Throwable {
		// The service gives the first date minus the second in days, 16 here. The formula takes a
		// null first argument and subtracts the later date the same way, giving -2.
		assertEquals(16L, service("LRP_DateDiff", "2026-12-17", "2026-12-01"));
		assertEquals(-2L, formula("LRP_DateDiff", null, "2026-12-01", "2026-12-03"));
	}

	@Test
	void warehouseCentersAndLoginItems() throws Throwable {
		JSONArray centres = (JSONArray) service("LRP_GetWarehouseCenter");
		// Centre 3 has an empty name and is still listed, as OID and Name objects.
		assertEquals("[{\"OID\":1,\"Name\":\"一号仓\"},{\"OID\":3,\"Name\":\"\"}]", centres.toString());
		// The provider loads the organisation items for user admin inside a host context, rendered
		// as "OID=Name" pairs.
		PairItemList items = host().run(context -> ((ISessionParaItemsProvider) host().plugin("sessionitems.LoginOrgItems"))
				.loadItems(context, "admin"));
		assertEquals("[1=一号仓, 2=二号仓]", items.toString());
	}

	@Test
	void batchUpdateFieldConvertsByColumnTypeAndChecksCounts() throws Throwable {
		update("insert into LRP_OwnerAccountRecords (OID, SOID, Status, OwnerId, TxType, TxMoney) values (201, 201, 100, 7, 0, 1)");
		// the arguments as the start takes them from the command line
		assertEquals(true, service("LRP_BatchUpdateField", Stream.of("LRP_OwnerAccountRecords", "201", "LRP_OwnerAccountRecords",
				"TxMoney;Status", "12.345;200").map(Start::value).toArray()));
		DataTable dt = query("select TxMoney, Status, VERID from LRP_OwnerAccountRecords where OID=201");
		// 12.345 is stored as 12.35, rounded to the column's two decimal places.
		assertEquals(new BigDecimal("12.35"), dt.getNumeric("TxMoney"));
		assertEquals(200, dt.getInt("Status"));
		// The update raises VERID from 0 to 1.
		assertEquals(1, dt.getInt("VERID"));
		// Two fields but only one value make the lists differ in length, which is rejected.
		Throwable e = assertThrows(CustomUserException.class, () -> service("LRP_BatchUpdateField",
				"LRP_OwnerAccountRecords", 201, "LRP_OwnerAccountRecords", "TxMoney;Status", "1"));
		assertEquals("参数不正确，请检查", e.getMessage());
	}

	@Test
	void billStatusChangeFinishesWarehouseTransaction() throws Throwable {
		update("insert into LRP_WMTx_H (OID, SOID, No, Status) values (301, 301, 'TX301', 100)");
		update("insert into LRP_WMTx_L (OID, SOID, POID, Sequence, Status) values (302, 301, 301, 1, 100), (303, 301, 301, 2, 100)");
		update("insert into LRP_PlatformReservation (OID, SOID, No, RefOID) values (304, 304, 'R304', 301)");
		// The arguments are the data object, the bill OID, the new header status and the new line
		// status.
		assertEquals(true, service("LRP_BillStatusChange", "LRP_WMTx", 301, 900, 300));
		assertTrue(query("select FinishDateTime from LRP_WMTx_H where OID=301 and Status=900").getDateTime("FinishDateTime") != null);
		assertEquals(2L, query("select count(*) n from LRP_WMTx_L where SOID=301 and Status=300").getLong("n"));
		// Moving the transaction to 900 also removes the platform reservation that refers to it.
		assertEquals(0L, query("select count(*) n from LRP_PlatformReservation where RefOID=301").getLong("n"));
	}

	@Test
	void driverPointsFromRuleAndMissingRule() throws Throwable {
		// Rule 401 adds points, with CV 2.5 and an expiry of 1 in unit 'm'.
		update("insert into LRP_DriverPointsRule_H (OID, SOID, AddOrReduce, PointsType, CV, Expire, ExpireUnit) values (401, 401, 1, '2', 2.5, 1, 'm')");
		// The fourth argument 3 with CV 2.5 gives the 7 points checked below.
		assertEquals(true, service("LRP_GenDPAdjustRecord", 9, 401, "TO-401", 3));
		DataTable dt = query("select * from LRP_DPAdjustRecords where RefNo='TO-401'");
		assertEquals(new BigDecimal("7"), dt.getNumeric("Points"));
		// Milliseconds per day. A range of 27 to 31 days allows for month length and the
		// truncating division.
		long days = (dt.getDateTime("ExpireDate").getTime() - new Date().getTime()) / 86400000L;
		assertTrue(days >= 27 && days <= 31, "expires in a month: " + days);
		// Without the fourth argument, a rule OID that has no row gives a message naming both the
		// bill number and the rule OID.
		Throwable e = assertThrows(CustomUserException.class, () -> service("LRP_GenDPAdjustRecord", 9, 499, "TO-499"));
		assertEquals("为单据TO-499生成活动积分时出错，未能找到ID为499的积分规则", e.getMessage());
	}

	@Test
	void platformReservationsOfTheDay() throws Throwable {
		// Platform 502 is disabled.
		update("insert into LRP_Platform (OID, SOID, Name, Enable, WarehouseCenterId) values (501, 501, '月台1', 1, 1), (502, 502, '月台2', 0, 1)");
		update("insert into LRP_Carrier (OID, SOID, Name) values (503, 503, '顺达')");
		update("insert into LRP_PlatformReservation (OID, SOID, No, Status, ReservationType, RefNo, CarrierId, Driver, TruckLicenseNo,"
				+ " StartTime, EndTime, PlatformId, WarehouseCenterId, ReservationDate) values (504, 504, 'R504', 400, 3, 'OUT1', 503,"
				+ " '张三', '沪A1', '2026-12-17 08:30', '2026-12-17 17:00', 501, 1, '2026-12-17')");
		// One entry comes back for centre 1 on that day. The reservation sits under dataDtl, with
		// its type and status shown as captions.
		JSONArray result = (JSONArray) service("LRP_GetPlatformReservation", 1, "2026-12-17");
		assertEquals(1, result.length());
		// bookTime is written as hours without a leading zero, then ':' and the minutes.
		assertEquals("{\"no\":\"R504\",\"refno\":\"OUT1\",\"carrier\":\"顺达\",\"driver\":\"张三\",\"bookTime\":\"8:30-17:00\","
				+ "\"reservationtype\":\"出库发货\",\"status\":\"已入场\",\"trucklicenseno\":\"沪A1\"}",
				result.getJSONObject(0).getJSONArray("dataDtl").getJSONObject(0).toString());
	}

	@Test
	void ownerAccountRecordAmountsFromBalance() throws Throwable {
		update("insert into LRP_OwnerAccountBalance (OID, SOID, OwnerId, Balance) values (601, 601, 8, 500)");
		update("insert into LRP_OwnerAccountRecords (OID, SOID, Status, OwnerId, TxType, TxMoney) values (602, 602, 200, 8, 1, 100)");
		// For a TxType 1 record of 100 with balance 500, the balance becomes AfterMoney and
		// BeforeMoney is 600. The call returns the count of rows updated.
		assertEquals(1, formula("LRP_UpdateOwnerAccountRecords", "LRP_OwnerAccountRecords:602"));
		DataTable dt = query("select BeforeMoney, AfterMoney from LRP_OwnerAccountRecords where OID=602");
		assertEquals(new BigDecimal("600.00"), dt.getNumeric("BeforeMoney"));
		assertEquals(new BigDecimal("500.00"), dt.getNumeric("AfterMoney"));
		// A second run finds the amounts already set and updates nothing, so it returns 0.
		assertEquals(0, formula("LRP_UpdateOwnerAccountRecords", "LRP_OwnerAccountRecords:602"));
	}

	@Test
	void everyMidFunctionKeyIsFoundThroughTheProviders() throws Throwable {
		// Each table row pairs a function key with an implementation. The host must resolve each
		// key to an object of the same class.
		for (Object[] row : new MidFunction().getImplTable())
			assertEquals(row[1].getClass(), host().function((String) row[0]).getClass());
		// This key is registered with the host functions apart from the rows checked above.
		assertEquals(true, host().functions().containsKey("LRP_genCouponNo"));
	}

	@Test
	void graphicsDemoWindowDraws() throws Throwable {
		// Needs a display, since Robot cannot be created in a headless JVM.
		GraphicsDemo demo = new GraphicsDemo();
		demo.setVisible(true);
		try {
			Robot robot = new Robot();
			// The 1.5 second delay lets the window appear and paint before pixels are read.
			robot.delay(1500);
			Point at = demo.getLocationOnScreen();
			// The offsets are relative to the window's top-left corner on screen, where the demo
			// draws a red shape and a blue one.
			assertEquals(Color.RED, robot.getPixelColor(at.x + 190, at.y + 55));
			assertEquals(Color.BLUE, robot.getPixelColor(at.x + 15, at.y + 380));
		} finally {
			demo.dispose();
		}
	}
}

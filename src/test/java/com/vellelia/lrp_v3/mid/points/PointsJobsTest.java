/*
 * Seeds rules, records, items and coupons with plain SQL through the inherited update helper,
 * calls the points services by name, then reads the tables back and compares column values joined
 * into one string. Each test keeps to its own OID range, so its rows don't collide with those of
 * other tests.
 */
package com.vellelia.lrp_v3.mid.points;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** The points jobs: points for an order, records made effective, points exchanged for an item. */
class PointsJobsTest extends HostTest {

	@Test
	void addPointsUnderEachActiveOrderRuleTimesLevelCoefficient() throws Throwable {
		// User 70101 is at level 2, so the level coefficient of 1.5 applies to rule 70102, which
		// has level rows.
		update("insert into USER_Operator (OID, SOID, UserLevel) values (70101, 70101, 2)");
		// Status 200, type 'order' and a window around now make a rule active. Rules 70102 to
		// 70104 share it and differ only in fixed value, CV and expiry.
		String active = "200, 'order', now() - interval 1 day, now() + interval 1 day";
		// 70105 has status 100 and 70106 has type 'register'. Neither appears in the expected
		// rows, so only active order rules add points.
		update("insert into LRP_UserPointsRule_H (OID, SOID, Status, OpType, EffectiveDate, ExpireDate, FixedValue, CV, Expire, ExpireUnit)"
				+ " values (70102, 70102, " + active + ", 10, 0, 1, 'M'), (70103, 70103, " + active + ", 0, 2, 1, 'Y'),"
				+ " (70104, 70104, " + active + ", 0, 0, 3, 'D'), (70105, 70105, 100, 'order', now(), now() + interval 1 day, 5, 0, 1, 'M'),"
				+ " (70106, 70106, 200, 'register', now() - interval 1 day, now() + interval 1 day, 5, 0, 1, 'M')");
		// Only rule 70102 has level coefficients. Rules without them are expected to use the raw
		// value, as 70103's 6.00 shows.
		update("insert into LRP_UPR_UserLevel_L (OID, SOID, POID, UserLevel, CV) values (70107, 70102, 70102, 1, 1.2), (70108, 70102, 70102, 2, 1.5)");
		// The third argument, 3, is what CV multiplies: rule 70103 with CV 2 yields 2 × 3 = 6.00.
		assertEquals(true, service("LRP_AddPoints", 70101, "A70101", 3));
		// Sets the seeded rules back to status 100 after the call, so they no longer count as
		// active for any later call against the same tables.
		update("update LRP_UserPointsRule_H set Status=100 where OID between 70102 and 70106");
		// Ordering by rule id fixes the row order of the compared string.
		DataTable dt = query("select * from LRP_AddRecords where RefNo='A70101' order by UserPointsRuleId");
		LocalDate today = LocalDate.now();
		// Worked values: 70102 gives fixed 10 × 1.5 = 15.00 and expires in 1 month (M), 70103
		// gives 2 × 3 = 6.00 and expires in 1 year (Y), 70104 gives 0.00 and expires in 3 days
		// (D). A zero-point rule still writes a record, and every new record starts at status 100,
		// use status 0.
		assertEquals("70102 15.00 100 0 " + today.plusMonths(1) + " | 70103 6.00 100 0 " + today.plusYears(1) + " | 70104 0.00 100 0 "
				+ today.plusDays(3), columns(dt, "UserPointsRuleId", "Points", "Status", "UseStatus", "ExpireDate"));
	}

	@Test
	void changeAddRecordsStatusMakesARefNosPointsEffective() throws Throwable {
		// Two records share RefNo A70111. 70113 has a different RefNo and must stay untouched.
		update("insert into LRP_AddRecords (OID, SOID, RefNo, Status) values (70111, 70111, 'A70111', 100), (70112, 70112, 'A70111', 100),"
				+ " (70113, 70113, 'A70113', 100)");
		assertEquals(true, service("LRP_ChangeAddRecordsStatus", "A70111"));
		// Only the matching RefNo moves from 100 to 200, and every row under it moves.
		assertEquals("70111 200 | 70112 200 | 70113 100", columns(query("select OID, Status from LRP_AddRecords where OID between 70111 and 70113"), "OID", "Status"));
	}

	@Test
	void pointsExchangeConsumesRecordsWritesExchangeAndIssuesCoupons() throws Throwable {
		update("insert into LRP_Coupon (OID, SOID, No, Name) values (70121, 70121, 'c70121', '减5元券')");
		// The item costs 10 points a unit, and each user may exchange it at most twice in total.
		update("insert into LRP_UPExchangeItem_H (OID, SOID, Points, LimitsPerUser) values (70122, 70122, 10, 2)");
		update("insert into LRP_UPEI_Coupon_L (OID, SOID, POID, CouponId) values (70123, 70122, 70122, 70121)");
		// User 70125 has 15 free points on 70124 and 20 − 5 = 15 on 70126, so 30 in all. 70124
		// expires first.
		update("insert into LRP_AddRecords (OID, SOID, UserId, Points, UsedPoints, ExpireDate, Status, UseStatus) values"
				+ " (70124, 70124, 70125, 15, 0, now() + interval 1 month, 200, '0'), (70126, 70126, 70125, 20, 5, now() + interval 2 month, 200, '0')");
		// The fourth argument is the quantity: 4 units need 40 points, more than the 30 available,
		// so the call is refused.
		assertEquals("您的可用积分不足！", assertThrows(CustomUserException.class, () -> service("LRP_PointsExchange", 70125, 70122, 100, 4)).getMessage());
		assertEquals(true, service("LRP_PointsExchange", 70125, 70122, 100, 2));
		// 2 units cost 20 points. Worked: 70124, earliest expiry, gives all 15 and is marked used
		// (1), then 70126 gives the other 5 and goes from 5 to 10 used, still 0.
		assertEquals("70124 15.00 1 | 70126 10.00 0", columns(query("select * from LRP_AddRecords where UserId=70125 order by OID"), "OID", "UsedPoints", "UseStatus"));
		DataTable ex = query("select h.Qty, h.Points, l.UPARId, l.Points p from LRP_UPE_Records_H h join LRP_UPE_Records_L l on l.SOID=h.OID"
				+ " where h.OwnerUserId=70125 order by l.UPARId");
		// One exchange header holds Qty 2 and Points 20, with one line per consumed record showing
		// what it gave: 15 and 5.
		assertEquals("2 20.00 70124 15.00 | 2 20.00 70126 5.00", columns(ex, "Qty", "Points", "UPARId", "p"));
		// One coupon record is issued per unit exchanged, named after the coupon and at status
		// 100.
		assertEquals("减5元券 100 | 减5元券 100", columns(query("select * from LRP_CouponRecords where OwnerUserId=70125"), "CouponName", "Status"));
		// Both allowed exchanges are used up, so even one more unit is refused.
		assertEquals("该券只能兑换2次！", assertThrows(CustomUserException.class, () -> service("LRP_PointsExchange", 70125, 70122, 100, 1)).getMessage());
		// A negative quantity is rejected with a parameter error.
		assertEquals("参数错误，请确认！", assertThrows(CustomUserException.class, () -> service("LRP_PointsExchange", 70125, 70122, 100, -1)).getMessage());
	}
}

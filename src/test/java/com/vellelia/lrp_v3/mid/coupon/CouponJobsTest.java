/*
 * Checks the coupon services and formula against seeded LRP_Coupon and LRP_CouponRecords rows. It
 * covers issuing a coupon by number, the amount after a coupon, marking a user's coupon used on a
 * bill, and making a coupon number.
 */
package com.vellelia.lrp_v3.mid.coupon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.lrp_v3.HostTest;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** The coupon jobs: issue a coupon, the amount after a coupon, a coupon used on a bill, a new coupon number. */
class CouponJobsTest extends HostTest {

	@Test
	void genCouponRecordIssuesAKnownCouponToTheUser() throws Throwable {
		update("insert into LRP_Coupon (OID, SOID, No, Name) values (70301, 70301, 'c70301', '九折券')");
		assertEquals(true, service("LRP_GenCouponRecord", "c70301", 70302));
		// An unknown coupon number still returns true, and the query after shows it adds no
		// record.
		assertEquals(true, service("LRP_GenCouponRecord", "nosuch", 70302));
		assertEquals("70301 九折券 100", columns(query("select * from LRP_CouponRecords where OwnerUserId=70302"), "CouponId", "CouponName", "Status"));
		assertTrue(query("select DistributeDatetime from LRP_CouponRecords where OwnerUserId=70302").getDateTime("DistributeDatetime") != null);
	}

	@Test
	void useCouponCalcMinusDiscountAndRoundDown() throws Throwable {
		// Method 1 subtracts the face value 5, method 2 multiplies by 0.9, and method 3 rounds
		// down by the change type.
		update("insert into LRP_Coupon (OID, SOID, CalculationMethod, FaceValue, Discount, MinusChangeType) values (70311, 70311, 1, 5, 0, ''),"
				+ " (70312, 70312, 2, 0, 0.9, ''), (70313, 70313, 3, 0, 0, 'unit'), (70314, 70314, 3, 0, 0, 'hundred')");
		update("insert into LRP_CouponRecords (OID, SOID, CouponId) values (70315, 70315, 70311), (70316, 70316, 70312), (70317, 70317, 70313), (70318, 70318, 70314)");
		String amounts = "";
		// Record 70319 has no row, so its amount stays 1234.56. The others give 1234.56-5=1229.56
		// and 1234.56*0.9=1111.104; 'unit' gives 1230 and 'hundred' gives 1200.
		for (long record = 70315; record <= 70319; record++)
			amounts += ((BigDecimal) service("LRP_UseCouponCalc", record, "1234.56")).stripTrailingZeros().toPlainString() + " ";
		assertEquals("1229.56 1111.104 1230 1200 1234.56 ", amounts);
	}

	@Test
	void updateCouponRecordMarksTheUsersCouponUsed() throws Throwable {
		update("insert into LRP_CouponRecords (OID, SOID, CouponId, OwnerUserId) values (70321, 70321, 70322, 70323), (70324, 70324, 70322, 70325)");
		// Only user 70323's record for coupon 70322 gets the use number and a use time; the record
		// of owner 70325 stays unused.
		assertEquals(null, service("LRP_UpdateCouponRecord", 70322, 70323, "A70321"));
		assertEquals("70321 A70321 1 | 70324  0", columns(query("select OID, UseNo, UseDatetime is not null used from LRP_CouponRecords"
				+ " where CouponId=70322 order by OID"), "OID", "UseNo", "used"));
	}

	@Test
	void genCouponNoGivesSixLettersOrDigits() throws Throwable {
		// The number is random, so only its form is checked.
		assertTrue(((String) formula("LRP_genCouponNo", null)).matches("[a-z0-9]{6}"));
	}
}

package com.vellelia.lrp_v3.mid.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.lrp_v3.mid.common.CustomUserException;

import org.junit.jupiter.api.Test;

/** The payment jobs: bill numbers, pay status, cash and balance payments, the payment notice callback. */
class PayJobsTest extends HostTest {

	/** An order of owner user 70011 / owner 70021. */
	private static void order(long oid, int payStatus) throws Throwable {
		update("insert into LRP_TransportOrder_H (OID, SOID, No, OwnerUserId, OwnerId, PayStatus) values (?, ?, ?, 70011, 70021, ?)",
				oid, oid, "A" + oid, payStatus);
	}

	@Test
	void uniqueBillNoCountsEarlierRefundedAttempts() throws Throwable {
		order(70001, 0);
		order(70002, 1);
		assertEquals("A70001", service("LRP_GetUniqueBillNo", "A70001"));
		update("insert into LRP_OwnerPayRecords (OID, SOID, BillNo, Result) values (70003, 70003, 'A70001', 1)");
		update("insert into LRP_OwnerRefundRecords (OID, SOID, BillNo, Result) values (70004, 70004, 'A70001', 1)");
		assertEquals("A70001-1", service("LRP_GetUniqueBillNo", "A70001"));
		update("insert into LRP_OwnerPayRecords (OID, SOID, BillNo, Result) values (70005, 70005, 'A70001-1', 1)");
		assertEquals("支付成功记录与退款成功记录不匹配，请确认！",
				assertThrows(CustomUserException.class, () -> service("LRP_GetUniqueBillNo", "A70001")).getMessage());
		assertEquals("单据状态不是未支付，请确认！",
				assertThrows(CustomUserException.class, () -> service("LRP_GetUniqueBillNo", "A70002")).getMessage());
		assertEquals("A70099", service("LRP_GetUniqueBillNo", "A70099"));
	}
}

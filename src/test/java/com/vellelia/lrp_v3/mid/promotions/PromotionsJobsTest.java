/*
 * Exercises LRP_GenPromotionsRecord, which records a user claiming a promotion, or sharing one
 * with a second user, and issues its coupons. The refused helper turns each expected
 * CustomUserException into its message, so every rejection case (limit, missing share target,
 * status, expiry, unknown id) is one comparison. The final queries check the log rows and coupon
 * records that the two successful calls left behind.
 */
package com.vellelia.lrp_v3.mid.promotions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.lrp_v3.mid.common.CustomUserException;

import org.junit.jupiter.api.Test;

/** A user claims or shares a promotion. */
class PromotionsJobsTest extends HostTest {

	/**
	 * Asserts that the call throws CustomUserException and returns its message. Any other outcome
	 * fails the test.
	 */
	private static String refused(Object... args) {
		return assertThrows(CustomUserException.class, () -> service("LRP_GenPromotionsRecord", args)).getMessage();
	}

	@Test
	void claimAndShareWithinStatusDatesAndLimits() throws Throwable {
		update("insert into LRP_Coupon (OID, SOID, Name) values (70401, 70401, '减5元券')");
		String open = "now() - interval 1 day, now() + interval 1 day";
		// 70402 is a claim (type 1) and 70403 a share (type 2), each with a limit of one per user.
		// 70404 is at status 100, and 70405's window ended yesterday.
		update("insert into LRP_Promotions_H (OID, SOID, Status, Name, ActivityType, LimitsPerUser, EffectiveDateTime, ExpireDateTime) values"
				+ " (70402, 70402, 200, '新人礼', 1, 1, " + open + "), (70403, 70403, 200, '分享礼', 2, 1, " + open + "),"
				+ " (70404, 70404, 100, '草稿', 1, 0, " + open + "), (70405, 70405, 200, '旧', 1, 0, now() - interval 2 day, now() - interval 1 day)");
		// The claim line gives 2 coupons. Each other line gives 1.
		update("insert into LRP_Promotions_L (OID, SOID, POID, CouponId, Qty) values (70406, 70402, 70402, 70401, 2), (70407, 70403, 70403, 70401, 1),"
				+ " (70408, 70404, 70404, 70401, 1), (70409, 70405, 70405, 70401, 1)");
		// A successful call returns 1.
		assertEquals(1, service("LRP_GenPromotionsRecord", 70402, 70411));
		assertEquals("活动新人礼已经超过领取次数限制", refused(70402, 70411));
		// A share (type 2) needs a third argument naming who receives it.
		assertEquals("分享活动分享礼未指定被分享人", refused(70403, 70411));
		assertEquals(1, service("LRP_GenPromotionsRecord", 70403, 70411, 70412));
		assertEquals("活动分享礼已经超过分享次数限制", refused(70403, 70411, 70412));
		assertEquals("活动草稿状态错误", refused(70404, 70411));
		assertEquals("活动旧已经失效", refused(70405, 70411));
		assertEquals("未能找到id为70499的活动记录", refused(70499, 70411));
		// The log stores 0 as the receiver of a claim and the shared-to user for a share.
		assertEquals("70402 0 | 70403 70412", columns(query("select * from LRP_UserPromotionsLog where OwnerUserId=70411 order by PromotionId"),
				"PromotionId", "DestOwnerUserId"));
		// The claim gives 70411 two coupons (Qty 2). The share gives one to 70412, the receiver,
		// not to the sharer.
		assertEquals("70411 | 70411 | 70412", columns(query("select OwnerUserId from LRP_CouponRecords where CouponId=70401 order by OwnerUserId"), "OwnerUserId"));
	}
}

/*
 * Tests the driver app's services against the shared host from HostTest. Each test seeds rows with
 * update, calls a named service through service or serviceOn, and then reads the stored rows back
 * with query. order(n) builds an order, two jobs and one dispatch from a single base number, so
 * each test that uses it works on OIDs of its own. Some services act on the host's current guest
 * user, so login or an earlier step must run before them.
 */
package com.vellelia.lrp_v3.mid.tmsdriverapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.sendmessage.ExtensionMapper;
import com.vellelia.lrp_v3.mid.sendmessage.RunRule;
import com.vellelia.yigo.host.Start;
import com.vellelia.yigo.mid.auth.GuestUtil;
import com.vellelia.yigo.mid.base.MidCoreException;
import com.vellelia.yigo.host.SmsRuleServer;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;

/** The driver app: login, registration, SMS codes, order steps, payment and refund. */
class DriverAppTest extends HostTest {

	/**
	 * Logins with "pw1" succeed against this value, so driver rows hold the digest of the password
	 * and not the password itself.
	 */
	static final String SHA_PW1 = "02c593fd9af8254b859d426a76b6cd42847fbec1"; // SHA-1 of "pw1"

	/**
	 * Start.login runs inside a host context so it can reach the database. Its result is the
	 * user's OID, which the tests compare as a Long.
	 */
	static Object login(String role, String user, String password) throws Throwable {
		return host().run(context -> Start.login(host(), context, role, user, password));
	}

	@Test
	void loginByRoleChecksTheStoredPasswordAndSetsTheGuestUser() throws Throwable {
		// The driver's password is written as a digest by SQL, but the operator's password is set
		// through GuestUtil, so it is stored in whatever form GuestUtil writes.
		update("insert into LRP_Driver (OID, SOID, Code, Mobile, Password, Enable) values (50001, 50001, 'd50001', '13900050002', ?, 1)", SHA_PW1);
		update("insert into USER_Operator (OID, SOID, Code) values (50002, 50002, 'op50002')");
		host().run(context -> { GuestUtil.changePassword(context, 50002, "op-pw"); return null; });
		// A wrong driver password raises CustomUserException. A shipper login that uses the
		// driver's password fails with MidCoreException instead, so the two roles check
		// credentials along different paths.
		assertThrows(CustomUserException.class, () -> login("Driver", "d50001", "pw2"));
		assertThrows(MidCoreException.class, () -> login("Shipper", "op50002", "pw1"));
		// Codes are stored in lower case, yet an upper-case login succeeds, so the code lookup
		// ignores case.
		assertEquals(50002L, login("Shipper", "OP50002", "op-pw"));
		assertEquals(50001L, login("Driver", "D50001", "pw1"));
		// The last successful login sets the host's guest user. Logout puts it back to 0.
		assertEquals(50001L, host().getEnv().getGuestUserID());
		assertEquals(true, host().getEnv().get("BatchNo_IsShow"), "the after-login service process ran");
		assertEquals(true, host().run(context -> new MobileLoginService().logout(context)));
		assertEquals(0L, host().getEnv().getGuestUserID());
		// Each login leaves one record, sorted here by record OID. The operator's record still has
		// no LogoutTime (1), while logout closed the driver's record (0).
		assertEquals("USER_Operator:1,LRP_Driver:0", query("select group_concat(UserTable, ':', LogoutTime is null order by OID) r"
				+ " from SYS_GuestLoginRecord where UserID in (50001, 50002)").getString("r"));
	}

	@Test
	void registerNeedsAFreeMobileAndAnUnexpiredCode() throws Throwable {
		update("insert into LRP_Driver (OID, SOID, Code, Mobile) values (50003, 50003, 'd50003', '13900050003')");
		// 50004 is for a mobile already taken by driver 50003, 50005 expired a minute ago, and
		// 50006 is valid for nine more minutes.
		update("insert into LRP_VerificationCode (OID, SOID, Mobile, Code, ExpireTime) values (50004, 50004, '13900050003', '111111',"
				+ " now() + interval 9 minute), (50005, 50005, '13900050005', '222222', now() - interval 1 minute),"
				+ " (50006, 50006, '13900050006', '333333', now() + interval 9 minute)");
		assertEquals(true, service("LRP_Register", "13900050006", "333333"));
		// The third argument of assertThrows is only the failure message, so the error code is not
		// compared with the exception.
		assertThrows(CustomUserException.class, () -> service("LRP_Register", "13900050003", "111111"), "Error0109");
		assertThrows(CustomUserException.class, () -> service("LRP_Register", "13900050005", "222222"), "Error0110");
	}

	@Test
	void loggedInDriverChangesPassword() throws Throwable {
		update("insert into LRP_Driver (OID, SOID, Code, Password, Enable) values (50007, 50007, 'd50007', ?, 1)", SHA_PW1);
		login("Driver", "d50007", "pw1");
		// The arguments are old password, new password and confirmation. A mismatched confirmation
		// and a wrong old password each raise CustomUserException.
		assertThrows(CustomUserException.class, () -> service("LRP_DriverModifyPassWord", "pw1", "pw2", "pw3"));
		assertThrows(CustomUserException.class, () -> service("LRP_DriverModifyPassWord", "pw9", "pw2", "pw2"));
		assertEquals(true, service("LRP_DriverModifyPassWord", "pw1", "pw2", "pw2"));
		// Logging in with pw2 shows the stored digest was replaced.
		assertEquals(50007L, login("Driver", "d50007", "pw2"));
	}

	@Test
	void driverRegisterCreatesDriverAndApplicationWithEachAttachmentOnItsOwnRow() throws Throwable {
		update("insert into LRP_TruckType (OID, SOID, Code) values (50011, 50011, 'T50011')");
		String apply = "{'dataObject': 'LRP_DriverApply', 'tables': {'LRP_DriverApply_H': [{'DriverName': '李四', 'IsSelfCar': 1,"
				+ " 'City': 1, 'LoadWeight': 10.5}]}}";
		// The arguments are mobile, password, confirmation, truck type code and five attachment
		// URLs.
		Object[] args = { "13900050010", "pw1", "pw1", "T50011", "u0", "u1", "u2", "u3", "u4" };
		assertEquals(true, serviceOn(apply, "LRP_DriverRegister", args));
		// On the second call the confirmation differs, and the mobile is already registered, so
		// either check may be the one that raises.
		args[2] = "pw2";
		assertThrows(CustomUserException.class, () -> serviceOn(apply, "LRP_DriverRegister", args));
		DataTable dt = query("select d.Name, d.Password, d.ApprovalStatus, d.City, a.Status, a.TruckTypeId, a.LoadWeight,"
				+ " (select group_concat(Sequence, Url order by Sequence) from LRP_DriverApply_Att_L where SOID=a.OID) att"
				+ " from LRP_Driver d join LRP_DriverApply_H a on a.DriverId=d.OID where d.Mobile='13900050010'");
		// Expected: the name, the digest of pw1, ApprovalStatus 10, City 1, Status 1010, truck
		// type OID 50011 resolved from code T50011, and LoadWeight at four decimals. Then come the
		// attachments, one row each, with Sequence 1..5 joined to u0..u4.
		assertEquals("李四 " + SHA_PW1 + " 10 1 1010 50011 10.5000 1u0,2u1,3u2,4u3,5u4", String.join(" ", dt.getString("Name"),
				dt.getString("Password"), "" + dt.getInt("ApprovalStatus"), "" + dt.getLong("City"), "" + dt.getInt("Status"),
				"" + dt.getLong("TruckTypeId"), "" + dt.getNumeric("LoadWeight"), dt.getString("att")));
	}

	/** Order N (No 'TO'+N, owner user N) with a material line, jobs N+2 and N+3 (200) on dispatch N+6 (710, lines N+7, N+8). */
	static void order(int n) throws Throwable {
		// OwnerId 7, DispatchOrgId 9 and RequireTruckTypeId 10 are fixed. The order date lies
		// inside the FTL quote range used by truckChargeByDistanceFromTheFtlQuote.
		update("insert into LRP_TransportOrder_H (OID, SOID, No, Status, OwnerId, OwnerUserId, DispatchOrgId, RequireTruckTypeId,"
				+ " OrderDateTime, SendPartyName, SendAddress, RecvPartyName) values (?, ?, ?, 200, 7, ?, 9, 10, '2026-12-10', 'S', 'A', 'R')",
				n, n, "TO" + n, n);
		update("insert into LRP_TransportMaterial_L (OID, SOID, POID, Weight, Cubage) values (?, ?, ?, 5, 6)", n + 1, n, n);
		// Jobs point to the order by the text No ("TO"+n), not by OID.
		update("insert into LRP_TransportJob_H (OID, SOID, Status, OrderNo) values (?, ?, 200, ?), (?, ?, 200, ?)",
				n + 2, n + 2, "TO" + n, n + 3, n + 3, "TO" + n);
		update("insert into LRP_TransportJobMat_L (OID, SOID, POID, Weight) values (?, ?, ?, 1), (?, ?, ?, 1)",
				n + 4, n + 2, n + 2, n + 5, n + 3, n + 3);
		update("insert into LRP_TransportDispatch_H (OID, SOID, Status, DriverTaskStatus) values (?, ?, 710, 0)", n + 6, n + 6);
		// Each dispatch line's TJId names one job, which ties both jobs to dispatch n+6.
		update("insert into LRP_TransportDJ_L (OID, SOID, POID, TJId) values (?, ?, ?, ?), (?, ?, ?, ?)",
				n + 7, n + 6, n + 6, n + 2, n + 8, n + 6, n + 6, n + 3);
	}

	@Test
	void driverAcceptsOrRejectsADispatch() throws Throwable {
		order(50100);
		// Rejecting with a cause sets DriverTaskStatus 2 and stores the cause. Accepting
		// afterwards sets it to 1.
		assertEquals(true, service("LRP_DriverReceiveOrder", 50106L, false, "路远"));
		assertEquals("2 路远", query("select concat(DriverTaskStatus, ' ', DriverRejectCause) r from LRP_TransportDispatch_H where OID=50106").getString("r"));
		assertEquals(true, service("LRP_DriverReceiveOrder", 50106L, true));
		assertEquals(1, query("select DriverTaskStatus from LRP_TransportDispatch_H where OID=50106").getInt("DriverTaskStatus"));
	}

	@Test
	void orderStepsMoveJobDispatchAndOrder() throws Throwable {
		order(50110);
		// 50117 is dispatch line n+7, which points at job 50112. The three steps run in this order
		// on that job only.
		for (String step : new String[] { "start", "depart", "arrive" })
			serviceOn("DriverCurrentOrder:50117", "LRP_DriverOrderProcess", step);
		String sql = "select concat_ws(' ', j.Status, j.DriverStartTime is not null, j.FinishDateTime is not null, d.Status,"
				+ " d.DriverTaskStatus, o.Status, o.FinishDateTime is not null, o.LastArriveTime is not null) r from LRP_TransportJob_H j,"
				+ " LRP_TransportDispatch_H d, LRP_TransportOrder_H o where j.OID=? and d.OID=50116 and o.OID=50110";
		// Once the first job arrives, it is 900 with start and finish times set. The dispatch and
		// the order move to 750, but the order has no finish time yet.
		assertEquals("900 1 1 750 3 750 0 0", query(sql, 50112).getString("r"));
		serviceOn("DriverCurrentOrder:50118", "LRP_DriverOrderProcess", "arrive");
		// The second job skipped start, so its DriverStartTime stays null. Its arrival completes
		// the dispatch (900) and moves the order to 920 with finish and last-arrive times.
		assertEquals("900 0 1 900 3 920 1 1", query(sql, 50113).getString("r"));
		serviceOn("DriverCurrentOrder:50118", "LRP_DriverOrderProcess", "returnbill");
		// returnbill then takes the order to 940. An unknown step name is rejected below.
		assertEquals(940, query("select Status from LRP_TransportOrder_H where OID=50110").getInt("Status"));
		assertThrows(CustomUserException.class, () -> serviceOn("DriverCurrentOrder:50118", "LRP_DriverOrderProcess", "fly"));
	}

	@Test
	void savedOrderChangeIsCopiedToItsJobs() throws Throwable {
		order(50120);
		// The change edits two header fields and the material line's weight (5 to 8.5).
		assertEquals(true, serviceOn("{'dataObject': 'LRP_TransportOrder', 'OID': 50120, 'tables': {'LRP_TransportOrder_H': [{'OID': 50120,"
				+ " 'SendPartyName': 'S2', 'RecvAddress': 'B'}], 'LRP_TransportMaterial_L': [{'OID': 50121, 'Weight': 8.5}]}}",
				"LRP_DriverSaveOrderChange"));
		// Each job and its material line receive the order's header fields and the line's weight
		// and cubage. Cubage 6 comes from the order line, since the job lines had none.
		assertEquals("S2 A R B 8.5000 6.0000,S2 A R B 8.5000 6.0000", query("select group_concat(concat_ws(' ', SendPartyName,"
				+ " SendAddress, RecvPartyName, RecvAddress, m.Weight, m.Cubage)) r from LRP_TransportJob_H j join LRP_TransportJobMat_L m"
				+ " on m.SOID=j.OID where j.OrderNo='TO50120'").getString("r"));
	}

	@Test
	void truckChargeByDistanceFromTheFtlQuote() throws Throwable {
		order(50130);
		// The quote matches org 9 and truck type 10 and covers the order date. The first 100 km
		// cost 500, and each further km costs 3.
		update("insert into LRP_FTLQuote_H (OID, SOID, DispatchOrgId, TruckTypeId, EffectiveDate, ExpireDate, FirstMileage, FirstPrice,"
				+ " AdditionalMileagePrice) values (50139, 50139, 9, 10, '2026-12-01', '2026-12-31', 100, 500, 3)");
		// 80 km is within the first mileage, so the charge is the flat 500.00.
		assertEquals("500.00", service("LRP_TruckChargeByTransportOrder", 80, 50130L).toString());
		// 150.5 km gives 500 + (150.5 − 100) × 3 = 651.5.
		assertEquals("651.5000", service("LRP_TruckChargeByTransportOrder", 150.5, 50130L).toString());
		// Order 50199 does not exist, so no quote can be chosen.
		assertThrows(CustomUserException.class, () -> service("LRP_TruckChargeByTransportOrder", 80, 50199L));
	}

	@Test
	void cashPaymentIsRecordedOnceAndMarksTheOrderPaid() throws Throwable {
		order(50150);
		assertEquals(true, service("LRP_DriverSetPayStatus", 50150L, 120.5));
		// The second call still returns true, but the record read below keeps the first amount,
		// 120.50.
		assertEquals(true, service("LRP_DriverSetPayStatus", 50150L, 99));
		assertEquals("50150 7 cash 1 120.50", query("select concat_ws(' ', OwnerUserId, OwnerId, PayType, Result, Amount) r"
				+ " from LRP_OwnerPayRecords where BillNo='TO50150'").getString("r"));
		assertEquals(1, query("select PayStatus from LRP_TransportOrder_H where OID=50150").getInt("PayStatus"));
	}

	@Test
	void refundOfUnrefundedPaymentsCreditsBalanceReleasesCouponsAndNeedsThePaymentModule() throws Throwable {
		order(50160);
		update("update LRP_TransportOrder_H set PayStatus=1 where OID=50160");
		// Two successful payments of 30 and 10. The cash one (-2) already has a refund record with
		// the same BillNo.
		update("insert into LRP_OwnerPayRecords (OID, SOID, OwnerUserId, OwnerId, PayType, Result, Amount, PayNo, BillNo) values"
				+ " (50169, 50169, 50160, 7, 'amount', 1, 30, 'P1', 'TO50160-1'), (50170, 50170, 50160, 7, 'cash', 1, 10, 'P2', 'TO50160-2')");
		update("insert into LRP_OwnerRefundRecords (OID, SOID, BillNo) values (50171, 50171, 'TO50160-2')");
		update("insert into LRP_CouponRecords (OID, SOID, Status, UseNo) values (50172, 50172, 300, 'TO50160')");
		// Only the unrefunded 30 is refunded. The owner's account gets +30 with Action Refund,
		// coupon 300 goes back to 200, and PayStatus becomes 0.
		assertEquals(true, service("LRP_DriverRefund", 50160L));
		String sql = "select concat_ws(' ', (select group_concat(PayType, Amount, PayNo) from LRP_OwnerRefundRecords where BillNo like"
				+ " 'TO50160%' and Result=1), (select concat(TxMoney, Action) from LRP_OwnerAccountRecords where OwnerUserId=50160),"
				+ " (select Status from LRP_CouponRecords where OID=50172), PayStatus) r from LRP_TransportOrder_H where OID=50160";
		assertEquals("amount30.00P1 30.00Refund 200 0", query(sql).getString("r"));
		// Every payment is now refunded, so a second refund fails.
		assertThrows(CustomUserException.class, () -> service("LRP_DriverRefund", 50160L), "Error0105: nothing left to refund");
		// A wechat payment makes the refund throw, and no refund row is left for it.
		update("insert into LRP_OwnerPayRecords (OID, SOID, PayType, Result, Amount, BillNo) values (50173, 50173, 'wechat', 1, 5, 'TO50160-3')");
		assertThrows(RuntimeException.class, () -> service("LRP_DriverRefund", 50160L), "the payment module refuses refunds");
		assertEquals(0L, query("select count(*) n from LRP_OwnerRefundRecords where BillNo='TO50160-3'").getLong("n"));
	}

	@Test
	void verificationCodeIsStoredForHalfAnHourAndSentBySms() throws Throwable {
		// Port 0 lets the server pick a free port, which the SMS URL property then points at. The
		// finally block stops the server even if the service fails.
		com.sun.net.httpserver.HttpServer sms = SmsRuleServer.start(0);
		System.setProperty("syspara.SMSServiceURL", "http://127.0.0.1:" + sms.getAddress().getPort() + "/sms");
		try {
			assertEquals(true, service("LRP_VerificationCodeSave", "13900050001"));
		} finally {
			sms.stop(0);
		}
		DataTable dt = query("select Code, timestampdiff(minute, now(), ExpireTime) m from LRP_VerificationCode where Mobile='13900050001'");
		// timestampdiff truncates to whole minutes, so a 30-minute expiry read a moment later
		// shows 29.
		assertTrue(dt.getString("Code").matches("\\d{6}") && dt.getLong("m") >= 29, dt.getString("Code"));
		List<String> sent = Files.readAllLines(SmsRuleServer.outbox());
		// The last outbox line must end with the mobile, a tab and the message carrying the stored
		// code.
		assertTrue(sent.get(sent.size() - 1).endsWith("13900050001\t您的手机验证码为" + dt.getString("Code") + "，有效期30分钟"));
	}

	@Test
	void ruleCallReadsBackEveryField() throws Throwable {
		// Serializing, parsing through ExtensionMapper and serializing again must give the same
		// XML, so every field set here survives the round trip.
		RunRule rule = new RunRule();
		rule.setParams("{}");
		rule.setRulenum("R1");
		rule.setSysid("sys");
		rule.setSyspwd("pwd");
		rule.setUserid("u1");
		String xml = xml(rule);
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
		assertEquals(xml, xml((RunRule) ExtensionMapper.getTypeObject(RunRule.NAMESPACE, "runRule", reader)));
	}

	private static String xml(RunRule rule) throws Exception {
		StringWriter out = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		rule.serialize(new QName(RunRule.NAMESPACE, "runRule"), writer);
		// flush pushes anything the XML writer still holds into the StringWriter before its text
		// is read.
		writer.flush();
		return out.toString();
	}
}

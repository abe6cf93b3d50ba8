/*
 * Checks the payment jobs against transport orders seeded by order(). They cover unique bill
 * numbers for repeated payment attempts, pay status before online payment, cash and balance
 * payments, the payment notice path and the pay parameter plugin. Every order belongs to owner
 * user 70011 and owner 70021, so owner 70021's balance pays for them. orderPay reads PayStatus and
 * PayChannel back as text. payNotify calls the callback plugin directly, while Start.payNotify
 * first runs the notice check.
 */
package com.vellelia.lrp_v3.mid.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.yes.yespay.IParaService;
import com.vellelia.yes.yespay.IPaymentCallback;
import com.vellelia.yes.yespay.PaymentService;
import com.vellelia.yigo.host.Start;
import com.vellelia.yigo.struct.datatable.DataTable;

import org.json.JSONObject;

import org.junit.jupiter.api.Test;

/** The payment jobs: bill numbers, pay status, cash and balance payments, the payment notice callback. */
class PayJobsTest extends HostTest {

	/** An order of owner user 70011 / owner 70021. */
	private static void order(long oid, int payStatus) throws Throwable {
		// No is A plus the OID; the services take this as the bill number.
		update("insert into LRP_TransportOrder_H (OID, SOID, No, OwnerUserId, OwnerId, PayStatus) values (?, ?, ?, 70011, 70021, ?)",
				oid, oid, "A" + oid, payStatus);
	}

	@Test
	void uniqueBillNoCountsEarlierRefundedAttempts() throws Throwable {
		order(70001, 0);
		order(70002, 1);
		// With no pay records yet, the number is the bill's own.
		assertEquals("A70001", service("LRP_GetUniqueBillNo", "A70001"));
		update("insert into LRP_OwnerPayRecords (OID, SOID, BillNo, Result) values (70003, 70003, 'A70001', 1)");
		update("insert into LRP_OwnerRefundRecords (OID, SOID, BillNo, Result) values (70004, 70004, 'A70001', 1)");
		// One successful payment matched by one successful refund adds a suffix counting that
		// attempt: A70001-1.
		assertEquals("A70001-1", service("LRP_GetUniqueBillNo", "A70001"));
		update("insert into LRP_OwnerPayRecords (OID, SOID, BillNo, Result) values (70005, 70005, 'A70001-1', 1)");
		// A second successful payment with no refund to match it is refused.
		assertEquals("支付成功记录与退款成功记录不匹配，请确认！",
				assertThrows(CustomUserException.class, () -> service("LRP_GetUniqueBillNo", "A70001")).getMessage());
		// Order 70002 has PayStatus 1, not unpaid.
		assertEquals("单据状态不是未支付，请确认！",
				assertThrows(CustomUserException.class, () -> service("LRP_GetUniqueBillNo", "A70002")).getMessage());
		// A number with no order comes back unchanged.
		assertEquals("A70099", service("LRP_GetUniqueBillNo", "A70099"));
	}

	@Test
	void updatePayStatusBeforeOnlinePayment() throws Throwable {
		order(70006, 0);
		assertEquals(true, service("LRP_UpadtePayStatus", "A70006"));
		// The unpaid order goes to PayStatus 2, and a second call on it is refused.
		assertEquals(2, query("select PayStatus from LRP_TransportOrder_H where OID=70006").getInt("PayStatus"));
		assertEquals("单据已支付", assertThrows(CustomUserException.class, () -> service("LRP_UpadtePayStatus", "A70006")).getMessage());
	}

	@Test
	void payByCashRecordsThePaymentOnce() throws Throwable {
		order(70007, 0);
		// Returns null when it records: 30.5 is stored as 30.50 with pay type cash, and the order
		// goes to status 2, channel cash.
		assertEquals(null, service("LRP_PayByCash", "A70007", "30.5", ""));
		DataTable pay = query("select PayType, Amount, OwnerUserId from LRP_OwnerPayRecords where BillNo='A70007' and Result=1");
		assertEquals("cash 30.50 70011", pay.getString("PayType") + " " + pay.getNumeric("Amount") + " " + pay.getLong("OwnerUserId"));
		assertEquals("2 cash", orderPay(70007));
		// A repeat call on the now-paid bill returns true instead of null.
		assertEquals(true, service("LRP_PayByCash", "A70007", "30.5", ""));
		order(70014, 1);
		assertEquals("不是未付状态,请确认!", assertThrows(CustomUserException.class, () -> service("LRP_PayByCash", "A70014", "30.5", "")).getMessage());
	}

	@Test
	void payByBalanceNeedsEnoughBalance() throws Throwable {
		order(70008, 0);
		order(70009, 0);
		update("insert into LRP_OwnerAccountBalance (OID, SOID, OwnerId, Balance) values (70010, 70010, 70021, 100)");
		// Balance 100 pays 40, so the account record shows 100.00 before and 60.00 after.
		service("LRP_PayByBalance", "A70008", "40", "order A70008");
		assertEquals("1 amount", orderPay(70008));
		DataTable ar = query("select BeforeMoney, AfterMoney, TxType, Status, ExtraMessage from LRP_OwnerAccountRecords where OwnerId=70021");
		assertEquals("100.00 60.00 1 200 order A70008", ar.getNumeric("BeforeMoney") + " " + ar.getNumeric("AfterMoney") + " "
				+ ar.getInt("TxType") + " " + ar.getInt("Status") + " " + ar.getString("ExtraMessage"));
		assertEquals(1L, query("select count(*) n from LRP_OwnerPayRecords where BillNo='A70008' and PayType='amount'").getLong("n"));
		// 100.01 is more than the 60 left, so it is refused, and the order and pay records stay as
		// they were.
		assertEquals("余额不足,请确认!", assertThrows(CustomUserException.class, () -> service("LRP_PayByBalance", "A70009", "100.01", "")).getMessage());
		assertEquals("0 ", orderPay(70009));
		assertEquals(0L, query("select count(*) n from LRP_OwnerPayRecords where BillNo='A70009'").getLong("n"));
	}

	@Test
	void payNoticeIsRefusedByTheNoticeCheckAndWritesNothing() throws Throwable {
		order(70013, 2);
		// The notice check refuses this notice, so the order stays at 2 with no channel and no
		// record is written.
		assertEquals("notice refused by LRP_PayNotifyProcess", host().run(context -> Start.payNotify(host(), context,
				new JSONObject("{'businessTicketNO':'A70013','payTicketNO':'W70013','payType':'wechat','result':true,'amount':1}"))));
		assertEquals("2 ", orderPay(70013));
		assertEquals(0L, query("select count(*) n from LRP_OwnerPayRecords where PayNo='W70013'").getLong("n"));
	}

	@Test
	void payNoticeMarksTheOrderPaidOnceAndRecordsErrors() throws Throwable {
		order(70011, 2);
		order(70012, 0);
		// Amount 1999 is stored as 19.99, in hundredths; the -1 suffix bill number still reaches
		// order A70011.
		String notice = "{'businessTicketNO':'A70011-1','payTicketNO':'W70011','payType':'wechat','result':true,'amount':1999}";
		payNotify(notice);
		// The same notice sent twice leaves one pay record.
		payNotify(notice);
		assertEquals("1 wechat", orderPay(70011));
		DataTable pay = query("select BillNo, Amount, Result from LRP_OwnerPayRecords where PayNo='W70011'");
		assertEquals("1 A70011-1 19.99 1", pay.size() + " " + pay.getString("BillNo") + " " + pay.getNumeric("Amount") + " " + pay.getInt("Result"));
		// Order 70012 is at 0, not 2, so it is not marked paid, and an error record with code
		// 99999 names the bill.
		payNotify("{'businessTicketNO':'A70012','payTicketNO':'W70012','payType':'alipay','result':true,'amount':100}");
		assertEquals("0 ", orderPay(70012));
		assertEquals("99999", query("select ErrorCode from LRP_OwnerPayRecords where ErrorMessage like '%A70012%'").getString("ErrorCode"));
	}

	@Test
	void paraServiceAnswersConfiguredKeys() throws Throwable {
		// The plugin answers the notify URL key from configuration and gives null for an unknown
		// key.
		IParaService para = (IParaService) host().plugin("paraservice.LRP_getParaService");
		assertEquals("http://pay-notify.example/yigo/PayNotify", para.getPara(PaymentService.CONST_SYSPARA_PAY_NOTIFYURL));
		assertEquals(null, para.getPara("NO_SUCH_KEY"));
	}

	/** Hands a notice to the payment callback as if it had passed the notice check: test code alone. */
	private static void payNotify(String json) throws Throwable {
		host().run(context -> {
			((IPaymentCallback) host().plugin("paymentcallback.LRP_GenOwnerPayRecord")).doCallback(context, Start.notice(new JSONObject(json)));
			return null;
		});
	}

	private static String orderPay(long oid) throws Throwable {
		DataTable dt = query("select PayStatus, PayChannel from LRP_TransportOrder_H where OID=?", oid);
		return dt.getInt("PayStatus") + " " + dt.getString("PayChannel");
	}
}

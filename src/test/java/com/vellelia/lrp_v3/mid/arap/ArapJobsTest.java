/*
 * Checks how the confirm formulas of receipts, payments and their advance forms hook amounts onto
 * invoices and undo them on cancel, and how invoice post-save formulas spread hooked money over
 * statement lines. Helpers insert invoices and the document rows that reference them, then read
 * back HookMoney, UnSettleMoney and HookStatus for each invoice. Each formula runs on a JSON
 * document holding only the head row with a new Status: going from stored 100 to 200 confirms, and
 * going from 200 to 100 cancels. Rows persist between tests, so each test uses its own OID range.
 */
package com.vellelia.lrp_v3.mid.arap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.lrp_v3.mid.common.CustomUserException;

import org.junit.jupiter.api.Test;

/** Receipts and payments spread over invoices on confirm and back on cancel; invoices spread over statement lines. */
class ArapJobsTest extends HostTest {

	/** Invoices OID first, first+1, ... with these unsettled amounts, nothing hooked yet. */
	private static void invoices(String table, long first, int... unSettled) throws Throwable {
		// Each invoice starts with HookMoney 0 and HookStatus 0, and its SOID equals its OID.
		for (int i = 0; i < unSettled.length; i++)
			update("insert into " + table + " (OID, SOID, HookMoney, UnSettleMoney, HookStatus) values (?, ?, 0, ?, 0)", first + i, first + i, unSettled[i]);
	}

	/** A document's rows (OID first, ...) under parent row poid referencing invoices invoice, invoice+1, ... as they are now. */
	private static void refs(String table, long soid, long poid, long first, long invoice, int... unSettled) throws Throwable {
		// Row i points at invoice+i through both SrcOID and InvoiceOID and records that invoice's
		// current unsettled amount as both its sum and its unsettled money. For example, first
		// 70502, invoice 70511 and amounts 60, 40 give rows 70502→70511 and 70503→70512.
		for (int i = 0; i < unSettled.length; i++)
			update("insert into " + table + " (OID, SOID, POID, SrcOID, InvoiceOID, InvoiceSumMoney, InvoiceUnSettleMoney) values (?, ?, ?, ?, ?, ?, ?)",
					first + i, soid, poid, invoice + i, invoice + i, unSettled[i], unSettled[i]);
	}

	private static String hooks(String table, long first, long last) throws Throwable {
		return columns(query("select * from " + table + " where OID between ? and ? order by OID", first, last), "HookMoney", "UnSettleMoney", "HookStatus");
	}

	/** The confirm formula on the stored document with its head Status changed to status. */
	private static Object confirm(String formula, String key, long oid, int status) throws Throwable {
		// The stored row keeps its Status and only the document carries the new one, which is why
		// the tests update the stored Status before cancelling.
		return formula(formula, status(key, oid, status));
	}

	@Test
	void receiptConfirmStopsAtTheInvoiceThatUsesTheAmountUpAndCancelRestores() throws Throwable {
		update("insert into LRP_Receipt (OID, SOID, Status, ReceiptMoney) values (70501, 70501, 100, 100)");
		invoices("LRP_InvoiceReceiveable", 70511, 60, 40, 30);
		refs("LRP_InvoiceReceiveable_Show", 70501, 70501, 70502, 70511, 60, 40, 30);
		confirm("LRP_PreReceiptConfirm", "LRP_Receipt", 70501, 200);
		// The 100 is used up in order: 60 and 40 settle the first two invoices fully (HookStatus
		// 2), and the third keeps its 30 untouched.
		assertEquals("60.00 0.00 2 | 40.00 0.00 2 | 0.00 30.00 0", hooks("LRP_InvoiceReceiveable", 70511, 70513));
		update("update LRP_Receipt set Status=200 where OID=70501");
		confirm("LRP_PreReceiptConfirm", "LRP_Receipt", 70501, 100);
		assertEquals("0.00 60.00 0 | 0.00 40.00 0 | 0.00 30.00 0", hooks("LRP_InvoiceReceiveable", 70511, 70513));
		// With a statement line under the receipt, confirming returns 0 and leaves every invoice
		// as it was.
		update("insert into LRP_IncomeStatement_L_Show (OID, SOID, POID) values (70505, 70501, 70501)");
		update("update LRP_Receipt set Status=100 where OID=70501");
		assertEquals(0, confirm("LRP_PreReceiptConfirm", "LRP_Receipt", 70501, 200));
		assertEquals("0.00 60.00 0 | 0.00 40.00 0 | 0.00 30.00 0", hooks("LRP_InvoiceReceiveable", 70511, 70513));
	}

	@Test
	void paymentConfirmHooksPartlyAndRefusesInvoicesSettledSince() throws Throwable {
		update("insert into LRP_Payment (OID, SOID, Status, PaymentMoney) values (70521, 70521, 100, 80), (70522, 70522, 100, 10)");
		invoices("LRP_InvoicePayable", 70531, 60, 40);
		refs("LRP_InvoicePayable_Show", 70521, 70521, 70523, 70531, 60, 40);
		refs("LRP_InvoicePayable_Show", 70522, 70522, 70525, 70532, 40);
		confirm("LRP_PrePaymentConfirm", "LRP_Payment", 70521, 200);
		// The 80 covers the first 60 and then 20 of the second invoice's 40, which stays open for
		// 20 with HookStatus 1.
		assertEquals("60.00 0.00 2 | 20.00 20.00 1", hooks("LRP_InvoicePayable", 70531, 70532));
		// The second payment's row still records 40 unsettled, but that invoice has been partly
		// hooked since, so the confirm is refused.
		assertEquals("发票信息第1条明细所引用的发票已被核销或部分核销，请重新引用！",
				assertThrows(CustomUserException.class, () -> confirm("LRP_PrePaymentConfirm", "LRP_Payment", 70522, 200)).getMessage());
	}

	@Test
	void advanceReceiptConfirmInvoiceByInvoicePerReceiptRow() throws Throwable {
		update("insert into LRP_AdvanceReceipt (OID, SOID, Status) values (70541, 70541, 100)");
		update("insert into LRP_Receipt_Show (OID, SOID, POID, ReceiptMoney) values (70542, 70541, 70541, 50), (70543, 70541, 70541, 10)");
		invoices("LRP_InvoiceReceiveable", 70551, 50, 20, 30);
		refs("LRP_InvoiceReceiveable_Show", 70541, 70542, 70544, 70551, 50, 20);
		refs("LRP_InvoiceReceiveable_Show", 70541, 70543, 70546, 70553, 30);
		confirm("LRP_PreAdvanceReceiptConfirm", "LRP_AdvanceReceipt", 70541, 200);
		// Each receipt row spends only on its own invoices. The 50 settles the first invoice and
		// leaves the second at 20, while the 10 takes 10 of the third invoice's 30.
		assertEquals("50.00 0.00 2 | 0.00 20.00 0 | 10.00 20.00 1", hooks("LRP_InvoiceReceiveable", 70551, 70553));
		// A document with no receipt rows is rejected; org.json accepts the single-quoted JSON
		// used here.
		assertEquals("预收款信息明细不能为空", assertThrows(CustomUserException.class, () -> formula("LRP_PreAdvanceReceiptConfirm",
				"{'dataObject':'LRP_AdvanceReceipt','tables':{'LRP_AdvanceReceipt':[{'Status':200}]}}")).getMessage());
	}

	@Test
	void advancePaymentConfirmAndCancel() throws Throwable {
		update("insert into LRP_AdvancePayment (OID, SOID, Status) values (70561, 70561, 100)");
		update("insert into LRP_Payment_Show (OID, SOID, POID, PaymentMoney) values (70562, 70561, 70561, 70)");
		invoices("LRP_InvoicePayable", 70571, 30, 40, 25);
		refs("LRP_InvoicePayable_Show", 70561, 70562, 70563, 70571, 30, 40, 25);
		confirm("LRP_PreAdvancePaymentConfirm", "LRP_AdvancePayment", 70561, 200);
		// The 70 settles 30 and 40 and leaves the 25 untouched; the cancel below restores all
		// three invoices.
		assertEquals("30.00 0.00 2 | 40.00 0.00 2 | 0.00 25.00 0", hooks("LRP_InvoicePayable", 70571, 70573));
		update("update LRP_AdvancePayment set Status=200 where OID=70561");
		confirm("LRP_PreAdvancePaymentConfirm", "LRP_AdvancePayment", 70561, 100);
		assertEquals("0.00 30.00 0 | 0.00 40.00 0 | 0.00 25.00 0", hooks("LRP_InvoicePayable", 70571, 70573));
		assertEquals("预付款信息明细不能为空", assertThrows(CustomUserException.class, () -> formula("LRP_PreAdvancePaymentConfirm",
				"{'dataObject':'LRP_AdvancePayment','tables':{'LRP_AdvancePayment':[{'Status':200}]}}")).getMessage());
	}

	/** The post-save formula on a stored invoice; the statement lines as it leaves them. */
	private static String spread(String formula, String key, String statements, long oid) throws Throwable {
		// Opens the stored invoice by KEY:OID and reads the statement lines from the document the
		// formula returns, not from the database.
		return columns(formulaDocument(formula, key + ":" + oid).get(statements), "StatementHookMoney", "StatementUnSettleMoney");
	}

	@Test
	void invoiceSavesSpreadHookMoneyNetOfTaxOverStatementLines() throws Throwable {
		update("insert into LRP_InvoiceReceiveable (OID, SOID, HookMoney, TaxRate) values (70581, 70581, 113, 0.13)");
		update("insert into LRP_IncomeStatement_L_Show (OID, SOID, POID, StatementMoney) values (70582, 70581, 70581, 60), (70583, 70581, 70581, 70),"
				+ " (70584, 70581, 70581, 10)");
		// HookMoney 113 at tax rate 0.13 is 100 net of tax. Of that, 60 settles the first line and
		// 40 goes to the second, leaving it 30, while the third line is left with both values
		// empty.
		assertEquals("60.00 0 | 40.00 30.00 |  ", spread("LRP_PostInvoiceReceiveableSave", "LRP_InvoiceReceiveable", "LRP_IncomeStatement_L_Show", 70581));
		update("insert into LRP_InvoicePayable (OID, SOID, HookMoney, TaxRate) values (70591, 70591, 50, 0)");
		update("insert into LRP_ExpenseStm_L_Show (OID, SOID, POID, StatementMoney) values (70592, 70591, 70591, 20), (70593, 70591, 70591, 40)");
		// At tax rate 0 the full 50 is spread: 20 settles the first line, and 30 of the second
		// line's 40 leaves it 10.
		assertEquals("20.00 0 | 30.00 10.00", spread("LRP_PostInvoicePayableSave", "LRP_InvoicePayable", "LRP_ExpenseStm_L_Show", 70591));
	}
}

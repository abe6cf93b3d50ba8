/*
 * Checks an advance payment and, when its Status changes, writes the payment amounts onto the
 * payable invoices it references. Every payment row must have at least one invoice row whose POID
 * equals the payment's OID, or a localized error is thrown. When the stored Status goes from 100
 * to 200, each payment's PaymentMoney is applied to its invoices in row order. Each invoice is
 * loaded, has HookMoney, UnSettleMoney and HookStatus changed, and is saved. When Status goes from
 * 200 to 100, the same walk runs and subtracts the amounts instead. Status unchanged writes
 * nothing.
 */
package com.vellelia.lrp_v3.mid.arap;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;

public class LRP_PreAdvancePaymentConfirm extends BaseMidFunctionImpl {

	public Object evalImpl(String funcName, DefaultContext contex, Object[] parValues, IExecutor executor)
			throws Throwable {
		Document doc = contex.getDocument();
		DataTable dtHead = doc.get("LRP_AdvancePayment");
		DataTable dtPayment = doc.get("LRP_Payment_Show");
		DataTable dtInvoice = doc.get("LRP_InvoicePayable_Show");
		TypeConvertor.toBigDecimal(dtHead.getObject(0, "HookMoney"));
		// 预付款明细为空，提示用户“预付款信息明细不能为空”
		if (dtPayment.size() == 0) {
			String errormsg = MultilingualUtil.getLocaleString(contex, "ErrorMessage", "Error0138", "预付款信息明细不能为空");
			throw new CustomUserException(1, errormsg);
		}
		// 每条预付款明细都须有关联发票，否则提示“第N条预付款没有关联发票”
		for (int i = 0; i < dtPayment.size(); i++) {
			Long paymentOID = dtPayment.getLong(i, "OID");
			boolean flag = false;
			// The scan does not stop at the first match; any matching invoice row is enough.
			for (int j = 0; j < dtInvoice.size(); j++) {
				Long invoicePOID = dtInvoice.getLong(j, "POID");
				if (invoicePOID.equals(paymentOID)) {
					flag = true;
				}
			}
			if (flag == false) {
				String errormsg = MultilingualUtil.getLocaleString(contex, "ErrorMessage", "Error0139", "第");
				String errormsg1 = MultilingualUtil.getLocaleString(contex, "ErrorMessage", "Error0140",
						"条预付款没有没有关联发票。");
				// The reported row number is one-based, so the first payment row shows as 1.
				throw new CustomUserException(1, errormsg + (i + 1) + errormsg1);
			}
		}
		if (dtInvoice.size() > 0) {
			// The original value is the stored Status before this save and getObject is the new
			// one, so only the 100 to 200 transition triggers the write-back.
			if (TypeConvertor.toInteger(dtHead.getOriginalObject("Status")).equals(100)
					&& TypeConvertor.toInteger(dtHead.getObject("Status")).equals(200)) {
				//   确认，记录明细引用的发票信息
				for (int i = 0; i < dtPayment.size(); i++) {
					BigDecimal sumInvoiceMoney = BigDecimal.ZERO;
					Long paymentOID = dtPayment.getLong(i, "OID"); // 预付款单据OID
					BigDecimal PaymentMoney = dtPayment.getNumeric(i, "PaymentMoney"); // 预付款单据全额核销金额
					for (int j = 0; j < dtInvoice.size(); j++) {
						Long invoiceOID = dtInvoice.getLong(j, "InvoiceOID"); // 发票OID（核销行引用发票OID）
						Long invoicePOID = dtInvoice.getLong(j, "POID"); // 发票单据的POID
						if (invoicePOID.equals(paymentOID)) {
							BigDecimal invoiceUnSettleMoney = dtInvoice.getNumeric(j, "InvoiceUnSettleMoney"); // 此笔对应付款行引用发票的可核销金额
							// 被引用发票对应数据行可核销金额，需等于录入核销行核销金额
							String unSettleMoneysql = "SELECT UnSettleMoney FROM LRP_InvoicePayable h WHERE OID = ?";
							DataTable dtSettleMoney = null;
							try {
								dtSettleMoney = contex.getDBManager().execPrepareQuery(unSettleMoneysql,
										new Object[] { invoiceOID });
							} catch (Throwable e) {
								e.printStackTrace();
								// After the stack trace is printed the failure is rethrown, so a
								// failed query aborts the whole function.
								throw e;
							}
							BigDecimal orgUnSettleMoney = dtSettleMoney.getNumeric(0, "UnSettleMoney");
							if (orgUnSettleMoney.compareTo(invoiceUnSettleMoney) != 0) {
								String errormsg = MultilingualUtil.getLocaleString(contex, "ErrorMessage", "Error0141",
										"发票信息第");
								String errormsg1 = MultilingualUtil.getLocaleString(contex, "ErrorMessage", "Error0142",
										"条明细所引用的发票已被核销或部分核销，请重新引用！");
								throw new CustomUserException(1, errormsg + (j + 1) + errormsg1);
							}
							DefaultContext newContext = new DefaultContext(contex);
							LoadData load = new LoadData("LRP_InvoicePayable", invoiceOID);
							Document docu = load.load(newContext, null);
							DataTable dtHeadInvoice = docu.get("LRP_InvoicePayable");
							BigDecimal hookMoneyInvoice = dtHeadInvoice.getNumeric(0, "HookMoney");
							BigDecimal waitHookMoney = dtHeadInvoice.getNumeric(0, "UnSettleMoney"); // 待核销金额
							BigDecimal sumInvoiceMoneyPre = sumInvoiceMoney; // 赋值上一明细的累计?
							// This is a running total of this payment's invoice amounts, restarted
							// at zero for each payment row.
							sumInvoiceMoney = sumInvoiceMoney.add(invoiceUnSettleMoney);
							boolean flag = false;
							// An invoice covered fully moves its whole open amount into HookMoney
							// and gets HookStatus 2. For PaymentMoney 100 over invoices open 60
							// and 70, the first invoice gets 60 hooked.
							if (PaymentMoney.compareTo(sumInvoiceMoney) >= 0) { 
								dtHeadInvoice.setNumeric("HookMoney", hookMoneyInvoice.add(invoiceUnSettleMoney)); //核销金额 本次核销金额+（核销金额）
								dtHeadInvoice.setNumeric("UnSettleMoney", waitHookMoney.subtract(invoiceUnSettleMoney));
								dtHeadInvoice.setInt(0, "HookStatus", 2);
							}
							if (PaymentMoney.compareTo(sumInvoiceMoney) == -1) { 
								// The second invoice takes only 100 - 60 = 40, leaving 70 - 40 =
								// 30 open with HookStatus 1, and the payment stops there.
								BigDecimal thisInvoiceHookMoney = PaymentMoney.subtract(sumInvoiceMoneyPre);
								dtHeadInvoice.setNumeric("HookMoney", hookMoneyInvoice.add(thisInvoiceHookMoney));
								dtHeadInvoice.setNumeric("UnSettleMoney", waitHookMoney.subtract(thisInvoiceHookMoney));
								dtHeadInvoice.setInt(0, "HookStatus", 1);
								flag = true;
							}
							SaveData saInvoice = new SaveData("LRP_InvoicePayable", null, docu);
							saInvoice.save(newContext);
							// The loop also stops when the payment matches the running total
							// exactly, so later invoices of this payment are not touched.
							if (flag || PaymentMoney.compareTo(sumInvoiceMoney) == 0) {
								break;
							}
						}
					}
				}
			}
			// 反确认来源发票回写
			if (TypeConvertor.toInteger(dtHead.getOriginalObject("Status")).equals(200)
					&& TypeConvertor.toInteger(dtHead.getObject("Status")).equals(100)) {
				//   取消确认，回写扣减发票上已核销金额。
				for (int i = 0; i < dtPayment.size(); i++) {
					BigDecimal sumInvoiceMoney = BigDecimal.ZERO;
					Long paymentOID = dtPayment.getLong(i, "OID"); // 预付款单据OID
					BigDecimal receiptMoney = dtPayment.getNumeric(i, "PaymentMoney"); // 预付款单据全额核销金额
					for (int j = 0; j < dtInvoice.size(); j++) {
						Long invoiceOID = dtInvoice.getLong(j, "InvoiceOID"); // 发票OID（核销行引用发票OID）
						Long invoicePOID = dtInvoice.getLong(j, "POID"); // 发票单据的POID
						if (invoicePOID.equals(paymentOID)) {
							BigDecimal invoiceMoney = dtInvoice.getNumeric(j, "InvoiceSumMoney"); //  引用发票明细的总金额
							BigDecimal invoiceUnSettleMoney = dtInvoice.getNumeric(j, "InvoiceUnSettleMoney"); // 此笔对应付款行引用发票的可核销金额
							DefaultContext newContext = new DefaultContext(contex);
							LoadData load = new LoadData("LRP_InvoicePayable", invoiceOID);
							Document docu = load.load(newContext, null);
							DataTable dtHeadInvoice = docu.get("LRP_InvoicePayable");
							BigDecimal hookMoneyInvoice = dtHeadInvoice.getNumeric(0, "HookMoney");
							BigDecimal waitHookMoney = dtHeadInvoice.getNumeric(0, "UnSettleMoney"); // 待核销金额
							BigDecimal sumInvoiceMoneyPre = sumInvoiceMoney; // 赋值上一明细的累计?
							sumInvoiceMoney = sumInvoiceMoney.add(invoiceUnSettleMoney);
							boolean flag = false;
							if (receiptMoney.compareTo(sumInvoiceMoney) >= 0) { // 发票核销金额大于等于这笔算账核销行，则是完全核销
								dtHeadInvoice.setNumeric("HookMoney", hookMoneyInvoice.subtract(invoiceUnSettleMoney)); //核销金额
								dtHeadInvoice.setNumeric("UnSettleMoney", waitHookMoney.add(invoiceUnSettleMoney));
								// HookStatus returns to 0 only when the restored open amount
								// equals the invoice row's InvoiceSumMoney. Otherwise it is 1.
								if ((waitHookMoney.add(invoiceUnSettleMoney)).compareTo(invoiceMoney) == 0) {
									dtHeadInvoice.setInt(0, "HookStatus", 0);
								}else {
									dtHeadInvoice.setInt(0, "HookStatus", 1);
								}
							}
							if (receiptMoney.compareTo(sumInvoiceMoney) == -1) { // 发票核销金额小于这笔算账核销金额，则是部分核销
								// The last invoice gets back only the remainder. With 100 over 60
								// and 70, that is 40, added back to UnSettleMoney.
								BigDecimal thisInvoiceHookMoney = receiptMoney.subtract(sumInvoiceMoneyPre);
								dtHeadInvoice.setNumeric("HookMoney", hookMoneyInvoice.subtract(thisInvoiceHookMoney));
								dtHeadInvoice.setNumeric("UnSettleMoney", waitHookMoney.add(thisInvoiceHookMoney));
								dtHeadInvoice.setInt(0, "HookStatus", 1);
								if ((waitHookMoney.add(thisInvoiceHookMoney)).compareTo(invoiceMoney) == 0) {
									dtHeadInvoice.setInt(0, "HookStatus", 0);
								}else {
									dtHeadInvoice.setInt(0, "HookStatus", 1);
								}
								flag = true;
							}
							SaveData saInvoice = new SaveData("LRP_InvoicePayable", null, docu);
							saInvoice.save(newContext);
							// The stop rule is the same as in confirmation, so the reversal visits
							// the same invoices that confirmation changed.
							if (flag || receiptMoney.compareTo(sumInvoiceMoney) == 0) {
								break;
							}
						}
					}
				}

			}
		}
		return null;
	}

}

/*
 * Applies a receipt's amount to the receivable invoices it references, or undoes that application,
 * depending on how the head Status changed in this save. Nothing is done and 0 is returned when
 * the income statement show table has any rows. Invoice rows are handled in table order, and a
 * running total of their InvoiceUnSettleMoney values decides how much each invoice gets. An
 * invoice gets its full row amount while the receipt still covers the running total, and only the
 * remainder when it does not. The loop stops once the receipt is used up. Each invoice is loaded
 * as its own document in a new context, then its HookMoney, UnSettleMoney and HookStatus are
 * changed and the document is saved.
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

/**
 * 回款单预核销拆单
 */
public class LRP_PreReceiptConfirm extends BaseMidFunctionImpl {

    @Override
    public Object evalImpl(String name, DefaultContext context, Object[] Params, IExecutor executor) throws Throwable {
        Document doc = context.getDocument();
        DataTable dtHead = doc.get("LRP_Receipt");
        DataTable dtInvoice = doc.get("LRP_InvoiceReceiveable_Show");
        DataTable dtStatement = doc.get("LRP_IncomeStatement_L_Show");

        BigDecimal sumMoney = BigDecimal.ZERO;//发票核销金额
        BigDecimal sumInvoiceMoney = BigDecimal.ZERO;//发票核销逐条累加金额
        // The receipt amount is read from row 0 of the head table and caps everything taken from
        // the invoices below.
        BigDecimal receiptMoney = TypeConvertor.toBigDecimal(dtHead.getObject(0, "ReceiptMoney"));//回款单表头金额

        // This check runs before any invoice is loaded, so no invoice is changed when statement
        // rows exist.
        if (dtStatement.size() > 0) {
            return 0;
        }

        if (dtInvoice.size() > 0) {
            for (int i = 0; i < dtInvoice.size(); i++) {
                BigDecimal invoiceUnSettleMoney = TypeConvertor.toBigDecimal(dtInvoice.getObject(i, "InvoiceUnSettleMoney"));
                sumMoney = sumMoney.add(invoiceUnSettleMoney);
            }

            // The status before editing is compared with the current status, so only the change
            // from 100 to 200 applies amounts. The reverse change (200 to 100) resets them, and
            // the two conditions cannot both hold in one call.
            if (TypeConvertor.toInteger(dtHead.getOriginalObject("Status")).equals(100)
                    && TypeConvertor.toInteger(dtHead.getObject("Status")).equals(200)) {//单据进行预核销
                for (int i = 0; i < dtInvoice.size(); i++) {//逐条查询发票的核销信息进行拆单
                    //拆单前再次判断拟核销金额和发票的未结算金额是否相同
                    Long invoiceOID = dtInvoice.getLong(i, "SrcOID");
                    BigDecimal invoiceUnSettleMoney = dtInvoice.getNumeric(i, "InvoiceUnSettleMoney");
                    String unSettleMoneysql = "SELECT UnSettleMoney FROM LRP_InvoiceReceiveable h WHERE OID = ?";
                    DataTable dtSettleMoney = null;
                    try {
                        dtSettleMoney = context.getDBManager().execPrepareQuery(unSettleMoneysql, new Object[]{invoiceOID});
                    } catch (Throwable e) {
                        throw e;
                    }
                    // Row 0 of the query result holds the invoice's current unsettled amount in
                    // the database.
                    BigDecimal orgUnSettleMoney = dtSettleMoney.getNumeric(0, "UnSettleMoney");
                    // compareTo ignores scale, so 100.0 and 100.00 count as equal. A difference
                    // means the invoice changed after it was referenced, and the error names the
                    // 1-based row number.
                    if (orgUnSettleMoney.compareTo(invoiceUnSettleMoney) != 0) {
                        String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0141", "发票信息第");
                        String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0142", "条明细所引用的发票已被核销或部分核销，请重新引用！");
                        throw new CustomUserException(1, errormsg1 + (i + 1) + errormsg2);
                    }
                    DefaultContext newContext = new DefaultContext(context);
                    LoadData load = new LoadData("LRP_InvoiceReceiveable", invoiceOID.longValue());
                    Document invoiceDoc = load.load(newContext, null);
                    DataTable invoiceHead = invoiceDoc.get("LRP_InvoiceReceiveable");
                    BigDecimal hookMoney = invoiceHead.getNumeric(0, "HookMoney");
                    BigDecimal unSettleMoney = invoiceHead.getNumeric(0, "UnSettleMoney");
                    // The running total before this row is kept so a partial invoice receives
                    // exactly what the receipt has left after the earlier rows.
                    BigDecimal sumInvoiceMoneyPre = sumInvoiceMoney;
                    sumInvoiceMoney = sumInvoiceMoney.add(invoiceUnSettleMoney);
                    boolean flag = false;
                    // Example: a receipt of 250 with rows of 100 and 200. Row 1 brings the total
                    // to 100, which is no more than 250, so the full 100 is hooked and HookStatus
                    // becomes 2. Row 2 brings the total to 300, more than 250, so the partial
                    // branch hooks 250 - 100 = 150.
                    if (receiptMoney.compareTo(sumInvoiceMoney) >= 0) {//回款单金额大于等于发票累加金额时，当前发票已核销未结算金额全部核销掉
                        invoiceHead.setNumeric("HookMoney", hookMoney.add(invoiceUnSettleMoney));
                        invoiceHead.setNumeric("UnSettleMoney", unSettleMoney.subtract(invoiceUnSettleMoney));
                        invoiceHead.setInt(0, "HookStatus", Integer.valueOf(2));
                    }
                    // Equality falls into the full branch above; the loop stops after that invoice.
                    if (receiptMoney.compareTo(sumInvoiceMoney) == -1) {//回款单金额小于发票累加金额时，当前发票已核销未结算金额部分核销
                        // This amount is the receipt minus everything assigned to earlier rows.
                        BigDecimal thisInvoiceHookMoney = receiptMoney.subtract(sumInvoiceMoneyPre);//本次发票的核销金额
                        invoiceHead.setNumeric("HookMoney", hookMoney.add(thisInvoiceHookMoney));
                        invoiceHead.setNumeric("UnSettleMoney", unSettleMoney.subtract(thisInvoiceHookMoney));
                        invoiceHead.setInt(0, "HookStatus", Integer.valueOf(1));
                        flag = true;
                    }
                    SaveData saInvoice = new SaveData("LRP_InvoiceReceiveable", null, invoiceDoc);
                    saInvoice.save(newContext);
                    // The loop stops after a partial invoice or when the receipt exactly matches
                    // the running total, so later rows are neither loaded nor saved.
                    if (flag || receiptMoney.compareTo(sumInvoiceMoney) == 0) {
                        break;
                    }
                }
            }
            // The reset uses the same row order and the same running-total split as the apply
            // step, and subtracts each amount from HookMoney instead of adding it. No database
            // recheck is made here.
            if (TypeConvertor.toInteger(dtHead.getOriginalObject("Status")).equals(200)
                    && TypeConvertor.toInteger(dtHead.getObject("Status")).equals(100)) {//单据进行预核销重置
                for (int i = 0; i < dtInvoice.size(); i++) {//逐条恢复发票的核销信息
                    Long invoiceOID = dtInvoice.getLong(i, "SrcOID");
                    // The invoice total decides whether the restored unsettled amount makes the
                    // invoice fully unhooked again.
                    BigDecimal invoiceMoney = dtInvoice.getNumeric(i, "InvoiceSumMoney");
                    BigDecimal invoiceUnSettleMoney = dtInvoice.getNumeric(i, "InvoiceUnSettleMoney");
                    DefaultContext newContext = new DefaultContext(context);
                    LoadData load = new LoadData("LRP_InvoiceReceiveable", invoiceOID.longValue());
                    Document invoiceDoc = load.load(newContext, null);
                    DataTable invoiceHead = invoiceDoc.get("LRP_InvoiceReceiveable");
                    BigDecimal hookMoney = invoiceHead.getNumeric(0, "HookMoney");
                    BigDecimal unSettleMoney = invoiceHead.getNumeric(0, "UnSettleMoney");
                    BigDecimal sumInvoiceMoneyPre = sumInvoiceMoney;
                    sumInvoiceMoney = sumInvoiceMoney.add(invoiceUnSettleMoney);
                    boolean flag = false;
                    if (receiptMoney.compareTo(sumInvoiceMoney) >= 0) {//回款单金额大于等于发票累加金额时，当前发票的核销金额全部恢复
                        invoiceHead.setNumeric("HookMoney", hookMoney.subtract(invoiceUnSettleMoney));
                        invoiceHead.setNumeric("UnSettleMoney", unSettleMoney.add(invoiceUnSettleMoney));
                        // HookStatus goes back to 0 only when the restored UnSettleMoney equals
                        // the row's InvoiceSumMoney, and otherwise stays 1.
                        if (unSettleMoney.add(invoiceUnSettleMoney).compareTo(invoiceMoney) == 0) {
                            invoiceHead.setInt(0, "HookStatus", Integer.valueOf(0));
                        } else {
                            invoiceHead.setInt(0, "HookStatus", Integer.valueOf(1));
                        }
                    }
                    if (receiptMoney.compareTo(sumInvoiceMoney) == -1) {//回款单金额小于发票累加金额时，当前发票的核销金额部分恢复
                        // Only the part of the receipt left after the earlier rows is given back
                        // to this invoice.
                        BigDecimal thisInvoiceHookMoney = receiptMoney.subtract(sumInvoiceMoneyPre);//本次发票的恢复金额
                        invoiceHead.setNumeric("HookMoney", hookMoney.subtract(thisInvoiceHookMoney));
                        invoiceHead.setNumeric("UnSettleMoney", unSettleMoney.add(thisInvoiceHookMoney));
                        invoiceHead.setInt(0, "HookStatus", Integer.valueOf(1));
                        if (unSettleMoney.add(thisInvoiceHookMoney).compareTo(invoiceMoney) == 0) {
                            invoiceHead.setInt(0, "HookStatus", Integer.valueOf(0));
                        } else {
                            invoiceHead.setInt(0, "HookStatus", Integer.valueOf(1));
                        }
                        flag = true;
                    }
                    SaveData saInvoice = new SaveData("LRP_InvoiceReceiveable", null, invoiceDoc);
                    saInvoice.save(newContext);
                    // The same stop rule as the apply loop ends the reset at the invoice where the
                    // receipt ran out.
                    if (flag || receiptMoney.compareTo(sumInvoiceMoney) == 0) {
                        break;
                    }
                }
            }
        }
        // Null is returned both after processing and when the status did not change in either of
        // the two checked ways; only the statement-row case returns 0.
        return null;
    }
}

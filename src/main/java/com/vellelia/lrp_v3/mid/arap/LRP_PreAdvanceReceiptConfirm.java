/*
 * Confirms an advance-receipt document by checking that each receipt row is linked to invoices,
 * then pushing its amount onto those receivable invoices. A receipt row owns the invoice rows
 * whose POID equals its OID. When the head Status changes from 100 to 200, each receipt's
 * ReceiptMoney is spread over its linked invoices in table order: each invoice document is loaded,
 * its HookMoney, UnSettleMoney and HookStatus are adjusted, and it is saved. When Status changes
 * from 200 back to 100, the same walk reverses those amounts.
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
 * Holds no fields, so all state lives in locals for one evalImpl call on the context's document.
 */
public class LRP_PreAdvanceReceiptConfirm extends BaseMidFunctionImpl{

	/**
	 * Reads the head, receipt and invoice tables of the context document; the name, params and
	 * executor arguments are not read.
	 */
	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] params, IExecutor executor) throws Throwable {
		Document doc = context.getDocument();
		DataTable dtHead = doc.get("LRP_AdvanceReceipt");
		DataTable dtReceipt = doc.get("LRP_Receipt_Show");
		DataTable dtInvoice = doc.get("LRP_InvoiceReceiveable_Show");
		// An empty receipt table is rejected before the link check, because that check would
		// otherwise pass with nothing to confirm.
		if(dtReceipt.size()==0){
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0143", "预收款信息明细不能为空");
			throw new CustomUserException(1, errormsg);
		}
		// For each receipt row, every invoice row is scanned and flag is set on any POID match;
		// the error joins two localized halves around the 1-based row number, so i = 2 reports row
		// 3.
		for (int i = 0; i < dtReceipt.size(); i++) {
			Long receiptOID = dtReceipt.getLong(i, "OID");
			boolean flag = false;
			for (int j = 0; j < dtInvoice.size(); j++) {
				Long invoicePOID = dtInvoice.getLong(j,"POID");
				if(invoicePOID.equals(receiptOID)){
					flag=true;
				}
			}
			if(!flag){
				String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0144", "第");
				String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0145", "条预收款没有没有关联发票。");
				throw new CustomUserException(1, errormsg1+(i+1)+errormsg2);
			}
		}
		if(dtInvoice.size()>0){
			// The block runs only when the original Status is 100 and the current one is 200. A
			// document saved again at 200 changes no invoices.
			if(TypeConvertor.toInteger(dtHead.getOriginalObject("Status")).equals(100)
					&&TypeConvertor.toInteger(dtHead.getObject("Status")).equals(200)){ //核销
				// For each receipt, sumInvoiceMoney restarts at zero and accumulates the
				// InvoiceUnSettleMoney of its matching invoice rows in table order.
				for (int i = 0; i < dtReceipt.size(); i++) {
					Long receiptOID = dtReceipt.getLong(i, "OID");
					BigDecimal receiptMoney = dtReceipt.getNumeric(i,"ReceiptMoney");
					BigDecimal sumInvoiceMoney =BigDecimal.ZERO ;
					for (int j = 0; j < dtInvoice.size(); j++) {
						Long invoiceOID = dtInvoice.getLong(j,"InvoiceOID");
						Long invoicePOID = dtInvoice.getLong(j,"POID");
						if(invoicePOID.equals(receiptOID)){
							BigDecimal invoiceUnSettleMoney = dtInvoice.getNumeric(j,"InvoiceUnSettleMoney");
							// The unsettled amount read from the database for the invoice must
							// equal the amount captured on the row. Any difference aborts with a
							// localized message carrying the 1-based invoice row number, before
							// this invoice is written.
							String unSettleMoneysql = "SELECT UnSettleMoney FROM LRP_InvoiceReceiveable h WHERE OID = ?";
							DataTable dtSettleMoney = null;
							try {
								dtSettleMoney = context.getDBManager().execPrepareQuery(unSettleMoneysql,invoiceOID);
							} catch (Throwable e) {
								throw e;
							}
							BigDecimal orgUnSettleMoney= dtSettleMoney.getNumeric(0, "UnSettleMoney");
							if(orgUnSettleMoney.compareTo(invoiceUnSettleMoney)!=0){
								String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0141", "发票信息第");
								String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0142", "条明细所引用的发票已被核销或部分核销，请重新引用！");
								throw new CustomUserException(1, errormsg1+(j+1)+errormsg2);
							}
							// Each invoice is loaded and saved through its own DefaultContext
							// built from the current one, not the context that holds the advance
							// receipt document.
							DefaultContext newContext = new DefaultContext(context);
							LoadData load = new LoadData("LRP_InvoiceReceiveable", invoiceOID);
	
							Document invoiceDoc = load.load(newContext, null);
							DataTable invoiceHead = invoiceDoc.get("LRP_InvoiceReceiveable");
							BigDecimal hookMoney = invoiceHead.getNumeric(0, "HookMoney");
							BigDecimal unSettleMoney= invoiceHead.getNumeric(0, "UnSettleMoney");
							
							// sumInvoiceMoneyPre keeps the total before this invoice, so a partial
							// amount can be computed. For example, ReceiptMoney 100 with linked
							// invoices of 60 then 70: the first gives sum 60 ≤ 100, so it is fully
							// hooked (HookMoney +60, UnSettleMoney −60, HookStatus 2). The second
							// gives sum 130 > 100, so only 100 − 60 = 40 is hooked, with
							// HookStatus 1.
							BigDecimal sumInvoiceMoneyPre = sumInvoiceMoney;							
							sumInvoiceMoney = sumInvoiceMoney.add(invoiceUnSettleMoney);
							boolean flag=false;
							if(receiptMoney.compareTo(sumInvoiceMoney)>=0){
								invoiceHead.setNumeric("HookMoney", hookMoney.add(invoiceUnSettleMoney));
								invoiceHead.setNumeric("UnSettleMoney", unSettleMoney.subtract(invoiceUnSettleMoney));
								invoiceHead.setInt(0 ,"HookStatus", 2);	
							}								
							if(receiptMoney.compareTo(sumInvoiceMoney)==-1){
								BigDecimal thisInvoiceHookMoney = receiptMoney.subtract(sumInvoiceMoneyPre);
								invoiceHead.setNumeric("HookMoney", hookMoney.add(thisInvoiceHookMoney));
								invoiceHead.setNumeric("UnSettleMoney", unSettleMoney.subtract(thisInvoiceHookMoney));
								invoiceHead.setInt(0 ,"HookStatus", 1);
								flag=true;
							}
							SaveData saInvoice = new SaveData("LRP_InvoiceReceiveable",null,invoiceDoc);
							saInvoice.save(newContext);
							// The walk stops after a partial hook or when the running sum exactly
							// equals ReceiptMoney, so any later linked invoices are not touched.
							if(flag || receiptMoney.compareTo(sumInvoiceMoney) == 0){
								break;
							}
						}
					}
				}
			}
			// Cancellation runs when Status changes from 200 to 100. It replays the same
			// allocation order, subtracting from HookMoney and adding to UnSettleMoney, with no
			// database re-check of the invoice.
			if(TypeConvertor.toInteger(dtHead.getOriginalObject("Status")).equals(200)
					&&TypeConvertor.toInteger(dtHead.getObject("Status")).equals(100)) { //取消核销
				for (int i = 0; i < dtReceipt.size(); i++) {
					BigDecimal sumInvoiceMoney = BigDecimal.ZERO;
					Long receiptOID = dtReceipt.getLong(i, "OID");
					BigDecimal receiptMoney = dtReceipt.getNumeric(i,"ReceiptMoney");
					for (int j = 0; j < dtInvoice.size(); j++) {
						Long invoiceOID = dtInvoice.getLong(j,"InvoiceOID");
						Long invoicePOID = dtInvoice.getLong(j,"POID");
						if(invoicePOID.equals(receiptOID)){
							// InvoiceSumMoney from the row is the full invoice amount, used to
							// tell whether the invoice is back to fully unsettled.
							BigDecimal invoiceMoney = dtInvoice.getNumeric(j,"InvoiceSumMoney");
							BigDecimal invoiceUnSettleMoney = dtInvoice.getNumeric(j,"InvoiceUnSettleMoney");
							DefaultContext newContext = new DefaultContext(context);
							LoadData load = new LoadData("LRP_InvoiceReceiveable", invoiceOID);
	
							Document invoiceDoc = load.load(newContext, null);
							DataTable invoiceHead = invoiceDoc.get("LRP_InvoiceReceiveable");
							BigDecimal hookMoney = invoiceHead.getNumeric(0, "HookMoney");
							BigDecimal unSettleMoney= invoiceHead.getNumeric(0, "UnSettleMoney");
							
							BigDecimal sumInvoiceMoneyPre = sumInvoiceMoney;							
							sumInvoiceMoney = sumInvoiceMoney.add(invoiceUnSettleMoney);
							boolean flag=false;
							if(receiptMoney.compareTo(sumInvoiceMoney)>=0){
								invoiceHead.setNumeric("HookMoney", hookMoney.subtract(invoiceUnSettleMoney));
								invoiceHead.setNumeric("UnSettleMoney", unSettleMoney.add(invoiceUnSettleMoney));
								// HookStatus becomes 0 when the restored UnSettleMoney equals the
								// full amount, else 1. For example, an invoice of 60 with 0
								// unsettled and a row amount of 60 restores to 60, which gives
								// status 0.
								if(unSettleMoney.add(invoiceUnSettleMoney).compareTo(invoiceMoney)==0)
									invoiceHead.setInt(0 ,"HookStatus", 0);
								else
									invoiceHead.setInt(0 ,"HookStatus", 1);
							}								
							if(receiptMoney.compareTo(sumInvoiceMoney)==-1){
								// With the 100 / 60 / 70 example, the second invoice gets
								// HookMoney −40 and UnSettleMoney +40. The status of 1 set next is
								// then replaced by the full-amount comparison below.
								BigDecimal thisInvoiceHookMoney = receiptMoney.subtract(sumInvoiceMoneyPre);
								invoiceHead.setNumeric("HookMoney", hookMoney.subtract(thisInvoiceHookMoney));
								invoiceHead.setNumeric("UnSettleMoney", unSettleMoney.add(thisInvoiceHookMoney));
								invoiceHead.setInt(0 ,"HookStatus", 1);
								
								if(unSettleMoney.add(thisInvoiceHookMoney).compareTo(invoiceMoney)==0)
									invoiceHead.setInt(0 ,"HookStatus", 0);
								else
									invoiceHead.setInt(0 ,"HookStatus", 1);
								flag=true;
							}
							SaveData saInvoice = new SaveData("LRP_InvoiceReceiveable",null,invoiceDoc);
							saInvoice.save(newContext);
							if(flag || receiptMoney.compareTo(sumInvoiceMoney) == 0){
								break;
							}
						}
					}
				}
			}
		}
		// Returns null on every path that does not throw.
		return null;
	}

}

/*
 * Registers this module's mid-tier functions under the names they are called by. getImplTable
 * returns rows of two elements, a name string first and then an implementation instance. Rows are
 * grouped under short business-area comments, and one group heading appears twice. A name string
 * does not always match its class name: "LRP_delzero" maps to LRP_DelZero and "LRP_genCouponNo"
 * maps to LRP_GenCouponNo. Classes without an import, such as LRP_WavePreSave, come from this same
 * package.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.lrp_v3.mid.arap.LRP_PostInvoicePayableSave;
import com.vellelia.lrp_v3.mid.arap.LRP_PostInvoiceReceiveableSave;
import com.vellelia.lrp_v3.mid.arap.LRP_PreAdvancePaymentConfirm;
import com.vellelia.lrp_v3.mid.arap.LRP_PreAdvanceReceiptConfirm;
import com.vellelia.lrp_v3.mid.arap.LRP_PrePaymentConfirm;
import com.vellelia.lrp_v3.mid.arap.LRP_PreReceiptConfirm;
import com.vellelia.lrp_v3.mid.charge.LRP_ExpenseStatement_PreSave;
import com.vellelia.lrp_v3.mid.charge.LRP_IncomeStatement_PreSave;
import com.vellelia.lrp_v3.mid.charge.LRP_PostLoad_W_IncomeTerm;
import com.vellelia.lrp_v3.mid.charge.LRP_PreSave_ExpenseLine;
import com.vellelia.lrp_v3.mid.charge.LRP_PreSave_IncomeLine;
import com.vellelia.lrp_v3.mid.charge.LRP_PreSave_O_ExpenseTerm;
import com.vellelia.lrp_v3.mid.charge.LRP_PreSave_O_IncomeTerm;
import com.vellelia.lrp_v3.mid.charge.LRP_PreSave_T_ExpenseTerm;
import com.vellelia.lrp_v3.mid.charge.LRP_PreSave_T_IncomeTerm;
import com.vellelia.lrp_v3.mid.charge.LRP_PreSave_W_IncomeTerm;
import com.vellelia.lrp_v3.mid.coupon.LRP_GenCouponNo;
import com.vellelia.lrp_v3.mid.employeemanage.LRP_UpdateDriverByApply;
import com.vellelia.lrp_v3.mid.packing.LRP_PackingMaterialTypePreSave;
import com.vellelia.lrp_v3.mid.packing.LRP_PreSave_PackingStrategy;
import com.vellelia.lrp_v3.mid.tms.LRP_TransOrderConfirm;
import com.vellelia.lrp_v3.mid.tms.LRP_TransOrderPostLoad;
import com.vellelia.lrp_v3.mid.tms.LRP_TransOrderPreSave;
import com.vellelia.lrp_v3.mid.tmsuserapp.LRP_DelZero;
import com.vellelia.lrp_v3.mid.tmsuserapp.LRP_Promotions;
import com.vellelia.lrp_v3.mid.wms.LRP_KittingFinishedPostSave;
import com.vellelia.lrp_v3.mid.wms.LRP_KittingSerialPreSave;
import com.vellelia.lrp_v3.mid.wms.LRP_NeedExchange;
import com.vellelia.yigo.parser.BaseFunImplCluster;

public class MidFunction  extends BaseFunImplCluster{
	/**
	 * Each call builds a new table with new instances. Each of the 40 names appears only once, so
	 * a new row needs a name not already used. Adding a function means adding a row here and, for
	 * a class from another package, its import.
	 */
	public Object[][] getImplTable() {
		// Each entry is itself an Object array: index 0 holds the name string and index 1 holds
		// the function object.
		return new Object[][] { 
				//订单中心
				{ "LRP_PreSaveCheckSerial",new LRP_PreSaveCheckSerial()},  //序列号检查
				//出库管理
				{ "LRP_WavePreSave", new LRP_WavePreSave()}, //波次管理保存时的校验
				//InventoryManagement 库存管理
				{ "LRP_PostTxBillSave", new LRP_PostTxBillSave()}, //库存事务处理后处理
				{ "LRP_PreTxBillDelete", new LRP_PreTxBillDelete()}, //库存事务处理删除前处理
				{ "LRP_TransportDispatchPreSave", new LRP_TransportDispatchPreSave() }, 
				//调度管理
				{ "LRP_TransOrderConfirm", new LRP_TransOrderConfirm()},//第三方物流确认
				{ "LRP_NeedExchange", new LRP_NeedExchange()},//第三方物流调度
				{ "LRP_TransOrderPreSave", new LRP_TransOrderPreSave()},//运输调度单保存前的校验
				//运费管理
				{ "LRP_PreSave_T_IncomeTerm", new LRP_PreSave_T_IncomeTerm()}, //运费管理-收入子表保存前事件
				{ "LRP_KittingSerialPreSave", new LRP_KittingSerialPreSave()}, //套件SN, 保存前的处理
				//调度管理
				{ "LRP_TransOrderPostLoad", new LRP_TransOrderPostLoad()}, //行程编号
				{ "LRP_QuantUserDefFieldsPreSave", new LRP_QuantUserDefFieldsPreSave()},  //量化自定义字段保存前，复制相应值
				{ "LRP_MapFeedbackQtyCalculate", new LRP_MapFeedbackQtyCalculate()},  //任务执行行项关联入库数量填写时数量计算
				{ "LRP_PreSave_IncomeLine", new LRP_PreSave_IncomeLine()},  //收入明细校验
				
				{ "LRP_ExpenseStatement_PreSave", new LRP_ExpenseStatement_PreSave()},  //应付对账单保存前校验
				{ "LRP_IncomeStatement_PreSave", new LRP_IncomeStatement_PreSave()},  //应收对账单保存前校验
				{ "LRP_PreSave_ExpenseLine", new LRP_PreSave_ExpenseLine()},  //支出明细校验
				{ "LRP_PreSave_W_IncomeTerm", new LRP_PreSave_W_IncomeTerm()},  //仓储收入条款保存前校验
				{ "LRP_PreSave_T_ExpenseTerm", new LRP_PreSave_T_ExpenseTerm()},  //运输支出条款保存前校验
				{ "LRP_PreSave_O_IncomeTerm", new LRP_PreSave_O_IncomeTerm()},  //其他收入条款保存前校验
				{ "LRP_PreSave_O_ExpenseTerm", new LRP_PreSave_O_ExpenseTerm()},  //其他支出条款保存前校验
				{ "LRP_PostLoad_W_IncomeTerm", new LRP_PostLoad_W_IncomeTerm()},  //仓储收入条款OnCellValueChange事件使用
				{ "LRP_PreLogisticsOrderSave",new LRP_PreLogisticsOrderSave()},//从第三方导过来的单，状态为已上游送出时，只能修改已上游打印
				{ "LRP_PreOrderBillSave",new LRP_PreOrderBillSave()},//处理出库订单保存校验逻辑为第三方导过来的单据，状态为已确认时编辑，保存成功后删除波次
				{ "LRP_delzero",new LRP_DelZero()},//删除小数点后的0
				{ "LRP_genCouponNo",new LRP_GenCouponNo()},//生成优惠券号码
				//计费管理
				{ "LRP_UpdateOwnerAccountRecords", new LRP_UpdateOwnerAccountRecords() },
				{ "LRP_DateDiff", new LRP_DateDiff() },//日期差
				{ "LRP_PreSave_PackingStrategy", new LRP_PreSave_PackingStrategy() },
				
				{ "LRP_PreTransportJobSave",new LRP_PreTransportJobSave()},//从承运商导过来的单，状态为已接收时，只允许修改随车运费费用和重要备注 
				{ "LRP_PreReceiptConfirm",new LRP_PreReceiptConfirm()},//货主开票管理页,确认收款时，需判断存不存在发票号，存在就判断有没有应收票据，有，不允许确认收款
				{ "LRP_PreAdvanceReceiptConfirm",new LRP_PreAdvanceReceiptConfirm()},//货主预收款管理页中,待确认状态的单据才允许与发票核销
				{ "LRP_PrePaymentConfirm",new LRP_PrePaymentConfirm()},//承运商付款管理页中,查询出没确认付款中及付款失败的才允许编辑确认付款
				{ "LRP_PreAdvancePaymentConfirm",new LRP_PreAdvancePaymentConfirm()},//货主预付款管理页中,待确认状态的单据才允许与发票核销
				{ "LRP_PostInvoiceReceiveableSave", new LRP_PostInvoiceReceiveableSave()}, //货主发票明细，改发票开具金额，累计预收款减少，未开发票预收款增加
				{ "LRP_PostInvoicePayableSave", new LRP_PostInvoicePayableSave()}, //承运商发票管理单据保存后的事件处理
				{ "LRP_Promotions",new LRP_Promotions()},//1:当客户下ERP出库订单时，若该订单存在优惠券信息,将优惠券信息信息返回给ERP，并将该优惠券置为已使用状态。
				                                        //2：当生成电子回单时，判断是不是新版波次，是的话，将优惠券置为已回单状态，并且计算优惠金额，钱存到掌柜账户 
				{ "LRP_UpdateDriverByApply",new LRP_UpdateDriverByApply()},//指派运单后把申请状态更新为已指派
				//包材类型保存前处理
				{ "LRP_PackingMaterialTypePreSave", new LRP_PackingMaterialTypePreSave() }, 
				//完工入库按钮点击后处理
				{ "LRP_KittingFinishedPostSave", new LRP_KittingFinishedPostSave() }
				};
	}
}

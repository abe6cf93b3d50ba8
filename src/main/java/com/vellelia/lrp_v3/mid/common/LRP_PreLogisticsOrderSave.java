/*
 * Creates or withdraws the warehouse and transport bills that belong to a logistics order,
 * depending on how the order header's Status changes. evalImpl compares the stored status with the
 * status in the document. On a move from 100 to 200 it hands each wms or tms step row to one
 * builder method, which fills a new document from the header, that step and every material row,
 * saves it and writes the new bill's No into the step's OrderNo. On a move from 200 to 100 it
 * finds the bills in six header tables by LogisticsOrderNo, refuses if any has status above 100,
 * deletes the rest and clears every OrderNo. The builders keep no fields; all data moves through
 * the three DataTables and the context.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.DeleteData;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * A mid-tier function with no instance state. Every call works only on the document held by the
 * context it receives, so one instance can be shared between calls. The private builders are
 * reached only through evalImpl, and each of them saves exactly one new document for one step row.
 */
public class LRP_PreLogisticsOrderSave extends BaseMidFunctionImpl {
	/**
	 * The name, Params and executor arguments are never read; everything comes from
	 * context.getDocument(). The method always returns true when it finishes; the only way it
	 * refuses the operation is by throwing, either from the revert check or from a failing load,
	 * save or delete.
	 */
	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] Params, IExecutor object) throws Throwable {
		// The three tables hold the order header, its material lines and its steps. Every read of
		// headdt uses row 0, so the header is expected to have exactly one row. detaildt and
		// stepdt may be empty: then the builders copy no lines and evalImpl dispatches no steps.
		DataTable headdt = context.getDocument().get("LRP_LogisticsOrder_H");
		DataTable detaildt = context.getDocument().get("LRP_LogisticsOrderMat_L");
		DataTable stepdt = context.getDocument().get("LRP_LogisticsOrderStep_L");

		// Status is the value currently in the document being processed. The stored value is read
		// separately below, because the in-memory header already carries the new value and cannot
		// show what it was changed from.
		Long OID = headdt.getLong(0, "OID");
		Integer Status = headdt.getInt(0, "Status");
		// Defaults to 0 for the case where no stored row is found. Neither 100 nor 200 equals 0,
		// so both transition branches are skipped and the method just returns true.
		Integer oldStatus = 0;
		// A new document has no stored row to compare against, so creation never generates or
		// deletes bills. Generation happens only on a later call in which the stored row exists
		// and holds 100.
		if (!context.getDocument().isNew()) {
			// Reads the header status as last stored in the database. The OID is appended into the
			// SQL text and no parameters are bound, unlike the bill lookup further down.
			String sql = new StringBuilder("select Status from LRP_LogisticsOrder_H where OID=").append(OID)
					.toString();
			DataTable dtOld = context.getDBManager().execPrepareQuery(sql);
			// An empty result leaves oldStatus at 0. The later branches still run their tests, but
			// neither can match.
			if (dtOld.size() > 0) {
				oldStatus = dtOld.getInt(0, "Status");
			}
			// Fires only for the exact pair 100 to 200. A document whose stored status is already
			// 200 and is processed again with 200 does not regenerate bills, and a move from 0 or
			// 300 does nothing either.
			if (oldStatus == 100 && Status == 200) {
				// Each step row gets at most one bill, so two steps of the same kind produce two
				// separate bills, each linked back through its own step OID. Steps are handled in
				// table order, and each builder writes its result into that step's row i before
				// the next step runs.
				for (int i = 0; i < stepdt.size(); i++) {
					String stepType = stepdt.getString(i, "StepType");
					// A step that is neither "wms" nor "tms", or a wms or tms step whose sub-type
					// is not listed, gets no bill and keeps whatever OrderNo it already had. The
					// comparison is case-sensitive, so "WMS" matches neither branch.
					if (stepType.equals("wms")) {
						String WMSOrderType = stepdt.getString(i, "WMSOrderType");
						// The five tests below compare one string against different literals, so
						// at most one of them matches. The chain of independent ifs therefore
						// behaves like an else-if chain.
						if (WMSOrderType.equals("OutboundNotice")) {
							GeneralOutboundNotice(headdt, detaildt, stepdt, context, i);
						}
						if (WMSOrderType.equals("BackNotice")) {
							GeneralBackNotice(headdt, detaildt, stepdt, context, i);
						}
						if (WMSOrderType.equals("InboundNotice")) {
							GeneralInboundNotice(headdt, detaildt, stepdt, context, i);
						}
						if (WMSOrderType.equals("ReturnNotice")) {
							GeneralReturnNotice(headdt, detaildt, stepdt, context, i);
						}
						if (WMSOrderType.equals("CrossDocking")) {
							GeneralCrossDocking(headdt, detaildt, stepdt, context, i);
						}
					}
					// Every tms builder, whatever its sub-type, saves into the same
					// LRP_TransportOrder data object. They differ only in which header fields they
					// copy, the fixed OrderType and OperateType they write, and how many segment
					// rows they add.
					if (stepType.equals("tms")) {
						String tmsOrderType = stepdt.getString(i, "TMSOrderType");
						// IsQuick is read as an Integer and compared with int literals, so its
						// value is unboxed for each test.
						Integer isQuick = stepdt.getInt(i, "IsQuick");

						// With IsQuick set to 1, the step's TMSOrderType is ignored and
						// GeneralQuick builds the bill. Only IsQuick equal to 0 consults the order
						// type. Any other value, such as 2, produces no transport bill for that
						// step.
						if (isQuick == 1) {
							GeneralQuick(headdt, detaildt, stepdt, context, i);
						}

						// Each of the seven sub-type literals maps to exactly one builder, and the
						// literals are distinct, so at most one builder runs for a step.
						if (isQuick == 0) {
							if (tmsOrderType.equals("LTL")) {
								GeneralLTL(headdt, detaildt, stepdt, context, i);
							}
							if (tmsOrderType.equals("FTL")) {
								GeneralFTL(headdt, detaildt, stepdt, context, i);
							}
							if (tmsOrderType.equals("WD")) {
								GeneralWD(headdt, detaildt, stepdt, context, i);
							}
							if (tmsOrderType.equals("MT")) {
								GeneralMT(headdt, detaildt, stepdt, context, i);
							}
							// "Undefined" is a recognized value of its own. Its builder writes an
							// empty OrderType into the transport bill instead of the literal
							// itself.
							if (tmsOrderType.equals("Undefined")) {
								GeneralUndefined(headdt, detaildt, stepdt, context, i);
							}
							if (tmsOrderType.equals("AF")) {
								GeneralAF(headdt, detaildt, stepdt, context, i);
							}
							if (tmsOrderType.equals("WT")) {
								GeneralWT(headdt, detaildt, stepdt, context, i);
							}
						}
					}
				}
			}
			// Only the exact move from 200 back to 100 withdraws bills. The first half of the
			// branch inspects and loads bills without deleting any. Deletion starts only after
			// every candidate across all six tables has passed the status test.
			if (oldStatus == 200 && Status == 100) {
				String LogisticsOrderNo = headdt.getString(0, "No");
				// These six header tables are exactly the ones the builders below save into. Every
				// transport sub-type goes to LRP_TransportOrder. Each table name ends in "_H",
				// which the key derivation further down relies on.
				String[] s = new String[] { "LRP_OutboundNotice_H", "LRP_BackNotice_H", "LRP_InboundNotice_H",
						"LRP_ReturnNotice_H", "LRP_CrossDocking_H", "LRP_TransportOrder_H" };
				// Holds the bills to delete until the search is complete. Because a single bill
				// with status above 100 throws before this list is used, the revert either queues
				// every bill found or deletes none of them.
				ArrayList<DeleteData> deletes = new ArrayList<DeleteData>();
				for (String billName : s) {
					// The table name comes from the fixed array and is joined into the SQL text,
					// while the order number is passed as a bound parameter. Bills are matched
					// only on LogisticsOrderNo, the value every builder copies from the header's
					// No.
					sql = new StringBuilder("select OID,No,Status from ").append(billName)
							.append(" where LogisticsOrderNo=?").toString();
					// The query reuses the sql and dtOld variables declared for the status lookup.
					// The earlier status result is no longer needed at this point.
					dtOld = context.getDBManager().execPrepareQuery(sql, LogisticsOrderNo);
					for (int i = 0; i < dtOld.size(); i++) {
						Integer billStatus = dtOld.getInt(i, "Status");
						// A status of exactly 100 counts as deletable. Anything above it aborts
						// the revert. For example, bills with statuses 100 and 200 under the same
						// order cause a throw when the 200 row is reached, and the 100 bill is
						// never deleted.
						if (billStatus > 100) {
							// The message is looked up in two localized halves by key, with
							// Chinese fallback texts. The bill's No is placed between them, so the
							// user sees which bill blocks the revert of confirmation.
							String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0191",
									"该物流订单存在单据号为");
							String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0192",
									"的已确认的仓储单据或运输单据，不允许撤销确认。");
							throw new CustomUserException(1,
									errormsg1 + dtOld.getString(i, "No") + errormsg2);
						} else {
							// Each deletable bill is removed as a whole document, header and detail
							// rows alike, under the data object its header table belongs to.
							String key = billName.substring(0, billName.length() - 2);
							// The data object key is the table name minus its last two characters.
							// For example, "LRP_OutboundNotice_H" has 20 characters, and
							// substring(0, 18) gives "LRP_OutboundNotice". The full document is
							// loaded through a fresh child context built from the caller's
							// context.
							deletes.add(new DeleteData(key, new LoadData(key, dtOld.getLong(i, "OID")).load(new DefaultContext(context), null)));
						}
					}
				}
				// Runs only after all six tables were searched without a throw. Each delete uses
				// the caller's context, whereas each load above used its own child context.
				for (DeleteData delete : deletes) {
					delete.delete(context);
				}
				// Clears OrderNo on every step row, including steps that never had a bill. The
				// blanked numbers stay in this document's step table, and a later move from 100 to
				// 200 fills them in again with the numbers of newly generated bills.
				for (int i = 0; i < stepdt.size(); i++) {
					stepdt.setString(i, "OrderNo", "");
				}
			}
		}
		// Reached on every path that does not throw, including new documents and status pairs that
		// match neither transition.
		return true;
	}

	/**
	 * Builds and saves one transport bill of OrderType "WT" for step row i. It copies the header's
	 * sender, receiver, money and service fields, the step's org and service-type fields, and
	 * every material line. It adds three route segments and writes the saved bill's No back into
	 * the step.
	 */
	private void GeneralWT(DataTable headdt, DataTable detaildt, DataTable stepdt, DefaultContext context, int i)
			throws Throwable {
		// Creates an empty document from the LRP_TransportOrder data object metadata. That data
		// object's table order matters: this method treats position 0 as the header, position 1 as
		// the material lines and position 2 as the route segments.
		Document ndoc = DocumentUtil.newDocument(context.getVE().getMetaFactory().getDataObject("LRP_TransportOrder"));
		// Marks the document as new, so the save below inserts it instead of treating it as an
		// existing record.
		ndoc.setNew();
		// Tables are fetched by position, not by name. Writes to row 0 of nHeaddt assume
		// newDocument already created that header row, because no append is made for it.
		DataTable nHeaddt = ndoc.get(0);
		DataTable nDetaildt = ndoc.get(1);
		DataTable nDetailSegdt = ndoc.get(2);
		// The child context is used only for the save. The OID is drawn from the caller's context
		// further down.
		DefaultContext ncontext = new DefaultContext(context);

		// Stamped with the server's current time when the bill is built, not copied from the
		// logistics order.
		nHeaddt.setObject(0, "OrderDateTime", new Date());
		nHeaddt.setLong(0, "OwnerId", TypeConvertor.toLong(headdt.getObject(0, "OwnerId")));
		nHeaddt.setString(0, "OwnerNo", headdt.getString(0, "OwnerNo"));
		// The header's No becomes LogisticsOrderNo. The revert branch of evalImpl finds generated
		// bills by this value, so a builder that left it out would create bills that can never be
		// withdrawn.
		nHeaddt.setString(0, "LogisticsOrderNo", headdt.getString(0, "No"));
		nHeaddt.setLong(0, "MaterialTypeId", TypeConvertor.toLong(headdt.getObject(0, "MaterialTypeId")));
		nHeaddt.setLong(0, "SendPartyId", TypeConvertor.toLong(headdt.getObject(0, "SendPartyId")));
		nHeaddt.setString(0, "SendPartyName", headdt.getString(0, "SendPartyName"));
		nHeaddt.setLong(0, "SendProvinceId", TypeConvertor.toLong(headdt.getObject(0, "SendProvinceId")));
		nHeaddt.setLong(0, "SendCityId", TypeConvertor.toLong(headdt.getObject(0, "SendCityId")));
		nHeaddt.setLong(0, "SendDistrictId", TypeConvertor.toLong(headdt.getObject(0, "SendDistrictId")));
		nHeaddt.setString(0, "SendAddress", headdt.getString(0, "SendAddress"));
		nHeaddt.setString(0, "SendContactor", headdt.getString(0, "SendContactor"));
		nHeaddt.setString(0, "SendContactTel", headdt.getString(0, "SendContactTel"));
		nHeaddt.setString(0, "SendContactEmail", headdt.getString(0, "SendContactEmail"));
		nHeaddt.setLong(0, "RecvPartyId", TypeConvertor.toLong(headdt.getObject(0, "RecvPartyId")));
		nHeaddt.setString(0, "RecvPartyName", headdt.getString(0, "RecvPartyName"));
		nHeaddt.setLong(0, "RecvProvinceId", TypeConvertor.toLong(headdt.getObject(0, "RecvProvinceId")));
		nHeaddt.setLong(0, "RecvCityId", TypeConvertor.toLong(headdt.getObject(0, "RecvCityId")));
		nHeaddt.setLong(0, "RecvDistrictId", TypeConvertor.toLong(headdt.getObject(0, "RecvDistrictId")));
		nHeaddt.setString(0, "RecvAddress", headdt.getString(0, "RecvAddress"));
		nHeaddt.setString(0, "RecvContactor", headdt.getString(0, "RecvContactor"));
		nHeaddt.setString(0, "RecvContactTel", headdt.getString(0, "RecvContactTel"));
		nHeaddt.setString(0, "RecvContactEmail", headdt.getString(0, "RecvContactEmail"));
		nHeaddt.setInt(0, "ReturnBillPcs", headdt.getInt(0, "ReturnBillPcs"));
		nHeaddt.setInt(0, "IsInvoice", headdt.getInt("IsInvoice"));
		nHeaddt.setInt(0, "IsInsure", headdt.getInt("IsInsure"));
		nHeaddt.setString(0, "ReceiverPayType", headdt.getString(0, "ReceiverPayType"));
		nHeaddt.setNumeric(0, "AdvanceMoney", headdt.getNumeric(0, "AdvanceMoney"));
		nHeaddt.setNumeric(0, "AgencyFund", headdt.getNumeric(0, "AgencyFund"));
		// Transport builders differ in these fixed values. "WT" and "AF" write the same
		// OperateType and BidingType as "LTL", and each of the three writes a different OrderType
		// literal.
		nHeaddt.setString(0, "OrderType", "WT");
		nHeaddt.setInt(0, "OperateType", 2);
		nHeaddt.setInt(0, "Status", 100);
		nHeaddt.setInt(0, "BidingType", -1);
		// Stores the step row's OID in the bill, so every bill points both to its order, through
		// LogisticsOrderNo, and to the exact step that produced it.
		nHeaddt.setLong(0, "LogisticsOrderStepOID", TypeConvertor.toLong(stepdt.getObject(i, "OID")));
		nHeaddt.setLong(0, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
		nHeaddt.setLong(0, "SendOrgId", TypeConvertor.toLong(stepdt.getObject(i, "SendOrgId")));
		nHeaddt.setLong(0, "DestOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DestOrgId")));
		// DeliveryMethod and TranSvrLevel come from the order header, but TranSvrType comes from
		// the step row. Two WT steps under one order can therefore carry different service types
		// while sharing one delivery method.
		nHeaddt.setString(0, "DeliveryMethod", TypeConvertor.toString(headdt.getObject(0, "DeliveryMethod")));
		nHeaddt.setLong(0, "TranSvrLevel", TypeConvertor.toLong(headdt.getObject(0, "TranSvrLevel")));
		nHeaddt.setLong(0, "TranSvrType", TypeConvertor.toLong(stepdt.getObject(i, "TranSvrType")));

		// Copies every material line, one appended row per source row, in source order. An order
		// without material lines still produces a bill, with an empty detail table.
		for (int j = 0; j < detaildt.size(); j++) {
			int index = nDetaildt.append();
			nDetaildt.setLong(index, "MaterialId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialId")));
			nDetaildt.setString(index, "MaterialName", detaildt.getString(j, "MaterialName"));
			nDetaildt.setNumeric(index, "Qty", detaildt.getNumeric(j, "Qty"));
			// The source column MaterialUnit is written to the bill's Unit column. The two names
			// differ on purpose, so matching names cannot be assumed when adding columns.
			nDetaildt.setString(index, "Unit", detaildt.getString(j, "MaterialUnit"));
			nDetaildt.setNumeric(index, "Weight", detaildt.getNumeric(j, "Weight"));
			nDetaildt.setNumeric(index, "Cubage", detaildt.getNumeric(j, "Cubage"));
			nDetaildt.setString(index, "Package", detaildt.getString(j, "Package"));
			nDetaildt.setNumeric(index, "Freight", detaildt.getNumeric(j, "Freight"));
			nDetaildt.setNumeric(index, "DeliveryFee", detaildt.getNumeric(j, "DeliveryFee"));
			nDetaildt.setNumeric(index, "OtherFee", detaildt.getNumeric(j, "OtherFee"));
			nDetaildt.setNumeric(index, "MaterialValue", detaildt.getNumeric(j, "MaterialValue"));
			nDetaildt.setNumeric(index, "Insurance", detaildt.getNumeric(j, "Insurance"));
			nDetaildt.setNumeric(index, "PickFee", detaildt.getNumeric(j, "PickFee"));
		}

		// Builds three route segments from the step's orgs. With SendOrgId 11 and DestOrgId 22,
		// the rows are (0→11, seq 1), (11→22, seq 2) and (22→1, seq 3). The fixed 0 and 1 sit at
		// the two outer ends, and DispatchOrgId is the same on every row.
		int index = nDetailSegdt.append();
		for (int a = 0; a < 3; a++) {
			// The first pass fills the row appended just before the loop. Passes 1 and 2 append
			// their own rows, so exactly three segment rows exist once the loop finishes.
			if (a == 0) {
				nDetailSegdt.setLong(index, "SendOrgId", (long) 0);
				nDetailSegdt.setLong(index, "DestOrgId", TypeConvertor.toLong(stepdt.getObject(i, "SendOrgId")));
				nDetailSegdt.setLong(index, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
				nDetailSegdt.setInt(index, "Sequence", 1);
			} else if (a == 1) {
				index = nDetailSegdt.append();
				nDetailSegdt.setLong(index, "SendOrgId", TypeConvertor.toLong(stepdt.getObject(i, "SendOrgId")));
				nDetailSegdt.setLong(index, "DestOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DestOrgId")));
				nDetailSegdt.setLong(index, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
				nDetailSegdt.setInt(index, "Sequence", 2);
			} else {
				index = nDetailSegdt.append();
				nDetailSegdt.setLong(index, "SendOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DestOrgId")));
				nDetailSegdt.setLong(index, "DestOrgId", (long) 1);
				nDetailSegdt.setLong(index, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
				nDetailSegdt.setInt(index, "Sequence", 3);
			}
		}

		// The OID is requested explicitly before saving, and the caller's context supplies it,
		// even though the save itself runs in the child context.
		ndoc.setOID(context.applyNewOID());
		// The data object key must match the one used in newDocument above. The second argument is
		// passed as null here, in the same way as in every other builder.
		SaveData sa = new SaveData("LRP_TransportOrder", null, ndoc);
		sa.save(ncontext);

		// This method never sets the bill's No. The value copied back into the step's OrderNo is
		// whatever the save leaves in the new header row, so reading it before the save would give
		// a different result.
		stepdt.setString(i, "OrderNo", nHeaddt.getString(0, "No"));
	}

	/**
	 * Builds and saves one transport bill of OrderType "AF" for step row i. It performs the same
	 * field-by-field copy, three-segment route and OrderNo write-back as GeneralWT, and differs
	 * only in the OrderType literal.
	 */
	private void GeneralAF(DataTable headdt, DataTable detaildt, DataTable stepdt, DefaultContext context, int i)
			throws Throwable {
		Document ndoc = DocumentUtil.newDocument(context.getVE().getMetaFactory().getDataObject("LRP_TransportOrder"));
		ndoc.setNew();
		DataTable nHeaddt = ndoc.get(0);
		DataTable nDetaildt = ndoc.get(1);
		DataTable nDetailSegdt = ndoc.get(2);
		DefaultContext ncontext = new DefaultContext(context);

		nHeaddt.setObject(0, "OrderDateTime", new Date());
		nHeaddt.setLong(0, "OwnerId", TypeConvertor.toLong(headdt.getObject(0, "OwnerId")));
		nHeaddt.setString(0, "OwnerNo", headdt.getString(0, "OwnerNo"));
		nHeaddt.setString(0, "LogisticsOrderNo", headdt.getString(0, "No"));
		nHeaddt.setLong(0, "MaterialTypeId", TypeConvertor.toLong(headdt.getObject(0, "MaterialTypeId")));
		nHeaddt.setLong(0, "SendPartyId", TypeConvertor.toLong(headdt.getObject(0, "SendPartyId")));
		nHeaddt.setString(0, "SendPartyName", headdt.getString(0, "SendPartyName"));
		nHeaddt.setLong(0, "SendProvinceId", TypeConvertor.toLong(headdt.getObject(0, "SendProvinceId")));
		nHeaddt.setLong(0, "SendCityId", TypeConvertor.toLong(headdt.getObject(0, "SendCityId")));
		nHeaddt.setLong(0, "SendDistrictId", TypeConvertor.toLong(headdt.getObject(0, "SendDistrictId")));
		nHeaddt.setString(0, "SendAddress", headdt.getString(0, "SendAddress"));
		nHeaddt.setString(0, "SendContactor", headdt.getString(0, "SendContactor"));
		nHeaddt.setString(0, "SendContactTel", headdt.getString(0, "SendContactTel"));
		nHeaddt.setString(0, "SendContactEmail", headdt.getString(0, "SendContactEmail"));
		nHeaddt.setLong(0, "RecvPartyId", TypeConvertor.toLong(headdt.getObject(0, "RecvPartyId")));
		nHeaddt.setString(0, "RecvPartyName", headdt.getString(0, "RecvPartyName"));
		nHeaddt.setLong(0, "RecvProvinceId", TypeConvertor.toLong(headdt.getObject(0, "RecvProvinceId")));
		nHeaddt.setLong(0, "RecvCityId", TypeConvertor.toLong(headdt.getObject(0, "RecvCityId")));
		nHeaddt.setLong(0, "RecvDistrictId", TypeConvertor.toLong(headdt.getObject(0, "RecvDistrictId")));
		nHeaddt.setString(0, "RecvAddress", headdt.getString(0, "RecvAddress"));
		nHeaddt.setString(0, "RecvContactor", headdt.getString(0, "RecvContactor"));
		nHeaddt.setString(0, "RecvContactTel", headdt.getString(0, "RecvContactTel"));
		nHeaddt.setString(0, "RecvContactEmail", headdt.getString(0, "RecvContactEmail"));
		nHeaddt.setInt(0, "ReturnBillPcs", headdt.getInt(0, "ReturnBillPcs"));
		nHeaddt.setInt(0, "IsInvoice", headdt.getInt("IsInvoice"));
		nHeaddt.setInt(0, "IsInsure", headdt.getInt("IsInsure"));
		nHeaddt.setString(0, "ReceiverPayType", headdt.getString(0, "ReceiverPayType"));
		nHeaddt.setNumeric(0, "AdvanceMoney", headdt.getNumeric(0, "AdvanceMoney"));
		nHeaddt.setNumeric(0, "AgencyFund", headdt.getNumeric(0, "AgencyFund"));
		// Same OperateType 2 and BidingType -1 as WT and LTL. Only the OrderType literal tells an
		// AF bill apart from them.
		nHeaddt.setString(0, "OrderType", "AF");
		nHeaddt.setInt(0, "OperateType", 2);
		nHeaddt.setInt(0, "Status", 100);
		nHeaddt.setInt(0, "BidingType", -1);
		nHeaddt.setLong(0, "LogisticsOrderStepOID", TypeConvertor.toLong(stepdt.getObject(i, "OID")));
		nHeaddt.setLong(0, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
		nHeaddt.setLong(0, "SendOrgId", TypeConvertor.toLong(stepdt.getObject(i, "SendOrgId")));
		nHeaddt.setLong(0, "DestOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DestOrgId")));
		nHeaddt.setString(0, "DeliveryMethod", TypeConvertor.toString(headdt.getObject(0, "DeliveryMethod")));
		nHeaddt.setLong(0, "TranSvrLevel", TypeConvertor.toLong(headdt.getObject(0, "TranSvrLevel")));
		nHeaddt.setLong(0, "TranSvrType", TypeConvertor.toLong(stepdt.getObject(i, "TranSvrType")));

		for (int j = 0; j < detaildt.size(); j++) {
			int index = nDetaildt.append();
			nDetaildt.setLong(index, "MaterialId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialId")));
			nDetaildt.setString(index, "MaterialName", detaildt.getString(j, "MaterialName"));
			nDetaildt.setNumeric(index, "Qty", detaildt.getNumeric(j, "Qty"));
			nDetaildt.setString(index, "Unit", detaildt.getString(j, "MaterialUnit"));
			nDetaildt.setNumeric(index, "Weight", detaildt.getNumeric(j, "Weight"));
			nDetaildt.setNumeric(index, "Cubage", detaildt.getNumeric(j, "Cubage"));
			nDetaildt.setString(index, "Package", detaildt.getString(j, "Package"));
			nDetaildt.setNumeric(index, "Freight", detaildt.getNumeric(j, "Freight"));
			nDetaildt.setNumeric(index, "DeliveryFee", detaildt.getNumeric(j, "DeliveryFee"));
			nDetaildt.setNumeric(index, "OtherFee", detaildt.getNumeric(j, "OtherFee"));
			nDetaildt.setNumeric(index, "MaterialValue", detaildt.getNumeric(j, "MaterialValue"));
			nDetaildt.setNumeric(index, "Insurance", detaildt.getNumeric(j, "Insurance"));
			nDetaildt.setNumeric(index, "PickFee", detaildt.getNumeric(j, "PickFee"));
		}

		// Same three-segment route as WT. With step orgs 5 and 7, the rows are 0→5, 5→7 and 7→1,
		// with Sequence 1, 2 and 3.
		int index = nDetailSegdt.append();
		for (int a = 0; a < 3; a++) {
			if (a == 0) {
				nDetailSegdt.setLong(index, "SendOrgId", (long) 0);
				nDetailSegdt.setLong(index, "DestOrgId", TypeConvertor.toLong(stepdt.getObject(i, "SendOrgId")));
				nDetailSegdt.setLong(index, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
				nDetailSegdt.setInt(index, "Sequence", 1);
			} else if (a == 1) {
				index = nDetailSegdt.append();
				nDetailSegdt.setLong(index, "SendOrgId", TypeConvertor.toLong(stepdt.getObject(i, "SendOrgId")));
				nDetailSegdt.setLong(index, "DestOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DestOrgId")));
				nDetailSegdt.setLong(index, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
				nDetailSegdt.setInt(index, "Sequence", 2);
			} else {
				index = nDetailSegdt.append();
				nDetailSegdt.setLong(index, "SendOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DestOrgId")));
				nDetailSegdt.setLong(index, "DestOrgId", (long) 1);
				nDetailSegdt.setLong(index, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
				nDetailSegdt.setInt(index, "Sequence", 3);
			}
		}

		// OID taken from the caller's context, save performed through the child context, as in
		// every other builder.
		ndoc.setOID(context.applyNewOID());
		SaveData sa = new SaveData("LRP_TransportOrder", null, ndoc);
		sa.save(ncontext);

		// Overwrites any earlier OrderNo on this step with the number of the bill just saved.
		stepdt.setString(i, "OrderNo", nHeaddt.getString(0, "No"));
	}

	/**
	 * Builds and saves one outbound notice for step row i. The order's receiver details, its EC
	 * fields and the step's warehouse center and PickAllowLack go into the header, and each
	 * material line is copied with its batch, date and user-defined fields. The saved notice's No
	 * is written back into the step.
	 */
	private void GeneralOutboundNotice(DataTable headdt, DataTable detaildt, DataTable stepdt, DefaultContext context,
			int i) throws Throwable {
		Document ndoc = DocumentUtil
				.newDocument(context.getVE().getMetaFactory().getDataObject("LRP_OutboundNotice"));
		ndoc.setNew();
		DataTable nHeaddt = ndoc.get(0);
		DataTable nDetaildt = ndoc.get(1);
		DefaultContext ncontext = new DefaultContext(context);

		nHeaddt.setLong(0, "OwnerId", TypeConvertor.toLong(headdt.getObject(0, "OwnerId")));
		nHeaddt.setString(0, "OwnerNo", headdt.getString(0, "OwnerNo"));
		nHeaddt.setString(0, "LogisticsOrderNo", headdt.getString(0, "No"));
		nHeaddt.setLong(0, "RecvPartyId", TypeConvertor.toLong(headdt.getObject(0, "RecvPartyId")));
		nHeaddt.setString(0, "RecvPartyName", headdt.getString(0, "RecvPartyName"));
		// The notice header has unprefixed address columns. ProvinceId, CityId, DistrictId,
		// Address and the contact fields are filled from the order's Recv* columns, not from its
		// Send* columns.
		nHeaddt.setLong(0, "ProvinceId", TypeConvertor.toLong(headdt.getObject(0, "RecvProvinceId")));
		nHeaddt.setLong(0, "CityId", TypeConvertor.toLong(headdt.getObject(0, "RecvCityId")));
		nHeaddt.setLong(0, "DistrictId", TypeConvertor.toLong(headdt.getObject(0, "RecvDistrictId")));
		nHeaddt.setString(0, "Address", headdt.getString(0, "RecvAddress"));
		nHeaddt.setString(0, "Contactor", headdt.getString(0, "RecvContactor"));
		nHeaddt.setString(0, "ContactTel", headdt.getString(0, "RecvContactTel"));
		nHeaddt.setString(0, "ContactEmail", headdt.getString(0, "RecvContactEmail"));
		// The three EC fields are converted with toInteger from whatever object the header holds.
		// Of all the builders, only this one copies them.
		nHeaddt.setInt(0, "ECOrderType", TypeConvertor.toInteger(headdt.getObject(0, "ECOrderType")));
		nHeaddt.setInt(0, "ECPrintType", TypeConvertor.toInteger(headdt.getObject(0, "ECPrintType")));
		nHeaddt.setInt(0, "ECInvoiceType", TypeConvertor.toInteger(headdt.getObject(0, "ECInvoiceType")));
		// GenMethod is written with the constant 3. Only the outbound builder sets this column.
		nHeaddt.setInt(0, "GenMethod", 3);
		nHeaddt.setInt(0, "Status", 100);
		nHeaddt.setLong(0, "LogisticsOrderStepOID", TypeConvertor.toLong(stepdt.getObject(i, "OID")));
		nHeaddt.setLong(0, "WarehouseCenterId", TypeConvertor.toLong(stepdt.getObject(i, "WarehouseCenterId")));
		// PickAllowLack comes from the step row, not the header, so each outbound step can choose
		// it separately.
		nHeaddt.setInt(0, "PickAllowLack", TypeConvertor.toInteger(stepdt.getObject(i, "PickAllowLack")));

		// Each material line is copied with quantities, batch and date fields, project, material
		// status and fifteen user-defined fields: five string, five dictionary, two date and three
		// numeric.
		for (int j = 0; j < detaildt.size(); j++) {
			int index = nDetaildt.append();
			nDetaildt.setNumeric(index, "Qty", detaildt.getNumeric(j, "Qty"));
			nDetaildt.setNumeric(index, "BasicQty", detaildt.getNumeric(j, "BasicQty"));
			nDetaildt.setLong(index, "MaterialId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialId")));
			nDetaildt.setString(index, "MaterialUnit", detaildt.getString(j, "MaterialUnit"));
			nDetaildt.setString(index, "BatchNo", detaildt.getString(j, "BatchNo"));
			nDetaildt.setDateTime(index, "ManufDate", detaildt.getDateTime(j, "ManufDate"));
			nDetaildt.setDateTime(index, "ExpireDate", detaildt.getDateTime(j, "ExpireDate"));
			nDetaildt.setDateTime(index, "RecvDate", detaildt.getDateTime(j, "RecvDate"));
			nDetaildt.setLong(index, "ProjectId", TypeConvertor.toLong(detaildt.getObject(j, "ProjectId")));
			nDetaildt.setString(index, "StrUserDef1", detaildt.getString(j, "StrUserDef1"));
			nDetaildt.setString(index, "StrUserDef2", detaildt.getString(j, "StrUserDef2"));
			nDetaildt.setString(index, "StrUserDef3", detaildt.getString(j, "StrUserDef3"));
			nDetaildt.setString(index, "StrUserDef4", detaildt.getString(j, "StrUserDef4"));
			nDetaildt.setString(index, "StrUserDef5", detaildt.getString(j, "StrUserDef5"));
			nDetaildt.setLong(index, "DictUserDef1", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef1")));
			nDetaildt.setLong(index, "DictUserDef2", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef2")));
			nDetaildt.setLong(index, "DictUserDef3", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef3")));
			nDetaildt.setLong(index, "DictUserDef4", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef4")));
			nDetaildt.setLong(index, "DictUserDef5", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef5")));
			nDetaildt.setDateTime(index, "DateUserDef1", detaildt.getDateTime(j, "DateUserDef1"));
			nDetaildt.setDateTime(index, "DateUserDef2", detaildt.getDateTime(j, "DateUserDef2"));
			nDetaildt.setNumeric(index, "NumUserDef1", detaildt.getNumeric(j, "NumUserDef1"));
			nDetaildt.setNumeric(index, "NumUserDef2", detaildt.getNumeric(j, "NumUserDef2"));
			nDetaildt.setNumeric(index, "NumUserDef3", detaildt.getNumeric(j, "NumUserDef3"));
			nDetaildt.setLong(index, "MaterialStatusId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialStatusId")));
			// Every outbound line gets the literal "*" as its HandingUnitNo, whatever the source
			// line holds.
			nDetaildt.setString(index, "HandingUnitNo", "*");
			// Stores the source material line's OID in each notice line. Only the outbound builder
			// keeps this per-line back-link; the other warehouse notices link only at header
			// level, through the step OID and the order number.
			nDetaildt.setLong(index, "LogisticsOrderMatOID", detaildt.getLong(j, "OID"));
		}

		// New OID drawn from the caller's context before the save, as in the transport builders.
		ndoc.setOID(context.applyNewOID());
		SaveData sa = new SaveData("LRP_OutboundNotice", null, ndoc);
		sa.save(ncontext);

		// The step's OrderNo receives the outbound notice's number as it stands after the save.
		stepdt.setString(i, "OrderNo", nHeaddt.getString(0, "No"));
	}

	/**
	 * Builds and saves one back notice for step row i. It copies the receiver party and receiver
	 * address into the notice's unprefixed address columns, takes the warehouse center from the
	 * step, copies every material line, and writes the saved notice's No back into the step.
	 */
	private void GeneralBackNotice(DataTable headdt, DataTable detaildt, DataTable stepdt, DefaultContext context,
			int i) throws Throwable {
		Document ndoc = DocumentUtil.newDocument(context.getVE().getMetaFactory().getDataObject("LRP_BackNotice"));
		ndoc.setNew();
		DataTable nHeaddt = ndoc.get(0);
		DataTable nDetaildt = ndoc.get(1);
		DefaultContext ncontext = new DefaultContext(context);

		nHeaddt.setLong(0, "OwnerId", TypeConvertor.toLong(headdt.getObject(0, "OwnerId")));
		nHeaddt.setString(0, "OwnerNo", headdt.getString(0, "OwnerNo"));
		nHeaddt.setString(0, "LogisticsOrderNo", headdt.getString(0, "No"));
		nHeaddt.setLong(0, "RecvPartyId", TypeConvertor.toLong(headdt.getObject(0, "RecvPartyId")));
		nHeaddt.setString(0, "RecvPartyName", headdt.getString(0, "RecvPartyName"));
		// Receiver location and contact fields map from Recv* source columns to unprefixed target
		// columns, the same mapping the outbound builder uses. Unlike that builder, this one
		// copies no EC fields and writes no GenMethod.
		nHeaddt.setLong(0, "ProvinceId", TypeConvertor.toLong(headdt.getObject(0, "RecvProvinceId")));
		nHeaddt.setLong(0, "CityId", TypeConvertor.toLong(headdt.getObject(0, "RecvCityId")));
		nHeaddt.setLong(0, "DistrictId", TypeConvertor.toLong(headdt.getObject(0, "RecvDistrictId")));
		nHeaddt.setString(0, "Address", headdt.getString(0, "RecvAddress"));
		nHeaddt.setString(0, "Contactor", headdt.getString(0, "RecvContactor"));
		nHeaddt.setString(0, "ContactTel", headdt.getString(0, "RecvContactTel"));
		nHeaddt.setString(0, "ContactEmail", headdt.getString(0, "RecvContactEmail"));
		nHeaddt.setInt(0, "Status", 100);
		nHeaddt.setLong(0, "LogisticsOrderStepOID", TypeConvertor.toLong(stepdt.getObject(i, "OID")));
		nHeaddt.setLong(0, "WarehouseCenterId", TypeConvertor.toLong(stepdt.getObject(i, "WarehouseCenterId")));

		// Material lines are copied with the same column set as the outbound builder, minus
		// HandingUnitNo and the LogisticsOrderMatOID back-link.
		for (int j = 0; j < detaildt.size(); j++) {
			int index = nDetaildt.append();
			nDetaildt.setNumeric(index, "Qty", detaildt.getNumeric(j, "Qty"));
			nDetaildt.setNumeric(index, "BasicQty", detaildt.getNumeric(j, "BasicQty"));
			nDetaildt.setLong(index, "MaterialId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialId")));
			nDetaildt.setString(index, "MaterialUnit", detaildt.getString(j, "MaterialUnit"));
			nDetaildt.setString(index, "BatchNo", detaildt.getString(j, "BatchNo"));
			nDetaildt.setDateTime(index, "ManufDate", detaildt.getDateTime(j, "ManufDate"));
			nDetaildt.setDateTime(index, "ExpireDate", detaildt.getDateTime(j, "ExpireDate"));
			nDetaildt.setDateTime(index, "RecvDate", detaildt.getDateTime(j, "RecvDate"));
			nDetaildt.setLong(index, "ProjectId", TypeConvertor.toLong(detaildt.getObject(j, "ProjectId")));
			nDetaildt.setString(index, "StrUserDef1", detaildt.getString(j, "StrUserDef1"));
			nDetaildt.setString(index, "StrUserDef2", detaildt.getString(j, "StrUserDef2"));
			nDetaildt.setString(index, "StrUserDef3", detaildt.getString(j, "StrUserDef3"));
			nDetaildt.setString(index, "StrUserDef4", detaildt.getString(j, "StrUserDef4"));
			nDetaildt.setString(index, "StrUserDef5", detaildt.getString(j, "StrUserDef5"));
			nDetaildt.setLong(index, "DictUserDef1", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef1")));
			nDetaildt.setLong(index, "DictUserDef2", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef2")));
			nDetaildt.setLong(index, "DictUserDef3", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef3")));
			nDetaildt.setLong(index, "DictUserDef4", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef4")));
			nDetaildt.setLong(index, "DictUserDef5", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef5")));
			nDetaildt.setDateTime(index, "DateUserDef1", detaildt.getDateTime(j, "DateUserDef1"));
			nDetaildt.setDateTime(index, "DateUserDef2", detaildt.getDateTime(j, "DateUserDef2"));
			nDetaildt.setNumeric(index, "NumUserDef1", detaildt.getNumeric(j, "NumUserDef1"));
			nDetaildt.setNumeric(index, "NumUserDef2", detaildt.getNumeric(j, "NumUserDef2"));
			nDetaildt.setNumeric(index, "NumUserDef3", detaildt.getNumeric(j, "NumUserDef3"));
			nDetaildt.setLong(index, "MaterialStatusId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialStatusId")));
		}

		// OID from the caller's context; the save runs in the child context built at the top of
		// this method.
		ndoc.setOID(context.applyNewOID());
		SaveData sa = new SaveData("LRP_BackNotice", null, ndoc);
		sa.save(ncontext);

		// Links the step to the back notice by number, which the revert path later clears.
		stepdt.setString(i, "OrderNo", nHeaddt.getString(0, "No"));
	}

	/**
	 * Builds and saves one inbound notice for step row i. The header gets only owner, order
	 * number, sender party id, the fixed status and the step's links. Every material line is
	 * copied, and the saved notice's No is written into the step.
	 */
	private void GeneralInboundNotice(DataTable headdt, DataTable detaildt, DataTable stepdt, DefaultContext context,
			int i) throws Throwable {
		Document ndoc = DocumentUtil.newDocument(context.getVE().getMetaFactory().getDataObject("LRP_InboundNotice"));
		ndoc.setNew();
		DataTable nHeaddt = ndoc.get(0);
		DataTable nDetaildt = ndoc.get(1);
		DefaultContext ncontext = new DefaultContext(context);

		nHeaddt.setLong(0, "OwnerId", TypeConvertor.toLong(headdt.getObject(0, "OwnerId")));
		nHeaddt.setString(0, "OwnerNo", headdt.getString(0, "OwnerNo"));
		nHeaddt.setString(0, "LogisticsOrderNo", headdt.getString(0, "No"));
		// Only the sender party id is copied: no name, address or contact fields, unlike the
		// receiver-side notices above.
		nHeaddt.setLong(0, "SendPartyId", TypeConvertor.toLong(headdt.getObject(0, "SendPartyId")));
		nHeaddt.setInt(0, "Status", 100);
		nHeaddt.setLong(0, "LogisticsOrderStepOID", TypeConvertor.toLong(stepdt.getObject(i, "OID")));
		nHeaddt.setLong(0, "WarehouseCenterId", TypeConvertor.toLong(stepdt.getObject(i, "WarehouseCenterId")));

		// Same per-line copy as the back notice, including all fifteen user-defined fields and the
		// material status.
		for (int j = 0; j < detaildt.size(); j++) {
			int index = nDetaildt.append();
			nDetaildt.setNumeric(index, "Qty", detaildt.getNumeric(j, "Qty"));
			nDetaildt.setNumeric(index, "BasicQty", detaildt.getNumeric(j, "BasicQty"));
			nDetaildt.setLong(index, "MaterialId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialId")));
			nDetaildt.setString(index, "MaterialUnit", detaildt.getString(j, "MaterialUnit"));
			nDetaildt.setString(index, "BatchNo", detaildt.getString(j, "BatchNo"));
			nDetaildt.setDateTime(index, "ManufDate", detaildt.getDateTime(j, "ManufDate"));
			nDetaildt.setDateTime(index, "ExpireDate", detaildt.getDateTime(j, "ExpireDate"));
			nDetaildt.setDateTime(index, "RecvDate", detaildt.getDateTime(j, "RecvDate"));
			nDetaildt.setLong(index, "ProjectId", TypeConvertor.toLong(detaildt.getObject(j, "ProjectId")));
			nDetaildt.setString(index, "StrUserDef1", detaildt.getString(j, "StrUserDef1"));
			nDetaildt.setString(index, "StrUserDef2", detaildt.getString(j, "StrUserDef2"));
			nDetaildt.setString(index, "StrUserDef3", detaildt.getString(j, "StrUserDef3"));
			nDetaildt.setString(index, "StrUserDef4", detaildt.getString(j, "StrUserDef4"));
			nDetaildt.setString(index, "StrUserDef5", detaildt.getString(j, "StrUserDef5"));
			nDetaildt.setLong(index, "DictUserDef1", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef1")));
			nDetaildt.setLong(index, "DictUserDef2", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef2")));
			nDetaildt.setLong(index, "DictUserDef3", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef3")));
			nDetaildt.setLong(index, "DictUserDef4", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef4")));
			nDetaildt.setLong(index, "DictUserDef5", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef5")));
			nDetaildt.setDateTime(index, "DateUserDef1", detaildt.getDateTime(j, "DateUserDef1"));
			nDetaildt.setDateTime(index, "DateUserDef2", detaildt.getDateTime(j, "DateUserDef2"));
			nDetaildt.setNumeric(index, "NumUserDef1", detaildt.getNumeric(j, "NumUserDef1"));
			nDetaildt.setNumeric(index, "NumUserDef2", detaildt.getNumeric(j, "NumUserDef2"));
			nDetaildt.setNumeric(index, "NumUserDef3", detaildt.getNumeric(j, "NumUserDef3"));
			nDetaildt.setLong(index, "MaterialStatusId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialStatusId")));
		}

		ndoc.setOID(context.applyNewOID());
		SaveData sa = new SaveData("LRP_InboundNotice", null, ndoc);
		sa.save(ncontext);

		// The inbound notice's post-save number becomes this step's OrderNo.
		stepdt.setString(i, "OrderNo", nHeaddt.getString(0, "No"));
	}

	/**
	 * Builds and saves one return notice for step row i. It copies the sender party and the
	 * sender's contact person and phone, the step's warehouse center and every material line, then
	 * writes the saved notice's No back into the step.
	 */
	private void GeneralReturnNotice(DataTable headdt, DataTable detaildt, DataTable stepdt, DefaultContext context,
			int i) throws Throwable {
		Document ndoc = DocumentUtil.newDocument(context.getVE().getMetaFactory().getDataObject("LRP_ReturnNotice"));
		ndoc.setNew();
		DataTable nHeaddt = ndoc.get(0);
		DataTable nDetaildt = ndoc.get(1);
		DefaultContext ncontext = new DefaultContext(context);

		nHeaddt.setLong(0, "OwnerId", TypeConvertor.toLong(headdt.getObject(0, "OwnerId")));
		nHeaddt.setString(0, "OwnerNo", headdt.getString(0, "OwnerNo"));
		nHeaddt.setString(0, "LogisticsOrderNo", headdt.getString(0, "No"));
		nHeaddt.setLong(0, "SendPartyId", TypeConvertor.toLong(headdt.getObject(0, "SendPartyId")));
		// The unprefixed Contactor and ContactTel columns here come from the Send* source columns.
		// The outbound, back and cross-docking builders fill the same target names from Recv*
		// columns.
		nHeaddt.setString(0, "Contactor", headdt.getString(0, "SendContactor"));
		nHeaddt.setString(0, "ContactTel", headdt.getString(0, "SendContactTel"));
		nHeaddt.setInt(0, "Status", 100);
		nHeaddt.setLong(0, "LogisticsOrderStepOID", TypeConvertor.toLong(stepdt.getObject(i, "OID")));
		nHeaddt.setLong(0, "WarehouseCenterId", TypeConvertor.toLong(stepdt.getObject(i, "WarehouseCenterId")));

		// Same material-line copy as the inbound and back notices, with no per-line back-link to
		// the source line.
		for (int j = 0; j < detaildt.size(); j++) {
			int index = nDetaildt.append();
			nDetaildt.setNumeric(index, "Qty", detaildt.getNumeric(j, "Qty"));
			nDetaildt.setNumeric(index, "BasicQty", detaildt.getNumeric(j, "BasicQty"));
			nDetaildt.setLong(index, "MaterialId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialId")));
			nDetaildt.setString(index, "MaterialUnit", detaildt.getString(j, "MaterialUnit"));
			nDetaildt.setString(index, "BatchNo", detaildt.getString(j, "BatchNo"));
			nDetaildt.setDateTime(index, "ManufDate", detaildt.getDateTime(j, "ManufDate"));
			nDetaildt.setDateTime(index, "ExpireDate", detaildt.getDateTime(j, "ExpireDate"));
			nDetaildt.setDateTime(index, "RecvDate", detaildt.getDateTime(j, "RecvDate"));
			nDetaildt.setLong(index, "ProjectId", TypeConvertor.toLong(detaildt.getObject(j, "ProjectId")));
			nDetaildt.setString(index, "StrUserDef1", detaildt.getString(j, "StrUserDef1"));
			nDetaildt.setString(index, "StrUserDef2", detaildt.getString(j, "StrUserDef2"));
			nDetaildt.setString(index, "StrUserDef3", detaildt.getString(j, "StrUserDef3"));
			nDetaildt.setString(index, "StrUserDef4", detaildt.getString(j, "StrUserDef4"));
			nDetaildt.setString(index, "StrUserDef5", detaildt.getString(j, "StrUserDef5"));
			nDetaildt.setLong(index, "DictUserDef1", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef1")));
			nDetaildt.setLong(index, "DictUserDef2", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef2")));
			nDetaildt.setLong(index, "DictUserDef3", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef3")));
			nDetaildt.setLong(index, "DictUserDef4", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef4")));
			nDetaildt.setLong(index, "DictUserDef5", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef5")));
			nDetaildt.setDateTime(index, "DateUserDef1", detaildt.getDateTime(j, "DateUserDef1"));
			nDetaildt.setDateTime(index, "DateUserDef2", detaildt.getDateTime(j, "DateUserDef2"));
			nDetaildt.setNumeric(index, "NumUserDef1", detaildt.getNumeric(j, "NumUserDef1"));
			nDetaildt.setNumeric(index, "NumUserDef2", detaildt.getNumeric(j, "NumUserDef2"));
			nDetaildt.setNumeric(index, "NumUserDef3", detaildt.getNumeric(j, "NumUserDef3"));
			nDetaildt.setLong(index, "MaterialStatusId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialStatusId")));
		}

		ndoc.setOID(context.applyNewOID());
		SaveData sa = new SaveData("LRP_ReturnNotice", null, ndoc);
		sa.save(ncontext);

		// Writes the return notice's number into the step that produced it.
		stepdt.setString(i, "OrderNo", nHeaddt.getString(0, "No"));
	}

	/**
	 * Builds and saves one cross-docking bill for step row i. It carries both the sender party id
	 * and the full receiver party, address and contact details, takes the warehouse center from
	 * the step, copies every material line and writes the saved bill's No into the step.
	 */
	private void GeneralCrossDocking(DataTable headdt, DataTable detaildt, DataTable stepdt, DefaultContext context,
			int i) throws Throwable {
		Document ndoc = DocumentUtil
				.newDocument(context.getVE().getMetaFactory().getDataObject("LRP_CrossDocking"));
		ndoc.setNew();
		DataTable nHeaddt = ndoc.get(0);
		DataTable nDetaildt = ndoc.get(1);
		DefaultContext ncontext = new DefaultContext(context);

		nHeaddt.setLong(0, "OwnerId", TypeConvertor.toLong(headdt.getObject(0, "OwnerId")));
		nHeaddt.setString(0, "OwnerNo", headdt.getString(0, "OwnerNo"));
		nHeaddt.setString(0, "LogisticsOrderNo", headdt.getString(0, "No"));
		// Holds both ends of the movement: the sender party id, and the receiver party with the
		// receiver address in the unprefixed address columns.
		nHeaddt.setLong(0, "SendPartyId", TypeConvertor.toLong(headdt.getObject(0, "SendPartyId")));
		nHeaddt.setLong(0, "RecvPartyId", TypeConvertor.toLong(headdt.getObject(0, "RecvPartyId")));
		nHeaddt.setString(0, "RecvPartyName", headdt.getString(0, "RecvPartyName"));
		nHeaddt.setLong(0, "ProvinceId", TypeConvertor.toLong(headdt.getObject(0, "RecvProvinceId")));
		nHeaddt.setLong(0, "CityId", TypeConvertor.toLong(headdt.getObject(0, "RecvCityId")));
		nHeaddt.setLong(0, "DistrictId", TypeConvertor.toLong(headdt.getObject(0, "RecvDistrictId")));
		nHeaddt.setString(0, "Address", headdt.getString(0, "RecvAddress"));
		nHeaddt.setString(0, "Contactor", headdt.getString(0, "RecvContactor"));
		nHeaddt.setString(0, "ContactTel", headdt.getString(0, "RecvContactTel"));
		nHeaddt.setString(0, "ContactEmail", headdt.getString(0, "RecvContactEmail"));
		nHeaddt.setInt(0, "Status", 100);
		nHeaddt.setLong(0, "LogisticsOrderStepOID", TypeConvertor.toLong(stepdt.getObject(i, "OID")));
		nHeaddt.setLong(0, "WarehouseCenterId", TypeConvertor.toLong(stepdt.getObject(i, "WarehouseCenterId")));

		// Same per-line copy as the other warehouse notices.
		for (int j = 0; j < detaildt.size(); j++) {
			int index = nDetaildt.append();
			nDetaildt.setNumeric(index, "Qty", detaildt.getNumeric(j, "Qty"));
			nDetaildt.setNumeric(index, "BasicQty", detaildt.getNumeric(j, "BasicQty"));
			nDetaildt.setLong(index, "MaterialId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialId")));
			nDetaildt.setString(index, "MaterialUnit", detaildt.getString(j, "MaterialUnit"));
			nDetaildt.setString(index, "BatchNo", detaildt.getString(j, "BatchNo"));
			nDetaildt.setDateTime(index, "ManufDate", detaildt.getDateTime(j, "ManufDate"));
			nDetaildt.setDateTime(index, "ExpireDate", detaildt.getDateTime(j, "ExpireDate"));
			nDetaildt.setDateTime(index, "RecvDate", detaildt.getDateTime(j, "RecvDate"));
			nDetaildt.setLong(index, "ProjectId", TypeConvertor.toLong(detaildt.getObject(j, "ProjectId")));
			nDetaildt.setString(index, "StrUserDef1", detaildt.getString(j, "StrUserDef1"));
			nDetaildt.setString(index, "StrUserDef2", detaildt.getString(j, "StrUserDef2"));
			nDetaildt.setString(index, "StrUserDef3", detaildt.getString(j, "StrUserDef3"));
			nDetaildt.setString(index, "StrUserDef4", detaildt.getString(j, "StrUserDef4"));
			nDetaildt.setString(index, "StrUserDef5", detaildt.getString(j, "StrUserDef5"));
			nDetaildt.setLong(index, "DictUserDef1", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef1")));
			nDetaildt.setLong(index, "DictUserDef2", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef2")));
			nDetaildt.setLong(index, "DictUserDef3", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef3")));
			nDetaildt.setLong(index, "DictUserDef4", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef4")));
			nDetaildt.setLong(index, "DictUserDef5", TypeConvertor.toLong(detaildt.getObject(j, "DictUserDef5")));
			nDetaildt.setDateTime(index, "DateUserDef1", detaildt.getDateTime(j, "DateUserDef1"));
			nDetaildt.setDateTime(index, "DateUserDef2", detaildt.getDateTime(j, "DateUserDef2"));
			nDetaildt.setNumeric(index, "NumUserDef1", detaildt.getNumeric(j, "NumUserDef1"));
			nDetaildt.setNumeric(index, "NumUserDef2", detaildt.getNumeric(j, "NumUserDef2"));
			nDetaildt.setNumeric(index, "NumUserDef3", detaildt.getNumeric(j, "NumUserDef3"));
			nDetaildt.setLong(index, "MaterialStatusId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialStatusId")));
		}

		ndoc.setOID(context.applyNewOID());
		SaveData sa = new SaveData("LRP_CrossDocking", null, ndoc);
		sa.save(ncontext);

		// The cross-docking bill's post-save number is recorded on the step.
		stepdt.setString(i, "OrderNo", nHeaddt.getString(0, "No"));
	}

	/**
	 * Builds and saves one transport bill of OrderType "LTL" for step row i. It copies the
	 * header's sender, receiver and money fields, the step's three org ids and every material
	 * line, and adds a three-segment route through the step's send and destination orgs. Unlike WT
	 * and AF, it copies no DeliveryMethod, TranSvrLevel or TranSvrType.
	 */
	private void GeneralLTL(DataTable headdt, DataTable detaildt, DataTable stepdt, DefaultContext context, int i)
			throws Throwable {
		Document ndoc = DocumentUtil.newDocument(context.getVE().getMetaFactory().getDataObject("LRP_TransportOrder"));
		ndoc.setNew();
		DataTable nHeaddt = ndoc.get(0);
		DataTable nDetaildt = ndoc.get(1);
		DataTable nDetailSegdt = ndoc.get(2);
		DefaultContext ncontext = new DefaultContext(context);

		nHeaddt.setObject(0, "OrderDateTime", new Date());
		nHeaddt.setLong(0, "OwnerId", TypeConvertor.toLong(headdt.getObject(0, "OwnerId")));
		nHeaddt.setString(0, "OwnerNo", headdt.getString(0, "OwnerNo"));
		nHeaddt.setString(0, "LogisticsOrderNo", headdt.getString(0, "No"));
		nHeaddt.setLong(0, "MaterialTypeId", TypeConvertor.toLong(headdt.getObject(0, "MaterialTypeId")));
		nHeaddt.setLong(0, "SendPartyId", TypeConvertor.toLong(headdt.getObject(0, "SendPartyId")));
		nHeaddt.setString(0, "SendPartyName", headdt.getString(0, "SendPartyName"));
		nHeaddt.setLong(0, "SendProvinceId", TypeConvertor.toLong(headdt.getObject(0, "SendProvinceId")));
		nHeaddt.setLong(0, "SendCityId", TypeConvertor.toLong(headdt.getObject(0, "SendCityId")));
		nHeaddt.setLong(0, "SendDistrictId", TypeConvertor.toLong(headdt.getObject(0, "SendDistrictId")));
		nHeaddt.setString(0, "SendAddress", headdt.getString(0, "SendAddress"));
		nHeaddt.setString(0, "SendContactor", headdt.getString(0, "SendContactor"));
		nHeaddt.setString(0, "SendContactTel", headdt.getString(0, "SendContactTel"));
		nHeaddt.setString(0, "SendContactEmail", headdt.getString(0, "SendContactEmail"));
		nHeaddt.setLong(0, "RecvPartyId", TypeConvertor.toLong(headdt.getObject(0, "RecvPartyId")));
		nHeaddt.setString(0, "RecvPartyName", headdt.getString(0, "RecvPartyName"));
		nHeaddt.setLong(0, "RecvProvinceId", TypeConvertor.toLong(headdt.getObject(0, "RecvProvinceId")));
		nHeaddt.setLong(0, "RecvCityId", TypeConvertor.toLong(headdt.getObject(0, "RecvCityId")));
		nHeaddt.setLong(0, "RecvDistrictId", TypeConvertor.toLong(headdt.getObject(0, "RecvDistrictId")));
		nHeaddt.setString(0, "RecvAddress", headdt.getString(0, "RecvAddress"));
		nHeaddt.setString(0, "RecvContactor", headdt.getString(0, "RecvContactor"));
		nHeaddt.setString(0, "RecvContactTel", headdt.getString(0, "RecvContactTel"));
		nHeaddt.setString(0, "RecvContactEmail", headdt.getString(0, "RecvContactEmail"));
		nHeaddt.setInt(0, "ReturnBillPcs", headdt.getInt(0, "ReturnBillPcs"));
		nHeaddt.setInt(0, "IsInvoice", headdt.getInt("IsInvoice"));
		nHeaddt.setInt(0, "IsInsure", headdt.getInt("IsInsure"));
		nHeaddt.setString(0, "ReceiverPayType", headdt.getString(0, "ReceiverPayType"));
		nHeaddt.setNumeric(0, "AdvanceMoney", headdt.getNumeric(0, "AdvanceMoney"));
		nHeaddt.setNumeric(0, "AgencyFund", headdt.getNumeric(0, "AgencyFund"));
		// OrderType "LTL" with OperateType 2 and BidingType -1, the same fixed values WT and AF
		// write apart from the OrderType literal.
		nHeaddt.setString(0, "OrderType", "LTL");
		nHeaddt.setInt(0, "OperateType", 2);
		nHeaddt.setInt(0, "Status", 100);
		nHeaddt.setInt(0, "BidingType", -1);
		nHeaddt.setLong(0, "LogisticsOrderStepOID", TypeConvertor.toLong(stepdt.getObject(i, "OID")));
		nHeaddt.setLong(0, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
		nHeaddt.setLong(0, "SendOrgId", TypeConvertor.toLong(stepdt.getObject(i, "SendOrgId")));
		// The header's SendOrgId and DestOrgId are the same step values that form the middle route
		// segment below.
		nHeaddt.setLong(0, "DestOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DestOrgId")));

		for (int j = 0; j < detaildt.size(); j++) {
			int index = nDetaildt.append();
			nDetaildt.setLong(index, "MaterialId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialId")));
			nDetaildt.setString(index, "MaterialName", detaildt.getString(j, "MaterialName"));
			nDetaildt.setNumeric(index, "Qty", detaildt.getNumeric(j, "Qty"));
			nDetaildt.setString(index, "Unit", detaildt.getString(j, "MaterialUnit"));
			nDetaildt.setNumeric(index, "Weight", detaildt.getNumeric(j, "Weight"));
			nDetaildt.setNumeric(index, "Cubage", detaildt.getNumeric(j, "Cubage"));
			nDetaildt.setString(index, "Package", detaildt.getString(j, "Package"));
			nDetaildt.setNumeric(index, "Freight", detaildt.getNumeric(j, "Freight"));
			nDetaildt.setNumeric(index, "DeliveryFee", detaildt.getNumeric(j, "DeliveryFee"));
			nDetaildt.setNumeric(index, "OtherFee", detaildt.getNumeric(j, "OtherFee"));
			nDetaildt.setNumeric(index, "MaterialValue", detaildt.getNumeric(j, "MaterialValue"));
			nDetaildt.setNumeric(index, "Insurance", detaildt.getNumeric(j, "Insurance"));
			nDetaildt.setNumeric(index, "PickFee", detaildt.getNumeric(j, "PickFee"));
		}

		// Three segments built exactly as in WT: the fixed 0 to SendOrgId, SendOrgId to DestOrgId,
		// then DestOrgId to the fixed 1, with Sequence 1, 2 and 3.
		int index = nDetailSegdt.append();
		for (int a = 0; a < 3; a++) {
			if (a == 0) {
				nDetailSegdt.setLong(index, "SendOrgId", (long) 0);
				nDetailSegdt.setLong(index, "DestOrgId", TypeConvertor.toLong(stepdt.getObject(i, "SendOrgId")));
				nDetailSegdt.setLong(index, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
				nDetailSegdt.setInt(index, "Sequence", 1);
			} else if (a == 1) {
				index = nDetailSegdt.append();
				nDetailSegdt.setLong(index, "SendOrgId", TypeConvertor.toLong(stepdt.getObject(i, "SendOrgId")));
				nDetailSegdt.setLong(index, "DestOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DestOrgId")));
				nDetailSegdt.setLong(index, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
				nDetailSegdt.setInt(index, "Sequence", 2);
			} else {
				index = nDetailSegdt.append();
				nDetailSegdt.setLong(index, "SendOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DestOrgId")));
				nDetailSegdt.setLong(index, "DestOrgId", (long) 1);
				nDetailSegdt.setLong(index, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
				nDetailSegdt.setInt(index, "Sequence", 3);
			}
		}

		ndoc.setOID(context.applyNewOID());
		SaveData sa = new SaveData("LRP_TransportOrder", null, ndoc);
		sa.save(ncontext);

		// The LTL bill's post-save number is written to the step's OrderNo.
		stepdt.setString(i, "OrderNo", nHeaddt.getString(0, "No"));
	}

	/**
	 * Builds and saves one transport bill of OrderType "FTL" for step row i. Besides the sender,
	 * receiver and money fields, it copies the truck requirements from the order header, sets only
	 * DispatchOrgId from the step, copies every material line and adds a single route segment.
	 */
	private void GeneralFTL(DataTable headdt, DataTable detaildt, DataTable stepdt, DefaultContext context, int i)
			throws Throwable {
		Document ndoc = DocumentUtil.newDocument(context.getVE().getMetaFactory().getDataObject("LRP_TransportOrder"));
		ndoc.setNew();
		DataTable nHeaddt = ndoc.get(0);
		DataTable nDetaildt = ndoc.get(1);
		DataTable nDetailSegdt = ndoc.get(2);
		DefaultContext ncontext = new DefaultContext(context);

		nHeaddt.setObject(0, "OrderDateTime", new Date());
		nHeaddt.setLong(0, "OwnerId", TypeConvertor.toLong(headdt.getObject(0, "OwnerId")));
		nHeaddt.setString(0, "OwnerNo", headdt.getString(0, "OwnerNo"));
		nHeaddt.setString(0, "LogisticsOrderNo", headdt.getString(0, "No"));
		nHeaddt.setLong(0, "MaterialTypeId", TypeConvertor.toLong(headdt.getObject(0, "MaterialTypeId")));
		// Requirement, RequireTruckTypeId and RequireTruckQty are copied from the order header.
		// The FTL builder is the only one that copies the two truck fields.
		nHeaddt.setString(0, "Requirement", headdt.getString(0, "Requirement"));
		nHeaddt.setLong(0, "RequireTruckTypeId", TypeConvertor.toLong(headdt.getObject(0, "RequireTruckTypeId")));
		nHeaddt.setNumeric(0, "RequireTruckQty", headdt.getNumeric(0, "RequireTruckQty"));
		nHeaddt.setLong(0, "SendPartyId", TypeConvertor.toLong(headdt.getObject(0, "SendPartyId")));
		nHeaddt.setString(0, "SendPartyName", headdt.getString(0, "SendPartyName"));
		nHeaddt.setLong(0, "SendProvinceId", TypeConvertor.toLong(headdt.getObject(0, "SendProvinceId")));
		nHeaddt.setLong(0, "SendCityId", TypeConvertor.toLong(headdt.getObject(0, "SendCityId")));
		nHeaddt.setLong(0, "SendDistrictId", TypeConvertor.toLong(headdt.getObject(0, "SendDistrictId")));
		nHeaddt.setString(0, "SendAddress", headdt.getString(0, "SendAddress"));
		nHeaddt.setString(0, "SendContactor", headdt.getString(0, "SendContactor"));
		nHeaddt.setString(0, "SendContactTel", headdt.getString(0, "SendContactTel"));
		nHeaddt.setString(0, "SendContactEmail", headdt.getString(0, "SendContactEmail"));
		nHeaddt.setLong(0, "RecvPartyId", TypeConvertor.toLong(headdt.getObject(0, "RecvPartyId")));
		nHeaddt.setString(0, "RecvPartyName", headdt.getString(0, "RecvPartyName"));
		nHeaddt.setLong(0, "RecvProvinceId", TypeConvertor.toLong(headdt.getObject(0, "RecvProvinceId")));
		nHeaddt.setLong(0, "RecvCityId", TypeConvertor.toLong(headdt.getObject(0, "RecvCityId")));
		nHeaddt.setLong(0, "RecvDistrictId", TypeConvertor.toLong(headdt.getObject(0, "RecvDistrictId")));
		nHeaddt.setString(0, "RecvAddress", headdt.getString(0, "RecvAddress"));
		nHeaddt.setString(0, "RecvContactor", headdt.getString(0, "RecvContactor"));
		nHeaddt.setString(0, "RecvContactTel", headdt.getString(0, "RecvContactTel"));
		nHeaddt.setString(0, "RecvContactEmail", headdt.getString(0, "RecvContactEmail"));
		nHeaddt.setInt(0, "ReturnBillPcs", headdt.getInt(0, "ReturnBillPcs"));
		nHeaddt.setInt(0, "IsInvoice", headdt.getInt("IsInvoice"));
		nHeaddt.setInt(0, "IsInsure", headdt.getInt("IsInsure"));
		nHeaddt.setString(0, "ReceiverPayType", headdt.getString(0, "ReceiverPayType"));
		nHeaddt.setNumeric(0, "AdvanceMoney", headdt.getNumeric(0, "AdvanceMoney"));
		nHeaddt.setNumeric(0, "AgencyFund", headdt.getNumeric(0, "AgencyFund"));
		nHeaddt.setString(0, "OrderType", "FTL");
		// OperateType 1 here, where LTL, MT, WT and AF write 2. BidingType -1 is written as in
		// LTL.
		nHeaddt.setInt(0, "OperateType", 1);
		nHeaddt.setInt(0, "Status", 100);
		nHeaddt.setInt(0, "BidingType", -1);
		nHeaddt.setLong(0, "LogisticsOrderStepOID", TypeConvertor.toLong(stepdt.getObject(i, "OID")));
		// Only DispatchOrgId comes from the step. The header's SendOrgId and DestOrgId stay as the
		// new document left them, and the step's send and destination orgs are not used anywhere
		// in this bill.
		nHeaddt.setLong(0, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));

		for (int j = 0; j < detaildt.size(); j++) {
			int index = nDetaildt.append();
			nDetaildt.setLong(index, "MaterialId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialId")));
			nDetaildt.setString(index, "MaterialName", detaildt.getString(j, "MaterialName"));
			nDetaildt.setNumeric(index, "Qty", detaildt.getNumeric(j, "Qty"));
			nDetaildt.setString(index, "Unit", detaildt.getString(j, "MaterialUnit"));
			nDetaildt.setNumeric(index, "Weight", detaildt.getNumeric(j, "Weight"));
			nDetaildt.setNumeric(index, "Cubage", detaildt.getNumeric(j, "Cubage"));
			nDetaildt.setString(index, "Package", detaildt.getString(j, "Package"));
			nDetaildt.setNumeric(index, "Freight", detaildt.getNumeric(j, "Freight"));
			nDetaildt.setNumeric(index, "DeliveryFee", detaildt.getNumeric(j, "DeliveryFee"));
			nDetaildt.setNumeric(index, "OtherFee", detaildt.getNumeric(j, "OtherFee"));
			nDetaildt.setNumeric(index, "MaterialValue", detaildt.getNumeric(j, "MaterialValue"));
			nDetaildt.setNumeric(index, "Insurance", detaildt.getNumeric(j, "Insurance"));
			nDetaildt.setNumeric(index, "PickFee", detaildt.getNumeric(j, "PickFee"));
		}

		// One segment with the fixed ends 0 and 1 and the step's dispatch org. Unlike the
		// three-segment builders, no Sequence value is written.
		int index = nDetailSegdt.append();
		nDetailSegdt.setLong(index, "SendOrgId", (long) 0);
		nDetailSegdt.setLong(index, "DestOrgId", (long) 1);
		nDetailSegdt.setLong(index, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));

		ndoc.setOID(context.applyNewOID());
		SaveData sa = new SaveData("LRP_TransportOrder", null, ndoc);
		sa.save(ncontext);

		// The FTL bill's post-save number becomes the step's OrderNo.
		stepdt.setString(i, "OrderNo", nHeaddt.getString(0, "No"));
	}

	/**
	 * Builds and saves one transport bill of OrderType "WD" for step row i. It copies only the
	 * receiver side of the order header, plus Requirement and the money fields, takes the dispatch
	 * and send orgs from the step, copies every material line and adds one segment from the step's
	 * send org to the fixed 1.
	 */
	private void GeneralWD(DataTable headdt, DataTable detaildt, DataTable stepdt, DefaultContext context, int i)
			throws Throwable {
		Document ndoc = DocumentUtil.newDocument(context.getVE().getMetaFactory().getDataObject("LRP_TransportOrder"));
		ndoc.setNew();
		DataTable nHeaddt = ndoc.get(0);
		DataTable nDetaildt = ndoc.get(1);
		DataTable nDetailSegdt = ndoc.get(2);
		DefaultContext ncontext = new DefaultContext(context);

		nHeaddt.setObject(0, "OrderDateTime", new Date());
		nHeaddt.setLong(0, "OwnerId", TypeConvertor.toLong(headdt.getObject(0, "OwnerId")));
		nHeaddt.setString(0, "OwnerNo", headdt.getString(0, "OwnerNo"));
		nHeaddt.setString(0, "LogisticsOrderNo", headdt.getString(0, "No"));
		// Requirement is copied here as in FTL. No sender party, MaterialTypeId, IsInvoice or
		// IsInsure is written for WD bills.
		nHeaddt.setString(0, "Requirement", headdt.getString(0, "Requirement"));
		nHeaddt.setLong(0, "RecvPartyId", TypeConvertor.toLong(headdt.getObject(0, "RecvPartyId")));
		nHeaddt.setString(0, "RecvPartyName", headdt.getString(0, "RecvPartyName"));
		nHeaddt.setLong(0, "RecvProvinceId", TypeConvertor.toLong(headdt.getObject(0, "RecvProvinceId")));
		nHeaddt.setLong(0, "RecvCityId", TypeConvertor.toLong(headdt.getObject(0, "RecvCityId")));
		nHeaddt.setLong(0, "RecvDistrictId", TypeConvertor.toLong(headdt.getObject(0, "RecvDistrictId")));
		nHeaddt.setString(0, "RecvAddress", headdt.getString(0, "RecvAddress"));
		nHeaddt.setString(0, "RecvContactor", headdt.getString(0, "RecvContactor"));
		nHeaddt.setString(0, "RecvContactTel", headdt.getString(0, "RecvContactTel"));
		nHeaddt.setString(0, "RecvContactEmail", headdt.getString(0, "RecvContactEmail"));
		nHeaddt.setInt(0, "ReturnBillPcs", headdt.getInt(0, "ReturnBillPcs"));
		nHeaddt.setString(0, "ReceiverPayType", headdt.getString(0, "ReceiverPayType"));
		nHeaddt.setNumeric(0, "AdvanceMoney", headdt.getNumeric(0, "AdvanceMoney"));
		nHeaddt.setNumeric(0, "AgencyFund", headdt.getNumeric(0, "AgencyFund"));
		// OperateType 1, as in FTL. BidingType is not written, so it keeps the value the new
		// document was created with.
		nHeaddt.setString(0, "OrderType", "WD");
		nHeaddt.setInt(0, "OperateType", 1);
		nHeaddt.setInt(0, "Status", 100);
		nHeaddt.setLong(0, "LogisticsOrderStepOID", TypeConvertor.toLong(stepdt.getObject(i, "OID")));
		nHeaddt.setLong(0, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
		// SendOrgId is taken from the step but DestOrgId is not. The single segment below starts
		// at this org.
		nHeaddt.setLong(0, "SendOrgId", TypeConvertor.toLong(stepdt.getObject(i, "SendOrgId")));

		for (int j = 0; j < detaildt.size(); j++) {
			int index = nDetaildt.append();
			nDetaildt.setLong(index, "MaterialId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialId")));
			nDetaildt.setString(index, "MaterialName", detaildt.getString(j, "MaterialName"));
			nDetaildt.setNumeric(index, "Qty", detaildt.getNumeric(j, "Qty"));
			nDetaildt.setString(index, "Unit", detaildt.getString(j, "MaterialUnit"));
			nDetaildt.setNumeric(index, "Weight", detaildt.getNumeric(j, "Weight"));
			nDetaildt.setNumeric(index, "Cubage", detaildt.getNumeric(j, "Cubage"));
			nDetaildt.setString(index, "Package", detaildt.getString(j, "Package"));
			nDetaildt.setNumeric(index, "Freight", detaildt.getNumeric(j, "Freight"));
			nDetaildt.setNumeric(index, "DeliveryFee", detaildt.getNumeric(j, "DeliveryFee"));
			nDetaildt.setNumeric(index, "OtherFee", detaildt.getNumeric(j, "OtherFee"));
			nDetaildt.setNumeric(index, "MaterialValue", detaildt.getNumeric(j, "MaterialValue"));
			nDetaildt.setNumeric(index, "Insurance", detaildt.getNumeric(j, "Insurance"));
			nDetaildt.setNumeric(index, "PickFee", detaildt.getNumeric(j, "PickFee"));
		}

		// One segment from the step's SendOrgId to the fixed 1, with the step's dispatch org. For
		// a step with SendOrgId 9, the segment is 9→1, and no Sequence is written.
		int index = nDetailSegdt.append();
		nDetailSegdt.setLong(index, "SendOrgId", TypeConvertor.toLong(stepdt.getObject(i, "SendOrgId")));
		nDetailSegdt.setLong(index, "DestOrgId", (long) 1);
		nDetailSegdt.setLong(index, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));

		ndoc.setOID(context.applyNewOID());
		SaveData sa = new SaveData("LRP_TransportOrder", null, ndoc);
		sa.save(ncontext);

		// The WD bill's post-save number is written to the step.
		stepdt.setString(i, "OrderNo", nHeaddt.getString(0, "No"));
	}

	/**
	 * Builds and saves one transport bill of OrderType "MT" for step row i. It copies the same
	 * header and step fields as LTL and the same three-segment route, but leaves BidingType
	 * unwritten.
	 */
	private void GeneralMT(DataTable headdt, DataTable detaildt, DataTable stepdt, DefaultContext context, int i)
			throws Throwable {
		Document ndoc = DocumentUtil.newDocument(context.getVE().getMetaFactory().getDataObject("LRP_TransportOrder"));
		ndoc.setNew();
		DataTable nHeaddt = ndoc.get(0);
		DataTable nDetaildt = ndoc.get(1);
		DataTable nDetailSegdt = ndoc.get(2);
		DefaultContext ncontext = new DefaultContext(context);

		nHeaddt.setObject(0, "OrderDateTime", new Date());
		nHeaddt.setLong(0, "OwnerId", TypeConvertor.toLong(headdt.getObject(0, "OwnerId")));
		nHeaddt.setString(0, "OwnerNo", headdt.getString(0, "OwnerNo"));
		nHeaddt.setString(0, "LogisticsOrderNo", headdt.getString(0, "No"));
		nHeaddt.setLong(0, "MaterialTypeId", TypeConvertor.toLong(headdt.getObject(0, "MaterialTypeId")));
		nHeaddt.setLong(0, "SendPartyId", TypeConvertor.toLong(headdt.getObject(0, "SendPartyId")));
		nHeaddt.setString(0, "SendPartyName", headdt.getString(0, "SendPartyName"));
		nHeaddt.setLong(0, "SendProvinceId", TypeConvertor.toLong(headdt.getObject(0, "SendProvinceId")));
		nHeaddt.setLong(0, "SendCityId", TypeConvertor.toLong(headdt.getObject(0, "SendCityId")));
		nHeaddt.setLong(0, "SendDistrictId", TypeConvertor.toLong(headdt.getObject(0, "SendDistrictId")));
		nHeaddt.setString(0, "SendAddress", headdt.getString(0, "SendAddress"));
		nHeaddt.setString(0, "SendContactor", headdt.getString(0, "SendContactor"));
		nHeaddt.setString(0, "SendContactTel", headdt.getString(0, "SendContactTel"));
		nHeaddt.setString(0, "SendContactEmail", headdt.getString(0, "SendContactEmail"));
		nHeaddt.setLong(0, "RecvPartyId", TypeConvertor.toLong(headdt.getObject(0, "RecvPartyId")));
		nHeaddt.setString(0, "RecvPartyName", headdt.getString(0, "RecvPartyName"));
		nHeaddt.setLong(0, "RecvProvinceId", TypeConvertor.toLong(headdt.getObject(0, "RecvProvinceId")));
		nHeaddt.setLong(0, "RecvCityId", TypeConvertor.toLong(headdt.getObject(0, "RecvCityId")));
		nHeaddt.setLong(0, "RecvDistrictId", TypeConvertor.toLong(headdt.getObject(0, "RecvDistrictId")));
		nHeaddt.setString(0, "RecvAddress", headdt.getString(0, "RecvAddress"));
		nHeaddt.setString(0, "RecvContactor", headdt.getString(0, "RecvContactor"));
		nHeaddt.setString(0, "RecvContactTel", headdt.getString(0, "RecvContactTel"));
		nHeaddt.setString(0, "RecvContactEmail", headdt.getString(0, "RecvContactEmail"));
		nHeaddt.setInt(0, "ReturnBillPcs", headdt.getInt(0, "ReturnBillPcs"));
		nHeaddt.setInt(0, "IsInvoice", headdt.getInt("IsInvoice"));
		nHeaddt.setInt(0, "IsInsure", headdt.getInt("IsInsure"));
		nHeaddt.setString(0, "ReceiverPayType", headdt.getString(0, "ReceiverPayType"));
		nHeaddt.setNumeric(0, "AdvanceMoney", headdt.getNumeric(0, "AdvanceMoney"));
		nHeaddt.setNumeric(0, "AgencyFund", headdt.getNumeric(0, "AgencyFund"));
		// OperateType 2 as in LTL. There is no BidingType assignment, unlike LTL, WT and AF, which
		// write -1.
		nHeaddt.setString(0, "OrderType", "MT");
		nHeaddt.setInt(0, "OperateType", 2);
		nHeaddt.setInt(0, "Status", 100);
		nHeaddt.setLong(0, "LogisticsOrderStepOID", TypeConvertor.toLong(stepdt.getObject(i, "OID")));
		nHeaddt.setLong(0, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
		nHeaddt.setLong(0, "SendOrgId", TypeConvertor.toLong(stepdt.getObject(i, "SendOrgId")));
		nHeaddt.setLong(0, "DestOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DestOrgId")));

		for (int j = 0; j < detaildt.size(); j++) {
			int index = nDetaildt.append();
			nDetaildt.setLong(index, "MaterialId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialId")));
			nDetaildt.setString(index, "MaterialName", detaildt.getString(j, "MaterialName"));
			nDetaildt.setNumeric(index, "Qty", detaildt.getNumeric(j, "Qty"));
			nDetaildt.setString(index, "Unit", detaildt.getString(j, "MaterialUnit"));
			nDetaildt.setNumeric(index, "Weight", detaildt.getNumeric(j, "Weight"));
			nDetaildt.setNumeric(index, "Cubage", detaildt.getNumeric(j, "Cubage"));
			nDetaildt.setString(index, "Package", detaildt.getString(j, "Package"));
			nDetaildt.setNumeric(index, "Freight", detaildt.getNumeric(j, "Freight"));
			nDetaildt.setNumeric(index, "DeliveryFee", detaildt.getNumeric(j, "DeliveryFee"));
			nDetaildt.setNumeric(index, "OtherFee", detaildt.getNumeric(j, "OtherFee"));
			nDetaildt.setNumeric(index, "MaterialValue", detaildt.getNumeric(j, "MaterialValue"));
			nDetaildt.setNumeric(index, "Insurance", detaildt.getNumeric(j, "Insurance"));
			nDetaildt.setNumeric(index, "PickFee", detaildt.getNumeric(j, "PickFee"));
		}

		// Three segments: 0 to SendOrgId, SendOrgId to DestOrgId, DestOrgId to 1. Changing this
		// route means changing each of the four three-segment builders, since each builds its
		// route separately.
		int index = nDetailSegdt.append();
		for (int a = 0; a < 3; a++) {
			if (a == 0) {
				nDetailSegdt.setLong(index, "SendOrgId", (long) 0);
				nDetailSegdt.setLong(index, "DestOrgId", TypeConvertor.toLong(stepdt.getObject(i, "SendOrgId")));
				nDetailSegdt.setLong(index, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
				nDetailSegdt.setInt(index, "Sequence", 1);
			} else if (a == 1) {
				index = nDetailSegdt.append();
				nDetailSegdt.setLong(index, "SendOrgId", TypeConvertor.toLong(stepdt.getObject(i, "SendOrgId")));
				nDetailSegdt.setLong(index, "DestOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DestOrgId")));
				nDetailSegdt.setLong(index, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
				nDetailSegdt.setInt(index, "Sequence", 2);
			} else {
				index = nDetailSegdt.append();
				nDetailSegdt.setLong(index, "SendOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DestOrgId")));
				nDetailSegdt.setLong(index, "DestOrgId", (long) 1);
				nDetailSegdt.setLong(index, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
				nDetailSegdt.setInt(index, "Sequence", 3);
			}
		}

		ndoc.setOID(context.applyNewOID());
		SaveData sa = new SaveData("LRP_TransportOrder", null, ndoc);
		sa.save(ncontext);

		// The MT bill's post-save number is written to the step.
		stepdt.setString(i, "OrderNo", nHeaddt.getString(0, "No"));
	}

	/**
	 * Builds and saves one transport bill for a step whose TMSOrderType is "Undefined". It copies
	 * the full sender, receiver and money fields and all three step orgs, copies every material
	 * line and adds a single segment between the fixed 0 and 1.
	 */
	private void GeneralUndefined(DataTable headdt, DataTable detaildt, DataTable stepdt, DefaultContext context, int i)
			throws Throwable {
		Document ndoc = DocumentUtil.newDocument(context.getVE().getMetaFactory().getDataObject("LRP_TransportOrder"));
		ndoc.setNew();
		DataTable nHeaddt = ndoc.get(0);
		DataTable nDetaildt = ndoc.get(1);
		DataTable nDetailSegdt = ndoc.get(2);
		DefaultContext ncontext = new DefaultContext(context);

		nHeaddt.setObject(0, "OrderDateTime", new Date());
		nHeaddt.setLong(0, "OwnerId", TypeConvertor.toLong(headdt.getObject(0, "OwnerId")));
		nHeaddt.setString(0, "OwnerNo", headdt.getString(0, "OwnerNo"));
		nHeaddt.setString(0, "LogisticsOrderNo", headdt.getString(0, "No"));
		nHeaddt.setLong(0, "MaterialTypeId", TypeConvertor.toLong(headdt.getObject(0, "MaterialTypeId")));
		nHeaddt.setLong(0, "SendPartyId", TypeConvertor.toLong(headdt.getObject(0, "SendPartyId")));
		nHeaddt.setString(0, "SendPartyName", headdt.getString(0, "SendPartyName"));
		nHeaddt.setLong(0, "SendProvinceId", TypeConvertor.toLong(headdt.getObject(0, "SendProvinceId")));
		nHeaddt.setLong(0, "SendCityId", TypeConvertor.toLong(headdt.getObject(0, "SendCityId")));
		nHeaddt.setLong(0, "SendDistrictId", TypeConvertor.toLong(headdt.getObject(0, "SendDistrictId")));
		nHeaddt.setString(0, "SendAddress", headdt.getString(0, "SendAddress"));
		nHeaddt.setString(0, "SendContactor", headdt.getString(0, "SendContactor"));
		nHeaddt.setString(0, "SendContactTel", headdt.getString(0, "SendContactTel"));
		nHeaddt.setString(0, "SendContactEmail", headdt.getString(0, "SendContactEmail"));
		nHeaddt.setLong(0, "RecvPartyId", TypeConvertor.toLong(headdt.getObject(0, "RecvPartyId")));
		nHeaddt.setString(0, "RecvPartyName", headdt.getString(0, "RecvPartyName"));
		nHeaddt.setLong(0, "RecvProvinceId", TypeConvertor.toLong(headdt.getObject(0, "RecvProvinceId")));
		nHeaddt.setLong(0, "RecvCityId", TypeConvertor.toLong(headdt.getObject(0, "RecvCityId")));
		nHeaddt.setLong(0, "RecvDistrictId", TypeConvertor.toLong(headdt.getObject(0, "RecvDistrictId")));
		nHeaddt.setString(0, "RecvAddress", headdt.getString(0, "RecvAddress"));
		nHeaddt.setString(0, "RecvContactor", headdt.getString(0, "RecvContactor"));
		nHeaddt.setString(0, "RecvContactTel", headdt.getString(0, "RecvContactTel"));
		nHeaddt.setString(0, "RecvContactEmail", headdt.getString(0, "RecvContactEmail"));
		nHeaddt.setInt(0, "ReturnBillPcs", headdt.getInt(0, "ReturnBillPcs"));
		nHeaddt.setInt(0, "IsInvoice", headdt.getInt("IsInvoice"));
		nHeaddt.setInt(0, "IsInsure", headdt.getInt("IsInsure"));
		nHeaddt.setString(0, "ReceiverPayType", headdt.getString(0, "ReceiverPayType"));
		nHeaddt.setNumeric(0, "AdvanceMoney", headdt.getNumeric(0, "AdvanceMoney"));
		nHeaddt.setNumeric(0, "AgencyFund", headdt.getNumeric(0, "AgencyFund"));
		// The bill gets an empty OrderType, not "Undefined", with OperateType 1 and no BidingType.
		// The step's sub-type is therefore not recoverable from the bill's OrderType.
		nHeaddt.setString(0, "OrderType", "");
		nHeaddt.setInt(0, "OperateType", 1);
		nHeaddt.setInt(0, "Status", 100);
		nHeaddt.setLong(0, "LogisticsOrderStepOID", TypeConvertor.toLong(stepdt.getObject(i, "OID")));
		nHeaddt.setLong(0, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
		nHeaddt.setLong(0, "SendOrgId", TypeConvertor.toLong(stepdt.getObject(i, "SendOrgId")));
		nHeaddt.setLong(0, "DestOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DestOrgId")));

		for (int j = 0; j < detaildt.size(); j++) {
			int index = nDetaildt.append();
			nDetaildt.setLong(index, "MaterialId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialId")));
			nDetaildt.setString(index, "MaterialName", detaildt.getString(j, "MaterialName"));
			nDetaildt.setNumeric(index, "Qty", detaildt.getNumeric(j, "Qty"));
			nDetaildt.setString(index, "Unit", detaildt.getString(j, "MaterialUnit"));
			nDetaildt.setNumeric(index, "Weight", detaildt.getNumeric(j, "Weight"));
			nDetaildt.setNumeric(index, "Cubage", detaildt.getNumeric(j, "Cubage"));
			nDetaildt.setString(index, "Package", detaildt.getString(j, "Package"));
			nDetaildt.setNumeric(index, "Freight", detaildt.getNumeric(j, "Freight"));
			nDetaildt.setNumeric(index, "DeliveryFee", detaildt.getNumeric(j, "DeliveryFee"));
			nDetaildt.setNumeric(index, "OtherFee", detaildt.getNumeric(j, "OtherFee"));
			nDetaildt.setNumeric(index, "MaterialValue", detaildt.getNumeric(j, "MaterialValue"));
			nDetaildt.setNumeric(index, "Insurance", detaildt.getNumeric(j, "Insurance"));
			nDetaildt.setNumeric(index, "PickFee", detaildt.getNumeric(j, "PickFee"));
		}

		// One segment with the fixed ends 0 and 1 and no Sequence, like FTL, even though the
		// header here carries the step's SendOrgId and DestOrgId.
		int index = nDetailSegdt.append();
		nDetailSegdt.setLong(index, "SendOrgId", (long) 0);
		nDetailSegdt.setLong(index, "DestOrgId", (long) 1);
		nDetailSegdt.setLong(index, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));

		ndoc.setOID(context.applyNewOID());
		SaveData sa = new SaveData("LRP_TransportOrder", null, ndoc);
		sa.save(ncontext);

		// The bill's post-save number is written into the step's OrderNo.
		stepdt.setString(i, "OrderNo", nHeaddt.getString(0, "No"));
	}

	/**
	 * Builds and saves one transport bill for a step with IsQuick 1, whatever its TMSOrderType. It
	 * copies the full sender, receiver and money fields, all three step orgs and every material
	 * line, and adds no route segments.
	 */
	private void GeneralQuick(DataTable headdt, DataTable detaildt, DataTable stepdt, DefaultContext context, int i)
			throws Throwable {
		Document ndoc = DocumentUtil.newDocument(context.getVE().getMetaFactory().getDataObject("LRP_TransportOrder"));
		ndoc.setNew();
		DataTable nHeaddt = ndoc.get(0);
		// Only the header and the material-line tables are fetched. The segment table at position
		// 2 is never touched, so a quick bill is saved with whatever segment rows the new document
		// starts with.
		DataTable nDetaildt = ndoc.get(1);
		// Child context for the save, as in the other builders.
		DefaultContext ncontext = new DefaultContext(context);

		nHeaddt.setObject(0, "OrderDateTime", new Date());
		nHeaddt.setLong(0, "OwnerId", TypeConvertor.toLong(headdt.getObject(0, "OwnerId")));
		nHeaddt.setString(0, "OwnerNo", headdt.getString(0, "OwnerNo"));
		nHeaddt.setString(0, "LogisticsOrderNo", headdt.getString(0, "No"));
		nHeaddt.setLong(0, "MaterialTypeId", TypeConvertor.toLong(headdt.getObject(0, "MaterialTypeId")));
		nHeaddt.setLong(0, "SendPartyId", TypeConvertor.toLong(headdt.getObject(0, "SendPartyId")));
		nHeaddt.setString(0, "SendPartyName", headdt.getString(0, "SendPartyName"));
		nHeaddt.setLong(0, "SendProvinceId", TypeConvertor.toLong(headdt.getObject(0, "SendProvinceId")));
		nHeaddt.setLong(0, "SendCityId", TypeConvertor.toLong(headdt.getObject(0, "SendCityId")));
		nHeaddt.setLong(0, "SendDistrictId", TypeConvertor.toLong(headdt.getObject(0, "SendDistrictId")));
		nHeaddt.setString(0, "SendAddress", headdt.getString(0, "SendAddress"));
		nHeaddt.setString(0, "SendContactor", headdt.getString(0, "SendContactor"));
		nHeaddt.setString(0, "SendContactTel", headdt.getString(0, "SendContactTel"));
		nHeaddt.setString(0, "SendContactEmail", headdt.getString(0, "SendContactEmail"));
		nHeaddt.setLong(0, "RecvPartyId", TypeConvertor.toLong(headdt.getObject(0, "RecvPartyId")));
		nHeaddt.setString(0, "RecvPartyName", headdt.getString(0, "RecvPartyName"));
		nHeaddt.setLong(0, "RecvProvinceId", TypeConvertor.toLong(headdt.getObject(0, "RecvProvinceId")));
		nHeaddt.setLong(0, "RecvCityId", TypeConvertor.toLong(headdt.getObject(0, "RecvCityId")));
		nHeaddt.setLong(0, "RecvDistrictId", TypeConvertor.toLong(headdt.getObject(0, "RecvDistrictId")));
		nHeaddt.setString(0, "RecvAddress", headdt.getString(0, "RecvAddress"));
		nHeaddt.setString(0, "RecvContactor", headdt.getString(0, "RecvContactor"));
		nHeaddt.setString(0, "RecvContactTel", headdt.getString(0, "RecvContactTel"));
		nHeaddt.setString(0, "RecvContactEmail", headdt.getString(0, "RecvContactEmail"));
		nHeaddt.setInt(0, "ReturnBillPcs", headdt.getInt(0, "ReturnBillPcs"));
		nHeaddt.setInt(0, "IsInvoice", headdt.getInt("IsInvoice"));
		nHeaddt.setInt(0, "IsInsure", headdt.getInt("IsInsure"));
		nHeaddt.setString(0, "ReceiverPayType", headdt.getString(0, "ReceiverPayType"));
		nHeaddt.setNumeric(0, "AdvanceMoney", headdt.getNumeric(0, "AdvanceMoney"));
		nHeaddt.setNumeric(0, "AgencyFund", headdt.getNumeric(0, "AgencyFund"));
		// Empty OrderType with OperateType 0. Among the builders, only this one writes 0, which
		// separates quick bills from the Undefined builder's output, since both write an empty
		// OrderType.
		nHeaddt.setString(0, "OrderType", "");
		nHeaddt.setInt(0, "OperateType", 0);
		nHeaddt.setInt(0, "Status", 100);
		nHeaddt.setLong(0, "LogisticsOrderStepOID", TypeConvertor.toLong(stepdt.getObject(i, "OID")));
		nHeaddt.setLong(0, "DispatchOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DispatchOrgId")));
		nHeaddt.setLong(0, "SendOrgId", TypeConvertor.toLong(stepdt.getObject(i, "SendOrgId")));
		nHeaddt.setLong(0, "DestOrgId", TypeConvertor.toLong(stepdt.getObject(i, "DestOrgId")));

		// Same material-line copy as every transport builder: MaterialUnit goes to Unit, and the
		// remaining columns keep their names.
		for (int j = 0; j < detaildt.size(); j++) {
			int index = nDetaildt.append();
			nDetaildt.setLong(index, "MaterialId", TypeConvertor.toLong(detaildt.getObject(j, "MaterialId")));
			nDetaildt.setString(index, "MaterialName", detaildt.getString(j, "MaterialName"));
			nDetaildt.setNumeric(index, "Qty", detaildt.getNumeric(j, "Qty"));
			nDetaildt.setString(index, "Unit", detaildt.getString(j, "MaterialUnit"));
			nDetaildt.setNumeric(index, "Weight", detaildt.getNumeric(j, "Weight"));
			nDetaildt.setNumeric(index, "Cubage", detaildt.getNumeric(j, "Cubage"));
			nDetaildt.setString(index, "Package", detaildt.getString(j, "Package"));
			nDetaildt.setNumeric(index, "Freight", detaildt.getNumeric(j, "Freight"));
			nDetaildt.setNumeric(index, "DeliveryFee", detaildt.getNumeric(j, "DeliveryFee"));
			nDetaildt.setNumeric(index, "OtherFee", detaildt.getNumeric(j, "OtherFee"));
			nDetaildt.setNumeric(index, "MaterialValue", detaildt.getNumeric(j, "MaterialValue"));
			nDetaildt.setNumeric(index, "Insurance", detaildt.getNumeric(j, "Insurance"));
			nDetaildt.setNumeric(index, "PickFee", detaildt.getNumeric(j, "PickFee"));
		}

		// OID from the caller's context, then the save in the child context.
		ndoc.setOID(context.applyNewOID());
		SaveData sa = new SaveData("LRP_TransportOrder", null, ndoc);
		sa.save(ncontext);

		// The quick bill's post-save number is recorded on the step, so the revert branch clears
		// it along with the others.
		stepdt.setString(i, "OrderNo", nHeaddt.getString(0, "No"));
	}
}

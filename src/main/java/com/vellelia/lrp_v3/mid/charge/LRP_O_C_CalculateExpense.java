/*
 * Computes order expense lines for one bill under the active expense contracts and saves them as
 * LRP_ExpenseLine documents. doCmd reads the bill's date and finds status-200 contracts that match
 * the passed ID lists and are valid on that date. It then hands them to calculateByNo, which first
 * clears unconfirmed generated lines for the bill and date. For each contract term it loads the
 * bill's matching source rows through getCalcData, prices each row by quantity bracket in
 * calcexpense and getMoney, and writes or updates one line per detail row and expense via
 * InsertExpenseLine. The ORDERAMOUNT field, set by doCmd, decides whether calcexpense runs during
 * that pass.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs as an extension service; an instance carries ORDERAMOUNT from doCmd into calculateByNo, so
 * calls on one shared instance share that value.
 */
public class LRP_O_C_CalculateExpense implements IExtService {
	/**
	 * Only tested for being non-empty; it is assigned only on the eight-argument path, so a
	 * seven-argument call keeps the empty default or whatever an earlier call on this instance
	 * stored.
	 */
	private String ORDERAMOUNT = "";

	@Override
	public Object doCmd(DefaultContext ctx, ArrayList<Object> args) throws Throwable
	{
		// Accepts exactly seven or eight arguments, and only the eight-argument form reads any of
		// them, in the order dispatch org list, carrier list, bill number, data object key, date
		// field, ORDERAMOUNT, org list, customer list. With seven, the lists stay empty and all
		// three dates stay at the current time.
		if ((args.size() > 8) || (args.size() < 7)) {
			throw new Exception("计算费用时，请按单据号或者时间段传参");
		}
		String dispatchorgOIDs = "";
		String carrierOIDs = "";
		String billNo = "";
		String pDataobject = "";
		String pDateField = "";
		Date startDate = new Date();
		Date endDate = new Date();
		Date billorderdate = new Date();
		String orgOIDs = "";
		String customeroids = "";
		if (args.size() == 8) {
			dispatchorgOIDs = TypeConvertor.toString(args.get(0));
			carrierOIDs = TypeConvertor.toString(args.get(1));
			billNo = TypeConvertor.toString(args.get(2));
			pDataobject = TypeConvertor.toString(args.get(3));
			pDateField = TypeConvertor.toString(args.get(4));
			ORDERAMOUNT = TypeConvertor.toString(args.get(5));
			orgOIDs = TypeConvertor.toString(args.get(6));
			customeroids = TypeConvertor.toString(args.get(7));
			DefaultContext fcontext = new DefaultContext(ctx);
			// The bill's table is the first table of a fresh document built from the given data
			// object key; its date column is then read by bill number.
			MetaDataObject dataObject = fcontext.getVE().getMetaFactory().getDataObject(pDataobject);
			Document dataobjectDoc = DocumentUtil.newDocument(dataObject);
			String tablekey = dataobjectDoc.get(0).getKey();
			// The date field name is spliced into the SQL text rather than bound, so it must look
			// like a plain identifier: a letter or underscore, then letters, digits or
			// underscores.
			if (pDateField == null || !pDateField.matches("[A-Za-z_][A-Za-z0-9_]*")) {
				throw new Exception(new StringBuilder().append("日期字段名无效: ").append(pDateField).toString());
			}
			String sql = new StringBuilder().append("select ").append(pDateField).append(" from ").append(tablekey)
					.append(" where no=?").toString();
			DataTable dt = ctx.getDBManager().execPrepareQuery(sql, new Object[] { billNo });
			// No row for the bill number stops the whole run before any contract is read.
			if (!dt.first()) {
				throw new Exception(new StringBuilder().append("没有取到单号").append(billNo).append(" 的日期!").toString());
			}
			// Start, end and order date all take the bill's date, so the contract query below asks
			// for contracts valid on that one day.
			startDate = dt.getDateTime(pDateField);
			endDate = dt.getDateTime(pDateField);
			billorderdate = dt.getDateTime(pDateField);
		}
		// Parameters are appended in the order their placeholders appear in contractSql: org,
		// dispatch org, carrier and customer lists, then the two dates.
		List<Object> contractParams = new ArrayList<Object>();
		String orgPlaceholders = appendOIDParams(orgOIDs, contractParams);
		String dispatchOrgPlaceholders = appendOIDParams(dispatchorgOIDs, contractParams);
		String carrierPlaceholders = appendOIDParams(carrierOIDs, contractParams);
		String customerPlaceholders = appendOIDParams(customeroids, contractParams);
		contractParams.add(startDate);
		contractParams.add(endDate);
		// Contracts must be status 200, match by warehouse centre or dispatch org and by carrier
		// or settlement party, and have a validity period overlapping start to end with bounds
		// included; an empty ID list renders as in (null) and matches nothing on that side.
		String contractSql = new StringBuilder()
				.append("select * from LRP_O_ExpenseContract_H  where Status = 200 and (WarehouseCenterId in (")
				.append(orgPlaceholders).append(") or DispatchOrgId in(").append(dispatchOrgPlaceholders).append("))")
				.append(" and (CarrierId in (").append(carrierPlaceholders).append(") or SettlementId in (")
				.append(customerPlaceholders).append("))")
				.append(" and not (ExpireDate < ? or EffectiveDate > ?) ").toString();
		DataTable dtContract = ctx.getDBManager().execPrepareQuery(contractSql,
				contractParams.toArray());
		if (dtContract.size() < 1) {
			throw new Exception("未找到该条件下的合约，请确认！");
		}
		calculateByNo(ctx, billorderdate, dtContract, billNo);

		// Returns 1 when calculation finishes; failures surface as exceptions instead.
		return 1;
	}

	private void calculateByNo(DefaultContext ctx, Date orderdate, DataTable dtContract, String billno)
			throws Throwable {
		// Formatting and reparsing drops the time part, so a 14:30 timestamp becomes midnight of
		// that day; written lines get this value as BizDate, and the delete and select below
		// compare BizDate by equality.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String s = sdf.format(orderdate);
		orderdate = sdf.parse(s);
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		// This one timestamp becomes the ComputeNo of every line first created in this call.
		String computeNo = format.format(date);
		// Lines created by InsertExpenseLine (GenMethod 1, SourceType O, status 100) fit this
		// filter, so a rerun drops them and recalculates, while status-200 lines stay.
		String deleteSql = "delete from LRP_ExpenseLine where GenMethod = 1 and Status < 200 and SourceType = 'O' and BillNo=? and BizDate = ?";
		ctx.getDBManager().execPrepareUpdate(deleteSql, new Object[] { billno, orderdate });

		// Lines with GenMethod 2 or status 200 are collected as BillOID to ExpenseId lists; a
		// source row whose bill OID already has such a line for the term's expense is skipped
		// below, so these lines are never recalculated.
		String expenseSql = "select BillOID, ExpenseId from LRP_ExpenseLine where (GenMethod = 2 or Status = 200) and BillNo=? and BizDate = ?";
		DataTable dtExistexpense = ctx.getDBManager().execPrepareQuery(expenseSql, new Object[] { billno, orderdate });
		Hashtable<String, ArrayList<String>> hsOID_ExpenseId = new Hashtable<String, ArrayList<String>>();
		dtExistexpense.beforeFirst();
		while (dtExistexpense.next()) {
			if (hsOID_ExpenseId.containsKey((dtExistexpense.getLong("BillOID").toString()))) {
				hsOID_ExpenseId.get(dtExistexpense.getLong("BillOID").toString())
						.add(dtExistexpense.getLong("ExpenseId").toString());
			} else {
				ArrayList<String> al = new ArrayList<String>();
				al.add(dtExistexpense.getLong("ExpenseId").toString());
				hsOID_ExpenseId.put(dtExistexpense.getLong("BillOID").toString(), al);
			}
		}

		MetaDataObject mo = ctx.getVE().getMetaFactory().getDataObject("LRP_ExpenseLine");
		Document doc = DocumentUtil.newDocument(mo);

		dtContract.beforeFirst();
		while (dtContract.next()) {
			// These contract IDs are compared against the term's configured source columns when
			// the term filter is built.
			long curcarrierId = dtContract.getLong("carrierId");
			long curSettlementId = dtContract.getLong("SettlementId");
			long curOrgId = dtContract.getLong("WarehouseCenterId");
			long curDispatchOrgId = dtContract.getLong("DispatchOrgId");

			// Only status-200 terms linked to this contract through its contract lines are used.
			DataTable dtTerm = ctx.getDBManager().execPrepareQuery(
					"select T.* from LRP_O_ExpenseContract_L L join LRP_O_ExpenseTerm_H T on L.TermId = T.OID and T.Status = 200 where L.SOID = ? ",
					new Object[] { dtContract.getLong("OID") });
			System.out.println(new StringBuilder().append("**calcterm**").append(dtTerm.size()).toString());
			// listTerm and both caches are rebuilt per contract, so deduplication and caching do
			// not reach across contracts.
			List<String> listTerm = new ArrayList<String>();
			Map<String, DataTable> mapTerm = new HashMap<String, DataTable>();
			Map<String, String> mapTableKey = new HashMap<String, String>();
			Map<String, DataTable> mapAttrLine = new HashMap<String, DataTable>();

			dtTerm.beforeFirst();
			while (dtTerm.next()) {
				// Only the first term returned for each ExpenseId is calculated within a contract.
				if (listTerm.contains((dtTerm.getLong("ExpenseId").toString())))
					continue;
				listTerm.add(dtTerm.getLong("ExpenseId").toString());
				String dataobjectkey = dtTerm.getString("DataObjectKey");
				// mapTableKey maps a column name to its table for the current term only; because
				// it is keyed by column name, two configured fields with the same column name in
				// different tables keep only the later table.
				mapTableKey.clear();
				IMetaFactory metaFactory = ctx.getVE().getMetaFactory();
				MetaDataObject dataObject = null;

				dataObject = metaFactory.getDataObject(dataobjectkey);

				String tablekey = "";
				String filter = "";

				// Term fields are written as table.column: the part before the first dot names the
				// table to join, the part after it the column.
				String OrgIdField = dtTerm.getString("WarehouseIdField");
				// An unconfigured ID field leaves the always-false 1=2, which disables every
				// branch of the filter that uses it.
				String OrgIdfilter = " 1=2 ";
				if ((OrgIdField != null) && (!OrgIdField.equalsIgnoreCase(""))) {
					tablekey = getTableKeyByFieldname(OrgIdField);
					mapTableKey.put(OrgIdField.split("\\.")[1], tablekey);
					OrgIdfilter = new StringBuilder().append(OrgIdField).append("=").append(curOrgId).toString();
				}
				String dispatchOrgIdField = dtTerm.getString("DispatchOrgIdField");
				String DispatchOrgIdfilter = " 1=2 ";
				if ((dispatchOrgIdField != null) && (!dispatchOrgIdField.equalsIgnoreCase(""))) {
					tablekey = getTableKeyByFieldname(dispatchOrgIdField);
					mapTableKey.put(dispatchOrgIdField.split("\\.")[1], tablekey);
					DispatchOrgIdfilter = new StringBuilder().append(dispatchOrgIdField).append("=")
							.append(curDispatchOrgId).toString();
				}
				String CarrierIdField = dtTerm.getString("CarrierIdField");
				String CarrierIdfilter = " 1=2 ";
				if ((CarrierIdField != null) && (!CarrierIdField.equalsIgnoreCase(""))) {
					tablekey = getTableKeyByFieldname(CarrierIdField);
					mapTableKey.put(CarrierIdField.split("\\.")[1], tablekey);
					CarrierIdfilter = new StringBuilder().append(CarrierIdField).append("=").append(curcarrierId)
							.toString();
				}
				String settleIdfield = dtTerm.getString("SettlementIdField");
				String Settlefilter = " 1=2 ";
				if ((settleIdfield != null) && (!settleIdfield.equalsIgnoreCase(""))) {
					tablekey = getTableKeyByFieldname(settleIdfield);
					mapTableKey.put(settleIdfield.split("\\.")[1], tablekey);
					Settlefilter = new StringBuilder().append(settleIdfield).append("=").append(curSettlementId)
							.toString();
				}

				// A row must match (warehouse or dispatch org) and (carrier or settlement). With
				// only WarehouseIdField D.Org and CarrierIdField D.Car set, and contract IDs 5 and
				// 9, three branches are false and the filter reduces to D.Org=5 and D.Car=9.
				filter = new StringBuilder().append(" and ((").append(OrgIdfilter).append(" and ")
						.append(CarrierIdfilter).append(") or (").append(OrgIdfilter).append(" and ").append(Settlefilter).append(") or (")
						.append(DispatchOrgIdfilter).append(" and ").append(CarrierIdfilter).append(") or (")
						.append(DispatchOrgIdfilter).append(" and ").append(Settlefilter).append("))").toString();

				// These five fields are required: a null value or one without a dot throws here.
				// The load and sign quantity columns are only joined and selected; pricing uses
				// QtyField.
				String OrderDateField = dtTerm.getString("OrderDateField");
				tablekey = getTableKeyByFieldname(OrderDateField);
				mapTableKey.put(OrderDateField.split("\\.")[1], tablekey);
				String QtyField = dtTerm.getString("QtyField");
				tablekey = getTableKeyByFieldname(QtyField);
				mapTableKey.put(QtyField.split("\\.")[1], tablekey);
				String LoadQtyField = dtTerm.getString("loadQtyField");
				tablekey = getTableKeyByFieldname(LoadQtyField);
				mapTableKey.put(LoadQtyField.split("\\.")[1], tablekey);
				String SignQtyField = dtTerm.getString("signQtyField");
				tablekey = getTableKeyByFieldname(SignQtyField);
				mapTableKey.put(SignQtyField.split("\\.")[1], tablekey);
				String NoField = dtTerm.getString("NoField");
				tablekey = getTableKeyByFieldname(NoField);
				mapTableKey.put(NoField.split("\\.")[1], tablekey);
				// A non-blank ConditionSql is added verbatim as an extra and-clause on the source
				// query.
				String conditionSql = dtTerm.getString("ConditionSql");
				String conds = (conditionSql == null || conditionSql.trim().isEmpty()) ? ""
						: new StringBuilder().append(" and ").append(conditionSql).toString();

				DataTable dtTermLine;
				// Charge brackets are read once per term OID and ordered by SEQUENCE, which
				// decides which bracket wins when ranges overlap.
				if (mapTerm.containsKey(dtTerm.getLong("OID").toString())) {
					dtTermLine = mapTerm.get(dtTerm.getLong("OID").toString());
				} else {
					dtTermLine = ctx.getDBManager().execPrepareQuery(
							"select * from LRP_O_ExpenseTermCharge_L where SOID = ? order by SEQUENCE ",
							new Object[] { dtTerm.getLong("OID") });
					mapTerm.put(dtTerm.getLong("OID").toString(), dtTermLine);
				}

				DataTable dtTermAttrLine;
				if (mapAttrLine.containsKey(dtTerm.getLong("OID").toString())) {
					dtTermAttrLine = mapAttrLine.get(dtTerm.getLong("OID").toString());
				} else {
					dtTermAttrLine = ctx.getDBManager().execPrepareQuery(
							"select * from LRP_O_ExpenseTermSum_L where soid=?", new Object[] { dtTerm.getLong("OID") });

					mapAttrLine.put(dtTerm.getLong("OID").toString(), dtTermAttrLine);
				}

				// Returns one row per combination of source header and joined detail for this bill
				// that passes the status, condition and party filters.
				DataTable dtCalcData = getCalcData(ctx, dataObject, NoField.split("\\.")[1], billno, conds, filter,
						mapTableKey);
				System.out.println(new StringBuilder().append("**calcdata**").append(dtCalcData.size()).toString());

				Map<String, BigDecimal> mapSumAttri = new HashMap<String, BigDecimal>();
				// Group sums are built only when the flag is exactly 1, but calcexpense takes its
				// apportion paths for any non-zero flag, so another value leaves the map empty and
				// nothing is written there.
				if (dtTerm.getInt("NeedSummaryApportion") == 1) {
					mapSumAttri = LRP_C_CalculateIncome.sumByAttributes(dtCalcData, dtTermAttrLine, QtyField.split("\\.")[1]);
				}
				dtCalcData.beforeFirst();
				while (dtCalcData.next()) {

					// dtl1 is the OID of the first table joined by getCalcData and identifies the
					// detail row the expense line belongs to.
					long billdtloid = dtCalcData.getLong("dtl1");
					ArrayList<String> protectedExpenses = hsOID_ExpenseId.get(dtCalcData.getLong("OID").toString());
					if (protectedExpenses != null && protectedExpenses.contains(dtTerm.getLong("ExpenseId").toString()))
						continue;

					DefaultContext fcontext = null;
					DataTable dtexpense = null;
					// An existing line for this detail row and expense, whatever its status or
					// date, is loaded and updated in place; otherwise a new LRP_ExpenseLine
					// document is started.
					long calcid = getCalcIdByBillno(ctx, billdtloid, dtTerm.getLong("ExpenseId"));
					if (calcid == -1L) {
						fcontext = new DefaultContext(ctx);
						mo = fcontext.getVE().getMetaFactory().getDataObject("LRP_ExpenseLine");
						doc = DocumentUtil.newDocument(mo);
						dtexpense = doc.get("LRP_ExpenseLine");
					} else {
						fcontext = ContextBuilder.getDefaultContext(ctx, Long.valueOf(calcid));
						LoadData ld = new LoadData("LRP_ExpenseLine", calcid);
						doc = ld.load(fcontext, null);
						dtexpense = doc.get("LRP_ExpenseLine");

					}

					// calcexpense runs only when ORDERAMOUNT is non-empty, while the save below
					// runs in either case.
					if (!ORDERAMOUNT.equalsIgnoreCase(""))
						calcexpense(ctx, dtCalcData, dtTermLine, QtyField.split("\\.")[1], dtContract, dtTerm, computeNo,
								orderdate, dtexpense, NoField.split("\\.")[1], OrderDateField.split("\\.")[1],
								mapSumAttri, "BizQty", "CalculationAmount");
					SaveData sd = new SaveData("LRP_ExpenseLine", null, doc);
					// The context is given the LRP_ExpenseLine data object before SaveData writes
					// the document.
					fcontext.setDataObject(fcontext.getVE().getMetaFactory().getDataObject("LRP_ExpenseLine"));
					sd.save(fcontext);
				}
			}
		}
	}

	/**
	 * Returns the text before the first dot; a name without a dot comes back whole.
	 */
	private String getTableKeyByFieldname(String filedname) {
		return filedname.split("\\.")[0];
	}

	/**
	 * Turns a comma list into "?" placeholders and appends each value to params as a Long. For "3,
	 * 5,,7" it returns "?,?,?" and adds 3, 5 and 7. Blank items are skipped, a null list adds
	 * nothing, a list with no values returns "null" so the IN list matches no row, and a
	 * non-numeric item throws NumberFormatException.
	 */
	private static String appendOIDParams(String oids, List<Object> params) {
		StringBuilder sb = new StringBuilder();
		if (oids == null) {
			return "null";
		}
		for (String s : oids.split(",")) {
			String v = s.trim();
			if (v.isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("?");
			params.add(Long.valueOf(v));
		}
		return sb.length() > 0 ? sb.toString() : "null";
	}

	/**
	 * Finds the OID of an expense line for a detail row and expense, or -1 when there is none;
	 * with several matches the first row returned is used. The two longs are concatenated into the
	 * SQL.
	 */
	private long getCalcIdByBillno(DefaultContext ctx, long billdtlid, long expenseid) throws Throwable {
		long calcid = -1L;
		String sql = new StringBuilder().append("select * from LRP_ExpenseLine where BillDtlOID =").append(billdtlid)
				.append(" and ExpenseId=").append(expenseid).toString();
		DataTable dt = ctx.getDBManager().execQuery(sql);
		if (dt.first())
			calcid = dt.getLong("OID");
		return calcid;
	}

	/**
	 * Builds one query over the data object's first table, left-joining each other table that a
	 * configured column lives in and selecting that column.
	 */
	private DataTable getCalcData(DefaultContext ctx, MetaDataObject dataobject, String nofield, String billno,
			String conds, String filter, Map<String, String> httablekey) throws Throwable {
		String joinstring = "";
		String selectfield = "";
		String strSourceTablekey = dataobject.getTableCollection().get(0).getKey();
		// i numbers each joined table's OID alias as dtl1, dtl2 and so on in HashMap iteration
		// order, so which table becomes dtl1 follows that order.
		int i = 1;
		Iterator<String> itr = httablekey.keySet().iterator();

		while (itr.hasNext()) {
			String key = itr.next();
			String value = httablekey.get(key);

			// Columns of the source table need no join, since source.* already selects them.
			if (!strSourceTablekey.equalsIgnoreCase(value)) {
				// Each table is joined once, by its SOID pointing at the source OID; later columns
				// from the same table only add to the select list.
				if (!joinstring.contains(new StringBuilder().append(" left join ").append(value).append(" on ").toString())) {
					joinstring = new StringBuilder().append(joinstring).append(" left join ").append(value)
							.append(" on ").append(strSourceTablekey).append(".OID=").append(value).append(".SOID")
							.toString();
					selectfield = new StringBuilder().append(selectfield).append(",").append(value)
							.append(".OID as dtl").append(i).toString();

					i++;
				}
				selectfield = new StringBuilder().append(selectfield).append(",").append(value).append(".").append(key)
						.toString();
			}

		}

		// Example: with source H, Qty in D and No in H, this gives select H.*,D.OID as dtl1,D.Qty
		// from H left join D on H.OID=D.SOID where H.Status >= 200, then conds, the filter and and
		// No = ? bound to the bill number.
		DataTable dtSourceData = ctx.getDBManager().execPrepareQuery(
				new StringBuilder().append("select ").append(strSourceTablekey).append(".*").append(selectfield)
						.append(" from  ").append(strSourceTablekey).append(joinstring).append(" where ")
						.append(strSourceTablekey).append(".Status >= 200").append(conds).append(filter).append(" and ")
						.append(nofield).append(" = ? ").toString(),
				new Object[] { billno });

		return dtSourceData;
	}

	/**
	 * Writes the line for the current calcdata row in one of three ways chosen by the term: plain
	 * bracket pricing, apportioning by quantity, or splitting a group's charge evenly.
	 */
	private void calcexpense(DefaultContext ctx, DataTable calcdata, DataTable termline, String qtyfield,
			DataTable dtcontract, DataTable dtterm, String computeno, Date orderdate, DataTable dtexpenseline,
			String nofield, String orderdatefield, Map<String, BigDecimal> mapsumattri, String Qtyfieldname,
			String Amountfieldname) throws Throwable {
		int isApportion = dtterm.getInt("NeedSummaryApportion");
		String ApportionType = dtterm.getString("ApportionType");
		// Without apportioning, the row's own quantity picks the first bracket in SEQUENCE order
		// with LowerNumber <= qty <= UpperNumber; nothing is written when the order date is
		// outside the contract or no bracket fits.
		if (isApportion == 0) {
			if (checkBillinDate(calcdata, dtcontract, orderdatefield)) {
				termline.beforeFirst();
				while (termline.next()) {
					BigDecimal amount = calcdata.getNumeric(qtyfield);
					if ((amount.compareTo(termline.getNumeric("LowerNumber")) != -1)
							&& (amount.compareTo(termline.getNumeric("UpperNumber")) != 1)) {
						BigDecimal money = getMoney(ctx, termline.getLong("OID"), amount);
						String billNo = calcdata.getString(nofield);
						long billdtloid = calcdata.getLong("dtl1");

						InsertExpenseLine(ctx, dtcontract, dtterm, calcdata, dtexpenseline, computeno, orderdate,
								amount, money, billNo, billdtloid, Qtyfieldname, Amountfieldname);
						break;
					}
				}

			}

			return;
		}
		// With qty apportioning, each group sum picks the bracket and is priced as a whole, then
		// the row gets its share by quantity. A group of 100, a row quantity of 25 and a group
		// charge of 500 give 500 × 25 / 100 = 125.000000. A group sum of zero makes the divide
		// throw ArithmeticException.
		if (ApportionType.equalsIgnoreCase("qty")) {
			Iterator<String> itr = mapsumattri.keySet().iterator();
			while (itr.hasNext()) {
				String filterString = itr.next();
				BigDecimal qty = mapsumattri.get(filterString);
				// A group applies only when its filter, run on a copy of the whole table, leaves
				// exactly one row; the row written is still the current calcdata row.
				DataTable dtclone = calcdata.deepClone();
				dtclone.setFilter(filterString);
				dtclone.filter();
				if ((dtclone.size() == 1) && (checkBillinDate(calcdata, dtcontract, orderdatefield))) {
					termline.beforeFirst();
					while (termline.next()) {
						BigDecimal amount = calcdata.getNumeric(qtyfield);
						if ((qty.compareTo(termline.getNumeric("LowerNumber")) != -1)
								&& (qty.compareTo(termline.getNumeric("UpperNumber")) != 1)) {
							BigDecimal money = getMoney(ctx, termline.getLong("OID"), qty);
							money = money.multiply(amount).divide(qty, 6, BigDecimal.ROUND_HALF_UP);
							String billNo = calcdata.getString(nofield);
							long billdtloid = calcdata.getLong("dtl1");
							InsertExpenseLine(ctx, dtcontract, dtterm, calcdata, dtexpenseline, computeno, orderdate,
									amount, money, billNo, billdtloid, Qtyfieldname, Amountfieldname);
							break;
						}
					}
				}

			}

			return;
		}
		// Any other apportion type splits a group's charge evenly over all rows of calcdata, not
		// over the filtered copy: a charge of 300 over 4 rows gives 75.000000 per row.
		Iterator<String> itr = mapsumattri.keySet().iterator();
		// If several groups pass, each later InsertExpenseLine call overwrites the quantity and
		// amount of the row the first one wrote, so the last passing group's values are kept.
		while (itr.hasNext()) {
			String filterString = itr.next();
			BigDecimal qty = mapsumattri.get(filterString);
			DataTable dtclone = calcdata.deepClone();
			dtclone.setFilter(filterString);
			dtclone.filter();
			if (dtclone.size() != 1)
				continue;
			BigDecimal billcount = new BigDecimal(calcdata.size());
			if (checkBillinDate(calcdata, dtcontract, orderdatefield)) {
				termline.beforeFirst();
				while (termline.next()) {
					BigDecimal amount = calcdata.getNumeric(qtyfield);
					if ((qty.compareTo(termline.getNumeric("LowerNumber")) != -1)
							&& (qty.compareTo(termline.getNumeric("UpperNumber")) != 1)) {
						BigDecimal money = getMoney(ctx, termline.getLong("OID"), qty);
						money = money.divide(billcount, 6, BigDecimal.ROUND_HALF_UP);
						String billNo = calcdata.getString(nofield);
						long billdtloid = calcdata.getLong("dtl1");

						InsertExpenseLine(ctx, dtcontract, dtterm, calcdata, dtexpenseline, computeno, orderdate,
								amount, money, billNo, billdtloid, Qtyfieldname, Amountfieldname);
						break;
					}
				}
			}

		}

	}

	/**
	 * Prices a quantity by one charge line and returns zero when that line's bounds do not contain
	 * the quantity.
	 */
	private BigDecimal getMoney(DefaultContext ctx, Long termlineoid, BigDecimal amount) throws Throwable {
		BigDecimal money = BigDecimal.ZERO;

		DataTable dt = ctx.getDBManager().execPrepareQuery(
				"select * from LRP_O_ExpenseTermCharge_L where OID = ? and LowerNumber <= ? and UpperNumber >= ? order by SEQUENCE ",
				new Object[] { termlineoid, amount, amount });

		if (dt.first()) {
			int priceType = dt.getInt("PriceType");
			// PriceType 1 is unit price times quantity, 2 a flat price, and 3 price times the
			// quantity above LowerNumber; any other type starts from zero. Type 3 with LowerNumber
			// 100, quantity 150 and price 2 gives 100.000.
			switch (priceType) {
			case 1:
				money = dt.getNumeric("Price").multiply(amount).setScale(3, BigDecimal.ROUND_HALF_UP);
				break;
			case 2:
				money = dt.getNumeric("Price");
				break;
			case 3:
				money = amount.subtract(dt.getNumeric("LowerNumber")).multiply(dt.getNumeric("Price")).setScale(3, BigDecimal.ROUND_HALF_UP);
			}

			// AddPrice is added, then MinPrice acts as a floor, and MaxPrice as a ceiling only
			// when it is positive. Type 1 at price 2.5 for 40 gives 100.000, adding AddPrice 10
			// makes 110.000, and MinPrice 120 lifts it to 120.
			money = money.add(dt.getNumeric("AddPrice"));
			if (money.compareTo(dt.getNumeric("MinPrice")) < 0)
				money = dt.getNumeric("MinPrice");
			if ((dt.getNumeric("MaxPrice").compareTo(BigDecimal.ZERO) > 0)
					&& (money.compareTo(dt.getNumeric("MaxPrice")) > 0)) {
				money = dt.getNumeric("MaxPrice");
			}
		}
		return money;
	}

	private void InsertExpenseLine(DefaultContext ctx, DataTable dtContract, DataTable dtTerm, DataTable dtOrder,
			DataTable dtInsert, String computeNo, Date bizDate, BigDecimal bizQty, BigDecimal money, String billno,
			Long billdtlid, String qtyfield, String amountfield) throws Throwable {
		// A document that already has a row only gets a new quantity and amount; AdjustAmount and
		// the contract and term fields keep their earlier values.
		if (dtInsert.first()) {
			dtInsert.setNumeric(qtyfield, bizQty);
			dtInsert.setNumeric(amountfield, money);
		} else {
			// A new row copies party IDs from the contract, the expense and names from the term,
			// and the bill OID from the source row; AdjustAmount starts equal to the calculated
			// amount.
			dtInsert.append();
			dtInsert.setLong("DispatchOrgId", dtContract.getLong("DispatchOrgId"));
			dtInsert.setLong("WarehouseCenterId", dtContract.getLong("WarehouseCenterId"));

			dtInsert.setString("ComputeNo", computeNo);
			dtInsert.setLong("CarrierId", dtContract.getLong("CarrierId"));
			dtInsert.setLong("SettlementId", dtContract.getLong("SettlementId"));
			dtInsert.setLong("ExpenseId", dtTerm.getLong("ExpenseId"));

			dtInsert.setDateTime("BizDate", bizDate);

			dtInsert.setNumeric(qtyfield, bizQty);
			dtInsert.setNumeric(amountfield, money);
			dtInsert.setNumeric("AdjustAmount", money);

			dtInsert.setInt("GenMethod", Integer.valueOf(1));
			dtInsert.setString("SourceType", "O");
			dtInsert.setInt("Status", Integer.valueOf(100));
			dtInsert.setLong("BillOID", dtOrder.getLong("OID"));
			dtInsert.setString("BillNo", billno);
			dtInsert.setLong("ExpenseContractTermId", dtTerm.getLong("OID"));
			dtInsert.setString("ExpenseContractTermName", dtTerm.getString("Name"));
			dtInsert.setLong("ExpenseContractId", dtContract.getLong("OID"));
			dtInsert.setString("ExpenseContractName", dtContract.getString("Name"));
			dtInsert.setLong("BillDtlOID", billdtlid);
		}
	}

	/**
	 * Both bounds are inclusive, so an order dated exactly at EffectiveDate or ExpireDate is
	 * inside the contract, as in the contract query.
	 */
	private boolean checkBillinDate(DataTable calcdata, DataTable dtcontract, String orderdatefield) {
		// Reads the order date from calcdata's current row, so callers must have positioned it
		// first.
		if (!(calcdata.getDateTime(orderdatefield).before(dtcontract.getDateTime("EffectiveDate")))
				&& !(calcdata.getDateTime(orderdatefield).after(dtcontract.getDateTime("ExpireDate"))))
			return true;

		return false;
	}
}

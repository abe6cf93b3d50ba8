/*
 * Calculates income lines for one bill against the Status 200 income contracts that match the
 * given organisation, dispatch organisation, owner and settlement ids. doCmd reads the bill's
 * date, selects the contracts valid on it and passes them to calculateByDate. calculateByDate
 * removes earlier automatic lines for that bill and day, then walks each contract term:
 * getCalcData reads the bill's rows, sumByAttributes optionally totals quantities, and calcIncome,
 * getMoney and InsertIncomeLine price a row. One LRP_IncomeLine document is saved per calculated
 * row. The instance field ORDERAMOUNT, set by doCmd, decides whether pricing runs at all.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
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

public class LRP_C_CalculateIncome implements IExtService {
	/**
	 * Instance field, so a seven-argument call sees whatever an earlier eight-argument call on the
	 * same object left here; otherwise it stays empty and no row is priced.
	 */
	private String ORDERAMOUNT = "";

	@Override
	public Object doCmd(DefaultContext ctx, ArrayList<Object> args) throws Throwable {
		// Seven or eight arguments are accepted, but only the eight-argument form reads them. With
		// seven, every filter keeps the default set below, and the id lists' "null" matches no
		// contract.
		if (args.size() > 8 || args.size() < 7) {
			String errormsg = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0039",
					"计算收入时，请按单据号或者时间段传递参数");
			throw new CustomUserException(1, errormsg);
		}
		String dispatchorgOIDs = "null";
		String ownerOIDs = "null";
		String billNo = "";
		String pDataobject = "";
		String pDateField = "";
		Date startDate = new Date();
		Date endDate = new Date();
		Date billorderdate = new Date();
		String orgOIDs = "null";
		String customerOIDs = "null";

		if (args.size() == 8) {
			// toOIDList parses every id as a long, so only numeric ids reach the concatenated IN
			// lists. A blank value gives "null", so that IN list matches no row.
			dispatchorgOIDs = toOIDList(TypeConvertor.toString(args.get(0)));
			ownerOIDs = toOIDList(TypeConvertor.toString(args.get(1)));
			billNo = TypeConvertor.toString(args.get(2));
			pDataobject = TypeConvertor.toString(args.get(3));
			pDateField = TypeConvertor.toString(args.get(4));
			// The date field is placed unquoted as a column name in the lookup query below, so it
			// is limited to word characters before use.
			if (pDateField == null || !pDateField.matches("\\w+")) {
				throw new IllegalArgumentException("Invalid date field: " + pDateField);
			}
			// A non-empty value here switches on calcIncome in calculateByDate.
			ORDERAMOUNT = TypeConvertor.toString(args.get(5));
			orgOIDs = toOIDList(TypeConvertor.toString(args.get(6)));
			customerOIDs = toOIDList(TypeConvertor.toString(args.get(7)));

			DefaultContext fcontext = new DefaultContext(ctx);
			MetaDataObject dataObject = fcontext.getVE().getMetaFactory().getDataObject(pDataobject);
			Document dataobjectDoc = DocumentUtil.newDocument(dataObject);
			// The table key is the first table of a fresh document for the given data object, and
			// the bill's date is read from that table.
			String tablekey = dataobjectDoc.get(0).getKey();
			String sql = new StringBuilder().append("select ").append(pDateField).append(" from ").append(tablekey)
					.append(" where no=?").toString();
			DataTable dt = ctx.getDBManager().execPrepareQuery(sql, new Object[] { billNo });
			// Only the first row with this number is used, and all three dates take the same
			// value. The contract overlap test below therefore reduces to "the contract covers the
			// bill's date".
			if (dt.first()) {
				startDate = dt.getDateTime(pDateField);
				endDate = dt.getDateTime(pDateField);
				billorderdate = dt.getDateTime(pDateField);
			} else {
				final String errormsg1 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0036",
						"没有取到单号");
				final String errormsg2 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0037",
						"的日期!");
				throw new CustomUserException(1, new StringBuilder(String.valueOf(errormsg1)).append(billNo)
						.append(errormsg2).toString());
			}
		}
		// A contract qualifies when either of its organisations is listed and either its owner or
		// its settlement party is listed. The last clause keeps contracts whose
		// EffectiveDate..ExpireDate range overlaps startDate..endDate, both ends inclusive. For
		// example, a contract expiring exactly on the bill date is kept.
		String contractSql = new StringBuilder().append("select * from LRP_O_IncomeContract_H ")
				.append(" where Status = 200 and (WarehouseCenterId in (").append(orgOIDs)
				.append(") or DispatchOrgId in(").append(dispatchorgOIDs).append(")) ").append("and (OwnerId in (")
				.append(ownerOIDs).append(") or SettlementId in (").append(customerOIDs)
				.append(")) and not (ExpireDate < ? or EffectiveDate > ?) ").toString();
		DataTable dtContract = ctx.getDBManager().execPrepareQuery(contractSql, new Object[] { startDate, endDate });
		if (dtContract.size() < 1) {
			final String errormsg = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0038",
					"未找到该条件下的合约，请确认！");
			throw new CustomUserException(1, errormsg);
		}
		// Only the bill's date is passed on; startDate and endDate served just the contract query.
		calculateByDate(ctx, billorderdate, dtContract, orgOIDs, dispatchorgOIDs, ownerOIDs, customerOIDs, billNo);
		return 1;
	}

	private void calculateByDate(DefaultContext ctx, Date orderdate, DataTable dtContract, String orgoids,
			String dispatchorgoids, String owneroids, String customeroids, String billno) throws Throwable {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Formatting to yyyy-MM-dd and parsing back drops the time, so 14:35 on a day becomes
		// 00:00 of that day. The BizDate equality tests below and the new lines then work on whole
		// days.
		String orderDateText = sdf.format(orderdate);
		orderdate = sdf.parse(orderDateText);
		java.util.Date date = new java.util.Date();
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		// One timestamp to the second is shared by every line created in this run.
		String computeNo = format.format(date);
		// Only automatically generated lines (GenMethod 1) of source 'O' with Status below 200,
		// of this bill, the same day and the same org/owner/settlement pairings, are removed, so a
		// rerun rebuilds them. Lines with GenMethod 2 or Status 200 stay.
		String deleteSql = new StringBuilder()
				.append("delete from LRP_IncomeLine where GenMethod = 1 and Status < 200 ")
				.append(" and SourceType = 'O' and ((WarehouseCenterId in (").append(orgoids).append(") and OwnerId in (")
				.append(owneroids).append("))").append(" or (WarehouseCenterId in (").append(orgoids)
				.append(") and SettlementId in (").append(customeroids).append("))").append(" or (DispatchOrgId in (")
				.append(dispatchorgoids).append(") and OwnerId in (").append(owneroids).append("))")
				.append(" or (DispatchOrgId in (").append(dispatchorgoids).append(") and SettlementId in (")
				.append(customeroids).append("))").append(") and BillNo = ? and BizDate = ?").toString();
		ctx.getDBManager().execPrepareUpdate(deleteSql, new Object[] { billno, orderdate });
		// Kept lines are either manually generated (GenMethod 2) or at Status 200. This query has
		// no BillNo condition, so it gathers kept lines of any bill on the day; the lookup by the
		// calculated row's OID later narrows them to this bill.
		String incomeSql = new StringBuilder()
				.append("select BillOID, IncomeId from LRP_IncomeLine where (GenMethod = 2 or Status = 200) ")
				.append(" and SourceType = 'O' and ((WarehouseCenterId in (").append(orgoids)
				.append(") and OwnerId in (").append(owneroids).append("))").append(" or (WarehouseCenterId in (")
				.append(orgoids).append(") and SettlementId in (").append(customeroids).append("))")
				.append(" or (DispatchOrgId in (").append(dispatchorgoids).append(") and OwnerId in (")
				.append(owneroids).append("))").append(" or (DispatchOrgId in (").append(dispatchorgoids)
				.append(") and SettlementId in (").append(customeroids).append("))").append(") and BizDate = ?")
				.toString();
		DataTable dtExistIncome = ctx.getDBManager().execPrepareQuery(incomeSql, new Object[] { orderdate });
		// Maps BillOID to the IncomeIds already covered by kept lines. For example, rows (5001, 7)
		// and (5001, 9) give {"5001": ["7", "9"]}, so terms 7 and 9 are skipped for bill 5001.
		Hashtable<String, ArrayList<String>> hsOID_IncomeID = new Hashtable<String, ArrayList<String>>();
		dtExistIncome.beforeFirst();
		while (dtExistIncome.next()) {
			if (hsOID_IncomeID.containsKey(dtExistIncome.getLong("BillOID").toString())) {
				hsOID_IncomeID.get(dtExistIncome.getLong("BillOID").toString())
						.add(dtExistIncome.getLong("IncomeId").toString());
			} else {
				ArrayList<String> al = new ArrayList<String>();
				al.add(dtExistIncome.getLong("IncomeId").toString());
				hsOID_IncomeID.put(dtExistIncome.getLong("BillOID").toString(), al);
			}
		}
		MetaDataObject mo = ctx.getVE().getMetaFactory().getDataObject("LRP_IncomeLine");
		Document doc = DocumentUtil.newDocument(mo);
		// mo and doc are reassigned per calculated row below, while dtIncomeLine keeps pointing at
		// the table of this first, empty document.
		DataTable dtIncomeLine = doc.get("LRP_IncomeLine");
		dtContract.beforeFirst();
		while (dtContract.next()) {
			long curOwnerId = dtContract.getLong("OwnerId");
			long curSettlementId = dtContract.getLong("SettlementId");
			long curOrgId = dtContract.getLong("WarehouseCenterId");
			long curDispatchOrgId = dtContract.getLong("DispatchOrgId");
			// Terms come from the contract's lines joined to term headers at Status 200.
			DataTable dtTerm = ctx
					.getDBManager()
					.execPrepareQuery(
							"select T.* from LRP_O_IncomeContract_L L join LRP_O_IncomeTerm_H T on L.TermId = T.OID and T.Status = 200 where L.SOID = ? ",
							new Object[] { dtContract.getLong("OID") });
			System.out.println(new StringBuilder().append("**calcterm**").append(dtTerm.size()).toString());

			// These collections are rebuilt for each contract, so the IncomeId de-duplication and
			// the line caches hold only within one contract.
			List<String> listTerm = new ArrayList<String>();
			Map<String, DataTable> mapTerm = new HashMap<String, DataTable>();
			Map<String, String> mapTableKey = new HashMap<String, String>();
			Map<String, DataTable> mapAttrLine = new HashMap<String, DataTable>();

			dtTerm.beforeFirst();
			while (dtTerm.next()) {
				// Only the first term per IncomeId in a contract is used. Which one comes first
				// follows the query's row order, which has no ORDER BY.
				if (listTerm.contains(dtTerm.getLong("IncomeId").toString())) {
					continue;
				}
				listTerm.add(dtTerm.getLong("IncomeId").toString());
				String dataobjectkey = dtTerm.getString("DataObjectKey");

				// Cleared per term, so the joins built in getCalcData reflect only this term's
				// fields.
				mapTableKey.clear();
				IMetaFactory metaFactory = ctx.getVE().getMetaFactory();
				MetaDataObject dataObject = null;
				dataObject = metaFactory.getDataObject(dataobjectkey);
				String tablekey = "";
				String filter = "";

				// A filter of " 1=2 " never matches when the term does not configure that field
				String OrgIdField = dtTerm.getString("WarehouseIdField");
				String OrgIdfilter = " 1=2 ";
				if (OrgIdField != null && !OrgIdField.equalsIgnoreCase("")) {
					// Configured fields have the form table.column. The map stores column to
					// table, so a value without a dot fails at split(...)[1]. Two fields with the
					// same column name in different tables keep only the table put last.
					tablekey = getTableKeyByFieldname(OrgIdField);
					mapTableKey.put(OrgIdField.split("\\.")[1], tablekey);
					OrgIdfilter = new StringBuilder().append(OrgIdField).append("=").append(curOrgId).toString();
				}
				String dispatchOrgIdField = dtTerm.getString("DispatchOrgIdField");
				String DispatchOrgIdfilter = " 1=2 ";
				if (dispatchOrgIdField != null && !dispatchOrgIdField.equalsIgnoreCase("")) {
					tablekey = getTableKeyByFieldname(dispatchOrgIdField);
					mapTableKey.put(dispatchOrgIdField.split("\\.")[1], tablekey);
					DispatchOrgIdfilter = new StringBuilder().append(dispatchOrgIdField).append("=")
							.append(curDispatchOrgId).toString();
				}
				String OwnerIdField = dtTerm.getString("OwnerIdField");
				String OwnerIdfilter = " 1=2 ";
				if (OwnerIdField != null && !OwnerIdField.equalsIgnoreCase("")) {
					tablekey = getTableKeyByFieldname(OwnerIdField);
					mapTableKey.put(OwnerIdField.split("\\.")[1], tablekey);
					OwnerIdfilter = new StringBuilder().append(OwnerIdField).append("=").append(curOwnerId).toString();
				}
				String settleIdfield = dtTerm.getString("SettlementIdField");
				String Settlefilter = " 1=2 ";
				if (settleIdfield != null && !settleIdfield.equalsIgnoreCase("")) {
					tablekey = getTableKeyByFieldname(settleIdfield);
					mapTableKey.put(settleIdfield.split("\\.")[1], tablekey);
					Settlefilter = new StringBuilder().append(settleIdfield).append("=").append(curSettlementId)
							.toString();
				}
				// Each unconfigured side stays " 1=2 ", so its pairings drop out. With only a
				// warehouse field H.W and an owner field H.O configured, contract org 5 and owner
				// 7 give "((H.W=5 and H.O=7) or (H.W=5 and 1=2) or (1=2 and H.O=7) or (1=2 and
				// 1=2))", which is just warehouse-and-owner.
				filter = new StringBuilder().append(" and ((").append(OrgIdfilter).append(" and ").append(OwnerIdfilter)
						.append(") or (").append(OrgIdfilter).append(" and ").append(Settlefilter).append(") or (")
						.append(DispatchOrgIdfilter).append(" and ").append(OwnerIdfilter).append(") or (")
						.append(DispatchOrgIdfilter).append(" and ").append(Settlefilter).append("))").toString();

				// OrderDateField, QtyField and NoField are read without the emptiness check used
				// above, so each term must configure them.
				String OrderDateField = dtTerm.getString("OrderDateField");
				tablekey = getTableKeyByFieldname(OrderDateField);
				mapTableKey.put(OrderDateField.split("\\.")[1], tablekey);

				String QtyField = dtTerm.getString("QtyField");
				tablekey = getTableKeyByFieldname(QtyField);
				mapTableKey.put(QtyField.split("\\.")[1], tablekey);

				String NoField = dtTerm.getString("NoField");
				tablekey = getTableKeyByFieldname(NoField);
				mapTableKey.put(NoField.split("\\.")[1], tablekey);

				// ConditionSql is appended verbatim after "and", so it must be a complete boolean
				// expression; a blank one adds nothing.
				String conditionSql = dtTerm.getString("ConditionSql");
				String conds = (conditionSql == null || conditionSql.trim().isEmpty()) ? ""
						: new StringBuilder().append(" and ").append(conditionSql).toString();
				DataTable dtTermLine;
				if (mapTerm.containsKey(dtTerm.getLong("OID").toString())) {
					dtTermLine = mapTerm.get(dtTerm.getLong("OID").toString());
				} else {
					dtTermLine = ctx
							.getDBManager()
							.execPrepareQuery(
									"select * from LRP_O_IncomeTermCharge_L where SOID = ? order by SEQUENCE ",
									new Object[] { dtTerm.getLong("OID") });
					mapTerm.put(dtTerm.getLong("OID").toString(), dtTermLine);
				}
				DataTable dtTermAttrLine;

				if (mapAttrLine.containsKey(dtTerm.getLong("OID").toString())) {
					dtTermAttrLine = mapAttrLine.get(dtTerm.getLong("OID").toString());
				} else {
					dtTermAttrLine = ctx.getDBManager().execPrepareQuery(
							"select * from LRP_O_IncomeTermSum_L where soid=?", new Object[] { dtTerm.getLong("OID") });
					mapAttrLine.put(dtTerm.getLong("OID").toString(), dtTermAttrLine);
				}

				// The bill number is matched on the bare column name of NoField, which getCalcData
				// does not qualify with a table.
				DataTable dtCalcData = getCalcData(ctx, dataObject, NoField.split("\\.")[1], billno, conds, filter,
						mapTableKey);

				System.out.println(new StringBuilder().append("**calcdata**").append(dtCalcData.size()).toString());
				Map<String, BigDecimal> mapSumAttri = new HashMap<String, BigDecimal>();
				// The per-attribute totals are built only when this flag is 1. calcIncome takes
				// its apportion path for any non-zero value, and with any other value it finds an
				// empty map and prices nothing.
				if (dtTerm.getInt("NeedSummaryApportion") == 1) {
					mapSumAttri = sumByAttributes(dtCalcData, dtTermAttrLine, QtyField.split("\\.")[1]);
				}
				dtCalcData.beforeFirst();

				while (dtCalcData.next()) {
					// dtl1 is the OID of the first table joined in getCalcData; it links an income
					// line to a bill detail row.
					long billdtloid = dtCalcData.getLong("dtl1");
					ArrayList<String> keptIncomeIds = hsOID_IncomeID.get(dtCalcData.getLong("OID").toString());
					// A term already present in a kept line for this bill OID is left untouched.
					if (keptIncomeIds != null && keptIncomeIds.contains(dtTerm.getLong("IncomeId").toString())) {
						continue;
					}
					DefaultContext fcontext = null;
					DataTable dtincome = null;
					// Finds an existing line for this detail row and income id regardless of
					// status or generation method. -1 means none.
					long calcid = getCalcIdByBillno(ctx, billdtloid, dtTerm.getLong("IncomeId"));

					// Without an existing line a fresh document is created, so InsertIncomeLine
					// appends a row; otherwise the loaded line is updated in place.
					if (calcid == -1l) {
						fcontext = new DefaultContext(ctx);
						mo = fcontext.getVE().getMetaFactory().getDataObject("LRP_IncomeLine");
						doc = DocumentUtil.newDocument(mo);
						dtincome = doc.get("LRP_IncomeLine");
					} else {
						fcontext = ContextBuilder.getDefaultContext(ctx, calcid);
						LoadData ld = new LoadData("LRP_IncomeLine", calcid);
						doc = ld.load(fcontext, null);
						dtincome = doc.get("LRP_IncomeLine");
					}

					if (!(ORDERAMOUNT.equalsIgnoreCase(""))) {
						calcIncome(ctx, dtCalcData, dtTermLine, QtyField.split("\\.")[1], dtContract, dtTerm, computeNo,
								orderdate, dtincome, NoField.split("\\.")[1], OrderDateField.split("\\.")[1],
								mapSumAttri, "BizQty", "CalculationAmount");
					}

					// Saved in its own context for each row that reaches here, whether or not
					// calcIncome wrote anything into the table.
					SaveData sd = new SaveData("LRP_IncomeLine", null, doc);
					fcontext.setDataObject(fcontext.getVE().getMetaFactory().getDataObject("LRP_IncomeLine"));

					sd.save(fcontext);
				}

			}
		}
		// Saves whichever document doc refers to at this point, and commits, only when the table
		// of the first, empty document holds rows.
		if (dtIncomeLine.size() > 0) {
			SaveData save = new SaveData(mo, null, doc);
			save.save(ctx);
			ctx.commit();
		}
	}

	/**
	 * A summary apportion prices the bill's quantity summed per value of the term's sum attributes.
	 * Each key is the filter that picks those rows; the one-bill expense calculation uses it too.
	 */
	static Map<String, BigDecimal> sumByAttributes(DataTable calcData, DataTable attrLines, String qtyField) {
		Map<String, BigDecimal> sums = new HashMap<String, BigDecimal>();
		calcData.beforeFirst();
		while (calcData.next()) {
			// Each key chains "table.column=='value'" conditions for every sum attribute, taking
			// the value from the row's column part. Rows with T.Color 'red', quantities 3 and 5,
			// merge into "T.Color=='red'" → 8.
			String strKey = "";
			attrLines.beforeFirst();
			while (attrLines.next()) {
				String objAttri = attrLines.getString("ObjectAttribute");
				strKey = new StringBuilder().append(strKey).append(",").append(objAttri).append("=='")
						.append(TypeConvertor.toString(calcData.getObject(objAttri.split("\\.")[1]))).append("'").toString();
			}
			// substring(1) drops the leading comma. With no attribute lines the key is empty, and
			// substring(1) then throws.
			sums.merge(strKey.substring(1), calcData.getNumeric(qtyField), BigDecimal::add);
		}
		return sums;
	}

	private String getTableKeyByFieldname(String filedname) {
		// Returns the part before the first dot, for example "D" from "D.Qty".
		return filedname.split("\\.")[0];
	}

	/**
	 * Rebuilds a comma-separated id list from parsed longs. For example "12, 34" becomes "12,34",
	 * and a blank value becomes "null". A non-numeric or empty item in the middle, such as "1,,2",
	 * throws NumberFormatException.
	 */
	private static String toOIDList(String oids) {
		if (oids == null || oids.trim().isEmpty()) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (String oid : oids.split(",")) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(Long.parseLong(oid.trim()));
		}
		return sb.toString();
	}

	/**
	 * Builds one query over the data object's first table, left joining each other table that
	 * holds a term field on source.OID = table.SOID. Take source H and the map {Qty→D, No→H}. The
	 * result is "select H.*,D.OID as dtl1,D.Qty from  H left join D on H.OID=D.SOID where H.Status
	 * >= 200 ... and No = ?".
	 */
	private DataTable getCalcData(DefaultContext ctx, MetaDataObject dataobject, String nofield, String billno,
			String conds, String filter, Map<String, String> httablekey) throws Throwable
	{
		String joinstring = "";
		String selectfield = "";
		String strSourceTablekey = dataobject.getTableCollection().get(0).getKey();

		int i = 1;
		for (Iterator<String> itr = httablekey.keySet().iterator(); itr.hasNext();) {
			String key = itr.next();

			String value = httablekey.get(key);
			// Fields of the source table are already covered by source.* and need no join.
			if (strSourceTablekey.equalsIgnoreCase(value)) {
				continue;
			}
			// Each table is joined once, and i numbers the joined tables. With several, which one
			// becomes dtl1 follows the HashMap's iteration order.
			if (!joinstring.contains(new StringBuilder().append(" left join ").append(value).append(" on ").toString())) {
				joinstring = new StringBuilder().append(joinstring).append(" left join ").append(value).append(" on ")
						.append(strSourceTablekey).append(".OID=").append(value).append(".SOID").toString();
				selectfield = new StringBuilder().append(selectfield).append(",").append(value).append(".OID as dtl")
						.append(i).toString();
				i++;
			}
			selectfield = new StringBuilder().append(selectfield).append(",").append(value).append(".").append(key)
					.toString();

		}

		DataTable dtSourceData = ctx.getDBManager().execPrepareQuery(
				new StringBuilder().append("select ").append(strSourceTablekey).append(".*").append(selectfield)
						.append(" from  ").append(strSourceTablekey).append(joinstring).append(" where ")
						.append(strSourceTablekey).append(".Status >= 200").append(conds).append(filter).append(" and ")
						.append(nofield).append(" = ? ").toString(), new Object[] { billno });

		return dtSourceData;
	}

	/**
	 * Prices the current row of dtOrder and writes the result into dtIncomeline. orderAmount names
	 * the quantity column, dtheader is the contract row, and varchar and decimal are the target
	 * quantity and amount column names. In every path, charge lines are tried in SEQUENCE order
	 * and only the first whose range fits is used.
	 */
	private void calcIncome(DefaultContext ctx, DataTable dtOrder, DataTable dtcharge, String orderAmount,
			DataTable dtheader, DataTable dtterm, String computeno, Date bizDate, DataTable dtIncomeline,
			String orderno, String orderdate, Map<String, BigDecimal> mapsumattr, String varchar, String decimal)
			throws Throwable {

		int isApportion = dtterm.getInt("NeedSummaryApportion");
		String ApportionType = dtterm.getString("ApportionType");
		BigDecimal bizQty;
		BigDecimal money = BigDecimal.ZERO;

		// Without apportioning, the row's own quantity selects the charge tier and is priced
		// directly.
		if (isApportion == 0) {
			if (!checkBillinDate(dtOrder, dtheader, orderdate)) {
				return;
			}

			dtcharge.beforeFirst();
			while (dtcharge.next()) {
				bizQty = dtOrder.getNumeric(orderAmount);
				if (!checkAmountIn(bizQty, dtcharge)) {
					continue;
				} else {
					money = getMoney(ctx, dtcharge.getLong("OID"), bizQty);
					String billNo = dtOrder.getString(orderno);
					long billdtloid = dtOrder.getLong("dtl1");

					InsertIncomeLine(ctx, dtheader, dtterm, dtOrder, dtIncomeline, computeno, bizDate, bizQty, money,
							billNo, billdtloid, varchar, decimal);
					break;
				}
			}
		} else {
			// Qty apportioning prices the group total and gives the row its share. For a total of
			// 10, a tier price of 50.000 and a row quantity of 4, the row gets 50.000 × 4 / 10 =
			// 20.000000. A total of zero makes the division throw.
			if (ApportionType.equalsIgnoreCase("qty")) {
				Iterator<String> itr = mapsumattr.keySet().iterator();
				while (itr.hasNext()) {
					String filterString = itr.next();
					BigDecimal qty = mapsumattr.get(filterString);
					DataTable dtclone = dtOrder.deepClone();
					dtclone.setFilter(filterString);
					dtclone.filter();
					// A key is processed only when filtering the whole bill data by it leaves
					// exactly one row. When several keys pass, each writes to the same line and
					// the last one stays.
					if (dtclone.size() == 1) {
						if (!checkBillinDate(dtOrder, dtheader, orderdate)) {
							continue;
						}

						dtcharge.beforeFirst();
						while (dtcharge.next()) {
							bizQty = dtOrder.getNumeric(orderAmount);
							// The tier is chosen by the group total, not by the row's own
							// quantity.
							if (!checkAmountIn(qty, dtcharge)) {
								continue;
							} else {
								money = getMoney(ctx, dtcharge.getLong("OID"), qty).multiply(bizQty).divide(qty, 6,
										BigDecimal.ROUND_HALF_UP);
								String billNo = dtOrder.getString(orderno);
								long billdtloid = dtOrder.getLong("dtl1");
								InsertIncomeLine(ctx, dtheader, dtterm, dtOrder, dtIncomeline, computeno, bizDate,
										bizQty, money, billNo, billdtloid, varchar, decimal);
								break;
							}
						}
					}
				}
			} else {
				Iterator<String> itr = mapsumattr.keySet().iterator();
				while (itr.hasNext()) {
					String filterString = itr.next();
					BigDecimal qty = mapsumattr.get(filterString);
					DataTable dtclone = dtOrder.deepClone();
					dtclone.setFilter(filterString);
					dtclone.filter();
					if (dtclone.size() == 1) {
						// billcount is the number of rows in the whole bill data, not in the
						// group. A price of 90 over 3 rows gives 30.000000 for each row.
						BigDecimal billcount = new BigDecimal(dtOrder.size());
						if (!checkBillinDate(dtOrder, dtheader, orderdate)) {
							continue;
						}

						dtcharge.beforeFirst();
						while (dtcharge.next()) {
							bizQty = dtOrder.getNumeric(orderAmount);
							if (!checkAmountIn(qty, dtcharge)) {
								continue;
							} else {
								money = getMoney(ctx, dtcharge.getLong("OID"), qty).divide(billcount, 6,
										BigDecimal.ROUND_HALF_UP);
								String billNo = dtOrder.getString(orderno);
								long billdtloid = dtOrder.getLong("dtl1");

								InsertIncomeLine(ctx, dtheader, dtterm, dtOrder, dtIncomeline, computeno, bizDate,
										bizQty, money, billNo, billdtloid, varchar, decimal);
								break;
							}
						}
					}
				}

			}
		}
	}

	private long getCalcIdByBillno(DefaultContext ctx, long billdtlid, long incomeid) throws Throwable {
		// Only the first matching line's OID is returned.
		long calcid = -1l;
		String sql = new StringBuilder().append("select * from LRP_IncomeLine where BillDtlOID =").append(billdtlid)
				.append(" and incomeid=").append(incomeid).toString();
		DataTable dt = ctx.getDBManager().execQuery(sql);
		if (dt.first()) {
			calcid = dt.getLong("OID");
		}
		return calcid;
	}

	private boolean checkAmountIn(BigDecimal amount, DataTable dtline) {
		// Both bounds are inclusive. With a tier 0..100, an amount of 100 fits and 100.01 does
		// not.
		if (amount.compareTo(dtline.getNumeric("LowerNumber")) == -1
				|| amount.compareTo(dtline.getNumeric("UpperNumber")) == 1) {
			return false;
		}
		return true;
	}

	private BigDecimal getMoney(DefaultContext ctx, Long termlineoid, BigDecimal amount) throws Throwable {
		BigDecimal money = BigDecimal.ZERO;

		// The charge line is read again with the range test, so an amount outside its range, or an
		// unknown OID, yields zero.
		DataTable dt = ctx
				.getDBManager()
				.execPrepareQuery(
						"select * from LRP_O_IncomeTermCharge_L where OID = ? and LowerNumber <= ? and UpperNumber >= ? order by SEQUENCE ",
						new Object[] { termlineoid, amount, amount });
		if (dt.first()) {
			int priceType = dt.getInt("PriceType");
			// Type 1 charges Price per unit, type 2 a flat Price, and type 3 Price per unit above
			// LowerNumber. Any other type starts from zero.
			switch (priceType) {
			case 1:
				money = dt.getNumeric("Price").multiply(amount).setScale(3, BigDecimal.ROUND_HALF_UP);
				break;
			case 2:
				money = dt.getNumeric("Price");
				break;
			case 3:
				money = amount.subtract(dt.getNumeric("LowerNumber")).multiply(dt.getNumeric("Price")).setScale(3, BigDecimal.ROUND_HALF_UP);
				break;
			default:
				break;
			}
			// AddPrice is added first, then MinPrice is applied as a floor, and MaxPrice caps the
			// amount only when it is above zero. Type 3 with Lower 100, amount 130 and Price 2
			// gives 60.000; adding 5 gives 65.000, and a MinPrice of 80 raises it to 80.
			money = money.add(dt.getNumeric("AddPrice"));
			if ((money.compareTo(dt.getNumeric("MinPrice")) < 0)) {
				money = dt.getNumeric("MinPrice");
			}
			if ((dt.getNumeric("MaxPrice").compareTo(BigDecimal.ZERO) > 0)
					&& (money.compareTo(dt.getNumeric("MaxPrice")) > 0)) {
				money = dt.getNumeric("MaxPrice");
			}
		}
		return money;
	}

	private void InsertIncomeLine(DefaultContext ctx, DataTable dtContract, DataTable dtTerm, DataTable dtOrder,
			DataTable dtInsert, String computeNo, Date bizDate, BigDecimal bizQty, BigDecimal money, String billno,
			Long billdtlid, String qtyfield, String amountfield) throws Throwable {
		// A loaded line already has a row, so only quantity and amount change; AdjustAmount and
		// the other columns keep their stored values.
		if (dtInsert.first()) {
			dtInsert.setNumeric(qtyfield, bizQty);
			dtInsert.setNumeric(amountfield, money);
		} else {
			dtInsert.append();
			dtInsert.setLong("DispatchOrgId", dtContract.getLong("DispatchOrgId"));
			dtInsert.setLong("WarehouseCenterId", dtContract.getLong("WarehouseCenterId"));
			dtInsert.setString("ComputeNo", computeNo);
			dtInsert.setLong("OwnerId", dtContract.getLong("OwnerId"));
			dtInsert.setLong("SettlementId", dtContract.getLong("SettlementId"));
			dtInsert.setLong("IncomeId", dtTerm.getLong("IncomeId"));
			dtInsert.setDateTime("BizDate", bizDate);
			dtInsert.setNumeric(qtyfield, bizQty);
			dtInsert.setNumeric(amountfield, money);
			dtInsert.setNumeric("AdjustAmount", money);
			// GenMethod 1, SourceType 'O' and Status 100 match the delete in calculateByDate, so a
			// later run for the same bill and day removes and rebuilds these lines.
			dtInsert.setInt("GenMethod", 1);
			dtInsert.setString("SourceType", "O");
			dtInsert.setInt("Status", 100);
			dtInsert.setLong("BillOID", dtOrder.getLong("OID"));
			dtInsert.setString("BillNo", billno);
			dtInsert.setLong("IncomeContractTermId", dtTerm.getLong("OID"));
			dtInsert.setString("IncomeContractTermName", dtTerm.getString("Name"));
			dtInsert.setLong("IncomeContractId", dtContract.getLong("OID"));
			dtInsert.setString("IncomeContractName", dtContract.getString("Name"));
			dtInsert.setLong("BillDtlOID", billdtlid);
		}
	}

	/**
	 * Both boundaries are inclusive, so an order dated exactly on EffectiveDate or ExpireDate is
	 * accepted here, as in the contract query.
	 */
	private boolean checkBillinDate(DataTable calcdata, DataTable dtcontract, String orderdatefield) {
		// The row's order date column is compared with its full time, not the day-truncated
		// bizDate.
		if (calcdata.getDateTime(orderdatefield).before(dtcontract.getDateTime("EffectiveDate"))
				|| calcdata.getDateTime(orderdatefield).after(dtcontract.getDateTime("ExpireDate"))) {
			return false;
		}
		return true;
	}

}

/*
 * Computes carrier expense lines for one transport dispatch bill and saves them as a new
 * LRP_ExpenseLine document. doCmd checks its two arguments and that the named date column exists
 * on the dispatch header, then calculateByNo loads the header by bill number, deletes lines this
 * class generated earlier, and finds Status 200 contracts for the dispatch org, carrier and date.
 * For each contract, calculateChargeById walks its terms, skips expense ids already covered,
 * applies each term's SQL filter, and charges the first term line that matchTerm accepts.
 * calculateCharge derives a quantity from the line's charge base, getMoney prices it through
 * tiered charge rows, and InsertExpenseLine appends the row. The ExpenseId list and the term-line
 * cache are shared across all contracts, so each ExpenseId is charged at most once per run.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class LRP_C_CalculateExpense implements IExtService {

	/**
	 * Expects exactly two arguments: args[0] is the header column holding the business date and
	 * args[1] is the dispatch bill number; returns 1 on success, and any failure surfaces as an
	 * exception.
	 */
	public Object doCmd(DefaultContext ctx, ArrayList<Object> args)
			throws Throwable {

		if (args.size() != 2) {

			String errormsg = MultilingualUtil.getLocaleString(ctx,
					"ErrorMessage", "Error0033", "计算承运商费用时，获取参数不足。");
			throw new CustomUserException(1, errormsg);

		}

		String dateField = TypeConvertor.toString(args.get(0));

		// Loads the LRP_TransportDispatch document with OID -1 only to read the header table's
		// metadata, so the date field name is checked against real columns before calculateByNo
		// reads it with getDateTime.
		LoadData ld = new LoadData("LRP_TransportDispatch", -1L);
		Document doc = ld.load(ctx, null);
		DataTable dtDispatchH = doc.get("LRP_TransportDispatch_H");

		if (!dtDispatchH.getMetaData().constains(dateField)) {

			String errormsg1 = MultilingualUtil.getLocaleString(ctx,
					"ErrorMessage", "Error0034", "计算失败：业务日期字段'");
			String errormsg2 = MultilingualUtil.getLocaleString(ctx,
					"ErrorMessage", "Error0035", "'在调度单头中不存在。");
			// The message is the Error0034 text, then the field name, then the Error0035 text.
			throw new CustomUserException(1, new StringBuilder(String.valueOf(errormsg1))
					.append(dateField).append(errormsg2).toString());
		}

		String no = TypeConvertor.toString(args.get(1));
		calculateByNo(ctx, no, dateField);
		
		return 1;
	}

	/**
	 * Public, so it can also be called directly; such callers must pass a date column that exists
	 * on LRP_TransportDispatch_H, because only doCmd validates it.
	 */
	public void calculateByNo(DefaultContext ctx, String no, String dateField)
			throws Throwable {

		String sql = "select * from LRP_TransportDispatch_H where no = ?";

		DataTable dt = ctx.getDBManager().execPrepareQuery(sql,
				new Object[] { no });

		// Only the first matching header row is used; an unknown number fails with the Error0002
		// text followed by the number.
		if (!dt.first()) {
			String errormsg = MultilingualUtil.getLocaleString(ctx,
					"ErrorMessage", "Error0002", "计算失败：找不到指定的调度单，单号：");
			throw new CustomUserException(1,
					new StringBuilder(String.valueOf(errormsg)).append(no).toString());
		}

		// Every line created by this call carries the same 14-digit timestamp as its ComputeNo.
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String computeNo = format.format(date);

		Long oid = dt.getLong("OID");

		// keep only the date part of the dispatch date
		Date dispatchDate = dt.getDateTime(dateField);
		// Formatting and then parsing drops the time of day, so a dispatch at 15:30 on a
		// contract's last day still satisfies ExpireDate >= ? when ExpireDate is stored at
		// midnight.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String s = sdf.format(dispatchDate);
		dispatchDate = sdf.parse(s);

		// Removes this bill's transport lines that have GenMethod 1 and Status below 200, which
		// InsertExpenseLine creates with GenMethod 1 and Status 100, so a rerun replaces them
		// instead of duplicating them.
		String sql2 = "delete from LRP_ExpenseLine where GenMethod = 1 and Status < 200 and SourceType = 'T' and BillOID = ? ";
		ctx.getDBManager().execPrepareUpdate(sql2, new Object[] { oid });
		// ExpenseIds of kept lines with GenMethod 2 or Status 200 seed al, so calculateChargeById
		// skips those expenses.
		String sql3 = "select ExpenseId from LRP_ExpenseLine where (GenMethod = 2 or Status = 200) and SourceType = 'T' and BillOID = ? ";
		DataTable dtExistExpense = ctx.getDBManager().execPrepareQuery(sql3,
				new Object[] { oid });
		ArrayList<String> al = new ArrayList<String>();
		dtExistExpense.beforeFirst();
		while (dtExistExpense.next()) {
			al.add(dtExistExpense.getLong("ExpenseId").toString());
		}
		// The contract must match the header's DispatchOrgId and CarrierId, have Status 200, and
		// contain the date-only dispatch date in the inclusive range EffectiveDate to ExpireDate;
		// several contracts may match and all are processed in query order.
		String sql4 = "select * from LRP_T_ExpenseContract_H where DispatchOrgId = ?  and CarrierId = ? and EffectiveDate <= ? and ExpireDate >= ? and Status = 200";
		DataTable dtContract = ctx.getDBManager().execPrepareQuery(
				sql4,
				new Object[] { dt.getLong("DispatchOrgId"),
						dt.getLong("CarrierId"), dispatchDate, dispatchDate });

		// With no matching contract the calculation aborts with Error0001.
		if (dtContract.size() < 1) {
			String errormsg = MultilingualUtil.getLocaleString(ctx,
					"ErrorMessage", "Error0001", "未找到该条件下的合约，请确认！");
			throw new CustomUserException(1, errormsg);
		}

		// New lines go into a fresh LRP_ExpenseLine document that is saved under this derived
		// context.
		DefaultContext newctx = new DefaultContext(ctx);
		MetaDataObject mo = newctx.getVE().getMetaFactory()
				.getDataObject("LRP_ExpenseLine");
		Document doc = DocumentUtil.newDocument(mo);

		DataTable dtExpenseLine = doc.get("LRP_ExpenseLine");
		// Caches each term's lines by term OID string, so a term linked to several contracts is
		// queried only once.
		Hashtable<String, DataTable> hs = new Hashtable<String, DataTable>();

		dtContract.beforeFirst();
		while (dtContract.next()) {
			// Loads the Status 200 terms linked to this contract through LRP_T_ExpenseContract_L.
			DataTable dtTerm = ctx
					.getDBManager()
					.execPrepareQuery(
							"select T.* from LRP_T_ExpenseContract_L L join LRP_T_ExpenseTerm_H T on L.TermId = T.OID and T.Status = 200 where L.SOID = ? ",
							new Object[] { dtContract.getLong("OID") });
			calculateChargeById(ctx, dtContract, dtTerm, al, dt, hs, computeNo,
					dispatchDate, dtExpenseLine);
		}

		// Saves only when at least one line was appended.
		if (dtExpenseLine.size() > 0) {
			SaveData save = new SaveData(mo, null, doc);
			save.save(newctx);
		}
	}

	/**
	 * Both al and hs are shared with calculateByNo and later contracts: once an ExpenseId is
	 * charged it joins al, so a later term or contract with the same ExpenseId is skipped.
	 */
	private void calculateChargeById(DefaultContext ctx,
			DataTable dtContract, DataTable dtTerm, ArrayList<String> al,
			DataTable dt, Hashtable<String, DataTable> hs, String computeNo,
			Date dispatchDate, DataTable dtExpenseLine) throws Throwable {

		dtTerm.beforeFirst();

		while (dtTerm.next()) {

			if (al.contains(dtTerm.getLong("ExpenseId").toString())) {
				continue;
			}

			// FilterCondition is a SQL predicate over LRP_TransportDispatch_H, wrapped in
			// parentheses; the term applies only if this dispatch header satisfies it, and a null
			// or empty value means no filter.
			String filter = dtTerm.getString("FilterCondition");
			if (filter != null && filter.length() > 0) {
				DataTable dtExist = ctx.getDBManager().execPrepareQuery(
						new StringBuilder(
								"select OID from LRP_TransportDispatch_H where OID = ? and (")
								.append(filter).append(")").toString(),
						new Object[] { dt.getLong("OID") });

				if (!dtExist.first()) {
					continue;
				}
			}

			DataTable dtTermLine;
			if (hs.containsKey(dtTerm.getLong("OID").toString())) {
				dtTermLine = hs.get(dtTerm.getLong("OID").toString());
			} else {
				dtTermLine = ctx
						.getDBManager()
						.execPrepareQuery(
								"select * from LRP_T_ExpenseTerm_L where SOID = ? order by SEQUENCE ",
								new Object[] { dtTerm.getLong("OID") });
				hs.put(dtTerm.getLong("OID").toString(), dtTermLine);
			}

			dtTermLine.beforeFirst();
			// Term lines come in SEQUENCE order and only the first matching line is charged; the
			// ExpenseId is added to al even when calculateCharge appends nothing, for example for
			// an unlisted charge base.
			while (dtTermLine.next()) {
				if (matchTerm(dtTermLine, dt)) {
					calculateCharge(ctx, dtContract, dtTerm, dtTermLine, dt,
							computeNo, dispatchDate, dtExpenseLine);
					al.add(dtTerm.getLong("ExpenseId").toString());
					break;
				}
			}
		}
	}

	/**
	 * Each criterion whose term-line id is greater than 0 must equal the matching dispatch header
	 * id; 0 acts as a wildcard. For example, SendProvinceId 5 with all other ids 0 matches any
	 * dispatch whose StartProvinceId is 5.
	 */
	private boolean matchTerm(DataTable dtTermLine, DataTable dt) {

		if (dtTermLine.getLong("SendProvinceId") > 0
				&& dtTermLine.getLong("SendProvinceId").longValue() != dt
						.getLong("StartProvinceId").longValue()) {

			return false;
		}

		if (dtTermLine.getLong("DestProvinceId") > 0
				&& dtTermLine.getLong("DestProvinceId").longValue() != dt
						.getLong("EndProvinceId").longValue()) {
			return false;
		}

		if (dtTermLine.getLong("SendCityId") > 0
				&& dtTermLine.getLong("SendCityId").longValue() != dt
						.getLong("StartCityId").longValue()) {
			return false;
		}

		if (dtTermLine.getLong("DestCityId") > 0
				&& dtTermLine.getLong("DestCityId").longValue() != dt
						.getLong("EndCityId").longValue()) {
			return false;

		}

		if (dtTermLine.getLong("SendDistrictId") > 0
				&& dtTermLine.getLong("SendDistrictId").longValue() != dt
						.getLong("StartDistrictId").longValue()) {
			return false;
		}
		if (dtTermLine.getLong("DestDistrictId") > 0
				&& dtTermLine.getLong("DestDistrictId").longValue() != dt
						.getLong("EndDistrictId").longValue()) {
			return false;
		}

		if (dtTermLine.getLong("RequireTruckTypeId") > 0
				&& dtTermLine.getLong("RequireTruckTypeId").longValue() != dt
						.getLong("TruckTypeId").longValue()) {
			return false;
		}

		return true;

	}

	/**
	 * The charge base selects how the quantity is derived; a value outside the branches below
	 * appends no line.
	 */
	private void calculateCharge(DefaultContext ctx, DataTable dtContract,
			DataTable dtTerm, DataTable dtTermLine, DataTable dtDispatch,
			String computeNo, Date bizDate, DataTable dtExpenseLine)
			throws Throwable {
		String chargeBase = dtTermLine.getString("chargeBase");
		String sumDivideType = dtTermLine.getString("SumDivideType");

		if (chargeBase
				.equals("qty")
				|| chargeBase
						.equals("cubage")
				|| chargeBase
						.equals("weight")
				|| chargeBase
						.equals("chargeton")
				|| chargeBase
						.equals("tonkile")
				|| chargeBase
						.equals("linefield")
				) {

			String lineField = dtTermLine.getString("FieldName");

			// Unless the base is linefield with a FieldName, the query sums the constant 0 as
			// lineField, so the same SQL stays valid for every base.
			if (!(chargeBase.equalsIgnoreCase("linefield") && lineField != null && lineField
					.length() != 0)) {
				lineField = "0";
			}

			// "head" prices the total of all material lines of all transport jobs on the dispatch
			// once; "line" groups by transport job and prices each job separately, then adds up
			// the quantities and the money. With jobs of 3 and 4 and a tier starting at 5, head
			// prices 7 in that tier while line prices 3 and 4 below it.
			if (sumDivideType.equalsIgnoreCase("head")) {
				DataTable dtQty = ctx
						.getDBManager()
						.execPrepareQuery(
								new StringBuilder(
										"select sum(Qty) as Qty, sum(Weight) as Weight, sum(Cubage) as Cubage, sum(")
										.append(lineField)
										.append(") as lineField from LRP_TransportJobMat_L where SOID in (select TJId from LRP_TransportDJ_L where soid=?)")
										.toString(),
								new Object[] { dtDispatch.getLong("OID") });

				dtQty.first();

				BigDecimal qty = BigDecimal.ZERO;

				// The sums are null when the dispatch has no material lines, and in that case head
				// mode appends no line.
				if (dtQty.getObject("qty") != null) {

					if (chargeBase.equals("qty")) {
						qty = dtQty.getNumeric("Qty");
					}

					if (chargeBase.equals("cubage")) {
						qty = dtQty.getNumeric("Cubage");
					}
					if (chargeBase.equals("weight")) {
						qty = dtQty.getNumeric("Weight");
					}
					if (chargeBase.equals("chargeton")) {

						BigDecimal cubage = dtQty.getNumeric("Cubage");
						BigDecimal weight = dtQty.getNumeric("Weight");
						BigDecimal rate = dtTermLine
								.getNumeric("WeightCubageRatio");

						// Chargeable tons are the larger of cubage times WeightCubageRatio and
						// weight: cubage 2, ratio 0.3 and weight 0.5 give 0.6.
						if (cubage.multiply(rate).compareTo(weight) > 0) {
							qty = cubage.multiply(rate);
						} else {
							qty = weight;
						}
					}
					// Ton-kilometres are weight times the line's Mileage rounded to 6 places, so
					// 1.5 and 120 give 180.000000.
					if (chargeBase.equals("tonkile")) {
						qty = dtQty
								.getNumeric("Weight")
								.multiply(
										dtTermLine.getNumeric("Mileage"))
								.setScale(6, BigDecimal.ROUND_HALF_UP);
					}
					if (chargeBase.equals("linefield")) {
						qty = dtQty.getNumeric("lineField");
					}

					BigDecimal money = getMoney(ctx,
							dtTermLine.getLong("OID"), qty);

					InsertExpenseLine(ctx, dtContract, dtTerm, dtTermLine,
							dtDispatch, dtExpenseLine, computeNo, bizDate,
							qty, money);
				}

			} else if (sumDivideType.equalsIgnoreCase("line")) {
				// Unlike head mode, a line is appended even when there are no groups, with
				// quantity and money 0.
				DataTable dtQty = ctx
						.getDBManager()
						.execPrepareQuery(
								new StringBuilder(
										"select SOID,sum(Qty) as Qty, sum(Weight) as Weight, sum(Cubage) as Cubage, sum(")
										.append(lineField)
										.append(") as lineField from LRP_TransportJobMat_L where SOID in (select TJId from LRP_TransportDJ_L where soid=?) group by SOID")
										.toString(),
								new Object[] { dtDispatch.getLong("OID") });
				dtQty.beforeFirst();
				BigDecimal qty = BigDecimal.ZERO;
				BigDecimal money = BigDecimal.ZERO;
				BigDecimal qtyLine;
				while (dtQty.next()) {
					if (chargeBase.equals("qty")) {
						qtyLine = dtQty.getNumeric("Qty");
						money = money.add(getMoney(ctx,
								dtTermLine.getLong("OID"), qtyLine));
						qty = qty.add(qtyLine);
					}

					if (chargeBase.equals("cubage")) {
						qtyLine = dtQty.getNumeric("Cubage");
						money = money.add(getMoney(ctx,
								dtTermLine.getLong("OID"), qtyLine));
						qty = qty.add(qtyLine);
					}
					if (chargeBase.equals("weight")) {
						qtyLine = dtQty.getNumeric("Weight");
						money = money.add(getMoney(ctx,
								dtTermLine.getLong("OID"), qtyLine));
						qty = qty.add(qtyLine);
					}
					if (chargeBase.equals("chargeton")) {

						BigDecimal cubage = dtQty.getNumeric("Cubage");
						BigDecimal weight = dtQty.getNumeric("Weight");
						BigDecimal rate = dtTermLine.getNumeric("WeightCubageRatio");

						if (cubage.multiply(rate).compareTo(weight) > 0) {
							qtyLine = cubage.multiply(rate);
						} else {
							qtyLine = weight;
						}
						money = money.add(getMoney(ctx,
								dtTermLine.getLong("OID"), qtyLine));
						qty = qty.add(qtyLine);
					}
					if (chargeBase.equals("tonkile")) {
						qtyLine = dtQty.getNumeric("Weight")
								.multiply(dtTermLine.getNumeric("Mileage"))
								.setScale(6, BigDecimal.ROUND_HALF_UP);
						money = money.add(getMoney(ctx,
								dtTermLine.getLong("OID"), qtyLine));
						qty = qty.add(qtyLine);
					}
					if (chargeBase.equals("linefield")) {
						qtyLine = new BigDecimal(dtQty.getObject("lineField")
								.toString());
						money = money.add(getMoney(ctx,
								dtTermLine.getLong("OID"), qtyLine));
						qty = qty.add(qtyLine);
					}
				}
				InsertExpenseLine(ctx, dtContract, dtTerm, dtTermLine,
						dtDispatch, dtExpenseLine, computeNo, bizDate, qty,
						money);
			}
		}

		// The query groups the dispatch's job lines by receiver name and address, so the row count
		// is the number of distinct drop points: 5 jobs to 3 addresses give 3. With no rows a line
		// with quantity 0 is still appended.
		if (chargeBase.equals("dockcount")) {
			DataTable dtdockcount = ctx
					.getDBManager()
					.execPrepareQuery(
							"select count(d.OID) as dockcount from LRP_TransportDJ_L d left join LRP_TransportJob_H h on d.TJId=h.OID where d.SOID=? group by RecvPartyName,RecvAddress",
							new Object[] { dtDispatch.getLong("OID") });
			BigDecimal amountmoney = BigDecimal.ZERO;
			BigDecimal amountqty = BigDecimal.ZERO;
			if (dtdockcount.first()) {
				amountqty = new BigDecimal(dtdockcount.size());
				amountmoney = getMoney(ctx, dtTermLine.getLong("OID"),
						amountqty);
			}
			InsertExpenseLine(ctx, dtContract, dtTerm, dtTermLine, dtDispatch,
					dtExpenseLine, computeNo, bizDate, amountqty, amountmoney);

		}

		// Reads the named header column as the quantity; a line is appended with zeros if the
		// header row is missing.
		if (chargeBase.equals("headerfield")) {
			String field = dtTermLine.getString("FieldName");
			DataTable dtQty = ctx
					.getDBManager()
					.execPrepareQuery(
							new StringBuilder("select ").append(field)
									.append(" as Qty from LRP_TransportDispatch_H where OID = ?")
									.toString(),
							new Object[] { dtDispatch.getLong("OID") });
			BigDecimal money = BigDecimal.ZERO;
			BigDecimal qty = BigDecimal.ZERO;
			if (dtQty.first()) {
				qty = new BigDecimal(dtQty.getObject("Qty").toString());
				money = getMoney(ctx, dtTermLine.getLong("OID"), qty);
			}

			InsertExpenseLine(ctx, dtContract, dtTerm, dtTermLine, dtDispatch,
					dtExpenseLine, computeNo, bizDate, qty, money);
		}

		// A fixed charge prices a quantity of 1, so the charge row whose range contains 1 sets the
		// amount.
		if (chargeBase.equals("fixed")) {
			BigDecimal qty = BigDecimal.ONE;
			BigDecimal money = getMoney(ctx, dtTermLine.getLong("OID"), qty);
			InsertExpenseLine(ctx, dtContract, dtTerm, dtTermLine, dtDispatch,
					dtExpenseLine, computeNo, bizDate, qty, money);
		}
	}

	/**
	 * Uses the first charge row, in SEQUENCE order, whose range from LowerNumber (inclusive) to
	 * UpperNumber (exclusive) contains qty; without such a row the result is 0 and no further
	 * adjustment applies.
	 */
	private BigDecimal getMoney(DefaultContext ctx, Long termLineOID,
			BigDecimal qty) throws Throwable {
		BigDecimal money = BigDecimal.ZERO;
		DataTable dt = ctx
				.getDBManager()
				.execPrepareQuery(
						"select * from LRP_TET_Charge_L where POID = ? and LowerNumber <= ? and UpperNumber > ? order by SEQUENCE ",
						new Object[] { termLineOID, qty, qty });

		if (dt.first()) {
			int priceType = dt.getInt("PriceType");
			// PriceType 1 is Price times qty, 2 is a flat Price, and 3 charges only the part above
			// LowerNumber; any other type starts from 0. With type 3, qty 12, LowerNumber 10 and
			// Price 2.5, the base is 5.000.
			switch (priceType) {
			case 1:
				money = dt.getNumeric("Price").multiply(qty).setScale(3, BigDecimal.ROUND_HALF_UP);
				break;

			case 2:
				money = dt.getNumeric("Price");
				break;

			case 3:
				money = qty.subtract(dt.getNumeric("LowerNumber"))
						.multiply(dt.getNumeric("Price")).setScale(3, BigDecimal.ROUND_HALF_UP);
				break;
			}
			// AddPrice is added, then the result is raised to MinPrice and capped at MaxPrice when
			// MaxPrice is positive. Continuing the example, AddPrice 20 gives 25, and MinPrice 30
			// raises it to 30.
			money = money.add(dt.getNumeric("AddPrice"));

			if (money.compareTo(dt.getNumeric("MinPrice")) < 0) {
				money = dt.getNumeric("MinPrice");
			}

			if (dt.getNumeric("MaxPrice").compareTo(BigDecimal.ZERO) > 0
					&& money.compareTo(dt.getNumeric("MaxPrice")) > 0) {
				money = dt.getNumeric("MaxPrice");
			}
		}
		return money;
	}

	/**
	 * Appends one unsaved row to the document; AdjustAmount starts equal to CalculationAmount, and
	 * the fixed GenMethod 1, SourceType T and Status 100 are exactly what calculateByNo deletes on
	 * the next run.
	 */
	private void InsertExpenseLine(DefaultContext ctx, DataTable dtContract,
			DataTable dtTerm, DataTable dtTermLine, DataTable dtDispatch,
			DataTable dtInsert, String computeNo, Date bizDate,
			BigDecimal bizQty, BigDecimal money) throws Throwable {
		dtInsert.append();

		dtInsert.setLong("DispatchOrgId", dtContract.getLong("DispatchOrgId"));
		dtInsert.setLong("WarehouseCenterId", Long.valueOf(0));
		dtInsert.setString("ComputeNo", computeNo);
		dtInsert.setLong("CarrierId", dtContract.getLong("CarrierId"));
		dtInsert.setLong("SettlementId", dtContract.getLong("SettlementId"));
		dtInsert.setLong("ExpenseId", dtTerm.getLong("ExpenseId"));
		dtInsert.setDateTime("BizDate", bizDate);
		dtInsert.setNumeric("BizQty", bizQty);
		dtInsert.setNumeric("CalculationAmount", money);
		dtInsert.setNumeric("AdjustAmount", money);
		dtInsert.setInt("GenMethod", Integer.valueOf(1));
		dtInsert.setString("SourceType", "T");
		dtInsert.setInt("Status", Integer.valueOf(100));
		dtInsert.setLong("BillOID", dtDispatch.getLong("OID"));
		dtInsert.setString("BillNo", dtDispatch.getString("No"));
		dtInsert.setLong("ExpenseContractTermId", dtTerm.getLong("OID"));
		dtInsert.setString("ExpenseContractTermName", dtTerm.getString("Name"));
		dtInsert.setLong("TermLineId", dtTermLine.getLong("OID"));
		dtInsert.setString("TermLineName", dtTermLine.getString("Name"));
		dtInsert.setLong("ExpenseContractId", dtContract.getLong("OID"));
		dtInsert.setString("ExpenseContractName", dtContract.getString("Name"));
	}

}

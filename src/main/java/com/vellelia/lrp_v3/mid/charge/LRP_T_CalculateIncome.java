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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IExtService, so doCmd is the entry point. It returns 1 when it finishes, and
 * user-facing failures are raised as CustomUserException with a localized message.
 */
public class LRP_T_CalculateIncome implements IExtService {


	public Object doCmd(DefaultContext ctx, ArrayList<Object> args) throws Throwable {

		// 参数依次为：单号、调度组织、货主、开始日期、结束日期、业务日期字段
		if (args.size() < 6) {

			String errormsg = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0045", "计算运输收入时，获取参数不足。");
			throw new CustomUserException(1, errormsg);
		}

		String dateField = args.get(5).toString();
		// An empty transport order document (OID -1) is loaded only to read the header table's
		// metadata. An unknown date column then fails here with a localized message, before the
		// name is concatenated into SQL text in calculateByDate or read in calculateByNo.
		LoadData ld = new LoadData("LRP_TransportOrder", -1L);
		Document doc = ld.load(ctx, null);
		DataTable dtOrderH = doc.get("LRP_TransportOrder_H");

		if (!dtOrderH.getMetaData().constains(dateField) ) {

			String errormsg1 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0046", "计算失败：业务日期字段'");
			String errormsg2 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0047", "'在运输订单头中不存在。");
			throw new CustomUserException(1, errormsg1 + dateField + errormsg2);
		}

		String no = null;
		if (args.get(0) != null) {
			no = args.get(0).toString();
		}

		// A null, empty or literal "null" order number selects the date-range path. Any other
		// value recalculates that single order.
		if (no == null || no.length() == 0 || no.equals("null")) {

			calculateByCondition(ctx, args);
		} else {

			calculateByNo(ctx, no, dateField);

		}
		return 1;
	}

	public void calculateByNo(DefaultContext ctx, String no, String dateField) throws Throwable {
		
		String sql = "select * from LRP_TransportOrder_H where no = ?";
		DataTable dt = ctx.getDBManager().execPrepareQuery(sql, new Object[] { no });
		if (!dt.first()) {
			
			String errormsg = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0003", "计算失败：找不到指定的运输订单，订单号：");
			throw new CustomUserException(1, errormsg + no);
		}

		// computeNo is the run timestamp to the second, written on every line created in this
		// call, so the lines of one run share it.
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String computeNo = format.format(date);

		Long oid = dt.getLong("OID");
		Date orderDate = dt.getDateTime(dateField);

		// The format/parse round trip drops the time of day, so an order stamped 14:35 is matched
		// against contracts as of midnight of that day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String s = sdf.format(orderDate);
		orderDate = sdf.parse(s);

		// Only lines with GenMethod 1 and status below 200 for this order are removed. Lines with
		// GenMethod 2 or status 200 survive, and their IncomeIds are collected into al below so
		// those income items are not charged again.
		String deleteSql = "delete from LRP_IncomeLine where GenMethod = 1 and Status < 200 and SourceType = 'T' and BillOID = ? ";		
		ctx.getDBManager().execPrepareUpdate(deleteSql, new Object[] { oid });

		String incomeSql = "select IncomeId from LRP_IncomeLine where (GenMethod = 2 or Status = 200) and SourceType = 'T' and BillOID = ? ";
		DataTable dtExistIncome = ctx.getDBManager().execPrepareQuery(incomeSql, new Object[] { oid });

		ArrayList<String> al = new ArrayList<String>();		
		dtExistIncome.beforeFirst();		
		while (dtExistIncome.next()) {
			
			al.add(dtExistIncome.getLong("IncomeId").toString());
		}

		// Both date bounds are inclusive, and every status-200 contract for the order's dispatch
		// org and owner that covers the date is processed.
		String contractSql = "select * from LRP_T_IncomeContract_H where DispatchOrgId = ?  and OwnerId = ?"
				+ " and EffectiveDate <= ? and ExpireDate >= ? and Status = 200";
		DataTable dtContract = ctx.getDBManager().execPrepareQuery(contractSql,
				new Object[] { dt.getLong("DispatchOrgId"), dt.getLong("OwnerId"), orderDate, orderDate });

		if (dtContract.size() < 1) {
			
			String errormsg = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0001", "未找到该条件下的合约，请确认！");
			throw new CustomUserException(1, errormsg);
		}

		// 一次性创建收入单到$dtIncomeLine
		DefaultContext newctx = new DefaultContext(ctx);
		// The new document and newctx are used only for the final save. Rows from all contracts of
		// this order are appended to dtIncomeLine first.
		MetaDataObject mo = newctx.getVE().getMetaFactory().getDataObject("LRP_IncomeLine");
		Document doc = DocumentUtil.newDocument(mo);
		DataTable dtIncomeLine = doc.get("LRP_IncomeLine");
		// hs caches term lines by term OID, so a term shared by several contracts is queried once
		// per call.
		Hashtable<String, DataTable> hs = new Hashtable<String, DataTable>();

		dtContract.beforeFirst();
		while (dtContract.next()) {

			DataTable dtTerm = ctx.getDBManager()
					.execPrepareQuery(
							"select T.* from LRP_T_IncomeContract_L L join LRP_T_IncomeTerm_H T on L.TermId = T.OID and T.Status = 200 where L.SOID = ? ",
							new Object[] { dtContract.getLong("OID") });
			// al is shared across contracts, so an income id charged under the first contract is
			// skipped under later ones for this order.
			calculateChargeById(ctx, dtContract, dtTerm, al, dt, hs, computeNo, orderDate, dtIncomeLine);

		}

		if (dtIncomeLine.size() > 0) {

			SaveData save = new SaveData(mo, null, doc);
			save.save(newctx);
		}
	}

	/**
	 * Charges each term of one contract for one order. A term is skipped if its IncomeId is in al
	 * or its filter rejects the order. Otherwise its lines are scanned in SEQUENCE order, only the
	 * first line passing matchTerm is charged, and its IncomeId is then added to al so later terms
	 * with the same income id are skipped.
	 */
	private void calculateChargeById(DefaultContext ctx, DataTable dtContract, DataTable dtTerm, ArrayList<String> al,
			DataTable dt, Hashtable<String, DataTable> hs, String computeNo, Date bizDate, DataTable dtIncomeLine)
			throws Throwable {

		dtTerm.beforeFirst();
		while (dtTerm.next()) {

			if (al.contains(dtTerm.getLong("IncomeId").toString())) {
				continue;
			}

			// FilterCondition is pasted verbatim into the WHERE clause, so it must be a boolean
			// SQL expression over LRP_TransportOrder_H columns. No returned row means the term
			// does not apply to this order.
			String filter = dtTerm.getString("FilterCondition");
			if (filter != null && filter.length() > 0) {
				
				DataTable dtExist = ctx.getDBManager().execPrepareQuery(
						"select OID from LRP_TransportOrder_H where OID = ? and (" + filter + ")",
						new Object[] { dt.getLong("OID") });
				if (!dtExist.first()) {
					continue;
				}
			}

			DataTable dtTermLine;
			if (hs.containsKey(dtTerm.getLong("OID").toString())) {
				dtTermLine = hs.get(dtTerm.getLong("OID").toString());
			} else {
				
				dtTermLine = ctx.getDBManager().execPrepareQuery("select * from LRP_T_IncomeTerm_L where SOID = ? order by SEQUENCE ",
						new Object[] { dtTerm.getLong("OID") });
				hs.put(dtTerm.getLong("OID").toString(), dtTermLine);
			}
			System.out.println("**dtTermLine.size:" + dtTermLine.size() + "**");

			dtTermLine.beforeFirst();
			while (dtTermLine.next()) {
				
				if (matchTerm(dtTermLine, dt)) {
					
					System.out.println("**startcalc**");
					calculateCharge(ctx, dtContract, dtTerm, dtTermLine, dt, computeNo, bizDate, dtIncomeLine);
					// The income id is recorded whenever a line matched, even if calculateCharge
					// added no row for an unrecognized charge base.
					al.add(dtTerm.getLong("IncomeId").toString());
					break;
				}
			}
		}

	}

	// 按条款行的计费基准计算费用，并追加到收入行
	private void calculateCharge(DefaultContext ctx, DataTable dtContract, DataTable dtTerm, DataTable dtTermLine,
			DataTable dtOrder, String computeNo, Date bizDate, DataTable dtIncomeLine) throws Throwable {

		// chargeBase is compared case-sensitively with lowercase names, so any other spelling
		// produces no income line. sumDivideType is compared ignoring case.
		String chargeBase = dtTermLine.getString("chargeBase");
		String sumDivideType = dtTermLine.getString("SumDivideType");

		if (chargeBase.equals("qty") || chargeBase.equals("cubage") || chargeBase.equals("weight")
				|| chargeBase.equals("chargeton") || chargeBase.equals("tonkile") || chargeBase.equals("linefield")) {

			String lineField = dtTermLine.getString("FieldName");
			// For every base except linefield, and for linefield with an empty FieldName,
			// lineField becomes the literal 0, so the queries below select a constant that is not
			// used.
			if (!chargeBase.equalsIgnoreCase("linefield") || lineField == null
					|| lineField.length() == 0) {
				lineField = "0";
			}

			// head sums all material lines and prices the total once. line prices each material
			// line and adds the amounts. For example, weights 3 and 5 under a flat-price tier give
			// one price with head but two prices with line.
			if (sumDivideType.equalsIgnoreCase("head")) {
				
				DataTable dtQty = ctx.getDBManager().execPrepareQuery("select sum(Qty) as Qty, sum(Weight) as Weight,"
						+ " sum(Cubage) as Cubage, sum(" + lineField + ") as lineField from LRP_TransportMaterial_L where SOID = ?",
						new Object[] { dtOrder.getLong("OID") });
				dtQty.first();
				BigDecimal qty = BigDecimal.ZERO;

				// When the order has no material lines, the sum is null, qty stays zero, and zero
				// is still priced and inserted.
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
					// Chargeable tons is the larger of cubage times WeightCubageRatio and weight.
					// For example, cubage 2 at ratio 300 gives 600, which beats weight 500, so qty
					// is 600.
					if (chargeBase.equals("chargeton")) {
						BigDecimal cubage = dtQty.getNumeric("Cubage");
						BigDecimal weight = dtQty.getNumeric("Weight");
						BigDecimal rate = dtTermLine.getNumeric("WeightCubageRatio");
						if (cubage.multiply(rate).compareTo(weight) > 0) {
							qty = cubage.multiply(rate);
						} else {
							qty = weight;
						}
					}
					// Ton-kilometres use Mileage from the term line, not from the order, rounded
					// half up to six decimals.
					if (chargeBase.equals("tonkile")) {
						qty = dtQty.getNumeric("Weight").multiply(dtTermLine.getNumeric("Mileage"))
								.setScale(6, BigDecimal.ROUND_HALF_UP);
					}

					if (chargeBase.equals("linefield")) {
						
						qty = dtQty.getNumeric("lineField");
					}
				}

				BigDecimal money = getMoney(ctx, dtTermLine.getLong("OID"), qty);
				InsertIncomeLine(ctx, dtContract, dtTerm, dtTermLine, dtOrder, dtIncomeLine, computeNo, bizDate, qty, money);

			} else if (sumDivideType.equalsIgnoreCase("line")) {
				DataTable dtQty = ctx.getDBManager().execPrepareQuery(
						"select Qty, Cubage, Weight, " + lineField + " as lineField from LRP_TransportMaterial_L where SOID = ?",
						new Object[] { dtOrder.getLong("OID") });

				dtQty.beforeFirst();
				BigDecimal qty = BigDecimal.ZERO;
				BigDecimal money = BigDecimal.ZERO;

				// Each material line is priced on its own tier, so money can differ from pricing
				// the summed qty, while qty still carries the total for BizQty.
				while (dtQty.next()) {
					
					if (chargeBase.equals("qty")) {
						BigDecimal qtyLine = dtQty.getNumeric("Qty");
						money = money.add(getMoney(ctx, dtTermLine.getLong("OID"), qtyLine));
						qty = qty.add(qtyLine);
					}
					if (chargeBase.equals("cubage")) {
						BigDecimal qtyLine = dtQty.getNumeric("Cubage");
						money = money.add(getMoney(ctx, dtTermLine.getLong("OID"), qtyLine));
						qty = qty.add(qtyLine);
					}
					if (chargeBase.equals("weight")) {
						BigDecimal qtyLine = dtQty.getNumeric("Weight");
						money = money.add(getMoney(ctx, dtTermLine.getLong("OID"), qtyLine));
						qty = qty.add(qtyLine);
					}

					if (chargeBase.equals("chargeton")) {
						BigDecimal cubage = dtQty.getNumeric("Cubage");
						BigDecimal weight = dtQty.getNumeric("Weight");
						BigDecimal rate = dtTermLine.getNumeric("WeightCubageRatio");
						BigDecimal qtyLine;
						if (cubage.multiply(rate).compareTo(weight) > 0) {
							qtyLine = cubage.multiply(rate);
						} else {
							qtyLine = weight;
						}
						money = money.add(getMoney(ctx, dtTermLine.getLong("OID"), qtyLine));
						qty = qty.add(qtyLine);
					}
					if (chargeBase.equals("tonkile")) {
						BigDecimal qtyLine = dtQty.getNumeric("Weight").multiply(dtTermLine.getNumeric("Mileage"))
								.setScale(6, BigDecimal.ROUND_HALF_UP);
						money = money.add(getMoney(ctx, dtTermLine.getLong("OID"), qtyLine));
						qty = qty.add(qtyLine);
					}
					if (chargeBase.equals("linefield")) {
						
						BigDecimal qtyLine = new BigDecimal(dtQty.getObject("lineField").toString());
						money = money.add(getMoney(ctx, dtTermLine.getLong("OID"), qtyLine));
						qty = qty.add(qtyLine);
					}
				}

				InsertIncomeLine(ctx, dtContract, dtTerm, dtTermLine, dtOrder, dtIncomeLine, computeNo, bizDate, qty, money);
			}

		}

		// truckcount reads RequireTruckQty from the order header, and headerfield reads the header
		// column named by FieldName. If the order row is not found, a line is still inserted with
		// zero qty and money.
		if (chargeBase.equals("truckcount") || chargeBase.equals("headerfield")) {

			String field;

			if (chargeBase.equalsIgnoreCase("truckcount")) {
				
				field = "RequireTruckQty";
			} else {
				field = dtTermLine.getString("FieldName");
			}
			DataTable dtQty = ctx.getDBManager().execPrepareQuery("select " + field + " as Qty from LRP_TransportOrder_H where OID = ?",
					new Object[] { dtOrder.getLong("OID") });

			BigDecimal money = BigDecimal.ZERO;
			BigDecimal qty = BigDecimal.ZERO;
			if (dtQty.first()) {
				
				qty = new BigDecimal(dtQty.getObject("Qty").toString());
				money = getMoney(ctx, dtTermLine.getLong("OID"), qty);
			}
			InsertIncomeLine(ctx, dtContract, dtTerm, dtTermLine, dtOrder, dtIncomeLine, computeNo, bizDate, qty, money);
		}

		// A fixed charge prices a quantity of one, so the tier whose range holds 1 decides the
		// amount.
		if (chargeBase.equals("fixed")) {

			BigDecimal qty = BigDecimal.ONE;
			BigDecimal money = getMoney(ctx, dtTermLine.getLong("OID"), qty);

			InsertIncomeLine(ctx, dtContract, dtTerm, dtTermLine, dtOrder, dtIncomeLine, computeNo, bizDate, qty, money);
		}
	}

	/**
	 * Finds the first charge tier, in SEQUENCE order, with LowerNumber <= qty < UpperNumber.
	 * PriceType 1 multiplies price by qty, 2 takes the flat price, 3 charges only the part above
	 * LowerNumber, and other types start from zero. AddPrice is then added, MinPrice is a floor,
	 * and MaxPrice caps the amount only when positive. If no tier matches, it returns zero without
	 * AddPrice or the minimum.
	 */
	private BigDecimal getMoney(DefaultContext ctx, Long termLineOID, BigDecimal qty) throws Throwable {
		
		BigDecimal money = BigDecimal.ZERO;
		DataTable dt = ctx
				.getDBManager().execPrepareQuery(
						"select * from LRP_TIT_Charge_L where POID = ? and LowerNumber <= ? and UpperNumber > ? order by SEQUENCE ",
						new Object[] { termLineOID, qty, qty });

		if (dt.first()) {
			
			int priceType = dt.getInt("PriceType");

			switch (priceType) {
			case 1:
				money = dt.getNumeric("Price").multiply(qty).setScale(3, BigDecimal.ROUND_HALF_UP);				
				break;
			case 2:
				money = dt.getNumeric("Price");
				break;
			case 3:
				// Example for type 3: a tier from 100 with price 2 and AddPrice 50, at qty 160,
				// gives (160-100)*2+50 = 170. A MinPrice of 200 would then raise it to 200.
				money = qty.subtract(dt.getNumeric("LowerNumber")).multiply(dt.getNumeric("Price")).setScale(3,
						BigDecimal.ROUND_HALF_UP);
				break;
			default:
				break;
			}

			money = money.add(dt.getNumeric("AddPrice"));

			if (money.compareTo(dt.getNumeric("MinPrice")) < 0) {
				money = dt.getNumeric("MinPrice");
			}

			if (dt.getNumeric("MaxPrice").compareTo(BigDecimal.ZERO) > 0) {
				
				if (money.compareTo(dt.getNumeric("MaxPrice")) > 0) {
					money = dt.getNumeric("MaxPrice");
				}
			}
		}

		return money;
	}

	/**
	 * Appends one row to dtInsert without saving it. Org, owner and settlement come from the
	 * contract, not the order.
	 */
	private void InsertIncomeLine(DefaultContext ctx, DataTable dtContract, DataTable dtTerm, DataTable dtTermLine,
			DataTable dtOrder, DataTable dtInsert, String computeNo, Date bizDate, BigDecimal bizQty, BigDecimal money)
			throws Throwable {

		dtInsert.append();

		dtInsert.setLong("DispatchOrgId", dtContract.getLong("DispatchOrgId"));		
		dtInsert.setLong("WarehouseCenterId", (long) 0);
		dtInsert.setString("ComputeNo", computeNo);
		dtInsert.setLong("OwnerId", dtContract.getLong("OwnerId"));
		dtInsert.setLong("SettlementId", dtContract.getLong("SettlementId"));
		dtInsert.setLong("IncomeId", dtTerm.getLong("IncomeId"));
		dtInsert.setDateTime("BizDate", bizDate);	
		dtInsert.setNumeric("BizQty", bizQty);
		dtInsert.setNumeric("CalculationAmount", money);		
		// Both amounts start equal. GenMethod 1 with Status 100 marks the row as one the delete
		// statements remove on the next recalculation.
		dtInsert.setNumeric("AdjustAmount", money);
		dtInsert.setInt("GenMethod", 1);
		dtInsert.setString("SourceType", "T");
		dtInsert.setInt("Status", 100);
		dtInsert.setLong("BillOID", dtOrder.getLong("OID"));
		dtInsert.setString("BillNo", dtOrder.getString("No"));
		dtInsert.setLong("IncomeContractTermId", dtTerm.getLong("OID"));
		dtInsert.setString("IncomeContractTermName", dtTerm.getString("Name"));
		dtInsert.setLong("TermLineId", dtTermLine.getLong("OID"));
		dtInsert.setString("TermLineName", dtTermLine.getString("Name"));
		dtInsert.setLong("IncomeContractId", dtContract.getLong("OID"));
		dtInsert.setString("IncomeContractName", dtContract.getString("Name"));
		
	}

	/**
	 * Returns true when every criterion greater than zero on the term line equals the order's
	 * value. Zero criteria act as wildcards. Destination criteria compare against the order's
	 * Recv* columns, and a line with all criteria zero matches any order.
	 */
	private boolean matchTerm(DataTable dtTermLine, DataTable dt) {
		
		// 逐个判断匹配条件，条件值大于0时才参与比较
		if (dtTermLine.getLong("SendOrgId") > 0) {
			if (dtTermLine.getLong("SendOrgId").longValue() != dt.getLong("SendOrgId").longValue()) {
				return false;
			}
		}
		if (dtTermLine.getLong("DestOrgId") > 0) {
			if (dtTermLine.getLong("DestOrgId").longValue() != dt.getLong("DestOrgId").longValue()) {
				return false;
			}
		}
		if (dtTermLine.getLong("SendProvinceId") > 0) {
			if (dtTermLine.getLong("SendProvinceId").longValue() != dt.getLong("SendProvinceId").longValue()) {
				return false;
			}
		}
		if (dtTermLine.getLong("DestProvinceId") > 0) {
			if (dtTermLine.getLong("DestProvinceId").longValue() != dt.getLong("RecvProvinceId").longValue()) {
				return false;
			}
		}
		if (dtTermLine.getLong("SendCityId") > 0) {
			if (dtTermLine.getLong("SendCityId").longValue() != dt.getLong("SendCityId").longValue()) {
				return false;
			}
		}
		if (dtTermLine.getLong("DestCityId") > 0) {
			if (dtTermLine.getLong("DestCityId").longValue() != dt.getLong("RecvCityId").longValue()) {
				return false;
			}
		}
		if (dtTermLine.getLong("SendDistrictId") > 0) {
			if (dtTermLine.getLong("SendDistrictId").longValue() != dt.getLong("SendDistrictId").longValue()) {
				return false;
			}
		}
		if (dtTermLine.getLong("DestDistrictId") > 0) {
			if (dtTermLine.getLong("DestDistrictId").longValue() != dt.getLong("RecvDistrictId").longValue()) {
				return false;
			}
		}
		if (dtTermLine.getLong("MaterialTypeId") > 0) {
			if (dtTermLine.getLong("MaterialTypeId").longValue() != dt.getLong("MaterialTypeId").longValue()) {
				return false;
			}
		}
		if (dtTermLine.getLong("RequireTruckTypeId") > 0) {
			if (dtTermLine.getLong("RequireTruckTypeId").longValue() != dt.getLong("RequireTruckTypeId").longValue()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Arguments 3 and 4 must be Date objects. For orgs and owners, "0" means every enabled record;
	 * otherwise the argument is a JSON array of objects with an oid field. Both id lists start
	 * with -1, so the IN lists are never empty even for an empty array.
	 */
	private void calculateByCondition(DefaultContext ctx, ArrayList<Object> args) throws Throwable {
		
		Date startDate = (Date) args.get(3);
		Date endDate = (Date) args.get(4);

		String orgOIDs = "-1";
		if (!TypeConvertor.toString(args.get(1)).equals("0")) {
			
			JSONArray orgs = getJSONArray(TypeConvertor.toString(args.get(1)));
			for (int i = 0; i < orgs.length(); i++) {
				
				JSONObject org = orgs.getJSONObject(i);
				orgOIDs += "," + new Long(org.getLong("oid")).toString();
			}
		} else {
			
			orgOIDs = getAllOIDByItem(ctx, "lrp_dispatchorg");
		}

		String ownerOIDs = "-1";
		if (!TypeConvertor.toString(args.get(2)).equals("0")) {
			
			JSONArray owners = getJSONArray(TypeConvertor.toString(args.get(2)));
			for (int i = 0; i < owners.length(); i++) {
				
				JSONObject owner = owners.getJSONObject(i);
				ownerOIDs += "," + new Long(owner.getLong("oid")).toString();
			}
			
		} else {
			ownerOIDs = getAllOIDByItem(ctx, "lrp_owner");
		}

		// Overlap test: a contract is kept unless it expires before the start or takes effect
		// after the end. A contract running from the 10th to the 20th is kept for a range from the
		// 15th to the 25th.
		String contractSql = "select * from LRP_T_IncomeContract_H  where Status = 200"
				+ " and DispatchOrgId in (" + orgOIDs + ") and OwnerId in (" + ownerOIDs + ")"
				+ " and not (ExpireDate < ? or EffectiveDate > ?) ";
		DataTable dtContract = ctx.getDBManager().execPrepareQuery(contractSql, new Object[] { startDate, endDate });

		if (dtContract.size() < 1) {
			
			String errormsg = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0001", "未找到该条件下的合约，请确认！");
			throw new CustomUserException(1, errormsg);
		}

		String dateField = args.get(5).toString();

		Date orderDate = startDate;
		// Walks day by day with endDate inclusive. The first pass uses startDate as given, and
		// later passes use local midnight plus 24 hours. If endDate has a time of day, the
		// midnight before it is still included.
		while (orderDate.compareTo(endDate) <= 0) {
			calculateByDate(ctx, dtContract, orderDate, dateField, orgOIDs, ownerOIDs);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String s = sdf.format(orderDate);
			orderDate = sdf.parse(s);
			orderDate = new Date(orderDate.getTime() + 24 * 3600 * 1000);
		}
	}

	/**
	 * Recalculates all orders of one business day for the selected orgs and owners, reusing the
	 * contracts already loaded by the caller.
	 */
	private void calculateByDate(DefaultContext ctx, DataTable dtContract, Date orderDate, String dateField,
			String orgOIDs, String ownerOIDs) throws Throwable {
		
		Date d = orderDate;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String s = sdf.format(d);
		d = sdf.parse(s);
		Date nextDate = new Date(d.getTime() + 24 * 3600 * 1000);

		// Only orders with status 200 or higher are read. The lower bound is orderDate as passed,
		// not the truncated d, so a start date carrying a time excludes earlier orders that day.
		DataTable dtOrder = ctx.getDBManager()
				.execPrepareQuery("select * from LRP_TransportOrder_H where Status >= 200 and "
								+ dateField + " >= ? and " + dateField + " < ? ",
						new Object[] { orderDate, nextDate });

		System.out.println("**dtOrder.size:" + dtOrder.size() + "**");

		Date date = new Date();
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String computeNo = format.format(date);

		// Deletion matches BizDate exactly against orderDate, the same value InsertIncomeLine
		// writes as BizDate in this run.
		String deleteSql = "delete from LRP_IncomeLine where GenMethod = 1 and Status < 200 "
				+ " and SourceType = 'T' and DispatchOrgId in (" + orgOIDs + ")"
				+ " and OwnerId in (" + ownerOIDs + ") and BizDate = ?";
		ctx.getDBManager().execPrepareUpdate(deleteSql, new Object[] { orderDate });

		String incomeSql = "select BillOID, IncomeId from LRP_IncomeLine"
				+ " where (GenMethod = 2 or Status = 200) " + " and SourceType = 'T' and DispatchOrgId in ("
				+ orgOIDs + ")" + " and OwnerId in (" + ownerOIDs + ") and BizDate = ?";
		DataTable dtExistIncome = ctx.getDBManager().execPrepareQuery(incomeSql, new Object[] { orderDate });

		// Maps each order OID to the income ids it already has. Lists for orders without entries
		// are created below and mutated by calculateChargeById, so an income id charged under one
		// contract is skipped under the next for the same order.
		Hashtable<String,ArrayList<String>> hsOID_IncomeID = new Hashtable<String,ArrayList<String>>();		
		dtExistIncome.beforeFirst();		
		while (dtExistIncome.next()) {
			
			if (hsOID_IncomeID.containsKey(dtExistIncome.getLong("BillOID").toString())) {
				
				hsOID_IncomeID.get(dtExistIncome.getLong("BillOID").toString()).add(dtExistIncome.getLong("IncomeId").toString());
			} else {				
				
				ArrayList<String> al = new ArrayList<String>();
				al.add(dtExistIncome.getLong("IncomeId").toString());
				hsOID_IncomeID.put(dtExistIncome.getLong("BillOID").toString(),al);
			}
		}

		// 一次性创建收入单到$dtIncomeLine
		DefaultContext newctx = new DefaultContext(ctx);
		MetaDataObject mo = newctx.getVE().getMetaFactory().getDataObject("LRP_IncomeLine");
		Document doc = DocumentUtil.newDocument(mo);
		DataTable dtIncomeLine = doc.get("LRP_IncomeLine");

		Hashtable<String, DataTable> hsTermLine = new Hashtable<String, DataTable>();
		dtContract.beforeFirst();
		while (dtContract.next()) {
			// Contracts were loaded for the whole range, so each is checked again here against
			// this single day, with both bounds inclusive.
			if (dtContract.getDateTime("EffectiveDate").compareTo(orderDate) <= 0
					&& dtContract.getDateTime("ExpireDate").compareTo(orderDate) >= 0) {
				
				DataTable dtTerm = ctx.getDBManager()
						.execPrepareQuery(
								"select T.* from LRP_T_IncomeContract_L L join LRP_T_IncomeTerm_H T on L.TermId = T.OID and T.Status = 200 where L.SOID = ? ",
								new Object[] { dtContract.getLong("OID") });
				System.out.println("**dtTerm.size:" + dtTerm.size() + "**");

				dtOrder.beforeFirst();
				while (dtOrder.next()) {
					
					// Only orders whose dispatch org and owner both equal the contract's are
					// charged under it.
					if (dtContract.getLong("DispatchOrgId").compareTo(dtOrder.getLong("DispatchOrgId")) == 0) {
						
						if (dtContract.getLong("OwnerId").compareTo(dtOrder.getLong("OwnerId")) == 0) {

							ArrayList<String> al;
							if (hsOID_IncomeID.containsKey(dtOrder.getLong("OID").toString())) {
								al = hsOID_IncomeID.get(dtOrder.getLong("OID").toString());
							} else {
								
								al = new ArrayList<String>();
								hsOID_IncomeID.put(dtOrder.getLong("OID").toString(), al);
							}
							calculateChargeById(ctx, dtContract, dtTerm, al, dtOrder, hsTermLine, computeNo, orderDate, dtIncomeLine);
						}
					}
				}
			}
		}

		// Saving and committing per day keeps each finished day's lines even if a later day fails.
		if (dtIncomeLine.size() > 0) {
			
			SaveData save = new SaveData(mo, null, doc);
			save.save(newctx);
			ctx.commit();
		}

	}

	/**
	 * Returns null for a null or empty string; otherwise it parses the text as a JSON array.
	 */
	private JSONArray getJSONArray(String str) {
		
		JSONArray ja = null;
		if (str != null && !str.equalsIgnoreCase("")) {
			ja = new JSONArray(str);
		}

		return ja;
	}

	/**
	 * Builds a comma-separated list of OIDs above zero with status 0 and enable 1 from the table
	 * named by tablekey, which is concatenated into the SQL. substring(1) drops the leading comma.
	 * With no rows, str is empty and substring(1) throws StringIndexOutOfBoundsException.
	 */
	public static String getAllOIDByItem(DefaultContext ctx, String tablekey) throws Throwable {
		
		String str = "";
		String sql = "select OID from " + tablekey + " where OID>0 and status=0 and enable=1";
		DataTable dt = ctx.getDBManager().execPrepareQuery(sql, new Object[] {});
		for (dt.beforeFirst(); dt.next();) {
			
			str += "," + dt.getLong("OID");
		}

		return str.substring(1);
	}
}

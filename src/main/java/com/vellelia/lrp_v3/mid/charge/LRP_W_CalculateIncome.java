/*
 * Generates warehouse income lines for a date range from approved contracts and the business
 * documents they price. doCmd turns the organisation and owner arguments into comma-separated OID
 * lists and loads the contracts that overlap the range. It then calls calculateByDate once per
 * calendar day. For each day, calculateByDate deletes that day's unapproved automatic lines and
 * builds one LRP_IncomeLine document. Each contract's terms select source rows through
 * getCalcData, price them with getMoney and append them via InsertIncomeLine, and the document is
 * saved and committed after any contract once it holds rows.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LRP_W_CalculateIncome implements IExtService {

	public Object doCmd(DefaultContext ctx, ArrayList<Object> args) throws Throwable {
		// Expected argument order: 0 is a JSON array of warehouse centres or "0", 1 is a JSON
		// array of owners or "0", 2 is the start date and 3 is the end date.
		if (args.size() != 4) {
			String errormsg = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0048",
					"计算仓储收入时，获取参数不足。");
			throw new CustomUserException(1, errormsg);
		}

		// 起始日期
		Date startDate = (Date) args.get(2);

		// 结束日期
		Date endDate = (Date) args.get(3);

		// 组织OID
		String orgOIDs = "-1";
		// The OID list always starts with -1, so the IN clause below is never empty; for example
		// [{"oid":5},{"oid":7}] yields "-1,5,7".
		JSONArray orgs;
		if (!TypeConvertor.toString(args.get(0)).equals("0")) {
			orgs = getJSONArray(TypeConvertor.toString(args.get(0)));
			JSONObject org;

			for (int i = 0; i < orgs.length(); i++) {
				org = orgs.getJSONObject(i);
				orgOIDs += "," + new Long(org.getLong("oid")).toString();
			}
		} else {
			// "0" means no explicit selection, so every warehouse centre OID is fetched through
			// LRP_T_CalculateIncome.
			orgOIDs = LRP_T_CalculateIncome.getAllOIDByItem(ctx, "lrp_warehousecenter");
		}

		String ownerOIDs = "-1";
		JSONArray owners;
		if (!TypeConvertor.toString(args.get(1)).equals("0")) {
			owners = getJSONArray(TypeConvertor.toString(args.get(1)));
			JSONObject owner;

			for (int i = 0; i < owners.length(); i++) {
				owner = owners.getJSONObject(i);
				ownerOIDs += "," + new Long(owner.getLong("oid")).toString();
			}
		} else {
			ownerOIDs = LRP_T_CalculateIncome.getAllOIDByItem(ctx, "lrp_owner");
		}

		// 查询出条件下的仓储合约
		String contractSql = "select * from LRP_W_IncomeContract_H  where Status = 200 and WarehouseCenterId in (" + orgOIDs + ") and OwnerId in (" + ownerOIDs + ") and not (ExpireDate < ? or EffectiveDate > ?) ";
		DataTable dtContract = ctx.getDBManager().execPrepareQuery(contractSql, new Object[] { startDate, endDate });

		if (dtContract.size() < 1) {
			String errormsg = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0038",
					"未找到该条件下的合约，请确认！");
			throw new CustomUserException(1, errormsg);
		}

		// Days are processed from startDate through endDate inclusive; each step truncates to
		// midnight before adding 24 hours, so a time of day on startDate only affects the first
		// comparison.
		Date orderDate = startDate;
		SimpleDateFormat sdf;
		String s;
		while (orderDate.compareTo(endDate) <= 0) {
			calculateByDate(ctx, dtContract, orderDate, orgOIDs, ownerOIDs);
			// 累积日期
			sdf = new SimpleDateFormat("yyyy-MM-dd");
			s = sdf.format(orderDate);
			orderDate = sdf.parse(s);
			orderDate = new Date(orderDate.getTime() + 24 * 60 * 60 * 1000);
		}

		return 1;
	}

	private void calculateByDate(DefaultContext ctx, DataTable dtContract, Date orderDate, String orgOIDs, String ownerOIDs) throws Throwable {
		// 预处理日期
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String s = sdf.format(orderDate);
		orderDate = sdf.parse(s);
		Date nextDate = new Date(orderDate.getTime() + 24 * 60 * 60 * 1000);

		// 计算编号
		Date date = new Date();
		// The compute number is the current time to the second and is shared by every line written
		// in this day's call.
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String computeNo = format.format(date);

		// 删除当日自动生成且未审核的仓储收入
		String sql = "delete from LRP_IncomeLine where GenMethod = 1 and Status < 200  and SourceType = 'W' and WarehouseCenterId in (" + orgOIDs + ") and OwnerId in (" + ownerOIDs + ") and BizDate = ?";

		// Removing only automatic (GenMethod 1) lines below status 200 lets a rerun replace its
		// own earlier output, while approved and manual lines stay.
		ctx.getDBManager().execPrepareUpdate(sql, new Object[] { orderDate});

		// 查询已以审核/固定过的数据的对应单据OID 和 收入类别ID
		sql = "select BillOID, IncomeId from LRP_IncomeLine where (GenMethod = 2 or Status = 200)  and SourceType = 'W' and WarehouseCenterId in (" + orgOIDs + ") and OwnerId in (" + ownerOIDs + ") and BizDate = ?";
		DataTable dtExistIncome = ctx.getDBManager().execPrepareQuery(sql, new Object[] { orderDate });

		Hashtable<String, ArrayList<String>> hsOID_IncomeID = new Hashtable<String, ArrayList<String>>();
		dtExistIncome.beforeFirst();
		while (dtExistIncome.next()) {
			if (hsOID_IncomeID.containsKey(dtExistIncome.getLong("BillOID").toString())) {
				hsOID_IncomeID.get(dtExistIncome.getLong("BillOID").toString()).add(dtExistIncome.getLong("IncomeId").toString());
			} else {
				ArrayList<String> al = new ArrayList<String>();
				al.add(dtExistIncome.getLong("IncomeId").toString());
				hsOID_IncomeID.put(dtExistIncome.getLong("BillOID").toString(), al);
			}
		}

		// One document per day collects the lines of all contracts, because dtIncomeLine is
		// created once before the contract loop.
		DefaultContext newctx = new DefaultContext(ctx);
		MetaDataObject mo = newctx.getVE().getMetaFactory().getDataObject("LRP_IncomeLine");
		Document doc = DocumentUtil.newDocument(mo);
		DataTable dtIncomeLine = doc.get("LRP_IncomeLine");

		// 计算开始
		dtContract.beforeFirst();
		while (dtContract.next()) {
			long curOwnerId = dtContract.getLong("OwnerId");
			long curOrgId = dtContract.getLong("WarehouseCenterId");

			DataTable dtTerm = ctx.getDBManager().execPrepareQuery("select T.* from LRP_W_IncomeContract_L L join LRP_W_IncomeTerm_H T on L.TermId = T.OID and T.Status = 200 where L.SOID = ? ",
					new Object[] { dtContract.getLong("OID") });

			List<String> listTerm = new ArrayList<String>();
			Map<String, DataTable> mapTerm = new HashMap<String, DataTable>();
			Map<String, String> mapTableKey = new HashMap<String, String>();
			dtTerm.beforeFirst();
			// Only the first term per IncomeId within a contract is processed; later terms with
			// the same income category are skipped.
			while (dtTerm.next()) {
				if (listTerm.contains(dtTerm.getLong("IncomeId").toString())) {
					continue;
				}
				listTerm.add(dtTerm.getLong("IncomeId").toString());
				String dataobjectkey = dtTerm.getString("DataObjectKey");
				// mapTableKey maps a column name to its table key and is reset per term; a
				// configured field must be "Table.Column", otherwise split("\\.")[1] throws.
				mapTableKey.clear();
				IMetaFactory metaFactory = ctx.getVE().getMetaFactory();
				MetaDataObject dataObject = null;
				dataObject = metaFactory.getDataObject(dataobjectkey);
				String tablekey = "";
				// 定义一个拼接的过滤字段
				String filter = "";

				// 取得根据仓库字段拼接的字符串
				String OrgIdField = dtTerm.getString("WarehouseIdField");
				tablekey = getTableKeyByFieldname(OrgIdField);
				mapTableKey.put(OrgIdField.split("\\.")[1], tablekey);
				// Warehouse and owner ids are appended as numeric literals; the date condition is
				// added later in getCalcData as a bound parameter.
				filter += " and " + OrgIdField + "=" + curOrgId;

				// 取得根据货主字段拼接的字符串
				String OwnerIdField = dtTerm.getString("OwnerIdField");
				tablekey = getTableKeyByFieldname(OwnerIdField);
				mapTableKey.put(OwnerIdField.split("\\.")[1], tablekey);
				filter += " and " + OwnerIdField + "=" + curOwnerId;

				// 取得根据日期字段拼接的字符串
				String OrderDateField = dtTerm.getString("OrderDateField");
				tablekey = getTableKeyByFieldname(OrderDateField);
				mapTableKey.put(OrderDateField.split("\\.")[1], tablekey);

				// 取得根据数量字段拼接的字符串
				String QtyField = dtTerm.getString("QtyField");
				tablekey = getTableKeyByFieldname(QtyField);
				mapTableKey.put(QtyField.split("\\.")[1], tablekey);

				// 取得根据单号字段拼接的字符串
				String NoField = dtTerm.getString("NoField");
				tablekey = getTableKeyByFieldname(NoField);
				mapTableKey.put(NoField.split("\\.")[1], tablekey);

				// 按计费项OID缓存计费项明细
				DataTable dtTermLine;
				// The term line cache lives only for the current contract, since mapTerm is
				// recreated for each contract.
				if (mapTerm.containsKey(dtTerm.getLong("OID").toString())) {
					dtTermLine = mapTerm.get(dtTerm.getLong("OID").toString());
				} else {
					dtTermLine = ctx.getDBManager().execPrepareQuery("select * from LRP_W_IncomeTerm_L where SOID = ? order by SEQUENCE ", new Object[] { dtTerm.getLong("OID") });
					mapTerm.put(dtTerm.getLong("OID").toString(), dtTermLine);
				}

				DataTable dtCalcData = getCalcData(ctx, dataObject, OrderDateField.split("\\.")[1], orderDate, nextDate, filter, mapTableKey);

				// 取出的数据进行计算
				calcIncome(ctx, dtCalcData, dtTermLine, QtyField.split("\\.")[1], dtContract, dtTerm, computeNo, orderDate, dtIncomeLine, NoField.split("\\.")[1], OrderDateField.split("\\.")[1], hsOID_IncomeID);
			}
			
			// 保存
			if (dtIncomeLine.size() > 0) {
				SaveData save = new SaveData(mo, null, doc);
				save.save(newctx);
				ctx.commit();
			}
		}
	}

	/**
	 * 根据对象、日期以及过滤条件的sql取得拼装后的主子表的集合
	 * 
	 * @throws Throwable
	 */
	private DataTable getCalcData(DefaultContext ctx, MetaDataObject dataobject, String orderdatefield, Date orderdate, Date nextdate, String filter, Map<String, String> httablekey)
			throws Throwable {

		// The first table of the data object is treated as the header; each other table referenced
		// by a field is left-joined once on header OID = detail SOID, and its column is added to
		// the select list.
		String joinstring = "";
		String selectfield = "";
		// 采用通配符来取数据，以对应子表多数据的情况
		// 表头一定只有一个
		String strSourceTablekey = dataobject.getTableCollection().get(0).getKey();

		Iterator<String> itr = httablekey.keySet().iterator();
		while (itr.hasNext()) {
			String key = itr.next();
			String value = httablekey.get(key);
			// 不是表头的字段的情况
			if (!strSourceTablekey.equalsIgnoreCase(value)) {
				if (!joinstring.contains(" left join " + value + " on ")) {
					joinstring += " left join " + value + " on " + strSourceTablekey + ".OID=" + value + ".SOID";
				}
				selectfield += "," + value + "." + key;
			}
			// 日期匹配的表的字段
			if (orderdatefield.equalsIgnoreCase(key)) {
				orderdatefield = value + "." + orderdatefield;
			}
		}

		DataTable dtSourceData = ctx.getDBManager().execPrepareQuery("select " + strSourceTablekey + ".*" + selectfield + " from  " + strSourceTablekey + joinstring + " where " + strSourceTablekey
				+ ".Status >= 200 " + filter + " and " + orderdatefield + " >= ? and " + orderdatefield + " < ? ", new Object[] { orderdate, nextdate });
		return dtSourceData;

	}

	/**
	 * 根据字段名（表键.字段）取得表键
	 */
	private String getTableKeyByFieldname(String filedname) {
		// Returns the text before the first dot; a name without a dot is returned whole.
		return filedname.split("\\.")[0];
	}

	private void calcIncome(DefaultContext ctx, DataTable calcdata, DataTable termline, String qtyfield, DataTable dtcontract, DataTable dtterm, String computeno, Date orderdate, DataTable dtincomeline,
			String nofield, String orderdatefield, Hashtable<String, ArrayList<String>> hsOID_IncomeID) throws Throwable {
		calcdata.beforeFirst();
		// With joined detail tables, one header can appear once per detail row, so one bill may
		// produce several income lines.
		while (calcdata.next()) {
			// 已审核或手工录入的单据和收入类别不再计算
			ArrayList<String> calced = hsOID_IncomeID.get(calcdata.getLong("OID").toString());
			if (calced != null && calced.contains(dtterm.getLong("IncomeId").toString())) {
				continue;
			}

			// 判断订单的日期在合约的有效期的范围内即可进行计算
			if(!checkBillinDate(calcdata,dtcontract,orderdatefield)) {
				continue;
			}
			termline.beforeFirst();
			// Term lines are read in SEQUENCE order and both bounds are inclusive, so a quantity
			// equal to a shared boundary uses the earlier line.
			while (termline.next()) {
				// 数量
				BigDecimal amount = calcdata.getNumeric(qtyfield);
				if (amount.compareTo(termline.getNumeric("LowerNumber")) == -1 || amount.compareTo(termline.getNumeric("UpperNumber")) == 1) {
					// 不在范围内不计算
					continue;
				}
				// 金额
				BigDecimal money = getMoney(ctx, termline.getLong("OID"), amount);
				// 单据号
				String billNo = calcdata.getString(nofield);
				// 写入收入 传入合约（组织、归属、和收入类别）、传入计算源（用于关联单据和其OID）、库存表、计费源合约定义的结算类型、计算编号、日期
				// 数量、收入、计算结果金额、调整后金额、计算方式、类型、收入状态、对应单据、对应单据编号、合约模板OID、合约模板名称、合约OID、合约名称
				InsertIncomeLine(ctx, dtcontract, dtterm, calcdata, dtincomeline, computeno, orderdate, amount, money, billNo);
				// 只取第一个匹配的区间
				break;
			}
		}
	}

	/**
	 * 取得计算出来的金额
	 * 
	 * @throws Throwable
	 **/
	private BigDecimal getMoney(DefaultContext ctx, Long termlineoid, BigDecimal amount) throws Throwable {
		// Returns zero when no row matches, and an unrecognised PriceType leaves the base at zero
		// before AddPrice is added.
		BigDecimal money = BigDecimal.ZERO;
		// 取出定价数据集
		DataTable dt = ctx.getDBManager().execPrepareQuery("select * from LRP_W_IncomeTerm_L where OID = ? and LowerNumber <= ? and UpperNumber >= ? order by SEQUENCE ",
				new Object[] { termlineoid, amount, amount });
		// Worked example for type 3: quantity 12, LowerNumber 10 and Price 2.5 give 5.000;
		// AddPrice 1 makes 6.000; MinPrice 8 raises it to 8.
		if (dt.first()) {
			// 计价类型
			int priceType = dt.getInt("PriceType");

			// 金额
			switch (priceType) {
			// 固定单价的 金额 = 单价*重量
			case 1:
				money = dt.getNumeric("Price").multiply(amount).setScale(3, BigDecimal.ROUND_HALF_UP);
				break;
			// 固定总价的 金额 = 单价
			case 2:
				money = dt.getNumeric("Price");
				break;
			// 分段单价的 金额 = （重量-下界）*单价
			case 3:
				money = amount.subtract(dt.getNumeric("LowerNumber")).multiply(dt.getNumeric("Price")).setScale(3, BigDecimal.ROUND_HALF_UP);
				break;
			}

			// 金额 = 金额 + 附加费用
			money = money.add(dt.getNumeric("AddPrice"));

			// 最低附加
			if (money.compareTo(dt.getNumeric("MinPrice")) < 0) {
				money = dt.getNumeric("MinPrice");
			}

			// 最高附加
			if (dt.getNumeric("MaxPrice").compareTo(BigDecimal.ZERO) > 0) {
				if (money.compareTo(dt.getNumeric("MaxPrice")) > 0) {
					money = dt.getNumeric("MaxPrice");
				}
			}
		}
		return money;
	}

	/**
	 * 写入收入
	 * 
	 * @throws Throwable
	 */
	private void InsertIncomeLine(DefaultContext ctx, DataTable dtContract, DataTable dtTerm, DataTable dtOrder, DataTable dtInsert, String computeNo, Date bizDate, BigDecimal bizQty, BigDecimal money,
			String billno) throws Throwable {
		// Appends to the shared day table; nothing is written to the database until
		// calculateByDate saves.
		dtInsert.append();
		// 发运组织ID
		dtInsert.setLong("DispatchOrgId", 0L);
		// 仓库ID
		dtInsert.setLong("WarehouseCenterId", dtContract.getLong("WarehouseCenterId"));
		// 计算编号
		dtInsert.setString("ComputeNo", computeNo);
		// 货主ID
		dtInsert.setLong("OwnerId", dtContract.getLong("OwnerId"));
		// 结算中心ID
		dtInsert.setLong("SettlementId", dtContract.getLong("SettlementId"));
		// 收入类别ID
		dtInsert.setLong("IncomeId", dtTerm.getLong("IncomeId"));
		// 业务日期
		dtInsert.setDateTime("BizDate", bizDate);
		// 业务数量
		dtInsert.setNumeric("BizQty", bizQty);
		// 计算金额
		dtInsert.setNumeric("CalculationAmount", money);
		// 调整后金额
		dtInsert.setNumeric("AdjustAmount", money);
		// 计算方式
		dtInsert.setInt("GenMethod", 1);
		// 类型
		dtInsert.setString("SourceType", "W");
		// 收入状态
		dtInsert.setInt("Status", 100);
		// 对应单据OID
		dtInsert.setLong("BillOID", dtOrder.getLong("OID"));
		// 对应单据编号
		dtInsert.setString("BillNo", billno);
		// 合约模板OID
		dtInsert.setLong("IncomeContractTermId", dtTerm.getLong("OID"));
		// 合约模板名称
		dtInsert.setString("IncomeContractTermName", dtTerm.getString("Name"));
		// 合约OID
		dtInsert.setLong("IncomeContractId", dtContract.getLong("OID"));
		// 合约名称
		dtInsert.setString("IncomeContractName", dtContract.getString("Name"));
	}


	/**
	 * Dates are compared as yyyy-MM-dd strings, which sort chronologically for four-digit years;
	 * time of day is ignored and both contract bounds are inclusive.
	 */
	private boolean checkBillinDate(DataTable calcdata,DataTable dtcontract,String orderdatefield) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String billDay = sdf.format(calcdata.getDateTime(orderdatefield));
		if(billDay.compareTo(sdf.format(dtcontract.getDateTime("EffectiveDate"))) >= 0 && billDay.compareTo(sdf.format(dtcontract.getDateTime("ExpireDate"))) <= 0) {
			return true;
		}else {
			return false;
		}
	}
	
	
	/**
	 * Returns null for a null or empty string instead of an empty array.
	 */
	private JSONArray getJSONArray(String str) {
		JSONArray ja = null;
		if (str != null && !str.equalsIgnoreCase("")) {
			ja = new JSONArray(str);
		}
		return ja;
	}
	
}

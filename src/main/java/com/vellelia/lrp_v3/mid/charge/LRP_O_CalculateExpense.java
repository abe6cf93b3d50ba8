/*
 * Generates estimated expense lines for each day of a date range from active expense contracts.
 * doCmd resolves the four scope arguments into comma-separated OID lists, loads every approved
 * contract overlapping the range, and calls calculateByDate once per day. For each day,
 * calculateByDate first deletes the system-generated unapproved lines in scope and records which
 * bill and expense pairs are already approved or manual. It then walks each contract's terms,
 * queries the business bills named by each term's data object and field settings, and can total
 * them by attribute groups. Bills are priced by a tiered, unit-price or amount rule, and
 * InsertExpenseLine collects the results into one LRP_ExpenseLine document that is saved and
 * committed after each contract.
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
import com.vellelia.yigo.mid.util.MidI18NUtil;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

/**
 * 按费用合约逐日计算预计费用明细
 */
public class LRP_O_CalculateExpense implements IExtService {
	
	//入参 1 仓配中心ID  2 调度组织  3 承运商ID  4 结算客户    5 开始日期  6 结束日期 
	public Object doCmd(DefaultContext ctx, ArrayList<Object> args) throws Throwable {
		
		//入参个数不足时
		if(!(args.size() == 6)) {
			String errormsg = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0040", "计算其他费用时，获取参数不足。");
			throw new CustomUserException(1, errormsg);
		}
		// Indexes 4 and 5 are cast directly to Date, so any other type there fails with a
		// ClassCastException before any query runs.
		Date startDate = (Date) args.get(4);
		Date endDate = (Date) args.get(5);
		// Each scope defaults to "-1". Argument "0" selects every OID of that item type through
		// LRP_T_CalculateIncome.getAllOIDByItem. Any other value is read as a JSON array of
		// objects with an oid member, e.g. [{"oid":5},{"oid":7}] becomes "-1,5,7".
		String orgOIDs = "-1";
		//如果为 0 全部时，查找所有仓配中心OID
		if(TypeConvertor.toString(args.get(0)).equals("0")) {
			orgOIDs = LRP_T_CalculateIncome.getAllOIDByItem(ctx, "lrp_warehousecenter");
		} else {
			orgOIDs = getParaInfo(getJSONArray(TypeConvertor.toString(args.get(0))), "oid");
		}
		String dispatchorgOIDs = "-1";
		//如果为 0 全部时，查找所有调度组织OID
		if (TypeConvertor.toString(args.get(1)).equals("0")) {
			dispatchorgOIDs = LRP_T_CalculateIncome.getAllOIDByItem(ctx, "lrp_dispatchorg");
		} else {
			dispatchorgOIDs = getParaInfo(getJSONArray(TypeConvertor.toString(args.get(1))), "oid");
		}
		String carrierOIDs = "-1";
		//如果为 0 全部时，查找所有承运商OID
		if(TypeConvertor.toString(args.get(2)).equals("0")) {
			carrierOIDs = LRP_T_CalculateIncome.getAllOIDByItem(ctx, "lrp_carrier");
		} else {
			carrierOIDs = getParaInfo(getJSONArray(TypeConvertor.toString(args.get(2))), "oid");
		}
		String customerOIDs = "-1";
		//如果为 0 全部时，查找所有结算客户OID
		if (TypeConvertor.toString(args.get(3)).equals("0")) {
			customerOIDs = LRP_T_CalculateIncome.getAllOIDByItem(ctx, "BK_Vendor");
		} else {
			customerOIDs = getParaInfo(getJSONArray(TypeConvertor.toString(args.get(3))), "oid");
		}
		// A contract qualifies when it is approved (Status 200), matches by warehouse center or
		// dispatch org, matches by carrier or settlement customer, and overlaps the range: not
		// (ExpireDate < start or EffectiveDate > end). Example: a contract valid from day 3 to day
		// 10 is kept for a range of day 8 to day 12 but not for day 11 to day 12. The OID lists
		// are spliced into the SQL text, while the two dates are bound parameters.
		String contractSql = new StringBuilder()
				.append("select * from LRP_O_ExpenseContract_H ")
				.append(" where Status = 200 and (WarehouseCenterId in (").append(orgOIDs).append(") or ")
				.append("DispatchOrgId in(").append(dispatchorgOIDs).append(")) and ")
				.append("(CarrierId in (").append(carrierOIDs).append(") or ")
				.append("SettlementId in (").append(customerOIDs).append(")) ")
				.append("and not (ExpireDate < ? or EffectiveDate > ?) ").toString();
		DataTable dtContract = ctx.getDBManager().execPrepareQuery(contractSql, startDate, endDate);
		System.out.println(new StringBuilder().append("***获取合约").append(dtContract.size()).toString());
		// An empty contract set is raised as an error rather than returning, so in that case no
		// earlier lines are deleted.
		if (dtContract.size() < 1) {
			String errormsg = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0038", "未找到该条件下的合约，请确认！");
			throw new CustomUserException(1, errormsg);
		}
		//遍历开始日期和结束日期，每次先截去时间部分再加一天
		SimpleDateFormat sdf = null;
		String s = null;
		// The step runs after the body. The date is formatted to yyyy-MM-dd, parsed back to
		// midnight, then advanced by 86,400,000 ms. So a start at 15:30 on day D is computed once
		// for D, and the loop continues at 00:00 on D+1. endDate keeps its time part, so an end at
		// 00:00 still includes that day. sdf and s are assigned in the body before the step first
		// runs.
		for (Date date = startDate; date.compareTo(endDate) <= 0; date = sdf.parse(s), date=new Date(date.getTime()+1000*60*60*24)) {
			System.out.println(new StringBuilder().append("***计算日期").append(date).toString());
			// Each day is a separate calculation with its own compute number, deletion and saves.
			calculateByDate(ctx, dtContract, date, orgOIDs, dispatchorgOIDs, carrierOIDs, customerOIDs);
			sdf = new SimpleDateFormat("yyyy-MM-dd");
			s = sdf.format(date);
		}
		// Returns the constant 1 on success; failures surface only as exceptions.
		return 1;
	}
	/**
	 * 获取参与计算的参数OID
	 * @param jsa		参数
	 * @param fieldkey	字段名
	 * @return			OID
	 */
	private String getParaInfo(JSONArray jsa, String fieldkey) {
		// Starting from "-1" keeps the IN list non-empty. A null array, from an empty argument
		// string, yields just "-1". Each oid is read with getLong, so a missing or non-numeric oid
		// throws a JSONException.
		String strRtn = "-1";
		if(jsa != null) {
			for(int i=0; i<jsa.length(); i++) {
				JSONObject jso = jsa.getJSONObject(i);
				strRtn = new StringBuilder().append(strRtn).append(",").append(new Long(jso.getLong(fieldkey)).toString()).toString();
			}
		} else {
			return strRtn;
		}
		return strRtn;
	}
	/**
	 * 按参数计算指定日期下完成数据
	 * @param ctx				上下文
	 * @param dtContract		满足条件的合约集合
	 * @param orderdate			计算完成日期
	 * @param orgoids			参与计算的仓配中心OIDs
	 * @param dispatchorgoids	参与计算的调度组织OIDs
	 * @param carrieroids		参与计算的承运商OIDs
	 * @param customeroids		参与计算的结算客户OIDs
	 * @throws Throwable 
	 */
	private void calculateByDate(DefaultContext ctx, DataTable dtContract, Date orderdate, String orgoids, String dispatchorgoids, String carrieroids, String customeroids) throws Throwable {
		
		// Truncates orderdate to midnight by a format-and-parse round trip. The BizDate
		// comparisons and the half-open [orderdate, nextDate) window then cover exactly one
		// calendar day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String s = sdf.format(orderdate);
		orderdate = sdf.parse(s);
		Date nextDate = new Date(orderdate.getTime()+1000*60*60*24);
		
		//生成计算号ComputeNo
		Date date = new Date();
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String computeNo = format.format(date);
		
		//删除本次计算范围内系统生成且未审核的费用明细
		String deleteSql = new StringBuilder()
					.append("delete from LRP_ExpenseLine where GenMethod = 1 and Status < 200 ")
					.append(" and SourceType = 'O' and ((WarehouseCenterId in (").append(orgoids).append(") and carrierId in (").append(carrieroids).append(")) ")
					.append(" or (WarehouseCenterId in (").append(orgoids).append(") and SettlementId in (").append(customeroids).append(")) ")
					.append(" or (DispatchOrgId in (").append(dispatchorgoids).append(") and carrierId in (").append(carrieroids).append(")) ")
					.append(" or (DispatchOrgId in (").append(dispatchorgoids).append(") and SettlementId in (").append(customeroids).append(")) ")
					.append(") and BizDate = ?").toString();
		ctx.getDBManager().execPrepareUpdate(deleteSql ,orderdate);
		
		//获取本次计算范围内已存在的费用明细
		String expenseSql = new StringBuilder()
				.append("select BillOID, ExpenseId from LRP_ExpenseLine where (GenMethod = 2 or Status = 200) ")
				.append(" and SourceType = 'O' and ((WarehouseCenterId in (").append(orgoids).append(") and carrierId in (").append(carrieroids).append(")) ")
				.append(" or (WarehouseCenterId in (").append(orgoids).append(") and SettlementId in (").append(customeroids).append(")) ")
				.append(" or (DispatchOrgId in (").append(dispatchorgoids).append(") and carrierId in (").append(carrieroids).append(")) ")
				.append(" or (DispatchOrgId in (").append(dispatchorgoids).append(") and SettlementId in (").append(customeroids).append(")) ")
				.append(") and BizDate = ?").toString();
		//BillOID  ExpenseId
		DataTable dtExistexpense = ctx.getDBManager().execPrepareQuery(expenseSql ,orderdate);
		
		// Maps each BillOID string to the ExpenseIds already present for it. For example, bill 9
		// with lines for expenses 3 and 4 gives "9" -> ["3","4"].
		Hashtable<String, ArrayList<String>> hsOID_ExpenseId = new Hashtable<String, ArrayList<String>>();
		//遍历所有业务单据，结果集存到哈希表中
		dtExistexpense.beforeFirst();
		while(dtExistexpense.next()) {
			//如果哈希表中存在BillOID，往对应OID的ArrayList中添加ExpenseId
			if (hsOID_ExpenseId.containsKey(dtExistexpense.getLong("BillOID").toString())) {
				hsOID_ExpenseId.get(dtExistexpense.getLong("BillOID").toString()).add(dtExistexpense.getLong("ExpenseId").toString());
			} else {
				//往表头Hash表中增加一条记录
				ArrayList<String> al = new ArrayList<String>();
				al.add(dtExistexpense.getLong("ExpenseId").toString());
				hsOID_ExpenseId.put(dtExistexpense.getLong("BillOID").toString(), al);
			}
		}
		// One new LRP_ExpenseLine document per day collects all generated rows. It is saved
		// through a copied context, while the commit runs on the caller's ctx.
		DefaultContext newctx = new DefaultContext(ctx);
		MetaDataObject mo = newctx.getVE().getMetaFactory().getDataObject("LRP_ExpenseLine");
		@SuppressWarnings("deprecation")
		Document doc = DocumentUtil.newDocument(mo);
		doc.setNew();
		// Every InsertExpenseLine call appends to this table, which is not cleared between
		// contracts of the same day.
		DataTable dtexpenseLine = doc.get("LRP_ExpenseLine");
		//遍历合约事件
		dtContract.beforeFirst();
		while (dtContract.next()) {
			//获取合约事件下的条款
			System.out.println(new StringBuilder().append("***遍历合约").append(dtContract.getString("no")).append("-").append(dtContract.getLong("oid")).toString());
			// Bills are filtered by this contract's own scope IDs, not by the whole argument
			// lists, so each generated line carries one contract's center, dispatch org, carrier
			// and customer.
			long curcarrierId = dtContract.getLong("carrierId");
			long curSettlementId = dtContract.getLong("SettlementId");
			long curOrgId = dtContract.getLong("WarehouseCenterId");
			long curDispatchOrgId = dtContract.getLong("DispatchOrgId");
			// Only approved (Status 200) terms linked through the contract's line table are used.
			DataTable dtTerm = ctx.getDBManager().execPrepareQuery("select T.* from LRP_O_ExpenseContract_L L " +
					"join LRP_O_ExpenseTerm_H T on L.TermId = T.OID and T.Status = 200 " +
					"where L.SOID = ? ", dtContract.getLong("OID"));//条款集合
			//处理过的条款集合
			List<String> listTerm = new ArrayList<String>();
			//需要的相关数据（条款单头和条款明细）
			Map<String, DataTable> mapTerm = new HashMap<String, DataTable>();
			// mapTableKey maps a column name to its table key and is cleared for every term.
			// mapTerm and mapAttrLine cache charge lines and attribute lines by term OID for the
			// current contract only.
			Map<String, String> mapTableKey = new HashMap<String,String>();
			Map<String, DataTable> mapAttrLine = new HashMap<String, DataTable>();
			//遍历条款事件
			dtTerm.beforeFirst();
			while (dtTerm.next()) {
				//判断当前费用项目是否重复
				if(listTerm.contains(dtTerm.getLong("ExpenseId").toString())) {
					continue;
				}
				listTerm.add(dtTerm.getLong("ExpenseId").toString());
				System.out.println(new StringBuilder().append("***遍历条款").append(dtTerm.getString("no")).append("-").append(dtTerm.getLong("oid")).toString());
				//获取条款下的对象DataObjectKey
				String dataobjectkey = dtTerm.getString("DataObjectKey");
				mapTableKey.clear();
				IMetaFactory metaFactory = ctx.getVE().getMetaFactory();
	            MetaDataObject dataObject = null;

	            //获取dataObject对象
            	dataObject = metaFactory.getDataObject(dataobjectkey);
				
				// Field settings are expected as Table.Column. Splitting on the dot gives the
				// table at [0] and the column at [1], so a setting without a dot throws
				// ArrayIndexOutOfBoundsException.
				String tablekey = "";
				String filter = "";//属性过滤
				String OrgIdField = dtTerm.getString("WarehouseIdField");//仓配中心
				// " 1=2 " is the always-false condition used when the field is unset, so any pair
				// involving it drops out of the OR built below.
				String OrgIdfilter = " 1=2 ";
				if(OrgIdField != null && !OrgIdField.isEmpty()) {
					tablekey = getTableKeyByFieldname(OrgIdField);
					mapTableKey.put(OrgIdField.split("\\.")[1], tablekey);
					OrgIdfilter = new StringBuilder().append(OrgIdField).append("=").append(curOrgId).toString();
				}
				String dispatchOrgIdField = dtTerm.getString("DispatchOrgIdField");//调度组织
				String DispatchOrgIdfilter = " 1=2 ";
				if(dispatchOrgIdField != null && !dispatchOrgIdField.isEmpty()) {
					tablekey = getTableKeyByFieldname(dispatchOrgIdField);
					mapTableKey.put(dispatchOrgIdField.split("\\.")[1], tablekey);
					DispatchOrgIdfilter = new StringBuilder().append(dispatchOrgIdField).append("=").append(curDispatchOrgId).toString();
				}
				String CarrierIdField = dtTerm.getString("CarrierIdField");//承运商
				String CarrierIdfilter = " 1=2 ";
				if(CarrierIdField != null && !CarrierIdField.isEmpty()) {
					tablekey = getTableKeyByFieldname(CarrierIdField);
					mapTableKey.put(CarrierIdField.split("\\.")[1], tablekey);
					CarrierIdfilter = new StringBuilder().append(CarrierIdField).append("=").append(curcarrierId).toString();
				}
				String SettlementIdfield = dtTerm.getString("SettlementIdField");//结算客户
				String Settlefilter = " 1=2 ";
				if(SettlementIdfield != null && !SettlementIdfield.isEmpty()) {
					tablekey = getTableKeyByFieldname(SettlementIdfield);
					mapTableKey.put(SettlementIdfield.split("\\.")[1], tablekey);
					Settlefilter = new StringBuilder().append(SettlementIdfield).append("=").append(curSettlementId).toString();
				}
				// Example: with only WarehouseIdField and CarrierIdField set, the filter is (T.W=5
				// and T.C=8) or (T.W=5 and 1=2) or (1=2 and T.C=8) or (1=2 and 1=2), so only the
				// first pair can match. These four fields stay fully qualified, while the date,
				// quantity and number fields below are reduced to bare columns.
				filter = new StringBuilder().append(" and ((")
						.append(OrgIdfilter).append(" and ").append(CarrierIdfilter).append(") or (")//仓配中心+承运商
						.append(OrgIdfilter).append(" and ").append(Settlefilter).append(") or (")//仓配中心+结算客户
						.append(DispatchOrgIdfilter).append(" and ").append(CarrierIdfilter).append(") or (")//调度组织+承运商
						.append(DispatchOrgIdfilter).append(" and ").append(Settlefilter).append("))").toString();//调度组织+结算客户
				// The date, quantity and bill-number settings have no null check, so every term
				// must configure them.
				String OrderDateField = dtTerm.getString("OrderDateField");//发运日期
				tablekey = getTableKeyByFieldname(OrderDateField);
				mapTableKey.put(OrderDateField.split("\\.")[1], tablekey);
				OrderDateField = OrderDateField.split("\\.")[1];
				String qtyfieldtablekey = "";
				String QtyField = dtTerm.getString("QtyField");//业务计价量
				tablekey = getTableKeyByFieldname(QtyField);
				qtyfieldtablekey = tablekey;
				mapTableKey.put(QtyField.split("\\.")[1], tablekey);
				QtyField = QtyField.split("\\.")[1];
				String NoField = dtTerm.getString("NoField");//关联单号
				tablekey = getTableKeyByFieldname(NoField);
				mapTableKey.put(NoField.split("\\.")[1], tablekey);
				NoField = NoField.split("\\.")[1];
				// amounttype 10 prices by charge tiers, 20 by a price field and 30 by an amount
				// field. For 20 and 30, an empty field setting switches to the class name in
				// customprice or customamount.
				int amounttpye = dtTerm.getInt("amounttype");
				String amountField = "";
				String amountfieldtablekey = "";
				String customclass = "";
				if(amounttpye == 20) {//按单价计费
					amountField = dtTerm.getString("pricefield");//单价字段
					if(amountField != null && !amountField.isEmpty()) {
						tablekey = getTableKeyByFieldname(amountField);
						amountfieldtablekey = tablekey;
						mapTableKey.put(amountField.split("\\.")[1], tablekey);
					} else {//自定义类
						customclass = dtTerm.getString("customprice");
					}
				}
				if(amounttpye == 30) {//按金额计费
					amountField = dtTerm.getString("amountfield");//金额字段
					if(amountField != null && !amountField.isEmpty()) {
						tablekey = getTableKeyByFieldname(amountField);
						amountfieldtablekey = tablekey;
						mapTableKey.put(amountField.split("\\.")[1], tablekey);
					} else {//自定义类
						customclass = dtTerm.getString("customamount");
					}
				}
				// When both the quantity and the price or amount come from fields, they must share
				// a table, because each bill row read later has to carry both values.
				if(!(qtyfieldtablekey.isEmpty()) && !(amountfieldtablekey.isEmpty())) {
					if(!qtyfieldtablekey.equalsIgnoreCase(amountfieldtablekey)) {
						throw new CustomUserException(1,"业务量字段，单价或金额字段须在同一张表，请确认");
					}
				}
				//条款语句过滤
				String conds = "";
				// The term's ConditionSql is appended verbatim after " and ", so it must be a
				// valid predicate over the joined tables.
				String conditionSql = dtTerm.getString("ConditionSql");
				if(conditionSql != null && !conditionSql.trim().isEmpty()) {
					conds = new StringBuilder().append(" and ").append(conditionSql).toString();
				}
				//条款资费集合
				DataTable dtTermLine;
				if(mapTerm.containsKey(dtTerm.getLong("OID").toString())) {//哈希表中包含此条款
					dtTermLine = mapTerm.get(dtTerm.getLong("OID").toString());//将已查过的条款从哈希表中取出来保存到条款资费集合中
				} else {//新查询条款资费，并加入资费集哈希表
					// Ordering by SEQUENCE sets tier precedence: calcexpense takes the first
					// matching range.
					dtTermLine = ctx.getDBManager().execPrepareQuery("select * from LRP_O_ExpenseTermCharge_L where SOID = ? order by SEQUENCE ", dtTerm.getLong("OID"));
					mapTerm.put(dtTerm.getLong("OID").toString(), dtTermLine);
				}
				DataTable dtTermAttrLine;
				//存储已添加的条款属性Hash表
				if(mapAttrLine.containsKey(dtTerm.getLong("OID").toString())) {
					dtTermAttrLine = mapAttrLine.get(dtTerm.getLong("OID").toString());
				} else {
					dtTermAttrLine = ctx.getDBManager().execPrepareQuery("select * from LRP_O_ExpenseTermSum_L where soid=?", dtTerm.getLong("OID"));
					mapAttrLine.put(dtTerm.getLong("OID").toString(), dtTermAttrLine);
				}
				//获取条款单头+条款明细
				DataTable dtCalcData = getCalcData(ctx,dataObject, OrderDateField, orderdate, nextDate, conds, filter,mapTableKey);
				System.out.println(new StringBuilder().append("***获取需要计算的数据集").append(dtCalcData.size()).toString());
				DataTable dtCalcSumData = null;
				//条款明细汇总后集合
				Map<String, BigDecimal> mapSumAttri =new HashMap<String,BigDecimal>();
				//是否需要分摊
				int isApportion = dtTerm.getInt("NeedSummaryApportion");
				// With NeedSummaryApportion 1, the totals per attribute group become mapSumAttri.
				// If the term has no attribute lines, getCalcSumData returns null and the map
				// stays empty, so the apportion branches in calcexpense write nothing.
				if(isApportion == 1) {
					//获取条款明细属性数量
					dtCalcSumData = getCalcSumData(ctx, dataObject, OrderDateField, QtyField, orderdate, nextDate,conds, filter,mapTableKey,dtTermAttrLine);
				}
				if(dtCalcSumData != null) {
					//按属性分组计算属性合计数量
					mapSumAttri = getQtyByAttri(dtCalcSumData,dtTermAttrLine);
				}
				System.out.println("***开始计算**");
				//系统自动计算、按单价、按金额
				if (amounttpye == 10) {
					calcexpense(ctx, dtCalcData, dtTermLine, QtyField, dtContract, dtTerm, computeNo, orderdate,dtexpenseLine,NoField,OrderDateField,mapSumAttri,hsOID_ExpenseId);
				} else {//计算结果写入表体
					String priceamount = "";
					if(amountField != null && !amountField.isEmpty()) {
						priceamount = amountField.split("\\.")[1];
					} else {
						priceamount = customclass;
					}
					calcexpense(ctx, dtCalcData, amounttpye, priceamount, QtyField, dtContract, dtTerm, computeNo, orderdate,dtexpenseLine,NoField,OrderDateField,mapSumAttri,hsOID_ExpenseId);
				}
			}
			//保存预计费用单据
			if(dtexpenseLine.size()>0) {
				SaveData save = new SaveData(mo,null,doc);
				save.save(newctx);
				ctx.commit();
			}
			
		}
	}
	/**
	 * 获取字段tablekey
	 * @param filedname	字段(fieldname)
	 * @return			表(tablekey)
	 */
	private String getTableKeyByFieldname(String filedname) {
		// Returns the text before the first dot, e.g. "T.Qty" gives "T". A name without a dot is
		// returned whole.
		return filedname.split("\\.")[0];
	}
	/**
	 * 获取条款串联的条款单头+条款明细
	 * @param ctx			上下文
	 * @param dataobject	条款单头xml
	 * @param orderdatefield	条款单头日期字段
	 * @param orderdate		本次计算日期
	 * @param nextdate		本次计算日期的下一日期
	 * @param conds			条款单头过滤语句
	 * @param filter		条款单头级别的可过滤语句
	 * @param httablekey	外键+表名哈希表
	 * @return				条款集合
	 * @throws Throwable
	 */
	private DataTable getCalcData(DefaultContext ctx,MetaDataObject dataobject, String orderdatefield, Date orderdate,Date nextdate,String conds, String filter, Map<String, String> httablekey) throws Throwable {
		String joinstring = "";
		String selectfield = "";
		//条款单头（跟在from后面）
		String strSourceTablekey = dataobject.getTableCollection().get(0).getKey();
		String sqlsrc = "";
		if(dataobject.getTableCollection().get(0).getSourceType() == 1) {
			sqlsrc = new StringBuilder().append(" (").append(dataobject.getTableCollection().get(0).getStatement().getContent()).append(") as ").append(strSourceTablekey).toString();
		} else if(dataobject.getTableCollection().get(0).getSourceType() == 0) {
			sqlsrc = strSourceTablekey;
		} else {
			String errormsg = MidI18NUtil.getLocaleString(ctx.getVE(), "Default", "未知数据表类型");
			throw new CustomUserException(1, errormsg);
		}
		// Each table other than the source is left-joined once on source.OID = table.SOID, and
		// each mapped column from it is added to the select list; source columns arrive through
		// source.*. The date column is always in the map, so it gets qualified with its table key.
		Iterator<String> itr = httablekey.keySet().iterator();
		while(itr.hasNext()) {
			String key = itr.next();
			String value = httablekey.get(key);
			if(!strSourceTablekey.equalsIgnoreCase(value)) {
				if(!joinstring.contains(new StringBuilder().append(" left join ").append(value).append(" on ").toString())) {
					joinstring = new StringBuilder().append(joinstring).append(" left join ").append(value).append(" on ").append(strSourceTablekey).append(".OID=").append(value).append(".SOID").toString();
				}
				selectfield = new StringBuilder().append(selectfield).append(",").append(value).append(".").append(key).toString();
			}
			if(orderdatefield.equalsIgnoreCase(key)) {
				orderdatefield = new StringBuilder().append(value).append(".").append(orderdatefield).toString();
			}
		}
		// Returns bills with Status >= 200 whose date falls in [orderdate, nextdate). A header
		// with several matching detail rows appears once per detail row.
		DataTable dtSourceData = ctx.getDBManager().execPrepareQuery(new StringBuilder()
				.append("select ").append(strSourceTablekey).append(".*").append(selectfield).append(" from  ")
				.append(sqlsrc).append(joinstring).append(" where ").append(strSourceTablekey).append(".Status >= 200")
				.append(conds).append(filter).append(" and ").append(orderdatefield).append(" >= ? and ").append(orderdatefield).append(" < ? ").toString(), orderdate,nextdate);
		return dtSourceData;
	}
	/**
	 * 获取需要分摊条款的数量汇总
	 * @param ctx			上下文
	 * @param dataobject	条款单头xml
	 * @param orderdatefield	条款单头日期字段
	 * @param qtyfield		业务量字段
	 * @param orderdate		本次计算日期
	 * @param nextdate		本次计算日期的下一日期
	 * @param conds			条款单头过滤语句
	 * @param filter		条款单头级别的可过滤语句
	 * @param httablekey	外键+表名哈希表
	 * @param dttermattrline	条款属性汇总明细表
	 * @return				汇总集合
	 * @throws Throwable
	 */
	private DataTable getCalcSumData(DefaultContext ctx, MetaDataObject dataobject, String orderdatefield,String qtyfield, Date orderdate,Date nextdate,String conds,String filter, Map<String, String> httablekey,DataTable dttermattrline)
			throws Throwable {
		String joinstring = "";
		String selectfield = "";
		//条款单头（跟在from后面）
		String strSourceTablekey = dataobject.getTableCollection().get(0).getKey();
		String sqlsrc = "";
		if(dataobject.getTableCollection().get(0).getSourceType() == 1) {
			sqlsrc = new StringBuilder().append(" (").append(dataobject.getTableCollection().get(0).getStatement().getContent()).append(") as ").append(strSourceTablekey).toString();
		} else if(dataobject.getTableCollection().get(0).getSourceType() == 0) {
			sqlsrc = strSourceTablekey;
		} else {
			throw new CustomUserException(1, "未知数据表类型");
		}
		Iterator<String> itr = httablekey.keySet().iterator();
		while(itr.hasNext()) {
			String key = itr.next();
			String value = httablekey.get(key);
			if(!strSourceTablekey.equalsIgnoreCase(value)) {
				if(!joinstring.contains(new StringBuilder().append(" left join ").append(value).append(" on ").toString())) {
					joinstring = new StringBuilder().append(joinstring).append(" left join ").append(value).append(" on ").append(strSourceTablekey).append(".OID=").append(value).append(".SOID").toString();
				}
				// The sum(...) as qty column is added only when the quantity column belongs to a
				// joined table rather than the source.
				if(key.equalsIgnoreCase(qtyfield)) {
					selectfield = new StringBuilder().append(selectfield).append(",sum(").append(value).append(".").append(key).append(") as qty").toString();
				}
			}
			if(orderdatefield.equalsIgnoreCase(key)) {
				orderdatefield = new StringBuilder().append(value).append(".").append(orderdatefield).toString();
			}
		}
		
		DataTable dtSourceData = null;
		String strSelectField = "";
		dttermattrline.beforeFirst();
		// The attribute lines' ObjectAttribute values, each Table.Column, form both the select
		// list and the GROUP BY, and substring(1) cuts the leading comma. With no attribute lines,
		// the method returns null without querying.
		while (dttermattrline.next()) {
			strSelectField = new StringBuilder().append(strSelectField).append(",").append(dttermattrline.getString("ObjectAttribute")).toString();
		}
		if (!strSelectField.equalsIgnoreCase("")) {
			dtSourceData = ctx.getDBManager().execPrepareQuery(new StringBuilder().append("Select ").append(strSelectField.substring(1)).append(selectfield).append(" from ").append(sqlsrc).append(joinstring)
					.append(" where ").append(strSourceTablekey).append(".Status >= 200").append(conds).append(filter).append(" and ")
					.append(orderdatefield).append(" >= ? and ").append(orderdatefield).append(" < ?  Group By ").append(strSelectField.substring(1)).toString(), orderdate,nextdate);
		}
		return dtSourceData;
	}
	/**
	 * 计算条款属性组合下的数量或重量
	 * @param dtcalcsumdata	汇总后条款集合
	 * @param dttermattrline	条款属性汇总明细表
	 * @return				结果集
	 * @throws Throwable
	 */
	private Map<String, BigDecimal> getQtyByAttri(DataTable dtcalcsumdata, DataTable dttermattrline) throws Throwable {
		Map<String,BigDecimal> mapQty =new HashMap<String,BigDecimal>();
		dtcalcsumdata.beforeFirst();
		while(dtcalcsumdata.next()) {
			// Builds one filter expression per group row, in attribute-line order. For example,
			// attributes T.Color and T.Size with values Red and L give T.Color=='Red',T.Size=='L',
			// keyed to that group's summed qty. Each value is read from the result by the bare
			// column after the dot.
			String strKey = "";
			dttermattrline.beforeFirst();
			while(dttermattrline.next()) {
				String objAttri = dttermattrline.getString("ObjectAttribute");
				String fedKey = objAttri.split("\\.")[1];
				strKey = new StringBuilder().append(strKey).append(",").append(TypeConvertor.toString(objAttri)).append("=='").append(TypeConvertor.toString(dtcalcsumdata.getObject(fedKey))).append("'").toString();
			}
			mapQty.put(strKey.substring(1), dtcalcsumdata.getNumeric("qty"));
		}
		return mapQty;
	}
	/**
	 * 按资费梯度计算费用
	 * @param ctx		上下文
	 * @param calcdata	计算的数据集
	 * @param termline	条款资费集合
	 * @param qtyfield	业务量字段
	 * @param dtcontract	合约单据表
	 * @param dtterm		条款单据表
	 * @param computeno		计算号
	 * @param orderdate		计算日期
	 * @param dtexpenseline	预计费用明细表
	 * @param nofield		关联单据号字段
	 * @param orderdatefield	条款单头日期字段
	 * @param mapsumattri	条款属性汇总
	 * @param hsOID_ExpenseID 哈希表
	 * @throws Throwable
	 */
	private void calcexpense(DefaultContext ctx,DataTable calcdata,DataTable termline,String qtyfield,DataTable dtcontract,DataTable dtterm,String computeno,Date orderdate,DataTable dtexpenseline,String nofield,String orderdatefield,Map<String,BigDecimal> mapsumattri,Hashtable<String, ArrayList<String>> hsOID_ExpenseID)throws Throwable {
		//是否计算分摊
		int isApportion = dtterm.getInt("NeedSummaryApportion");
		//分摊方式
		String ApportionType = dtterm.getString("ApportionType");
		// Without apportion, each bill is priced on its own quantity. With apportion, the group
		// total chooses the tier and the result is split over the group's bills.
		if (isApportion == 0) {
			calcdata.beforeFirst();
			while (calcdata.next()) {
				//已预计费用，检查哈希表BillOID ExpenseId
				String billoid = TypeConvertor.toString(calcdata.getLong("OID"));
				String termoid = TypeConvertor.toString(dtterm.getLong("ExpenseId"));
				boolean iscalced = false;
				if (hsOID_ExpenseID.containsKey(billoid)) {
					if (hsOID_ExpenseID.get(billoid).contains(termoid)) {
						iscalced = true;
					}
				}
				if (iscalced) {
					continue;
				}
				//检查单据日期是否在合约内
				if (checkBillinDate(calcdata,dtcontract,orderdatefield)) {
					termline.beforeFirst();
					while (termline.next()) {
						// Tiers are scanned in SEQUENCE order, and the first whose inclusive
						// [LowerNumber, UpperNumber] range holds the quantity is used. The break
						// keeps it to one line per bill, and a quantity outside every tier writes
						// nothing.
						BigDecimal amount = TypeConvertor.toBigDecimal(calcdata.getObject(qtyfield));
						if (amount.compareTo(termline.getNumeric("LowerNumber")) == -1 || amount.compareTo(termline.getNumeric("UpperNumber")) == 1) {
							continue;
						}
						// getMoney re-reads the same charge line by OID with the same range check
						// and returns the priced amount.
						BigDecimal money = getMoney(ctx,termline.getLong("OID"),amount);
						String billNo = calcdata.getString(nofield);
						InsertExpenseLine(ctx,dtcontract,dtterm,calcdata,dtexpenseline,computeno,orderdate,amount,money,billNo);
						break;
					}
				}
			}
		} else {	//按条款属性汇总计算，结果插入表体
			// "qty" apportion shares the group's money in proportion to each bill's quantity; any
			// other ApportionType shares it equally per bill.
			if (ApportionType.equalsIgnoreCase("qty")) {
				Iterator<String> itr = mapsumattri.keySet().iterator();
				while (itr.hasNext()) {
					String filterString = itr.next();
					BigDecimal qty = mapsumattri.get(filterString);
					// The key from getQtyByAttri is applied as a DataTable filter, so only bills
					// of that attribute group are visited.
					calcdata.setFilter(filterString);
					calcdata.filter();
					calcdata.beforeFirst();
					while (calcdata.next()) {
						if (isCalced(hsOID_ExpenseID, calcdata, dtterm)) {
							continue;
						}
						//检查单据日期是否在合约内
						if (checkBillinDate(calcdata,dtcontract,orderdatefield)) {
							termline.beforeFirst();
							while (termline.next()) {
								BigDecimal amount = calcdata.getNumeric(qtyfield);
								// The tier is chosen by the group total qty, not by the bill's own
								// amount.
								if (qty.compareTo(termline.getNumeric("LowerNumber")) == -1 || qty.compareTo(termline.getNumeric("UpperNumber")) == 1) {
									continue;
								}
								// Example: a group total of 10 priced at 50 by getMoney gives a
								// bill with amount 4 a share of 50 × 4 / 10 = 20.000000. A zero
								// total gives zero instead of dividing.
								BigDecimal money = qty.signum() == 0 ? BigDecimal.ZERO : (getMoney(ctx,termline.getLong("OID"),qty)).multiply(amount).divide(qty, 6, BigDecimal.ROUND_HALF_UP);
								String billNo = calcdata.getString(nofield);
								InsertExpenseLine(ctx,dtcontract,dtterm,calcdata,dtexpenseline,computeno,orderdate,amount,money,billNo);
								break;
							}
						}
					}
				}
			} else {
				Iterator<String> itr = mapsumattri.keySet().iterator();
				while (itr.hasNext()) {
					String filterString = itr.next();
					BigDecimal qty = mapsumattri.get(filterString);
					calcdata.setFilter(filterString);
					calcdata.filter();
					// billcount is the number of rows left after the filter, including rows that
					// isCalced later skips, so the share uses the full group size.
					BigDecimal billcount = new BigDecimal(calcdata.size());
					calcdata.beforeFirst();
					while (calcdata.next()) {
						if (isCalced(hsOID_ExpenseID, calcdata, dtterm)) {
							continue;
						}
						//检查单据日期是否在合约内
						if (checkBillinDate(calcdata,dtcontract,orderdatefield)) {
							termline.beforeFirst();
							while (termline.next()) {
								BigDecimal amount = calcdata.getNumeric(qtyfield);
								if (qty.compareTo(termline.getNumeric("LowerNumber")) == -1 || qty.compareTo(termline.getNumeric("UpperNumber")) == 1) {
									continue;
								}
								// Example: a group price of 60 over 3 bills gives 20.000000 per
								// bill. With no rows the loop body never runs, so billcount is
								// never zero here.
								BigDecimal money = getMoney(ctx,termline.getLong("OID"),qty).divide(billcount, 6, BigDecimal.ROUND_HALF_UP);
								String billNo = calcdata.getString(nofield);
								InsertExpenseLine(ctx,dtcontract,dtterm,calcdata,dtexpenseline,computeno,orderdate,amount,money,billNo);
								break;
							}
						}
					}
				}
			}
		}
	}
	/**
	 * 按单价或金额计费
	 * @param ctx		上下文
	 * @param calcdata	计算数据集合
	 * @param amounttype	按单价或按金额
	 * @param priceamountfield 单价或金额字段
	 * @param qtyfield		业务量
	 * @param dtcontract	合约事件
	 * @param dtterm		条款事件
	 * @param computeno		计算号
	 * @param orderdate		计算日期
	 * @param dtexpenseline	预计费用单据集合
	 * @param nofield		关联单号字段
	 * @param orderdatefield	条款事件日期字段
	 * @param mapsumattri	已汇总的条款事件
	 * @param hsOID_ExpenseID	存储已预计费用单据哈希表
	 * @throws Throwable
	 */
	private void calcexpense(DefaultContext ctx, DataTable calcdata, int amounttype, String priceamountfield, String qtyfield,
			DataTable dtcontract, DataTable dtterm, String computeno, Date orderdate, DataTable dtexpenseline,
			String nofield, String orderdatefield, Map<String, BigDecimal> mapsumattri,
			Hashtable<String, ArrayList<String>> hsOID_ExpenseID) throws Throwable {
		//是否计算分摊
		int isApportion = dtterm.getInt("NeedSummaryApportion");
		//分摊方式
		String ApportionType = dtterm.getString("ApportionType");
		// Type 20 multiplies the bill's quantity by its price, and type 30 takes the amount value
		// as the money. There is no tier lookup; each in-contract bill gets one line.
		if(isApportion == 0) {
			calcdata.beforeFirst();
			while (calcdata.next()) {
				//已预计费用
				String billoid = TypeConvertor.toString(calcdata.getLong("OID"));
				String termoid = TypeConvertor.toString(dtterm.getLong("ExpenseId"));
				boolean iscalced = false;
				if(hsOID_ExpenseID.containsKey(billoid)) {
					if(hsOID_ExpenseID.get(billoid).contains(termoid)) {
						iscalced = true;
					}
				}
				if (iscalced) {
					continue;
				}
				//检查单据日期是否在合约内
				if (checkBillinDate(calcdata,dtcontract,orderdatefield)) {
					BigDecimal amount = TypeConvertor.toBigDecimal(calcdata.getObject(qtyfield));
					BigDecimal priceamount = BigDecimal.ZERO;
					// A value containing a dot is the class name from customprice or customamount
					// and is evaluated per bill by getCustomPrice. Otherwise it is the bare column
					// read from the bill row.
					if (priceamountfield.contains(".")) {
						priceamount = getCustomPrice(priceamountfield, ctx, calcdata);
					} else {
						priceamount = calcdata.getNumeric(priceamountfield);
					}
					BigDecimal money = BigDecimal.ZERO;
					// Example: amount 4 with price 2.5 gives 10.0; any other amount type leaves
					// zero.
					if (amounttype == 20) {
						money = amount.multiply(priceamount);
					}
					if (amounttype == 30) {
						money = priceamount;
					}
					String billNo = calcdata.getString(nofield);
					InsertExpenseLine(ctx,dtcontract,dtterm,calcdata,dtexpenseline,computeno,orderdate,amount,money,billNo);
				}
			}
		} else {
			if(ApportionType.equalsIgnoreCase("qty")) {
				Iterator<String> itr = mapsumattri.keySet().iterator();
				while (itr.hasNext()) {
					String filterString = itr.next();
					BigDecimal qty = mapsumattri.get(filterString);
					calcdata.setFilter(filterString);
					calcdata.filter();
					calcdata.beforeFirst();
					while (calcdata.next()) {
						if (isCalced(hsOID_ExpenseID, calcdata, dtterm)) {
							continue;
						}
						//检查单据日期是否在合约内
						if (checkBillinDate(calcdata,dtcontract,orderdatefield)) {
							BigDecimal amount = calcdata.getNumeric(qtyfield);
							BigDecimal priceamount = BigDecimal.ZERO;
							if (priceamountfield.contains(".")) {
								priceamount = getCustomPrice(priceamountfield,ctx ,calcdata);
							} else {
								priceamount = calcdata.getNumeric(priceamountfield);
							}
							BigDecimal money = BigDecimal.ZERO;
							if (amounttype == 20) {
								// Example for type 20: amount 4, price 5 and group total 10 give 4
								// × 5 / 10 = 2.000000. A zero group total gives zero.
								money = qty.signum() == 0 ? BigDecimal.ZERO : (amount.multiply(priceamount)).divide(qty, 6, BigDecimal.ROUND_HALF_UP);
							}
							if (amounttype == 30) {
								// For type 30, the bill's amount value is divided by the group
								// total, e.g. 30 / 10 = 3.000000.
								money = qty.signum() == 0 ? BigDecimal.ZERO : priceamount.divide(qty, 6, BigDecimal.ROUND_HALF_UP);
							}
							String billNo = calcdata.getString(nofield);
							InsertExpenseLine(ctx,dtcontract,dtterm,calcdata,dtexpenseline,computeno,orderdate,amount,money,billNo);
						}
					}
				}
			} else {
				Iterator<String> itr = mapsumattri.keySet().iterator();
				while (itr.hasNext()) {
					String filterString = itr.next();
					BigDecimal qty = mapsumattri.get(filterString);
					calcdata.setFilter(filterString);
					calcdata.filter();
					// As in the tiered version, the count includes bills skipped by isCalced and
					// is non-zero whenever the loop body runs.
					BigDecimal billcount = new BigDecimal(calcdata.size());
					calcdata.beforeFirst();
					while (calcdata.next()) {
						if (isCalced(hsOID_ExpenseID, calcdata, dtterm)) {
							continue;
						}
						//检查单据日期是否在合约内
						if (checkBillinDate(calcdata,dtcontract,orderdatefield)) {
							BigDecimal amount = calcdata.getNumeric(qtyfield);
							BigDecimal priceamount = BigDecimal.ZERO;
							if (priceamountfield.contains(".")) {
								priceamount = getCustomPrice(priceamountfield,ctx,calcdata);
							} else {
								priceamount = calcdata.getNumeric(priceamountfield);
							}
							BigDecimal money = BigDecimal.ZERO;
							if (amounttype == 20) {
								// Example: amount 4 and price 5 in a filtered group of 2 bills
								// give 10.000000. Type 30 divides the amount value by the count
								// the same way.
								money = (amount.multiply(priceamount)).divide(billcount, 6, BigDecimal.ROUND_HALF_UP);
							}
							if (amounttype == 30) {
								money = priceamount.divide(billcount, 6, BigDecimal.ROUND_HALF_UP);
							}
							String billNo = calcdata.getString(nofield);
							InsertExpenseLine(ctx,dtcontract,dtterm,calcdata,dtexpenseline,computeno,orderdate,amount,money,billNo);
						}
					}
				}
			}
		}
	}
	/**
	 * 获取梯度费用
	 * @param ctx			上下文
	 * @param termlineoid	费用条款子表OID
	 * @param amount		业务量
	 * @return				费用
	 * @throws Throwable
	 */
	private BigDecimal getMoney(DefaultContext ctx, Long termlineoid, BigDecimal amount)throws Throwable {
		// Returns zero when no charge line matches the OID with a range containing the amount.
		BigDecimal money = BigDecimal.ZERO;
		DataTable dt = ctx.getDBManager().execPrepareQuery("select * from LRP_O_ExpenseTermCharge_L where OID = ? and LowerNumber <= ? and UpperNumber >= ? order by SEQUENCE ", termlineoid,amount,amount);
		if(dt.first()) {
			int priceType = dt.getInt("PriceType");
			// PriceType 1 is unit price times amount, 2 is a fixed price, and 3 is price times the
			// amount above LowerNumber. Types 1 and 3 round to 3 decimals, half up; any other type
			// leaves zero before the surcharge.
			switch (priceType) {
				case 1:
					money = (dt.getNumeric("Price").multiply(amount)).setScale(3, BigDecimal.ROUND_HALF_UP); 
					break;
				case 2:
					money = dt.getNumeric("Price");
					break;
				case 3:
					money = (amount.subtract(dt.getNumeric("LowerNumber"))).multiply(dt.getNumeric("Price")).setScale(3, BigDecimal.ROUND_HALF_UP);
					break;
			}
			// Example: type 1 with Price 2.5 and amount 10 gives 25.000; AddPrice 5 makes 30;
			// MinPrice 40 raises it to 40; MaxPrice 0 disables the ceiling. The floor is applied
			// before the ceiling, so a MaxPrice below MinPrice wins.
			money = money.add(dt.getNumeric("AddPrice"));
			if(money.compareTo(dt.getNumeric("MinPrice")) < 0) {
				money = dt.getNumeric("MinPrice");
			}
			//最高价大于0时才生效
			if(dt.getNumeric("MaxPrice").compareTo(BigDecimal.ZERO) > 0) {
				if(money.compareTo(dt.getNumeric("MaxPrice")) > 0) {
					money = dt.getNumeric("MaxPrice");
				}
			}
			
		}
		return money;
	}
	/**
	 * 预计费用单表体赋值
	 * @param ctx			上下文
	 * @param dtContract	合约单据
	 * @param dtTerm		条款单据
	 * @param dtOrder		条款单据明细
	 * @param dtInsert		预计费用单据
	 * @param computeNo		计算号
	 * @param bizDate		业务日期
	 * @param bizQty		业务量
	 * @param money			费用
	 * @param billno		关联单据号 
	 * @throws Throwable	
	 */
	private void InsertExpenseLine(DefaultContext ctx,DataTable dtContract,DataTable dtTerm,DataTable dtOrder,DataTable dtInsert,String computeNo,Date bizDate,BigDecimal bizQty,BigDecimal money,String billno ) throws Throwable {
		// Appends a new row filled from the current rows of the contract, term and bill tables, so
		// all three cursors must sit on the intended row when called.
		dtInsert.append();
		dtInsert.setLong("DispatchOrgId", dtContract.getLong("DispatchOrgId"));// 调度组织
		dtInsert.setLong("WarehouseCenterId", dtContract.getLong("WarehouseCenterId"));// 仓配中心
		dtInsert.setString("ComputeNo", computeNo);// 计算号
		dtInsert.setLong("CarrierId", dtContract.getLong("CarrierId"));// 承运商
		dtInsert.setLong("SettlementId", dtContract.getLong("SettlementId"));// 结算客户
		dtInsert.setLong("ExpenseId", dtTerm.getLong("ExpenseId"));// 费用类别
		dtInsert.setDateTime("BizDate", bizDate);// 业务日期
		dtInsert.setNumeric("BizQty", bizQty);// 业务量(重量)
		dtInsert.setNumeric("CalculationAmount", money);// 计算费用金额
		// AdjustAmount starts equal to the computed amount.
		dtInsert.setNumeric("AdjustAmount", money);// 调整费用金额
		// GenMethod 1 with Status 100 is exactly what the daily delete in calculateByDate removes,
		// so these rows are replaced on each rerun until approved.
		dtInsert.setInt("GenMethod", 1);// 生成方式 系统计算
		dtInsert.setString("SourceType", "O");// 来源类型
		dtInsert.setInt("Status", 100);// 单据状态
		dtInsert.setLong("BillOID", dtOrder.getLong("OID"));// 计算依据单据OID
		dtInsert.setString("BillNo", billno);// 计算依据单据号

		dtInsert.setLong("ExpenseContractTermId", dtTerm.getLong("OID"));// 费用合约条款
		dtInsert.setString("ExpenseContractTermName", dtTerm.getString("Name"));// 费用合约条款名称
		dtInsert.setLong("ExpenseContractId", dtContract.getLong("OID"));// 费用合约
		dtInsert.setString("ExpenseContractName", dtContract.getString("Name"));// 费用合约名称

	}

	// True when the bill's line for this term is already approved or entered by hand; such lines
	// are kept as they are.
	private boolean isCalced(Hashtable<String, ArrayList<String>> hsOID_ExpenseID, DataTable calcdata, DataTable dtterm) {
		// A bill with no entry in the table returns false.
		ArrayList<String> calced = hsOID_ExpenseID.get(TypeConvertor.toString(calcdata.getLong("OID")));
		return calced != null && calced.contains(TypeConvertor.toString(dtterm.getLong("ExpenseId")));
	}

	/**
	 * 账单日期是否在合约生效日期内
	 * @param calcdata			计算数据集合
	 * @param dtcontract		费用合约
	 * @param orderdatefield	发运日期
	 * @return	true-条件成立
	 */
	private boolean checkBillinDate(DataTable calcdata, DataTable dtcontract,String orderdatefield) {
		// Compares yyyy-MM-dd strings, which sort like dates for four-digit years. Times are
		// ignored and both contract ends are inclusive, so a bill dated on the ExpireDate day
		// still counts.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String billDay = sdf.format(calcdata.getDateTime(orderdatefield));
		if (billDay.compareTo(sdf.format(dtcontract.getDateTime("EffectiveDate"))) >= 0
				&& billDay.compareTo(sdf.format(dtcontract.getDateTime("ExpireDate"))) <= 0) {
			return true;
		}
		return false;
	}
	/**
	 * 得到JSONArray
	 */
	private JSONArray getJSONArray(String str) {
		// A null or empty string returns null instead of parsing, and getParaInfo turns that into
		// "-1".
		JSONArray ja = null;
		if (str != null && !str.equalsIgnoreCase("")) {
			ja = new JSONArray(str);
		}
		return ja;
	}
	/**
	 * 根据自定义代码返回自定单价
	 * @param packagepath	类
	 * @param ctx			上下文
	 * @param dt		账单明细
	 * @return
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws InstantiationException
	 */
	private BigDecimal getCustomPrice(String packagepath, DefaultContext ctx, DataTable dt)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {
		try {
			// Loads the class by full name, creates it through its no-argument constructor, and
			// calls getChargePrice(DefaultContext, DataTable) declared on that class.
			// getDeclaredMethod ignores inherited methods, and setAccessible lets a non-public
			// method be called. The current bill row is passed as the DataTable, and the result is
			// converted with TypeConvertor.toBigDecimal.
			Class<?> targetClass = Class.forName(packagepath);// 加载指定的类
			Object LRP_GetChargePrice = targetClass.newInstance();
			Class[] cArg = new Class[2];
			cArg[0] = DefaultContext.class;
			cArg[1] = DataTable.class;
			// 根据方法名和参数类型获取方法
			Method getchargeprice = targetClass.getDeclaredMethod("getChargePrice", cArg);
			getchargeprice.setAccessible(true);
			BigDecimal price = TypeConvertor.toBigDecimal(getchargeprice.invoke(LRP_GetChargePrice, ctx, dt));
			return price;
		} catch (ClassNotFoundException e) {
			// A missing class, a missing method or a security error becomes a user-facing message.
			// Instantiation, access and invocation errors propagate as declared.
			throw new CustomUserException(1,new StringBuilder().append("未找到自定义类:").append(packagepath).append(",请确认").toString());
		} catch (NoSuchMethodException e) {
			throw new CustomUserException(1, "未实现方法:getChargePrice(),请确认");
		} catch (SecurityException e) {
			throw new CustomUserException(1,"自定义取值错误,请确认");
		}
	}

}

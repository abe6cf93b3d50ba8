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
 * Service entry point run through IExtService.doCmd; holds no fields, so all state is passed
 * between the private methods as arguments.
 */
public class LRP_O_CalculateIncome implements IExtService {

	/**
	 * Expects six arguments: four selection strings (warehouse centres, dispatch orgs, owners,
	 * customers) and then the start and end dates. It returns 1 after every day in the range has
	 * been processed.
	 */
	@Override
    public Object doCmd(DefaultContext ctx, ArrayList<Object> args) throws Throwable {	
		
		
		// Any other count ends the call at once with a localised user error, before any database
		// work.
		if(args.size()!=6)
		{
			String errormsg = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0041", "计算其他收入时，获取参数不足。");
			throw new CustomUserException(1,errormsg);
		}
		// Both positions must hold java.util.Date values; anything else fails the cast with a
		// ClassCastException.
		Date startDate = (Date) args.get(4);
		Date endDate = (Date) args.get(5);
		//0表示全选，其他ID是选择的多选涂层返回的JSONArray
		String orgOIDs = "-1";
		// The string "0" selects every id of that kind through the helper class. Otherwise the
		// argument is a JSON array of objects carrying "oid", flattened by getParaInfo into a
		// comma list that starts with -1.
		if(TypeConvertor.toString(args.get(0)).equals("0"))
		{
			orgOIDs=LRP_T_CalculateIncome.getAllOIDByItem(ctx, "lrp_warehousecenter");
		}else{	
			orgOIDs = getParaInfo(getJSONArray(TypeConvertor.toString(args.get(0))),"oid");			
		}
		String dispatchorgOIDs = "-1";
		if(TypeConvertor.toString(args.get(1)).equals("0"))
		{
			dispatchorgOIDs=LRP_T_CalculateIncome.getAllOIDByItem(ctx, "lrp_dispatchorg");
		}else{	
			dispatchorgOIDs = getParaInfo(getJSONArray(TypeConvertor.toString(args.get(1))),"oid");
		}
		String ownerOIDs = "-1";
		if(TypeConvertor.toString(args.get(2)).equals("0"))
		{
			ownerOIDs=LRP_T_CalculateIncome.getAllOIDByItem(ctx, "lrp_owner");
		}else{	
			ownerOIDs = getParaInfo(getJSONArray(TypeConvertor.toString(args.get(2))),"oid");
		}
		String customerOIDs = "-1";
		if(TypeConvertor.toString(args.get(3)).equals("0"))
		{
			customerOIDs=LRP_T_CalculateIncome.getAllOIDByItem(ctx, "BK_Customer");
		}else{	
			customerOIDs = getParaInfo(getJSONArray(TypeConvertor.toString(args.get(3))),"oid");
		}
		// The last clause keeps contracts whose EffectiveDate to ExpireDate period overlaps the
		// requested range at all. A contract ending before the start or starting after the end is
		// excluded.
		String contractSql = new StringBuilder()
				.append("select * from LRP_O_IncomeContract_H  where Status = 200 and (WarehouseCenterId in (")
				.append(orgOIDs).append(") or DispatchOrgId in(").append(dispatchorgOIDs)
				.append(")) and (OwnerId in (").append(ownerOIDs).append(") or SettlementId in (")
				.append(customerOIDs).append(")) and not (ExpireDate < ? or EffectiveDate > ?) ").toString();
		
		DataTable dtContract = ctx.getDBManager().execPrepareQuery(contractSql, new Object[]{startDate,endDate});	
		
		System.out.println(new StringBuilder().append("***获取合约").append(dtContract.size()).toString());
		// Without at least one approved contract in scope the run stops with a user error, so no
		// deletion happens for any date.
		if(dtContract.size()<1)
		{
			String errormsg = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0038", "未找到该条件下的合约，请确认！");
			throw new CustomUserException(1,errormsg);
		}
		

		Date orderDate = startDate;
		// Runs once per calendar day with the end date included. Each pass calls calculateByDate,
		// which saves and commits its own work.
		while(orderDate.compareTo(endDate)<=0){
			System.out.println(new StringBuilder().append("***计算日期").append(orderDate).toString());
			calculateByDate(ctx, dtContract, orderDate, orgOIDs, dispatchorgOIDs, ownerOIDs, customerOIDs);
			
			// Cuts the time of day by formatting to yyyy-MM-dd and parsing back, then adds exactly
			// 86,400,000 ms. A start at 10:30 therefore moves to midnight of the next day, and
			// then one day per pass.
			SimpleDateFormat sdf =   new SimpleDateFormat( "yyyy-MM-dd" );
			String s = sdf.format(  orderDate );
			orderDate = sdf.parse(s);
			 orderDate = new Date(orderDate.getTime()+86400000L);
		}
		
		return 1;
	}
	
	/**
	 * Builds an SQL IN list by appending each object's long value for fieldkey to "-1". For
	 * example [{"oid":5},{"oid":7}] gives "-1,5,7". A null array yields just "-1", so the IN
	 * clause is never empty.
	 */
	private String getParaInfo(JSONArray jsa,String fieldkey)
	{
		String strRtn="-1";
		if(jsa!=null){			
			for (int i = 0; i < jsa.length(); i++) 
			{
				JSONObject jso = jsa.getJSONObject(i);
				strRtn = new StringBuilder().append(strRtn).append(",").append(new Long(jso.getLong(fieldkey)).toString()).toString();
			}		
			return strRtn;
		}else{  //全部
			return strRtn;
		}
	}
	
	/**
	 * Processes one business day. It clears regenerable lines, loads the lines to keep, then for
	 * each contract and term queries source data and appends income rows. Rows are written through
	 * SaveData on a child context, and ctx is committed after each contract.
	 */
	private void calculateByDate(DefaultContext ctx,DataTable dtContract,Date orderdate,String orgoids,String dispatchorgoids,String owneroids,String customeroids)throws Throwable{
				SimpleDateFormat sdf =   new SimpleDateFormat( "yyyy-MM-dd" );
				String s = sdf.format(  orderdate );
				orderdate = sdf.parse(s);
				// The day window is [orderdate, nextDate), used as a half-open range in every
				// source query.
				Date nextDate = new Date(orderdate.getTime()+86400000L);
				Date date = new Date();
				DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");		
				// Timestamp to the second taken once per call, so every line generated for this
				// day shares the same ComputeNo.
				String computeNo = format.format(date);
	
				String deleteSql = new StringBuilder()
						.append("delete from LRP_IncomeLine where GenMethod = 1 and Status < 200  and SourceType = 'O' and ((WarehouseCenterId in (")
						.append(orgoids).append(") and OwnerId in (").append(owneroids).append("))")
						.append(" or (WarehouseCenterId in (").append(orgoids).append(") and SettlementId in (").append(customeroids).append("))")
						.append(" or (DispatchOrgId in (").append(dispatchorgoids).append(") and OwnerId in (").append(owneroids).append("))")
						.append(" or (DispatchOrgId in (").append(dispatchorgoids).append(") and SettlementId in (").append(customeroids).append("))")
						.append(") and BizDate = ?")
						.toString();
				// Removes lines this service itself wrote (GenMethod 1, SourceType 'O') that are
				// still below status 200, for any org/party pairing in scope on this BizDate. This
				// lets a rerun replace them instead of doubling them.
				ctx.getDBManager().execPrepareUpdate(deleteSql, new Object[]{orderdate});
				
				String incomeSql = new StringBuilder()
						.append("select BillOID, IncomeId from LRP_IncomeLine where (GenMethod = 2 or Status = 200)  and SourceType = 'O' and ((WarehouseCenterId in (")
						.append(orgoids).append(") and OwnerId in (").append(owneroids).append("))")
						.append(" or (WarehouseCenterId in (").append(orgoids).append(") and SettlementId in (").append(customeroids).append("))")
						.append(" or (DispatchOrgId in (").append(dispatchorgoids).append(") and OwnerId in (").append(owneroids).append("))")
						.append(" or (DispatchOrgId in (").append(dispatchorgoids).append(") and SettlementId in (").append(customeroids).append("))")
						.append(") and BizDate = ?")
						.toString();
				// Lines added by hand (GenMethod 2) or already at status 200 survive the delete.
				// They are read here so their bill and charge item pairs are skipped when
				// calculating.
				DataTable dtExistIncome = ctx.getDBManager().execPrepareQuery(incomeSql, new Object[]{orderdate});
				// Maps BillOID text to the list of IncomeId texts already covered. Duplicate pairs
				// are simply added again to the list.
				Hashtable<String, ArrayList<String>> hsOID_IncomeID = new Hashtable<String, ArrayList<String>>();
				dtExistIncome.beforeFirst();
				while(dtExistIncome.next()){
					if(hsOID_IncomeID.containsKey(dtExistIncome.getLong("BillOID").toString())){
						hsOID_IncomeID.get(dtExistIncome.getLong("BillOID").toString()).add(dtExistIncome.getLong("IncomeId").toString());
					}else{
						ArrayList<String> al = new ArrayList<String>();
						al.add(dtExistIncome.getLong("IncomeId").toString());
						hsOID_IncomeID.put(dtExistIncome.getLong("BillOID").toString(), al);
					}
				}
				
				// A new document over the LRP_IncomeLine data object is created for the whole day.
				// Every contract and term appends to the same dtIncomeLine table.
				DefaultContext newctx = new DefaultContext(ctx);
				MetaDataObject mo = newctx.getVE().getMetaFactory().getDataObject("LRP_IncomeLine");
				Document doc = DocumentUtil.newDocument(mo);	
				doc.setNew();
				DataTable dtIncomeLine = doc.get("LRP_IncomeLine");
				
				dtContract.beforeFirst();
				while (dtContract.next()) // 遍历合约
				{
					System.out.println(new StringBuilder().append("***遍历合约").append(dtContract.getString("no"))
							.append("-").append(dtContract.getLong("oid")).toString());
					long curOwnerId = dtContract.getLong("OwnerId");
					long curSettlementId = dtContract.getLong("SettlementId");
					long curOrgId = dtContract.getLong("WarehouseCenterId");
					long curDispatchOrgId = dtContract.getLong("DispatchOrgId");
					
					
					// Loads the approved terms linked to this contract through its contract lines.
					// A term that is not at status 200 is dropped by the join condition.
					DataTable dtTerm = ctx.getDBManager().execPrepareQuery(
							"select T.* from LRP_O_IncomeContract_L L join LRP_O_IncomeTerm_H T on L.TermId = T.OID and T.Status = 200 where L.SOID = ? ",
							new Object[]{dtContract.getLong("OID")});
					List<String> listTerm = new ArrayList<String>();
					Map<String,DataTable> mapTerm = new HashMap<String,DataTable>();
					Map<String,String> mapTableKey = new HashMap<String,String>();
					Map<String,DataTable> mapAttrLine = new HashMap<String,DataTable>();  //按条款保存属性列表
					dtTerm.beforeFirst();
					while (dtTerm.next()) // 遍历条款
					{
						// Only the first term per IncomeId is used within a contract, in the order
						// the query returns them, so one charge item is never priced twice for the
						// same contract.
						if(listTerm.contains(dtTerm.getLong("IncomeId").toString()))
						{
							continue;
						}
						listTerm.add(dtTerm.getLong("IncomeId").toString());
						
						System.out.println(new StringBuilder().append("***遍历条款").append(dtTerm.getString("no"))
								.append("-").append(dtTerm.getLong("oid")).toString());
						String dataobjectkey = dtTerm.getString("DataObjectKey");
						//获取表名key对应表，以及判断是否在筛选条件中使用
						mapTableKey.clear();
						// Field settings read below are "table.column" strings. mapTableKey is
						// cleared per term and maps column name to table key, so two fields with
						// the same column name share one entry and the later table wins.
						IMetaFactory metaFactory = ctx.getVE().getMetaFactory();	
						MetaDataObject dataObject = null;						
						dataObject = metaFactory.getDataObject(dataobjectkey);
						
						
						String tablekey = "",filter="";

						String OrgIdField = dtTerm.getString("WarehouseIdField");
						// A missing field becomes the always-false " 1=2 ", so every OR branch
						// that needs that dimension drops out instead of matching all rows.
						String OrgIdfilter = " 1=2 ";
						if(OrgIdField!=null&&!OrgIdField.isEmpty())
						{
								tablekey = getTableKeyByFieldname(OrgIdField);
								mapTableKey.put(OrgIdField.split("\\.")[1], tablekey);
								OrgIdfilter = new StringBuilder().append(OrgIdField).append("=").append(curOrgId).toString();
						}
						
						
						
						String dispatchOrgIdField = dtTerm.getString("DispatchOrgIdField");
						String DispatchOrgIdfilter = " 1=2 ";
						if(dispatchOrgIdField!=null&&!dispatchOrgIdField.isEmpty())
						{
								tablekey = getTableKeyByFieldname(dispatchOrgIdField);
								mapTableKey.put(dispatchOrgIdField.split("\\.")[1], tablekey);
								DispatchOrgIdfilter = new StringBuilder().append(dispatchOrgIdField).append("=").append(curDispatchOrgId).toString();
						}

						
						
						
						String OwnerIdField = dtTerm.getString("OwnerIdField");
						String OwnerIdfilter = " 1=2 ";
						if(OwnerIdField!=null&&!OwnerIdField.isEmpty())
						{
								tablekey = getTableKeyByFieldname(OwnerIdField);
								mapTableKey.put(OwnerIdField.split("\\.")[1], tablekey);
								OwnerIdfilter = new StringBuilder().append(OwnerIdField).append("=").append(curOwnerId).toString();
						}
						
						

						String settleIdfield = dtTerm.getString("SettlementIdField");
						String Settlefilter = " 1=2 ";
						if(settleIdfield!=null&&!settleIdfield.isEmpty())
						{
								tablekey = getTableKeyByFieldname(settleIdfield);
								mapTableKey.put(settleIdfield.split("\\.")[1], tablekey);
								Settlefilter = new StringBuilder().append(settleIdfield).append("=").append(curSettlementId).toString();
						}
						
						// Matches source rows in either organisation and for either party. For
						// example, with only WarehouseIdField and OwnerIdField set, this becomes "
						// and ((W.x=5 and W.y=9) or (W.x=5 and 1=2) or ( 1=2 and W.y=9) or ( 1=2
						// and 1=2))". Only the first branch can be true.
						filter = new StringBuilder()
								.append(" and ((").append(OrgIdfilter).append(" and ").append(OwnerIdfilter)
								.append(") or (").append(OrgIdfilter).append(" and ").append(Settlefilter)
								.append(") or (").append(DispatchOrgIdfilter).append(" and ").append(OwnerIdfilter)
								.append(") or (").append(DispatchOrgIdfilter).append(" and ").append(Settlefilter)
								.append("))").toString();
						
						
						
						
						// OrderDateField, QtyField and NoField are required, and each must contain
						// a dot, since split("\\.")[1] is taken without a check.
						String OrderDateField =dtTerm.getString("OrderDateField");
						tablekey = getTableKeyByFieldname(OrderDateField);
						mapTableKey.put(OrderDateField.split("\\.")[1], tablekey);

						String qtyfieldtablekey = "";
						String QtyField = dtTerm.getString("QtyField");
						tablekey = getTableKeyByFieldname(QtyField);
						qtyfieldtablekey = tablekey;
						mapTableKey.put(QtyField.split("\\.")[1], tablekey);
						String NoField = dtTerm.getString("NoField");
						tablekey = getTableKeyByFieldname(NoField);
						mapTableKey.put(NoField.split("\\.")[1], tablekey);
						int amounttpye = dtTerm.getInt("amounttype"); // 10=业务量无单价  20=业务量*单价   30=金额字段
						String amountField = "";
						String amountfieldtablekey = "";
						String customclass = "";
						// For priced terms a pricefield or amountfield column wins. When it is
						// empty, the customprice or customamount class name is used instead, and
						// amountfieldtablekey stays empty.
						if(amounttpye == 20)
						{
							amountField = dtTerm.getString("pricefield");
							if(amountField!=null&&!amountField.isEmpty()){
								tablekey = getTableKeyByFieldname(amountField);
								amountfieldtablekey = tablekey;
								mapTableKey.put(amountField.split("\\.")[1], tablekey);
							}else{
								customclass = dtTerm.getString("customprice");
							}
						}
						if(amounttpye == 30)
						{
							amountField = dtTerm.getString("amountfield");
							if(amountField!=null&&!amountField.isEmpty()){
								tablekey = getTableKeyByFieldname(amountField);
								amountfieldtablekey = tablekey;
								mapTableKey.put(amountField.split("\\.")[1], tablekey);
							}else{
								customclass = dtTerm.getString("customamount");
							}
						}
						
						
						
						// The quantity and price or amount must come from the same table, because
						// each source row is priced from its own columns. A custom class, or
						// amount type 10, skips this check.
						if(!qtyfieldtablekey.isEmpty()&&!amountfieldtablekey.isEmpty()&&!qtyfieldtablekey.equalsIgnoreCase(amountfieldtablekey))
						{
							throw new CustomUserException(1,"业务量字段，单价或金额字段须在同一张表，请确认");
						}						
						
						String conds = "";
						String conditionSql = dtTerm.getString("ConditionSql");
						// A term's free SQL condition is appended verbatim behind "and" into both
						// source queries.
						if(conditionSql!=null&&!conditionSql.trim().isEmpty())
						{
							conds = new StringBuilder().append(" and ").append(conditionSql).toString();
						}
						
						DataTable dtTermLine;
						// Charge bands (in SEQUENCE order) and summary attributes are cached by
						// term OID for the rest of this contract, avoiding repeat queries if the
						// same term OID comes up again.
						if(mapTerm.containsKey(dtTerm.getLong("OID").toString()))
						{
							dtTermLine = mapTerm.get(dtTerm.getLong("OID").toString());
						}else{
							dtTermLine = ctx.getDBManager().execPrepareQuery(
									"select * from LRP_O_IncomeTermCharge_L where SOID = ? order by SEQUENCE ",
									new Object[]{dtTerm.getLong("OID")});
							mapTerm.put(dtTerm.getLong("OID").toString(), dtTermLine);
						}
						
						//获取当前条款的属性列表
						 DataTable dtTermAttrLine;
						 if(mapAttrLine.containsKey(dtTerm.getLong("OID").toString()))
						{
							dtTermAttrLine = mapAttrLine.get(dtTerm.getLong("OID").toString());
						}else{
							dtTermAttrLine = ctx.getDBManager().execPrepareQuery(
									"select * from LRP_O_IncomeTermSum_L where soid=?",
									new Object[]{dtTerm.getLong("OID")});
							mapAttrLine.put(dtTerm.getLong("OID").toString(), dtTermAttrLine);
						}
						 
						
						//获取需要计算的数据集
						DataTable dtCalcData = getCalcData(ctx,dataObject,OrderDateField.split("\\.")[1],orderdate,nextDate,conds,filter,mapTableKey);
						System.out.println(new StringBuilder().append("***获取需要计算的数据集").append(dtCalcData.size()).toString());
						//获取分摊的数据集
						DataTable dtCalcSumData = null;
						Map<String, BigDecimal> mapSumAttri = new HashMap<String,BigDecimal>();
						int isApportion = dtTerm.getInt("NeedSummaryApportion");
						// With NeedSummaryApportion = 1 the day's rows are also summed per
						// attribute group. getQtyByAttri then turns that into a map from filter
						// expression to group total. Otherwise the map stays empty.
						if(isApportion == 1)
						{
							dtCalcSumData = getCalcSumData(ctx,dataObject,OrderDateField.split("\\.")[1],QtyField.split("\\.")[1],orderdate,nextDate,conds,filter,mapTableKey,dtTermAttrLine);
						}
						
						//数据和属性分组后集合
						
						if(dtCalcSumData!=null){
						mapSumAttri = getQtyByAttri(dtCalcSumData,dtTermAttrLine);
						}
						System.out.println("***开始计算**");
						// Amount type 10 uses the tiered band overload. Types 20 and 30 use the
						// price overload, which gets either a column name or a custom class name.
						if(amounttpye == 10){
							calcIncome(ctx, dtCalcData, dtTermLine, QtyField.split("\\.")[1], dtContract, dtTerm,
									computeNo, orderdate, dtIncomeLine, NoField.split("\\.")[1], OrderDateField.split("\\.")[1],  mapSumAttri,hsOID_IncomeID);
						}else{
							String priceamount = "";
							// A column name has no dot, while a custom class name is told apart by
							// containing one. The overload relies on that to choose
							// getCustomPrice.
							if(amountField!=null&&!amountField.isEmpty()){
								priceamount = amountField.split("\\.")[1];
							}else{
								priceamount = customclass;
							}
							calcIncome(ctx, dtCalcData, amounttpye,priceamount, QtyField.split("\\.")[1], dtContract, dtTerm,
									computeNo, orderdate, dtIncomeLine, NoField.split("\\.")[1], OrderDateField.split("\\.")[1], mapSumAttri,hsOID_IncomeID);
						}
					}
					// Only saves when rows exist. The table is the one shared across all contracts
					// of this day, and each save is followed by a commit of ctx.
					if(dtIncomeLine.size()>0){
					SaveData save = new SaveData(mo, null, doc);
					save.save(newctx);
					System.out.println("***保存**");
					ctx.commit();
					}
				}
				
			
	}
	
	
	
	
	
	/**
	 * Turns each grouped sum row into a key of the form "T.a=='x',T.b=='y'", built from the term's
	 * ObjectAttribute list, mapped to that row's "qty" total. Rows whose attribute values render
	 * identically overwrite each other.
	 */
	private Map<String, BigDecimal> getQtyByAttri(DataTable dtcalcsumdata,
			DataTable dttermattrline) throws Throwable {
		Map<String, BigDecimal> mapQty = new HashMap<String,BigDecimal>();
		dtcalcsumdata.beforeFirst();
		while(dtcalcsumdata.next()){
			String strKey="";
			dttermattrline.beforeFirst();
			while(dttermattrline.next()){
				String objAttri = dttermattrline.getString("ObjectAttribute");
				String fedKey = objAttri.split("\\.")[1];
				// Values pass through TypeConvertor.toString and are wrapped in single quotes. The
				// key is later used unchanged as a DataTable filter string.
				strKey = new StringBuilder().append(strKey).append(",").append(TypeConvertor.toString(objAttri))
						.append("=='").append(TypeConvertor.toString(dtcalcsumdata.getObject(fedKey))).append("'").toString();	
			}
			// Drops the leading comma. getCalcSumData returns null when there are no attribute
			// lines, so this method is never reached with an empty key.
			mapQty.put(strKey.substring(1), dtcalcsumdata.getNumeric("qty"));
		}
		return mapQty;
	}

	/**
	 * Returns the text before the first dot, for example "LRP_Order" from "LRP_Order.Qty". A
	 * string without a dot is returned whole.
	 */
	private String getTableKeyByFieldname(String filedname){
		return filedname.split("\\.")[0];
	}
	
	/**
	 * Builds and runs the day's detail query over the data object's first table. Other tables
	 * named in httablekey are left-joined by source.OID = table.SOID. It returns every source
	 * column plus those joined columns, restricted to Status >= 200, the term conditions, the
	 * party filter and the half-open date window.
	 */
	private DataTable getCalcData(DefaultContext ctx, MetaDataObject dataobject, String orderdatefield, Date orderdate,
			Date nextdate, String conds, String filter,Map<String,String> httablekey)
			throws Throwable {
		String joinstring = "";
		String selectfield = "";

		//获取第一个key
		String strSourceTablekey = dataobject.getTableCollection().get(0).getKey();
		String sqlsrc = "";
		// Source type 1 wraps the table's statement as a subquery aliased by its key, and type 0
		// uses the key as a table name. Any other type aborts with a user error.
		if(dataobject.getTableCollection().get(0).getSourceType() == 1)
		{
			sqlsrc = new StringBuilder().append(" (").append(dataobject.getTableCollection().get(0).getStatement().getContent()).append(") as ").append(strSourceTablekey).toString();
		}else if(dataobject.getTableCollection().get(0).getSourceType() == 0)
		{
			sqlsrc = strSourceTablekey;
		}else{
			throw new CustomUserException(1, "未知数据表类型");
		}
		
		//过滤条件的表
		
		
		
		Iterator<String> itr = httablekey.keySet().iterator();
		// Each joined table is added once, checked by searching the join text. HashMap order
		// decides the order of joins and extra select columns.
		while(itr.hasNext()){
			String key = itr.next();
			String value = httablekey.get(key);
			if(!strSourceTablekey.equalsIgnoreCase(value))
			{
				if(!joinstring.contains(new StringBuilder().append(" left join ").append(value).append(" on ").toString()))
				{
					joinstring = new StringBuilder().append(joinstring).append(" left join ").append(value).append(" on ").append(strSourceTablekey).append(".OID=").append(value).append(".SOID").toString();
				}
				selectfield = new StringBuilder().append(selectfield).append(",").append(value).append(".").append(key).toString();
			}
			// The bare order date column is prefixed with its mapped table, for example Qty's
			// table, so the date condition is unambiguous once joins exist.
			if(orderdatefield.equalsIgnoreCase(key))
			{
				orderdatefield = new StringBuilder().append(value).append(".").append(orderdatefield).toString();
			}
		}
			 
		 // Rows must be at status 200 or more and fall inside [orderdate, nextdate); the two dates
		 // are bound as parameters.
		 String sql = new StringBuilder()
		 .append("select ").append(strSourceTablekey).append(".*").append(selectfield).append(" from  ").append(sqlsrc).append(joinstring)
		 .append(" where ").append(strSourceTablekey).append(".Status >= 200").append(conds).append(filter)
		 .append(" and ").append(orderdatefield).append(" >= ? and ").append(orderdatefield).append(" < ? ")
		 .toString(); 
		 
		DataTable dtSourceData = ctx.getDBManager().execPrepareQuery(sql,
					new Object[] { orderdate, nextdate });					
		return dtSourceData;
	}

	
	/**
	 * Same FROM, joins and WHERE as getCalcData, but it selects only the term's attribute columns
	 * plus sum of the quantity column as "qty", grouped by those attributes. Each result row is
	 * one apportioning group for the day.
	 */
	private DataTable getCalcSumData(DefaultContext ctx, MetaDataObject dataobject, String orderdatefield, String qtyfield, Date orderdate,
			Date nextdate, String conds, String filter,Map<String,String> httablekey, DataTable dttermattrline)
			throws Throwable {
		String joinstring = "";
		String selectfield = "";
		
	
		//获取第一个key
		String strSourceTablekey = dataobject.getTableCollection().get(0).getKey();
		String sqlsrc = "";
		if(dataobject.getTableCollection().get(0).getSourceType() == 1)
		{
			sqlsrc = new StringBuilder().append(" (").append(dataobject.getTableCollection().get(0).getStatement().getContent()).append(") as ").append(strSourceTablekey).toString();
		}else if(dataobject.getTableCollection().get(0).getSourceType() == 0)
		{
			sqlsrc = strSourceTablekey;
		}else{
			throw new CustomUserException(1, "未知数据表类型");
		}
		
		Iterator<String> itr = httablekey.keySet().iterator();
		while(itr.hasNext()){
			String key = itr.next();
			String value = httablekey.get(key);
			if(!strSourceTablekey.equalsIgnoreCase(value))
			{
				
				if(!joinstring.contains(new StringBuilder().append(" left join ").append(value).append(" on ").toString()))
				{
					joinstring = new StringBuilder().append(joinstring).append(" left join ").append(value).append(" on ").append(strSourceTablekey).append(".OID=").append(value).append(".SOID").toString();
				}
			}
			// Adds the sum only when the quantity column is among the mapped keys, which it is,
			// since calculateByDate always maps QtyField.
			if(key.equalsIgnoreCase(qtyfield)){
				selectfield = new StringBuilder().append(selectfield).append(",").append("sum(").append(value).append(".").append(key).append(") as qty").toString();
			}
			if(orderdatefield.equalsIgnoreCase(key))
			{
				orderdatefield = new StringBuilder().append(value).append(".").append(orderdatefield).toString();
			}
		}
			 
			
			DataTable dtSourceData = null;
			
			String strSelectField = "";
			dttermattrline.beforeFirst();
				while(dttermattrline.next()){
					strSelectField = new StringBuilder().append(strSelectField).append(",").append(dttermattrline.getString("ObjectAttribute")).toString();
			}
			// With no attribute lines nothing is queried and null is returned, so the caller
			// leaves the group map empty.
			if(!strSelectField.equalsIgnoreCase("")){
			 dtSourceData = ctx.getDBManager().execPrepareQuery(
					 new StringBuilder()
					 .append("Select ").append(strSelectField.substring(1)).append(selectfield).append(" from ").append(sqlsrc).append(joinstring)
					 .append(" where ").append(strSourceTablekey).append(".Status >= 200").append(conds).append(filter)
					 .append(" and ").append(orderdatefield).append(" >= ? and ").append(orderdatefield).append(" < ?  Group By ").append(strSelectField.substring(1)).toString(), 
							new Object[] { orderdate, nextdate });					
			}
		return dtSourceData;
	}
	
	//按条款收费明细的区间计算
	private void calcIncome(DefaultContext ctx, DataTable calcdata, DataTable termline, String qtyfield,
			DataTable dtcontract, DataTable dtterm, String computeno, Date orderdate, DataTable dtincomeline,
			String nofield, String orderdatefield,Map<String, BigDecimal> mapsumattri,Hashtable<String, ArrayList<String>> hsOID_IncomeID) throws Throwable {
		// Band pricing for amount type 10. Without apportioning, each row is priced on its own
		// quantity by the first band in SEQUENCE order that contains it. With apportioning, the
		// band and fee come from the group total and are then split by quantity or by row count.
		int isApportion = dtterm.getInt("NeedSummaryApportion");
		String ApportionType = dtterm.getString("ApportionType");
		if(isApportion == 0){
			calcdata.beforeFirst();
		while (calcdata.next()) {
			String billoid = TypeConvertor.toString(calcdata.getLong("OID"));
			String termoid = TypeConvertor.toString(dtterm.getLong("IncomeId"));
			boolean iscalced = false;
			// Skips rows whose BillOID already has a kept line for this term's IncomeId, so kept
			// lines are not duplicated.
			if(hsOID_IncomeID.containsKey(billoid)){
				if(hsOID_IncomeID.get(billoid).contains(termoid))
				{
					iscalced = true;
				}
			}
			if(!iscalced){
			if (checkBillinDate(calcdata, dtcontract, orderdatefield)) {
				termline.beforeFirst();
				// Stops at the first matching band. A quantity outside every band produces no
				// line.
				while (termline.next()) {
					BigDecimal amount = calcdata.getNumeric(qtyfield);
					// A null quantity logs the bill and tries the next band, so the row logs once
					// per band and yields no line.
					if(amount == null){
						System.out.println(new StringBuilder().append("**计算数据OID:").append(calcdata.getLong("OID")).append("业务量为null").toString());
						continue;
					}
					if (checkAmountIn(ctx, amount, termline))// 判断区间
					{
						BigDecimal money = getMoney(ctx,termline.getLong("OID"), amount);
						String billNo = calcdata.getString(nofield);
						InsertIncomeLine(ctx, dtcontract, dtterm, calcdata, dtincomeline, computeno,
								orderdate, amount, money,billNo);

						break;
					}
				}

			}
		  }
		}
			
		}else{
			// "qty" apportioning compares ApportionType case-insensitively. Any other value falls
			// to the per-row-count split below.
			if(ApportionType.equalsIgnoreCase("qty")){
				Iterator<String> itr = mapsumattri.keySet().iterator();
				while(itr.hasNext()){
					String filterString = itr.next();
					BigDecimal qty = mapsumattri.get(filterString);
					
					// Narrows calcdata to the rows of one attribute group. The filter stays set
					// for the next group's setFilter to replace.
					calcdata.setFilter(filterString);
					calcdata.filter();
					calcdata.beforeFirst();
				while (calcdata.next()) {
					if (isCalced(hsOID_IncomeID, calcdata, dtterm)) {
						continue;
					}
					if (checkBillinDate(calcdata, dtcontract, orderdatefield)) {
						termline.beforeFirst();
						while (termline.next()) {
							BigDecimal amount = calcdata.getNumeric(qtyfield);
							if(amount == null){
								System.out.println(new StringBuilder().append("**计算数据OID:").append(calcdata.getLong("OID")).append("业务量为null").toString());
								continue;
							}
							if (checkAmountIn(ctx, qty, termline))// 判断区间
							{
								// The group fee is shared by quantity. For example, a group total
								// of 10 with getMoney(10) = 50 and a row quantity of 4 gives 50 ×
								// 4 / 10 = 20.000000. A zero group total yields zero.
								BigDecimal money = qty.signum() == 0 ? BigDecimal.ZERO : getMoney(ctx,termline.getLong("OID"), qty).multiply(amount).divide(qty, 6, BigDecimal.ROUND_HALF_UP);
								String billNo = calcdata.getString(nofield);
								InsertIncomeLine(ctx, dtcontract, dtterm, calcdata, dtincomeline, computeno,
										orderdate, amount, money,billNo);
								break;
							}
						}
					}
				}
			}
			}else{
				
				Iterator<String> itr = mapsumattri.keySet().iterator();
					while(itr.hasNext()){
					String filterString = itr.next();
					BigDecimal qty = mapsumattri.get(filterString);
					
					calcdata.setFilter(filterString);
					calcdata.filter();
					
					// Counts every row in the group, including those skipped as already
					// calculated, so each share is the group fee divided by that count.
					BigDecimal billcount = new BigDecimal(calcdata.size());
				
					calcdata.beforeFirst();
					while (calcdata.next()) {
						if (isCalced(hsOID_IncomeID, calcdata, dtterm)) {
							continue;
						}
						if (checkBillinDate(calcdata, dtcontract, orderdatefield)) {
							termline.beforeFirst();
							while (termline.next()) {
								BigDecimal amount = calcdata.getNumeric(qtyfield);
								if(amount == null){
									System.out.println(new StringBuilder().append("**计算数据OID:").append(calcdata.getLong("OID")).append("业务量为null").toString());
									continue;
								}
								if (checkAmountIn(ctx, qty, termline))// 判断区间
								{
									// For example, a group fee of 50 over 3 rows gives 16.666667
									// per row, rounded half up to six decimals.
									BigDecimal money = getMoney(ctx,termline.getLong("OID"), qty).divide(billcount, 6, BigDecimal.ROUND_HALF_UP) ;
									String billNo = calcdata.getString(nofield);
									InsertIncomeLine(ctx, dtcontract, dtterm, calcdata, dtincomeline, computeno,
											orderdate, amount, money,billNo);
									break;
								}
							}
						}
					}
				}
			}
		}
		
	}
	
	private void calcIncome(DefaultContext ctx, DataTable calcdata, int amounttype,String priceamountfield, String qtyfield,
			DataTable dtcontract, DataTable dtterm, String computeno, Date orderdate, DataTable dtincomeline,
			String nofield, String orderdatefield,Map<String, BigDecimal> mapsumattri,Hashtable<String, ArrayList<String>> hsOID_IncomeID) throws Throwable {
		// Pricing for amount types 20 (quantity × price) and 30 (amount taken directly).
		// priceamountfield is either a column of the source row or a custom class name returning
		// the value. Apportioning divides by the group quantity or by the group row count.
		int isApportion = dtterm.getInt("NeedSummaryApportion");
		String ApportionType = dtterm.getString("ApportionType");
		if(isApportion == 0){
			calcdata.beforeFirst();
			while (calcdata.next()) {
				//判断当前业务量是否已计算过此条款
				String billoid = TypeConvertor.toString(calcdata.getLong("OID"));
				String termoid = TypeConvertor.toString(dtterm.getLong("IncomeId"));
				boolean iscalced = false;
				if(hsOID_IncomeID.containsKey(billoid)){
					if(hsOID_IncomeID.get(billoid).contains(termoid))
					{
						iscalced = true;
					}
				}
				
				if(!iscalced){
				if (checkBillinDate(calcdata, dtcontract, orderdatefield)) {
					BigDecimal amount = calcdata.getNumeric(qtyfield);
					BigDecimal priceamount = BigDecimal.ZERO;
					// A dotted value is treated as a class name and invoked per row through
					// reflection. Otherwise the column is read directly.
					if(priceamountfield.contains("."))
					{
						priceamount = getCustomPrice(priceamountfield,ctx,calcdata);
					}else{
						priceamount = calcdata.getNumeric(priceamountfield);
					}
					if(amount == null){
						System.out.println(new StringBuilder().append("**计算数据OID:").append(calcdata.getLong("OID")).append("业务量为null").toString());
						continue;
					}
					BigDecimal money = BigDecimal.ZERO;
					// For example, quantity 4 and price 2.5 give 10.0 with type 20, while with
					// type 30 the amount column value becomes the fee.
					if(amounttype == 20)
					{
						money = amount.multiply(priceamount);
					}
					if(amounttype == 30)
					{
						money = priceamount;
					}
					String billNo = calcdata.getString(nofield);
					InsertIncomeLine(ctx, dtcontract, dtterm, calcdata, dtincomeline, computeno,
							orderdate, amount, money,billNo);
				}
			}

		}

			
		}else{
			if(ApportionType.equalsIgnoreCase("qty")){
				Iterator<String> itr = mapsumattri.keySet().iterator();
				while(itr.hasNext()){
					String filterString = itr.next();
					BigDecimal qty = mapsumattri.get(filterString);
					
					calcdata.setFilter(filterString);
					calcdata.filter();
					calcdata.beforeFirst();
				while (calcdata.next()) {
					if (isCalced(hsOID_IncomeID, calcdata, dtterm)) {
						continue;
					}
					if (checkBillinDate(calcdata, dtcontract, orderdatefield)) {
						BigDecimal amount = calcdata.getNumeric(qtyfield);
						BigDecimal priceamount = BigDecimal.ZERO;
						if(priceamountfield.contains("."))
						{
							priceamount = getCustomPrice(priceamountfield,ctx,calcdata);
						}else{
							priceamount = calcdata.getNumeric(priceamountfield);
						}
						BigDecimal money = BigDecimal.ZERO;
						if(amounttype == 20)
						{
							// With type 20 a row's own charge is divided by the group total. For
							// example, quantity 4, price 2.5 and group total 10 give 1.000000.
							// Type 30 divides the row's amount by the group total the same way.
							money = qty.signum() == 0 ? BigDecimal.ZERO : amount.multiply(priceamount).divide(qty, 6, BigDecimal.ROUND_HALF_UP);
						}
						if(amounttype == 30)
						{
							money = qty.signum() == 0 ? BigDecimal.ZERO : priceamount.divide(qty, 6, BigDecimal.ROUND_HALF_UP);
						}
						String billNo = calcdata.getString(nofield);
						InsertIncomeLine(ctx, dtcontract, dtterm, calcdata, dtincomeline, computeno,
								orderdate, amount, money,billNo);
					}
				}
				}
			}else{
				
				Iterator<String> itr = mapsumattri.keySet().iterator();
					while(itr.hasNext()){
					String filterString = itr.next();
					
					calcdata.setFilter(filterString);
					calcdata.filter();
					
					BigDecimal billcount = new BigDecimal(calcdata.size());
					
					calcdata.beforeFirst();
					while (calcdata.next()) {
						if (isCalced(hsOID_IncomeID, calcdata, dtterm)) {
							continue;
						}
						if (checkBillinDate(calcdata, dtcontract, orderdatefield)) {
								BigDecimal amount = calcdata.getNumeric(qtyfield);
								BigDecimal priceamount = BigDecimal.ZERO;
								if(priceamountfield.contains("."))
								{
									priceamount = getCustomPrice(priceamountfield,ctx,calcdata);
								}else{
									priceamount = calcdata.getNumeric(priceamountfield);
								}
								BigDecimal money = BigDecimal.ZERO;
								if(amounttype == 20)
								{
									// Splits each row's own charge by the number of rows in its
									// group. For example, 10.0 over 4 rows gives 2.500000.
									money = amount.multiply(priceamount).divide(billcount, 6, BigDecimal.ROUND_HALF_UP);
								}
								if(amounttype == 30)
								{
									money = priceamount.divide(billcount, 6, BigDecimal.ROUND_HALF_UP);
								}
								
								String billNo = calcdata.getString(nofield);
								InsertIncomeLine(ctx, dtcontract, dtterm, calcdata, dtincomeline, computeno,
										orderdate, amount, money,billNo);
							
						}
					}
				}
			}
		}
		
	}
	
	private boolean checkAmountIn(DefaultContext ctx, BigDecimal amount, DataTable dtline) throws Throwable {
		try {
			// Both bounds are inclusive, so a quantity equal to LowerNumber or UpperNumber falls
			// inside the band.
			if (amount.compareTo(dtline.getNumeric("LowerNumber")) == -1
					|| amount.compareTo(dtline.getNumeric("UpperNumber")) == 1) {
				return false;
			}
			return true;
		} catch(Exception e) {
			// Any exception, such as a null bound or quantity passed to compareTo, is rethrown as
			// a user error naming the quantity, the band range and the band OID.
			String errormsg1 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0004", "数量:");
			String errormsg2 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0005", "区间:");
			throw new CustomUserException(1,	new StringBuilder().append(errormsg1).append(amount).append(" ")
					.append(errormsg2).append(dtline.getNumeric("LowerNumber")).append("-")
					.append(dtline.getNumeric("UpperNumber")).append("-OID=").append(dtline.getLong("OID")).toString());
		}
	}

	/**
	 * Re-reads the band by OID and checks that the quantity lies inside it. It returns zero if no
	 * row matches, and otherwise the priced fee after adding AddPrice and clamping it to MinPrice
	 * and MaxPrice.
	 */
	private BigDecimal getMoney(DefaultContext ctx,Long termlineoid, BigDecimal amount) throws Throwable {
		BigDecimal money = BigDecimal.ZERO;
		DataTable dt = ctx.getDBManager().execPrepareQuery(
				"select * from LRP_O_IncomeTermCharge_L where OID = ? and LowerNumber <= ? and UpperNumber >= ? order by SEQUENCE ",
				new Object[]{termlineoid,amount,amount});
		if(dt.first())
		{
			int priceType = dt.getInt("PriceType");
			// Type 1 is quantity × price, type 2 a flat price, and type 3 prices only the part
			// above LowerNumber. Both products are rounded half up to three decimals, and any
			// other type leaves the fee at zero.
			switch (priceType)
			{
				case 1:
					money = dt.getNumeric("Price").multiply(amount).setScale(3, BigDecimal.ROUND_HALF_UP);
					break;
				case 2:
					money = dt.getNumeric("Price");
					break;
				case 3:
					money = amount.subtract(dt.getNumeric("LowerNumber")).multiply(dt.getNumeric("Price")).setScale(3, BigDecimal.ROUND_HALF_UP);
					break;
			}
			// For example, type 3 with lower 100, price 0.5 and quantity 180 gives 40.000. Adding
			// AddPrice 5 gives 45.000, and MinPrice 50 lifts it to 50. MaxPrice caps the fee only
			// when it is above zero.
			money = money.add(dt.getNumeric("AddPrice"));
			if (money.compareTo(dt.getNumeric("MinPrice"))<0)
				money = dt.getNumeric("MinPrice");
			if (dt.getNumeric("MaxPrice").compareTo(BigDecimal.ZERO) > 0 && money.compareTo(dt.getNumeric("MaxPrice"))>0)
				money = dt.getNumeric("MaxPrice");
		}		
	
		return money;
	}

	/**
	 * Appends one row to the day's income table, copying the contract's organisation and party ids
	 * and names, the term's ids and name, the source bill's OID and number, and the quantity and
	 * fee.
	 */
	private void InsertIncomeLine(DefaultContext ctx, DataTable dtContract, DataTable dtTerm, DataTable dtOrder,
			DataTable dtInsert, String computeNo, Date bizDate, BigDecimal bizQty, BigDecimal money,String billno) throws Throwable {
		dtInsert.append();
		dtInsert.setLong("DispatchOrgId", dtContract.getLong("DispatchOrgId"));
		dtInsert.setLong("WarehouseCenterId", dtContract.getLong("WarehouseCenterId"));
		dtInsert.setString("ComputeNo", computeNo);
		dtInsert.setLong("OwnerId", dtContract.getLong("OwnerId"));
		dtInsert.setLong("SettlementId", dtContract.getLong("SettlementId"));
		dtInsert.setLong("IncomeId", dtTerm.getLong("IncomeId"));
		dtInsert.setDateTime("BizDate", bizDate);
		dtInsert.setNumeric("BizQty", bizQty);
		dtInsert.setNumeric("CalculationAmount", money);
		dtInsert.setNumeric("AdjustAmount", money);
		// GenMethod 1, SourceType "O" and Status 100 are exactly what the delete in
		// calculateByDate matches, so these lines are replaced on the next run for the same day.
		dtInsert.setInt("GenMethod", 1);
		dtInsert.setString("SourceType", "O");
		dtInsert.setInt("Status", 100);
		dtInsert.setLong("BillOID", dtOrder.getLong("OID"));
		dtInsert.setString("BillNo", billno);
		dtInsert.setLong("IncomeContractTermId", dtTerm.getLong("OID"));
		dtInsert.setString("IncomeContractTermName", dtTerm.getString("Name"));
		dtInsert.setLong("IncomeContractId", dtContract.getLong("OID"));
		dtInsert.setString("IncomeContractName", dtContract.getString("Name"));
	}

	// True when the bill's line for this term is already approved or entered by hand; such lines
	// are kept as they are.
	private boolean isCalced(Hashtable<String, ArrayList<String>> hsOID_IncomeID, DataTable calcdata, DataTable dtterm) {
		// Looks up by the row's OID text and the term's IncomeId text, matching the string keys
		// built from the kept lines.
		ArrayList<String> calced = hsOID_IncomeID.get(TypeConvertor.toString(calcdata.getLong("OID")));
		return calced != null && calced.contains(TypeConvertor.toString(dtterm.getLong("IncomeId")));
	}

	private boolean checkBillinDate(DataTable calcdata, DataTable dtcontract, String orderdatefield) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Compares yyyy-MM-dd strings, which sort in date order, so the time of day is ignored and
		// both contract bounds are inclusive.
		String billDay = sdf.format(calcdata.getDateTime(orderdatefield));
		if (billDay.compareTo(sdf.format(dtcontract.getDateTime("EffectiveDate"))) >= 0
				&& billDay.compareTo(sdf.format(dtcontract.getDateTime("ExpireDate"))) <= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 把字符串转换出数组
	 */
	private JSONArray getJSONArray(String str) {
		// Returns null for a null or empty string; getParaInfo then falls back to "-1".
		JSONArray ja = null;
		if (str != null && !str.equalsIgnoreCase(""))
			ja = new JSONArray(str);
		return ja;
	}
	
	/**
	 * 功能：根据自定义类来获取单价
	 * @param packagepath	自定义方法包对象的路径
	 * @param ctx 当前上下文
	 * @return 返回自定义单价
	 * @throws InvocationTargetException 
	 * @throws IllegalArgumentException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 */
	public BigDecimal getCustomPrice(String packagepath, DefaultContext ctx,DataTable dt) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {
		try {
			// Loads the class by its full name and creates an instance through its no-argument
			// constructor on every call.
			Class<?> clazz = Class.forName(packagepath);
            Object LRP_GetChargePrice = clazz.newInstance() ;
            Class<?>[] cArg = new Class[2];
            cArg[0] = DefaultContext.class;
            cArg[1] = DataTable.class;
            // getDeclaredMethod finds only a getChargePrice(DefaultContext, DataTable) declared on
            // that exact class, not an inherited one. setAccessible allows it to be private.
            Method getchargeprice = clazz.getDeclaredMethod("getChargePrice",cArg);
            getchargeprice.setAccessible(true);
            // Whatever the method returns is converted with TypeConvertor.toBigDecimal. Exceptions
            // thrown inside it arrive wrapped in InvocationTargetException and are not caught
            // here.
            BigDecimal price = TypeConvertor.toBigDecimal(getchargeprice.invoke(LRP_GetChargePrice,ctx,dt));
            return price;
		} catch (ClassNotFoundException e) {
			throw new CustomUserException(1,new StringBuilder().append("未找到自定义类:").append(packagepath).append(",请确认").toString());
		}catch(NoSuchMethodException e){
			throw new CustomUserException(1,"未实现方法:getChargePrice(),请确认");
		}catch (SecurityException e) {
			throw new CustomUserException(1,"自定义取值错误,请确认");
		}
	}
}

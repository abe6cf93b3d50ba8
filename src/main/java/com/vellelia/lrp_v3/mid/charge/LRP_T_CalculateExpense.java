/*
 * Computes carrier expense lines for transport dispatch orders and saves them as LRP_ExpenseLine
 * rows. doCmd checks the six arguments and that the chosen date field exists on the dispatch
 * header, then computes either for one dispatch number or for every dispatch in a date range
 * filtered by organization and carrier lists. Both paths delete earlier calculated, unconfirmed
 * lines, collect expense IDs already present so they are skipped, and find active contracts.
 * calculateChargeById then walks each contract's terms, matchTerm picks the first fitting term
 * line, calculateCharge derives a quantity, getMoney prices it against a tier table, and
 * InsertExpenseLine appends a row. Rows gather in one new document that is saved once per order or
 * per day.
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

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 计算承运商费用 
 */

public class LRP_T_CalculateExpense implements IExtService{
	/**
	 * Argument layout as read here: index 0 dispatch number, 1 organization JSON array or "0", 2
	 * carrier JSON array or "0", 3 start date, 4 end date, 5 name of the header date field.
	 * Returns 1 when it completes; failures are raised as CustomUserException.
	 */
	public Object doCmd(DefaultContext ctx, ArrayList<Object> args) throws Throwable {
		if (args.size() != 6) {
			
		 	   String errormsg = MultilingualUtil.getLocaleString(ctx,"ErrorMessage", "Error0042"	,"计算承运商费用时，获取参数不足。");
		 	   throw new CustomUserException(1, errormsg);	
		}
		
		String dateField = TypeConvertor.toString(args.get(5));
		
		//检查业务日期字段在调度单中是否存在 
		
		LoadData ld = new LoadData("LRP_TransportDispatch",-1);
		// Loading the dispatch form with OID -1 serves only to reach the header table's metadata,
		// so the date field name is checked before calculateByNo reads it and calculateByDate
		// places it in SQL.
		Document doc = ld.load(ctx, null);
		DataTable dtDispatchH = doc.get("LRP_TransportDispatch_H");
		
		if (dtDispatchH.getMetaData().constains(dateField) == false) {
		 	   String errormsg1 = MultilingualUtil.getLocaleString(ctx,"ErrorMessage", "Error0043"	,"计算失败：业务日期字段'");
		 	   String errormsg2 = MultilingualUtil.getLocaleString(ctx,"ErrorMessage", "Error0044"	,"'在调度单头中不存在。");
		 	   throw new CustomUserException(1, errormsg1 + dateField +errormsg2);
		}
		
		String no = TypeConvertor.toString(args.get(0));
		// An empty dispatch number selects the range path, which reads arguments 1 to 5 instead.
		if (no.length() > 0) {
			System.out.println("***按单号计算***");
			//按单号计算
			calculateByNo(ctx,no,dateField);
		} else {
			//按日期计算
			System.out.println("***按日期计算***");
			calculateByCondition(ctx,args);
		}
		
		return 1;
	}
	
	/**
	 * Computes and saves expense lines for the single dispatch order with the given number; the
	 * contract must cover the order's day, its dispatch organization and its carrier.
	 */
	public void calculateByNo(DefaultContext ctx,String no,String dateField) throws Throwable {
		String sql = "select * from LRP_TransportDispatch_H where no = ?";
		DataTable dt = ctx.getDBManager().execPrepareQuery(sql, new Object[]{no});
		if (!dt.first()) {
		 	   String errormsg = MultilingualUtil.getLocaleString(ctx,"ErrorMessage", "Error0002"	,"计算失败：找不到指定的调度单，单号：");
		 	   throw new CustomUserException(1, errormsg + no);
		}

		Date date = new Date();     
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss"); 
		// The yyyyMMddHHmmss pattern gives a 14-digit batch number stamped on every line created
		// in this run.
		String computeNo = format.format(date);     
		Long oid = dt.getLong("OID");
		Date dispatchDate = dt.getDateTime(dateField);
		//注意，要忽略具体时间，只保留日期
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String s = sdf.format(dispatchDate); 		
		// Formatting and reparsing drops the time of day, so an order at 15:30 on a contract's
		// expiry day still passes ExpireDate >= ? when ExpireDate is stored at midnight; the same
		// midnight value becomes BizDate on the inserted lines.
		dispatchDate = sdf.parse(s);
		
		//删除当前调度单下，未执行（小于200）未确认（小于200），手工录入和计算的费用
		String deleteSql = "delete from LRP_ExpenseLine where GenMethod = 1 and Status < 200 and SourceType = 'T' and BillOID = ? ";
		// Only lines with GenMethod 1 and Status below 200 are removed, which are exactly the
		// values InsertExpenseLine writes, so a rerun replaces its own earlier output and leaves
		// other lines in place.
		ctx.getDBManager().execPrepareUpdate(deleteSql, new Object[]{oid});
		//获取当前调度单下计算得到和手工录入的费用（已经确认）
		String expenseSql = "select ExpenseId from LRP_ExpenseLine where (GenMethod = 2 or Status = 200) and SourceType = 'T' and BillOID = ? ";
		DataTable dtExistExpense = ctx.getDBManager().execPrepareQuery(expenseSql, new Object[]{oid});
		ArrayList<String> al =  new ArrayList<String>();
		dtExistExpense.beforeFirst();
		while (dtExistExpense.next()) {
			// IDs are kept as strings; calculateChargeById skips any term whose ExpenseId is
			// listed here and adds each ExpenseId it charges, so one expense item is charged at
			// most once per order per run.
			al.add(dtExistExpense.getLong("ExpenseId").toString());	
		}
		//获取当前调度单下有效的承运商费用合约
		String contractSql = "select * from LRP_T_ExpenseContract_H where DispatchOrgId = ?  and CarrierId = ? and EffectiveDate <= ? and ExpireDate >= ? and Status = 200";
		DataTable dtContract = ctx.getDBManager().execPrepareQuery(contractSql, new Object[]{dt.getLong("DispatchOrgId"),dt.getLong("CarrierId"),dispatchDate, dispatchDate});
		
		// The delete above has already been issued in this context when this error is thrown.
		if (dtContract.size() < 1) {
		 	   String errormsg = MultilingualUtil.getLocaleString(ctx,"ErrorMessage", "Error0001"	,"未找到该条件下的合约，请确认！");
		 	   throw new CustomUserException(1, errormsg);
		}
		
		DefaultContext newctx = new DefaultContext(ctx);
		MetaDataObject mo = newctx.getVE().getMetaFactory().getDataObject("LRP_ExpenseLine");
		Document doc = DocumentUtil.newDocument(mo);
		DataTable dtExpenseLine = doc.get("LRP_ExpenseLine");//插入费用明细
		// The cache maps a term OID to its term lines, so a term shared by several contracts is
		// queried once per run.
		Hashtable<String,DataTable> hs = new  Hashtable<String,DataTable>();	
		//设置缓存明细，防止多次重复查找
		dtContract.beforeFirst();
		//合约循环  
		while(dtContract.next()) {
			DataTable dtTerm = ctx.getDBManager().execPrepareQuery("select T.* from LRP_T_ExpenseContract_L L join LRP_T_ExpenseTerm_H T on L.TermId = T.OID and T.Status = 200 where L.SOID = ? ",new Object[]{dtContract.getLong("OID")});//过滤出有效且费用未过期的条件
			calculateChargeById(ctx,dtContract,dtTerm,al,dt,hs,computeNo,dispatchDate,dtExpenseLine);
		}
		
		// The document is saved only when at least one line was appended.
		if(dtExpenseLine.size() > 0){
			SaveData save = new SaveData(mo, null, doc);
			save.save(newctx);
		}
	}
	
	/**
	 * For each term of one contract, skips terms whose expense item is already charged or whose
	 * filter rejects the order, then tries the term lines in SEQUENCE order and charges only the
	 * first line that matchTerm accepts. A catch-all line placed first would therefore shadow
	 * every more specific line after it.
	 */
	private void calculateChargeById(DefaultContext ctx,
			DataTable dtContract, DataTable dtTerm, ArrayList<String> al,
			DataTable dt, Hashtable<String, DataTable> hs, String computeNo,
			Date dispatchDate, DataTable dtExpenseLine) throws Throwable {
		//条件循环
		dtTerm.beforeFirst();
		while(dtTerm.next()) {
			//检查是否已经有手动录入或导入的数据，有则忽略
			if (al.contains(dtTerm.getLong("ExpenseId").toString())) {
				continue;
			}
			//检查附加过滤条件(过滤条件为true才更新)
			String filter = dtTerm.getString("FilterCondition");
			if(filter != null && filter.length() >0 ){
				// The filter text is pasted into the WHERE clause in parentheses; the term applies
				// only if the query still returns this order's header row.
				DataTable dtExist = ctx.getDBManager().execPrepareQuery("select OID from LRP_TransportDispatch_H where OID = ? and (" + filter + ")", new Object[]{dt.getLong("OID")});
				if(!dtExist.first()){
					continue;
				}
			}
			//获取条件的所有明细
			DataTable dtTermLine;
			// Term lines are cached under the term OID string; in calculateByDate the cache lives
			// for a whole day's run across all orders.
			if (hs.containsKey(dtTerm.getLong("OID").toString())) {
				dtTermLine = hs.get(dtTerm.getLong("OID").toString());
			} else {
				dtTermLine = ctx.getDBManager().execPrepareQuery("select * from LRP_T_ExpenseTerm_L where SOID = ? order by SEQUENCE ",new Object[]{dtTerm.getLong("OID")});//根据条件找出所有明细
				hs.put(dtTerm.getLong("OID").toString(), dtTermLine);
			}
			
			System.out.println("***termline:"+dtTermLine.size());
			
			//明细循环
			dtTermLine.beforeFirst();
			while (dtTermLine.next()) 
			{ // 循环条件明细
				//匹配调度单的起止省、市、区及车型与条件明细
				if(matchTerm(dtTermLine,dt))
				{//匹配条件，开始计算费用
					System.out.println("***匹配了条件，开始计算费用明细。");
					calculateCharge(ctx,dtContract,dtTerm,dtTermLine,dt,computeNo,dispatchDate,dtExpenseLine);
					// Recording the expense item here makes later terms with the same ExpenseId
					// skip this order.
					al.add(dtTerm.getLong("ExpenseId").toString());
					break;
				}
			}
		}
	}
	
	/**
	 * A term-line ID above zero is a constraint that must equal the order's value; zero or below
	 * is a wildcard. For example SendProvinceId 5 with every other ID 0 accepts any order starting
	 * in province 5, whatever its cities, districts or truck type.
	 */
	private boolean matchTerm(DataTable dtTermLine,DataTable dt) {
		if (dtTermLine.getLong("SendProvinceId") > 0 && dtTermLine.getLong("SendProvinceId").longValue() != dt.getLong("StartProvinceId").longValue()) {
			return false;
		}
		
		if (dtTermLine.getLong("DestProvinceId") > 0 && dtTermLine.getLong("DestProvinceId").longValue() != dt.getLong("EndProvinceId").longValue()) {
			return false;
		}
		
		if (dtTermLine.getLong("SendCityId") > 0 && dtTermLine.getLong("SendCityId").longValue() != dt.getLong("StartCityId").longValue()) {
			return false;
		}
		
		if (dtTermLine.getLong("DestCityId") > 0 && dtTermLine.getLong("DestCityId").longValue() != dt.getLong("EndCityId").longValue()) {
			return false;
		}
		
		if (dtTermLine.getLong("SendDistrictId") > 0 && dtTermLine.getLong("SendDistrictId").longValue() != dt.getLong("StartDistrictId").longValue()) {
			return false;
		}
		
		if (dtTermLine.getLong("DestDistrictId") > 0 && dtTermLine.getLong("DestDistrictId").longValue() != dt.getLong("EndDistrictId").longValue()) {
			return false;
		}
		
		if (dtTermLine.getLong("RequireTruckTypeId") > 0 && dtTermLine.getLong("RequireTruckTypeId").longValue() != dt.getLong("TruckTypeId").longValue()) {
			return false;
		}
		
		return true;
	}
	
	//计费明细Qty基于每个班次
	@SuppressWarnings("unused") 
	private void calculateCharge(DefaultContext ctx, DataTable dtContract, DataTable dtTerm,DataTable dtTermLine, DataTable dtDispatch,String computeNo,Date bizDate,DataTable dtExpenseLine  ) throws Throwable {
		// Derives the billing quantity for the term line from its chargeBase, prices it with
		// getMoney and appends one line. The six volume bases read material lines of the jobs
		// linked to the dispatch through LRP_TransportDJ_L; dockcount, headerfield and fixed are
		// handled separately. Another chargeBase, or a volume base with SumDivideType other than
		// head or line, appends nothing.
		String chargeBase = dtTermLine.getString("chargeBase");//计费基础
		String sumDivideType = dtTermLine.getString("SumDivideType");//统计与分摊方式
		   
	    // This entry test is case-sensitive, while the head branch below compares ignoring case.
	    if(chargeBase.equals("qty") || chargeBase.equals("cubage") || chargeBase.equals("weight") || chargeBase.equals("chargeton") || chargeBase.equals("tonkile") || chargeBase.equals("linefield")) 
	    {
	    	String lineField = dtTermLine.getString("FieldName");//字段
			// When the base is not linefield, the field becomes the literal 0, so the query still
			// reads sum(0) as a valid placeholder column.
			if(! chargeBase.equalsIgnoreCase("linefield") || (lineField == null || lineField.length() == 0)) {
				lineField = "0";//不需要取值
			}
			
			// head prices one total for the whole dispatch; line prices each job separately and
			// adds the amounts. If a fixed-price tier of 100 covers both 3 and 6, two jobs of 3
			// each give 100 with head but 200 with line.
			if(sumDivideType.equalsIgnoreCase("head"))
    		{//按单汇总
    			DataTable dtQty = ctx.getDBManager().execPrepareQuery("select sum(Qty) as Qty, sum(Weight) as Weight, sum(Cubage) as Cubage, sum(" + lineField  +") as lineField from LRP_TransportJobMat_L where SOID in (select TJId from LRP_TransportDJ_L where soid=?)", new Object[]{dtDispatch.getLong("OID")});
    			dtQty.first();
    			BigDecimal qty = BigDecimal.ZERO;
    			// A null Qty sum means no material rows; qty then stays zero and is still priced
    			// and inserted.
    			if (dtQty.getObject("qty") != null) {
	    			if(chargeBase.equalsIgnoreCase("qty")){
	    				qty = dtQty.getNumeric("Qty");
	    			} 
	    			
	    			if(chargeBase.equalsIgnoreCase("Cubage")){
	    				qty = dtQty.getNumeric("Cubage"); 
	    			} 
	    			
	    			if(chargeBase.equalsIgnoreCase("weight")){
	    				qty = dtQty.getNumeric("Weight");
	    			}
	    			
	    			if(chargeBase.equalsIgnoreCase("chargeton")){
	    				BigDecimal cubage = dtQty.getNumeric("Cubage"); 
	    				BigDecimal weight = dtQty.getNumeric("Weight");
	    				BigDecimal rate = dtTermLine.getNumeric("WeightCubageRatio"); 
	    				//计费吨 -取体积*系数与重量的较大值
	    				if(cubage.multiply(rate).compareTo(weight) > 0) {
	    					qty = cubage.multiply(rate);
	    				}else{
	    					qty = weight; 
	    				} 
	    			} 
	    			
	    			if (chargeBase.equalsIgnoreCase("tonkile")){
	    				//吨公里 -重量*条件开始点与结束点的里程 
	    				qty = dtQty.getNumeric("Weight").multiply(dtTermLine.getNumeric("Mileage")).setScale(6, BigDecimal.ROUND_HALF_UP); 
	    			}
	    			
	    			if (chargeBase.equalsIgnoreCase("linefield")) {
	    				qty = dtQty.getNumeric("lineField");
	    			}
    			}
    			
    			BigDecimal money = getMoney(ctx,dtTermLine.getLong("OID"),qty);//计算费用明细的里程金额
			      
				InsertExpenseLine(ctx, dtContract, dtTerm, dtTermLine,
						dtDispatch, dtExpenseLine, computeNo, bizDate, qty,
						money);
    		} else
    		if(sumDivideType.equalsIgnoreCase("line"))
    		{//按单明细 （按班次明细）
    			// Grouping by SOID yields one row per job, each priced separately in the loop
    			// below.
    			DataTable dtQty = ctx.getDBManager().execPrepareQuery("select SOID,sum(Qty) as Qty, sum(Weight) as Weight, sum(Cubage) as Cubage, sum(" + lineField  +") as lineField from LRP_TransportJobMat_L where SOID in (select TJId from LRP_TransportDJ_L where soid=?) group by SOID", new Object[]{dtDispatch.getLong("OID")});
    		 
       			dtQty.beforeFirst();
       			BigDecimal qty = BigDecimal.ZERO;
       			BigDecimal money = BigDecimal.ZERO;
    			// With no job rows both totals stay zero, and the line at the end of this branch
    			// is still inserted.
    			while(dtQty.next())
    			{//按班次统计
    				if(chargeBase.equals("qty"))
    				{	    					
    					BigDecimal qtyLine = dtQty.getNumeric("Qty");
    					money = money.add(getMoney(ctx,dtTermLine.getLong("OID"),qtyLine));//计算费用明细的金额				     
    					qty = qty.add(qtyLine);					     						    					
    				}else
					if(chargeBase.equals("cubage"))
    				{	    					
    					BigDecimal qtyLine = dtQty.getNumeric("Cubage");
    					money = money.add(getMoney(ctx,dtTermLine.getLong("OID"),qtyLine));//计算费用明细的金额				     
    					qty = qty.add(qtyLine);						    					 
    				}else
    				if(chargeBase.equals("weight"))
    				{	    					
    					BigDecimal qtyLine = dtQty.getNumeric("Weight");
    					money = money.add(getMoney(ctx,dtTermLine.getLong("OID"),qtyLine));//计算费用明细的金额				     
    					qty = qty.add(qtyLine);	    					
    				}else
    				if(chargeBase.equals("chargeton"))
    				{	 
    					BigDecimal cubage = dtQty.getNumeric("Cubage"); 
	    				BigDecimal weight = dtQty.getNumeric("Weight");
	    				BigDecimal rate = dtTermLine.getNumeric("WeightCubageRatio"); 
	    				BigDecimal qtyLine;
	    				//计费吨 -取体积*系数与重量的较大值
	    				if(cubage.multiply(rate).compareTo(weight) > 0) {
	    					qtyLine = cubage.multiply(rate);
	    				}else{
	    					qtyLine = weight; 
	    				}
	    				
	    				money = money.add(getMoney(ctx,dtTermLine.getLong("OID"),qtyLine));//计算费用明细的金额				     
    					qty = qty.add(qtyLine);  	
	    					
    				}else
    				if (chargeBase.equals("tonkile")) {
    					//吨公里 -重量*条件开始点与结束点的里程 
	    				BigDecimal qtyLine = dtQty.getNumeric("Weight").multiply(dtTermLine.getNumeric("Mileage")).setScale(6, BigDecimal.ROUND_HALF_UP);
	    				
	    				money = money.add(getMoney(ctx,dtTermLine.getLong("OID"),qtyLine));//计算费用明细的金额				     
    					qty = qty.add(qtyLine);  	
    					
    				}else
    				if (chargeBase.equals("linefield")) {
    					//取明细上指定字段的汇总值
	    				BigDecimal qtyLine = new BigDecimal(dtQty.getObject("lineField").toString());
	    				
	    				money = money.add(getMoney(ctx,dtTermLine.getLong("OID"),qtyLine));//计算费用明细的金额				     
    					qty = qty.add(qtyLine);  	
    					
    				}
    			}
    			
    			System.out.println("插入费用明细");
    			InsertExpenseLine(ctx, dtContract, dtTerm, dtTermLine,dtDispatch, dtExpenseLine, computeNo, bizDate, qty,money);			     						    					
    		}				
    	}
    		
    		if (chargeBase.equals("dockcount")) {
    			
    			// Grouping by receiver name and address makes each row one distinct stop; the
    			// quantity is the number of rows, not the counts inside them. Five jobs to three
    			// distinct receiver and address pairs give quantity 3.
    			DataTable dtdockcount = ctx.getDBManager().execPrepareQuery("select count(d.OID) as dockcount from LRP_TransportDJ_L d left join LRP_TransportJob_H h on d.TJId=h.OID where d.SOID=? group by RecvPartyName,RecvAddress", new Object[]{dtDispatch.getLong("OID")});
    			
     			BigDecimal amountmoney = BigDecimal.ZERO;//金额
    			BigDecimal amountqty = BigDecimal.ZERO;//数量
    			if (dtdockcount.first()) {
    				amountqty = new BigDecimal(dtdockcount.size());
    				amountmoney = getMoney(ctx,dtTermLine.getLong("OID"),amountqty);//计算费用明细的金额
    			}
    			
    			//插入费用明细
	     		InsertExpenseLine(ctx, dtContract, dtTerm, dtTermLine,dtDispatch, dtExpenseLine, computeNo, bizDate, amountqty,amountmoney);
    			
    		}
    		
    		if (chargeBase.equals("headerfield")) { //取头上的字段
    			String field = dtTermLine.getString("FieldName");
    			// FieldName names a header column that is selected as Qty for this order and
    			// converted through its string form.
    			DataTable dtQty = ctx.getDBManager().execPrepareQuery("select " + field + " as Qty from LRP_TransportDispatch_H where OID = ?", new Object[]{dtDispatch.getLong("OID")});
    			
    			BigDecimal money = BigDecimal.ZERO;//金额
    			BigDecimal qty = BigDecimal.ZERO;//数量
    			if (dtQty.first()) {
    				qty = new BigDecimal(dtQty.getObject("Qty").toString());
    				money = getMoney(ctx,dtTermLine.getLong("OID"),qty);//计算费用明细的金额
    			}
    			
    			//插入费用明细
	     		InsertExpenseLine(ctx, dtContract, dtTerm, dtTermLine,dtDispatch, dtExpenseLine, computeNo, bizDate, qty,money);	     		
    		}
    		
    		if (chargeBase.equals("fixed")) { //固定费用
    			// Fixed charges always price a quantity of 1, so a tier covering 1 must exist or
    			// the amount is zero.
    			BigDecimal qty = BigDecimal.ONE;//数量
    			//数量为1，计算固定费用
    			BigDecimal money = getMoney(ctx,dtTermLine.getLong("OID"),qty);//计算费用明细的金额
     			//插入费用明细
	     		InsertExpenseLine(ctx, dtContract, dtTerm, dtTermLine,dtDispatch, dtExpenseLine, computeNo, bizDate, qty,money);	 
    		}
	}
	
	/**
	 * Picks the first tier by SEQUENCE with LowerNumber <= qty < UpperNumber, so a qty equal to
	 * UpperNumber falls to the next tier. Without a tier the result is zero and no floor or cap
	 * applies. Worked case: tier 100 to 500, PriceType 3, Price 2, AddPrice 10, MinPrice 50,
	 * MaxPrice 0; qty 130 gives 30 times 2 = 60, plus 10 = 70, above 50 and uncapped, so 70; qty
	 * 105 gives 20, raised to 50.
	 */
	private BigDecimal getMoney(DefaultContext ctx,Long termLineOID,BigDecimal qty) throws Throwable {
		BigDecimal money = BigDecimal.ZERO;
		DataTable dt = ctx.getDBManager().execPrepareQuery("select * from LRP_TET_Charge_L where POID = ? and LowerNumber <= ? and UpperNumber > ? order by SEQUENCE ",new Object[]{termLineOID, qty, qty});//根据数量找出所在的价格阶梯
		if (dt.first()) {
		 	 // 根据阶梯获得对应的价格
		 	  int priceType = dt.getInt("PriceType");
		 	  switch (priceType) {
		 	  
					  case 1: //1-单位价
						  money = dt.getNumeric("Price").multiply(qty).setScale(3, BigDecimal.ROUND_HALF_UP);
						break;
					  case 2: //2-固定价
						  money = dt.getNumeric("Price");
	     		        break;
					  case 3: //3-为超数价
						  money = qty.subtract(dt.getNumeric("LowerNumber")).multiply(dt.getNumeric("Price")).setScale(3, BigDecimal.ROUND_HALF_UP);
						break;
					  // An unknown PriceType leaves the base amount zero, but AddPrice, MinPrice
					  // and MaxPrice below still apply.
					  default:
						break;
				  }			  
                 
				  money = money.add(dt.getNumeric("AddPrice"));
     			 
	     		  if(money.compareTo(dt.getNumeric("MinPrice")) < 0) {
	     			 //取计算费用和起价的大值
	     			  money = dt.getNumeric("MinPrice");
	     		  }
	     		  
	     		  // MaxPrice caps the amount only when positive; zero means no cap.
	     		  if(dt.getNumeric("MaxPrice").compareTo(BigDecimal.ZERO) > 0) {
					  if (money.compareTo(dt.getNumeric("MaxPrice")) > 0) {
						 //取上限和计算费用的之较小值 
						  money = dt.getNumeric("MaxPrice");
					  }
	     		  }
		}
		return money;
	}
	
	/**
	 * Appends one row to the shared expense-line table; nothing is saved here. AdjustAmount starts
	 * equal to the calculated amount, and GenMethod 1 with Status 100 makes the row eligible for
	 * the delete at the start of the next run.
	 */
	private void InsertExpenseLine(DefaultContext ctx,  DataTable dtContract, DataTable dtTerm,DataTable dtTermLine, DataTable dtDispatch,DataTable dtInsert,String computeNo,Date bizDate,BigDecimal bizQty,BigDecimal money) throws Throwable
	{
		dtInsert.append();
		dtInsert.setLong("DispatchOrgId", dtContract.getLong("DispatchOrgId"));//调度组织
		dtInsert.setLong("WarehouseCenterId", 0L);//仓储中心，没有组织商的过滤，默认空
		dtInsert.setString("ComputeNo", computeNo);//计算批次号
		dtInsert.setLong("CarrierId", dtContract.getLong("CarrierId"));//承运商
		dtInsert.setLong("SettlementId", dtContract.getLong("SettlementId"));//结算商
		dtInsert.setLong("ExpenseId", dtTerm.getLong("ExpenseId"));//费用项目
		dtInsert.setDateTime("BizDate", bizDate);//业务日期
		dtInsert.setNumeric("BizQty", bizQty);//业务数量
		dtInsert.setNumeric("CalculationAmount", money);//计算金额
		dtInsert.setNumeric("AdjustAmount", money);//调整金额
		dtInsert.setInt("GenMethod", 1);//获取方式-计算
		dtInsert.setString("SourceType", "T");//来源类别
		dtInsert.setInt("Status", 100);//状态
		dtInsert.setLong("BillOID", dtDispatch.getLong("OID"));//来源单据OID
		dtInsert.setString("BillNo", dtDispatch.getString("No"));//单据编号 
		dtInsert.setLong("ExpenseContractTermId", dtTerm.getLong("OID"));//费用条件
		dtInsert.setString("ExpenseContractTermName", dtTerm.getString("Name"));//费用条件名称
		dtInsert.setLong("TermLineId", dtTermLine.getLong("OID"));//费用条件明细OID
		dtInsert.setString("TermLineName", dtTermLine.getString("Name"));//费用条件明细名称
		dtInsert.setLong("ExpenseContractId", dtContract.getLong("OID"));//费用合约OID
		dtInsert.setString("ExpenseContractName", dtContract.getString("Name"));//费用合约名称
	}
	
	/**
	 * Builds comma-separated ID lists for organizations and carriers, finds active contracts
	 * overlapping the range, then runs calculateByDate once per day from start to end.
	 */
	private void calculateByCondition(DefaultContext ctx, ArrayList<Object> args) throws Throwable  {
		//获取开始日期
		Date startDate = (Date) args.get(3);
		//获取结束日期
		Date endDate = (Date) args.get(4);
		String orgOIDs = "-1";
		if (!TypeConvertor.toString(args.get(1)).equals("0")) {
			JSONArray orgs =  getJSONArray(TypeConvertor.toString(args.get(1)));
			for (int i = 0; i < orgs.length(); i++) {			
				JSONObject org = orgs.getJSONObject(i);
				// Each JSON object supplies its oid; [{"oid":7},{"oid":9}] gives "-1,7,9". The
				// leading -1 keeps the IN list non-empty when the array is empty.
				orgOIDs = orgOIDs + "," +  new Long(org.getLong("oid")).toString();
			}		
		} else {
			// An argument of exactly "0" takes the list built by getAllOIDByItem instead of a JSON
			// array.
			orgOIDs = LRP_T_CalculateIncome.getAllOIDByItem(ctx, "lrp_dispatchorg");
		}
		
		String CarrierOIDs = "-1";
		if (!TypeConvertor.toString(args.get(2)).equals("0")) {
			JSONArray owners =  getJSONArray(TypeConvertor.toString(args.get(2)));
			for (int i = 0; i < owners.length(); i++) {			
				JSONObject owner = owners.getJSONObject(i);			
				CarrierOIDs = CarrierOIDs + "," + new Long(owner.getLong("oid")).toString(); 
			}	
		} else {
			CarrierOIDs = LRP_T_CalculateIncome.getAllOIDByItem(ctx, "lrp_carrier");
		}
		//获取可能出现的合约
		String contractSql = "select * from LRP_T_ExpenseContract_H  where Status = 200 and DispatchOrgId in (" + orgOIDs + ") and CarrierId in (" + CarrierOIDs + ") and not (ExpireDate < ? or EffectiveDate > ?) ";
		DataTable dtContract = ctx.getDBManager().execPrepareQuery(contractSql, new Object[]{startDate,endDate});
		
		System.out.println("***contract:" + dtContract.size());
		if (dtContract.size() < 1) {
		 	   String errormsg = MultilingualUtil.getLocaleString(ctx,"ErrorMessage", "Error0001"	,"未找到该条件下的合约，请确认！");
		 	   throw new CustomUserException(1, errormsg);
		}
		String dateField = args.get(5).toString();
		Date dispatchDate = startDate;
		// The first pass uses startDate with its time of day; each later pass starts at a midnight
		// 86,400,000 ms after the previous day, so the end date is included when endDate lies at
		// or after that midnight.
		while (dispatchDate.compareTo(endDate) <= 0) {			
			calculateByDate(ctx,dtContract,dispatchDate,dateField,orgOIDs,CarrierOIDs);		
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String s = sdf.format(dispatchDate); 
			dispatchDate = sdf.parse(s);
			dispatchDate = new Date(dispatchDate.getTime() + 86400000);
		}
	}

	/**
	 * Processes one day: selects dispatch orders with Status 200 or more whose date field falls
	 * between dispatchDate and the next midnight, replaces this day's calculated lines for the
	 * listed organizations and carriers, and charges each order under every contract with matching
	 * organization and carrier. The day is saved and committed on its own, so earlier days stay
	 * committed if a later day fails.
	 */
	private void calculateByDate(DefaultContext ctx, DataTable dtContract,Date dispatchDate,String dateField,String orgOIDs,String CarrierOIDs) throws Throwable {
		Date d = dispatchDate;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String s = sdf.format(d); 
		d = sdf.parse(s);
		Date nextDate = new Date(d.getTime() + 86400000);
		
		DataTable dtDispatch = ctx.getDBManager().execPrepareQuery("select * from LRP_TransportDispatch_H where Status >= 200 and " + dateField + " >= ? and " + dateField + " < ? " ,new Object[]{dispatchDate,nextDate});
	    System.out.println("***dispatch:" + dtDispatch.size());

		Date date = new Date();     
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String computeNo = format.format(date);     
		
		String deleteSql = "delete from LRP_ExpenseLine where GenMethod = 1 and Status < 200  and SourceType = 'T' and DispatchOrgId in (" + orgOIDs + ") and CarrierId in (" + CarrierOIDs + ") and BizDate = ?";
		// BizDate must equal the value passed to InsertExpenseLine for this day, so only lines
		// written for the same day value are removed.
		ctx.getDBManager().execPrepareUpdate(deleteSql, new Object[]{dispatchDate});
		
		String expenseSql = "select BillOID, ExpenseId from LRP_ExpenseLine where (GenMethod = 2 or Status = 200)  and SourceType = 'T' and DispatchOrgId in (" + orgOIDs + ") and CarrierId in (" + CarrierOIDs + ") and BizDate = ?";
		DataTable dtExistExpense = ctx.getDBManager().execPrepareQuery(expenseSql, new Object[]{dispatchDate});
		// Maps each order's OID string to the expense IDs already present on it, so each order
		// gets its own skip list.
		Hashtable<String,ArrayList<String>> hsOID_ExpenseID = new Hashtable<String,ArrayList<String>>();
		dtExistExpense.beforeFirst();
		while (dtExistExpense.next()) {
			ArrayList<String> al;
			if (hsOID_ExpenseID.containsKey(dtExistExpense.getLong("BillOID").toString())){
				al  = hsOID_ExpenseID.get(dtExistExpense.getLong("BillOID").toString());
				al.add(dtExistExpense.getLong("ExpenseId").toString());
			} else {			
				al =  new ArrayList<String>();
				al.add(dtExistExpense.getLong("ExpenseId").toString());
				hsOID_ExpenseID.put(dtExistExpense.getLong("BillOID").toString(), al);
			}
		}
		
		DefaultContext newctx = new DefaultContext(ctx);
		MetaDataObject mo = newctx.getVE().getMetaFactory().getDataObject("LRP_ExpenseLine");
		Document doc = DocumentUtil.newDocument(mo);
		DataTable dtExpenseLine = doc.get("LRP_ExpenseLine");//插入费用明细
		Hashtable<String,DataTable> hsTermLine = new  Hashtable<String,DataTable>();	
		
		System.out.println("***startloopcontract");
		
		dtContract.beforeFirst();
		//合约循环  
		while(dtContract.next()) {
			//检查合约日期，不符合条件则跳过 
			if (dtContract.getDateTime("EffectiveDate").compareTo(dispatchDate) > 0 || dtContract.getDateTime("ExpireDate").compareTo(dispatchDate) < 0){
				continue;
			}
			
			DataTable dtTerm = ctx.getDBManager().execPrepareQuery("select T.* from LRP_T_ExpenseContract_L L join LRP_T_ExpenseTerm_H T on L.TermId = T.OID and T.Status = 200 where L.SOID = ? ",new Object[]{dtContract.getLong("OID")});//过滤出有效且费用未过期的条件
			System.out.println("***term:" + dtTerm.size());
			dtDispatch.beforeFirst();
			while (dtDispatch.next()) {
				if (dtContract.getLong("DispatchOrgId").compareTo(dtDispatch.getLong("DispatchOrgId")) == 0 && dtContract.getLong("CarrierId").compareTo(dtDispatch.getLong("CarrierId")) == 0) {
					//符合条件的才进入计算
					ArrayList<String> al;
		     		//取该调度单已经手录入或需要持续计算的费用项目
					if (hsOID_ExpenseID.containsKey(dtDispatch.getLong("OID").toString())) {
						al = hsOID_ExpenseID.get(dtDispatch.getLong("OID").toString());
		     		} else {
						al =  new ArrayList<String>();
						// Storing the new list means charges made under one contract are seen when
						// another contract for the same organization and carrier handles this
						// order.
						hsOID_ExpenseID.put(dtDispatch.getLong("OID").toString(), al);
					}
		     		
		     		//开始计算
		     		System.out.println("***开始匹配计算");
		     		calculateChargeById(ctx,dtContract,dtTerm,al,dtDispatch,hsTermLine,computeNo,dispatchDate,dtExpenseLine);
				}
			}
		}
		
		if(dtExpenseLine.size() > 0){
			SaveData save = new SaveData(mo, null, doc);
			save.save(newctx);
			// Commit happens only when lines were saved.
			ctx.commit();
		}
	}
	
	//json字符串转数组
	private JSONArray getJSONArray(String str){
		// Returns null for a null or empty string; any other text is parsed by org.json, which
		// throws if it is not a JSON array.
		JSONArray ja = null;
		if(str == null || str.equalsIgnoreCase("") == true){
			return ja;
		}
		ja = new JSONArray(str);
		return ja;
	}
}

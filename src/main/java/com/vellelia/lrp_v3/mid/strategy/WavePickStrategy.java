/*
 * Turns the detail rows of a pick document into picks against stock records. process stamps each
 * row with its source outbound notice number and reads the wave's allow-shortage flag. For each
 * row it then draws stock from one of three places: the location already set on the row, the first
 * of the material's ordered strategies whose match check passes, or a default query when the
 * material has no strategy. GetFieltQuantSql builds each stock query and refills the shared bind
 * list, and SetPickDetail claims stock, splitting the row across quants. A per-call map of
 * quantity claimed per quant stops rows from claiming the same stock twice. Shortages throw
 * CustomUserException or, when allowed, are logged and the row is deleted.
 */
package com.vellelia.lrp_v3.mid.strategy;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceProcess;
import com.vellelia.yigo.mid.util.MidI18NUtil;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Service step run with a DefaultContext whose document holds the header table LRP_WMTx_H and the
 * detail table LRP_WMTx_L. The class declares no fields, so all working state (caches, bind list,
 * shortage text) lives in locals of a single process call.
 */
public class WavePickStrategy implements IServiceProcess<DefaultContext> {

    /**
     * Rewrites the detail table in place: rows get Qty recomputed, may be split into several rows
     * by SetPickDetail or by the whole-pack/loose split, and may be deleted on shortage. After
     * each of these the loop index i is moved by the change in row count, so that the for-loop's
     * i++ lands on the first row not yet handled.
     */
    @Override
    public void process(DefaultContext context) throws Throwable {

    	Document doc = context.getDocument();

    	// Only row 0 of the header is read; it supplies WarehouseCenterId, NoticeNo (used as the
    	// wave number) and, inside GetFieltQuantSql, OwnerID.
    	DataTable dtHead = doc.get("LRP_WMTx_H");
        DataTable dtDetail = doc.get("LRP_WMTx_L");
        
        // Written as literal text into both the strategy query and every stock query, so one call
        // only ever looks at one warehouse center.
        Long warehouseCenterId = dtHead.getLong(0, "WarehouseCenterId");
        // Bind list shared by every stock query. GetFieltQuantSql clears it and refills it in
        // placeholder order, so each built SQL string must be executed before the next one is
        // built.
        List<Object> paras = new ArrayList<Object>();
        //为明细行写入来源出库通知单号
        for(int i =0;i<dtDetail.size();i++)
        {
        	System.out.println("===========================================================================");
        	// Follows the detail row's SRCOID to a wave material-sum line, then through Reflineoid
        	// to the outbound notice line and its header, to fetch the header's No. Only the first
        	// result row is used.
        	String NoSql = "select oh.No,ol.oid,oh.oid as hid from LRP_Wave_MaterialSum_L vl  join LRP_OutboundNotice_L ol on vl.Reflineoid = ol.oid"
        			+ " join LRP_OutboundNotice_H oh on ol.soid = oh.soid where vl.oid = ?";

        	DataTable dtNo = context.getDBManager().execPrepareQuery(NoSql,dtDetail.getLong(i, "SRCOID"));
        	// With no match, SrcRefOrderNo keeps whatever value the row already had.
        	if(dtNo.size()>0)

        	{
        		dtDetail.setString(i, "SrcRefOrderNo", TypeConvertor.toString(dtNo.getString(0, "No")));
        		System.out.println(TypeConvertor.toString(dtNo.getString(0, "No")));;
        	}
        }
        
        // The shortage list is kept on the parent context when one exists, otherwise on this
        // context. It is created only when absent, so entries already placed there by earlier
        // calls sharing that context are kept and added to.
        DefaultContext ct = context;
        if(context.getParentContext()!=null)
        {
        	ct = context.getParentContext();
        }
        ct.ensureParas();
        if(ct.getPara("LackMessage")==null)
        {
        	ct.getParas().put("LackMessage", new ArrayList<String>());
        }
        // Unchecked cast: if "LackMessage" already holds something other than an ArrayList, this
        // line throws ClassCastException.
        ArrayList<String> lackMessageList = (ArrayList<String>) ct.getPara("LackMessage");
        
        // Human-readable shortage lines separated by \r\n. They reach the caller only through the
        // final exception thrown when every detail row has been deleted.
        String lackMessage = "";
        // Keyed by materialId. The warehouse center is fixed for the whole call, so the material
        // alone identifies the strategy list.
        Hashtable strategyCache = new Hashtable();
        // Maps a quant OID to the basic quantity already claimed from it during this call. Every
        // free-quantity figure subtracts this amount, so a quant shared by several rows is never
        // claimed beyond what it can give.
        Hashtable usedQuantCache = new Hashtable();
        
        // Decides, for every shortage below, whether the row is logged and deleted (true) or the
        // whole call throws (false).
        boolean bAllowLack = false;
        
        // The header's NoticeNo is looked up as the No of a wave header. PickAllowLack equal to 1
        // turns on shortage tolerance; any other value leaves it off.
        String sql = "select PickAllowLack from LRP_Wave_H where No=?";
    	DataTable dtNotice = context.getDBManager().execPrepareQuery(sql, TypeConvertor.toString(dtHead.getString(0, "NoticeNo")));
    	// A pick document without a matching wave cannot go on; the error text ends with the
    	// NoticeNo that was searched for.
    	if(dtNotice.size()==0)
    	{
    		String errormsg = MidI18NUtil.getLocaleString(context.getVE(), "Default", "未能找到拣货单对应的波次单");
    		throw new CustomUserException(1,new StringBuilder()
    				 .append(errormsg).append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo"))).toString());
    	}
    	else
    	{
    		if(dtNotice.getInt(0, "PickAllowLack").equals(1))
    		{
    			bAllowLack = true;
    		}
    	}
        
        // The bound is re-read on each pass because the body inserts and deletes rows; i is
        // adjusted whenever that happens.
        for(int i =0;i<dtDetail.size();i++)
        {
        	long materialId = dtDetail.getLong(i, "MaterialId");
        	DataTable dtStrategy = null;
        	//如果已经读过同一种物料同一仓中心的件零拣货策略就用里面的
        	if(strategyCache.containsKey(materialId))
        	{
        		// Reuses the table queried for an earlier row of the same material, including an
        		// empty one.
        		dtStrategy = (DataTable)strategyCache.get(materialId);
        	}
        	else
        	{
    	        // One row per strategy attached to this material for pick type 'WP' in this
    	        // warehouse center. Each row also carries the material's BasicUnit, PackingUnit,
    	        // PackingQty and Code, so row 0 can be read for material data whichever strategy
    	        // is used.
    	        sql = "select s.OID,s.No,s.Name,s.StrategyType,s.NearExpiredDays,s.MatchCheckSql,s.MatchWhereSql,s.QuantCheckSql,s.QuantWhereSql,s.QuantSortSql,s.PackQuantWhereSql,s.PackQuantSortSql,s.ShipLocCheckSql,s.ShipLocWhereSql,s.ShipLocSortSql";
    	        sql = new StringBuilder().append(sql)
    	        		.append(",m.BasicUnit,m.PackingUnit,m.PackingQty,m.Code from LRP_MaterialStrategy ms").toString();
    		    sql = new StringBuilder().append(sql)
    		    		.append(" join LRP_Material m on ms.SOID=m.oid").toString();
    		    sql = new StringBuilder().append(sql)
    		    		.append(" join LRP_WavePickStrategy_H s on ms.StrategyId=s.oid").toString();
    		    sql = new StringBuilder().append(sql)
    		    		.append(" where ms.SOID=").append(materialId)
    		    		.append(" and ms.StrategyType='WP' and ms.WarehouseCenterId=").append(warehouseCenterId).toString();
    	        // SortOrder fixes strategy priority: index j below walks the rows in this order
    	        // and stops at the first one that matches.
    	        sql = new StringBuilder().append(sql).append(" Order by ms.SortOrder").toString();
    	        dtStrategy = context.getDBManager().execPrepareQuery(sql);
    	        // An empty result is cached too. The fallback below then replaces the local table,
    	        // not the cached one, so each row of a material without strategies runs its own
    	        // material query.
    	        strategyCache.put(materialId, dtStrategy);
        	}
	        
	        boolean bDefaultStrategy = false;
	        // Fallback when the material has no strategy: dtStrategy is replaced by a one-row
	        // table holding only the material columns, and later code reads row 0 of it with j =
	        // 0.
	        if(dtStrategy.size()==0)
	        {
	        	sql = "select m.BasicUnit,m.PackingUnit,m.PackingQty,m.Code from LRP_Material m";
	        	sql = new StringBuilder().append(sql).append(" where m.OID=").append(materialId).toString();
	        	dtStrategy = context.getDBManager().execPrepareQuery(sql);
	        	bDefaultStrategy = true;
	        }
	      
	        boolean isPacking = false;
	        // The demand is always taken in basic units; Qty is derived from it below.
	        BigDecimal trueQty = dtDetail.getNumeric(i, "BasicQty");
	        //明细单位为包装单位时，Qty按整件数量写入
	        if(TypeConvertor.toString(dtDetail.getString(i, "MaterialUnit")).equals(TypeConvertor.toString(dtStrategy.getString(0, "PackingUnit"))))
	        {
	        	// isPacking tells SetPickDetail to write Qty in whole packs, and is decided from
	        	// row 0's PackingUnit.
	        	isPacking = true;
	        	// Division rounds down and keeps the scale of BasicQty. For example, BasicQty 25
	        	// and PackingQty 12 at scale 0 give Qty 2.
	        	trueQty = trueQty.divide(dtStrategy.getNumeric(0, "PackingQty"),BigDecimal.ROUND_DOWN);
	        }
	        // Qty is overwritten on every row before picking, whatever it held before.
	        dtDetail.setNumeric(i, "Qty", trueQty);
	        
	        //如果明细行上设置了指定库存，则直接去对应库存下架
	        if(dtDetail.getLong(i, "SrcStoreroomId")>0
	        		&& dtDetail.getLong(i, "SrcStoreareaId")>0
	        		&& dtDetail.getLong(i, "SrcLocationId")>0)
	        {
	        	// Location-fixed branch, used when room, area and location are all set on the row:
	        	// stock is searched only in that location OID, oldest receipt first. Passing true
	        	// for isDefault skips the strategy-type filters, so j = 0 is not read there.
	        	String where = new StringBuilder().append("L.OID = ").append(dtDetail.getLong(i, "SrcLocationId")).toString();
	        	String orderby = "Q.RecvDate asc";
			    sql = GetFieltQuantSql(dtHead,dtDetail,dtStrategy,i,0,where,orderby,warehouseCenterId,true,paras);

	            // paras was filled by the call just above and matches this SQL's placeholders.
	            DataTable dtQuant = context.getDBManager().execPrepareQuery(sql,paras);
	            
	            //需求量
	            BigDecimal baseQty = dtDetail.getNumeric(i, "BasicQty");
	            //可用量
	            BigDecimal quantQty = BigDecimal.ZERO;
	            // First pass only totals free stock, without touching the claim map, so a shortage
	            // is detected before anything is claimed.
	            for(int k=0;k< dtQuant.size();k++)
	    	    {
	    	        long quantID = TypeConvertor.toLong(dtQuant.getObject(k, "OID"));
	    	        BigDecimal usedQty = usedQuantCache.containsKey(quantID) ? (BigDecimal)usedQuantCache.get(quantID) : BigDecimal.ZERO;
	    	        BigDecimal pickQty = freeQty(dtQuant, k, usedQty);
	    	        quantQty = quantQty.add(pickQty);
		           
	    	    }
	            // Shortage when demand exceeds the total free. For example, demand 30 against
	            // quants with 12 and 10 free leaves 8 short.
	            if(baseQty.compareTo(quantQty)>0)
	            {
	            	//失败方式一
	            	//传入了明细行数量比库存数量还要多，认为必然有缺货，可以直接替换原因为有缺货，不继续执行匹配策略
	            	String sError = new StringBuilder().append("波次单").append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
	            			.append("中的物料明细").append(TypeConvertor.toString(dtStrategy.getString(0, "Code")))
	            			.append("使用订单指定储位时存在缺货,缺货数量").append(baseQty.subtract(quantQty)).toString();
	            	// Both message forms are recorded: the text line for the final exception and a
	            	// comma-separated entry of notice number, reason, material code and missing
	            	// quantity. The row is then deleted.
	            	if(bAllowLack)
	    			{
	    				lackMessage = new StringBuilder().append(lackMessage).append(sError).append("\r\n").toString();
	    				sError = new StringBuilder().append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
	    						.append(",").append("订单指定储位").append(",").append(TypeConvertor.toString(dtStrategy.getString(0, "Code")))
	    						.append(",").append(baseQty.subtract(quantQty)).toString();
	    				lackMessageList.add(sError);
	    				//从明细Grid中删除
	    				dtDetail.delete(i);
	    				// After the delete, index i holds the next row; i-- cancels the loop's i++
	    				// so that row is not skipped.
	    				i--;
	    				continue;
	    			}
	    			else
	    			{
	    				// Without shortage tolerance the whole call stops here.
	    				throw new CustomUserException(1, new StringBuilder().append("下推失败：").append(sError).toString());
	    			}
	            	
	            }
	            //记录本行占用的库存
	            BigDecimal remainQty = baseQty;
	            // Second pass claims greedily in query order until the demand is used up. For
	            // example, demand 15 with 10 and 8 free claims 10 from the first quant and 5 from
	            // the second. The row is not split and its source fields stay as entered; only the
	            // claim map changes, so later rows see less free stock.
	            for(int k=0;k< dtQuant.size() && remainQty.compareTo(BigDecimal.ZERO)>0;k++)
	            {
	            	long quantID = TypeConvertor.toLong(dtQuant.getObject(k, "OID"));
	            	BigDecimal usedQty = usedQuantCache.containsKey(quantID) ? (BigDecimal)usedQuantCache.get(quantID) : BigDecimal.ZERO;
	            	BigDecimal pickQty = freeQty(dtQuant, k, usedQty);
	            	// Quants whose free quantity is zero or negative give nothing and are left out
	            	// of the map.
	            	if(pickQty.compareTo(BigDecimal.ZERO)>0)
	            	{
	            		BigDecimal takeQty = pickQty.min(remainQty);
	            		usedQuantCache.put(quantID, usedQty.add(takeQty));
	            		remainQty = remainQty.subtract(takeQty);
	            	}
	            }
	        }
	        
	        else
	        {	

	        	//如果不是默认匹配策略
	        	if(bDefaultStrategy==false)
	        	{
	        		// Reset for each strategy. It is still true after the loop only when a
	        		// strategy matched and the break was taken.
	        		boolean bMatch = false;
		        	//匹配策略
		        	for(int j=0;j< dtStrategy.size();j++)
		            {
		                //按顺序循环匹配是否符合该拣货策略约束，如果符合执行拣货逻辑，否则执行下一项策略
		                bMatch = false;
		                // An empty match condition means the strategy always matches. Otherwise
		                // MatchCheckSql is used as a query prefix that must define alias L, and it
		                // is narrowed to this row's SrcOID plus the condition in parentheses.
		                String where = TypeConvertor.toString(dtStrategy.getString(j, "MatchWhereSql"));
		                //空匹配sql不做匹配检查，认为总是匹配的
		                if(where.length()>0)
		                {
		                	sql = TypeConvertor.toString(dtStrategy.getString(j, "MatchCheckSql"));
		                	sql = new StringBuilder().append(sql).append(" where L.OID=").append(dtDetail.getLong(i, "SrcOID")).toString();
		                	sql = new StringBuilder().append(sql).append(" and (").append(where).append(")").toString();
		                	try{
		                		// Any returned row counts as a match. A SQL error aborts the whole
		                		// call, with the strategy name in the message, rather than moving
		                		// on to the next strategy.
		                		DataTable dtCheck = context.getDBManager().execPrepareQuery(sql);
		                		if(dtCheck.size()>0)
		                		{
		                			bMatch = true;
		                		}
		                	}catch(Exception ex)
		                	{
			                	throw new CustomUserException(1, 
		            			 new StringBuilder().append("下推失败：对波次单").append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
		            			 .append("中的物料明细").append(TypeConvertor.toString(dtStrategy.getString(j, "Code")))			            		 
		            			 .append("进行策略").append(TypeConvertor.toString(dtStrategy.getString(j, "Name")))
		            			 .append("的匹配检查时执行匹配sql出错，错误信息").append(ex.getMessage()).toString());
		                		
		                	}
		                }
		                else
		                {
		                	bMatch = true;
		                }
		                
		                // Once a strategy matches, picking runs and the loop breaks even if stock
		                // falls short; lower-priority strategies are never tried for this row.
		                if(bMatch)
		                {
			                //在这里进行整件零担拆分处理，首先检查发货区货位是否存在，再检查数量，再查询
			    			
			    	        BigDecimal baseQty = dtDetail.getNumeric(i, "BasicQty");
			    	        
			    	        //判断当前物料Grid明细单位是否和策略中的单位PackingUnit相同
			    	        boolean bIsPackIndex = TypeConvertor.toString(dtDetail.getString(i, "MaterialUnit")).equals(TypeConvertor.toString(dtStrategy.getString(j, "PackingUnit")));
	
			    	        // Candidate destination locations: every location joined to its area,
			    	        // room and type, optionally filtered and sorted by the strategy's
			    	        // ship-location SQL. SetPickDetail uses only the first row returned.
			    	        sql = "select L.*";
	            	        sql = new StringBuilder().append(sql).append(" from LRP_Location L join LRP_Storearea A on L.StoreareaId = A.OID join LRP_Storeroom R on L.StoreroomId = R.OID").toString();
	            	        sql = new StringBuilder().append(sql).append(" join LRP_LocType T on L.LocTypeId = T.OID").toString();
	        	    		
	        	    		if(TypeConvertor.toString(dtStrategy.getString(j, "ShipLocWhereSql")).length()>0)
	        	    		{
	        	    			sql = new StringBuilder().append(sql).append(" where ").append(TypeConvertor.toString(dtStrategy.getString(j, "ShipLocWhereSql"))).toString();
	        	    		}
	        	    		
	        	    		if(TypeConvertor.toString(dtStrategy.getString(j, "ShipLocSortSql")).length()>0)
	        	    		{
	        	    			sql = new StringBuilder().append(sql).append(" order by ").append(TypeConvertor.toString(dtStrategy.getString(j, "ShipLocSortSql"))).toString();
	        	    		}
	        	    		// Assigned inside the try; a query error throws, so the code below
	        	    		// only runs with a real table.
	        	    		DataTable dtShipLocation = null;
	        	    		try{
	        	    			dtShipLocation = context.getDBManager().execPrepareQuery(sql);
	        	    		}catch(Exception ex)
		                	{
			                	throw new CustomUserException(1, 
		            			 new StringBuilder().append("下推失败：对波次单").append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
		            			 .append("中的物料明细").append(TypeConvertor.toString(dtStrategy.getString(j, "Code")))			            		 
		            			 .append("根据匹配的策略").append(TypeConvertor.toString(dtStrategy.getString(j, "Name")))
		            			 .append("执行获取发货区sql出错，错误信息").append(ex.getMessage()).toString());
		                		
		                	}
	        	    		
	        	    		// A missing ship location is not fatal and does not depend on
	        	    		// bAllowLack. It adds a text line only, not a list entry, and
	        	    		// SetPickDetail then leaves the destination location fields unchanged.
	        	    		if(dtShipLocation.size()==0)
	                        {
	                        	//失败方式一
	                        	//未找到发货区
	                        	String sError = new StringBuilder().append("波次单").append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
	                        			.append("中的物料明细").append(TypeConvertor.toString(dtStrategy.getString(j, "Code")))			            		 
	                        			.append("未能根据匹配的策略").append(TypeConvertor.toString(dtStrategy.getString(j, "Name")))
	                        			.append("获得对应的发货区储位").toString();
	                        	lackMessage = new StringBuilder().append(lackMessage).append(sError).append("\r\n").toString();
	                        }
	        	    		
	        	    		// Filled by one of the two branches below. For StrategyType 5 both
	        	    		// tables are filled; otherwise dtPackingQuant stays null and is not
	        	    		// read.
	        	    		DataTable dtQuant = null;
	        	    		DataTable dtPackingQuant = null;
	                        //零整分开策略：分别查询整件库存和零散库存
	                        if(dtStrategy.getInt(j, "StrategyType").equals(5))
	                        {
				        		where = TypeConvertor.toString(dtStrategy.getString(j, "PackQuantWhereSql"));
			        			
			        			// Type 5 runs two stock queries: whole-pack stock with the
			        			// PackQuant conditions and order, then loose stock with the Quant
			        			// conditions and order.
			        			String orderby = TypeConvertor.toString(dtStrategy.getString(j, "PackQuantSortSql"));
			        		    
			        			// Each build clears paras, so each query is executed right after
			        			// its own build and before the next build.
			        			sql = GetFieltQuantSql(dtHead,dtDetail,dtStrategy,i,j,where,orderby,warehouseCenterId,false,paras);
	
			        			try{
			        				dtPackingQuant = context.getDBManager().execPrepareQuery(sql,paras);
			        	    		}catch(Exception ex)
				                	{
					                	throw new CustomUserException(1, 
				            			 new StringBuilder().append("下推失败：对波次单").append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
				            			 .append("中的物料明细").append(TypeConvertor.toString(dtStrategy.getString(j, "Code")))			            		 
				            			 .append("根据匹配的零整分开策略").append(TypeConvertor.toString(dtStrategy.getString(j, "Name")))
				            			 .append("执行获取整件库存sql出错，错误信息").append(ex.getMessage()).toString());
				                		
				                	}
		        				
			        			//查询零散库存
				        		where = TypeConvertor.toString(dtStrategy.getString(j, "QuantWhereSql"));
				        		// The same local where and orderby are reused for the loose-stock
				        		// query; where was overwritten from PackQuantWhereSql above.
				        		orderby = TypeConvertor.toString(dtStrategy.getString(j, "QuantSortSql"));
				        		    
				        	    sql = GetFieltQuantSql(dtHead,dtDetail,dtStrategy,i,j,where,orderby,warehouseCenterId,false,paras);

				        	    try{
					        	    dtQuant = context.getDBManager().execPrepareQuery(sql,paras);
			        	    		}catch(Exception ex)
				                	{
					                	throw new CustomUserException(1, 
				            			 new StringBuilder().append("下推失败：对波次单").append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
				            			 .append("中的物料明细").append(TypeConvertor.toString(dtStrategy.getString(j, "Code")))			            		 
				            			 .append("根据匹配的零整分开策略").append(TypeConvertor.toString(dtStrategy.getString(j, "Name")))
				            			 .append("执行获取零散库存sql出错，错误信息").append(ex.getMessage()).toString());
				                		
				                	}
		
		        				
	                        }
	                        else
	                        {
	                			//打印明细单位和策略包装单位
	                        	System.out.print(new StringBuilder().append("单位:").append(TypeConvertor.toString(dtDetail.getString(i, "MaterialUnit")))
	                        			.append("||").append(TypeConvertor.toString(dtStrategy.getString(j, "PackingUnit"))).toString());
	                        	
	                			where = TypeConvertor.toString(dtStrategy.getString(j, "QuantWhereSql"));
	                            String orderby = TypeConvertor.toString(dtStrategy.getString(j, "QuantSortSql"));
	    	        		    // Single stock query for strategy types other than 5, using the
	    	        		    // strategy's Quant conditions and order. GetFieltQuantSql may add
	    	        		    // a type-specific condition.
	    	        		    sql = GetFieltQuantSql(dtHead,dtDetail,dtStrategy,i,j,where,orderby,warehouseCenterId,false,paras);
	
	    	        		    try{
	    	        		    	dtQuant = context.getDBManager().execPrepareQuery(sql,paras);
			        	    		}catch(Exception ex)
				                	{
					                	throw new CustomUserException(1, 
				            			 new StringBuilder().append("下推失败：对波次单").append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
				            			 .append("中的物料明细").append(TypeConvertor.toString(dtStrategy.getString(j, "Code")))			            		 
				            			 .append("根据匹配的策略").append(TypeConvertor.toString(dtStrategy.getString(j, "Name")))
				            			 .append("执行获取库存sql出错，错误信息").append(ex.getMessage()).toString());
				                		
				                	}
	
	                        }
	
	                        // Type 5 splits the demand into whole packs and a loose remainder. For
	                        // example, BasicQty 30 with PackingQty 12 gives packQty 2 and partQty
	                        // 6.
	                        if(dtStrategy.getInt(j, "StrategyType").equals(5))
	                        {    
	                        	// intValue drops the fraction, and new BigDecimal(int) has scale
	                        	// 0, so packQty is a whole number.
	                        	BigDecimal packQty = new BigDecimal(baseQty.divide(dtStrategy.getNumeric(j, "PackingQty"),BigDecimal.ROUND_DOWN).intValue());
	                        	BigDecimal partQty = baseQty.subtract(packQty.multiply(dtStrategy.getNumeric(j, "PackingQty")));
	                        	// Both parts start at row i; they move apart only if both are
	                        	// non-zero.
	                        	int packIndex = i;
	                        	int partIndex = i;
	                        	// With at least one full pack, row i becomes the pack row: unit
	                        	// PackingUnit, Qty 2 and BasicQty 24 in the example.
	                        	if(packQty.compareTo(BigDecimal.ZERO)>0)
	                        	{
	                        		//在整件数量大于0的情况下，通过直接赋值的方式将第i行设成整件
	                        		dtDetail.setString(packIndex, "MaterialUnit", TypeConvertor.toString(dtStrategy.getString(j, "PackingUnit")));
	                        		dtDetail.setNumeric(packIndex, "Qty", packQty);
	                        		dtDetail.setNumeric(packIndex, "BasicQty", packQty.multiply(dtStrategy.getNumeric(j, "PackingQty")));
	                        		    
	                        		// A remainder gets its own row: a full copy of the pack row is
	                        		// inserted at i+1 and i moves onto it. The copied unit and
	                        		// quantities are overwritten below.
	                        		if(partQty.compareTo(BigDecimal.ZERO)>0)
	                        		{
	                        			dtDetail.insert(i + 1);
	                        			partIndex = i + 1;
	                        			i++;
	    	                        	int colCount = dtDetail.getMetaData().getColumnCount();
	                        	        for (int coli = 0; coli < colCount; coli++) {
	                        		      dtDetail.setObject(partIndex, coli, dtDetail.getObject(packIndex, coli));
	                        		    }	
	                        		}
	                        		        	
	            		        	
	                            }
	                        	else
	                        	{
	                        		// -1 marks "no pack part". With BasicQty 8 and PackingQty 12,
	                        		// packQty is 0, partIndex stays i, and row i becomes the loose
	                        		// row.
	                        		packIndex = -1;
	                        	}
	                            
	                        	if(partQty.compareTo(BigDecimal.ZERO)>0)
	                        	{
	                        		// The loose row is counted in basic units, so Qty and BasicQty
	                        		// are equal.
	                        		dtDetail.setString(partIndex, "MaterialUnit", TypeConvertor.toString(dtStrategy.getString(j, "BasicUnit")));
	                        		dtDetail.setNumeric(partIndex, "Qty", partQty);
	                        		dtDetail.setNumeric(partIndex, "BasicQty", partQty);
	                            }
	                        	else
	                        	{
	                        		// -1 marks "no loose part", as when BasicQty is an exact
	                        		// multiple of PackingQty.
	                        		partIndex = -1;
	                        	}
	                        	
	                        	// The pack part is picked first, from whole-pack stock, with toInt
	                        	// true so each quant counts only whole packs and with Qty written
	                        	// in packs.
	                        	if(packIndex>=0)
	                        	{
	                        		int oldcount = dtDetail.size();
	                        		//整件部分按整包装量拣货
		                        	boolean bFull = SetPickDetail(dtDetail,dtStrategy,dtPackingQuant,dtShipLocation,packIndex,j,true,true,usedQuantCache);
		                        	// Rows inserted after packIndex push the loose row and i down
		                        	// by the same count. For example, pack row 4, loose row 5 and
		                        	// i = 5, with 2 rows inserted, give a pack chain 4..6, the
		                        	// loose row at 7, i = 7 and packIndex = 6, the chain's last
		                        	// row.
		                        	int coutchange = dtDetail.size() - oldcount;
		                        	i = i + coutchange;
		                        	packIndex = packIndex + coutchange;
		                        	// On a shortage, the chain's last row holds the unmet packs.
		                        	// Its Qty goes into both messages, and that row is then
		                        	// deleted.
		                        	if(bFull==false)
		            				{	            		
		            					String sError = new StringBuilder().append("波次单").append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
		            	            			.append("中的使用零整分开策略").append(TypeConvertor.toString(dtStrategy.getString(j, "Name")))
		            	            			.append("的物料明细").append(TypeConvertor.toString(dtStrategy.getString(j, "Code")))
		            	            			.append("的整件明细存在缺货,缺货数量").append(dtDetail.getNumeric(packIndex, "Qty")).toString();
		            	            	if(!bAllowLack)
		            					{
		            						throw new CustomUserException(1, 
		                	            			 new StringBuilder().append("下推失败：").append(sError).toString());
		            					}
		            					else
		            					{
		            						lackMessage = new StringBuilder().append(lackMessage).append(sError).append("\r\n").toString();
		            					}
		            	            	sError = new StringBuilder().append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
		            	            			.append(",").append("零整分开策略").append(TypeConvertor.toString(dtStrategy.getString(j, "Name")))
		            	            			.append(",").append(TypeConvertor.toString(dtStrategy.getString(j, "Code")))
		                    					.append(",").append("整件数量").append(dtDetail.getNumeric(packIndex, "Qty")).toString();
		            	            	lackMessageList.add(sError);
		            	            	// Deleting the remainder row moves every later row up by
		            	            	// one, so i and the net row change both drop by one before
		            	            	// partIndex is shifted.
		            	            	dtDetail.delete(packIndex);
		            	            	i--;
		            	            	coutchange--;
		            				}
		                        	// Moves the loose row's index by the net change; in the
		                        	// example, 5 + 1 = 6.
		                        	if(partIndex>=0)
		                        	{
		                        		partIndex = partIndex + coutchange;
		                        	}
	            				}
	                        	
	            				//对零散部分设置拣货明细
	            				if(partIndex>=0)
	                            {
	            					// The loose part is picked from the loose stock with toInt and
	            					// isPacking both false, so the quants are not rounded and Qty
	            					// equals BasicQty on every row of its chain.
	            					int oldcount = dtDetail.size();
	                        		boolean bFull = SetPickDetail(dtDetail,dtStrategy,dtQuant,dtShipLocation,partIndex,j,false,false,usedQuantCache);
	        						i = i + dtDetail.size() - oldcount;
	        						// At this point i and partIndex name the same row, the last
	        						// row of the loose chain, which is why the messages below can
	        						// read Qty at i.
	        						partIndex = partIndex + dtDetail.size() - oldcount;
	        						//如果是散件，如果下架不成功，需要记录没下架的数量
	            				
	            					if(bFull==false)
	                            	{				        	            		
	                                	// Reached when loose stock runs short; the last chain row
	                                	// still holds the unmet basic quantity.
	                                	String sError = new StringBuilder().append("波次单").append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
	                        	            	.append("中的使用零整分开策略").append(TypeConvertor.toString(dtStrategy.getString(j, "Name")))
	                        	            	.append("的物料明细").append(TypeConvertor.toString(dtStrategy.getString(j, "Code")))
	                        	            	.append("的零散明细存在缺货,缺货数量").append(dtDetail.getNumeric(i, "Qty")).toString();
	                            	    	if(!bAllowLack)
	                                		{
	                                			throw new CustomUserException(1, 
	                        	            			 new StringBuilder().append("下推失败：").append(sError).toString());
	                                		}
	                                		else
	                                		{
	                                			lackMessage = new StringBuilder().append(lackMessage).append(sError).append("\r\n").toString();
	                                		}
	                            	    	sError = new StringBuilder().append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
	                                			.append(",").append("零整分开策略").append(TypeConvertor.toString(dtStrategy.getString(j, "Name")))
	                                			.append(",").append(TypeConvertor.toString(dtStrategy.getString(j, "Code")))
	                    						.append(",").append("零散数量").append(dtDetail.getNumeric(i, "Qty")).toString();
	                            	    	lackMessageList.add(sError);
	                            	    	//此处是for循环内部，通过删除GridRow的方式减少循环次数
	                            	    	dtDetail.delete(partIndex);
	                            	    	// The loose remainder row was the row at i, so i--
	                            	    	// keeps the loop from skipping the row that moved into
	                            	    	// its place.
	                            	    	i--;
	                            	}
	                            	
	                            }
	                        }
	                        else
	                        {
	            		    	//按匹配的策略直接设置拣货明细
	                        	int oldcount = dtDetail.size();
	                    		// Other strategy types pick the whole row in one pass. isPacking
	                    		// was decided from row 0's PackingUnit, while the pack size comes
	                    		// from strategy row j; toInt is false, so quants are not rounded
	                    		// to whole packs.
	                    		boolean bFull = SetPickDetail(dtDetail,dtStrategy,dtQuant,dtShipLocation,i,j,isPacking,false,usedQuantCache);
								// i moves to the last row of the chain, which on shortage holds
								// the unmet quantity read below.
								i = i + dtDetail.size() - oldcount;
								
	            				if(bFull==false)
	        					{	            		
	        						String sError = new StringBuilder().append("波次单").append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
	        	            			.append("中的使用策略").append(TypeConvertor.toString(dtStrategy.getString(j, "Name")))
	        	            			.append("的物料明细").append(TypeConvertor.toString(dtStrategy.getString(j, "Code")))
	        	            			.append("存在缺货,缺货数量").append(dtDetail.getNumeric(i, "Qty")).toString();
	                            	if(!bAllowLack)
	        						{
	        							throw new CustomUserException(1, 
	            	            			 new StringBuilder().append("下推失败：").append(sError).toString());
	        						}
	        						else
	        						{
	        							lackMessage = new StringBuilder().append(lackMessage).append(sError).append("\r\n").toString();
	        						}
	                            	// The list entry here has four comma-separated fields: notice
	                            	// number, strategy name, material code and missing Qty.
	                            	sError = new StringBuilder().append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
	                    					.append(",")
	                            	.append(TypeConvertor.toString(dtStrategy.getString(j, "Name")))
	                            				.append(",").append(TypeConvertor.toString(dtStrategy.getString(j, "Code")))
	                    					.append(",").append(dtDetail.getNumeric(i, "Qty")).toString();
	                            	lackMessageList.add(sError);
	                            	//此处是for循环内部，通过删除GridRow的方式减少循环次数
	                            	dtDetail.delete(i);
	                            	// Same reason as the other deletions: the next row now sits at
	                            	// i.
	                            	i--;
	        					}
	                            
	                        }
	                        
	            			//因为已经匹配上了，所以此次用户级策略匹配查找结束
	                		break;
	                	}   	
		            }
		            // No strategy passed its match check, so the whole row counts as short. The
		            // material code is read from row 0, since no single strategy applies.
		            if(bMatch == false)
		            {
	    		    	//所有策略都不匹配时按缺货处理
	            		String sError = new StringBuilder().append("波次单").append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
	                			.append("中的物料明细").append(TypeConvertor.toString(dtStrategy.getString(0, "Code")))
	                			.append("与所有该物料附属的拣货策略都不匹配，因而缺货,缺货数量").append(dtDetail.getNumeric(i, "Qty")).toString();
	                	if(bAllowLack)
						{
								lackMessage = new StringBuilder().append(lackMessage).append(sError).append("\r\n").toString();
		                		sError = new StringBuilder().append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
		                			.append(",").append("所有策略都不匹配")
		                			.append(",").append(TypeConvertor.toString(dtStrategy.getString(0, "Code"))).append(",").append(dtDetail.getNumeric(i, "Qty")).toString();
		            	    	lackMessageList.add(sError);
		            	    	//此处是for循环内部，通过删除GridRow的方式减少循环次数
		            	    	dtDetail.delete(i);
		            	    	// Cancels the loop's i++ after the delete.
		            	    	i--;
						}
	                	else
	                	{
	                		throw new CustomUserException(1, 
	    	            			 new StringBuilder().append("下推失败：").append(sError).toString());
	                	}
		            }
	                
	        	}
	        	else
	        	{
	        		// Default path: any location whose area has IsShipArea = 1 is a candidate
	        		// destination, and SetPickDetail uses the first one returned.
	        		sql = "select L.*";
    		        sql = new StringBuilder().append(sql)
    		        		.append(" from LRP_Location L join LRP_Storearea A on L.StoreareaId = A.OID join LRP_Storeroom R on L.StoreroomId = R.OID").toString();
    		        sql = new StringBuilder().append(sql)
    		        		.append(" join LRP_LocType T on L.LocTypeId = T.OID where A.IsShipArea=1").toString();
                    DataTable dtShipLocation = context.getDBManager().execPrepareQuery(sql);
                    
                    //用来做DestLocation的Shiplocation首先需要存在
                    if(dtShipLocation.size()==0)
                    {
                    	//失败方式一
                    	//未找到发货区
                    	String sError = new StringBuilder().append("波次单").append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
                    			.append("中的物料明细").append(TypeConvertor.toString(dtStrategy.getString(0, "Code")))			            		 
                    			.append("使用缺省策略时，未能找到的发货区储位").toString();
                    	// As in the strategy branch, a missing ship area only adds a text line and
                    	// does not stop the call.
                    	lackMessage = new StringBuilder().append(lackMessage).append(sError).append("\r\n").toString();
                    }
                    DataTable dtQuant = null;
    			    int oldcount = 0;

				    // No extra condition. Stock is taken oldest receipt first, then by location
				    // sort order, with the location OID giving a fixed order among ties.
				    String where = "";
		            String orderby = "Q.RecvDate asc,L.SortOrder asc,L.oid asc";
				    // isDefault true skips the strategy-type filters, which the material-only
				    // table could not supply. j = 0 points SetPickDetail at the material row for
				    // PackingQty.
				    sql = GetFieltQuantSql(dtHead,dtDetail,dtStrategy,i,0,where,orderby,warehouseCenterId,true,paras);//true is for default
		            dtQuant = context.getDBManager().execPrepareQuery(sql,paras);
					oldcount = dtDetail.size();
            		// Same claim-and-split routine as the strategy path, with isPacking from the
            		// unit check above and no whole-pack rounding.
            		boolean bFull = SetPickDetail(dtDetail,dtStrategy,dtQuant,dtShipLocation,i,0,isPacking,false,usedQuantCache);
					i = i + dtDetail.size() - oldcount;
					
    				// Shortage handling matches the strategy path: throw, or log both message
    				// forms and delete the remainder row at i.
    				if(bFull==false)
					{	            		
						String sError = new StringBuilder().append("波次单").append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo")))
	            			.append("中的物料明细").append(TypeConvertor.toString(dtStrategy.getString(0, "Code")))
	            			.append("使用缺省策略时存在缺货,缺货数量").append(dtDetail.getNumeric(i, "Qty")).toString();
                    	if(!bAllowLack)
						{
							throw new CustomUserException(1, 
            	            			 new StringBuilder().append("下推失败：").append(sError).toString());
						}
						else
						{
							lackMessage = new StringBuilder().append(lackMessage).append(sError).append("\r\n").toString();
						}
                    	sError = new StringBuilder().append(TypeConvertor.toString(dtHead.getString(0, "NoticeNo"))).append(",").append("缺省策略")
                				.append(",").append(TypeConvertor.toString(dtStrategy.getString(0, "Code"))).append(",").append(dtDetail.getNumeric(i, "Qty")).toString();
                    	lackMessageList.add(sError);
                    	//删除GridRow的方式，所有这里的for循环也要减1
                    	dtDetail.delete(i);
                    	// Cancels the loop's i++ so the row that moved into index i is still
                    	// handled.
                    	i--;
					}
	        	}  	
	        }
        }
        
        //如果所有的下推明细都在缺货中那么报错
        if(dtDetail.size()==0)
        {
        	// Throws only when shortages removed every row. If any row remains, shortages are only
        	// recorded and process returns normally with the reduced table.
        	throw new CustomUserException(1, new StringBuilder().append("下推失败，所有的下推明细都缺货：\r\n").append(lackMessage).toString());
        }

    }
    

    /**
     * Fills demand row i from the quant rows in dtQuant, in their order. When one quant cannot
     * cover what is left, row i keeps the part that quant can give, and a full copy of the row is
     * inserted below it to carry the rest. Later quants keep filling that copy. Returns true only
     * if all demand was met. When it returns false, the last row of the chain holds the unmet
     * remainder. Callers work out how many rows were added from the change in dtDetail.size().
     */
    // OnhandQty + ExpectReplenishQty - ExpectOutQty of quant row k, less what earlier rows of
    // this run already took from it.
    private static BigDecimal freeQty(DataTable dtQuant, int k, BigDecimal usedQty)
    {
    	// For example, OnhandQty 20, ExpectReplenishQty 5, ExpectOutQty 8 and 4 already used give
    	// 13. The result can be zero or negative; callers treat anything not above zero as nothing
    	// free.
    	return dtQuant.getNumeric(k, "OnhandQty").add(dtQuant.getNumeric(k, "ExpectReplenishQty"))
    			.subtract(dtQuant.getNumeric(k, "ExpectOutQty")).subtract(usedQty);
    }

    /**
     * Stock attributes of each quant used are written to the row it fills, as source fields, and
     * also as destination fields except the location. The destination location comes from the
     * first ship-location row. With isPacking, Qty is kept in whole packs of strategy row j's
     * PackingQty. With toInt, each quant counts only whole packs. Every claim is added to
     * usedQuantCache. Example: demand 30, quants free 12 then 25: row i keeps 12, a copy gets 18,
     * and the second quant fills the copy and ends the scan.
     */
    private boolean SetPickDetail(DataTable dtDetail,DataTable dtStrategy,DataTable dtQuant,DataTable dtShipLocation,int i,int j,boolean isPacking,boolean toInt,Hashtable usedQuantCache)
    {
 	       // Stays false when no quant covers what is left, including when dtQuant is empty or
 	       // nothing is free; in those cases no row changes.
 	       boolean bFull = false;
 	       // Local demand still to cover; it shrinks by each partial claim.
 	       BigDecimal baseQty = dtDetail.getNumeric(i, "BasicQty");
 	       for(int k=0;k< dtQuant.size();k++)
 	       {
 	    	    // A quant not yet in the map has nothing claimed.
 	    	    BigDecimal usedQty = BigDecimal.ZERO;
 	    	    long quantID = TypeConvertor.toLong(dtQuant.getObject(k, "OID"));
 	    	    if(usedQuantCache.containsKey(quantID))
 	    	    {
 	    	    	usedQty = (BigDecimal)usedQuantCache.get(quantID);
 	    	    }
 	            // Same formula as freeQty: on hand plus expected replenishment, less expected
 	            // outgoing and what earlier rows claimed.
 	            BigDecimal pickQty = dtQuant.getNumeric(k, "OnhandQty")
						.add(dtQuant.getNumeric(k,"ExpectReplenishQty"))
						.subtract(dtQuant.getNumeric(k, "ExpectOutQty"))
						.subtract(usedQty);
 	            
 	            // Whole-pack picking rounds availability down to full packs. With 25 available and
 	            // PackingQty 12, 25/12 gives 2, and 2*12 gives 24 basic units.
 	            if(toInt)
 	            {
	            	//整件的可用量
	            	pickQty = new BigDecimal(pickQty.divide(dtStrategy.getNumeric(j, "PackingQty"),BigDecimal.ROUND_DOWN).intValue());
 					pickQty = pickQty.multiply(dtStrategy.getNumeric(j, "PackingQty"));
 	            }
 	            
 	            //Console window for debug
 	            System.out.print(new StringBuilder().append("拣货明细设置||").append(quantID).append("||").append(usedQty).append("||").append(i).append("||   ")
 	            		.append(pickQty).append("|| ").append(baseQty).append("|| ").toString());
 	            // Quants with nothing free are skipped: no row is inserted and the map is not
 	            // touched.
 	            if(pickQty.compareTo(BigDecimal.ZERO)>0)
 	            {
 		        	// index is the row being filled by quant k. When the quant cannot cover
 		        	// everything, i moves to the inserted copy, which the next quant fills.
 		        	int index = i;
 	                // Demand above what this quant gives: split the row.
 	                if(baseQty.compareTo(pickQty)>0)
 	                {
 	                	//如果表里插行的话移动指针i，不插行的话不用动i但是更新一下原始行的baseQty
 	                	dtDetail.insert(i + 1);
 	                	i = i + 1;
 	                	// The copy takes every column of the current row, including source fields
 	                	// from earlier quants. They are overwritten only if a later quant fills
 	                	// the copy; otherwise the remainder row keeps them.
 	                	int colCount = dtDetail.getMetaData().getColumnCount();
 	                	for(int coli = 0;coli<colCount;coli++)
 	                	{
 	                		dtDetail.setObject(i, coli, dtDetail.getObject(index, coli));
 	                	}
 	                	// The row keeps exactly what this quant can give and the copy carries the
 	                	// rest. In the example, 12 and 18.
 	                	dtDetail.setNumeric(index, "BasicQty", pickQty);
 	                	dtDetail.setNumeric(i, "BasicQty", baseQty.subtract(pickQty));
 	                	if(usedQuantCache.containsKey(quantID))
 	    	    	    {
 	    	    	    	usedQuantCache.put(quantID,usedQty.add(pickQty));
 	    	    	    }
 	                	else
 	                	{
 	                		usedQuantCache.put(quantID,pickQty);
 	                	}
 	                	
 	                	// The next quant sees only the uncovered part.
 	                	baseQty = baseQty.subtract(pickQty);
 	                	//分别更新两行的Qty字段
						if(isPacking)
						{
	 	                	// Pack rows show Qty in whole packs, rounded down and keeping
	 	                	// BasicQty's scale. With PackingQty 12 at scale 0, BasicQty 24 gives 2
	 	                	// and a remainder of 6 gives 0.
	 	                	dtDetail.setNumeric(index, "Qty", dtDetail.getNumeric(index, "BasicQty").divide(dtStrategy.getNumeric(j, "PackingQty"),BigDecimal.ROUND_DOWN));
	 	                	dtDetail.setNumeric(i, "Qty", dtDetail.getNumeric(i, "BasicQty").divide(dtStrategy.getNumeric(j, "PackingQty"),BigDecimal.ROUND_DOWN));
						}
						else
						{
	 	                	// Loose rows show Qty equal to BasicQty.
	 	                	dtDetail.setNumeric(index, "Qty", dtDetail.getNumeric(index, "BasicQty"));
	 	                	dtDetail.setNumeric(i, "Qty", dtDetail.getNumeric(i, "BasicQty"));
						}
 	                	
 	                }
 	                else
 	                {
 	                	// Enough stock here: only the remaining demand is claimed, not the whole
 	                	// free amount, and the row's quantities are left as they are.
 	                	if(usedQuantCache.containsKey(quantID))
 	    	    	    {
 	    	    	    	usedQuantCache.put(quantID,usedQty.add(baseQty));
 	    	    	    }
 	                	else
 	                	{
 	                		usedQuantCache.put(quantID,baseQty);
 	                	}
 	                	bFull = true;
 	                	//设置表里明细后退出查询结果的遍历循环
 	                }
 	                // Stamps quant k's batch, dates, project, user fields, status and position
 	                // onto the row it filled, so the pick says exactly which stock is taken.
 	                dtDetail.setString(index, "SrcBatchNo", dtQuant.getString(k, "BatchNo"));
 	                dtDetail.setDateTime(index, "SrcManufDate", dtQuant.getDateTime(k, "ManufDate"));
 	                dtDetail.setDateTime(index, "SrcExpireDate", dtQuant.getDateTime(k, "ExpireDate"));
 	                dtDetail.setDateTime(index, "SrcRecvDate", dtQuant.getDateTime(k, "RecvDate"));
 	                dtDetail.setLong(index, "SrcProjectId", TypeConvertor.toLong(dtQuant.getObject(k,"ProjectId")));
 	                dtDetail.setString(index, "SrcStrUserDef1", dtQuant.getString(k, "StrUserDef1"));
 	                dtDetail.setString(index, "SrcStrUserDef2", dtQuant.getString(k, "StrUserDef2"));
 	                dtDetail.setString(index, "SrcStrUserDef3", dtQuant.getString(k, "StrUserDef3"));
 	                dtDetail.setString(index, "SrcStrUserDef4", dtQuant.getString(k, "StrUserDef4"));
 	                dtDetail.setString(index, "SrcStrUserDef5", dtQuant.getString(k, "StrUserDef5"));
 	                dtDetail.setLong(index, "SrcDictUserDef1", TypeConvertor.toLong(dtQuant.getObject(k,"DictUserDef1")));
 	                dtDetail.setLong(index, "SrcDictUserDef2", TypeConvertor.toLong(dtQuant.getObject(k,"DictUserDef2")));
 	                dtDetail.setLong(index, "SrcDictUserDef3", TypeConvertor.toLong(dtQuant.getObject(k,"DictUserDef3")));
 	                dtDetail.setLong(index, "SrcDictUserDef4", TypeConvertor.toLong(dtQuant.getObject(k,"DictUserDef4")));
 	                dtDetail.setLong(index, "SrcDictUserDef5", TypeConvertor.toLong(dtQuant.getObject(k,"DictUserDef5")));
 	                dtDetail.setDateTime(index, "SrcDateUserDef1", dtQuant.getDateTime(k, "DateUserDef1"));
 	                dtDetail.setDateTime(index, "SrcDateUserDef2", dtQuant.getDateTime(k, "DateUserDef2"));
 	                dtDetail.setNumeric(index, "SrcNumUserDef1", dtQuant.getNumeric(k, "NumUserDef1"));
 	                dtDetail.setNumeric(index, "SrcNumUserDef2", dtQuant.getNumeric(k, "NumUserDef2"));
 	                dtDetail.setNumeric(index, "SrcNumUserDef3", dtQuant.getNumeric(k, "NumUserDef3"));
 	                dtDetail.setLong(index, "SrcMaterialStatusId", TypeConvertor.toLong(dtQuant.getObject(k,"MaterialStatusId")));
 	                dtDetail.setLong(index, "SrcRefLineOID", TypeConvertor.toLong(dtQuant.getObject(k,"RefLineOID")));
 	                // The source room, area and location replace any that were set on the row, for
 	                // example by the location-fixed check in process.
 	                dtDetail.setLong(index, "SrcStoreroomId", TypeConvertor.toLong(dtQuant.getObject(k,"StoreroomId")));
 	                dtDetail.setLong(index, "SrcStoreareaId", TypeConvertor.toLong(dtQuant.getObject(k,"StoreareaId")));
 	                dtDetail.setLong(index, "SrcLocationId", TypeConvertor.toLong(dtQuant.getObject(k,"LocationId")));
 	                
 	                dtDetail.setString(index, "SrcHandingUnitNo", dtQuant.getString(k, "HandingUnitNo"));
 	                
 	                // The destination copies the same stock attributes, so only the location
 	                // changes from source to destination.
 	                dtDetail.setString(index, "DestBatchNo", dtQuant.getString(k, "BatchNo"));
 	                dtDetail.setDateTime(index, "DestManufDate", dtQuant.getDateTime(k, "ManufDate"));
 	                dtDetail.setDateTime(index, "DestExpireDate", dtQuant.getDateTime(k, "ExpireDate"));
 	                dtDetail.setDateTime(index, "DestRecvDate", dtQuant.getDateTime(k, "RecvDate"));
 	                
 	                dtDetail.setLong(index, "DestProjectId", TypeConvertor.toLong(dtQuant.getObject(k,"ProjectId")));
 	                dtDetail.setString(index, "DestStrUserDef1", dtQuant.getString(k, "StrUserDef1"));
 	                dtDetail.setString(index, "DestStrUserDef2", dtQuant.getString(k, "StrUserDef2"));
 	                dtDetail.setString(index, "DestStrUserDef3", dtQuant.getString(k, "StrUserDef3"));
 	                dtDetail.setString(index, "DestStrUserDef4", dtQuant.getString(k, "StrUserDef4"));
 	                dtDetail.setString(index, "DestStrUserDef5", dtQuant.getString(k, "StrUserDef5"));
 	                dtDetail.setLong(index, "DestDictUserDef1", TypeConvertor.toLong(dtQuant.getObject(k,"DictUserDef1")));
 	                dtDetail.setLong(index, "DestDictUserDef2", TypeConvertor.toLong(dtQuant.getObject(k,"DictUserDef2")));
 	                dtDetail.setLong(index, "DestDictUserDef3", TypeConvertor.toLong(dtQuant.getObject(k,"DictUserDef3")));
 	                dtDetail.setLong(index, "DestDictUserDef4", TypeConvertor.toLong(dtQuant.getObject(k,"DictUserDef4")));
 	                dtDetail.setLong(index, "DestDictUserDef5", TypeConvertor.toLong(dtQuant.getObject(k,"DictUserDef5")));
 	                dtDetail.setDateTime(index, "DestDateUserDef1", dtQuant.getDateTime(k, "DateUserDef1"));
 	                dtDetail.setDateTime(index, "DestDateUserDef2", dtQuant.getDateTime(k, "DateUserDef2"));
 	                dtDetail.setNumeric(index, "DestNumUserDef1", dtQuant.getNumeric(k, "NumUserDef1"));
 	                dtDetail.setNumeric(index, "DestNumUserDef2", dtQuant.getNumeric(k, "NumUserDef2"));
 	                dtDetail.setNumeric(index, "DestNumUserDef3", dtQuant.getNumeric(k, "NumUserDef3"));
 	                dtDetail.setLong(index, "DestMaterialStatusId", TypeConvertor.toLong(dtQuant.getObject(k,"MaterialStatusId")));
 	                
 	                // With no ship location found, the destination room, area and location keep
 	                // their current values.
 	                if(dtShipLocation.size()>0)
 	                {
 	                	dtDetail.setLong(index, "DestStoreroomId", TypeConvertor.toLong(dtShipLocation.getObject(0, "StoreroomId")));
 	                	dtDetail.setLong(index, "DestStoreareaId", TypeConvertor.toLong(dtShipLocation.getObject(0, "StoreareaId")));
 	                	dtDetail.setLong(index, "DestLocationId", TypeConvertor.toLong(dtShipLocation.getObject(0, "OID")));
 	                }
 	                
 	                // Stops once the demand is covered, so later quants are neither read nor
 	                // claimed.
 	                if(bFull)
 	            	{
 	            		//需求量已满足，结束遍历
 	    				break;
 	    	    	}
 	            }
 	       }
 	       return bFull;
    }
    
    /**
     * Returns true only when the column holds "*", which the stock query treats as "no filter" for
     * that string field; any other value becomes an equality condition.
     */
    private boolean IsDataTableStringDefault(DataTable dt,int index,String col)
    {
    	String s = TypeConvertor.toString(dt.getObject(index, col));
    	if(s.equalsIgnoreCase("*"))
    	{
    		return true;
    	}
    	return false;
    }
    
    /**
     * Returns the stock query for detail row i. Material and warehouse center are written as
     * literal text; the owner and every row-specific filter are added as ? placeholders, with
     * their values appended to paras in the same order. Passing true for isDefault skips the
     * strategy-type rules, so j is then not read.
     */
    private String GetFieltQuantSql(DataTable dtHead,DataTable dtDetail,DataTable dtStrategy,int i,int j,String where,String orderby,Long warehouseCenterId,boolean isDefault,List<Object> paras) throws Throwable
    {
    	// Cleared first, so paras holds exactly the values for this SQL's placeholders.
    	paras.clear();
    	
        // Alias Q is the stock record, and L, A, R and T are its location, area, room and location
        // type. Strategy where and order text can refer to these aliases.
        String sql = "select Q.*";
        sql = new StringBuilder().append(sql).append(" from LRP_Quant Q join LRP_Location L on Q.LocationId = L.OID join LRP_Storearea A on L.StoreareaId = A.OID").toString();
        sql = new StringBuilder().append(sql).append(" join LRP_Storeroom R on L.StoreroomId = R.OID")
        		.append("\tjoin LRP_LocType T on L.LocTypeId = T.OID").toString();

        sql = new StringBuilder().append(sql).append(" where Q.MaterialId=").append(dtDetail.getLong(i, "MaterialId"))
        		.append(" and Q.WarehouseCenterId=").append(warehouseCenterId).toString();
        
        //只拣普通区域的库存，排除收货区、发货区、抽检区和配套区
        sql = new StringBuilder().append(sql).append(" and A.IsRecvArea=0 and A.IsShipArea=0 and A.IsSampleTestArea=0 and A.IsKittingArea=0").toString();
        // Only material statuses listed for the warehouse transaction type with Code '201' are
        // eligible.
        sql = new StringBuilder().append(sql).append(" and Q.MaterialStatusId in (select MaterialStatusId from LRP_WhTxType_MS ms")
        		.append(" join LRP_WarehouseTxType t on t.oid = ms.soid where t.Code='201')").toString();

        // A row date that is null, or exactly equal to this parsed value (midnight at the start of
        // that day in the default time zone), means "no filter". Any other time of day on that
        // date is still used as a filter.
        DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		Date defaultDate = dateformat.parse("1980-1-1");
		// Zero in an id column means "no filter" for that column.
		Long zeroLong = new Long(0L);

        // The owner filter is always applied, taken from the header's OwnerID.
        sql = new StringBuilder().append(sql).append(" and Q.OwnerID=?").toString();
        paras.add(dtHead.getLong(0, "OwnerID"));
		
        // Each row attribute below adds one equality condition and one bind value unless it holds
        // its "no filter" value: "*" for strings, null or the default date for dates, and 0 for
        // ids and numbers.
        if(!IsDataTableStringDefault(dtDetail,i,"SrcBatchNo"))
        {
        	sql = new StringBuilder().append(sql).append(" and Q.BatchNo=?").toString();
            paras.add(dtDetail.getString(i, "SrcBatchNo"));
        }
        if(!(dtDetail.getDateTime(i, "SrcManufDate")==null||dtDetail.getDateTime(i, "SrcManufDate").compareTo(defaultDate)==0))
        {
        	sql = new StringBuilder().append(sql).append(" and Q.ManufDate=?").toString();
	        paras.add(dtDetail.getDateTime(i, "SrcManufDate"));
        }
        
        if(!(dtDetail.getDateTime(i, "SrcExpireDate")==null||dtDetail.getDateTime(i, "SrcExpireDate").compareTo(defaultDate)==0))
        {
        	sql = new StringBuilder().append(sql).append(" and Q.ExpireDate=?").toString();
	        paras.add(dtDetail.getDateTime(i, "SrcExpireDate"));
        }
        
        if(!(dtDetail.getDateTime(i, "SrcRecvDate")==null||dtDetail.getDateTime(i, "SrcRecvDate").compareTo(defaultDate)==0))
        {
	        sql = new StringBuilder().append(sql).append(" and Q.RecvDate=?").toString();
	        paras.add(dtDetail.getDateTime(i, "SrcRecvDate"));
        }
       	
       // Long.equals compares values, so any stored 0 matches zeroLong.
       if(!dtDetail.getLong(i, "SrcProjectId").equals(zeroLong))
        {
	        sql = new StringBuilder().append(sql).append(" and Q.ProjectId=?").toString();
	        paras.add(dtDetail.getLong(i, "SrcProjectId"));
        }
        if(!IsDataTableStringDefault(dtDetail,i,"SrcStrUserDef1"))
        {
        	sql = new StringBuilder().append(sql).append(" and Q.StrUserDef1=?").toString();
            paras.add(dtDetail.getString(i, "SrcStrUserDef1"));
        }
        if(!IsDataTableStringDefault(dtDetail,i,"SrcStrUserDef2"))
        {
        	sql = new StringBuilder().append(sql).append(" and Q.StrUserDef2=?").toString();
            paras.add(dtDetail.getString(i, "SrcStrUserDef2"));
        }
        if(!IsDataTableStringDefault(dtDetail,i,"SrcStrUserDef3"))
        {
        	sql = new StringBuilder().append(sql).append(" and Q.StrUserDef3=?").toString();
            paras.add(dtDetail.getString(i, "SrcStrUserDef3"));
        }
        if(!IsDataTableStringDefault(dtDetail,i,"SrcStrUserDef4"))
        {
        	sql = new StringBuilder().append(sql).append(" and Q.StrUserDef4=?").toString();
            paras.add(dtDetail.getString(i, "SrcStrUserDef4"));
        }
        if(!IsDataTableStringDefault(dtDetail,i,"SrcStrUserDef5"))
        {
        	sql = new StringBuilder().append(sql).append(" and Q.StrUserDef5=?").toString();
            paras.add(dtDetail.getString(i, "SrcStrUserDef5"));
        }
        if(!dtDetail.getLong(i, "SrcDictUserDef1").equals(zeroLong))
        {
        	sql = new StringBuilder().append(sql).append(" and Q.DictUserDef1=?").toString();
	        paras.add(dtDetail.getLong(i, "SrcDictUserDef1"));
        }
        if(!dtDetail.getLong(i, "SrcDictUserDef2").equals(zeroLong))
        {
        	sql = new StringBuilder().append(sql).append(" and Q.DictUserDef2=?").toString();
	        paras.add(dtDetail.getLong(i, "SrcDictUserDef2"));
        }
        if(!dtDetail.getLong(i, "SrcDictUserDef3").equals(zeroLong))
        {
        	sql = new StringBuilder().append(sql).append(" and Q.DictUserDef3=?").toString();
	        paras.add(dtDetail.getLong(i, "SrcDictUserDef3"));
        }
        if(!dtDetail.getLong(i, "SrcDictUserDef4").equals(zeroLong))
        {
        	sql = new StringBuilder().append(sql).append(" and Q.DictUserDef4=?").toString();
	        paras.add(dtDetail.getLong(i, "SrcDictUserDef4"));
        }
        if(!dtDetail.getLong(i, "SrcDictUserDef5").equals(zeroLong))
        {
        	sql = new StringBuilder().append(sql).append(" and Q.DictUserDef5=?").toString();
	        paras.add(dtDetail.getLong(i, "SrcDictUserDef5"));
        }
        
        if(!(dtDetail.getDateTime(i, "SrcDateUserDef1")==null||dtDetail.getDateTime(i, "SrcDateUserDef1").compareTo(defaultDate)==0))
        {
        	sql = new StringBuilder().append(sql).append(" and Q.DateUserDef1=?").toString();
	        paras.add(dtDetail.getDateTime(i, "SrcDateUserDef1"));
        }
        if(!(dtDetail.getDateTime(i, "SrcDateUserDef2")==null||dtDetail.getDateTime(i, "SrcDateUserDef2").compareTo(defaultDate)==0))
        {
        	sql = new StringBuilder().append(sql).append(" and Q.DateUserDef2=?").toString();
	        paras.add(dtDetail.getDateTime(i, "SrcDateUserDef2"));
        }
        
        // BigDecimal.compareTo ignores scale, so 0.00 counts as zero and adds no condition.
        if(dtDetail.getNumeric(i, "SrcNumUserDef1").compareTo(BigDecimal.ZERO)!=0)
        {
        	sql = new StringBuilder().append(sql).append(" and Q.NumUserDef1=?").toString();
	        paras.add(dtDetail.getNumeric(i, "SrcNumUserDef1"));
        }
        if(dtDetail.getNumeric(i, "SrcNumUserDef2").compareTo(BigDecimal.ZERO)!=0)
        {
        	sql = new StringBuilder().append(sql).append(" and Q.NumUserDef2=?").toString();
	        paras.add(dtDetail.getNumeric(i, "SrcNumUserDef2"));
        }
        if(dtDetail.getNumeric(i, "SrcNumUserDef3").compareTo(BigDecimal.ZERO)!=0)
        {
        	sql = new StringBuilder().append(sql).append(" and Q.NumUserDef3=?").toString();
	        paras.add(dtDetail.getNumeric(i, "SrcNumUserDef3"));
        }
        // Can only narrow the status set already limited by the transaction-type subquery above.
        if(!dtDetail.getLong(i, "SrcMaterialStatusId").equals(zeroLong))
        {
        	sql = new StringBuilder().append(sql).append(" and Q.MaterialStatusId=?").toString();
	        paras.add(dtDetail.getLong(i, "SrcMaterialStatusId"));
        }
        if(!IsDataTableStringDefault(dtDetail,i,"SrcHandingUnitNo"))
        {
        	sql = new StringBuilder().append(sql).append(" and Q.HandingUnitNo=?").toString();
        	paras.add(dtDetail.getString(i, "SrcHandingUnitNo"));
        }
        
        // The strategy condition is wrapped in parentheses so an OR inside it cannot widen the AND
        // chain built so far.
        if(where.length()>0)
        {
        	sql = new StringBuilder().append(sql).append(" and (").append(where).append(")").toString();
        }

        //sql中是否已有order by
        boolean hasOrderBy = false;
        // The type rules apply only to strategy rows; default and location-fixed lookups skip
        // them.
        if(!isDefault)
        {
	        // Types 0, 1, 2 and 5 add no condition here. Type 3 keeps only stock in locations
	        // bound to this material, and type 4 keeps only stock expiring after today plus
	        // NearExpiredDays.
	        if(dtStrategy.getInt(j, "StrategyType").equals(0))
	        {
	        }
	        else if(dtStrategy.getInt(j, "StrategyType").equals(1))
	        {
	        }
	        else if(dtStrategy.getInt(j, "StrategyType").equals(2))
	        {
	        }
	        else if(dtStrategy.getInt(j, "StrategyType").equals(3))
	        {
	            //进行指定绑定物料检查的查询
	        	sql = new StringBuilder().append(sql).append(" and Q.LocationId in(select oid from LRP_Location where SpecifyMaterialId=").append(dtDetail.getLong(i, "MaterialId")).append(")").toString();
	        	
	        }
	        else if(dtStrategy.getInt(j, "StrategyType").equals(4))
	        {
	        	// The cutoff is the current date and time shifted by NearExpiredDays, formatted as
	        	// yyyy-MM-dd, and compared as a literal with a strict greater-than.
	        	Calendar cal = Calendar.getInstance();
	        	cal.setTime(new Date());
	        	cal.add(Calendar.DATE,dtStrategy.getInt(j, "NearExpiredDays"));
	        	//还要检查有效期时间，选在过期日期之后的库存
	        	sql = new StringBuilder().append(sql).append(" and Q.ExpireDate>'").append(dateformat.format(cal.getTime())).append("'").toString();
	        }
        }
        
        // hasOrderBy is false here, so a non-empty order is appended after " order by ". With an
        // empty order the database's own row order decides which quant is claimed first.
        if(orderby.length()>0)
        {
        	if(!hasOrderBy)
        	{
        		sql = new StringBuilder().append(sql).append(" order by ").append(orderby).toString();
        	}
        	else
        	{
        		sql = new StringBuilder().append(sql).append(",").append(orderby).toString();
        	}
        }
        
        // The caller must run this SQL with the paras filled by this call, before building another
        // query.
        return sql;
    	
    }
    
}

/*
 * Assigns a destination storeroom, storage area and location to each detail line of an inbound
 * warehouse document, using the putaway strategies configured for the line's material in the
 * head's warehouse center. process loads and caches the strategy rows for each material.
 * matchStrategy picks the first row whose match check succeeds for the line's source record.
 * strategyLoc then fills the destination by strategy type: a dedicated location, a location
 * already holding stock, or an empty location. If the chosen location holds less than the line's
 * basic quantity, the line is split in two. Occupied locations are kept in the ht and seq fields,
 * which live on the instance and so carry over between process calls on the same object.
 */
package com.vellelia.lrp_v3.mid.strategy;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceProcess;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.struct.usrpara.Paras;

import java.math.BigDecimal;
import java.util.Hashtable;

public class PutawayStrategy implements IServiceProcess<DefaultContext> {
	/**
	 * Record of occupied locations, keyed by seq. Lookups use Hashtable.contains, which searches
	 * values, so only the stored location ids matter. The shown code never clears it.
	 */
	Hashtable<Integer,Long> ht = new Hashtable<Integer,Long>();
	/**
	 * Next key for ht. It starts at 1 and is incremented after each put.
	 */
	int seq = 1;
	public PutawayStrategy() {
	}

	@Override
	public void process(DefaultContext context) throws Throwable {
		Document doc = context.getDocument();
		DataTable dtHead = doc.get("LRP_WMTx_H");
		DataTable dtDetail = doc.get("LRP_WMTx_L");
		DataTable dtStrategy;
		// Strategy tables are cached by material id within one process call, so detail lines that
		// repeat a material run the query only once.
		Paras strategyCache = new Paras();
		Long materialId,warehouseCenterId;
		String s;
		
		warehouseCenterId = dtHead.getLong("WarehouseCenterId");
		for (int i=0; i< dtDetail.size(); i++) {
			materialId = dtDetail.getLong(i, "MaterialId");
			dtStrategy = (DataTable) strategyCache.get(materialId.toString());
			if (dtStrategy == null) {
				// The join takes the material's strategy assignments for this warehouse center
				// with type 'PA', ordered by SortOrder, so matchStrategy tries them in priority
				// order. The inner join to the NoMix lines yields one row per such line, and no
				// row for a strategy that has none.
				s = "select p.*,n.ObjectAttrib,ms.StrategyId,m.MaterialTypeId,m.BasicUnit,m.PackingUnit,m.PackingQty,m.Code " +
						"from LRP_Material m " +
						"join LRP_MaterialStrategy ms on m.oid=ms.soid " +
						"join LRP_PutawayStrategy_H p on ms.StrategyId=p.oid " +
						"join LRP_PutawayStrategy_NoMix_L N on p.oid=n.soid " +
						"where ms.SOID="+materialId.toString()+" and ms.WarehouseCenterId="+
						warehouseCenterId + " and ms.StrategyType='PA' Order by ms.SortOrder";
				// An empty result leaves the line without a destination, because matchStrategy's
				// loop does not run.
				dtStrategy = context.getDBManager().execPrepareQuery(s);
				strategyCache.put(materialId.toString(), dtStrategy);
			}
			matchStrategy(context,dtHead,dtDetail,dtStrategy,materialId,i);
		}
	}
	
	/**
	 * Walks the strategy rows in order until one matches; an empty MatchWhereSql counts as a
	 * match. After the first match the remaining rows are skipped. Every row that is examined,
	 * matched or not, is passed to strategyLoc, which does nothing when bMatch is false.
	 */
	private void matchStrategy(DefaultContext context, DataTable dtHead,DataTable dtDetail,DataTable dtStrategy,Long materialId,int i) throws Throwable {
		boolean bMatch = false;
		String dtSql,where;
		for (int j=0;j<dtStrategy.size(); j++) {
			if (!bMatch) {
				where = TypeConvertor.toString(dtStrategy.getString(j, "MatchWhereSql"));
				if (where.length()>0) {
					dtSql = TypeConvertor.toString(dtStrategy.getString(j, "MatchCheckSql"));
					// MatchCheckSql must be a query with no where clause of its own, because the
					// source-line filter and the strategy condition are appended here.
					dtSql += " where L.OID="+dtDetail.getLong(i, "SrcOID") + 
							" and (" + where + ")";
					try {
						DataTable dtCheck = context.getDBManager().execPrepareQuery(dtSql);
						// Any returned row counts as a match; the row's content is not read.
						if (dtCheck.size() > 0)
							bMatch = true;
					} catch (Exception ex) {
						// A failing match query is reported as CustomUserException code 1. The
						// message joins four localized fragments with the notice number, the
						// strategy code and name, and the database error text.
						String errormsg1 = MultilingualUtil.getLocaleString(
								context, "ErrorMessage", "Error0225",
								"对订单");
					    String errormsg2 = MultilingualUtil.getLocaleString(
					    		context, "ErrorMessage", "Error0226",
								"中的物料明细");
					    String errormsg3 = MultilingualUtil.getLocaleString(
					    		context, "ErrorMessage", "Error0227",
								"进行策略");	
					    String errormsg4 = MultilingualUtil.getLocaleString(
					    		context, "ErrorMessage", "Error0228",
								"的匹配检查时执行匹配sql出错，错误信息");	
						throw new CustomUserException(
							1,
							errormsg1+
							dtHead.getString(0, "NoticeNo")+errormsg2+
							TypeConvertor.toString(dtStrategy.getString(j, "Code"))+
							errormsg3+TypeConvertor.toString(dtStrategy.getString(j, "Name"))+errormsg4+ex.getMessage());
					}
				} else
					bMatch = true;
				strategyLoc(context,bMatch,dtDetail,dtStrategy,i,j,materialId);
			}
		}
	}
	
	/**
	 * Fills the destination for detail row i from strategy row j. Row i may be split into several
	 * rows when a location's capacity is smaller than the quantity; the extra rows are inserted
	 * directly below it.
	 */
	private void strategyLoc(DefaultContext context,Boolean bMatch,DataTable dtDetail,DataTable dtStrategy,int i,int j,Long materialId) throws Throwable {
		Integer strategyType = TypeConvertor.toInteger(dtStrategy.getInt(j, "StrategyType"));
		String locWhereSql = TypeConvertor.toString(dtStrategy.getString(j, "LocWhereSql"));
		String locSortSql = TypeConvertor.toString(dtStrategy.getString(j, "LocSortSql"));
		String objectAttrib = TypeConvertor.toString(dtStrategy.getString(j, "objectAttrib"));
		Boolean isPacking = false;
		if (bMatch) {
			BigDecimal qty = dtDetail.getNumeric(i, "Qty");
			String materialUnit = dtDetail.getString(i, "MaterialUnit");
			String basicUnit = TypeConvertor.toString(dtStrategy.getString(j, "BasicUnit"));
			String packingUnit = TypeConvertor.toString(dtStrategy.getString(j, "PackingUnit"));
			BigDecimal packingQty = TypeConvertor.toBigDecimal(dtStrategy.getNumeric(j, "PackingQty"));
			BigDecimal basicQty = new BigDecimal(0);
			// Converts the line quantity to basic units. For example, 4 in the packing unit with
			// PackingQty 6 gives 24, and isPacking is set. A unit matching neither the packing
			// unit nor the basic unit leaves basicQty at 0.
			if (materialUnit.equals(packingUnit))
				{basicQty = qty.multiply(packingQty);isPacking = true;}
			else if (materialUnit.equals(basicUnit))
				basicQty = qty;
			// Type 0 assigns nothing and raises no error.
			if (strategyType.equals(0)) {	//无策略，不报错
				return;
			}
			if (strategyType.equals(1))	{		//专用储位		
				boolean flag = false;
	    		// Only locations dedicated to this material are returned; when there are none the
	    		// line stays unassigned and is not split.
	    		DataTable dtLocts = staticLocSelect(context,locWhereSql,locSortSql,materialId);
	    		if (dtLocts.size()==0) {	//分配专用储位失败,不产生拆单
	    			return;
				}
	    		dtLocts.beforeFirst();
	    		while (dtLocts.next()) {
	    			Long staticLocationId = TypeConvertor.toLong(dtLocts.getLong("oid"));
	    			
	    			String locTypeSql = "select t.LocType,t.Qty from LRP_MaterialLocType T join  LRP_Material h on h.OID=t.SOID  "+
	        				"where h.oid="+TypeConvertor.toLong(dtLocts.getLong("SpecifyMaterialId")) +" and t.LocType="+
	        				TypeConvertor.toLong(dtLocts.getLong("LocTypeId"));
	    			DataTable dtLocType = context.getDBManager().execPrepareQuery(locTypeSql);
	    			// A location whose type has no capacity entry for its specified material
	    			// cannot be used.
	    			if (dtLocType.size()==0)
	    				continue;
	    			//ht为占用库位记录表，如果ht已经包含staticLocationId，说明该库位在之前的循环中已被占用，跳过该次循环，找下一个库位
	    			if (ht.contains(staticLocationId))
	    				continue;
	    			//Qty为物料在其库位类型的最大容纳数量
	    			BigDecimal ptQty = dtLocType.getNumeric("Qty");
	    			int index = i;
	      		    // A packed line needs room for at least one full pack; an unpacked line is
	      		    // always considered.
	      		    if (ptQty.compareTo(packingQty)>=0 || !isPacking) {
	    				BigDecimal pQty = new BigDecimal(0);
	    				// 将物料最大容纳数量ptQty转为整箱数量qty3
	    				if (isPacking) {
	    					// Capacity is rounded down to whole packs. For example, capacity 20
	    					// with PackingQty 6 gives 3 packs, so pQty is 18.
	    					BigDecimal qty3 = ptQty.divideToIntegralValue(packingQty);
	    					pQty = qty3.multiply(packingQty);
	    				} else
	    					pQty = ptQty;
	    				//如果要入库的基本数量大于物料最大容纳数量，则要拆单,注意判断条件，=的情况，基本数量和拟分配数量直接相等，无需拆单
	    				if (basicQty.compareTo(pQty)>0) {
		    				flag = true;
		    				// The new row first copies every column of row index, then its
		    				// quantities are overwritten. It keeps the destination values that row
		    				// index held before this assignment.
		    				dtDetail.insert(i+1);
		    				i++;
		    				int colCount = dtDetail.getMetaData().getColumnCount();
		    				for (int coli=0; coli<colCount; coli++)
		    					dtDetail.setObject(i,coli,dtDetail.getObject(index, coli));
		    				dtDetail.setNumeric(index, "BasicQty", pQty);
		    				dtDetail.setNumeric(i, "BasicQty", basicQty.subtract(pQty));
		    				basicQty = basicQty.subtract(pQty);
		     				if (isPacking) {
			    				dtDetail.setNumeric(index, "Qty", dtDetail.getNumeric(index, "BasicQty").divideToIntegralValue(dtStrategy.getNumeric(j, "PackingQty")));
			    				dtDetail.setNumeric(i, "Qty", dtDetail.getNumeric(i, "BasicQty").divideToIntegralValue(dtStrategy.getNumeric(j, "PackingQty")));
		     				} else {
			    				dtDetail.setNumeric(index, "Qty",  dtDetail.getNumeric(index, "BasicQty"));
			    				dtDetail.setNumeric(i, "Qty", dtDetail.getNumeric(i, "BasicQty"));
		     				}
	    				}
		    		} else
		    			continue;
	    			// Only row index, the part that fits, receives this location.
	    			dtDetail.setLong(index, "DestStoreroomId", TypeConvertor.toLong(dtLocts.getLong("StoreroomId")));
	    			dtDetail.setLong(index, "DestStoreareaId", TypeConvertor.toLong(dtLocts.getLong("StoreareaId")));
	    			dtDetail.setLong(index, "DestLocationId", staticLocationId);	    			
					// The location is marked occupied only when a split happened; a location that
					// took the whole line is not recorded.
					if (flag) {
						ht.put(seq, staticLocationId);
						seq++;
					}
					// The first usable location ends the search.
					break;
	    		}
			}
			// Type 2 picks a location that already holds stock, outside receiving, shipping,
			// sample-test and kitting areas, in the order given by LocSortSql.
			if (strategyType.equals(2)) {	//现有库位
				String locSql = "select q.BatchNo,q.MaterialId,q.MaterialStatusId,q.StoreroomId,q.StoreareaId,q.LocationId,l.SpecifyMaterialId from LRP_Quant q join LRP_Location l on q.LocationId=l.OID "+
						"join LRP_Storearea A on L.StoreareaId = A.OID join LRP_Storeroom R on L.StoreroomId = R.OID "+
						"  where  OnhandQty>0 and "+locWhereSql+" and A.IsRecvArea=0 and A.IsShipArea=0 and A.IsSampleTestArea=0 and A.IsKittingArea=0";
				locSql += " order by "+locSortSql;
				DataTable dtLoc = context.getDBManager().execPrepareQuery(locSql);
				for (int k=0; k < dtLoc.size(); k++) {
					Long qMaterialId;
					// objectAttrib selects the single criterion a stock row must share with the
					// line: material, destination batch or destination material status. Any other
					// value accepts the first row.
					if (objectAttrib.equalsIgnoreCase("MaterialId")) {//语义化参数物料一致,物料编码进规则后替换成了物料ID
						qMaterialId = TypeConvertor.toLong(dtLoc.getObject(k, "MaterialId"));
						if (!qMaterialId.equals(materialId))
							continue;
					}
					if (objectAttrib.equalsIgnoreCase("DestBatchNo")) {		//与当前批次一致
						String qBatchNo = TypeConvertor.toString(dtLoc.getObject(k, "BatchNo"));
						String BatchNo = TypeConvertor.toString(dtDetail.getObject(i, "DestBatchNo"));
						if (!qBatchNo.equals(BatchNo))
							continue;
					}
					if (objectAttrib.equalsIgnoreCase("DestMaterialStatusId")) {		//与当前物料状态一致
						Long qMaterialStatusId = TypeConvertor.toLong(dtLoc.getObject(k, "MaterialStatusId"));
						Long MaterialStatusId = TypeConvertor.toLong(dtDetail.getObject(i, "DestMaterialStatusId"));
						if (!qMaterialStatusId.equals(MaterialStatusId))
							continue;
					}
					// The first stock row that passes wins. This type does no capacity check and
					// no split.
					dtDetail.setLong(i, "DestStoreroomId", TypeConvertor.toLong(dtLoc.getObject(k, "StoreroomId")));				 
					dtDetail.setLong(i, "DestStoreareaId", TypeConvertor.toLong(dtLoc.getObject(k, "StoreareaId")));
					dtDetail.setLong(i, "DestLocationId", TypeConvertor.toLong(dtLoc.getObject(k, "LocationId")));
					break;
				}		
			}
			// Type 3 uses empty locations from emptyNullLocSelect, skipping those already recorded
			// in ht.
			if (strategyType.equals(3)) {	//固定空库位
				DataTable emptyLocdt = emptyNullLocSelect(context,locWhereSql, locSortSql);
				if (emptyLocdt.size()==0) {	//分配固定空库位失败,不产生拆单
					return;
				}
				// 判断库位 指定物料，物料类型及库位类型是否与物料一致
				emptyLocdt.beforeFirst();
				while(emptyLocdt.next()) {
					Long emptyLocId = emptyLocdt.getLong("oid");						
					if (ht.contains(emptyLocId))		//该库位在之前的查找中已被占用					
						continue;							
					Long specifyMaterialId = TypeConvertor.toLong(emptyLocdt.getLong("SpecifyMaterialId"));
					Long specifyMaterialTypeId = TypeConvertor.toLong(emptyLocdt.getLong("SpecifyMaterialTypeId"));
					Long locTypeId = TypeConvertor.toLong(emptyLocdt.getLong("LocTypeId"));
		    		// A location that specifies a material accepts only that material, plus its
		    		// material type when one is also set. A location with only a material type
		    		// accepts only that type; a location that specifies neither accepts anything.
		    		if (specifyMaterialId.compareTo(new Long(0))>0){	//存在指定物料
		    			if (specifyMaterialTypeId.compareTo(new Long(0))>0) {	//存在指定物料类型
		    				if (!specifyMaterialId.equals(materialId) || 
		    						!specifyMaterialTypeId.equals(dtStrategy.getLong("MaterialTypeId")))
		    					continue;
		    			} else {
		    				if (!specifyMaterialId.equals(materialId))
		    					continue;
		    			}
		    		} else {
		        		if (specifyMaterialTypeId.compareTo(new Long(0))!=0 &&
		        			!specifyMaterialTypeId.equals(dtStrategy.getLong("MaterialTypeId")))	//存在指定类型且非本物料类型
		        			continue;
		    		}
	    			// The capacity comes from the material's own capacity entry for this location
	    			// type. Without such an entry the location is skipped.
	    			DataTable locTypedt = locTypeSelect(context, materialId, locTypeId);
	    			if (locTypedt.size()>0) {
						// 判断库位容量能否放下拟分配数量
						BigDecimal qty1 = TypeConvertor.toBigDecimal(locTypedt.getNumeric("Qty"));
						int index = i;
		      		    if (qty1.compareTo(packingQty)>=0 || !isPacking) {
		    				BigDecimal qty2 = new BigDecimal(0);
		    				// 将容量转为整箱数量qty3
		    				if (isPacking) {
		    					// Same whole-pack rounding and split as in the dedicated-location
		    					// branch.
		    					BigDecimal qty3 = qty1.divideToIntegralValue(packingQty);
		    					qty2 = qty3.multiply(packingQty);
		    				} else
		    					qty2 = qty1;
		    				//如果要入库的基本数量大于容量，则要拆单,注意判断条件，=的情况，基本数量和拟分配数量直接相等，无需拆单
		    				if (basicQty.compareTo(qty2)>0) {
			    				dtDetail.insert(i+1);
			    				i++;
			    				int colCount = dtDetail.getMetaData().getColumnCount();
			    				for (int coli=0; coli<colCount; coli++)
			    					dtDetail.setObject(i,coli,dtDetail.getObject(index, coli));
			    				dtDetail.setNumeric(index, "BasicQty", qty2);
			    				dtDetail.setNumeric(i, "BasicQty", basicQty.subtract(qty2));
			    				basicQty = basicQty.subtract(qty2);
			    				if (isPacking) {
				    				BigDecimal basicQty2 = dtDetail.getNumeric(index, "BasicQty");
				    				BigDecimal basicQty3 = dtDetail.getNumeric(i, "BasicQty");
				    				dtDetail.setNumeric(index, "Qty", basicQty2.divideToIntegralValue(packingQty));
				    				dtDetail.setNumeric(i, "Qty", basicQty3.divideToIntegralValue(packingQty));
			    				}
			    				else {
				    				dtDetail.setNumeric(index, "Qty",  dtDetail.getNumeric(index, "BasicQty"));
				    				dtDetail.setNumeric(i, "Qty", dtDetail.getNumeric(i, "BasicQty"));
			    				}
		    				}
			    		} else
			    			continue;
		      		    //将分配到的库位赋给物料
		      		    dtDetail.setLong(index, "DestStoreroomId", emptyLocdt.getLong("StoreroomId"));
		      		    dtDetail.setLong(index, "DestStoreareaId", emptyLocdt.getLong("StoreareaId"));
		      		    dtDetail.setLong(index, "DestLocationId", emptyLocId);
						// Unlike type 1, an empty location is marked occupied whether or not the
						// line was split.
						ht.put(seq, emptyLocId);
						seq++;
						break;
	    			}
				}				
			}	
		}		
	}
	
	/**
	 * Returns locations dedicated to materialId that match LocWhereSql, outside receiving,
	 * shipping, sample-test and kitting areas, ordered by LocSortSql.
	 */
	private DataTable staticLocSelect(DefaultContext context, String locWhereSql, String locSortSql, Long materialId) throws Throwable{
		String sSql = "select l.oid,l.StoreroomId,l.StoreareaId,l.LocTypeId,l.SpecifyMaterialId from LRP_Location L join LRP_Storearea A on L.StoreareaId = A.OID "+
		"join LRP_Storeroom R on L.StoreroomId = R.OID where SpecifyMaterialId="+materialId.toString()+" and "+locWhereSql+" and A.IsRecvArea=0 and A.IsShipArea=0 and A.IsSampleTestArea=0 and A.IsKittingArea=0 "+
		" order by "+locSortSql;
		DataTable dtLocts = context.getDBManager().execPrepareQuery(sSql);
		return dtLocts;
	}
	/**
	 * Returns the capacity rows (LocType, Qty) for the given material and location type. An empty
	 * result means the material has no capacity defined for that type.
	 */
	private DataTable locTypeSelect(DefaultContext context, Long materialId,Long locTypeId) throws Throwable{
		String locTypeSql = "select l.LocType,l.Qty from LRP_MaterialLocType l join  LRP_Material h on h.OID=l.SOID  "+
				"where h.oid="+materialId.toString() +" and l.LocType="+
				locTypeId;	// 根据物料id，库位类型id，看库位中能否放入物料
		DataTable locTypedt = context.getDBManager().execPrepareQuery(locTypeSql);
		return locTypedt;
	}
	
	private DataTable emptyNullLocSelect(DefaultContext context, String LocWhereSql, String LocSortSql) throws Throwable{
		//当有物料处于上件中、未到货、补货中状态的时候均不能算作空库位
		String sqlQuant = "select quant.LocationId,quant.MaterialId from LRP_Quant quant "+
				" where (OnhandQty>0 or ExpectInQty>0 or ExpectReplenishQty>0)";
		String locSql = "select L.StoreroomId,L.StoreareaId,L.OID,L.SpecifyMaterialId,L.SpecifyMaterialTypeId,L.LocTypeId from LRP_Location L "+									
		 		" join LRP_Storearea A on L.StoreareaId = A.OID join LRP_Storeroom R on L.StoreroomId = R.OID "+
		 		"join LRP_LocType T on L.LocTypeId = T.OID and A.IsRecvArea=0 and A.IsShipArea=0 and A.IsSampleTestArea=0 and A.IsKittingArea=0  "+
		 		"left join ("+sqlQuant+")q"+
		 		" on q.LocationId=l.OID "+
		 		" where "+LocWhereSql;
		// After the left join, a null MaterialId keeps only locations with no matching quant row.
		locSql += " and q.MaterialId is null ";
		locSql += " order by "+LocSortSql;			
        DataTable dtLoc = context.getDBManager().execPrepareQuery(locSql);
        return dtLoc;
	}
}

/*
 * Pushes an outbound notice's pick lines down onto concrete stock. For each row of the LRP_WMTx_L
 * table it picks a strategy, queries matching LRP_Quant rows and splits the row so that each piece
 * is tied to one quant and, where one is found, to a shipping-area location. process drives the
 * work: GetFieltQuantSql builds each quant query into a shared parameter list, and SetPickDetail
 * splits rows and writes quant attributes into them. A cache, kept for the whole run, of what each
 * quant has already given stops a later row from claiming the same stock. On a shortage the run
 * either aborts or, when the notice allows it, removes the short row and records a message in the
 * parent context's LackMessage list.
 */
package com.vellelia.lrp_v3.mid.strategy;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceProcess;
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
 * Holds no fields; the strategy cache and the used-quantity cache are locals of process, so
 * nothing carries over from one call to the next.
 */
public class NoticePickStrategy implements IServiceProcess<DefaultContext> {
	
	/**
	 * Walks the detail rows while inserting and deleting rows in the same table, so i is moved by
	 * the net count each step adds or removes. Rows inserted after i are already handled and are
	 * skipped, and after a deletion i-- lets the loop's i++ reach the row that moved up. Errors
	 * from strategy-supplied SQL are rethrown as CustomUserException with the database message. An
	 * unknown notice, a shortage when lack is not allowed, or every row being deleted also throws.
	 */
	@Override
	public void process(DefaultContext context) throws Throwable {
		
		Document doc = context.getDocument();
		DataTable dtHead = doc.get("LRP_WMTx_H");
		DataTable dtDetail = doc.get("LRP_WMTx_L");
		// Read from the first head row only, then inlined into the strategy query and into every
		// quant query.
		Long warehouseCenterId = dtHead.getLong(0,"WarehouseCenterId");
		// Shared with GetFieltQuantSql, which clears and refills it for each quant query, so each
		// query must be executed before the next call to GetFieltQuantSql.
		List<Object> paras = new ArrayList<Object>();
		
		// 从上层上下文的参数中取出缺货信息列表
		DefaultContext ct = context;
        // Uses the parent context when there is one, so shortage records written here reach the
        // caller that started this service.
        if (context.getParentContext() != null)
        	ct = context.getParentContext();
        ct.ensureParas();
        // The list is created only once per context and then appended to, so records from several
        // runs under the same parent build up. Each entry is a comma-separated record of notice
        // number, reason or strategy, material code and quantity.
        if(ct.getPara("LackMessage")==null)
        	ct.getParas().put("LackMessage", new ArrayList<String>());
        ArrayList<String> lackMessageList = (ArrayList<String>)ct.getPara("LackMessage");
		
		// Gathers readable shortage and missing-location text with CRLF line ends; it is shown
		// only when every row ends up deleted and the run fails.
		String lackMessage = "";	// 缺货信息
		
		// 用于对策略的缓存，以减少查询LRP_MaterialStrategy的次数
        Hashtable strategyCache = new Hashtable(); 
        
        // 缓存每个库存在本次下推中已使用的数量，避免重复使用同一个批次
        Hashtable usedQuantCache = new Hashtable();
		
        String sql;
        // Set from the notice's PickAllowLack column, where only the value 1 turns it on; it
        // decides whether each shortage throws or deletes the row.
        boolean bAllowLack = false;
        
		// 找到对应的单据
		sql = "select PickAllowLack from LRP_OutboundNotice_H where No=?";
		// The notice number is bound as a parameter; a notice that is not found aborts before any
		// detail row is touched.
		DataTable dtNotice = context.getDBManager().execPrepareQuery(sql,
				new Object[] { TypeConvertor.toString(dtHead.getString(0,"NoticeNo")) });
		if (dtNotice.size() == 0) {
			throw new CustomUserException(1,
					"未能找到拣货单对应的订单"
							+ TypeConvertor.toString(dtHead.getString(0,
									"NoticeNo")));
		}
		else {
			if(dtNotice.getInt(0,"PickAllowLack").equals(1))
				bAllowLack = true;
		}
		
		// 对每一行明细进行下推
		for (int i = 0; i < dtDetail.size(); i++) {
			
			// 获取对应的单据明细物料的策略信息
			long materialId = dtDetail.getLong(i,"MaterialId");
			DataTable dtStrategy = null;
			// 优先在缓存中查询策略
            if(strategyCache.containsKey(materialId))
            	dtStrategy = (DataTable) strategyCache.get(materialId);
            else{
				// Fetches every 'OP' strategy linked to the material in this warehouse center,
				// ordered by SortOrder, together with the material's units, PackingQty and Code.
				// Row 0 is later read for these material columns whichever strategy matches.
				sql = "select s.OID,s.No,s.Name,s.StrategyType,s.NearExpiredDays,s.MatchCheckSql,s.MatchWhereSql,s.QuantCheckSql,s.QuantWhereSql,s.QuantSortSql,s.PackQuantWhereSql,s.PackQuantSortSql,s.ShipLocCheckSql,s.ShipLocWhereSql,s.ShipLocSortSql,m.BasicUnit,m.PackingUnit,m.PackingQty,m.Code from LRP_MaterialStrategy ms";
				sql += " join LRP_Material m on ms.SOID=m.oid"; 
				sql += " join LRP_NoticePickStrategy_H s on ms.StrategyId=s.oid"; 
				sql += " where ms.SOID=" + materialId + " and ms.StrategyType='OP' and ms.WarehouseCenterId="
						+ warehouseCenterId;
				sql += " Order by ms.SortOrder";// 这里包含单位和装箱数
				dtStrategy = context.getDBManager().execPrepareQuery(sql,new Object[] {});
				// An empty result is cached too, so the strategy lookup runs once per material.
				// The fallback below still runs for each row of such a material, because its
				// result only replaces the local variable.
				strategyCache.put(materialId, dtStrategy); 
            }
			
			// 没有拣货策略时只取物料信息，按缺省策略处理
			boolean bDefaultStrategy = false;
			// With no strategy rows, a bare material row is loaded so that row 0 still supplies
			// BasicUnit, PackingUnit, PackingQty and Code; the row is then handled by the
			// first-in-first-out default branch further down.
			if (dtStrategy.size() == 0){
				sql = "select m.BasicUnit,m.PackingUnit,m.PackingQty,m.Code from LRP_Material m";
				sql += " where m.OID=" + materialId; 
				dtStrategy = context.getDBManager().execPrepareQuery(sql,new Object[] {});
				bDefaultStrategy = true; 
			}
			
			// 明细单位为包装单位时，按装箱数换算数量
			boolean isPacking = false;
			BigDecimal trueQty = dtDetail.getNumeric(i,"BasicQty");
			// When the row's unit equals the material's PackingUnit, Qty becomes whole packs, e.g.
			// BasicQty 25 with PackingQty 12 gives Qty 2. isPacking then makes SetPickDetail keep
			// Qty in packs as it splits.
			if(TypeConvertor.toString(dtDetail.getString(i,"MaterialUnit")).equals(TypeConvertor.toString(dtStrategy.getString(0, "PackingUnit")))){
				// ROUND_DOWN keeps the dividend's scale and drops any part pack; a PackingQty of
				// zero makes BigDecimal.divide throw ArithmeticException.
				trueQty = trueQty.divide(dtStrategy.getNumeric(0, "PackingQty"), BigDecimal.ROUND_DOWN);
				isPacking = true;
			}
			dtDetail.setNumeric(i, "Qty", trueQty);

			// 如果明细指定了源储位，则按指定储位进行下推
			if(dtDetail.getLong(i, "SrcStoreroomId")>0 && dtDetail.getLong(i, "SrcStoreareaId")>0 && dtDetail.getLong(i, "SrcLocationId")>0){
				// A row with all three source storage ids set is picked only from its own
				// location, oldest RecvDate first; isDefault is true, so no strategy-type filter
				// is added.
				String where = "L.OID = " + dtDetail.getLong(i, "SrcLocationId");
				String orderby = "Q.RecvDate asc";
				sql = GetFieltQuantSql(dtHead,dtDetail,dtStrategy,i,0,where,orderby,warehouseCenterId,true,paras);
				// Executed at once, because paras holds this query's values only until the next
				// GetFieltQuantSql call.
				DataTable dtQuant = context.getDBManager().execPrepareQuery(sql,paras);
				// 判断指定储位的库存是否足够
				BigDecimal baseQty = dtDetail.getNumeric(i,"BasicQty");
				// Sums, in base units, the free quantity of every quant found, net of what earlier
				// rows of this run already took.
				BigDecimal quantQty = BigDecimal.ZERO;
				for (int k = 0; k < dtQuant.size(); k++) {
					BigDecimal usedQty = BigDecimal.ZERO;
					long quantId = TypeConvertor.toLong(dtQuant.getObject(k,"OID"));
					if(usedQuantCache.containsKey(quantId))
						usedQty = (BigDecimal)usedQuantCache.get(quantId);
					// 拣货数量 = 物理库存 + 【补货预计库存】-【出库预计库存】-【已使用】
					BigDecimal pickQty = freeQty(dtQuant, k, usedQty);
					quantQty = quantQty.add(pickQty);
				}

				// Example: BasicQty 10 against quants with 6 and 3 free gives a total of 9, so the
				// row is short by 1 and is either deleted with a recorded message or aborts the
				// run.
				if(baseQty.compareTo(quantQty)>0){
					String sError = "订单" + TypeConvertor.toString(dtHead.getString(0, "NoticeNo")) + "中的物料明细" + TypeConvertor.toString(dtStrategy.getString(0,  "Code")) + "使用订单指定储位时存在缺货,缺货数量" + baseQty.subtract(quantQty);
					if(bAllowLack)	// 允许缺货，则记录缺货信息，并跳过
					{
						// 记录缺货
						lackMessage += sError + "\r\n";
						sError = TypeConvertor.toString(dtHead.getString(0, "NoticeNo")) + ","
						+ "订单指定储位" + "," + TypeConvertor.toString(dtStrategy.getString(0, "Code")) + "," +
								baseQty.subtract(quantQty);
						lackMessageList.add(sError);
						// 删除该条明细
						dtDetail.delete(i);
						// Steps back so that the loop's i++ lands on the row that moved into this
						// slot.
						i--;
						continue;
					}
					else
						throw new CustomUserException(1, "下推失败：" + sError);
				}
				// 记录本行在指定储位中占用的库存数量
				BigDecimal remainQty = baseQty;
				// Reserves stock in query order, taking from each quant no more than it has free
				// and stopping once BasicQty is covered, e.g. BasicQty 10 against 6 and 8 free
				// records 6 and 4 as used. This path writes no batch, date or destination fields
				// onto the row.
				for (int k = 0; k < dtQuant.size() && remainQty.compareTo(BigDecimal.ZERO) > 0; k++) {
					BigDecimal usedQty = BigDecimal.ZERO;
					long quantId = TypeConvertor.toLong(dtQuant.getObject(k,"OID"));
					if(usedQuantCache.containsKey(quantId))
						usedQty = (BigDecimal)usedQuantCache.get(quantId);
					BigDecimal pickQty = freeQty(dtQuant, k, usedQty);
					if(pickQty.compareTo(BigDecimal.ZERO) > 0){
						BigDecimal takeQty = pickQty.min(remainQty);
						// Adds to what the quant already had recorded, so a later row sees only
						// what is left.
						usedQuantCache.put(quantId, usedQty.add(takeQty));
						remainQty = remainQty.subtract(takeQty);
					}
				}
			}
			else
			{
				// 依次使用该物料的每种拣货策略
				boolean bMatch = false;
				// The first strategy in SortOrder that matches is used and the loop then breaks,
				// so later strategies are tried only when earlier ones do not match.
				int j = 0;
				if(!bDefaultStrategy){
					for (j = 0; j < dtStrategy.size(); j++) {
						// An empty MatchWhereSql matches unconditionally. Otherwise MatchCheckSql,
						// limited to L.OID equal to the row's SrcOID and to the strategy's
						// condition, must return at least one row.
						String where = TypeConvertor.toString(dtStrategy.getString(j,  "MatchWhereSql"));
						if (where.length() > 0) {
							sql = TypeConvertor.toString(dtStrategy.getString(j,  "MatchCheckSql"));
							sql += " where L.OID=" + dtDetail.getLong(i,"SrcOID");
							sql += " and (" + where + ")";
							// A failing query is rethrown as CustomUserException naming the
							// notice, the material code and the strategy, with the database
							// message added.
							try {
								DataTable dtCheck = context.getDBManager().execPrepareQuery(sql,new Object[] {});
								if (dtCheck.size() > 0) {
									bMatch = true;
								}
							} catch (Exception ex) {
								throw new CustomUserException(1,
										"下推失败："
												+ "对订单"
												+ TypeConvertor
														.toString(dtHead.getString(0,"NoticeNo"))
												+ "中的物料明细"
												+ TypeConvertor.toString(dtStrategy.getString(j, "Code"))
												+ "进行策略"
												+ TypeConvertor
														.toString(dtStrategy
																.getString(j,  "Name"))
												+ "的匹配检查时执行匹配sql出错，错误信息"
												+ ex.getMessage());
							}
						}else{
							bMatch = true;
						}
						if (bMatch) {
							// In base units; the unit comparison that follows leaves it unchanged.
							BigDecimal baseQty = dtDetail.getNumeric(i,"BasicQty");
							// 策略的包装单位与单据中的存储单位是否一致，此处未作处理
							if(!TypeConvertor.toString(dtDetail.getString(i,"MaterialUnit")).equals(TypeConvertor.toString(dtStrategy.getString(j,"PackingUnit")))){
								
							}

							// 获取发货储位
							sql = "select L.*";
							// Shipping-area locations, optionally narrowed by ShipLocWhereSql and
							// ordered by ShipLocSortSql or, when that is empty, by SortOrder;
							// SetPickDetail uses only the first row as destination.
							sql += " from LRP_Location L join LRP_Storearea A on L.StoreareaId"
									+ " = " + "A.OID" + " join LRP_Storeroom R on L.StoreroomId"
									+ " = " + "R.OID" ;
							sql += " join LRP_LocType T on L.LocTypeId" + " = " + "T.OID"
									+ " where A.IsShipArea" + "=1";
							if (TypeConvertor.toString(dtStrategy.getString(j,
									"ShipLocWhereSql")).length() > 0)
								sql += " and " + TypeConvertor.toString(dtStrategy.getString(j,
										"ShipLocWhereSql"));
							if(TypeConvertor.toString(dtStrategy.getString(j,"ShipLocSortSql")).length() > 0)
								sql += " order by " + TypeConvertor.toString(dtStrategy.getString(j,"ShipLocSortSql"));
							else
								sql += " order by " + "SortOrder";
							DataTable dtShipLocation = null;
							try {
								dtShipLocation = context.getDBManager().execPrepareQuery(sql,new Object[] {});
							} catch (Exception ex) {
								throw new CustomUserException(1,
												"下推失败："
														+ "对订单"
														+ TypeConvertor
																.toString(dtHead
																		.getString(0,"NoticeNo"))
														+ "中的物料明细"
														+ TypeConvertor.toString(dtStrategy
																.getString(j, "Code"))
														+ "根据匹配的策略"
														+ TypeConvertor
																.toString(dtStrategy
																		.getString(
																				j,
																				"Name"))
														+ "执行获取发货区sql出错，错误信息"
														+ ex.getMessage());
							}
							// Finding no shipping location does not count as a shortage: only a
							// message is added, the pick goes on, and the split rows get no
							// destination location.
							if(dtShipLocation.size()==0){
								String sError = "订单" + TypeConvertor.toString(dtHead.getString(0, "NoticeNo")) + "中的物料明细" + TypeConvertor.toString(dtStrategy.getString(j, "Code")) + "未能根据匹配的策略" + TypeConvertor.toString(dtStrategy.getString(j, "Name")) + "获得对应的发货区储位";
								lackMessage += sError + "\r\n";
							}
							
							// dtPackingQuant is filled and read only for StrategyType 5.
							DataTable dtQuant = null;
							DataTable dtPackingQuant = null;
							// 对于零整分开策略，会多获取一个包装库存的处理
							if (dtStrategy.getInt(j, "StrategyType").equals(5)) {
								// StrategyType 5 queries two stock pools: whole-pack stock from
								// PackQuantWhereSql and PackQuantSortSql, and loose stock from
								// QuantWhereSql and QuantSortSql.
								sql = TypeConvertor.toString(dtStrategy.getString(j,
										"PackQuantWhereSql"));
								String orderby = TypeConvertor.toString(dtStrategy.getString(j,
										"PackQuantSortSql"));
								sql = GetFieltQuantSql(dtHead,dtDetail,dtStrategy,i,j,sql,orderby,warehouseCenterId,false,paras);
								try {
									// Executed before the loose-stock query is built, because
									// building that query clears paras.
									dtPackingQuant = context.getDBManager().execPrepareQuery(sql,paras);
								} catch (Exception ex) {
									throw new CustomUserException(1,
													"下推失败："
															+ "对订单"
															+ TypeConvertor.toString(dtHead
																	.getString(0,
																			"NoticeNo"))
															+ "中的物料明细"
															+ TypeConvertor.toString(dtStrategy
																	.getString(j,
																			"Code"))
															+ "根据匹配的零整分开策略"
															+ TypeConvertor.toString(dtStrategy
																	.getString(
																			j,
																			"Name"))
															+ "执行获取整件库存sql出错，错误信息"
															+ ex.getMessage());
								}
	
								sql = TypeConvertor.toString(dtStrategy.getString(j,
										"QuantWhereSql"));
								orderby = TypeConvertor.toString(dtStrategy.getString(j,
										"QuantSortSql"));
								sql = GetFieltQuantSql(dtHead,dtDetail,dtStrategy,i,j,sql,orderby,warehouseCenterId,false,paras);
								try {
									dtQuant = context.getDBManager().execPrepareQuery(sql,paras);
								} catch (Exception ex) {
									throw new CustomUserException(1,
													"下推失败："
															+ "对订单"
															+ TypeConvertor.toString(dtHead
																	.getString(0,
																			"NoticeNo"))
															+ "中的物料明细"
															+ TypeConvertor.toString(dtStrategy
																	.getString(j,
																			"Code"))
															+ "根据匹配的零整分开策略"
															+ TypeConvertor.toString(dtStrategy
																	.getString(
																			j,
																			"Name"))
															+ "执行获取零散库存sql出错，错误信息"
															+ ex.getMessage());
								}
	
							} else {
								// Every other strategy type uses one pool from QuantWhereSql and
								// QuantSortSql; GetFieltQuantSql adds any type-specific filter.
								sql = TypeConvertor.toString(dtStrategy.getString(j,
										"QuantWhereSql"));
								String orderby = TypeConvertor.toString(dtStrategy.getString(j,
										"QuantSortSql"));
								sql = GetFieltQuantSql(dtHead,dtDetail,dtStrategy,i,j,sql,orderby,warehouseCenterId,false,paras);
								try {
									dtQuant = context.getDBManager().execPrepareQuery(sql,paras);
								} catch (Exception ex) {
									throw new CustomUserException(1,
													"下推失败："
															+ "对订单"
															+ TypeConvertor.toString(dtHead
																	.getString(0,
																			"NoticeNo"))
															+ "中的物料明细"
															+ TypeConvertor.toString(dtStrategy
																	.getString(j,
																			"Code"))
															+ "根据匹配的策略"
															+ TypeConvertor.toString(dtStrategy
																	.getString(
																			j,
																			"Name"))
															+ "执行获取库存sql出错，错误信息"
															+ ex.getMessage());
								}
							}
							if (dtStrategy.getInt(j, "StrategyType").equals(5)) {
								// 当前的数量是基准单位，要看能装满几件，对于剩下的件数，需要添加一条明细出来
								
								BigDecimal packQty = new BigDecimal(baseQty.divide(dtStrategy.getNumeric(j, "PackingQty"),
										BigDecimal.ROUND_DOWN).intValue());
								// Splits BasicQty into whole packs and a loose remainder, e.g.
								// BasicQty 25 with PackingQty 12 gives packQty 2 and partQty 1,
								// while BasicQty 5 gives packQty 0 and partQty 5. intValue keeps
								// only whole packs.
								BigDecimal partQty = baseQty.subtract(packQty.multiply(dtStrategy.getNumeric(j, "PackingQty")));
								// Both start at the current row; packIndex becomes -1 when there
								// are no whole packs, and partIndex -1 when there is no remainder.
								int packIndex = i;
								int partIndex = i;
								
								// 1. 先把计算出的整件数量放到对应的行
								if(packQty.compareTo(BigDecimal.ZERO)>0)
								{
									// The current row becomes the pack row: unit PackingUnit, Qty
									// in packs, and BasicQty equal to packs times PackingQty, e.g.
									// Qty 2 and BasicQty 24.
									dtDetail.setString(packIndex, "MaterialUnit", TypeConvertor.toString(dtStrategy.getString(j,
											"PackingUnit")));
									dtDetail.setNumeric(packIndex, "Qty", packQty);
									dtDetail.setNumeric(packIndex, "BasicQty", packQty.multiply(dtStrategy.getNumeric(j, "PackingQty")));
									
									// 2. 看零件的数量是否大于0，如果大于0的话，则需要添加一条明细了
									if(partQty.compareTo(BigDecimal.ZERO)>0)
									{
										// The loose row is inserted just after and copied column
										// by column from the pack row already rewritten; i moves
										// onto it so the outer loop does not treat it as a new
										// detail row.
										dtDetail.insert(i+1);
										partIndex = i + 1;
										i++;
										int colCount = dtDetail.getMetaData().getColumnCount();
										for (int coli = 0; coli < colCount; coli++) {
											dtDetail.setObject(partIndex, coli, dtDetail.getObject(packIndex,coli));
										}
									}
								}
								else
								{
									// With no whole packs the current row itself becomes the loose
									// row, since partIndex still equals i.
									packIndex = -1;
								}
								
								// 3. 把零件的数量放到对应的行
								if(partQty.compareTo(BigDecimal.ZERO)>0)
								{
									// The loose row is in base units, so Qty and BasicQty both
									// hold the remainder.
									dtDetail.setString(partIndex, "MaterialUnit", TypeConvertor.toString(dtStrategy.getString(j,
											"BasicUnit")));
									dtDetail.setNumeric(partIndex, "Qty", partQty);
									dtDetail.setNumeric(partIndex, "BasicQty", partQty);
								}
								else
								{
									partIndex = -1;
								}
								
								// 4. 对整件进行下推
								if(packIndex>=0)
								{
									// Rows that SetPickDetail inserts after the pack row push the
									// loose row and i down by the same count, and coutchange
									// tracks that shift. Example: pack row 3 and loose row 4, with
									// two rows inserted, give i 6, packIndex 5 and partIndex 6.
									int oldcount = dtDetail.size();
									// Whole-pack pick: toInt rounds each quant's free quantity
									// down to full packs, and isPacking keeps Qty in packs on
									// every split.
									boolean bFull = SetPickDetail(dtDetail, dtStrategy, dtPackingQuant, dtShipLocation, packIndex, j, true,true, usedQuantCache);
									int coutchange = dtDetail.size() - oldcount;
									i+=coutchange;
									// packIndex now points at the last row of the split, which
									// holds the unfilled remainder when bFull is false.
									packIndex+=coutchange;

									if(!bFull)
									{
										// The shortage reported is that last row's Qty, counted in
										// packs.
										String sError = "订单" + TypeConvertor.toString(dtHead.getString(0, "NoticeNo")) + "中的使用零整分开策略" + TypeConvertor.toString(dtStrategy.getString(j, "Name")) + "的物料明细" + TypeConvertor.toString(dtStrategy.getString(j, "Code")) + "的整件明细存在缺货,缺货数量" + dtDetail.getNumeric(packIndex, "Qty");
										if(!bAllowLack)
											throw new CustomUserException(1, "下推失败：" + sError);
										else
										{
											lackMessage += sError + "\r\n";
											sError = TypeConvertor.toString(dtHead.getString(0, "NoticeNo")) + "," + "零整分开策略" + TypeConvertor.toString(dtStrategy.getString(j, "Name")) + "," + TypeConvertor.toString(dtStrategy.getString(j, "Code")) + "," + "整件数量" + dtDetail.getNumeric(packIndex, "Qty");
											lackMessageList.add(sError);
											// 删除该条明细
											dtDetail.delete(packIndex);
											// Deleting the pack remainder row pulls every row
											// below it up by one, so i and the pending shift for
											// the loose row both drop by one; in the example i
											// becomes 5 and partIndex 5.
											i--;
											coutchange--;
										}
									}
									if(partIndex>=0)
										partIndex+=coutchange;
								}
								// 5. 对零散进行下推
								if(partIndex>=0)
								{
									// Loose pick: no rounding and no pack conversion, so Qty
									// follows BasicQty on each split row.
									int oldcount = dtDetail.size();
									boolean bFull = SetPickDetail(dtDetail, dtStrategy, dtQuant, dtShipLocation, partIndex, j, false,false, usedQuantCache);
									i = i + dtDetail.size() - oldcount;
									partIndex = partIndex + dtDetail.size() - oldcount;
									// When the loose pick is short, i and partIndex both point at
									// the last split row, whose Qty is the unfilled base quantity.
									if(!bFull)
									{
										String sError = "订单" + TypeConvertor.toString(dtHead.getString(0, "NoticeNo")) + "中的使用零整分开策略" + TypeConvertor.toString(dtStrategy.getString(j, "Name")) + "的物料明细" + TypeConvertor.toString(dtStrategy.getString(j, "Code")) + "的零散明细存在缺货,缺货数量" + dtDetail.getNumeric(i, "Qty");
										if(!bAllowLack)
											throw new CustomUserException(1, "下推失败：" + sError);
										else
										{
											lackMessage += sError + "\r\n";
											sError = TypeConvertor.toString(dtHead.getString(0, "NoticeNo")) + "," + "零整分开策略" + TypeConvertor.toString(dtStrategy.getString(j, "Name")) + "," + TypeConvertor.toString(dtStrategy.getString(j, "Code")) + "," + "零散数量" + dtDetail.getNumeric(i, "Qty");
											lackMessageList.add(sError);
											// 删除该条明细
											dtDetail.delete(partIndex);
											i--;
										}
									}
								}
							} else {
								// Single-pool pick for every strategy type except 5; isPacking
								// comes from the unit check made when the row was read.
								int oldcount = dtDetail.size();
								// 设置发货明细
								boolean bFull = SetPickDetail(dtDetail, dtStrategy, dtQuant, dtShipLocation, i, j, isPacking,false, usedQuantCache);
								// Moves i past the rows SetPickDetail inserted, so it lands on the
								// last split row. When bFull is false, that row carries the
								// unfilled quantity reported and deleted below.
								i = i + dtDetail.size() - oldcount;
								if (!bFull) {
									String sError = "订单" + TypeConvertor.toString(dtHead.getString(0, "NoticeNo")) + "中的使用策略" + TypeConvertor.toString(dtStrategy.getString(j, "Name")) + "的物料明细" + TypeConvertor.toString(dtStrategy.getString(j, "Code")) + "存在缺货,缺货数量" + dtDetail.getNumeric(i, "Qty");
									if(!bAllowLack)
										throw new CustomUserException(1, "下推失败：" + sError);
									else
									{
										lackMessage += sError + "\r\n";
										sError = TypeConvertor.toString(dtHead.getString(0, "NoticeNo")) + "," + TypeConvertor.toString(dtStrategy.getString(j, "Name")) + "," + TypeConvertor.toString(dtStrategy.getString(j, "Code")) + "," + dtDetail.getNumeric(i, "Qty");
										lackMessageList.add(sError);
										// 删除该条明细
										dtDetail.delete(i);
										i--;
									}
								}
							}
							// The first matching strategy ends the search for this row.
							break;
						}
					}
					// 如果所有的策略配置都没能匹配出来，对订单里的物料明细，只能缺货处理了
					if (!bMatch) {
						// Reached only when no strategy matched. Code comes from row 0, since
						// every strategy row carries the same material columns. The quantity
						// reported is Qty, which is in packs when the row's unit is the packing
						// unit.
						String sError = "订单" + TypeConvertor.toString(dtHead.getString(0, "NoticeNo")) + "中的物料明细" + TypeConvertor.toString(dtStrategy.getString(0, "Code")) + "与所有该物料附属的拣货策略都不匹配，因而缺货,缺货数量" + dtDetail.getNumeric(i, "Qty");
						if(!bAllowLack)
							throw new CustomUserException(1, "下推失败：" + sError);
						else
						{
							lackMessage += sError + "\r\n";
							sError = TypeConvertor.toString(dtHead.getString(0, "NoticeNo")) + "," + "所有策略都不匹配" + "," + TypeConvertor.toString(dtStrategy.getString(0, "Code")) + "," + dtDetail.getNumeric(i, "Qty");
							lackMessageList.add(sError);
							// 删除该条明细
							dtDetail.delete(i);
							i--;
						}
					}
				}
				else{	// 没有拣货策略的物料处理
					// 获取缺省发货区储位
					sql = "select L.*";
					// Default path: any shipping-area location, with no ordering, so the
					// destination is whichever row the database returns first.
					sql += " from LRP_Location L join LRP_Storearea A on L.StoreareaId"
							+ " = " + "A.OID" + " join LRP_Storeroom R on L.StoreroomId"
							+ " = " + "R.OID" ;
					sql += " join LRP_LocType T on L.LocTypeId" + " = " + "T.OID"
							+ " where A.IsShipArea" + " = 1";
					DataTable dtShipLocation = context.getDBManager().execPrepareQuery(sql,new Object[] {});
					if(dtShipLocation.size()==0){
						String sError = "订单" + TypeConvertor.toString(dtHead.getString(0, "NoticeNo")) + "中的物料明细" + TypeConvertor.toString(dtStrategy.getString(0, "Code")) + "使用缺省策略时，未能找到的发货区储位";
						lackMessage += sError + "\r\n";
					}
					// 匹配所有的可用库存，按批次先进先出的按库存进行下推
					String where = "";
					// First in, first out: oldest RecvDate first, then location SortOrder and id
					// to break ties. There is no extra where clause, and with isDefault true no
					// strategy filter.
					String orderby = "Q.RecvDate asc,L.SortOrder asc,L.oid asc";
					// j is 0 here. With isDefault true, GetFieltQuantSql never reads strategy
					// columns, and SetPickDetail reads only PackingQty, which the material row
					// supplies.
					sql = GetFieltQuantSql(dtHead,dtDetail,dtStrategy,i,0,where,orderby,warehouseCenterId,true,paras);
					DataTable dtQuant = context.getDBManager().execPrepareQuery(sql,paras);
					int oldcount = dtDetail.size();
					boolean bFull = SetPickDetail(dtDetail, dtStrategy, dtQuant, dtShipLocation, i, 0, isPacking,false, usedQuantCache);
					i = i + dtDetail.size() - oldcount;
					if (!bFull) {
						String sError = "订单" + TypeConvertor.toString(dtHead.getString(0, "NoticeNo")) + "中的物料明细" + TypeConvertor.toString(dtStrategy.getString(0, "Code")) + "使用缺省策略时存在缺货,缺货数量" + dtDetail.getNumeric(i, "Qty");
						if(!bAllowLack)
							throw new CustomUserException(1, "下推失败：" + sError);
						else
						{
							lackMessage += sError + "\r\n";
							sError = TypeConvertor.toString(dtHead.getString(0, "NoticeNo")) + "," + "缺省策略" + "," + TypeConvertor.toString(dtStrategy.getString(0, "Code")) + "," + dtDetail.getNumeric(i, "Qty");
							lackMessageList.add(sError);
							// 删除该条明细
							dtDetail.delete(i);
							i--;
						}
					}
				}
			}
		}
		// Raised only when every row was deleted as short, with lackMessage listing each reason.
		// When some rows survive, the run succeeds and the shortages stay only in the LackMessage
		// list.
		if(dtDetail.size()==0)
			throw new CustomUserException(1, "下推失败，所有的下推明细都缺货：\r\n" + lackMessage);
	}
	
	// OnhandQty + ExpectReplenishQty - ExpectOutQty of quant row k, less what earlier rows of this
	// run already took from it.
	private static BigDecimal freeQty(DataTable dtQuant, int k, BigDecimal usedQty) {
		// Example: OnhandQty 10, ExpectReplenishQty 5 and ExpectOutQty 3, with 4 already used,
		// gives 8. The result can be zero or negative, and the reserving loop in process skips
		// such a quant.
		return dtQuant.getNumeric(k,"OnhandQty").add(dtQuant.getNumeric(k,"ExpectReplenishQty")).subtract(dtQuant.getNumeric(k,"ExpectOutQty")).subtract(usedQty);
	}

	// 设置各发货明细行，如果足够发货，则返回true，不够则为false
	private boolean SetPickDetail(DataTable dtDetail,DataTable dtStrategy,
			DataTable dtQuant,DataTable dtShipLocation,int i,int j,boolean isPacking,boolean toInt,Hashtable usedQuantCache){
		// Stays false unless some quant covers all that is left; the row at i when the loop ends
		// then carries the unfilled part.
		boolean bFull = false;
		// The base quantity still unassigned; it shrinks by each quant's share as the row is
		// split.
		BigDecimal baseQty = dtDetail.getNumeric(i,"BasicQty");
		// Quants are used in the order the query returned them, so the query's ORDER BY decides
		// which stock is picked first.
		for (int k = 0; k < dtQuant.size(); k++) {
			BigDecimal usedQty = BigDecimal.ZERO;
			// Boxed to Long as the cache key, the same key type process uses, so both see the same
			// entries.
			long QuantID = TypeConvertor.toLong(dtQuant.getObject(k,"OID"));
			// 先看看当前批次是否已经在这次处理中有使用过了
			if(usedQuantCache.containsKey(QuantID)){
				usedQty = (BigDecimal)usedQuantCache.get(QuantID);
			}
			// 拣货数量 = 物理库存 + 【补货预计库存】-【出库预计库存】-【已使用】
			BigDecimal pickQty = dtQuant.getNumeric(k,"OnhandQty")
					.add(dtQuant.getNumeric(k,"ExpectReplenishQty"))
					.subtract(dtQuant.getNumeric(k,"ExpectOutQty"))
					.subtract(usedQty);
			if(toInt){
				// Rounds free stock down to whole packs, e.g. 30 free with PackingQty 12 becomes
				// 24.
				pickQty = new BigDecimal(pickQty.divide(dtStrategy.getNumeric(j, "PackingQty"),BigDecimal.ROUND_DOWN).intValue());
				pickQty = pickQty.multiply(dtStrategy.getNumeric(j, "PackingQty"));
			}
			// Trace line written to standard output for each quant visited.
			System.out.print("拣货明细设置||" + QuantID + "||" + usedQty + "||" + i + "||   " + pickQty + "|| " + baseQty + "|| ");

			// 只处理还有可拣数量的库存
			if(pickQty.compareTo(BigDecimal.ZERO)>0){
				// 1. 当前库存不足以满足本行时，在当前行后插入一行承接剩余数量
				int index = i;
	
				// The quant holds less than is needed, so the row is split. Example: BasicQty 10
				// with pickQty 6 leaves 6 on the row at index and gives 4 to a copy inserted after
				// it. i then moves to the copy, so the next quant works on the remainder.
				if(baseQty.compareTo(pickQty)>0)
				{
					dtDetail.insert(i+1);
					i = i+1;
					int colCount = dtDetail.getMetaData().getColumnCount();
					for (int coli = 0; coli < colCount; coli++) {
						// The copy is taken before this quant's attributes are written, so the
						// remainder row keeps the attributes the row had on entry, and any
						// unfilled remainder still holds them.
						dtDetail.setObject(i, coli, dtDetail.getObject(index,coli));
					}
					// 设置新的明细的数量
					dtDetail.setNumeric(index, "BasicQty", pickQty);
					dtDetail.setNumeric(i, "BasicQty", baseQty.subtract(pickQty));
					
					// 设置缓存，让分配的的库存减去已经分配了的数量
					if(usedQuantCache.containsKey(QuantID)){
						usedQuantCache.put(QuantID, usedQty.add(pickQty));
					}
					else
						usedQuantCache.put(QuantID, pickQty);		
					baseQty = baseQty.subtract(pickQty);
	
					
					// 设置新的明细的数量
					if(isPacking){
						// For pack rows, Qty on both halves is BasicQty divided by PackingQty,
						// rounded down. With toInt both halves are whole packs, e.g. 24 and 12
						// with PackingQty 12 give 2 and 1.
						dtDetail.setNumeric(index, "Qty",
								dtDetail.getNumeric(index, "BasicQty")
								.divide(dtStrategy.getNumeric(j, "PackingQty"),BigDecimal.ROUND_DOWN));
						dtDetail.setNumeric(i, "Qty",
								dtDetail.getNumeric(i, "BasicQty")
								.divide(dtStrategy.getNumeric(j, "PackingQty"),BigDecimal.ROUND_DOWN));
					}
					else
					{
						// Otherwise Qty simply mirrors BasicQty.
						dtDetail.setNumeric(index, "Qty", dtDetail.getNumeric(index, "BasicQty"));
						dtDetail.setNumeric(i, "Qty", dtDetail.getNumeric(i, "BasicQty"));
					}
				}
				else // 2. 数量小于当前批次的，原有位置更新
				{
					// 设置缓存，让分配的的库存减去已经分配了的数量
					if (usedQuantCache.containsKey(QuantID)) {
						// The quant covers the rest: all of baseQty is charged to it and the row
						// is complete.
						usedQuantCache.put(QuantID, usedQty.add(baseQty));
					} else
						usedQuantCache.put(QuantID, baseQty);	 
					bFull = true;
				}
				
				// 把库存的批次特征写入明细
				
				// 源
				dtDetail.setString(index, "SrcBatchNo", dtQuant.getString(k, "BatchNo"));
				// Writes the quant's batch, dates, project, user-defined fields, status and
				// storage ids onto the row just filled. It writes at index rather than i, so the
				// remainder row is left alone.
				dtDetail.setDateTime(index, "SrcManufDate", dtQuant.getDateTime(k, "ManufDate"));
				dtDetail.setDateTime(index, "SrcExpireDate", dtQuant.getDateTime(k, "ExpireDate"));
				dtDetail.setDateTime(index, "SrcRecvDate", dtQuant.getDateTime(k, "RecvDate"));
				dtDetail.setLong(index, "SrcProjectId", TypeConvertor.toLong(dtQuant.getObject(k, "ProjectId")));
				dtDetail.setString(index, "SrcStrUserDef1", dtQuant.getString(k, "StrUserDef1"));
				dtDetail.setString(index, "SrcStrUserDef2", dtQuant.getString(k, "StrUserDef2"));
				dtDetail.setString(index, "SrcStrUserDef3", dtQuant.getString(k, "StrUserDef3"));
				dtDetail.setString(index, "SrcStrUserDef4", dtQuant.getString(k, "StrUserDef4"));
				dtDetail.setString(index, "SrcStrUserDef5", dtQuant.getString(k, "StrUserDef5"));
				dtDetail.setLong(index, "SrcDictUserDef1", TypeConvertor.toLong(dtQuant.getObject(k, "DictUserDef1")));
				dtDetail.setLong(index, "SrcDictUserDef2", TypeConvertor.toLong(dtQuant.getObject(k, "DictUserDef2")));
				dtDetail.setLong(index, "SrcDictUserDef3", TypeConvertor.toLong(dtQuant.getObject(k, "DictUserDef3")));
				dtDetail.setLong(index, "SrcDictUserDef4", TypeConvertor.toLong(dtQuant.getObject(k, "DictUserDef4")));
				dtDetail.setLong(index, "SrcDictUserDef5", TypeConvertor.toLong(dtQuant.getObject(k, "DictUserDef5")));
				dtDetail.setDateTime(index, "SrcDateUserDef1", dtQuant.getDateTime(k, "DateUserDef1"));
				dtDetail.setDateTime(index, "SrcDateUserDef2", dtQuant.getDateTime(k, "DateUserDef2"));
				dtDetail.setNumeric(index, "SrcNumUserDef1", dtQuant.getNumeric(k, "NumUserDef1"));
				dtDetail.setNumeric(index, "SrcNumUserDef2", dtQuant.getNumeric(k, "NumUserDef2"));
				dtDetail.setNumeric(index, "SrcNumUserDef3", dtQuant.getNumeric(k, "NumUserDef3"));
				dtDetail.setLong(index, "SrcMaterialStatusId", TypeConvertor.toLong(dtQuant.getObject(k, "MaterialStatusId")));
				dtDetail.setLong(index, "SrcRefLineOID", TypeConvertor.toLong(dtQuant.getObject(k, "RefLineOID")));
				dtDetail.setLong(index, "SrcStoreroomId", TypeConvertor.toLong(dtQuant.getObject(k, "StoreroomId")));
				dtDetail.setLong(index, "SrcStoreareaId", TypeConvertor.toLong(dtQuant.getObject(k, "StoreareaId")));
				dtDetail.setLong(index, "SrcLocationId", TypeConvertor.toLong(dtQuant.getObject(k, "LocationId")));
				dtDetail.setString(index, "SrcHandingUnitNo", dtQuant.getString(k, "HandingUnitNo"));

				// 目标
				dtDetail.setString(index, "DestBatchNo", dtQuant.getString(k, "BatchNo"));
				dtDetail.setDateTime(index, "DestManufDate", dtQuant.getDateTime(k, "ManufDate"));
				dtDetail.setDateTime(index, "DestExpireDate", dtQuant.getDateTime(k, "ExpireDate"));
				dtDetail.setDateTime(index, "DestRecvDate", dtQuant.getDateTime(k, "RecvDate"));
				dtDetail.setLong(index, "DestProjectId", TypeConvertor.toLong(dtQuant.getObject(k, "ProjectId")));
				dtDetail.setString(index, "DestStrUserDef1", dtQuant.getString(k, "StrUserDef1"));
				dtDetail.setString(index, "DestStrUserDef2", dtQuant.getString(k, "StrUserDef2"));
				dtDetail.setString(index, "DestStrUserDef3", dtQuant.getString(k, "StrUserDef3"));
				dtDetail.setString(index, "DestStrUserDef4", dtQuant.getString(k, "StrUserDef4"));
				dtDetail.setString(index, "DestStrUserDef5", dtQuant.getString(k, "StrUserDef5"));
				dtDetail.setLong(index, "DestDictUserDef1", TypeConvertor.toLong(dtQuant.getObject(k, "DictUserDef1")));
				dtDetail.setLong(index, "DestDictUserDef2", TypeConvertor.toLong(dtQuant.getObject(k, "DictUserDef2")));
				dtDetail.setLong(index, "DestDictUserDef3", TypeConvertor.toLong(dtQuant.getObject(k, "DictUserDef3")));
				dtDetail.setLong(index, "DestDictUserDef4", TypeConvertor.toLong(dtQuant.getObject(k, "DictUserDef4")));
				dtDetail.setLong(index, "DestDictUserDef5", TypeConvertor.toLong(dtQuant.getObject(k, "DictUserDef5")));
				dtDetail.setDateTime(index, "DestDateUserDef1", dtQuant.getDateTime(k, "DateUserDef1"));
				dtDetail.setDateTime(index, "DestDateUserDef2", dtQuant.getDateTime(k, "DateUserDef2"));
				dtDetail.setNumeric(index, "DestNumUserDef1", dtQuant.getNumeric(k, "NumUserDef1"));
				dtDetail.setNumeric(index, "DestNumUserDef2", dtQuant.getNumeric(k, "NumUserDef2"));
				dtDetail.setNumeric(index, "DestNumUserDef3", dtQuant.getNumeric(k, "NumUserDef3"));
				dtDetail.setLong(index, "DestMaterialStatusId", TypeConvertor.toLong(dtQuant.getObject(k, "MaterialStatusId")));
				// Destination storage comes from the first shipping-location row; when none was
				// found, those columns keep what the row already had.
				if(dtShipLocation.size()>0){
					dtDetail.setLong(index, "DestStoreroomId", TypeConvertor.toLong(dtShipLocation.getObject(0, "StoreroomId")));
					dtDetail.setLong(index, "DestStoreareaId", TypeConvertor.toLong(dtShipLocation.getObject(0, "StoreareaId")));
					dtDetail.setLong(index, "DestLocationId", TypeConvertor.toLong(dtShipLocation.getObject(0, "OID")));
				}

				// 如果已经全部满足了，那么就返回了，
				if(bFull)
					return bFull;
			}
		}
		// Reached only when the quants ran out before the need was met, so the result is false.
		return bFull;
	}
	
	/**
	 * True only when the column's text is "*", which GetFieltQuantSql reads as no filter on that
	 * attribute.
	 */
	private boolean IsDataTableStringDefault(DataTable dt,int index,String col){
		String s = TypeConvertor.toString(dt.getObject(index, col));
		if(s.equalsIgnoreCase("*"))
			return true;
		return false;
	}

	/**
	 * Builds a select over LRP_Quant for the row's material, the warehouse center and the head's
	 * owner, with one equality filter for each source attribute the row has set. It then adds the
	 * caller's where text, a strategy-type filter when isDefault is false, and the caller's order.
	 * Values go into paras in the same order as their ? marks.
	 */
	private String GetFieltQuantSql(DataTable dtHead, DataTable dtDetail,
			DataTable dtStrategy, int i, int j, String where,
			String orderby, Long warehouseCenterId, boolean isDefault, List<Object> paras) throws Throwable {
		// Clears the caller's list, so any query built earlier with it must already have run.
		paras.clear();
		String sql = "select Q.*";
		sql += " from LRP_Quant Q join LRP_Location L on Q.LocationId"
				+ " = " + "L.OID" + " join LRP_Storearea A on L."
				+ "StoreareaId" + " = " + "A.OID";
		sql += " join LRP_Storeroom R on L.StoreroomId"
				+ " = " + "R.OID" 
				+ "\tjoin LRP_LocType T on L.LocTypeId" + " = "
				+ "T.OID";
		sql += " where Q.MaterialId" + "=" + dtDetail.getLong(i,"MaterialId")
				+ " and Q.WarehouseCenterId" + "=" + warehouseCenterId;
		// Stock in receiving, shipping, sample-test or kitting areas is never offered.
		sql += " and A.IsRecvArea" + "=0"
				+ " and A.IsShipArea" + "=0"
				+ " and A.IsSampleTestArea" + "=0"
				+ " and A.IsKittingArea" + "=0";
		// Only material statuses listed for the warehouse transaction type whose Code is '201' are
		// eligible.
		sql += " and Q.MaterialStatusId" + " in (select MaterialStatusId from LRP_WhTxType_MS ms join LRP_WarehouseTxType t on t.oid = ms.soid where t.Code='201')";
		DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		// A date that is null or equal to this value counts as unset and adds no filter.
		Date defaultDate = dateformat.parse("1980-1-1");
		// A zero id counts as unset and adds no filter.
		Long zeroLong = new Long(0);
		
		// 货主条件
		sql += " and Q.OwnerID" + "=?";
		paras.add(dtHead.getLong(0, "OwnerID"));
		// Example: SrcBatchNo "B1", SrcProjectId 0 and every other attribute unset ("*", null or
		// default dates, zeros) gives " and Q.OwnerID=? and Q.BatchNo=?", with paras holding the
		// owner id and then "B1".
		if (!IsDataTableStringDefault(dtDetail, i, "SrcBatchNo")){
			sql += " and Q.BatchNo" + "=?";
			paras.add(dtDetail.getString(i,"SrcBatchNo"));
		}
		if(dtDetail.getDateTime(i,"SrcManufDate")!=null
				&& dtDetail.getDateTime(i,"SrcManufDate").compareTo(defaultDate)!=0){
			sql += " and Q.ManufDate" + "=?";
			paras.add(dtDetail.getDateTime(i,"SrcManufDate"));
		}
		if(dtDetail.getDateTime(i,"SrcExpireDate")!=null 
				&& dtDetail.getDateTime(i,"SrcExpireDate").compareTo(defaultDate)!=0){
			sql += " and Q.ExpireDate" + "=?";
			paras.add(dtDetail.getDateTime(i,"SrcExpireDate"));
		}
		if(dtDetail.getDateTime(i,"SrcRecvDate")!=null
				&& dtDetail.getDateTime(i,"SrcRecvDate").compareTo(defaultDate)!=0){
			sql += " and Q.RecvDate" + "=?";
			paras.add(dtDetail.getDateTime(i,"SrcRecvDate"));
		}
		if(!dtDetail.getLong(i,"SrcProjectId").equals(zeroLong)){
			sql += " and Q.ProjectId" + "=?";
			paras.add(dtDetail.getLong(i,"SrcProjectId"));
		}
		if (!IsDataTableStringDefault(dtDetail, i, "SrcStrUserDef1")){
			sql += " and Q.StrUserDef1" + "=?";
			paras.add(dtDetail.getString(i,"SrcStrUserDef1"));
		}
		if (!IsDataTableStringDefault(dtDetail, i, "SrcStrUserDef2")){
			sql += " and Q.StrUserDef2" + "=?";
			paras.add(dtDetail.getString(i,"SrcStrUserDef2"));
		}
		if (!IsDataTableStringDefault(dtDetail, i, "SrcStrUserDef3")){
			sql += " and Q.StrUserDef3" + "=?";
			paras.add(dtDetail.getString(i,"SrcStrUserDef3"));
		}
		if (!IsDataTableStringDefault(dtDetail, i, "SrcStrUserDef4")){
			sql += " and Q.StrUserDef4" + "=?";
			paras.add(dtDetail.getString(i,"SrcStrUserDef4"));
		}
		if (!IsDataTableStringDefault(dtDetail, i, "SrcStrUserDef5")){
			sql += " and Q.StrUserDef5" + "=?";
			paras.add(dtDetail.getString(i,"SrcStrUserDef5"));
		}
		if(!dtDetail.getLong(i,"SrcDictUserDef1").equals(zeroLong)){
			sql += " and Q.DictUserDef1" + "=?";
			paras.add(dtDetail.getLong(i,"SrcDictUserDef1"));
		}
		if(!dtDetail.getLong(i,"SrcDictUserDef2").equals(zeroLong)){
			sql += " and Q.DictUserDef2" + "=?";
			paras.add(dtDetail.getLong(i,"SrcDictUserDef2"));
		}
		if(!dtDetail.getLong(i,"SrcDictUserDef3").equals(zeroLong)){
			sql += " and Q.DictUserDef3" + "=?";
			paras.add(dtDetail.getLong(i,"SrcDictUserDef3"));
		}
		if(!dtDetail.getLong(i,"SrcDictUserDef4").equals(zeroLong)){
			sql += " and Q.DictUserDef4" + "=?";
			paras.add(dtDetail.getLong(i,"SrcDictUserDef4"));
		}
		if(!dtDetail.getLong(i,"SrcDictUserDef5").equals(zeroLong)){
			sql += " and Q.DictUserDef5" + "=?";
			paras.add(dtDetail.getLong(i,"SrcDictUserDef5"));
		}
		if(dtDetail.getDateTime(i,"SrcDateUserDef1")!=null 
				&& dtDetail.getDateTime(i,"SrcDateUserDef1").compareTo(defaultDate)!=0){
			sql += " and Q.DateUserDef1" + "=?";
			paras.add(dtDetail.getDateTime(i,"SrcDateUserDef1"));
		}
		if(dtDetail.getDateTime(i,"SrcDateUserDef2")!=null 
				&& dtDetail.getDateTime(i,"SrcDateUserDef2").compareTo(defaultDate)!=0){
			sql += " and Q.DateUserDef2" + "=?";
			paras.add(dtDetail.getDateTime(i,"SrcDateUserDef2"));
		}
		// Numeric attributes use zero as unset, compared with compareTo so that 0.00 also counts
		// as unset.
		if(dtDetail.getNumeric(i,"SrcNumUserDef1").compareTo(BigDecimal.ZERO)!=0){
			sql += " and Q.NumUserDef1" + "=?";
			paras.add(dtDetail.getNumeric(i,"SrcNumUserDef1"));
		}
		if(dtDetail.getNumeric(i,"SrcNumUserDef2").compareTo(BigDecimal.ZERO)!=0){
			sql += " and Q.NumUserDef2" + "=?";
			paras.add(dtDetail.getNumeric(i,"SrcNumUserDef2"));
		}
		if(dtDetail.getNumeric(i,"SrcNumUserDef3").compareTo(BigDecimal.ZERO)!=0){
			sql += " and Q.NumUserDef3" + "=?";
			paras.add(dtDetail.getNumeric(i,"SrcNumUserDef3"));
		}
		// 如果物料状态是没有设置的，那就不进行统计了。
		if(!dtDetail.getLong(i,"SrcMaterialStatusId").equals(zeroLong)){
			sql += " and Q.MaterialStatusId" + "=?";
			paras.add(dtDetail.getLong(i,"SrcMaterialStatusId"));
		}
		if (!IsDataTableStringDefault(dtDetail, i, "SrcHandingUnitNo")){
			sql += " and Q.HandingUnitNo" + "=?";
			paras.add(dtDetail.getString(i,"SrcHandingUnitNo"));
		}
		// The where text is wrapped in parentheses, so an OR inside it cannot widen the filters
		// above.
		if (where.length() > 0) {
			sql += " and (" + where+ ")";
		}
		boolean orderStarted = false;
		// In this method, types 0, 1 and 2 add no filter; only types 3 and 4 narrow the stock.
		if (!isDefault) {
			if (dtStrategy.getInt(j,
					"StrategyType").equals(0)) {
			}
			if (dtStrategy.getInt(j,
					"StrategyType").equals(1)) {
			}
			if (dtStrategy.getInt(j, "StrategyType")
					.equals(2)) {
			}
			if (dtStrategy.getInt(j, "StrategyType")
					.equals(3)) {
				// Type 3 limits stock to locations whose SpecifyMaterialId is this material.
				sql += " and Q.LocationId" + " in" +
						"(select oid from " + "LRP_Location" + " where "
						+ "SpecifyMaterialId" + "="
						+ dtDetail.getLong(i, "MaterialId") + ")";
			}
			if (dtStrategy.getInt(j, "StrategyType")
					.equals(4)) {
				// Type 4 keeps only stock expiring after now plus NearExpiredDays, e.g. 30 days
				// ahead. Its date goes last in paras, matching the ? added last.
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				cal.add(Calendar.DATE, dtStrategy.getInt(j,"NearExpiredDays"));
				sql += " and Q.ExpireDate" + ">?";
				paras.add(cal.getTime());
			}
		}
		// A non-empty order text becomes the ORDER BY clause; an empty one leaves the quant order
		// to the database.
		if (orderby.length() > 0) {
			if (!orderStarted)
				sql += " order by " + orderby;
			else
				sql += "," + orderby;
		}
		return sql;
	}
}

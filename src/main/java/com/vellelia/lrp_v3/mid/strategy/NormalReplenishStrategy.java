/*
 * A scheduled job that plans replenishment moves for one warehouse center, read from the job
 * parameter "WarehouseCenterId". start reads each active strategy header and each strategy
 * material, and flags a material when its target-area stock plus expected inflow is below the
 * warning quantity. For a flagged material, calculateReplenishQty rounds the shortfall up to whole
 * packs and spreads it over source stock rows in sort order. For each source row, strategyLoc
 * builds one LRP_WMTx document whose lines go to destination locations chosen by strategy type.
 * The field hs records the planned quantity per location for the whole run, so later materials and
 * later source rows see locations already planned. Documents are collected in a set and saved at
 * the end.
 */
package com.vellelia.lrp_v3.mid.strategy;

import com.vellelia.lrp_v3.mid.wms.LRP_StategySqlCheck;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.schedule.DefaultScheduleJob;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.PersistJobDataAfterExecution;

/**
 * @category 正常补货策略
 *
 */
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
public class NormalReplenishStrategy extends DefaultScheduleJob {
	/* 仓库中心 */
	private Long warehouseCenterId;
	/* 存放动态储位,数量 */
	private Hashtable<Long, BigDecimal> hs;

	/**
	 * Runs from the scheduler; DisallowConcurrentExecution keeps two runs of this job from
	 * overlapping, so the instance fields are not shared between runs.
	 */
	@Override
	public void doJob(DefaultContext context, Map<String, Object> params) throws Throwable {
		start(context, params);
	}

	private void start(DefaultContext context, Map<String, Object> params) throws Throwable {
		// The warehouse center is kept in a field because the location queries, header data and
		// detail lookups all filter on it.
		warehouseCenterId = TypeConvertor.toLong(params.get("WarehouseCenterId"));

		Set<Document> docs = new HashSet<>();

		// Created fresh for each run, so location plans from one run never carry into the next.
		hs = new Hashtable<>();
		// 正常单据补货单头
		String rSSql = "select * from LRP_ReprenishStrategy_H where status=200 and WarehouseCenterId=?";
		// Only headers with status 200 in this warehouse center are processed; each header yields
		// its own source-stock and location SQL fragments.
		DataTable rSdt = context.getDBManager().execPrepareQuery(rSSql, warehouseCenterId);
		rSdt.beforeFirst();
		while (rSdt.next()) {
			// 待补目标储位库存记录
			String qLSql = quantCheckSql(context, rSdt);
			// 待补目标储位
			String pLSql = pickLocSql(context, rSdt);
			// 物料
			String mSSql = "";
			DataTable mSdt = null;
			// 当前策略下的物料
			mSSql = "select h.OID,h.BasicUnit,h.MaterialTypeId,h.PackingQty,l.ReplenishWarningQty,l.MaxWaitQty from LRP_Material h join LRP_MaterialStrategy l "
					+ "on h.oid=l.soid where l.WarehouseCenterId=? and l.StrategyType='NP'  and l.StrategyId = ?";
			// Selects materials bound to this header through LRP_MaterialStrategy with strategy
			// type 'NP', together with the pack size, warning quantity and maximum quantity used
			// below.
			mSdt = context.getDBManager().execPrepareQuery(mSSql, warehouseCenterId,
					TypeConvertor.toLong(rSdt.getObject("OID")));

			mSdt.beforeFirst();
			while (mSdt.next()) {
				// **************************************************************
				// 查询目标区域库存SQL
				String qTSql = "";
				DataTable qTdt = null;
				try {
					qTSql = new StringBuilder()
							.append("select sum(q.OnhandQty) as OnhandQty,sum(q.ExpectReplenishQty) as ExpectReplenishQty,sum(ExpectInQty) as ExpectInQty from LRP_Quant q join  (")
							.append(pLSql).append(")pl on q.LocationId=pl.OID and q.MaterialId=? and q.WarehouseCenterId=? group by q.MaterialId")
							.toString();
					// Sums stock over every target location returned by the location fragment,
					// grouped by material, so at most one row comes back.
					qTdt = context.getDBManager().execPrepareQuery(qTSql, TypeConvertor.toLong(mSdt.getObject("OID")),
							warehouseCenterId); // qTdt=目标区域库存
				} catch (SQLException e) {
					// A query failure is rethrown as a new SQLException that carries only this
					// fixed message.
					throw new SQLException("SQL语句拼写错误");
				}

				BigDecimal destTOnhandQty = new BigDecimal(0);
				BigDecimal destTExpectReplenishQty = new BigDecimal(0);
				// With no stock row in the target area, both sums stay zero, so any positive
				// warning quantity makes the material due for replenishment.
				if (qTdt.size() != 0) {
					qTdt.first();
					// 目标区域现有库存量
					destTOnhandQty = TypeConvertor.toBigDecimal(qTdt.getObject("OnhandQty"))
							.add(TypeConvertor.toBigDecimal(qTdt.getObject("ExpectInQty")));
					// Expected inflow counts as stock here. For example, on-hand 15 plus
					// expected-in 8 gives 23, which is compared with the warning quantity.
					destTExpectReplenishQty = TypeConvertor.toBigDecimal(qTdt.getObject("ExpectReplenishQty"));
				}
				// 目标储位存在未完成的补货时,跳过当前物料
				if (destTExpectReplenishQty.compareTo(BigDecimal.ZERO) == 1)
					continue;
				// 判断是否低于补货预警值
				BigDecimal replenishWarningQty = TypeConvertor.toBigDecimal(mSdt.getObject("replenishWarningQty"));
				// A material with a positive pending quantity has already been skipped above, so
				// the first test here always holds. Stock exactly equal to the warning quantity
				// does not trigger replenishment.
				if (destTExpectReplenishQty.compareTo(BigDecimal.ZERO) == 0
						&& destTOnhandQty.compareTo(replenishWarningQty) == -1) {
					// Passes the combined target quantity so that the amount to move fills the
					// area up to MaxWaitQty.
					calculateReplenishQty(context, docs, rSdt, mSdt, destTOnhandQty, qLSql, pLSql);
				}
			}
		}

		// Documents are saved only after all headers and materials have been processed.
		save(context, docs);
		context.getDBManager().commit();
	}

	/**
	 * 计算补货数量
	 * 
	 * @param context
	 * @param docs
	 * @param rSdt
	 * @param mSdt
	 * @param destTOnhandQty
	 * @param qLSql
	 * @param pLSql
	 * @throws Throwable
	 */
	private void calculateReplenishQty(DefaultContext context, Set<Document> docs, DataTable rSdt, DataTable mSdt,
			BigDecimal destTOnhandQty, String qLSql, String pLSql) throws Throwable {
		// MaxWaitQty is the level the target area is filled to. For example, 100 minus a target
		// quantity of 23 gives 77 to move.
		BigDecimal maxWaitQty = TypeConvertor.toBigDecimal(mSdt.getObject("MaxWaitQty"));
		/* 计算系统建议数量=最大等待数量-在库数量-待入库数量 */
		BigDecimal estimationReplenishQty = maxWaitQty.subtract(destTOnhandQty);
		/* 实际补货数量 */
		BigDecimal actualReplenishQty = new BigDecimal(0);
		// 排除收货区、发运区、抽检区、备料区
		String qLQTSql = new StringBuilder().append("select q.* from LRP_Quant q join LRP_Storearea st on ")
				.append("st.OID=q.StoreareaId join (").append(qLSql)
				.append(")ql on q.OID=ql.OID where q.OnHandqty-q.ExpectOutQty>0 ")
				.append("and st.IsRecvArea=0 and st.IsShipArea=0 and st.IsSampleTestArea=0 and st.IsKittingArea=0 ")
				.append("and q.MaterialId=? and q.WarehouseCenterId=?").toString();
		// The header's QuantSortSql decides which source stock rows are used first.
		String quantSortSql = TypeConvertor.toString(rSdt.getObject("QuantSortSql"));
		if (quantSortSql != null && !quantSortSql.equals("")) {
			qLQTSql = qLQTSql + " order by " + quantSortSql;
		}

		// Source rows come from the quant fragment, minus receiving, shipping, sample-test and
		// kitting areas, with available quantity (on-hand minus expected-out) above zero.
		DataTable qLQTdt = context.getDBManager().execPrepareQuery(qLQTSql, TypeConvertor.toLong(mSdt.getObject("OID")),
				warehouseCenterId);

		BigDecimal existOnhandQty = new BigDecimal(0);
		qLQTdt.beforeFirst();
		// Rows are read by index m, and that index is passed on so that the header and detail
		// writers copy this row's attributes.
		for (int m = 0; m < qLQTdt.size(); m++) {
			BigDecimal srcOnhandQty = TypeConvertor.toBigDecimal(qLQTdt.getObject(m, "OnhandQty"));
			BigDecimal packingQty = TypeConvertor.toBigDecimal(mSdt.getObject("PackingQty"));
			BigDecimal expectOutQty = TypeConvertor.toBigDecimal(qLQTdt.getObject(m, "expectOutQty"));
			// 库存量-待出量>0,或是最后一笔库存
			if ((srcOnhandQty.subtract(expectOutQty).compareTo(BigDecimal.ZERO) > 0 || m == qLQTdt.size() - 1)
					&& materialStatusIdExist(context, qLQTdt, m)) {
				/* 如果计算得到的系统建议数量不是包装数量的整数倍,需要补足整数倍 */
				if (packingQty.compareTo(BigDecimal.ONE) == 1) {
					// Rounds up to a whole number of packs when the pack size is above one. For
					// example, 77 with pack 10 has remainder 7, giving 77 + 10 - 7 = 80. After the
					// first rounding the remainder is zero, so later rows leave the value
					// unchanged.
					if (estimationReplenishQty.divideAndRemainder(packingQty)[1].compareTo(BigDecimal.ZERO) == 1) {
						estimationReplenishQty = estimationReplenishQty.add(packingQty)
								.subtract(estimationReplenishQty.divideAndRemainder(packingQty)[1]);
					}
				}
				/* 如果当前库存量-待出量 + 累加的库存量 >= 补货数量,就只需获取需要补货的数量进行补货即可 */
				if (srcOnhandQty.subtract(expectOutQty).add(existOnhandQty).compareTo(estimationReplenishQty) > -1) {
					// Takes only what is still missing and stops the search. For example, with 80
					// to move and sources offering 50 and 40, the first row gives 50 (accumulated
					// 50) and the second gives 80 - 50 = 30. Every row used produces its own
					// document.
					actualReplenishQty = estimationReplenishQty.subtract(existOnhandQty);
					/* 策略下架单 */
					strategyLoc(context, docs, rSdt, pLSql, mSdt, qLQTdt, m, actualReplenishQty);
					/* 中断寻找 */
					break;
				} else {
					/* 如果当前库存量累加后仍然无法满足补货数量,就需要在计算得出的库存总量上继续累加库存量 */
					actualReplenishQty = srcOnhandQty.subtract(expectOutQty);
					/* 策略下架单 */
					strategyLoc(context, docs, rSdt, pLSql, mSdt, qLQTdt, m, actualReplenishQty);
					// 用于判断累加的库存数量是否满足计算得出的补货数量
					existOnhandQty = existOnhandQty.add(actualReplenishQty);
				}
			}
		}
	}

	/**
	 * 是否存在于 物料状态
	 * 
	 * @param context
	 * @param qLQTdt
	 * @param m
	 * @return
	 * @throws Throwable
	 */
	private boolean materialStatusIdExist(DefaultContext context, DataTable qLQTdt, int m) throws Throwable {
		// Stays false when the allowed-status list is empty or has no match.
		boolean flg = false;
		// 获取合法的物料状态(码值302)
		String materialStatusIdSql = "select m.MaterialStatusId from LRP_WhTxType_MS m join LRP_WarehouseTxType w on w.oid=m.soid where w.Code=302";
		// Runs for every source row checked; the allowed statuses are those attached to the
		// warehouse transaction type with code 302.
		DataTable materialStatusIddt = context.getDBManager().execPrepareQuery(materialStatusIdSql);

		Long srcMaterialStatusId = TypeConvertor.toLong(qLQTdt.getObject(m, "MaterialStatusId"));
		// 从合法的物料状态中判断源库存
		materialStatusIddt.beforeFirst();
		while (materialStatusIddt.next()) {
			// srcMaterialStatusId is unboxed through compareTo, so a row must carry a status id.
			if (srcMaterialStatusId.compareTo(TypeConvertor.toLong(materialStatusIddt.getObject("MaterialStatusId"))) == 0) {
				flg = true;
				break;
			}
		}
		return flg;
	}

	/**
	 * 策略下架单
	 * 
	 * @param context
	 * @param docs
	 * @param rSdt
	 * @param pLSql
	 * @param mSdt
	 * @param qLQTdt
	 * @param m
	 * @param actualReplenishQty
	 * @throws Throwable
	 */
	private void strategyLoc(DefaultContext context, Set<Document> docs, DataTable rSdt, String pLSql, DataTable mSdt,
			DataTable qLQTdt, int m, BigDecimal actualReplenishQty) throws Throwable {
		// A new document is built on each call, so every source row used gets its own transaction
		// document.
		Document wMTxDB = getNewDoc(context, "LRP_WMTx");
		wMTxDB.setNew();
		// Lines are appended to this detail table. newDetailData then fills the row that was
		// inserted last.
		DataTable wMTxDBdt = wMTxDB.get("LRP_WMTx_L");
		/* 策略类型:随机 0;定点 1;固定 2; */
		Integer strategyType = TypeConvertor.toInteger(rSdt.getObject("StrategyType"));
		/* 储位排序规则 */
		String pickLocSortSql = TypeConvertor.toString(rSdt.getObject("PickLocSortSql"));
		Long materialId = TypeConvertor.toLong(mSdt.getObject("OID"));
		Long materialTypeId = TypeConvertor.toLong(mSdt.getObject("MaterialTypeId"));
		// *************************************************随机********************************************************************
		if (strategyType.intValue() == 0) {
			// flag records whether any line was written, so that a document with no lines is
			// neither given a header nor saved. lastIdx holds the last location that was filled
			// only partly.
			boolean flag = false;
			// 查找所有空(库存量+待入量+待补量=0)的目标储位
			DataTable emptyLocdt = emptyNullLocSelect(context, pickLocSortSql, pLSql);
			// lastIdx is reset to -1 whenever the remainder has been placed, so addToLastLine runs
			// only when quantity is still left after the loop.
			int lastIdx = -1;

			for (int i = 0; i < emptyLocdt.size(); i++) {
				Long curOID = TypeConvertor.toLong(emptyLocdt.getObject(i, "OID"));
				// Locations already planned earlier in this run are skipped even though the
				// database still shows them as empty.
				if (!hs.containsKey(curOID)) {
					wMTxDBdt.afterLast();
					/* 储位 */
					String locSql = "select LocTypeId,SpecifyMaterialId,SpecifyMaterialTypeId from LRP_Location where OID=?";
					DataTable locdt = context.getDBManager().execPrepareQuery(locSql, curOID);

					if (locdt.size() != 0) {
						locdt.first();
						// A location bound to a material accepts only that material, and also only
						// the matching material type when the location names one. A location bound
						// only to a type accepts any material of that type. Zero means no
						// restriction.
						Long specifyMaterialId = TypeConvertor.toLong(locdt.getObject("SpecifyMaterialId"));
						Long specifyMaterialTypeId = TypeConvertor.toLong(locdt.getObject("SpecifyMaterialTypeId"));
						/* 针对特殊储位指定分解作出的逻辑 begin */
						if (specifyMaterialId.compareTo(new Long(0)) > 0) {
							if (specifyMaterialTypeId == 0) {
								if (specifyMaterialId.compareTo(materialId) != 0) {
									continue;
								}
							} else {
								if ((specifyMaterialId.compareTo(materialId) != 0)
										|| (specifyMaterialTypeId.compareTo(materialTypeId) != 0)) {
									continue;
								}
							}
						} else {
							if (specifyMaterialTypeId.compareTo(new Long(0)) > 0) {
								if (specifyMaterialTypeId.compareTo(materialTypeId) != 0) {
									continue;
								}
							}
						}
						/* 针对特殊储位指定分解作出的逻辑 end */
						// 根据物料和储位类型获取最大理论存量
						DataTable maLocdt = maLocSelect(context, materialId, TypeConvertor.toLong(locdt.getObject("LocTypeId")));

						// With no max-quantity row for this material and location type, the
						// location is skipped.
						if (maLocdt.size() != 0) {
							// 获取最大理论存量
							BigDecimal qty = TypeConvertor.toBigDecimal(maLocdt.getObject("Qty"));
							// A max quantity of zero also skips the location.
							if (qty.compareTo(BigDecimal.ZERO) != 0) {
								wMTxDBdt.insert();
								// Each location is filled up to its maximum while quantity
								// remains. The last candidate location takes the whole remainder,
								// even beyond its maximum; when that one is skipped, the last
								// location filled takes it. Example: 75 to place over maxima 30, 30
								// and 10 gives 30, 30 and 15.
								if (qty.compareTo(actualReplenishQty) == -1) {
									if (i != emptyLocdt.size() - 1) {
										wMTxDBdt.setNumeric("Qty", qty);
										wMTxDBdt.setNumeric("BasicQty", qty);
										actualReplenishQty = actualReplenishQty.subtract(qty);
										newDetailData(wMTxDB, mSdt, qLQTdt, m, emptyLocdt, i);
										hs.put(curOID, qty);
										flag = true;
										lastIdx = i;
										continue;
									} else {
										wMTxDBdt.setNumeric("Qty", actualReplenishQty);
										wMTxDBdt.setNumeric("BasicQty", actualReplenishQty);
									}
								} else {
									wMTxDBdt.setNumeric("Qty", actualReplenishQty);
									wMTxDBdt.setNumeric("BasicQty", actualReplenishQty);
								}
								newDetailData(wMTxDB, mSdt, qLQTdt, m, emptyLocdt, i);
								hs.put(curOID, actualReplenishQty);
								flag = true;
								lastIdx = -1;
								break;
							}
						}
					}

				}
			}
			// Quantity left after the loop goes onto the last partly filled line, not onto a new
			// location.
			if (lastIdx >= 0) {
				addToLastLine(wMTxDBdt, emptyLocdt, lastIdx, actualReplenishQty);
			}
			// The header is filled from the same source row as the lines and then collected for
			// saving.
			if (flag) {
				newHeadData(wMTxDB, qLQTdt, m);
				docs.add(wMTxDB);
			}
		}
		// *************************************************定点********************************************************************
		if (strategyType.intValue() == 1) {
			boolean flag = false;
			// 查询指定此物料及物料类型的定点储位
			DataTable locdt = staticLocSelect(context, materialId, pickLocSortSql, pLSql, materialTypeId);
			int lastIdx = -1;

			// Candidate locations are those restricted to exactly this material and material type,
			// in PickLocSortSql order.
			for (int i = 0; i < locdt.size(); i++) {
				Long locOID = TypeConvertor.toLong(locdt.getObject(i, "OID"));
				// Reads the max quantity for the location's type as configured for this material.
				// The value is read from the current row of the result.
				String qtySSql = "select mt.Qty from LRP_MaterialLocType mt join LRP_Material m on mt.soid=m.oid join LRP_Location loc on loc.SpecifyMaterialId=m.oid "
						+ "where m.oid=? and loc.LocTypeId=mt.LocType and loc.oid=?";
				DataTable qtySSqldt = context.getDBManager().execPrepareQuery(qtySSql, materialId, locOID);
				BigDecimal qty = TypeConvertor.toBigDecimal(qtySSqldt.getObject("Qty"));

				String quantQtySql = "select sum(OnhandQty) as OnhandQty,sum(ExpectReplenishQty) as ExpectReplenishQty from LRP_Quant where MaterialId=? and LocationId=? group by MaterialId,LocationId";
				// Sums stock of this material in the location. With no stock row, both values stay
				// zero.
				DataTable quantQtydt = context.getDBManager().execPrepareQuery(quantQtySql, materialId, locOID);
				BigDecimal onhandQty = new BigDecimal(0);
				BigDecimal expectReplenishQty = new BigDecimal(0);
				if (quantQtydt.size() > 0) {
					onhandQty = TypeConvertor.toBigDecimal(quantQtydt.getObject("OnhandQty"));
					expectReplenishQty = TypeConvertor.toBigDecimal(quantQtydt.getObject("ExpectReplenishQty"));
				}

				if (hs.containsKey(locOID)) {
					// A location already planned in this run uses its planned level in place of
					// the database on-hand.
					onhandQty = hs.get(locOID);
				}
				// Room left in the location. For example, a max of 50, on-hand 20 and pending 5
				// leave 25.
				BigDecimal recommendationQty = qty.subtract(onhandQty.add(expectReplenishQty));
				// 如果推荐补货数量不为正,跳过 [理论存量-现存量-待补量]>0: 当前库存小于理论库存量(补货)
				if (recommendationQty.compareTo(BigDecimal.ZERO) > 0) {
					wMTxDBdt.afterLast();
					wMTxDBdt.insert();
					// If this location can take the whole remainder, or it is the last candidate,
					// everything left goes here and the search stops (a skipped last candidate
					// leaves it to the last location filled). Otherwise the location is
					// filled to its recommendation and the rest carries on to the next one.
					if (recommendationQty.compareTo(actualReplenishQty) != -1) {
						wMTxDBdt.setNumeric("Qty", actualReplenishQty);
						wMTxDBdt.setNumeric("BasicQty", actualReplenishQty);
						newDetailData(wMTxDB, mSdt, qLQTdt, m, locdt, i);
						hs.put(locOID, onhandQty.add(actualReplenishQty));
						flag = true;
						lastIdx = -1;
						break;
					} else {
						if (i == locdt.size() - 1) {
							wMTxDBdt.setNumeric("Qty", actualReplenishQty);
							wMTxDBdt.setNumeric("BasicQty", actualReplenishQty);
							newDetailData(wMTxDB, mSdt, qLQTdt, m, locdt, i);
							hs.put(locOID, onhandQty.add(actualReplenishQty));
							flag = true;
							lastIdx = -1;
							break;
						} else {
							wMTxDBdt.setNumeric("Qty", recommendationQty);
							wMTxDBdt.setNumeric("BasicQty", recommendationQty);
							newDetailData(wMTxDB, mSdt, qLQTdt, m, locdt, i);
							hs.put(locOID, onhandQty.add(recommendationQty));
							flag = true;
							// The remainder carries on to the next location. For example, 40 to
							// move with room 25 leaves 15.
							actualReplenishQty = actualReplenishQty.subtract(recommendationQty);
							lastIdx = i;
						}
					}
				}
			}
			if (lastIdx >= 0) {
				addToLastLine(wMTxDBdt, locdt, lastIdx, actualReplenishQty);
			}
			if (flag) {
				newHeadData(wMTxDB, qLQTdt, m);
				docs.add(wMTxDB);
			}
		}
		// *************************************************固定************************************************************************
		if (strategyType.intValue() == 2) {
			/* 只能往一个储位上进行补货 */
			DataTable existLocdt = existLocSelect(context, pLSql, materialId, pickLocSortSql);

			// Uses only the first location returned, which already holds this material, and puts
			// the whole quantity there. No capacity check is made and hs is not updated.
			if (existLocdt.size() > 0) {
				newHeadData(wMTxDB, qLQTdt, m);
				wMTxDBdt.afterLast();
				wMTxDBdt.insert();
				newDetailData(wMTxDB, mSdt, qLQTdt, m, existLocdt, 0);
				wMTxDBdt.setNumeric("Qty", actualReplenishQty);
				wMTxDBdt.setNumeric("BasicQty", actualReplenishQty);
				docs.add(wMTxDB);
			}
		}
	}

	/**
	 * LRP_Quant库存
	 * 
	 * @param context
	 * @param rSdt
	 * @return
	 * @throws Throwable
	 */
	private String quantCheckSql(DefaultContext context, DataTable rSdt) throws Throwable {
		// The three fragments are checked by LRP_StategySqlCheck before being joined. The where
		// clause is appended only when it is non-empty; the sort is applied by the outer query
		// that embeds this result. Example: check "select * from LRP_Quant q" and where
		// "q.OnhandQty>0" give "select * from LRP_Quant q where q.OnhandQty>0".
		String quantCheckSql = TypeConvertor.toString(rSdt.getObject("QuantCheckSql"));
		String quantWhereSql = TypeConvertor.toString(rSdt.getObject("QuantWhereSql"));
		String quantSortSql = TypeConvertor.toString(rSdt.getObject("QuantSortSql"));
		String errorMessageString = "验证库存匹配有效性时出错，请检查库存检查SQL、库存匹配SQL和库存排序SQL。";
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(quantCheckSql);
		params.add(quantWhereSql);
		params.add(quantSortSql);
		params.add(errorMessageString);
		LRP_StategySqlCheck sqlCheck = new LRP_StategySqlCheck();
		sqlCheck.doCmd(context, params);

		// The fragment built here becomes the subquery ql that calculateReplenishQty joins
		// against.
		String quantLocSql = "";
		if (quantWhereSql != null && !quantWhereSql.equals("")) {
			quantLocSql = quantCheckSql + " where " + quantWhereSql;
		} else {
			quantLocSql = quantCheckSql;
		}
		return quantLocSql;
	}

	/**
	 * LRP_Location储位
	 * 
	 * @param context
	 * @param rSdt
	 * @return
	 * @throws Throwable
	 */
	private String pickLocSql(DefaultContext context, DataTable rSdt) throws Throwable {
		// Builds and checks the destination-location fragment in the same way as quantCheckSql.
		// Its result is the subquery pl used by every target-location lookup.
		String pickLocCheckSql = TypeConvertor.toString(rSdt.getObject("PickLocCheckSql"));
		String pickLocWhereSql = TypeConvertor.toString(rSdt.getObject("PickLocWhereSql"));
		String pickLocSortSql = TypeConvertor.toString(rSdt.getObject("PickLocSortSql"));
		String errorMessageString = "验证库存匹配有效性时出错，请检查库存检查SQL、库存匹配SQL和库存排序SQL。";
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(pickLocCheckSql);
		params.add(pickLocWhereSql);
		params.add(pickLocSortSql);
		params.add(errorMessageString);
		LRP_StategySqlCheck sqlCheck = new LRP_StategySqlCheck();
		sqlCheck.doCmd(context, params);

		String pickLocSql = "";
		if (pickLocWhereSql != null && !pickLocWhereSql.equals("")) {
			pickLocSql = pickLocCheckSql + " where " + pickLocWhereSql;
		} else {
			pickLocSql = pickLocCheckSql;
		}
		return pickLocSql;
	}

	/**
	 * 查询定点储位
	 * 
	 * @param context
	 * @param materialId
	 * @param pickLocSortSql
	 * @param pLSql
	 * @param MaterialTypeId
	 * @return
	 * @throws Throwable
	 */
	private DataTable staticLocSelect(DefaultContext context, Long materialId, String pickLocSortSql, String pLSql,
			Long MaterialTypeId) throws Throwable {
		// The sort text is applied with equals, so pickLocSortSql must not be null.
		DataTable locdt = null;
		String plSql = pLSql;
		String sortSql = "";
		if (!pickLocSortSql.equals("")) {
			sortSql = " order by " + pickLocSortSql;
		}
		try {
			// Matches location restrictions exactly, so a location restricted by material only,
			// with type zero, is returned only when the type argument is also zero.
			String locSql = new StringBuilder().append("select l.* from (").append(plSql).append(")pl")
					.append(" join  LRP_Location l on pl.OID=l.OID")
					.append(" and l.SpecifyMaterialId=? and l.SpecifyMaterialTypeId=?").append(sortSql).toString();
			locdt = context.getDBManager().execPrepareQuery(locSql, materialId, MaterialTypeId);
		} catch (SQLException e) {
			throw new SQLException("SQL语句拼写错误");
		}
		return locdt;
	}

	/**
	 * 查询不含货的动态储位
	 * 
	 * @param context
	 * @param pickLocSortSql
	 * @param pLSql
	 * @return
	 * @throws Throwable
	 */
	private DataTable emptyNullLocSelect(DefaultContext context, String pickLocSortSql, String pLSql) throws Throwable {
		String plSql = pLSql;
		String sortSql = "";
		if (!pickLocSortSql.equals("")) {
			sortSql = " order by " + pickLocSortSql;
		}

		// The left join with the filter q.MaterialId is null keeps only locations that have no
		// quant row with positive on-hand, expected-in or expected-replenish quantity for any
		// material.
		String locSql = new StringBuilder().append("select l.* from (").append(plSql)
				.append(") pl join LRP_Location l on pl.oid=l.oid join LRP_Storearea a on L.StoreareaId = a.OID")
				.append(" join LRP_LocType t on l.LocTypeId = t.OID left join")
				.append(" (select quant.LocationId,quant.MaterialId from LRP_Quant quant  where quant.OnhandQty>0 or quant.ExpectInQty>0 or quant.ExpectReplenishQty>0)q")
				.append(" on q.LocationId=l.OID where q.MaterialId is null and l.WarehouseCenterId=? and a.IsRecvArea=0")
				.append(" and a.IsShipArea=0 and a.IsSampleTestArea=0 and a.IsKittingArea=0 ").append(sortSql).toString();
		// Not filtered by material here; strategyLoc applies each location's material and type
		// restrictions afterwards.
		DataTable Locddt = context.getDBManager().execPrepareQuery(locSql, warehouseCenterId);
		return Locddt;
	}

	/**
	 * 查询固定目标储位
	 * 
	 * @param context
	 * @param pLSql       计算好的储位
	 * @param MaterialId
	 * @param pickLocSortSql
	 * @return
	 * @throws Throwable
	 */
	private DataTable existLocSelect(DefaultContext context, String pLSql, Long MaterialId, String pickLocSortSql)
			throws Throwable {
		String plSql = pLSql;
		String sortSql = "";
		if (!pickLocSortSql.equals("")) {
			sortSql = " order by " + pickLocSortSql;
		}
		// Returns locations from the fragment that already hold positive on-hand of this material,
		// joined once for each matching quant row.
		String locSql = new StringBuilder().append("select L.* from LRP_Location L join LRP_Quant q")
				.append(" on q.LocationId=l.OID join (").append(plSql)
				.append(")pl on pl.OID = l.oid and q.MaterialId=? and q.OnhandQty>0 ").append(sortSql).toString();
		DataTable locdt = context.getDBManager().execPrepareQuery(locSql, MaterialId);
		return locdt;
	}

	/**
	 * 通过物料与储位类型获取最大理论存量，即物料与储位关系
	 * 
	 * @param context
	 * @param materialId
	 * @param locTypeId
	 * @return
	 * @throws Throwable
	 */
	private DataTable maLocSelect(DefaultContext context, Long materialId, Long locTypeId) throws Throwable {
		// LRP_MaterialLocType rows are child rows of the material (soid), one per location type.
		// Callers read Qty from the current row.
		String maLocSql = "select l.* from LRP_MaterialLocType l join LRP_Material h on h.oid = l.soid "
				+ " where h.oid=? and l.LocType=?";
		DataTable maLocdt = context.getDBManager().execPrepareQuery(maLocSql, materialId, locTypeId);
		return maLocdt;
	}

	/**
	 * 生成头档
	 * 
	 * @param wMTxDB
	 * @param qLQTdt
	 * @param m
	 */
	// Adds the rest to the last line inserted, which moves into row lastIdx of locdt, and to
	// that location's planned quantity.
	private void addToLastLine(DataTable wMTxDBdt, DataTable locdt, int lastIdx, BigDecimal restQty) {
		// lastIdx is set only right after hs.put for that location, so hs.get finds a value here.
		Long lastOID = TypeConvertor.toLong(locdt.getObject(lastIdx, "OID"));
		wMTxDBdt.last();
		wMTxDBdt.setNumeric("Qty", wMTxDBdt.getNumeric("Qty").add(restQty));
		wMTxDBdt.setNumeric("BasicQty", wMTxDBdt.getNumeric("BasicQty").add(restQty));
		// Keeps the planned level in step with the line. For example, a planned 30 plus a rest of
		// 15 becomes 45.
		hs.put(lastOID, hs.get(lastOID).add(restQty));
	}

	/**
	 * The header takes its owner from the source stock row and is stamped with status 200, the
	 * current time and transaction type code 302.
	 */
	private void newHeadData(Document wMTxDB, DataTable qLQTdt, int m) {
		Long srcOwnerId = TypeConvertor.toLong(qLQTdt.getObject(m, "OwnerId"));
		DataTable wMTxDBht = wMTxDB.get("LRP_WMTx_H");
		wMTxDBht.setLong("OwnerId", srcOwnerId);
		wMTxDBht.setLong("WarehouseCenterId", warehouseCenterId);
		wMTxDBht.setInt("Status", 200);
		wMTxDBht.setDateTime("TxDateTime", new Date());
		wMTxDBht.setString("TxTypeCode", "302");
	}

	/**
	 * 生成表体
	 * 
	 * @param wMTxDB
	 * @param mSdt
	 * @param qLQTdt
	 * @param m
	 * @param locdt
	 * @param i
	 */
	private void newDetailData(Document wMTxDB, DataTable mSdt, DataTable qLQTdt, int m, DataTable locdt, int i) {
		// Writes into the current row of the detail table, which callers have just inserted.
		DataTable wMTxDBdt = wMTxDB.get("LRP_WMTx_L");
		wMTxDBdt.setLong("MaterialId", TypeConvertor.toLong(mSdt.getObject("OID")));
		wMTxDBdt.setString("MaterialUnit", TypeConvertor.toString(mSdt.getObject("BasicUnit")));
		wMTxDBdt.setString("SrcBatchNo", TypeConvertor.toString(qLQTdt.getObject(m, "BatchNo")));
		wMTxDBdt.setDateTime("SrcManufDate", TypeConvertor.toDate(qLQTdt.getObject(m, "ManufDate")));
		wMTxDBdt.setDateTime("SrcExpireDate", TypeConvertor.toDate(qLQTdt.getObject(m, "ExpireDate")));
		wMTxDBdt.setLong("SrcProjectId", TypeConvertor.toLong(qLQTdt.getObject(m, "ProjectId")));
		wMTxDBdt.setDateTime("SrcRecvDate", TypeConvertor.toDate(qLQTdt.getObject(m, "RecvDate")));
		wMTxDBdt.setString("SrcStrUserDef1", TypeConvertor.toString(qLQTdt.getObject(m, "StrUserDef1")));
		wMTxDBdt.setString("SrcStrUserDef2", TypeConvertor.toString(qLQTdt.getObject(m, "StrUserDef2")));
		wMTxDBdt.setString("SrcStrUserDef3", TypeConvertor.toString(qLQTdt.getObject(m, "StrUserDef3")));
		wMTxDBdt.setString("SrcStrUserDef4", TypeConvertor.toString(qLQTdt.getObject(m, "StrUserDef4")));
		wMTxDBdt.setString("SrcStrUserDef5", TypeConvertor.toString(qLQTdt.getObject(m, "StrUserDef5")));
		wMTxDBdt.setLong("SrcDictUserDef1", TypeConvertor.toLong(qLQTdt.getObject(m, "DictUserDef1")));
		wMTxDBdt.setLong("SrcDictUserDef2", TypeConvertor.toLong(qLQTdt.getObject(m, "DictUserDef2")));
		wMTxDBdt.setLong("SrcDictUserDef3", TypeConvertor.toLong(qLQTdt.getObject(m, "DictUserDef3")));
		wMTxDBdt.setLong("SrcDictUserDef4", TypeConvertor.toLong(qLQTdt.getObject(m, "DictUserDef4")));
		wMTxDBdt.setLong("SrcDictUserDef5", TypeConvertor.toLong(qLQTdt.getObject(m, "DictUserDef5")));
		wMTxDBdt.setDateTime("SrcDateUserDef1", TypeConvertor.toDate(qLQTdt.getObject(m, "DateUserDef1")));
		wMTxDBdt.setDateTime("SrcDateUserDef2", TypeConvertor.toDate(qLQTdt.getObject(m, "DateUserDef2")));
		wMTxDBdt.setNumeric("SrcNumUserDef1", TypeConvertor.toBigDecimal(qLQTdt.getObject(m, "NumUserDef1")));
		wMTxDBdt.setNumeric("SrcNumUserDef2", TypeConvertor.toBigDecimal(qLQTdt.getObject(m, "NumUserDef2")));
		wMTxDBdt.setNumeric("SrcNumUserDef3", TypeConvertor.toBigDecimal(qLQTdt.getObject(m, "NumUserDef3")));
		wMTxDBdt.setLong("SrcStoreroomId", TypeConvertor.toLong(qLQTdt.getObject(m, "StoreroomId")));
		wMTxDBdt.setLong("SrcStoreareaId", TypeConvertor.toLong(qLQTdt.getObject(m, "StoreareaId")));
		wMTxDBdt.setLong("SrcLocationId", TypeConvertor.toLong(qLQTdt.getObject(m, "LocationId")));
		wMTxDBdt.setLong("SrcMaterialStatusId", TypeConvertor.toLong(qLQTdt.getObject(m, "MaterialStatusId")));
		wMTxDBdt.setString("SrcHandingUnitNo", TypeConvertor.toString(qLQTdt.getObject(m, "HandingUnitNo")));
		// Source attributes (batch, dates, project, user-defined fields, area, location, status
		// and handling unit) are copied from source row m so the move targets exactly that stock.
		wMTxDBdt.setInt("Status", 10);
		wMTxDBdt.setLong("DestStoreroomId", TypeConvertor.toLong(locdt.getObject(i, "StoreroomId")));
		wMTxDBdt.setLong("DestStoreareaId", TypeConvertor.toLong(locdt.getObject(i, "StoreareaId")));
		wMTxDBdt.setLong("DestLocationId", TypeConvertor.toLong(locdt.getObject(i, "OID")));
		// The destination comes from locdt row i, with the handling unit fixed to "*".
		wMTxDBdt.setString("DestHandingUnitNo", "*");
		// Both reference line ids are taken from the source row's RefLineOID.
		wMTxDBdt.setLong("SrcRefLineOID", TypeConvertor.toLong(qLQTdt.getObject(m, "RefLineOID")));
		wMTxDBdt.setLong("DestRefLineOID", TypeConvertor.toLong(qLQTdt.getObject(m, "RefLineOID")));
	}

	/**
	 * 保存数据
	 * 
	 * @param context
	 * @param savedocs
	 * @throws Throwable
	 */
	private void save(DefaultContext context, Set<Document> savedocs) throws Throwable {
		// An empty set saves nothing, and start still commits.
		if (savedocs.size() > 0) {
			for (Document doc : savedocs) {
				SaveData sa = new SaveData("LRP_WMTx", null, doc);
				// The data object for LRP_WMTx is set on the context before each save.
				context.setDataObject(context.getVE().getMetaFactory().getDataObject("LRP_WMTx"));
				sa.save(context);
				// Committing after each document means that documents saved earlier stay committed
				// if a later save throws.
				context.getDBManager().commit();
			}
		}
	}

	/**
	 * 创建一个空单据
	 * 
	 * @param context
	 * @param DOkey
	 * @return
	 * @throws Throwable
	 */
	private Document getNewDoc(DefaultContext context, String DOkey) throws Throwable {
		// Builds an empty document from the metadata of the given data object key; the caller
		// marks it as new.
		MetaDataObject dataObject = context.getVE().getMetaFactory().getDataObject(DOkey);
		Document wMTxDB = DocumentUtil.newDocument(dataObject);
		return wMTxDB;
	}

}

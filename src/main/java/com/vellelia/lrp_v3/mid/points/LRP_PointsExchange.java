/*
 * Spends a user's points on an exchange item. doCmd prices the item as its per-unit Points times
 * the quantity and checks both the caller's balance and the stored unused balance. It then
 * enforces the per-user limit, all before anything is written. A zero price only writes an
 * exchange record; otherwise updateAddRecords takes points from award records, earliest expiry
 * first, and insertUPERecords stores the amount taken from each as lines. Coupons are generated
 * last, after the save calls for points and the exchange record have run.
 */
package com.vellelia.lrp_v3.mid.points;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.lrp_v3.mid.coupon.LRP_GenCouponRecord;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LRP_PointsExchange implements IExtService {
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {

		//前台需传入参数：userID,exchangeItemOID,availablePoints,exchangeQty
		if (paras.size() != 4) {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0062", "参数错误，请确认！");
			throw new CustomUserException(1, errormsg);
		}

		//设置参数	
		Long userID = TypeConvertor.toLong(paras.get(0));
		Long exchangeItemOID = TypeConvertor.toLong(paras.get(1));
		BigDecimal availablePoints = TypeConvertor.toBigDecimal(paras.get(2));
		BigDecimal exchangeQty = TypeConvertor.toBigDecimal(paras.get(3));
		// A quantity of zero is allowed: it prices to zero, writes a free exchange record with Qty
		// 0 and issues no coupons.
		if (exchangeQty.compareTo(BigDecimal.ZERO) < 0) {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0062", "参数错误，请确认！");
			throw new CustomUserException(1, errormsg);
		}

		DefaultContext newContext = new DefaultContext(context);
		LoadData load = new LoadData("LRP_ExchangeItem", exchangeItemOID.longValue());
		Document exchangeItemDoc = load.load(newContext, null);
		DataTable exchangeItemHead = exchangeItemDoc.get("LRP_UPExchangeItem_H");
		
		// An item worth 50 points exchanged 3 times costs 150.
		BigDecimal points = TypeConvertor.toBigDecimal(exchangeItemHead.getObject("Points"));
		points = points.multiply(exchangeQty);
		
		//验证可用积分是否足够
		if (availablePoints.compareTo(points) == -1 || getUnusedPoints(context, userID).compareTo(points) == -1) {
			//抛出错误
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0077", "您的可用积分不足！");
			// Both the caller's figure and the stored sum from getUnusedPoints must cover the
			// price, and either one falling short rejects the exchange.
			throw new CustomUserException(1, errormsg);		
		} 
		
		//验证每人限兑
		checkExchangeLimits(context, exchangeItemOID, userID, exchangeQty);		
			
		// The limit check has already run, so free items also count toward LimitsPerUser and are
		// bound by it.
		if (points.compareTo(BigDecimal.ZERO) == 0) {//验证是否0积分，是，直接兑换，且不修改积分明细账
		//不需要修改积分，插入商品兑换记录账
			insertUPERecordsByFree(context, userID, exchangeItemOID, exchangeQty);			
		} else {//否，修改积分明细账，并且插入商品兑换记录账：
		//A.根据积分折抵更新：可用积分记录（增值积分账）明细账的已使用积分
			Map<Long, BigDecimal> map = updateAddRecords(context, userID, points);		
		//B.插入积分兑换记录（商品兑换记录账）
			insertUPERecords(context, userID, exchangeItemOID, exchangeQty, points, map);		
		}		

		//按兑换数量插入优惠券生成记录
		insertCouponRecord(context, exchangeItemOID, userID, exchangeQty); 

	
		return true;
	}


	/**
	 * Sums Points minus UsedPoints over the user's records with UseStatus '0'. Status and
	 * ExpireDate are not part of the filter. With no records the sum is zero.
	 */
	private BigDecimal getUnusedPoints(DefaultContext context, Long userID) throws Throwable {
		String unusedSql = "SELECT Points, UsedPoints FROM LRP_AddRecords WHERE UserId = ? AND UseStatus = '0'";
		DataTable unusedDt = context.getDBManager().execPrepareQuery(unusedSql, new Object[] {userID});
		BigDecimal total = BigDecimal.ZERO;
		for (int i = 0; i < unusedDt.size(); i++) {
			BigDecimal p = TypeConvertor.toBigDecimal(unusedDt.getObject(i, "Points"));
			BigDecimal u = TypeConvertor.toBigDecimal(unusedDt.getObject(i, "UsedPoints"));
			total = total.add(p.subtract(u));
		}
		return total;
	}

	private void checkExchangeLimits(DefaultContext context, Long exchangeItemOID, Long userID, BigDecimal exchangeQty) throws Throwable {		
		
		// Grouping by user and item gives at most one row. With no earlier exchange there is no
		// row and sumQty stays zero.
		String sumRecordsSql = "SELECT SUM(Qty) qty FROM LRP_UPE_Records_H WHERE OwnerUserId = ? AND UPEItemId = ? GROUP BY OwnerUserId, UPEItemId";
		String limitsPerUserSql = "SELECT LimitsPerUser FROM LRP_UPExchangeItem_H WHERE OID = ?";
		
		DataTable sumRecordsDt = null;
		DataTable limitsPerUserDt = null;
		try {
			sumRecordsDt = context.getDBManager().execPrepareQuery(sumRecordsSql, new Object[] {userID, exchangeItemOID});
			limitsPerUserDt = context.getDBManager().execPrepareQuery(limitsPerUserSql, new Object[] {exchangeItemOID});
		} catch (Throwable e) {
			throw e;
		}
				
		BigDecimal sumQty = BigDecimal.ZERO;
		if (sumRecordsDt.size() > 0) {sumQty = TypeConvertor.toBigDecimal(sumRecordsDt.getObject(0, "qty"));}
		
		BigDecimal limitsPerUser = BigDecimal.ZERO;
		if (limitsPerUserDt.size() > 0) {limitsPerUser = TypeConvertor.toBigDecimal(limitsPerUserDt.getObject(0, "LimitsPerUser"));}
		
		// A LimitsPerUser of zero, or a missing item row, means no limit. With a limit of 3, 2
		// already taken and 2 requested, the total is 4, so the request is rejected with the
		// message built as prefix + 3 + suffix.
		if (limitsPerUser.compareTo(BigDecimal.ZERO) == 1 && sumQty.add(exchangeQty).compareTo(limitsPerUser) == 1) {
			String errormsg1 =  MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0007", "该券只能兑换");
		    String errormsg2 =  MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0008", "次！");			    	
			throw new CustomUserException(1, errormsg1 + limitsPerUser + errormsg2);
		}

	}

	/**
	 * Calls LRP_GenCouponRecord once per coupon row per unit, so quantity 2 with 3 coupon lines
	 * makes 6 calls. The LEFT JOIN yields a single row with a null CouponId when the item has no
	 * lines.
	 */
	private void insertCouponRecord(DefaultContext context, Long exchangeItemOID, Long userID, BigDecimal exchangeQty) throws Throwable {
		
		String couponSql = "SELECT CouponId FROM LRP_UPExchangeItem_H h LEFT JOIN LRP_UPEI_Coupon_L l ON h.OID = l.SOID WHERE h.OID = ?";	
		
		DataTable couponDt = null;
		try {
			couponDt = context.getDBManager().execPrepareQuery(couponSql, new Object[] {exchangeItemOID});
		} catch (Throwable e) {
			throw e;
		}		

		LRP_GenCouponRecord gcr = new LRP_GenCouponRecord();
		
		// intValue drops any fraction, so a quantity of 2.5 issues coupons twice.
		for (int j = 0; j < exchangeQty.intValue(); j++) {
			for (int i = 0; i < couponDt.size(); i++) {
				Long couponId = TypeConvertor.toLong(couponDt.getObject(i, "CouponId"));
				gcr.genNewCouponRecord(context, couponId, userID);	
			}			
		}

	}


	/**
	 * Writes only a header with zero Points and no lines, and unlike insertUPERecords it sets no
	 * Status.
	 */
	private void insertUPERecordsByFree(DefaultContext context, Long userID, Long exchangeItemOID, BigDecimal exchangeQty) throws Throwable {
		DefaultContext newContext = new DefaultContext(context);
		MetaDataObject mo = newContext.getVE().getMetaFactory().getDataObject("LRP_UPE_Records");
		Document doc = DocumentUtil.newDocument(mo);
		doc.setNew();
		
		DataTable dtHead = doc.get("LRP_UPE_Records_H");
		dtHead.setLong("OwnerUserId", userID);
		dtHead.setLong("UPEItemId", exchangeItemOID);
		dtHead.setDateTime("ExchangeTime", new Date());
		dtHead.setNumeric("Qty", exchangeQty);
		dtHead.setNumeric("Points", BigDecimal.ZERO);
																				
		SaveData save = new SaveData(mo, null, doc);
		save.save(newContext);
		
	}


	/**
	 * Writes the header with the total price and Status 100, plus one line per award record
	 * touched that holds the record's OID and the points taken from it.
	 */
	private void insertUPERecords(DefaultContext context, Long userID, Long exchangeItemOID, BigDecimal exchangeQty,
			BigDecimal points, Map<Long, BigDecimal> map) throws Throwable {
		DefaultContext newContext = new DefaultContext(context);
		MetaDataObject mo = newContext.getVE().getMetaFactory().getDataObject("LRP_UPE_Records");
		Document doc = DocumentUtil.newDocument(mo);
		doc.setNew();
		
		DataTable dtHead = doc.get("LRP_UPE_Records_H");
		DataTable dtLine = doc.get("LRP_UPE_Records_L");
		
		dtHead.setLong("OwnerUserId", userID);
		dtHead.setLong("UPEItemId", exchangeItemOID);
		dtHead.setDateTime("ExchangeTime", new Date());
		dtHead.setNumeric("Qty", exchangeQty);
		dtHead.setNumeric("Points", points);
		dtHead.setInt("Status",100);
		
		//使用map的遍历方法
		 for(Map.Entry<Long, BigDecimal> entry : map.entrySet()) {
			 Long uparId = entry.getKey();
			 BigDecimal usePoints = entry.getValue();
			 
			 dtLine.afterLast();
			 dtLine.insert();
			 dtLine.setLong("UPARId", uparId);
			 dtLine.setNumeric("Points", usePoints);
		 }   
																				
		SaveData save = new SaveData(mo, null, doc);
		save.save(newContext);
	}


	/**
	 * Walks the user's unused award records by ascending ExpireDate and keeps a running total of
	 * their unused points. While the price covers the total, each record is used up and marked
	 * UseStatus 1. The first record that would overshoot is charged only the remainder, and the
	 * method then returns. For example, a price of 150 against records with 100 and 80 unused uses
	 * up the first, adds 50 to the second and maps 100 and 50.
	 */
	private Map<Long, BigDecimal> updateAddRecords(DefaultContext context, Long userID, BigDecimal points) throws Throwable {

		Map<Long, BigDecimal> map = new HashMap<Long, BigDecimal>(); 
		String addRecordssql = "SELECT * FROM LRP_AddRecords WHERE UserId = ? AND UseStatus = '0' ORDER BY ExpireDate ASC";
		
		DataTable addRecordsdt = null;
		try {
			addRecordsdt = context.getDBManager().execPrepareQuery(addRecordssql, new Object[] {userID});
		} catch (Throwable e) {
			throw e;
		}
		
		
		BigDecimal sumPoints = BigDecimal.ZERO;
		
		for (int i = 0; i < addRecordsdt.size(); i++) {
			
			Long addRecordsOID = TypeConvertor.toLong(addRecordsdt.getObject(i, "OID"));
			BigDecimal addRecordsPoints = TypeConvertor.toBigDecimal(addRecordsdt.getObject(i, "Points"));
			BigDecimal addRecordsUsedPoints = TypeConvertor.toBigDecimal(addRecordsdt.getObject(i, "UsedPoints"));
			BigDecimal unUsedPoint = addRecordsPoints.subtract(addRecordsUsedPoints);
			
			BigDecimal sumPointsPre = sumPoints;
			sumPoints = sumPoints.add(unUsedPoint);
			
			DefaultContext addRecordsContext = new DefaultContext(context);
			LoadData addRecordsload = new LoadData("LRP_AddRecords", addRecordsOID.longValue());
			Document addRecordsDoc = addRecordsload.load(addRecordsContext, null);
			DataTable addRecordsHead = addRecordsDoc.get("LRP_AddRecords");
			
			
			boolean flag = false;
			
			//A.全部使用情况
			if (points.compareTo(sumPoints) >= 0) {		
				// Setting UsedPoints to Points equals adding unUsedPoint to the old UsedPoints.
				addRecordsHead.setNumeric("UsedPoints",addRecordsPoints);//已使用积分
				addRecordsHead.setString("UseStatus", "1");//已使用 0：否 1：是	
				
				map.put(addRecordsOID, unUsedPoint);
				
			}
			
			//B.部分使用情况 
			if (points.compareTo(sumPoints) < 0) {				
				// If the price equals the running total exactly, the previous record was used up
				// without stopping. This record then gets a remainder of zero, is saved unchanged
				// and is mapped to zero.
				BigDecimal thisUsedPoints = points.subtract(sumPointsPre);
				addRecordsHead.setNumeric("UsedPoints", thisUsedPoints.add(addRecordsUsedPoints));//已使用积分
				
				map.put(addRecordsOID, thisUsedPoints);
				
				flag = true;
				
			}
			
			
			// Each visited record is saved in its own child context before the stop check.
			SaveData save = new SaveData("LRP_AddRecords", null, addRecordsDoc);
			save.save(addRecordsContext);
		
			if (flag) {
				return map;
			}
	
		}
		
		// Reached when the records run out with no partial charge, with every visited record used
		// up.
		return map;
	}

}

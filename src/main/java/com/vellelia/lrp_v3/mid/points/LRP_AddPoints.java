/*
 * Awards points for an order: each active points rule (Status 200) whose OpType is "order" and
 * whose effective window contains the current time produces one new LRP_AddRecords document for
 * the user. doCmd loads all rule heads and all user-level lines once. For each qualifying rule it
 * computes an amount, scales it by the user's level, gets the expiry from calExpireDate and fills
 * the new row through insertUserPointsAddRecords before saving. Each record is saved in its own
 * child context, so one order can yield several records that share the same RefNo.
 */
package com.vellelia.lrp_v3.mid.points;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LRP_AddPoints implements IExtService {
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {

		//前台需传入参数：userID,refNo,订单数量qty
		if (paras.size() != 3) {
			// Any parameter count other than three raises CustomUserException with the localized
			// Error0062 text.
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0062", "参数错误，请确认！");
			throw new CustomUserException(1, errormsg);
		}
		
		Long userID = TypeConvertor.toLong(paras.get(0));
		String refNo = TypeConvertor.toString(paras.get(1));
		BigDecimal qty = TypeConvertor.toBigDecimal(paras.get(2));
		
		String ruleHeadsql = "SELECT * FROM LRP_UserPointsRule_H where Status = 200";
		// The level lines are loaded unfiltered and are matched to a rule by SOID inside the loop.
		String ruleLinesql = "SELECT * FROM LRP_UPR_UserLevel_L";
		
		DataTable ruleHead = null;
		DataTable ruleLine = null;
		try {
			ruleHead = context.getDBManager().execPrepareQuery(ruleHeadsql, new Object[] {});
			ruleLine = context.getDBManager().execPrepareQuery(ruleLinesql, new Object[] {});
		} catch (Throwable e) {
			throw e;
		}
		
		// One timestamp serves the whole call, so every rule is tested against the same instant,
		// inclusive at both ends of its window.
		Date d = new Date();
		BigDecimal value = BigDecimal.ZERO;

		for (int i = 0; i < ruleHead.size(); i++) {		

			DefaultContext newContext = new DefaultContext(context);
			MetaDataObject mo = newContext.getVE().getMetaFactory().getDataObject("LRP_AddRecords");
			Document doc = DocumentUtil.newDocument(mo);
			
			doc.setNew();
			
			DataTable dt = doc.get("LRP_AddRecords");
			
			if (ruleHead.getState(i) != 3) {
				Long ruleOID = TypeConvertor.toLong(ruleHead.getObject(i, "OID"));
				Date effectiveDate = TypeConvertor.toDate(ruleHead.getObject(i, "EffectiveDate"));
				Date expireDate = TypeConvertor.toDate(ruleHead.getObject(i, "ExpireDate"));
				int expire = TypeConvertor.toInteger(ruleHead.getObject(i, "Expire"));
				String expireUnit = TypeConvertor.toString(ruleHead.getObject(i, "ExpireUnit"));
				BigDecimal fixedValue = TypeConvertor.toBigDecimal(ruleHead.getObject(i, "FixedValue"));
				BigDecimal cv = TypeConvertor.toBigDecimal(ruleHead.getObject(i, "CV"));
				String opType = TypeConvertor.toString(ruleHead.getObject(i, "OpType"));
				
				if (d.compareTo(effectiveDate) >= 0 && d.compareTo(expireDate) <= 0){
					
					if (opType.equals("order")) {				
						value = BigDecimal.ZERO;
						// A positive CV overrides FixedValue. With FixedValue 10, CV 2 and qty 3
						// the amount is 6, not 10. If neither is positive the amount stays zero.
						if (fixedValue.compareTo(BigDecimal.ZERO) == 1) {
							value = fixedValue;
						}
						
						if (cv.compareTo(BigDecimal.ZERO) == 1) {
							value = cv.multiply(qty);
						}
								
						String userLevelsql = "SELECT UserLevel FROM USER_Operator WHERE OID = ?";
						
						DataTable userLevelDt = null;
						try {
							userLevelDt = newContext.getDBManager().execPrepareQuery(userLevelsql, new Object[] {userID});
						} catch (Throwable e) {
							throw e;
						}		
						// Only the first row is read, so userID must match an operator row.
						BigDecimal orgUserLevel = TypeConvertor.toBigDecimal(userLevelDt.getObject(0, "UserLevel"));
						
						if (ruleLine.size() > 0) {
							
							for (int j = 0; j < ruleLine.size(); j++) {
								// Only the first line of this rule whose UserLevel equals the
								// user's level applies, so an amount of 6 with a line CV of 1.5
								// becomes 9. With no matching line the amount is kept.
								if (ruleLine.getLong(j, "SOID").equals(ruleOID)) {
									BigDecimal userLevel = TypeConvertor.toBigDecimal(ruleLine.getNumeric(j, "UserLevel"));
									BigDecimal cvLine = TypeConvertor.toBigDecimal(ruleLine.getNumeric(j, "CV"));
									if (userLevel.compareTo(orgUserLevel) == 0) {
										value = value.multiply(cvLine);
										break;
									}
								}
							} 							
						}						
																		
						Date recordExpireDate = calExpireDate(newContext, expire, expireUnit);					
						insertUserPointsAddRecords(newContext, userID, ruleOID, refNo, value, recordExpireDate, dt);						
						
						SaveData save = new SaveData(mo, null, doc);
						save.save(newContext);						
					}
					
				}			
			}			
		}			
		return true;
	}

	/**
	 * Writes the award into the head row: the whole amount as Points, zero UsedPoints, Status 100
	 * and UseStatus "0". UseStatus "0" is the state that LRP_PointsExchange reads when it spends
	 * points.
	 */
	private void insertUserPointsAddRecords(DefaultContext newContext, Long userID, Long ruleOID, String refNo, BigDecimal value, Date recordExpireDate, DataTable dt) {
		dt.setLong("UserId", userID);
		dt.setLong("UserPointsRuleId", ruleOID);				
		dt.setString("RefNo", refNo);
		dt.setNumeric("Points", value);
		dt.setNumeric("UsedPoints", BigDecimal.ZERO);
		dt.setDateTime("ExpireDate", recordExpireDate);	
		dt.setInt("Status", 100);
		dt.setString("UseStatus", "0");
	}

	/**
	 * Adds expire units of Y, M or D to today, then formats and reparses as yyyy-MM-dd to drop the
	 * time of day. For example, 1 M at 15:30 gives midnight one month later. Any other unit
	 * returns null.
	 */
	private Date calExpireDate(DefaultContext newContext, int expire, String expireUnit) throws ParseException {
		String expireDateTemp = "";
		Date recordExpireDate = null;
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		if (expireUnit.equals("Y")) {
			cal.add(Calendar.YEAR, expire);
			expireDateTemp = sdf.format(cal.getTime());	
			recordExpireDate = sdf.parse(expireDateTemp);
		}
		if (expireUnit.equals("M")) {
			cal.add(Calendar.MONTH, expire);
			expireDateTemp = sdf.format(cal.getTime());	
			recordExpireDate = sdf.parse(expireDateTemp);
		}
		if (expireUnit.equals("D")) {
			cal.add(Calendar.DATE, expire);
			expireDateTemp = sdf.format(cal.getTime());	
			recordExpireDate = sdf.parse(expireDateTemp);
		}
		return recordExpireDate;
	}

}

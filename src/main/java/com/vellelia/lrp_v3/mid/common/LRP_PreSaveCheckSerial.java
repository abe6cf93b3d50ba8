/*
 * Before a warehouse transaction is saved, validates its serial-number rows (LRP_WMTxSerial_L)
 * against its detail lines (LRP_WMTx_L) and against serial stock. The checks run only when the
 * stored status is 100 (or there is no stored row) and the new status is 100 or 200, and only for
 * the TxTypeCode sets listed. Each set fixes bIsIn and serialControlFlag. The checks run in this
 * order: duplicate serials in the document, SerialControlMethod of each material loaded in batches
 * of 100, serial quantity per detail line, then LRP_SerialQuant stock. The first failure throws
 * CustomUserException, and success returns true.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 保存单据时校验序列号
 */
public class LRP_PreSaveCheckSerial extends BaseMidFunctionImpl {

	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] Params, IExecutor object) throws Throwable {
		DataTable headdt = context.getDocument().get("LRP_WMTx_H");
		DataTable detaildt = context.getDocument().get("LRP_WMTx_L");
		DataTable serialdt = context.getDocument().get("LRP_WMTxSerial_L");

		String txTypeCode = headdt.getString(0, "TxTypeCode");
		Long oid = TypeConvertor.toLong(headdt.getObject(0, "OID"));

		boolean bCheck = false;
		boolean bIsIn = false;
		int serialControlFlag = 0; // 1表示管控方式为1或2的物料校验序列号,2表示仅管控方式为2的物料校验序列号

		int beforeStatus = 0;
		int afterStatus = headdt.getInt(0, "Status");
		// A missing stored row counts as status 100, so a transaction saved for the first time is
		// checked like a draft.
		String statusSql = new StringBuilder("select Status from LRP_WMTx_H where OID = ").append(oid).toString();
		DataTable dtStatus = context.getDBManager().execPrepareQuery(statusSql);
		if (dtStatus.size() > 0) {
			beforeStatus = TypeConvertor.toInteger(dtStatus.getObject("Status"));
		} else {
			beforeStatus = 100;
		}
		
		// Any other status transition leaves bCheck false, and the method returns true without
		// checking anything.
		if(beforeStatus == 100 && (afterStatus == 100 || afterStatus == 200)){
			if (txTypeCode == null)
				return true;
			// The four code sets do not overlap, so at most one block sets the flags. A code in
			// none of them skips the checks.
			if(txTypeCode.equalsIgnoreCase("101")
					|| txTypeCode.equalsIgnoreCase("102")
					|| txTypeCode.equalsIgnoreCase("103")
					|| txTypeCode.equalsIgnoreCase("104")
					|| txTypeCode.equalsIgnoreCase("402")
					|| txTypeCode.equalsIgnoreCase("406")){
				bCheck = true;
				bIsIn = true;
				serialControlFlag = 1;
			}
			if(txTypeCode.equalsIgnoreCase("112")) {
				bCheck = true;
				bIsIn = true;
				serialControlFlag = 2;
			}
			if(txTypeCode.equalsIgnoreCase("111")
					|| txTypeCode.equalsIgnoreCase("113")
					|| txTypeCode.equalsIgnoreCase("114")
					|| txTypeCode.equalsIgnoreCase("201")
					|| txTypeCode.equalsIgnoreCase("202")
					|| txTypeCode.equalsIgnoreCase("203")
					|| txTypeCode.equalsIgnoreCase("204")
					|| txTypeCode.equalsIgnoreCase("205")
					|| txTypeCode.equalsIgnoreCase("301")
					|| txTypeCode.equalsIgnoreCase("302")
					|| txTypeCode.equalsIgnoreCase("303")
					|| txTypeCode.equalsIgnoreCase("304")
					|| txTypeCode.equalsIgnoreCase("305")
					|| txTypeCode.equalsIgnoreCase("306")
					|| txTypeCode.equalsIgnoreCase("307")
					|| txTypeCode.equalsIgnoreCase("308")
					|| txTypeCode.equalsIgnoreCase("309")
					|| txTypeCode.equalsIgnoreCase("310")){
				bCheck = true;
				bIsIn = false;
				serialControlFlag = 2;
			}
			if(txTypeCode.equalsIgnoreCase("211")
					|| txTypeCode.equalsIgnoreCase("212")
					|| txTypeCode.equalsIgnoreCase("213")
					|| txTypeCode.equalsIgnoreCase("214")
					|| txTypeCode.equalsIgnoreCase("401")
					|| txTypeCode.equalsIgnoreCase("403")){
				bCheck = true;
				bIsIn = false;
				serialControlFlag = 1;
			}
		}
		if(!bCheck)
			return true;
		
		// 检查序列号不能录入重复值
		ArrayList<String> arSerials = new ArrayList<String>();
		String errorSerials = "";
	
		ArrayList<String> allSerialString = new ArrayList<String>();
		ArrayList<Object[]> allSerialParams = new ArrayList<Object[]>();
		ArrayList<Object> serialParams = new ArrayList<Object>();
		ArrayList<String> allSerials = new ArrayList<String>();
		String serials = "";
		int count = 0;
		
		// Each serial is compared, ignoring case, with the serials seen before it, and every
		// repeat is recorded. For example, "A1","a1","A1" produce the message list "a1,A1".
		for (int i = 0; i < serialdt.size(); i++) {
			String serial = serialdt.getString(i, "SerialNo");
			for (String eSerial : arSerials) {
				if (eSerial.equalsIgnoreCase(serial)) {
					errorSerials += serial+",";
					break;
				}
			}
			arSerials.add(serial);
			
			//收集去重后的序列号
			boolean b=false;
			for (String eSerial : allSerials) {
				if (eSerial.equalsIgnoreCase(serial)) {
					b=true;
					break;
				}
			}
			if (!b) {
				allSerials.add(serial);
			}
			
			// Placeholders and parameters are cut into chunks of 100, so 250 serial rows give
			// three IN lists of 100, 100 and 50, each with its own parameter array. The separate
			// toArray copy lets serialParams be cleared and reused.
			serials += "?,";
			serialParams.add(serial);
			count++;
			if (count == 100) {
				serials = serials.substring(0, serials.length() - 1);
				allSerialString.add(serials);
				allSerialParams.add(serialParams.toArray());
				serialParams.clear();
				serials = "";
				count = 0;
			}
		}
		if (serials.length() > 0) {
			serials = serials.substring(0, serials.length() - 1);
			allSerialString.add(serials);
			allSerialParams.add(serialParams.toArray());
		}
		// The duplicate error is raised only after all rows are scanned, so the message lists
		// every repeat at once.
		if (errorSerials.length() > 0) {
			errorSerials = errorSerials.substring(0, errorSerials.length() - 1);
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0193", "保存失败，输入的以下序列号存在重复：");
			throw new CustomUserException(1, errormsg + errorSerials);
		}

		// 根据物料主数据查出各物料是否受序列号管控
		DataTable dtMaterials = null;
		String mIDs = "";
		Map<Long, Long> MaterialIdMap = new HashMap<Long, Long>();
		for (int i = 0; i < detaildt.size(); i++) {
			Long MaterialId = TypeConvertor.toLong(detaildt.getObject(i, "MaterialId"));
			if(MaterialIdMap.containsKey(MaterialId)){
				continue;
			}else{
				MaterialIdMap.put(MaterialId, MaterialId);
				mIDs += MaterialId + ",";
				//每一百个物料查询一次
				if(MaterialIdMap.size()==100){
					mIDs = mIDs.substring(0, mIDs.length() - 1);
					String sql = new StringBuilder(
							"select OID,SerialControlMethod from LRP_Material where OID in (").append(
							mIDs).append(")").toString();
					DataTable dtTemp = context.getDBManager().execPrepareQuery(sql);
					// Later batches are appended row by row into the table returned by the first
					// batch, so one table holds every material found.
					if (dtMaterials != null) {
						for (int j = 0; j < dtTemp.size(); j++) {
							int index = dtMaterials.append();
							dtMaterials.setLong(index, "OID", TypeConvertor.toLong(dtTemp.getObject(j, "OID")));
							dtMaterials.setInt(index, "SerialControlMethod", TypeConvertor.toInteger(dtTemp.getObject(j, "SerialControlMethod")));
						}
					} else {
						dtMaterials = dtTemp;
					}
					mIDs = "";
					MaterialIdMap.clear();
				}
			}
		}
		// Flushes the last batch of fewer than 100 IDs.
		if (mIDs.length() > 0) {
			mIDs = mIDs.substring(0, mIDs.length() - 1);
			String sql = new StringBuilder(
					"select OID,SerialControlMethod from LRP_Material where OID in (").append(
							mIDs).append(")").toString();
			DataTable dtTemp = context.getDBManager().execPrepareQuery(sql);
			if (dtMaterials != null) {
				for (int j = 0; j < dtTemp.size(); j++) {
					int index = dtMaterials.append();
					dtMaterials.setLong(index, "OID", TypeConvertor.toLong(dtTemp.getObject(j, "OID")));
					dtMaterials.setInt(index, "SerialControlMethod", TypeConvertor.toInteger(dtTemp.getObject(j, "SerialControlMethod")));
				}
			} else {
				dtMaterials = dtTemp;
			}
		}
		
		//与录入的序列号明细进行比较
		String errorDetail1 = "";
		String errorDetail2 = "";
		List<Long> serialControlMtlIDs = new ArrayList<Long>();
		Map<String,Long> allSerialsMap=new HashMap<String,Long>();
		// For each detail line, the material's control method decides bUse. Flag 1 accepts method
		// 1 or 2, and flag 2 accepts only method 2. The lookup stops at the first row with a
		// matching OID.
		for (int i = 0; i < detaildt.size(); i++) {
			boolean bUse = false;
			double serialCount = 0;
			if (dtMaterials != null) {
				int serialControlMethod = 0;
				for (int j = 0; j < dtMaterials.size(); j++) {
					if (TypeConvertor.toLong(dtMaterials.getObject(j, "OID")).equals(
							TypeConvertor.toLong(detaildt.getObject(i,"MaterialId")))) {
						serialControlMethod = TypeConvertor.toInteger(dtMaterials.getObject(j, "SerialControlMethod"));
						Long MaterialId = TypeConvertor.toLong(detaildt.getObject(i,"MaterialId"));
						if ((serialControlMethod == 2 || serialControlMethod == 1) && (serialControlFlag == 1)) {
							bUse = true;
							serialControlMtlIDs.add(MaterialId);
						}
						if (serialControlMethod == 2 && (serialControlFlag == 2)) {
							bUse = true;
							serialControlMtlIDs.add(MaterialId);
						}
						break;
					}
				}
				
				//受序列号管控的物料必须录入序列号明细
				if(((serialControlMethod == 2) || (serialControlMethod == 1)) && serialdt.size()<serialControlMtlIDs.size()){
					String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0194", "受序列号管控的物料,序列号明细不能为空,请检查！");
					throw new CustomUserException(1, errormsg);
				}
				
				// Serial rows belong to a detail line through POID equal to the line's OID. Their
				// Qty values are summed, and each serial is mapped to the line's material for the
				// stock check.
				for (int j = 0; j < serialdt.size(); j++) {
					if (TypeConvertor.toLong(serialdt.getObject(j, "POID")).equals(
							TypeConvertor.toLong(detaildt.getObject(i, "OID")))) {
						serialCount += serialdt.getNumeric(j, "Qty").doubleValue();
						
						//存储每一个序列号和对应的物料OID
						for (String eSerial : allSerials) {
							if (eSerial.equalsIgnoreCase(serialdt.getString(j, "SerialNo"))) {
								allSerialsMap.put(eSerial,TypeConvertor.toLong(detaildt.getObject(i,"MaterialId")));
							}
						}
					}
				}
			}
			// Line numbers in the messages are 1-based. A line gets listed here when serials are
			// attached but its material does not qualify under the current flag.
			if (serialCount > 0 && (bUse == false)) {
				errorDetail1 += (i+1)+",";
			}
			// The serial Qty sum must equal BasicQty exactly as doubles. For example, BasicQty 3
			// with two serial rows of Qty 1 lists that line.
			if (bUse && serialCount != detaildt.getNumeric(i,"BasicQty").doubleValue()) {
				errorDetail2 +=  (i+1)+",";
			}
		}
		// The not-controlled error is checked first, so when both lists are non-empty only this
		// message is shown.
		if (errorDetail1.length() > 0) {
			errorDetail1 = errorDetail1.substring(0, errorDetail1.length() - 1);
			String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0195", "保存失败，第");
			String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0196", "条明细中不管控序列号的物料输入了序列号");
			throw new CustomUserException(1, errormsg1 + errorDetail1 + errormsg2);
		}
		if (errorDetail2.length() > 0) {
			errorDetail2 = errorDetail2.substring(0, errorDetail2.length() - 1);
			String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0197", "保存失败，第");
			String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0198", "条明细中物料基本单位数量与输入的序列号数量不一致");
			throw new CustomUserException(1, errormsg1 + errorDetail2 + errormsg2);
		}

		// 查询序列库存表
		if (allSerialString.size() > 0) {
			DataTable dtSerials = null;
			for (int k = 0; k < allSerialString.size(); k++) {
				String eSerial = allSerialString.get(k);
				String sql = new StringBuilder(
						"select SerialNo, MaterialId from LRP_SerialQuant where SerialNo in (").append(
						eSerial).append(")").append(" and Qty > 0").toString();
				// Only LRP_SerialQuant rows with Qty > 0 count as stock.
				DataTable dtCache = context.getDBManager().execPrepareQuery(sql, allSerialParams.get(k));
				if (dtSerials == null) {
					dtSerials = dtCache;
				} else {
					for (int j = 0; j < dtCache.size(); j++) {
						int index = dtSerials.append();
						dtSerials.setString(index, "SerialNo", dtCache.getString(j, "SerialNo"));
						dtSerials.setLong(index, "MaterialId", TypeConvertor.toLong(dtCache.getObject(j, "MaterialId")));
					}
				}
			}
			
			//入库时序列号不能已在库存中存在
			if(bIsIn){
				if(dtSerials.size()>0){
					errorSerials = "";
					for(int i = 0; i < dtSerials.size(); i++){
						errorSerials += dtSerials.getString(i, "SerialNo") + ",";
					}
					
					errorSerials = errorSerials.substring(0,errorSerials.length() - 1);
					String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0199", "物料序列号:");
					String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0200", "已经在库存中存在。");
					throw new CustomUserException(1, errormsg1 + errorSerials + errormsg2);
				}
			}else{//检查输出的序列号存在情况,以及输入的等于库存中的序列号
				// On outbound types, each entered serial must be in stock under the same material.
				// The match uses case-sensitive equals on the first-seen spelling. This check runs
				// whenever the stock query has run, however many stock rows came back.
				if(dtSerials != null){
					errorSerials = "";
					// Only serials linked to a detail line through POID are in allSerialsMap, so
					// only those are checked against stock.
					for (String eSerial : allSerialsMap.keySet()) {
						boolean b=false;
						for(int i = 0; i < dtSerials.size(); i++){
							if(dtSerials.getString(i, "SerialNo").equals(eSerial)&&TypeConvertor.toLong(dtSerials.getObject(i, "MaterialId")).equals(allSerialsMap.get(eSerial))){
								b=true;
								break;
							}
						}
						
						if(!b){
							errorSerials += eSerial + ",";
						}
					}
					
					// Throws if at least one serial was not found in stock under its material,
					// listing all such serials.
					if(errorSerials!=""){
						errorSerials = errorSerials.substring(0,errorSerials.length() - 1);
						String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0201", "物料序列号:");
						String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0202", "在库存中不存在。");
						throw new CustomUserException(1, errormsg1 + errorSerials + errormsg2);
					}
				}
			}
		}		
		return true;
	}

}

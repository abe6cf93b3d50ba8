/*
 * Completes a warehouse transaction document from an edited detail grid. It first checks each grid
 * row in the caller's document for a positive quantity and a non-empty destination status code. It
 * then loads the stored LRP_WMTx document by the passed OID and replays each changed grid row onto
 * its detail lines according to the row's state. A deleted row removes the matching line, a
 * modified row overwrites quantity, basic quantity and status, and a new row copies its source
 * line from the database with the grid's values. Finally the header is stamped finished and the
 * document is saved.
 */
package com.vellelia.lrp_v3.mid.wmsapp;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class LRP_InspectCopyAndInsertRow implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable{
		Long oid = TypeConvertor.toLong(paras.get(0));		//LRP_WMTx单据的OID
		DataTable dt = context.getDocument().get("LRP_WMTx_L");
		
		// Row numbers in the messages are one-based: grid row i = 2 is reported as row 3, placed
		// between the two localized fragments.
		for (int i = 0; i < dt.size(); i++) {
			BigDecimal qty = TypeConvertor.toBigDecimal(dt.getObject(i, "Qty"));
			String DestMaterialStatusCode = TypeConvertor.toString(dt.getObject(i, "DestMaterialStatusCode"));
			if (qty.compareTo(BigDecimal.ZERO) <= 0) {
				int index = i + 1;
				String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0129","第"); // 第
				String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0130", "行的数量必须大于0！");	//行的数量必须大于0！
				throw new CustomUserException(1, errormsg1 + index + errormsg2);
			}
			
			// An empty code is rejected here, before QueryMtlStatusByCode is ever asked to resolve
			// it.
			if (DestMaterialStatusCode.length() == 0) {
				int index = i + 1;
				String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0129","第"); // 第
				String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0131", "行储位代码不能为空！");//行储位代码不能为空！
				throw new CustomUserException(1, errormsg1 + index + errormsg2);
			}
		}

		
		// Loading and saving use this derived context, but the source-line query in the insert
		// branch runs on the caller's context.
		DefaultContext newContext = new DefaultContext(context);
		LoadData load = new LoadData("LRP_WMTx", oid);
		Document doc = load.load(newContext,null);
		DataTable dtHead = doc.get("LRP_WMTx_H");
		DataTable dtDetail = doc.get("LRP_WMTx_L");
		
		// Rows in state 3 are handled below, so the table is switched to show deleted rows before
		// this second pass over it.
		dt.setShowDeleted(true);
		for (int i = 0; i < dt.size(); i++) {
			
			Long srcOID = TypeConvertor.toLong(dt.getObject(i, "SrcOID"));
			Long srcSOID = TypeConvertor.toLong(dt.getObject(i, "SOID"));
			Long materialID = TypeConvertor.toLong(dt.getObject(i, "MaterialID"));
			String materialUnit = TypeConvertor.toString(dt.getObject(i, "MaterialUnit"));
			BigDecimal qty = TypeConvertor.toBigDecimal(dt.getObject(i, "Qty"));
			String destMaterialStatusCode = TypeConvertor.toString(dt.getObject(i, "DestMaterialStatusCode"));
			
			
			// 未变化的行跳过
			if(dt.getState(i) == 0){
				// State values as used here: 0 unchanged, 1 new, 2 modified, 3 deleted. Unchanged
				// rows leave the loaded document as it is.
				continue;
			}
			
			// 1.如果dt为删除状态且srcOID和srcSOID有值
			if(dt.getState(i) == 3 && 
					srcOID != null && srcOID != 0 &&
						srcSOID != null){
				// 根据srcOID找，在doc中找到并做删除
				for(int j = 0; j < dtDetail.size(); j++){ 
					// A loaded line is matched when its OID equals the grid row's SrcOID. A
					// deleted row whose SrcOID is null or 0 changes nothing.
					if(TypeConvertor.toLong(dtDetail.getObject(j, "OID")).equals(srcOID)){
						dtDetail.delete(j);
					}
				}
			}
			
			// 2.如果dt为修改状态，srcOID有值，将对应的值修改
			else if(dt.getState(i) == 2){
				// Both lookups run before the SrcOID check, so an unknown status code aborts the
				// command even when the row has no source line to update.
				BigDecimal basicQty = calBasicQty(newContext, materialID, qty, materialUnit);
				
				// 将Code转换为材料状态的id
				Long mtlStatusID = QueryMtlStatusByCode(newContext, destMaterialStatusCode);
				// 根据srcOID找，在doc中找到并做修改
				if ((srcOID != null) && (srcOID != 0)) {
					// Only DestMaterialStatusID, Qty and BasicQty change; every other column of
					// the matched line keeps its stored value.
					for (int j = 0; j < dtDetail.size(); j++) {
						if (TypeConvertor.toLong(dtDetail.getObject(j, "OID")).equals(srcOID)) {
							dtDetail.setLong(j, "DestMaterialStatusID", mtlStatusID);
							dtDetail.setNumeric(j, "Qty", qty);
							dtDetail.setNumeric(j, "BasicQty", basicQty);
						}
					}
				}

			}
			// 3.如果是新增状态，复制一行
			else if (dt.getState(i) == 1) {
				
				// 生成SQL语句
				String SrcDtLineSql = "SELECT l.OID, l.SOID, l.MaterialId, l.SrcBatchNo, l.SrcStoreroomId, l.SrcStoreareaId, "
									+ " l.Qty, l.MaterialUnit, l.BasicQty,l.SrcLocationId, l.SrcManufDate, l.SrcExpireDate,"
									+ " l.SrcProjectId, l.SrcRecvDate, l.SrcStrUserDef1, l.SrcStrUserDef2, l.SrcStrUserDef3,"
									+ " l.SrcStrUserDef4, l.SrcStrUserDef5,"
									+ " l.SrcDictUserDef1, l.SrcDictUserDef2, l.SrcDictUserDef3, l.SrcDictUserDef4, l.SrcDictUserDef5,"
									+ " l.SrcDateUserDef1, l.SrcDateUserDef2,"
									+ " l.SrcNumUserDef1, l.SrcNumUserDef2, l.SrcNumUserDef3,"
									+ " l.SrcMaterialStatusId, l.DestMaterialStatusID, l.SrcHandingUnitNo,"
									+ " l.SrcRefLineOID, l.SrcRefSOID, l.SrcRefOrderNo,"
									+ " l.DestRefLineOID, l.DestRefSOID, l.DestRefOrderNo, l.Status"
									+ " FROM LRP_WMTx_L l where "
									+ " l.OID = ? ";
				// 执行sql，将查询结果放入DataTable中
				DataTable newDtLine = null;
				// The new line is a copy of the stored line whose OID is the grid row's SrcOID.
				// Row 0 of the result is edited and copied, so that line is expected to exist.
				try {
					newDtLine = context.getDBManager().execPrepareQuery(SrcDtLineSql, srcOID);
				} catch (Throwable e) {
					throw e;
				}
				
				BigDecimal basicQty = calBasicQty(newContext, materialID, qty, materialUnit);
				
				// 将Code转换为材料状态的id
				Long mtlStatusID = QueryMtlStatusByCode(newContext, destMaterialStatusCode);
				
				// The grid's status and quantities replace the copied ones. The new line therefore
				// keeps the source line's location, batch and reference fields but takes the
				// grid's amounts.
				newDtLine.setLong(0, "DestMaterialStatusID", mtlStatusID);
				newDtLine.setNumeric(0, "Qty", qty);
				newDtLine.setNumeric(0, "BasicQty", basicQty);
				
				// 将新行插入到doc中
				insertDetailRow(newContext, newDtLine, dtDetail);
				
			}
		}
		
		dtHead.setDateTime("FinishDateTime", new Date());
		dtHead.setInt("Status", 900);
		// Every detail line, including those appended by insertDetailRow, ends with status 90
		// before the save.
		for (int i = 0; i < dtDetail.size(); i++) {
			dtDetail.setInt(i, "Status", 90);
		}
		
		// The loaded document, carrying all the edits above, is written back under the derived
		// context.
		SaveData safin = new SaveData("LRP_WMTx", (Long)null, doc);
		safin.save(newContext);
		return true;
	}
	
	// 将行插入Doc
	private void insertDetailRow(DefaultContext context, DataTable dtLine, DataTable dtDetail){
		// Moving past the last row and inserting makes the new row current, so the setters below
		// that take no row index fill that row. Each value is taken from row 0 of the queried
		// line.
		dtDetail.afterLast();
		dtDetail.insert();
		
		dtDetail.setLong("MaterialId", dtLine.getLong(0, "materialId"));
		dtDetail.setLong("SrcMaterialStatusId", dtLine.getLong(0, "SrcMaterialStatusId"));
		dtDetail.setLong("DestMaterialStatusId", dtLine.getLong(0, "DestMaterialStatusId"));
		dtDetail.setString("MaterialUnit", dtLine.getString(0, "MaterialUnit"));
		dtDetail.setString("SrcBatchNo", dtLine.getString(0, "SrcBatchNo"));
		dtDetail.setNumeric("Qty", dtLine.getNumeric(0, "Qty"));
		dtDetail.setNumeric("BasicQty", dtLine.getNumeric(0, "BasicQty"));
		
		dtDetail.setLong("SrcStoreroomId", dtLine.getLong(0, "SrcStoreroomId"));
		dtDetail.setLong("SrcStoreareaId", dtLine.getLong(0, "SrcStoreareaId"));
		dtDetail.setLong("SrcLocationId", dtLine.getLong(0, "SrcLocationId"));
		
		dtDetail.setDateTime("SrcManufDate", dtLine.getDateTime(0, "SrcManufDate"));
		dtDetail.setDateTime("SrcExpireDate", dtLine.getDateTime(0, "SrcExpireDate"));
		dtDetail.setDateTime("SrcRecvDate", dtLine.getDateTime(0, "SrcRecvDate"));
		dtDetail.setDateTime("SrcDateUserDef1", dtLine.getDateTime(0, "SrcDateUserDef1"));
		dtDetail.setDateTime("SrcDateUserDef2", dtLine.getDateTime(0, "SrcDateUserDef2"));
		
		dtDetail.setLong("SrcProjectId", dtLine.getLong(0, "SrcProjectId"));
		dtDetail.setLong("SrcDictUserDef1", dtLine.getLong(0, "SrcDictUserDef1"));
		dtDetail.setLong("SrcDictUserDef2", dtLine.getLong(0, "SrcDictUserDef2"));
		dtDetail.setLong("SrcDictUserDef3", dtLine.getLong(0, "SrcDictUserDef3"));
		dtDetail.setLong("SrcDictUserDef4", dtLine.getLong(0, "SrcDictUserDef4"));
		dtDetail.setLong("SrcDictUserDef5", dtLine.getLong(0, "SrcDictUserDef5"));
		
		dtDetail.setString("SrcStrUserDef1", dtLine.getString(0, "SrcStrUserDef1"));
		dtDetail.setString("SrcStrUserDef2", dtLine.getString(0, "SrcStrUserDef2"));
		dtDetail.setString("SrcStrUserDef3", dtLine.getString(0, "SrcStrUserDef3"));
		dtDetail.setString("SrcStrUserDef4", dtLine.getString(0, "SrcStrUserDef4"));
		dtDetail.setString("SrcStrUserDef5", dtLine.getString(0, "SrcStrUserDef5"));
		dtDetail.setString("SrcHandingUnitNo", dtLine.getString(0, "SrcHandingUnitNo"));
		
		dtDetail.setLong("SrcRefLineOID", dtLine.getLong(0, "SrcRefLineOID"));
		dtDetail.setLong("SrcRefSOID", dtLine.getLong(0, "SrcRefSOID"));
		dtDetail.setString("SrcRefOrderNo", dtLine.getString(0, "SrcRefOrderNo"));
		
		dtDetail.setLong("DestRefLineOID", dtLine.getLong(0, "DestRefLineOID"));
		dtDetail.setLong("DestRefSOID", dtLine.getLong(0, "DestRefSOID"));
		dtDetail.setString("DestRefOrderNo", dtLine.getString(0, "DestRefOrderNo"));
		
		dtDetail.setInt("Status", 10);
	}
	
	// 计算基本数量
	private BigDecimal calBasicQty(DefaultContext context, Long materialId, BigDecimal basicQty, String basicUnit){
		// 查询物料的基本单位、包装单位、包装单位的数量、物料代码
		String basicUnitsql = "select BasicUnit, PackingUnit, PackingQty, Code from LRP_Material "
				+ " where OID = ? ";
		DataTable dtMaterial = null;
		try {
			// A query failure is rethrown unchecked, so the method needs no throws clause.
			dtMaterial = context.getDBManager().execPrepareQuery(basicUnitsql, materialId);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		
		// 单位如果是包装单位,需要计算基本数量。
		String packingUnit = TypeConvertor.toString(dtMaterial.getString(0, "PackingUnit"));
		// The parameters named basicQty and basicUnit receive the entered quantity and its unit.
		// The quantity is scaled only when that unit equals the material's packing unit: 3 packs
		// at a PackingQty of 12 gives 36. Any other unit returns the quantity unchanged.
		if(basicUnit.equals(packingUnit)){
			basicQty = basicQty.multiply(dtMaterial.getNumeric(0, "PackingQty"));
		}
		
		return basicQty;
	}
	
	// 根据materialStatusCode获得materialStatusID
	private Long QueryMtlStatusByCode(DefaultContext context, String materialStatusCode) throws Throwable {
		String materialStatusIDSql = "select OID from " + " LRP_MaterialStatus where code = ? ";
		DataTable dtMaterialStatus = null;
		try {
			dtMaterialStatus = context.getDBManager().execPrepareQuery(materialStatusIDSql, materialStatusCode);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		// A code with no matching status row stops the command, with the localized message
		// followed by the code. When several rows match, the first row's OID is used.
		if (dtMaterialStatus.size() == 0) {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0240", "物料状态代码不存在：");
			throw new CustomUserException(1, errormsg + materialStatusCode);
		}
		
		Long MaterialStatusID = dtMaterialStatus.getLong(0, "OID");
		
		return MaterialStatusID;
	}

}

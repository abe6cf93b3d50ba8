/*
 * Validates the edited LRP_WMTx_L rows from the client, then applies them to the stored LRP_WMTx
 * document whose OID is the first parameter and closes it. The first pass rejects any row whose
 * quantity is not above zero, or whose destination location code is empty or not in a plain
 * storage area, and reports the row number counted from one. The second pass replays each changed
 * row by its state against the loaded lines. Finally it sets head Status 900 and every detail
 * Status 90, then saves.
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

public class LRP_CopyAndInsertRow implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		Long oid = TypeConvertor.toLong(paras.get(0));
		DataTable dtLine = context.getDocument().get("LRP_WMTx_L");

		for (int i= 0; i< dtLine.size(); i++)
		{
			BigDecimal qty = TypeConvertor.toBigDecimal(dtLine.getObject(i, "Qty"));
			String destLocationName = TypeConvertor.toString(dtLine.getObject(i, "DestLocationName"));
			// The checks stop at the first failing row, before anything is loaded or saved.
			if (qty.compareTo(BigDecimal.ZERO) <= 0) {
				int index = i+1;
					String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0129", "第");
					String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0130", "行的数量必须大于0！");
					throw new CustomUserException(1, errormsg1 + index + errormsg2);
			}
			if (destLocationName.length() == 0) {
				int index = i+1;
					String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0129", "第");
					String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0131", "行储位代码不能为空！");
				throw new CustomUserException(1, errormsg1 + index + errormsg2);

			}

			//判断储位代码是否存在
			if (destLocationName.length() != 0)
			{
				checkLocationByCode(context, destLocationName, i);
			}
		}
		//end 判断储位代码是否存在
		
		DefaultContext newContext = new DefaultContext(context);
		// 加载单据
		LoadData load = new LoadData("LRP_WMTx", oid);
		Document doc = load.load(newContext, null);
		DataTable dtHead = doc.get("LRP_WMTx_H");
		DataTable dtDetail = doc.get("LRP_WMTx_L");

		// Deleted rows are shown from here on, so the loop below can reach rows in state 3. The
		// validation pass ran before this call.
		dtLine.setShowDeleted(true);
		for (int i = 0; i< dtLine.size(); i++) {
			Long srcOID = TypeConvertor.toLong(dtLine.getObject(i, "OID"));
			Long materialId = TypeConvertor.toLong(dtLine.getObject(i, "MaterialId"));
			String materialUnit = TypeConvertor.toString(dtLine.getObject(i, "MaterialUnit"));
			BigDecimal qty = TypeConvertor.toBigDecimal(dtLine.getObject(i, "Qty"));

			//未变动的行跳过
			if (dtLine.getState(i) == 0) {
				continue;
			}

				//状态为删除
				if (dtLine.getState(i) == 3 && srcOID != null && srcOID != 0) {
					for (int j = 0; j < dtDetail.size(); j++) {
						if (TypeConvertor.toLong(dtDetail.getObject(j, "OID")).equals(srcOID)) {
							dtDetail.delete(j);
						}
					}
				}
				//状态为更新修改
				else if (dtLine.getState(i) == 2) {
					// The basic quantity is recomputed from the edited Qty and unit. Only Qty and
					// BasicQty of the stored line with the same OID change.
					BigDecimal basicQty = calBasicQty(newContext, materialId, qty, materialUnit);
					if (srcOID != null && srcOID != 0) {
						for (int j = 0; j < dtDetail.size(); j++) {
							if (TypeConvertor.toLong(dtDetail.getObject(j, "OID")).equals(srcOID)) {
								dtDetail.setNumeric(j, "Qty", qty);
								dtDetail.setNumeric(j, "BasicQty", basicQty);
							}
						}
					}
				}
				//状态为添加
				else if (dtLine.getState(i) == 1) {
					// Added rows need no OID match; their fields are copied into a fresh stored
					// line.
					insertDetailRow(newContext, dtLine, i, dtDetail);
				}
		}

		// This runs after all row changes, so lines added with Status 10 also end with Status 90.
		dtHead.setDateTime("FinishDateTime", new Date());
		dtHead.setInt("Status", 900);
		for (int k = 0; k < dtDetail.size(); k++) {
			dtDetail.setInt(k, "Status", 90);
		}
		SaveData safin = new SaveData("LRP_WMTx", null, doc);
		safin.save(newContext);
		return true;
	}

	/**
	 * Appends one line to dtDetail, copying material, unit, quantity, source and destination
	 * locations, dates, user-defined fields, handling units and reference line OIDs from row i of
	 * dtLine.
	 */
	private void insertDetailRow(DefaultContext context, DataTable dtLine, int i, DataTable dtDetail) {

		// afterLast followed by insert adds the row at the end, and the setters below that take no
		// row index write to it.
		dtDetail.afterLast();
		dtDetail.insert();
		dtDetail.setLong("MaterialId",dtLine.getLong(i, "materialId"));
		dtDetail.setLong("SrcMaterialStatusId",dtLine.getLong(i, "SrcMaterialStatusId"));
		dtDetail.setString("MaterialUnit",dtLine.getString(i,"MaterialUnit"));
		dtDetail.setString("SrcBatchNo",dtLine.getString(i, "SrcBatchNo"));
		dtDetail.setNumeric("Qty",dtLine.getNumeric(i, "Qty"));

		//数量扩展的基本单位计算
		BigDecimal basicQty = calBasicQty(context,dtLine.getLong(i,"materialId"),dtLine.getNumeric(i,"Qty"),dtLine.getString(i,"MaterialUnit"));

		// BasicQty is derived by calBasicQty from the row's Qty and unit rather than copied from
		// the client row.
		dtDetail.setNumeric("BasicQty",basicQty);
		dtDetail.setLong("SrcStoreroomId",dtLine.getLong(i, "SrcStoreroomId"));
		dtDetail.setLong("SrcStoreareaId",dtLine.getLong(i, "SrcStoreareaId"));
		dtDetail.setLong("SrcLocationId",dtLine.getLong(i, "SrcLocationId"));
		dtDetail.setLong("DestStoreroomId",dtLine.getLong(i, "DestStoreroomId"));
		dtDetail.setLong("DestStoreareaId",dtLine.getLong(i, "DestStoreareaId"));
		dtDetail.setLong("DestLocationId",dtLine.getLong(i, "DestLocationId"));
		dtDetail.setDateTime("SrcManufDate",dtLine.getDateTime(i, "SrcManufDate"));
		dtDetail.setDateTime("SrcExpireDate",dtLine.getDateTime(i, "SrcExpireDate"));
		dtDetail.setDateTime("SrcRecvDate",dtLine.getDateTime(i, "SrcRecvDate"));
		dtDetail.setDateTime("SrcDateUserDef1",dtLine.getDateTime(i, "SrcDateUserDef1"));
		dtDetail.setDateTime("SrcDateUserDef2",dtLine.getDateTime(i, "SrcDateUserDef2"));
		dtDetail.setLong("SrcProjectId",dtLine.getLong(i, "SrcProjectId"));
		dtDetail.setLong("SrcDictUserDef1",dtLine.getLong(i, "SrcDictUserDef1"));
		dtDetail.setLong("SrcDictUserDef2",dtLine.getLong(i, "SrcDictUserDef2"));
		dtDetail.setLong("SrcDictUserDef3",dtLine.getLong(i, "SrcDictUserDef3"));
		dtDetail.setLong("SrcDictUserDef4",dtLine.getLong(i, "SrcDictUserDef4"));
		dtDetail.setLong("SrcDictUserDef5",dtLine.getLong(i, "SrcDictUserDef5"));
		dtDetail.setString("SrcStrUserDef1",dtLine.getString(i, "SrcStrUserDef1"));
		dtDetail.setString("SrcStrUserDef2",dtLine.getString(i, "SrcStrUserDef2"));
		dtDetail.setString("SrcStrUserDef3",dtLine.getString(i, "SrcStrUserDef3"));
		dtDetail.setString("SrcStrUserDef4",dtLine.getString(i, "SrcStrUserDef4"));
		dtDetail.setString("SrcStrUserDef5",dtLine.getString(i, "SrcStrUserDef5"));
		dtDetail.setString("SrcHandingUnitNo",dtLine.getString(i, "SrcHandingUnitNo"));
		dtDetail.setString("DestHandingUnitNo",dtLine.getString(i, "DestHandingUnitNo"));
		dtDetail.setLong("DestRefLineOID",dtLine.getLong(i, "DestRefLineOID"));
		dtDetail.setLong("SrcRefLineOID",dtLine.getLong(i, "SrcRefLineOID"));
		dtDetail.setInt("Status",10);


	}

	/**
	 * Throws a CustomUserException naming row i+1 when no location with this code lies in a
	 * storage area whose IsRecvArea, IsShipArea, IsSampleTestArea and IsKittingArea are all 0.
	 * Query errors are printed and rethrown unchanged.
	 */
	private void checkLocationByCode(DefaultContext context,String code, int i) throws Throwable {
		String locationCheckSql = "select l.oid from LRP_Location l left join LRP_Storearea s on l.StoreareaId = s.OID where s.IsRecvArea = 0 and s.IsShipArea = 0 and s.IsSampleTestArea = 0 and s.IsKittingArea = 0 and l.code = ?";
		DataTable locationDt = null;
		try {
			locationDt = context.getDBManager().execPrepareQuery(locationCheckSql, code);
		} catch (Throwable e) {
			e.printStackTrace();
			throw e;
		}
		if (locationDt == null || locationDt.size() == 0) {
			int index = i+1;
				String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0009", "第");
				String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0010", "行储位代码不在存储区!");
			throw new CustomUserException(1, errormsg1 + index + errormsg2);
		}
	}

	/**
	 * Converts a quantity to the basic unit. When the given unit equals the material's
	 * PackingUnit, the quantity is multiplied by PackingQty; otherwise it is returned as is. For
	 * example, Qty 3 in a packing unit with PackingQty 12 gives 36. Query errors are wrapped in
	 * RuntimeException.
	 */
	private BigDecimal calBasicQty(DefaultContext context,Long materialId, BigDecimal basicQty, String basicUnit) {
		String basicUnitsql = "select BasicUnit, PackingUnit, PackingQty, Code from LRP_Material  where OID = " + materialId;
		DataTable dtMaterial = null;


		try {
			dtMaterial = context.getDBManager().execPrepareQuery(basicUnitsql);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		final String packingUnit = TypeConvertor.toString(dtMaterial.getString(0, "PackingUnit"));
		if (basicUnit.equals(packingUnit)) {
			basicQty = basicQty.multiply(dtMaterial.getNumeric(0, "PackingQty"));
		}

		return basicQty;
	}

}

/*
 * Turns kitting put-away lines into a finished warehouse transaction. First every row of
 * LRP_WMTx_LTX is checked: the quantity must be positive, and the location code must be non-empty
 * and belong to a plain storage area. Then the stock quant of each processed row is copied, with
 * the entered quantity, into an in-memory LRP_QuoteQuant document. That document is mapped through
 * "KittingQuant-Tx114" into an LRP_WMTx document, and each detail row gets the destination
 * location of its notice line. The head is filled from the kitting notice, and the same document
 * is saved twice, first at status 200 with lines at 10, then at 900 with lines at 90.
 */
package com.vellelia.lrp_v3.mid.wmsapp;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.map.MidDataMapUtil;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class LRP_PutwayByKittingSave implements IExtService {

	/**
	 * paras.get(0) is the warehouse keeper ID; the method returns true once both saves have run,
	 * and any check failure throws a CustomUserException before anything is saved.
	 */
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {

		Long warehouseKeeperId = TypeConvertor.toLong(paras.get(0));
		DataTable dtLine = context.getDocument().get("LRP_WMTx_LTX");
		// newContext is a copy of the caller's context; it is used for metadata, mapping, row
		// copying and both saves, while the SQL queries run on the original context.
		DefaultContext newContext = new DefaultContext(context);

		// 准备要导入的的LRP_QuoteQuant
		MetaDataObject SrcMo = newContext.getVE().getMetaFactory().getDataObject("LRP_QuoteQuant");
		Document srcDoc = DocumentUtil.newDocument(SrcMo);
		DataTable srcDt = srcDoc.get("LRP_QuoteQuant");
		// This is overwritten on every row, so after the loop it holds the NoticeOID of the last
		// row and insertHead uses that one notice for the whole transaction; with no rows it stays
		// 0.
		Long noticeOID = 0L;
		// 检查
		for (int i = 0; i < dtLine.size(); i++) {
			noticeOID = TypeConvertor.toLong(dtLine.getObject(i,"NoticeOID"));
			BigDecimal qty = TypeConvertor.toBigDecimal(dtLine.getObject(i,"Qty"));
			String locCode = TypeConvertor.toString(dtLine.getObject(i,"LocCode"));
			// Error messages are a prefix, the 1-based row number and a suffix, so a failure at i
			// = 2 is reported as row 3.
			if (qty.compareTo(BigDecimal.ZERO) <= 0) {
				int index = i + 1;
				String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0129", "第");
				String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0130", "行的数量必须大于0！");
				throw new CustomUserException(1, errormsg1 + index + errormsg2);
			}
			// An empty code fails here, so the check below is reached only with a non-empty code
			// and its condition is then always true.
			if (locCode.length() == 0 ) {
				int index = i + 1;
				String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0129", "第");
				String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0131", "行储位代码不能为空！");
				throw new CustomUserException(1, errormsg1 + index + errormsg2);
			}
			if (locCode.length() != 0 ) {
				// The validation loop finishes for every row before any stock lookup, so one bad
				// row aborts the command with nothing built or saved.
				checkLocationByCode(context, locCode, i);  // 检查储位是否在存储区
			}
		}

		// 循环通知行
		for (int i = 0; i < dtLine.size(); i++) {
			Long refLineOID = TypeConvertor.toLong(dtLine.getObject(i,"NoticeDtlOID"));
			BigDecimal qty = TypeConvertor.toBigDecimal(dtLine.getObject(i,"Qty"));
			// Only rows in state 1 produce a quant row; all rows were still validated above and
			// are still used in the destination loop below.
			if (dtLine.getState(i) == 1) {  // 删除的行不处理
				String SrcDtLineSql =
						"SELECT q.MaterialId, q.OnhandQty, q.BatchNo, q.StoreroomId, q.StoreareaId, q.LocationId, q.ManufDate, q.ExpireDate, q.ProjectId, q.RecvDate, q.StrUserDef1, q.StrUserDef2, q.StrUserDef3,  q.StrUserDef4, q.StrUserDef5, q.DictUserDef1, q.DictUserDef2, q.DictUserDef3, q.DictUserDef4, q.DictUserDef5, q.DateUserDef1, q.DateUserDef2, q.NumUserDef1, q.NumUserDef2, q.NumUserDef3, q.MaterialStatusId, q.HandingUnitNo, q.RefLineOID, q.RefSOID, q.RefOrderNo, m.BasicUnit FROM LRP_Quant q Left JOIN LRP_Material m ON q.MaterialId = m.oid where  q.RefLineOID = ? ";
				DataTable newDtLine = null;
				try {
				        newDtLine = context.getDBManager().execPrepareQuery(SrcDtLineSql, new Object[] { refLineOID });
				} catch (Throwable e) {
				        e.printStackTrace();
				        throw e;
				}
				// A notice line with no matching LRP_Quant row stops the command, again reporting
				// the 1-based row.
				if (newDtLine.size() == 0) {
					int index = i + 1;
					String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0129", "第");
					String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0239", "行在库存中不存在！");
					throw new CustomUserException(1, errormsg1 + index + errormsg2);
				}
				// Only the first quant row is used, and its OnhandQty is replaced by the entered
				// quantity, so the mapped AddQty is the put-away amount: a quant holding 50 with a
				// line quantity of 20 yields AddQty 20.
				newDtLine.setNumeric(0, "OnhandQty", qty);
				insertDetailRow(newContext, newDtLine, srcDt);
			}
		}
		MidDataMapUtil Util = new MidDataMapUtil();
		// The mapping builds LRP_WMTx_H and LRP_WMTx_L in memory only; the saves at the end write
		// them.
		Document doc = Util.mapWithoutSave(newContext, "KittingQuant-Tx114", srcDoc, "");
		DataTable dtHead = doc.get("LRP_WMTx_H");
		DataTable dtDetail = doc.get("LRP_WMTx_L");

		for (int i = 0; i < dtLine.size(); i++) {
			Long refLineOID = TypeConvertor.toLong(dtLine.getObject(i, "NoticeDtlOID"));
			String locCode = TypeConvertor.toString(dtLine.getObject(i,"LocCode"));
			String locationCheckSql = "select l.oid, l.StoreareaId, l.StoreroomId from LRP_Location l where l.code = ?";
			DataTable locationDt = null;
			try {
			        locationDt = context.getDBManager().execPrepareQuery(locationCheckSql, new Object[] { locCode });
			} catch (Throwable e) {
			        e.printStackTrace();
			        throw e;
			}
			// The validation above proved that a location with this code exists, so row 0 is
			// present here; its area and room become the destination.
			Long locationId = locationDt.getLong(0, "oid");
			Long storeareaId = locationDt.getLong(0, "StoreareaId");
			Long storeroomId = locationDt.getLong(0, "StoreroomId");

			for (int j = 0; j < dtDetail.size(); j++) {
			        // Detail rows are matched to lines by SrcRefLineOID equal to the line's
			        // NoticeDtlOID; if two lines share a NoticeDtlOID, the later line's location
			        // overwrites the earlier one.
			        if (dtDetail.getLong(j, "SrcRefLineOID").equals(refLineOID)) {
			                dtDetail.setLong(j, "DestStoreroomId", storeroomId);
			                dtDetail.setLong(j, "DestStoreareaId", storeareaId);
			                dtDetail.setLong(j, "DestLocationId", locationId);
			        }
			}
		}

		// insertHead sets Status 100, which the next line immediately replaces with 200, so 100 is
		// never saved.
		insertHead(newContext, dtHead, noticeOID, warehouseKeeperId);
		dtHead.setInt("Status", 200);  // 100待仓管员接单  200已接单  900已调整完成  1000已关闭
		for (int k = 0; k < dtDetail.size(); k++) {
		        dtDetail.setInt(k, "Status", 10);  // 0已取消 10已登入 90已完成
		}
		
		// The first save stores the transaction as accepted (200) with lines logged in (10); the
		// document is then changed in place and saved again.
		SaveData saConfirm = new SaveData("LRP_WMTx", null, doc);
		saConfirm.save(newContext);
		
		// FinishDateTime is set only before the second save, so only the completed state carries
		// it.
		dtHead.setDateTime("FinishDateTime", new Date());
		dtHead.setInt("Status", 900);  // 100待仓管员接单  200已接单  900已调整完成  1000已关闭
		for (int m = 0; m < dtDetail.size(); m++) {
		        dtDetail.setInt(m, "Status", 90);  // 0已取消 10已登入 90已完成
		}
		SaveData saFinish = new SaveData("LRP_WMTx", null, doc);
		saFinish.save(newContext);
		return true;
	}

	/**
	 * Copies the owner, owner number, notice number and warehouse center from the kitting notice
	 * head with OID noticeOID, and sets the type ID of the warehouse transaction type with code
	 * "114". Row 0 of both queries is used. TxDateTime and AcceptTaskDateTime both get the current
	 * time. Query failures are wrapped in a RuntimeException because this method declares no
	 * checked exceptions.
	 */
	private void insertHead(DefaultContext context, DataTable dtHead, Long noticeOID, Long warehouseKeeperId) {
		String kittingSql = "select h.oid, h.No, h.OwnerNo, h.OwnerId, h.WarehouseCenterId  from LRP_KittingNotice_H h where h.oid = ?";
		String typeSql = "select h.oid from LRP_WarehouseTxType h where h.Code = ?";
		DataTable kittingHead = null;
		DataTable warehouseTxType = null;
		try {
		        kittingHead = context.getDBManager().execPrepareQuery(kittingSql, new Object[] { noticeOID });
		        warehouseTxType = context.getDBManager().execPrepareQuery(typeSql, new Object[] { "114" });
		} catch (Throwable e) {
		        e.printStackTrace();
		        throw new RuntimeException(e);
		}

		dtHead.setLong(0, "OwnerId", kittingHead.getLong(0, "OwnerId"));
		dtHead.setString(0, "OwnerNo", kittingHead.getString(0, "OwnerNo"));
		dtHead.setString(0, "NoticeNo", kittingHead.getString(0, "No"));				
		dtHead.setDateTime(0, "TxDateTime", new Date());
		dtHead.setLong(0, "WarehouseCenterId", kittingHead.getLong(0, "WarehouseCenterId"));
		dtHead.setString(0, "TxTypeCode", "114");
		dtHead.setLong(0, "TxTypeId", warehouseTxType.getLong(0, "oid"));
		dtHead.setLong(0, "WarehouseKeeperId", warehouseKeeperId);
		dtHead.setDateTime(0, "AcceptTaskDateTime", new Date());
		dtHead.setInt(0, "Status", 100);  // 100待仓管员接单  200已接单  900已调整完成  1000已关闭
	}

	/**
	 * afterLast followed by insert appends a new row and makes it current, so the setters without
	 * a row index below all write into that new row. Every value is read from row 0 of the quant
	 * query result.
	 */
	private void insertDetailRow(DefaultContext context, DataTable dtLine, DataTable dtDetail) {
		dtDetail.afterLast();
		dtDetail.insert();
		dtDetail.setLong("MaterialId", dtLine.getLong(0, "materialId"));
		dtDetail.setLong("MaterialStatusId", dtLine.getLong(0, "MaterialStatusId"));
		dtDetail.setString("BasicUnit", dtLine.getString(0, "BasicUnit"));
		dtDetail.setString("BatchNo", dtLine.getString(0, "BatchNo"));
		dtDetail.setNumeric("AddQty", dtLine.getNumeric(0, "OnhandQty"));        
		dtDetail.setLong("StoreroomId", dtLine.getLong(0, "StoreroomId"));
		dtDetail.setLong("StoreareaId", dtLine.getLong(0, "StoreareaId"));
		dtDetail.setLong("LocationId", dtLine.getLong(0, "LocationId"));
		dtDetail.setDateTime("ManufDate", dtLine.getDateTime(0, "ManufDate"));
		dtDetail.setDateTime("ExpireDate", dtLine.getDateTime(0, "ExpireDate"));
		dtDetail.setDateTime("RecvDate", dtLine.getDateTime(0, "RecvDate"));
		dtDetail.setDateTime("DateUserDef1", dtLine.getDateTime(0, "DateUserDef1"));
		dtDetail.setDateTime("DateUserDef2", dtLine.getDateTime(0, "DateUserDef2"));
		dtDetail.setLong("ProjectId", dtLine.getLong(0, "ProjectId"));
		dtDetail.setLong("DictUserDef1", dtLine.getLong(0, "DictUserDef1"));
		dtDetail.setLong("DictUserDef2", dtLine.getLong(0, "DictUserDef2"));
		dtDetail.setLong("DictUserDef3", dtLine.getLong(0, "DictUserDef3"));
		dtDetail.setLong("DictUserDef4", dtLine.getLong(0, "DictUserDef4"));
		dtDetail.setLong("DictUserDef5", dtLine.getLong(0, "DictUserDef5"));
		dtDetail.setString("StrUserDef1", dtLine.getString(0, "StrUserDef1"));
		dtDetail.setString("StrUserDef2", dtLine.getString(0, "StrUserDef2"));
		dtDetail.setString("StrUserDef3", dtLine.getString(0, "StrUserDef3"));
		dtDetail.setString("StrUserDef4", dtLine.getString(0, "StrUserDef4"));
		dtDetail.setString("StrUserDef5", dtLine.getString(0, "StrUserDef5"));
		dtDetail.setString("HandingUnitNo", dtLine.getString(0, "HandingUnitNo"));
		dtDetail.setLong("RefLineOID", dtLine.getLong(0, "RefLineOID"));
		dtDetail.setLong("RefSOID", dtLine.getLong(0, "RefSOID"));
		dtDetail.setString("RefOrderNo", dtLine.getString(0, "RefOrderNo"));
	}

	/**
	 * A code passes only if some location with it lies in a storage area whose four flags
	 * IsRecvArea, IsShipArea, IsSampleTestArea and IsKittingArea are all 0. Because those
	 * conditions sit in the WHERE clause, a location with no storage area never matches. i is the
	 * 0-based row index, reported as i + 1.
	 */
	private void checkLocationByCode(DefaultContext context, String code, int i) throws Throwable {
		String locationCheckSql = "select l.oid from LRP_Location l left join LRP_Storearea s on l.StoreareaId = s.OID where s.IsRecvArea = 0 and s.IsShipArea = 0 and s.IsSampleTestArea = 0 and s.IsKittingArea = 0 and l.code = ?";
		DataTable locationDt = null;
		try {
		        locationDt = context.getDBManager().execPrepareQuery(locationCheckSql, new Object[] { code });
		} catch (Throwable e) {
		        e.printStackTrace();
		        throw e;
		}
		if (locationDt == null || locationDt.size() == 0) {
		        int index = i + 1;
			String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0009", "第");
			String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0010", "行储位代码不在存储区!");
			throw new CustomUserException(1, errormsg1 + index + errormsg2);
		}
	}
}

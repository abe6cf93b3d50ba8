/*
 * Rebuilds the current document from a logistics order looked up by its number: the order's header
 * row is copied into the head table column by column, then each of the order's step lines is
 * turned into tracking rows. Warehouse steps ("wms") query warehouse transactions and transport
 * steps ("tms") query transport jobs and orders, all keyed by the step's OrderNo. Each query that
 * returns rows adds one track holding the earliest date found. Both tables are cleared first, so a
 * repeat call replaces rather than appends, and warehouse center names come from a static cache
 * shared by every call.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

public class LRP_GetLogisticsOrderTracks implements IExtService {
	/**
	 * Header columns left out of the copy below, so they are not filled from the stored order.
	 */
	private static final ArrayList<String> NoCopyFields = new ArrayList<String>(Arrays.asList("MapCount"));

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		// The tables belong to the caller's document, which is filled in place and is also the
		// return value.
		Document doc = context.getDocument();
		DataTable dtHead = doc.get("LRP_LogisticsOrder_H");
		DataTable dtTracks = doc.get("LRP_LogisticsOrdeTracks");

		String No = TypeConvertor.toString(paras.get(0));

		String sql = "select * from LRP_LogisticsOrder_H where No = ?";
		DataTable dt = context.getDBManager().execPrepareQuery(sql, No);
		// An unknown number throws before either table is cleared, so the document keeps its
		// previous content.
		if (dt.size() == 0) {
			String errormsg = "未能找到单号为" + No + "的物流订单";

			throw new CustomUserException(2, errormsg);
		}
		dtHead.clear();
		dtTracks.clear();
		Long OID = TypeConvertor.toLong(dt.getObject(0, "OID"));

		// 将查到的物流订单表头数据复制到当前单据（跳过不复制的字段）
		dtHead.insert();
		// Columns are enumerated from the LRP_LogisticsOrder metadata rather than from the query
		// result, and each non-excluded column is read from the select * row under the same key.
		MetaDataObject mo = context.getVE().getMetaFactory().getDataObject("LRP_LogisticsOrder");
		MetaTable metaTable = mo.getTable("LRP_LogisticsOrder_H");
		for (MetaColumn metaColumn : metaTable) {
			String columnKey = metaColumn.getKey();
			if (!NoCopyFields.contains(columnKey)) {
				dtHead.setObject(0, columnKey, dt.getObject(0, columnKey));
			}
		}

		// Step lines belong to the order through SOID equal to the found header's OID.
		sql = "select * from LRP_LogisticsOrderStep_L where SOID = ?";

		dt = context.getDBManager().execPrepareQuery(sql, OID);
		// Tracks are appended in step-line order and, within a step, in the fixed order of the
		// queries below; nothing here sorts them by date.
		for (int i = 0; i < dt.size(); i++) {
			String OrderNo = TypeConvertor.toString(dt.getObject(i, "OrderNo"));
			String StepType = TypeConvertor.toString(dt.getObject(i, "StepType"));
			if (StepType.equals("wms")) {
				String WMSOrderType = TypeConvertor.toString(dt.getObject(i, "WMSOrderType"));
				Long WarehouseCenterId = TypeConvertor.toLong(dt.getObject(i, "WarehouseCenterId"));
				// The center name is looked up for every warehouse step before its order type is
				// checked, so an unknown center id throws even when no track would be added.
				String WarehouseCenterName = GetWarehouseCenterName(context, WarehouseCenterId);
				if (WMSOrderType.equals("InboundNotice")) {
					Date d = new Date();
					boolean bExist = false;
					// This pattern repeats for every track: d starts at now, but the first
					// returned row always overwrites it, later rows replace it only when earlier,
					// and a track is added only if at least one row came back. For finish times
					// 10:00 and 08:00 the track is dated 08:00.
					sql = "select FinishDateTime from LRP_WMTx_H where NoticeNo = ? and (TxTypeCode = '101' or TxTypeCode = '112') and status = 900";
					DataTable dtBill = context.getDBManager().execPrepareQuery(sql, OrderNo);
					for (int j = 0; j < dtBill.size(); j++) {
						Date FinishDateTime = TypeConvertor.toDate(dtBill.getObject(j, "FinishDateTime"));
						if (bExist == true) {
							if (FinishDateTime.compareTo(d) < 0)
								d = FinishDateTime;
						} else {
							d = FinishDateTime;
							bExist = true;
						}
					}
					if (bExist == true) {
						int index = dtTracks.insert();
						dtTracks.setDateTime(index, "TracksDateTime", d);
						dtTracks.setString(index, "Description", WarehouseCenterName + "收货完成。");
					}
				}
				// Outbound notices can give up to three tracks from separate queries on the same
				// notice number; the first uses the creation time of type 201 rows with no status
				// filter, the next two use finish times of rows with status 900.
				if (WMSOrderType.equals("OutboundNotice")) {
					Date d = new Date();
					boolean bExist = false;
					sql = "select CREATETIME from LRP_WMTx_H where NoticeNo = ? and TxTypeCode = '201'";
					DataTable dtBill = context.getDBManager().execPrepareQuery(sql, OrderNo);
					for (int j = 0; j < dtBill.size(); j++) {
						Date CREATETIME = TypeConvertor.toDate(dtBill.getObject(j, "CREATETIME"));
						if (bExist == true) {
							if (CREATETIME.compareTo(d) < 0)
								d = CREATETIME;
						} else {
							d = CREATETIME;
							bExist = true;
						}
					}
					if (bExist == true) {
						int index = dtTracks.insert();
						dtTracks.setDateTime(index, "TracksDateTime", d);
						dtTracks.setString(index, "Description", WarehouseCenterName + "开始拣货。");
					}
					d = new Date();
					bExist = false;
					sql = "select FinishDateTime from LRP_WMTx_H where NoticeNo = ? and TxTypeCode = '201' and status = 900";
					dtBill = context.getDBManager().execPrepareQuery(sql, OrderNo);
					for (int j = 0; j < dtBill.size(); j++) {
						Date FinishDateTime = TypeConvertor.toDate(dtBill.getObject(j, "FinishDateTime"));
						if (bExist == true) {
							if (FinishDateTime.compareTo(d) < 0)
								d = FinishDateTime;
						} else {
							d = FinishDateTime;
							bExist = true;
						}
					}
					if (bExist == true) {
						int index = dtTracks.insert();
						dtTracks.setDateTime(index, "TracksDateTime", d);
						dtTracks.setString(index, "Description", WarehouseCenterName + "拣货完成。");
					}
					d = new Date();
					bExist = false;
					sql = "select FinishDateTime from LRP_WMTx_H where NoticeNo = ? and (TxTypeCode = '211' or TxTypeCode = '212') and status = 900";
					dtBill = context.getDBManager().execPrepareQuery(sql, OrderNo);
					for (int j = 0; j < dtBill.size(); j++) {
						Date FinishDateTime = TypeConvertor.toDate(dtBill.getObject(j, "FinishDateTime"));
						if (bExist == true) {
							if (FinishDateTime.compareTo(d) < 0)
								d = FinishDateTime;
						} else {
							d = FinishDateTime;
							bExist = true;
						}
					}
					if (bExist == true) {
						int index = dtTracks.insert();
						dtTracks.setDateTime(index, "TracksDateTime", d);
						dtTracks.setString(index, "Description", WarehouseCenterName + "已发货。");
					}
				}
				// Back notices follow the outbound shape with type 205 for the first two tracks
				// and the same 211/212 query for the third, each description carrying a prefix.
				if (WMSOrderType.equals("BackNotice")) {
					Date d = new Date();
					boolean bExist = false;
					sql = "select CREATETIME from LRP_WMTx_H where NoticeNo = ? and TxTypeCode = '205'";
					DataTable dtBill = context.getDBManager().execPrepareQuery(sql, OrderNo);
					for (int j = 0; j < dtBill.size(); j++) {
						Date CREATETIME = TypeConvertor.toDate(dtBill.getObject(j, "CREATETIME"));
						if (bExist == true) {
							if (CREATETIME.compareTo(d) < 0)
								d = CREATETIME;
						} else {
							d = CREATETIME;
							bExist = true;
						}
					}
					if (bExist == true) {
						int index = dtTracks.insert();
						dtTracks.setDateTime(index, "TracksDateTime", d);
						dtTracks.setString(index, "Description", "退厂出库" + WarehouseCenterName + "开始拣货。");
					}
					d = new Date();
					bExist = false;
					sql = "select FinishDateTime from LRP_WMTx_H where NoticeNo = ? and TxTypeCode = '205' and status = 900";
					dtBill = context.getDBManager().execPrepareQuery(sql, OrderNo);
					for (int j = 0; j < dtBill.size(); j++) {
						Date FinishDateTime = TypeConvertor.toDate(dtBill.getObject(j, "FinishDateTime"));
						if (bExist == true) {
							if (FinishDateTime.compareTo(d) < 0)
								d = FinishDateTime;
						} else {
							d = FinishDateTime;
							bExist = true;
						}
					}
					if (bExist == true) {
						int index = dtTracks.insert();
						dtTracks.setDateTime(index, "TracksDateTime", d);
						dtTracks.setString(index, "Description", "退厂出库" + WarehouseCenterName + "拣货完成。");
					}
					d = new Date();
					bExist = false;
					sql = "select FinishDateTime from LRP_WMTx_H where NoticeNo = ? and (TxTypeCode = '211' or TxTypeCode = '212') and status = 900";
					dtBill = context.getDBManager().execPrepareQuery(sql, OrderNo);
					for (int j = 0; j < dtBill.size(); j++) {
						Date FinishDateTime = TypeConvertor.toDate(dtBill.getObject(j, "FinishDateTime"));
						if (bExist == true) {
							if (FinishDateTime.compareTo(d) < 0)
								d = FinishDateTime;
						} else {
							d = FinishDateTime;
							bExist = true;
						}
					}
					if (bExist == true) {
						int index = dtTracks.insert();
						dtTracks.setDateTime(index, "TracksDateTime", d);
						dtTracks.setString(index, "Description", "退厂出库" + WarehouseCenterName + "已发货。");
					}
				}
				// Return and cross-docking notices each add at most one receiving track, differing
				// only in type codes and description prefix.
				if (WMSOrderType.equals("ReturnNotice")) {
					Date d = new Date();
					boolean bExist = false;
					sql = "select FinishDateTime from LRP_WMTx_H where NoticeNo = ? and (TxTypeCode = '103' or TxTypeCode = '112') and status = 900";
					DataTable dtBill = context.getDBManager().execPrepareQuery(sql, OrderNo);
					for (int j = 0; j < dtBill.size(); j++) {
						Date FinishDateTime = TypeConvertor.toDate(dtBill.getObject(j, "FinishDateTime"));
						if (bExist == true) {
							if (FinishDateTime.compareTo(d) < 0)
								d = FinishDateTime;
						} else {
							d = FinishDateTime;
							bExist = true;
						}
					}
					if (bExist == true) {
						int index = dtTracks.insert();
						dtTracks.setDateTime(index, "TracksDateTime", d);
						dtTracks.setString(index, "Description", "退货入库" + WarehouseCenterName + "收货完成。");
					}
				}
				if (WMSOrderType.equals("CrossDocking")) {
					Date d = new Date();
					boolean bExist = false;
					sql = "select FinishDateTime from LRP_WMTx_H where NoticeNo = ? and TxTypeCode = '104' and status = 900";
					DataTable dtBill = context.getDBManager().execPrepareQuery(sql, OrderNo);
					for (int j = 0; j < dtBill.size(); j++) {
						Date FinishDateTime = TypeConvertor.toDate(dtBill.getObject(j, "FinishDateTime"));
						if (bExist == true) {
							if (FinishDateTime.compareTo(d) < 0)
								d = FinishDateTime;
						} else {
							d = FinishDateTime;
							bExist = true;
						}
					}
					if (bExist == true) {
						int index = dtTracks.insert();
						dtTracks.setDateTime(index, "TracksDateTime", d);
						dtTracks.setString(index, "Description", "越库入库" + WarehouseCenterName + "收货完成。");
					}
				}
			}
			// Transport steps give up to three tracks: the earliest load time of jobs with status
			// at least 730, the earliest finish time of jobs with status 900, and the finish time
			// of a transport order with status 940.
			if (StepType.equals("tms")) {
				// Party names come from the header just copied and are used when the step has no
				// sending or destination org.
				String SendPartyName = TypeConvertor.toString(dtHead.getObject(0, "SendPartyName"));
				String RecvPartyName = TypeConvertor.toString(dtHead.getObject(0, "RecvPartyName"));
				Long SendOrgId = TypeConvertor.toLong(dt.getObject(i, "SendOrgId"));
				Long DestOrgId = TypeConvertor.toLong(dt.getObject(i, "DestOrgId"));
				Date d = new Date();
				boolean bExist = false;
				sql = "select LoadDateTime from LRP_TransportJob_H where OrderNo = ? and status >= 730";
				DataTable dtBill = context.getDBManager().execPrepareQuery(sql, OrderNo);
				for (int j = 0; j < dtBill.size(); j++) {
					Date LoadDateTime = TypeConvertor.toDate(dtBill.getObject(j, "LoadDateTime"));
					if (bExist == true) {
						if (LoadDateTime.compareTo(d) < 0)
							d = LoadDateTime;
					} else {
						d = LoadDateTime;
						bExist = true;
					}
				}
				if (bExist == true) {
					int index = dtTracks.insert();
					dtTracks.setDateTime(index, "TracksDateTime", d);

					// An org id above zero names the origin by its warehouse center, otherwise the
					// header's send party is named; the center lookup runs only when a track is
					// added.
					if (SendOrgId > 0) {
						String SendOrgName = GetWarehouseCenterName(context, SendOrgId);

						dtTracks.setString(index, "Description", "已从" + SendOrgName + "出库。");
					} else {
						dtTracks.setString(index, "Description", "已从" + SendPartyName + "提货。");
					}
				}
				d = new Date();
				bExist = false;
				sql = "select FinishDateTime from LRP_TransportJob_H where OrderNo = ? and status = 900";
				dtBill = context.getDBManager().execPrepareQuery(sql, OrderNo);
				for (int j = 0; j < dtBill.size(); j++) {
					Date FinishDateTime = TypeConvertor.toDate(dtBill.getObject(j, "FinishDateTime"));
					if (bExist == true) {
						if (FinishDateTime.compareTo(d) < 0)
							d = FinishDateTime;
					} else {
						d = FinishDateTime;
						bExist = true;
					}
				}
				if (bExist == true) {
					int index = dtTracks.insert();
					dtTracks.setDateTime(index, "TracksDateTime", d);
					// Same choice for the destination: a positive DestOrgId names the center,
					// otherwise the receiving party is used.
					if (DestOrgId > 0) {
						String DestOrgName = GetWarehouseCenterName(context, DestOrgId);

						dtTracks.setString(index, "Description", DestOrgName + "已入库。");
					} else {
						dtTracks.setString(index, "Description", RecvPartyName + "已签收。");
					}
				}
				// The transport order is matched by No equal to the step's OrderNo; only its first
				// row is used, with no minimum taken.
				sql = "select FinishDateTime from LRP_TransportOrder_H where No = ? and status = 940";
				dtBill = context.getDBManager().execPrepareQuery(sql, OrderNo);
				if (dtBill.size() > 0) {
					Date FinishDateTime = TypeConvertor.toDate(dtBill.getObject(0, "FinishDateTime"));
					int index = dtTracks.insert();
					dtTracks.setDateTime(index, "TracksDateTime", FinishDateTime);
					dtTracks.setString(index, "Description", "已回单。");
				}
			}
		}

		return doc;
	}
	
	/**
	 * Center names by id, static so they are shared by all instances and calls for the life of the
	 * class; entries are only added, never removed.
	 */
	private static Hashtable<Long, String> WarehouseCenterNameBuff = new Hashtable<Long, String>();
	/**
	 * Returns the cached name or queries the center by OID and caches its Name; a missing center
	 * throws a user exception and nothing is cached.
	 */
	private String GetWarehouseCenterName(DefaultContext context, Long WarehouseCenterId) throws Throwable{
		if (WarehouseCenterNameBuff.containsKey(WarehouseCenterId)) {
			return WarehouseCenterNameBuff.get(WarehouseCenterId);
		} else {
			String sql = "select * from LRP_WarehouseCenter where OID = ?";
			DataTable dt = context.getDBManager().execPrepareQuery(sql, WarehouseCenterId);
			if (dt.size() == 0) {
				String errormsg = "未能找到ID为" + WarehouseCenterId + "的仓储中心";
				throw new CustomUserException(2, errormsg);
			}
			String Name = TypeConvertor.toString(dt.getObject(0, "Name"));
			WarehouseCenterNameBuff.put(WarehouseCenterId, Name);
			return Name;
		}
	}
}

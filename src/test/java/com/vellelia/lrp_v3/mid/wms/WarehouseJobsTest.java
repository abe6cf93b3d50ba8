package com.vellelia.lrp_v3.mid.wms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellelia.yigo.struct.datatable.DataTable;

import org.junit.jupiter.api.Test;

/** Data maps and the warehouse services of mid/wms. */
class WarehouseJobsTest extends WarehouseTest {

	@Test
	void batchMapPushesEachNoticeIntoATransaction() throws Throwable {
		base();
		update("insert into LRP_InboundNotice_H (OID, SOID, No, OwnerId, WarehouseCenterId) values (90100, 90100, 'IN100', 90001, 1), (90102, 90102, 'IN102', 90001, 1)");
		update("insert into LRP_InboundNotic_L (OID, SOID, POID, MaterialId, BatchNo, Qty, BasicQty, MaterialUnit)"
				+ " values (90101, 90100, 90100, 90002, 'B1', 3, 30, 'BOX'), (90103, 90102, 90102, 90003, 'B2', 5, 5, 'PCS')");
		assertEquals("", service("LRP_BatchMap", "InboundNotice-Tx101", "LRP_InboundNotice", "90100,90102"));
		DataTable dt = query("select h.*, l.SrcOID, l.SrcRefSOID, l.SrcRefLineOID, l.SrcRefOrderNo, l.MapKey, l.DestBatchNo, l.BasicQty,"
				+ " l.Status LineStatus from LRP_WMTx_H h join LRP_WMTx_L l on l.SOID=h.OID where h.NoticeNo like 'IN10%' order by h.NoticeNo");
		assertEquals(2, dt.size());
		assertEquals("101|101|100|90001|90101|90100|90101|IN100|InboundNotice-Tx101|B1|30|10|", dt.getString(0, "TxTypeCode") + "|"
				+ dt.getLong(0, "TxTypeId") + "|" + dt.getInt(0, "Status") + "|" + dt.getLong(0, "OwnerId") + "|" + dt.getLong(0, "SrcOID") + "|"
				+ dt.getLong(0, "SrcRefSOID") + "|" + dt.getLong(0, "SrcRefLineOID") + "|" + dt.getString(0, "SrcRefOrderNo") + "|"
				+ dt.getString(0, "MapKey") + "|" + dt.getString(0, "DestBatchNo") + "|" + dt.getNumeric(0, "BasicQty").intValue() + "|"
				+ dt.getInt(0, "LineStatus") + "|" + dt.getString(0, "No"));
		assertEquals(90103L, dt.getLong(1, "SrcRefLineOID"));
	}

	@Test
	void waveShipMapTakesEachPickLineFromTheFirstCoveringNoticeLine() throws Throwable {
		base();
		update("insert into LRP_OutboundNotice_H (OID, SOID, No, Status) values (90200, 90200, 'OUT200', 300), (90202, 90202, 'OUT202', 300)");
		update("insert into LRP_OutboundNotice_L (OID, SOID, POID, MaterialId, Qty, BasicQty, MaterialUnit)"
				+ " values (90201, 90200, 90200, 90002, 30, 30, 'PCS'), (90203, 90202, 90202, 90002, 20, 20, 'PCS')");
		update("insert into LRP_Wave_H (OID, SOID, No) values (90204, 90204, 'W204')");
		update("insert into LRP_Wave_Notice_L (OID, SOID, POID, NoticeLineSOID) values (90205, 90204, 90204, 90200), (90206, 90204, 90204, 90202)");
		tx(90210, "202", "W204", "90211:90002:10", "90212:90002:25");
		assertEquals("", service("LRP_BatchMap", "Tx202-Tx211", "LRP_WMTx", "90210"));
		DataTable dt = query("select l.SrcOID, l.SrcRefOrderNo, l.BasicQty, l.SrcLocationId from LRP_WMTx_L l join LRP_WMTx_H h on h.OID=l.SOID"
				+ " where h.NoticeNo='W204' and h.TxTypeCode='211' order by l.OID");
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < dt.size(); i++)
			lines.append(dt.getLong(i, "SrcOID")).append(':').append(dt.getString(i, "SrcRefOrderNo")).append(':')
					.append(dt.getNumeric(i, "BasicQty").intValue()).append(':').append(dt.getLong(i, "SrcLocationId")).append(' ');
		assertEquals("90211:OUT200:10:90010 90212:OUT200:20:90010 90212:OUT202:5:90010 ", lines.toString());
	}
}

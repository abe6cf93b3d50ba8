package com.vellelia.lrp_v3.mid.wms;

import com.vellelia.lrp_v3.HostTest;

/**
 * Base of the warehouse tests: owner 90001, materials 90002 (PCS, BOX of 10) and 90003 (PCS, BOX
 * of 12, serial-controlled), areas 90004 receiving / 90005 storage / 90006 shipping of storeroom
 * 90009 with locations 90007 L-RA / 90008 L-ST / 90010 L-SH, inserted once a run.
 */
public abstract class WarehouseTest extends HostTest {
	private static boolean based;

	protected static synchronized void base() throws Throwable {
		if (based)
			return;
		update("insert into LRP_Owner (OID, SOID, Code) values (90001, 90001, 'OW1')");
		update("insert into LRP_Material (OID, SOID, Code, BasicUnit, PackingUnit, PackingQty, SerialControlMethod)"
				+ " values (90002, 90002, 'M1', 'PCS', 'BOX', 10, 0), (90003, 90003, 'M2', 'PCS', 'BOX', 12, 1)");
		update("insert into LRP_Storearea (OID, SOID, Code, StoreroomId, IsRecvArea, IsShipArea)"
				+ " values (90004, 90004, 'RA', 90009, 1, 0), (90005, 90005, 'ST', 90009, 0, 0), (90006, 90006, 'SH', 90009, 0, 1)");
		update("insert into LRP_Location (OID, SOID, Code, StoreroomId, StoreareaId) values (90007, 90007, 'L-RA', 90009, 90004),"
				+ " (90008, 90008, 'L-ST', 90009, 90005), (90010, 90010, 'L-SH', 90009, 90006)");
		based = true;
	}

	/** A warehouse transaction head (status 100) and lines "OID:MaterialId:Qty" (PCS, status 10, from L-ST to L-SH). */
	protected static void tx(long oid, String typeCode, String noticeNo, String... lines) throws Throwable {
		base();
		update("insert into LRP_WMTx_H (OID, SOID, No, Status, TxTypeCode, NoticeNo, OwnerId, WarehouseCenterId) values (?, ?, ?, 100, ?, ?, 90001, 1)",
				oid, oid, "TX" + oid, typeCode, noticeNo);
		for (String line : lines) {
			String[] l = line.split(":");
			update("insert into LRP_WMTx_L (OID, SOID, POID, Sequence, Status, MaterialId, Qty, BasicQty, MaterialUnit, SrcLocationId,"
					+ " DestStoreroomId, DestStoreareaId, DestLocationId) values (?, ?, ?, ?, 10, ?, ?, ?, 'PCS', 90008, 90009, 90006, 90010)",
					Long.parseLong(l[0]), oid, oid, Long.parseLong(l[0]) - oid, Long.parseLong(l[1]), l[2], l[2]);
		}
	}

	/** A stock row of owner 90001 in centre 1, storeroom 90009. */
	protected static void quant(long oid, long materialId, String batchNo, long locationId, long areaId, int onhand, long refLineOID) throws Throwable {
		base();
		update("insert into LRP_Quant (OID, SOID, OwnerId, WarehouseCenterId, MaterialId, BatchNo, StoreroomId, StoreareaId, LocationId, OnhandQty, RefLineOID)"
				+ " values (?, ?, 90001, 1, ?, ?, 90009, ?, ?, ?, ?)", oid, oid, materialId, batchNo, areaId, locationId, onhand, refLineOID);
	}
}

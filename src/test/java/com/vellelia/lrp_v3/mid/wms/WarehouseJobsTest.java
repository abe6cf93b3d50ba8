/*
 * Tests the mid/wms data maps and services through HostTest's service and formula helpers, on rows
 * inserted directly with update. Results are read back with rows and query, whose expected strings
 * here separate columns with ":" and rows with spaces. Most tests first call WarehouseTest's
 * base() to get the shared owner, materials, areas and locations, and tx() to insert a transaction
 * head and its lines. The database rows persist between tests, so each test keeps to its own OID
 * range (90100s, 90200s, …) and filters its queries by notice number or OID.
 */
package com.vellelia.lrp_v3.mid.wms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellelia.lrp_v3.mid.common.CustomUserException;

import com.vellelia.yigo.struct.datatable.DataTable;

import org.junit.jupiter.api.Test;

/** Data maps and the warehouse services of mid/wms. */
class WarehouseJobsTest extends WarehouseTest {

	/**
	 * Each inbound notice becomes one type-101 transaction with head status 100 and line status
	 * 10. The BasicQty is copied from the notice (30 for the 3 BOX of M1), and the notice's
	 * BatchNo goes to DestBatchNo.
	 */
	@Test
	void batchMapPushesEachNoticeIntoATransaction() throws Throwable {
		base();
		update("insert into LRP_InboundNotice_H (OID, SOID, No, OwnerId, WarehouseCenterId) values (90100, 90100, 'IN100', 90001, 1), (90102, 90102, 'IN102', 90001, 1)");
		update("insert into LRP_InboundNotic_L (OID, SOID, POID, MaterialId, BatchNo, Qty, BasicQty, MaterialUnit)"
				+ " values (90101, 90100, 90100, 90002, 'B1', 3, 30, 'BOX'), (90103, 90102, 90102, 90003, 'B2', 5, 5, 'PCS')");
		// An empty string means the map succeeded. The second call, with an empty OID list, also
		// returns "", and the row check below shows it added no transaction for these notices.
		assertEquals("", service("LRP_BatchMap", "InboundNotice-Tx101", "LRP_InboundNotice", "90100,90102"));
		assertEquals("", service("LRP_BatchMap", "InboundNotice-Tx101", "LRP_InboundNotice", ""));
		assertEquals("101:101:100:90001:90101:90100:90101:IN100:InboundNotice-Tx101:B1:30:10 101:101:100:90001:90103:90102:90103:IN102:InboundNotice-Tx101:B2:5:10",
				rows("select h.TxTypeCode, h.TxTypeId, h.Status, h.OwnerId, l.SrcOID, l.SrcRefSOID, l.SrcRefLineOID, l.SrcRefOrderNo, l.MapKey,"
						+ " l.DestBatchNo, l.BasicQty, l.Status LS from LRP_WMTx_H h join LRP_WMTx_L l on l.SOID=h.OID where h.NoticeNo like 'IN10%' order by h.NoticeNo"));
	}

	/**
	 * Pick lines of 10 and 25 of M1 are mapped against notice lines of 30 (OUT200) and 20
	 * (OUT202), taken in order. 90211 takes 10 of OUT200. 90212 takes the remaining 20 of OUT200,
	 * then 5 of OUT202.
	 */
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
		// The shipment lines take SrcLocationId 90010, the pick lines' destination L-SH, not the
		// pick's source 90008.
		assertEquals("90211:OUT200:10:90010 90212:OUT200:20:90010 90212:OUT202:5:90010", rows("select l.SrcOID, l.SrcRefOrderNo, l.BasicQty,"
				+ " l.SrcLocationId from LRP_WMTx_L l join LRP_WMTx_H h on h.OID=l.SOID where h.NoticeNo='W204' and h.TxTypeCode='211' order by l.OID"));
	}

	@Test
	void waveShipMapSplitsAPackLineIntoPartPacks() throws Throwable {
		base();
		update("insert into LRP_OutboundNotice_H (OID, SOID, No, Status) values (90220, 90220, 'OUT220', 300), (90222, 90222, 'OUT222', 300)");
		update("insert into LRP_OutboundNotice_L (OID, SOID, POID, MaterialId, Qty, BasicQty, MaterialUnit)"
				+ " values (90221, 90220, 90220, 90003, 10, 10, 'PCS'), (90223, 90222, 90222, 90003, 14, 14, 'PCS')");
		update("insert into LRP_Wave_H (OID, SOID, No) values (90224, 90224, 'W224')");
		update("insert into LRP_Wave_Notice_L (OID, SOID, POID, NoticeLineSOID) values (90225, 90224, 90224, 90220), (90226, 90224, 90224, 90222)");
		tx(90230, "202", "W224", "90231:90003:24");
		// Recasting the line as 2 BOX leaves BasicQty at 24. Each mapped line's Qty is then
		// BasicQty divided by the pack of 12, to three places: 10/12 = 0.833 and 14/12 = 1.167.
		update("update LRP_WMTx_L set MaterialUnit='BOX', Qty=2 where OID=90231");
		assertEquals("", service("LRP_BatchMap", "Tx202-Tx211", "LRP_WMTx", "90230"));
		// 2 boxes of 12 over notice lines of 10 and 14
		assertEquals("OUT220:10:0.833 OUT222:14:1.167", rows("select l.SrcRefOrderNo, l.BasicQty, l.Qty from LRP_WMTx_L l"
				+ " join LRP_WMTx_H h on h.OID=l.SOID where h.NoticeNo='W224' and h.TxTypeCode='211' order by l.OID"));
	}

	/**
	 * Allocation stores keeper 7 and an accept time on head 90300. Deleting reservations removes
	 * every LRP_PlatformReservation row whose RefOID is that head.
	 */
	@Test
	void allocateTaskAndDeleteReservations() throws Throwable {
		tx(90300, "201", "N300");
		update("insert into LRP_PlatformReservation (OID, SOID, No, RefOID) values (90301, 90301, 'R301', 90300)");
		assertEquals(true, service("LRP_AllocateWMSTask", "90300", 7));
		assertEquals(7L, query("select WarehouseKeeperId from LRP_WMTx_H where OID=90300 and AcceptTaskDateTime is not null").getLong("WarehouseKeeperId"));
		assertEquals(true, service("LRP_PlatformReservationDelete", 90300));
		assertEquals(0, query("select OID from LRP_PlatformReservation where RefOID=90300").size());
	}

	@Test
	void countCandidatesAreStockOfMaterialsMovedInTheWindow() throws Throwable {
		tx(90400, "301", "", "90401:90002:1");
		update("update LRP_WMTx_H set TxDateTime='2026-03-02' where OID=90400");
		update("insert into LRP_Quant (OID, SOID, OwnerId, WarehouseCenterId, MaterialId, BatchNo, StoreroomId, StoreareaId, LocationId, OnhandQty)"
				+ " values (90402, 90402, 90001, 2, 90002, 'B1', 90009, 90005, 90008, 15), (90403, 90403, 90001, 2, 90003, 'B2', 90009, 90005, 90008, 4),"
				+ " (90404, 90404, 90001, 2, 90002, 'B3', 90009, 90006, 90010, 6)");
		// With storeroom 90009, area 90005 and a window around the move, only B1 qualifies: B2 is
		// of M2, which no transaction moved, and B3 lies in area 90006. The second call passes
		// zeros in those positions, material 90002 and no window, and gets both M1 rows. The third
		// call, with a window starting after the move, gets none.
		DataTable dt = (DataTable) service("LRP_BuildCountDetail", 90001, 90009, 90005, 0, 0, "2026-03-01", "2026-03-03", 2);
		assertEquals("B1", dt.getString(0, "BatchNo"));
		assertEquals(1, dt.size());
		assertEquals(2, ((DataTable) service("LRP_BuildCountDetail", 90001, 0, 0, 0, 90002, null, null, 2)).size());
		assertEquals(0, ((DataTable) service("LRP_BuildCountDetail", 90001, 0, 0, 0, 0, "2026-03-03", null, 2)).size());
	}

	@Test
	void exchangeNoticeIsMadeFromTheReturnAndDeletedOnConfirm() throws Throwable {
		base();
		update("insert into LRP_OutboundNotice_H (OID, SOID, No, OwnerId, RecvPartyName, PickAllowLack) values (90500, 90500, 'OUT500', 90001, 'C1', 1)");
		update("insert into LRP_ReturnNotice_H (OID, SOID, No, NeedExchange, RefOutboundNo) values (90501, 90501, 'RN501', 1, 'OUT500')");
		update("insert into LRP_ReturnNotice_L (OID, SOID, POID, MaterialId, BatchNo, Qty, MaterialUnit) values (90502, 90501, 90501, 90002, 'B1', 2, 'BOX')");
		// The formula returns null and creates an outbound notice tied to RN501. Its status is 100
		// and IsExchange is 1; RecvPartyName and PickAllowLack are copied from OUT500; the 2 BOX
		// return becomes BasicQty 20; HandingUnitNo is '*'.
		assertNull(formula("LRP_NeedExchange", null, 90501, 1, "OUT500"));
		assertEquals("100:1:C1:1:B1:20:*", rows("select h.Status, h.IsExchange, h.RecvPartyName, h.PickAllowLack, l.BatchNo, l.BasicQty, l.HandingUnitNo"
				+ " from LRP_OutboundNotice_H h join LRP_OutboundNotice_L l on l.SOID=h.OID where h.ReturnNoticeNo='RN501'"));
		// The first confirm deletes the exchange notice and its lines and returns null. The second
		// finds nothing to delete and returns true.
		assertNull(service("LRP_ExchangeConfirmR", "RN501"));
		assertEquals("", rows("select h.OID from LRP_OutboundNotice_H h join LRP_OutboundNotice_L l on l.SOID=h.OID where h.ReturnNoticeNo='RN501'"));
		assertEquals(true, service("LRP_ExchangeConfirmR", "RN501"));
	}

	@Test
	void kittingFinishMovesPutawayQtyAndNoticeStatus() throws Throwable {
		base();
		update("insert into LRP_KittingNotice_H (OID, SOID, No, Status) values (90600, 90600, 'KN600', 300)");
		update("insert into LRP_KittingNoticeProduct_L (OID, SOID, POID, MaterialId, BasicQty) values (90601, 90600, 90600, 90002, 10), (90602, 90600, 90600, 90003, 5)");
		update("insert into LRP_WMTx_H (OID, SOID, Status, NoticeNo) values (90603, 90603, 100, 'KN600')");
		update("insert into LRP_WMTx_L2 (OID, SOID, POID, MaterialId, BasicQty) values (90604, 90603, 90603, 90003, 5)");
		// %d is the head status the post-save sees in the document: 900 finishes the kitting and
		// 100 reverses a finish.
		String doc = "{'dataObject':'LRP_WMTxKitting','OID':90603,'tables':{'LRP_WMTx_H1':[{'OID':90603,'Status':%d}]}}";
		formula("LRP_KittingFinishedPostSave", String.format(doc, 900));
		// The transaction's 5 of M2 is added to the M2 product line's PutawayQty; M1 stays at 0.
		// The join repeats the head status on each line, so both show 500.
		assertEquals("500:0 500:5", kittingNotice(90600));
		update("update LRP_WMTx_L2 set BasicQty=10, MaterialId=90002 where OID=90604");
		formula("LRP_KittingFinishedPostSave", String.format(doc, 900));
		update("update LRP_WMTx_H set Status=900 where OID=90603");
		// With M1's 10 also put away, both product lines are full and the notice reaches 900.
		assertEquals("900:10 900:5", kittingNotice(90600));
		formula("LRP_KittingFinishedPostSave", String.format(doc, 100));
		// A document status of 100 takes the 10 of M1 back, returning the notice to 500.
		assertEquals("500:0 500:5", kittingNotice(90600));
		// Reversing again would take 10 from a PutawayQty of 0, so the post-save throws instead of
		// going negative.
		Throwable e = assertThrows(CustomUserException.class, () -> formula("LRP_KittingFinishedPostSave", String.format(doc, 100)));
		assertEquals("已上架量小于撤销完成量,无法撤销，请确认", e.getMessage());
	}

	/**
	 * Returns "headStatus:PutawayQty" for each product line, in line OID order.
	 */
	private static String kittingNotice(long oid) throws Throwable {
		return rows("select h.Status, l.PutawayQty from LRP_KittingNotice_H h join LRP_KittingNoticeProduct_L l on l.SOID=h.OID where h.OID=? order by l.OID", oid);
	}

	@Test
	void kittingSerialsAreCheckedOutAgainstAndInNotInStock() throws Throwable {
		base();
		update("insert into LRP_SerialQuant (OID, SOID, SerialNo, MaterialId, Qty) values (90700, 90700, 'S700', 90003, 1), (90701, 90701, 'S702', 90003, 1)");
		// %1$s picks the line and serial tables, L1 or L2; %2$d is the line's BasicQty; %3$s is
		// the second serial number.
		String doc = "{'dataObject':'LRP_WMTxKitting','tables':{'LRP_WMTx_H1':[{'Status':100}],'LRP_WMTx_L%1$s':[{'OID':1,'MaterialId':90003,"
				+ "'BasicQty':%2$d}],'LRP_WMTxSerial_L%1$s':[{'OID':2,'POID':1,'SerialNo':'S700','Qty':1},{'OID':3,'POID':1,'SerialNo':'%3$s','Qty':1}]}}";
		// On L1 tables, both serials S700 and S702 must already be in stock.
		assertEquals(true, formula("LRP_KittingSerialPreSave", String.format(doc, 1, 2, "S702")));
		assertEquals("对应物料序列号'S701'在库存中不存在。", assertThrows(CustomUserException.class,
				() -> formula("LRP_KittingSerialPreSave", String.format(doc, 1, 2, "S701"))).getMessage());
		// The duplicate is found even though the case differs (S700 and s700), and the message
		// lists the value as entered.
		assertEquals("保存失败，输入的以下序列号存在重复：s700", assertThrows(CustomUserException.class,
				() -> formula("LRP_KittingSerialPreSave", String.format(doc, 1, 2, "s700"))).getMessage());
		// On L2 tables, a BasicQty of 3 against two serial rows fails the count check.
		assertEquals("保存失败，第1条明细中物料基本单位量与输入的序列号数量不一致", assertThrows(CustomUserException.class,
				() -> formula("LRP_KittingSerialPreSave", String.format(doc, 2, 3, "S701"))).getMessage());
		// On L2 tables, the serials must not yet be in stock, so S700 is refused.
		assertEquals("保存失败，输入的以下序列号已经存在于库存序列号表中：S700", assertThrows(CustomUserException.class,
				() -> formula("LRP_KittingSerialPreSave", String.format(doc, 2, 2, "S701"))).getMessage());
	}

	@Test
	void kittingOutboundSerialsAreCheckedWhenStockHoldsMoreRowsThanSerials() throws Throwable {
		base();
		// S710 is stocked under both materials and S711 only under M1, while the line is M2. The
		// check therefore has to match serial and material together, even though there are as many
		// stock rows as serials, or more.
		update("insert into LRP_SerialQuant (OID, SOID, SerialNo, MaterialId, Qty) values (90710, 90710, 'S710', 90003, 1), (90711, 90711, 'S710', 90002, 1), (90712, 90712, 'S711', 90002, 1)");
		String doc = "{'dataObject':'LRP_WMTxKitting','tables':{'LRP_WMTx_H1':[{'Status':100}],'LRP_WMTx_L1':[{'OID':1,'MaterialId':90003,'BasicQty':2}],"
				+ "'LRP_WMTxSerial_L1':[{'OID':2,'POID':1,'SerialNo':'S710','Qty':1},{'OID':3,'POID':1,'SerialNo':'S711','Qty':1}]}}";
		// three stock rows for two serials; S711 is stocked under M1 only
		assertEquals("对应物料序列号'S711'在库存中不存在。", assertThrows(CustomUserException.class,
				() -> formula("LRP_KittingSerialPreSave", doc)).getMessage());
	}

	@Test
	void strategySqlIsTestRunAndBadSqlGivesTheCallersMessage() throws Throwable {
		// Arguments: a base query, a condition, an order clause and a message. A query that runs
		// returns null.
		assertNull(service("LRP_StategySqlCheck", "select * from LRP_Quant q", "q.OnhandQty>0", "q.MaterialId", "排序错误"));
		assertEquals("条件错误", assertThrows(CustomUserException.class,
				() -> service("LRP_StategySqlCheck", "select * from LRP_Quant q", "q.NoSuch>0", "条件错误")).getMessage());
		assertEquals("排序错误", assertThrows(CustomUserException.class,
				() -> service("LRP_StategySqlCheck", "select * from LRP_Quant q", "1=1", "q.NoSuch", "排序错误")).getMessage());
	}
}

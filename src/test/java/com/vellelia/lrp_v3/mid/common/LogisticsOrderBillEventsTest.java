/*
 * Checks the formulas and services that tie logistics orders to the bills they drive. Confirming
 * an order creates an outbound notice and a transport order, and undoing it deletes them. Outbound
 * and back notice statuses roll up to the order status. A tracking timeline is built from
 * warehouse and transport records. Waves move notice statuses, quant settings are checked, session
 * items are set after login, serial numbers are checked, and transactions update their sources on
 * save and delete. Tests seed rows in the 30000 OID range and read the outcome back with query.
 * Helper methods build the repeated documents and transaction rows.
 */
package com.vellelia.lrp_v3.mid.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.yigo.host.Start;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.struct.env.Env;

import org.junit.jupiter.api.Test;

/** The jobs of logistics orders, waves and the events of warehouse bills. */
class LogisticsOrderBillEventsTest extends HostTest {

	@Test
	void logisticsOrderConfirmCreatesBillsAndUndoDeletesThem() throws Throwable {
		// The order has one material line of 2 boxes, which is 24 in the basic unit. It has two
		// steps: a wms outbound notice at centre 1, then a WT transport from org 1 to org 3.
		update("insert into LRP_LogisticsOrder_H (OID, SOID, No, Status, OwnerId) values (30001, 30001, 'LO30001', 100, 7)");
		update("insert into LRP_LogisticsOrderMat_L (OID, SOID, POID, MaterialId, MaterialUnit, Qty, BasicQty) values (30002, 30001, 30001, 50, 'box', 2, 24)");
		update("insert into LRP_LogisticsOrderStep_L (OID, SOID, POID, Sequence, StepType, WMSOrderType, TMSOrderType, WarehouseCenterId, SendOrgId, DestOrgId)"
				+ " values (30003, 30001, 30001, 1, 'wms', 'OutboundNotice', null, 1, null, null), (30004, 30001, 30001, 2, 'tms', null, 'WT', null, 1, 3)");
		// The document moves the header from 100 to 200, which confirms the order and generates
		// the bills of its steps.
		assertEquals(true, formula("LRP_PreLogisticsOrderSave", status("LRP_LogisticsOrder_H", 30001, 200)));
		DataTable out = query("select h.No, l.BasicQty, l.LogisticsOrderMatOID from LRP_OutboundNotice_H h join LRP_OutboundNotice_L l on l.SOID=h.OID"
				+ " where h.LogisticsOrderNo='LO30001' and h.LogisticsOrderStepOID=30003 and h.Status=100");
		assertEquals(30002L, out.getLong("LogisticsOrderMatOID"));
		assertEquals(24, out.getNumeric("BasicQty").intValue());
		// Stripping the digits leaves the data object key and a dash, which is the form of the
		// generated number.
		assertEquals("LRP_OutboundNotice-", out.getString("No").replaceAll("\\d", ""));
		// The transport order's segments in sequence are "send>dest" pairs, with a null org shown
		// as 0 in the first pair.
		assertEquals("0>1 1>3 3>1", query("select group_concat(s.SendOrgId, '>', s.DestOrgId order by s.Sequence separator ' ') p"
				+ " from LRP_TransportOrder_H h join LRP_TransportSeg_L s on s.SOID=h.OID where h.LogisticsOrderNo='LO30001' and h.OrderType='WT'").getString("p"));

		update("update LRP_LogisticsOrder_H set Status=200 where OID=30001");
		update("update LRP_TransportOrder_H set Status=300 where LogisticsOrderNo='LO30001'");
		// A transport order at status 300 blocks setting the order back to 100, and the outbound
		// notice stays.
		assertThrows(CustomUserException.class, () -> formula("LRP_PreLogisticsOrderSave", status("LRP_LogisticsOrder_H", 30001, 100)));
		assertEquals(1L, query("select count(*) n from LRP_OutboundNotice_H where LogisticsOrderNo='LO30001'").getLong("n"));
		update("update LRP_TransportOrder_H set Status=100 where LogisticsOrderNo='LO30001'");
		// The OIDs are read before the undo so their lines can still be counted after the headers
		// are gone.
		long outbound = query("select OID from LRP_OutboundNotice_H where LogisticsOrderNo='LO30001'").getLong("OID");
		long transport = query("select OID from LRP_TransportOrder_H where LogisticsOrderNo='LO30001'").getLong("OID");
		formula("LRP_PreLogisticsOrderSave", status("LRP_LogisticsOrder_H", 30001, 100));
		// Five counts are summed into one figure. Zero means the headers of both bills and all
		// their line tables were deleted.
		assertEquals(0L, query("select (select count(*) from LRP_OutboundNotice_H where LogisticsOrderNo='LO30001')"
				+ " + (select count(*) from LRP_TransportOrder_H where LogisticsOrderNo='LO30001') + (select count(*) from LRP_OutboundNotice_L where SOID=?)"
				+ " + (select count(*) from LRP_TransportMaterial_L where SOID=?) + (select count(*) from LRP_TransportSeg_L where SOID=?) n",
				outbound, transport, transport).getLong("n"));
	}
	/**
	 * Sets the outbound notice's stored status, runs the pre-save with a new status on that
	 * notice, and returns the logistics order's status afterwards.
	 */
	private static int orderBill(int dbStatus, int newStatus) throws Throwable {
		update("update LRP_OutboundNotice_H set Status=? where OID=30011", dbStatus);
		formula("LRP_PreOrderBillSave", status("LRP_OutboundNotice_H", 30011, newStatus), "LRP_OutboundNotice_H");
		return query("select Status from LRP_LogisticsOrder_H where OID=30010").getInt("Status");
	}

	@Test
	void outboundNoticeStatusMirrorsOntoLogisticsOrder() throws Throwable {
		update("insert into LRP_LogisticsOrder_H (OID, SOID, No, Status) values (30010, 30010, 'LO30010', 200)");
		update("insert into LRP_OutboundNotice_H (OID, SOID, No, Status, LogisticsOrderNo) values (30011, 30011, 'ON30011', 100, 'LO30010')");
		update("insert into LRP_BackNotice_H (OID, SOID, No, Status, LogisticsOrderNo) values (30012, 30012, 'BN30012', 300, 'LO30010')");
		// Changes in either direction that leave the notices short of 900 keep the order at 500
		// while the back notice is at 300.
		assertEquals(500, orderBill(100, 200));
		assertEquals(500, orderBill(200, 100));
		assertEquals(500, orderBill(200, 900));
		update("update LRP_BackNotice_H set Status=900 where OID=30012");
		// Once the back notice is 900 as well, moving the outbound notice to 900 moves the order
		// to 900.
		assertEquals(900, orderBill(500, 900));
		assertEquals(500, orderBill(900, 500));
		update("update LRP_BackNotice_H set Status=100 where OID=30012");
		// With both notices back at 200 or below, the order returns to 200.
		assertEquals(200, orderBill(200, 100));
	}
	@Test
	void trackingTimelineFromWarehouseAndTransportRecords() throws Throwable {
		update("insert into LRP_LogisticsOrder_H (OID, SOID, No, Status, RecvPartyName) values (30020, 30020, 'LO30020', 500, 'B')");
		update("insert into LRP_LogisticsOrderStep_L (OID, SOID, POID, StepType, WMSOrderType, OrderNo, WarehouseCenterId, SendOrgId)"
				+ " values (30021, 30020, 30020, 'wms', 'OutboundNotice', 'ON30021', 1, null), (30022, 30020, 30020, 'tms', null, 'TO30022', null, 1)");
		// Two outbound transactions have TxTypeCode 201: one finished, created at 08 and finished
		// at 09, and one open, created at 07. A 212 transaction finished at 11.
		update("insert into LRP_WMTx_H (OID, SOID, Status, TxTypeCode, NoticeNo, CREATETIME, FinishDateTime) values"
				+ " (30023, 30023, 900, '201', 'ON30021', '2026-03-01 08:00', '2026-03-01 09:00'), (30024, 30024, 100, '201', 'ON30021', '2026-03-01 07:00', null),"
				+ " (30025, 30025, 900, '212', 'ON30021', null, '2026-03-01 11:00')");
		update("insert into LRP_TransportJob_H (OID, SOID, Status, OrderNo, LoadDateTime, FinishDateTime) values (30026, 30026, 900, 'TO30022', '2026-03-01 12:00', '2026-03-02 12:00')");
		// The service runs on a LRP_LogisticsOrder document and fills it with the order header and
		// its tracks table for the given number.
		Document doc = (Document) serviceOn("{\"dataObject\":\"LRP_LogisticsOrder\"}", "LRP_GetLogisticsOrderTracks", "LO30020");
		assertEquals(30020L, doc.get("LRP_LogisticsOrder_H").getLong(0, "OID"));
		DataTable tracks = doc.get("LRP_LogisticsOrdeTracks");
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < tracks.size(); i++)
			all.append(tracks.getString(i, "TracksDateTime").substring(5, 13)).append(tracks.getString(i, "Description"));
		// The steps in time order are the earliest 201 creation, the 201 finish, the 212 finish,
		// the transport job's load time, then its finish, which is signed for by RecvPartyName.
		assertEquals("03-01 07一号仓开始拣货。03-01 09一号仓拣货完成。03-01 11一号仓已发货。03-01 12已从一号仓出库。03-02 12B已签收。", all.toString());
		// An order number with no order row is rejected.
		assertThrows(CustomUserException.class, () -> serviceOn("{\"dataObject\":\"LRP_LogisticsOrder\"}", "LRP_GetLogisticsOrderTracks", "LO30029"));
	}
	@Test
	void wavePreSaveMovesAddedAndRemovedNoticesAndRejectsDuplicates() throws Throwable {
		update("insert into LRP_OutboundNotice_H (OID, SOID, No, Status) values (30041, 30041, 'ON30041', 200), (30042, 30042, 'ON30042', 300)");
		update("insert into LRP_Wave_H (OID, SOID, No, Status) values (30040, 30040, 'W30040', 100)");
		update("insert into LRP_Wave_Notice_L (OID, SOID, POID, NoticeLineSOID) values (30043, 30040, 30040, 30042)");
		String lines = "{\"dataObject\":\"LRP_Wave\",\"OID\":30040,\"tables\":{\"LRP_Wave_Notice_L\":[{\"OID\":30043,\"_deleted\":true},{\"NoticeLineSOID\":30041}";
		// Referring to notice 30041 twice is reported as a duplicate at the 2nd row.
		Throwable e = assertThrows(CustomUserException.class, () -> formula("LRP_WavePreSave", lines + ",{\"NoticeLineSOID\":30041}]}}"));
		assertEquals("保存失败，第2条明细引用的出库订单重复", e.getMessage());
		assertEquals(true, formula("LRP_WavePreSave", lines + "]}}"));
		// Saving moves the added notice from 200 to 300 and sets the removed one back to 200.
		assertEquals("30041:300 30042:200", query("select group_concat(OID, ':', Status order by OID separator ' ') s from LRP_OutboundNotice_H where OID in (30041, 30042)").getString("s"));
	}

	@Test
	void waveDeleteSetsItsNoticesBackTo200() throws Throwable {
		update("insert into LRP_OutboundNotice_H (OID, SOID, No, Status) values (30051, 30051, 'ON30051', 300)");
		update("insert into LRP_Wave_H (OID, SOID, No, Status) values (30050, 30050, 'W30050', 100)");
		update("insert into LRP_Wave_Notice_L (OID, SOID, POID, NoticeLineSOID) values (30052, 30050, 30050, 30051)");
		// The delete service runs on stored wave 30050.
		assertEquals(true, serviceOn("LRP_Wave:30050", "LRP_WaveDelete"));
		assertEquals(200, query("select Status from LRP_OutboundNotice_H where OID=30051").getInt("Status"));
		// The wave's notice lines are deleted along with the wave.
		assertEquals(0L, query("select count(*) n from LRP_Wave_Notice_L where SOID=30050").getLong("n"));
	}
	/**
	 * Builds a settings document with one hidden project row followed by shown rows: str_user_def1
	 * to 5, then dict_user_def rows. For example, 10 shown rows end with dict_user_def5.
	 */
	private static String quantFields(int shown) {
		StringBuilder rows = new StringBuilder("{\"FieldKey\":\"project\",\"IsShow\":0}");
		for (int i = 1; i <= shown; i++)
			rows.append(",{\"FieldKey\":\"").append(i < 6 ? "str_user_def" + i : "dict_user_def" + (i - 5)).append("\",\"IsShow\":1}");
		return "{\"dataObject\":\"LRP_QuantUserDefFields\",\"tables\":{\"LRP_QuantUserDefFields\":[" + rows + "]}}";
	}

	@Test
	void quantIndexFollowsShownFieldsAndAtMostNine() throws Throwable {
		// Ten shown fields go over the limit of nine.
		Throwable e = assertThrows(CustomUserException.class, () -> formula("LRP_QuantUserDefFieldsPreSave", quantFields(10)));
		assertEquals("库存预留字段使用的数量不能超过9个", e.getMessage());
		// the stored settings (InitData, one document 100, batch_no shown) with manuf_date (row 102) shown as well
		assertEquals(true, formula("LRP_QuantUserDefFieldsPreSave", "{\"dataObject\":\"LRP_QuantUserDefFields\",\"OID\":100,"
				+ "\"tables\":{\"LRP_QuantUserDefFields\":[{\"OID\":102,\"IsShow\":1}]}}"));
		// The index columns on MySQL's information_schema are six fixed ones followed by the shown
		// fields, now BatchNo and ManufDate.
		assertEquals("WarehouseCenterId,OwnerId,MaterialId,LocationId,MaterialStatusId,RefLineOID,BatchNo,ManufDate",
				query("select group_concat(column_name order by seq_in_index) c from information_schema.statistics"
						+ " where table_schema=database() and index_name='i_lrp_quant_migr'").getString("c"));
	}
	@Test
	void afterLoginPutsQuantFieldsTxTypesAndDefaultOrgsIntoTheSession() throws Throwable {
		// User 30060 has centre 2 as default, and its only dispatch org is not marked default.
		update("insert into LRP_WarehouseCenter_OP (OID, SOID, WarehouseCenterId, IsDefault) values (30061, 30060, 1, 0), (30062, 30060, 2, 1)");
		update("insert into LRP_DispatchOrg_OP (OID, SOID, DispatchOrgId, IsDefault) values (30063, 30060, 9, 0)");
		// Runs the after-login process for user 30060 and returns the environment it filled.
		Env env = host().run(context -> Start.process(host(), context, "AfterLoginServiceProcess", 30060));
		// The user ID is reset to 0 so later host calls do not run as user 30060.
		host().getEnv().setUserID(0);
		assertEquals(true, env.get("BatchNo_IsShow"));
		assertEquals("批次号", env.get("BatchNo_Name"));
		// A hidden field is stored as false with no name entry.
		assertEquals(false, env.get("ExpireDate_IsShow"));
		assertEquals(null, env.get("ExpireDate_Name"));
		assertEquals(query("select OID from LRP_WarehouseTxType where Code='212'").getLong("OID"), env.get("TxType_212"));
		assertEquals(2L, env.get("OrgID"));
		// With no default dispatch org the value is 0.
		assertEquals(0, env.get("DispatchOrgID"));
	}
	/**
	 * Returns "true" or the user message, so each case compares one string. The tables given
	 * override the stored rows of transaction 30070.
	 */
	private static String serialCheck(String tables) throws Throwable {
		try {
			return String.valueOf(formula("LRP_PreSaveCheckSerial", "{\"dataObject\":\"LRP_WMTx\",\"OID\":30070,\"tables\":{" + tables + "}}"));
		} catch (CustomUserException e) {
			return e.getMessage();
		}
	}

	@Test
	void serialChecksBeforeTransactionSave() throws Throwable {
		// Material 30071 has serial control method 2, and material 30072 has 0.
		update("insert into LRP_Material (OID, SOID, SerialControlMethod) values (30071, 30071, 2), (30072, 30072, 0)");
		// S2 has a quant row with Qty 0.
		update("insert into LRP_SerialQuant (OID, SOID, SerialNo, MaterialId, Qty) values (30073, 30073, 'S1', 30071, 1), (30079, 30079, 'S2', 30071, 0)");
		update("insert into LRP_WMTx_H (OID, SOID, Status, TxTypeCode) values (30070, 30070, 100, '201')");
		update("insert into LRP_WMTx_L (OID, SOID, POID, MaterialId, BasicQty) values (30074, 30070, 30070, 30071, 2), (30075, 30070, 30070, 30072, 5)");
		update("insert into LRP_WMTxSerial_L (OID, SOID, POID, SerialNo, Qty) values (30076, 30070, 30074, 'S1', 1), (30077, 30070, 30074, 'S2', 1)");
		// Outbound type 201 needs each serial in stock, and a Qty of 0 counts as not in stock.
		assertEquals("物料序列号:S2在库存中不存在。", serialCheck(""));
		update("update LRP_SerialQuant set Qty=1 where OID=30079");
		assertEquals("true", serialCheck(""));
		// Inbound type 101 needs the serials to be absent from stock, so both are reported.
		assertEquals("物料序列号:S1,S2已经在库存中存在。", serialCheck("\"LRP_WMTx_H\":[{\"OID\":30070,\"TxTypeCode\":\"101\"}]"));
		// s1 and the stored S1 count as the same serial, and the message shows the input casing.
		assertEquals("保存失败，输入的以下序列号存在重复：s1", serialCheck("\"LRP_WMTxSerial_L\":[{\"OID\":30077,\"SerialNo\":\"s1\"}]"));
		assertEquals("保存失败，第1条明细中物料基本单位数量与输入的序列号数量不一致", serialCheck("\"LRP_WMTx_L\":[{\"OID\":30074,\"BasicQty\":3}]"));
		assertEquals("保存失败，第2条明细中不管控序列号的物料输入了序列号", serialCheck("\"LRP_WMTxSerial_L\":[{\"OID\":30077,\"POID\":30075}]"));
		// S2 is in stock only under the other material, on two rows
		update("update LRP_SerialQuant set MaterialId=30072 where OID=30079");
		update("insert into LRP_SerialQuant (OID, SOID, SerialNo, MaterialId, Qty) values (30078, 30078, 'S2', 30072, 1)");
		// Stock rows of another material do not count, however many there are, so S2 is still
		// missing for 30071.
		assertEquals("物料序列号:S2在库存中不存在。", serialCheck(""));
	}
	@Test
	void txDeleteSetsSourceBackTo200WhenNoOtherTransactionRefersToIt() throws Throwable {
		update("insert into LRP_OutboundNotice_H (OID, SOID, No, Status) values (30081, 30081, 'ON30081', 500)");
		update("insert into LRP_WMTx_H (OID, SOID, Status, TxTypeCode) values (30080, 30080, 100, '201'), (30082, 30082, 100, '201')");
		update("insert into LRP_WMTx_L (OID, SOID, POID, SrcRefSOID) values (30083, 30080, 30080, 30081), (30084, 30082, 30082, 30081)");
		// Transaction 30082 still refers to the notice, so it stays at 500.
		formula("LRP_PreTxBillDelete", "LRP_WMTx:30080");
		assertEquals(500, query("select Status from LRP_OutboundNotice_H where OID=30081").getInt("Status"));
		update("delete from LRP_WMTx_L where OID=30084");
		// With no other transaction line referring to it, deleting 30080 sets the notice back to
		// 200.
		formula("LRP_PreTxBillDelete", "LRP_WMTx:30080");
		assertEquals(200, query("select Status from LRP_OutboundNotice_H where OID=30081").getInt("Status"));
	}
	@Test
	void feedbackQtyConvertsBasicQtyToTheSourceUnit() throws Throwable {
		update("insert into LRP_InboundNotic_L (OID, SOID, POID, MaterialUnit, Qty, BasicQty) values (30091, 30092, 30092, 'box', 2, 24)");
		update("insert into LRP_WMTx_H (OID, SOID, Status, TxTypeCode) values (30090, 30090, 100, '101')");
		update("insert into LRP_WMTx_L (OID, SOID, POID, MaterialUnit, Qty, BasicQty, SrcOID) values (30093, 30090, 30090, 'pc', 24, 24, 30091)");
		// The feedback is the transaction BasicQty times the source Qty divided by the source
		// BasicQty: 24 × 2 / 24 = 2.000.
		assertEquals("2.000", formula("LRP_MapFeedbackQtyCalculate", "LRP_WMTx:30090", "LRP_InboundNotic_L").toString());
		update("update LRP_InboundNotic_L set MaterialUnit='lb', Qty=10, BasicQty=4.536 where OID=30091");
		update("update LRP_WMTx_L set MaterialUnit='kg', Qty=4.536, BasicQty=4.536 where OID=30093");
		// With the units changed, 4.536 × 10 / 4.536 = 10.000. The source's own unit ratio decides
		// the result, not the unit names.
		assertEquals("10.000", formula("LRP_MapFeedbackQtyCalculate", "LRP_WMTx:30090", "LRP_InboundNotic_L").toString());
	}
	/**
	 * Seeds a finished transaction header with one line at oid + 1 of BasicQty 24. The line
	 * carries the source bill, and optionally a source line and map key.
	 */
	private static void tx(int oid, String code, String refNo, int srcSOID, Integer srcLine, String mapKey) throws Throwable {
		update("insert into LRP_WMTx_H (OID, SOID, Status, TxTypeCode, RefNo) values (?, ?, 900, ?, ?)", oid, oid, code, refNo);
		update("insert into LRP_WMTx_L (OID, SOID, POID, BasicQty, SrcRefSOID, SrcRefLineOID, MapKey) values (?, ?, ?, 24, ?, ?, ?)",
				oid + 1, oid, oid, srcSOID, srcLine, mapKey);
	}

	@Test
	void postTxSaveUpdatesSourceByTxType() throws Throwable {
		update("insert into LRP_Material (OID, SOID, BasicUnit, PackingUnit, PackingQty) values (30101, 30101, 'pc', 'box', 12)");
		update("insert into LRP_OutboundNotice_L (OID, SOID, POID, MaterialId, MaterialUnit, ShipQty) values (30103, 30102, 30102, 30101, 'box', 1)");
		tx(30100, "213", null, 30102, 30103, null);
		formula("LRP_PostTxBillSave", "LRP_WMTx:30100");
		// Type 213 adds the basic quantity converted by PackingQty to ShipQty: 1 + 24 / 12 = 3.
		assertEquals(3, query("select ShipQty from LRP_OutboundNotice_L where OID=30103").getInt("ShipQty"));
		update("update LRP_Material set PackingQty=9 where OID=30101");
		formula("LRP_PostTxBillSave", "LRP_WMTx:30100");
		// A second run adds again with PackingQty 9: 3 + 24 / 9 = 5.667.
		assertEquals("5.667", query("select ShipQty from LRP_OutboundNotice_L where OID=30103").getNumeric("ShipQty").toString());

		update("insert into LRP_CrossDocking_H (OID, SOID, No, Status) values (30111, 30111, 'CD30111', 500)");
		update("insert into LRP_CrossDocking_L (OID, SOID, POID, BasicQty, RecvQty, ShipQty) values (30112, 30111, 30111, 5, 5, 5)");
		tx(30110, "214", "CD30111", 30111, null, null);
		formula("LRP_PostTxBillSave", "LRP_WMTx:30110");
		// Type 214 finishes the cross-docking bill, whose line is fully received and shipped.
		assertEquals(900, query("select Status from LRP_CrossDocking_H where OID=30111").getInt("Status"));

		update("insert into LRP_ReturnNotice_H (OID, SOID, No, Status) values (30121, 30121, 'RN30121', 200)");
		update("insert into LRP_ReturnNotice_L (OID, SOID, POID, Qty, RecvQty) values (30122, 30121, 30121, 5, 3)");
		tx(30120, "112", null, 30121, null, "ReturnNotice-Tx112");
		formula("LRP_PostTxBillSave", "LRP_WMTx:30120");
		// Type 112 with this map key moves the return notice to 500 while RecvQty 3 is still below
		// Qty 5.
		assertEquals(500, query("select Status from LRP_ReturnNotice_H where OID=30121").getInt("Status"));
	}

	@Test
	void finishedReturnNoticeIsSavedWhenAnOutboundNoticeAlreadyRefersToIt() throws Throwable {
		// The return notice needs an exchange and is fully received, and outbound notice 30133
		// already refers to it.
		update("insert into LRP_ReturnNotice_H (OID, SOID, No, Status, NeedExchange) values (30131, 30131, 'RN30131', 200, 1)");
		update("insert into LRP_ReturnNotice_L (OID, SOID, POID, Qty, RecvQty) values (30132, 30131, 30131, 5, 5)");
		update("insert into LRP_OutboundNotice_H (OID, SOID, No, Status, ReturnNoticeNo) values (30133, 30133, 'ON30133', 100, 'RN30131')");
		tx(30130, "103", null, 30131, null, null);
		assertEquals(true, formula("LRP_PostTxBillSave", "LRP_WMTx:30130"));
		assertEquals(900, query("select Status from LRP_ReturnNotice_H where OID=30131").getInt("Status"));
		// The save finishes the notice without creating a second outbound notice for it.
		assertEquals(1L, query("select count(*) n from LRP_OutboundNotice_H where ReturnNoticeNo='RN30131'").getLong("n"));
	}
}

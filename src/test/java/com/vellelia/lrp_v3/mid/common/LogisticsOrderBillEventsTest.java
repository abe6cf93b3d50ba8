package com.vellelia.lrp_v3.mid.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.yigo.struct.datatable.DataTable;

import org.junit.jupiter.api.Test;

/** The jobs of issue 3: logistics orders, waves and the events of warehouse bills. */
class LogisticsOrderBillEventsTest extends HostTest {

	private static String status(String table, int oid, int status) {
		return "{\"dataObject\":\"" + table.replaceAll("_H$", "") + "\",\"OID\":" + oid + ",\"tables\":{\"" + table
				+ "\":[{\"OID\":" + oid + ",\"Status\":" + status + "}]}}";
	}

	@Test
	void logisticsOrderConfirmCreatesBillsAndUndoDeletesThem() throws Throwable {
		update("insert into LRP_LogisticsOrder_H (OID, SOID, No, Status, OwnerId) values (30001, 30001, 'LO30001', 100, 7)");
		update("insert into LRP_LogisticsOrderMat_L (OID, SOID, POID, MaterialId, MaterialUnit, Qty, BasicQty) values (30002, 30001, 30001, 50, 'box', 2, 24)");
		update("insert into LRP_LogisticsOrderStep_L (OID, SOID, POID, Sequence, StepType, WMSOrderType, TMSOrderType, WarehouseCenterId, SendOrgId, DestOrgId)"
				+ " values (30003, 30001, 30001, 1, 'wms', 'OutboundNotice', null, 1, null, null), (30004, 30001, 30001, 2, 'tms', null, 'WT', null, 1, 3)");
		assertEquals(true, formula("LRP_PreLogisticsOrderSave", status("LRP_LogisticsOrder_H", 30001, 200)));
		DataTable out = query("select h.No, l.BasicQty, l.LogisticsOrderMatOID from LRP_OutboundNotice_H h join LRP_OutboundNotice_L l on l.SOID=h.OID"
				+ " where h.LogisticsOrderNo='LO30001' and h.LogisticsOrderStepOID=30003 and h.Status=100");
		assertEquals(30002L, out.getLong("LogisticsOrderMatOID"));
		assertEquals(24, out.getNumeric("BasicQty").intValue());
		assertEquals("LRP_OutboundNotice-", out.getString("No").replaceAll("\\d", ""));
		assertEquals("0>1 1>3 3>1", query("select group_concat(s.SendOrgId, '>', s.DestOrgId order by s.Sequence separator ' ') p"
				+ " from LRP_TransportOrder_H h join LRP_TransportSeg_L s on s.SOID=h.OID where h.LogisticsOrderNo='LO30001' and h.OrderType='WT'").getString("p"));

		update("update LRP_LogisticsOrder_H set Status=200 where OID=30001");
		update("update LRP_TransportOrder_H set Status=300 where LogisticsOrderNo='LO30001'");
		assertThrows(CustomUserException.class, () -> formula("LRP_PreLogisticsOrderSave", status("LRP_LogisticsOrder_H", 30001, 100)));
		assertEquals(1L, query("select count(*) n from LRP_OutboundNotice_H where LogisticsOrderNo='LO30001'").getLong("n"));
		update("update LRP_TransportOrder_H set Status=100 where LogisticsOrderNo='LO30001'");
		formula("LRP_PreLogisticsOrderSave", status("LRP_LogisticsOrder_H", 30001, 100));
		assertEquals(0L, query("select (select count(*) from LRP_OutboundNotice_H where LogisticsOrderNo='LO30001')"
				+ " + (select count(*) from LRP_TransportOrder_H where LogisticsOrderNo='LO30001') n").getLong("n"));
	}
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
		assertEquals(500, orderBill(100, 200));
		assertEquals(500, orderBill(200, 100));
		assertEquals(500, orderBill(200, 900));
		update("update LRP_BackNotice_H set Status=900 where OID=30012");
		assertEquals(900, orderBill(500, 900));
		assertEquals(500, orderBill(900, 500));
		update("update LRP_BackNotice_H set Status=100 where OID=30012");
		assertEquals(200, orderBill(200, 100));
	}
}

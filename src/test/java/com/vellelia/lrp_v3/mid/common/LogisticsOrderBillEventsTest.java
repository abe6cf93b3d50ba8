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
}

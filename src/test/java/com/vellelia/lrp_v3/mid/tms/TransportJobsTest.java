package com.vellelia.lrp_v3.mid.tms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.lrp_v3.mid.common.CustomUserException;

import org.junit.jupiter.api.Test;

/** The transport jobs of mid/tms: orders and segments, jobs, bidding, polygons, route conditions. */
class TransportJobsTest extends HostTest {

	/** A transport order document: head columns and segment rows as "send>dest" in sequence. */
	static String order(String head, String... segs) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < segs.length; i++) {
			String[] sd = segs[i].split(">");
			rows.append(i > 0 ? "," : "").append("{\"Sequence\":").append(i + 1).append(",\"SendOrgId\":").append(sd[0])
					.append(",\"DestOrgId\":").append(sd[1]).append("}");
		}
		return "{\"dataObject\":\"LRP_TransportOrder\",\"tables\":{\"LRP_TransportOrder_H\":[{" + head
				+ "}],\"LRP_TransportSeg_L\":[" + rows + "]}}";
	}

	@Test
	void preSaveChecksTheSegmentChainAgainstTheHeader() throws Throwable {
		String head = "\"Status\":100,\"OperateType\":2,\"SendOrgId\":10,\"DestOrgId\":20";
		assertNull(formula("LRP_TransOrderPreSave", order(head, "0>10", "10>15", "15>20", "20>1")));
		Throwable e = assertThrows(CustomUserException.class,
				() -> formula("LRP_TransOrderPreSave", order(head, "0>10", "10>15", "15>25", "25>1")));
		assertEquals("分段明细中最后一条明细的发站和倒数第二条明细的到站必须和单头的到站字段值一致。", e.getMessage());
		e = assertThrows(CustomUserException.class, () -> formula("LRP_TransOrderPreSave",
				order("\"Status\":100,\"OperateType\":1", "0>10", "10>1")));
		assertEquals("运作类型为直发时，分段明细只能是发货地到收货地，请确认！", e.getMessage());
	}
}

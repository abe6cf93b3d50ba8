/*
 * Checks LRP_DispatchApportion, which splits an expense line billed to a dispatch over that
 * dispatch's jobs as LRP_CostApportionLine rows, by weight or by count. Jobs are seeded with item
 * strings, and dispatch lines tie them to a dispatch SOID.
 */
package com.vellelia.lrp_v3.mid.costapportion;

import static com.vellelia.lrp_v3.mid.tms.TransportJobsTest.insertJob;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellelia.lrp_v3.HostTest;

import org.junit.jupiter.api.Test;

/** Dispatch expense lines spread over the dispatch's jobs. */
class DispatchApportionTest extends HostTest {

	@Test
	void expenseIsSpreadByWeightOnceUnlessRedone() throws Throwable {
		// By the expected quantities, job 41010 weighs 3 and job 41020 weighs 1, so 100 splits
		// into 75 and 25.
		insertJob(41010, 41010, 0, 730, "1:1", "2:2");
		insertJob(41020, 41020, 0, 730, "3:1");
		update("insert into LRP_TransportDJ_L (OID, SOID, POID, TJId) values (41001, 41000, 41000, 41010), (41002, 41000, 41000, 41020)");
		update("insert into LRP_ExpenseLine (OID, SOID, BillOID, BillNo, ExpenseId, AdjustAmount) values (41030, 41030, 41000, 'D41000', 3, 100)");
		String sql = "select group_concat(concat(BillNo,':',ParentNo,':',ApportionQty,':',ApportionAmount) order by BillOID) s"
				+ " from LRP_CostApportionLine where SourceExpenseLineId=41030";
		assertEquals(true, service("LRP_DispatchApportion", "41030", "weight", "false"));
		assertEquals("TJ41010:TO41010:3.0000:75.0000,TJ41020:TO41020:1.0000:25.0000", query(sql).getString("s"));
		// Running again by count with the redo flag false leaves the earlier split as it was.
		service("LRP_DispatchApportion", "41030", "count", "false");
		assertEquals("TJ41010:TO41010:3.0000:75.0000,TJ41020:TO41020:1.0000:25.0000", query(sql).getString("s"));
		// With the flag true the split is redone by count: one each, so 50 and 50.
		service("LRP_DispatchApportion", "41030", "count", "true");
		assertEquals("TJ41010:TO41010:1.0000:50.0000,TJ41020:TO41020:1.0000:50.0000", query(sql).getString("s"));
	}

	@Test
	void aDispatchWithoutWeightIsLeftAndTheOthersAreSpread() throws Throwable {
		// The jobs of dispatch 41100 carry zero weight; those of 41200 carry 1 and 3.
		insertJob(41110, 41110, 0, 730, "1:0");
		insertJob(41120, 41120, 0, 730, "3:0");
		insertJob(41210, 41210, 0, 730, "1:1");
		insertJob(41220, 41220, 0, 730, "3:3");
		update("insert into LRP_TransportDJ_L (OID, SOID, POID, TJId) values (41101, 41100, 41100, 41110), (41102, 41100, 41100, 41120),"
				+ " (41201, 41200, 41200, 41210), (41202, 41200, 41200, 41220)");
		update("insert into LRP_ExpenseLine (OID, SOID, BillOID, BillNo, ExpenseId, AdjustAmount) values (41130, 41130, 41100, 'D41100', 3, 100),"
				+ " (41230, 41230, 41200, 'D41200', 3, 100)");
		// An empty id list still returns true.
		assertEquals(true, service("LRP_DispatchApportion", "", "weight", "false"));
		// Only 41230 gets rows, 25 and 75; 41130, whose dispatch has no weight, gets none, yet the
		// call returns true.
		assertEquals(true, service("LRP_DispatchApportion", "41130,41230", "weight", "false"));
		assertEquals("41230:TJ41210:25 41230:TJ41220:75", rows("select SourceExpenseLineId, BillNo, ApportionAmount"
				+ " from LRP_CostApportionLine where SourceExpenseLineId in (41130, 41230) order by BillOID"));
	}
}

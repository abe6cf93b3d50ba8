/*
 * Exercises the mid/common transport jobs against the host's database. Each test seeds order, job
 * and dispatch rows, runs a formula or service by name, and reads Status columns back to see what
 * moved. status reads a row's Status as text. doc builds the document JSON string that formula
 * calls take. Each test keeps to its own OID range (40600s, 40700s, 40800s) so their rows stay
 * apart.
 */
package com.vellelia.lrp_v3.mid.common;

import static com.vellelia.lrp_v3.mid.tms.TransportJobsTest.insertJob;
import static com.vellelia.lrp_v3.mid.tms.TransportJobsTest.insertOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.yigo.host.Start;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The transport jobs of mid/common: job save moving its order, dispatch save and delete. */
class TransportDispatchJobsTest extends HostTest {

	static String status(String table, long oid) throws Throwable {
		return query("select Status from " + table + " where OID=?", oid).getString("Status");
	}

	static String doc(String dataObject, Long oid, String tables) {
		// A null oid leaves the OID key out. For example, doc("X", 5L, "\"T\":[]") gives
		// {"dataObject":"X","OID":5,"tables":{"T":[]}}.
		return "{\"dataObject\":\"" + dataObject + "\"," + (oid == null ? "" : "\"OID\":" + oid + ",") + "\"tables\":{" + tables + "}}";
	}

	/** Stores dispatch OID (No D+OID) at a status with a line for each job, line OIDs OID+1... */
	static void insertDispatch(long oid, int status, long... jobs) throws Throwable {
		// The header is its own SOID, and its No is D plus the OID; the delete error below quotes
		// it as D40830.
		update("insert into LRP_TransportDispatch_H (OID, SOID, No, Status) values (?, ?, ?, ?)", oid, oid, "D" + oid, status);
		for (int i = 0; i < jobs.length; i++)
			update("insert into LRP_TransportDJ_L (OID, SOID, POID, TJId) values (?, ?, ?, ?)", oid + 1 + i, oid, oid, jobs[i]);
	}

	@Test
	void preJobSaveMovesTheOrderWithItsJobs() throws Throwable {
		insertOrder(40600, 200, 0);
		insertJob(40610, 40600, 0, 710);
		insertJob(40620, 40600, 0, 800);
		// Saving job 40610 at 730 while its sibling stays at 800 must leave the order at 750.
		formula("LRP_PreTransportJobSave", status("LRP_TransportJob_H", 40610, 730));
		assertEquals("750", status("LRP_TransportOrder_H", 40600));
		// The stored statuses become 730 and 900, so saving 40610 at 900 brings both jobs to 900
		// and the order to 920.
		update("update LRP_TransportJob_H set Status=if(OID=40610, 730, 900) where OID in (40610, 40620)");
		formula("LRP_PreTransportJobSave", status("LRP_TransportJob_H", 40610, 900));
		assertEquals("920", status("LRP_TransportOrder_H", 40600));
		update("update LRP_TransportJob_H set Status=900 where OID=40610");
		// With both jobs stored at 900, saving 40610 at 200 must take the order back to 200.
		formula("LRP_PreTransportJobSave", status("LRP_TransportJob_H", 40610, 200));
		assertEquals("200", status("LRP_TransportOrder_H", 40600));
	}

	@Test
	void dispatchPreSaveMovesItsJobs() throws Throwable {
		insertJob(40710, 0, 0, 710);
		insertJob(40720, 0, 0, 710);
		insertJob(40730, 0, 0, 200);
		insertDispatch(40700, 100, 40710, 40720);
		Throwable e = assertThrows(CustomUserException.class, () -> formula("LRP_TransportDispatchPreSave", doc("LRP_TransportDispatch",
				null, "\"LRP_TransportDispatch_H\":[{\"Status\":100}],\"LRP_TransportDJ_L\":[{\"TJId\":5},{\"TJId\":7},{\"TJId\":5}]")));
		assertEquals("保存失败，第3条明细引用的作业单重复", e.getMessage());
		formula("LRP_TransportDispatchPreSave", doc("LRP_TransportDispatch", 40700L,
				"\"LRP_TransportDJ_L\":[{\"OID\":40702,\"_deleted\":true},{\"TJId\":40730}]"));
		assertEquals("710,200,710", status("LRP_TransportJob_H", 40710) + "," + status("LRP_TransportJob_H", 40720) + ","
				+ status("LRP_TransportJob_H", 40730));
		update("update LRP_TransportDJ_L set TJId=40730 where OID=40702");
		// The pre-save runs in a host context so that Par_ChangeDetailStatus can be set to 1
		// before the dispatch document at 750 is evaluated.
		host().run(context -> {
			context.ensureParas();
			context.getParas().put("Par_ChangeDetailStatus", "1");
			context.setDocument(Start.jsonDocument(context, new JSONObject(status("LRP_TransportDispatch_H", 40700, 750))));
			return host().function("LRP_TransportDispatchPreSave").evalImpl("LRP_TransportDispatchPreSave", context, new Object[0], null);
		});
		// Both jobs on the dispatch move to 730, from 710 and from 200.
		assertEquals("730,730", status("LRP_TransportJob_H", 40710) + "," + status("LRP_TransportJob_H", 40730));
	}

	@Test
	void dispatchDeleteGivesItsJobsBack() throws Throwable {
		insertJob(40810, 0, 0, 710);
		insertJob(40820, 0, 0, 730);
		insertDispatch(40800, 100, 40810);
		insertDispatch(40830, 100, 40820);
		// This reservation refers to job 40810, the job of dispatch 40800.
		update("insert into LRP_PlatformReservation (OID, SOID, No, RefOID) values (40840, 40840, 'R40840', 40810)");
		assertEquals(true, service("LRP_TransportDispatchDelete", "40800"));
		assertEquals("200", status("LRP_TransportJob_H", 40810));
		// Expects no header, line or reservation row left for dispatch 40800 and its job.
		assertEquals(0L, query("select count(*) n from LRP_TransportDispatch_H h, LRP_TransportDJ_L l, LRP_PlatformReservation r"
				+ " where h.OID=40800 or l.SOID=40800 or r.RefOID=40810").getLong("n"));
		// Job 40820 is at 730, not the status the message requires, so the delete is refused and
		// names both D40830 and TJ40820.
		Throwable e = assertThrows(CustomUserException.class, () -> service("LRP_TransportDispatchDelete", "40830"));
		assertEquals("删除单据D40830失败，以下要删除的作业单引用的状态不是已配载TJ40820", e.getMessage());
	}
}

/*
 * Checks LRP_UpdateDriverByApply, which carries a driver application's status onto its driver.
 * Approval at 1050 takes ApprovalStatus from 20 to 30 and adds the application's dispatch orgs; a
 * later application at 1090 sets it to -1.
 */
package com.vellelia.lrp_v3.mid.employeemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellelia.lrp_v3.HostTest;

import org.junit.jupiter.api.Test;

/** A driver application's status change carried onto its driver. */
class DriverApplyJobsTest extends HostTest {

	@Test
	void approvalSetsTheDriversStatusAndAddsItsDispatchOrgs() throws Throwable {
		update("insert into LRP_Driver (OID, SOID, ApprovalStatus) values (40900, 40900, 20)");
		update("insert into LRP_Driver_Org (OID, SOID, POID, DispatchOrgId) values (40901, 40900, 40900, 5)");
		update("insert into LRP_DriverApply_H (OID, SOID, Status, DriverId) values (40910, 40910, 1020, 40900), (40920, 40920, 1020, 40900)");
		update("insert into LRP_DriverApply_DspOrg (OID, SOID, POID, DispatchOrg) values (40911, 40910, 40910, 5), (40912, 40910, 40910, 6)");
		// Org 5 is already linked, so after approval the driver holds 5 and 6 with 5 only once.
		formula("LRP_UpdateDriverByApply", status("LRP_DriverApply_H", 40910, 1050));
		assertEquals(30, query("select ApprovalStatus from LRP_Driver where OID=40900").getInt("ApprovalStatus"));
		assertEquals("5,6", query("select group_concat(DispatchOrgId order by DispatchOrgId) s from LRP_Driver_Org where SOID=40900").getString("s"));
		formula("LRP_UpdateDriverByApply", status("LRP_DriverApply_H", 40920, 1090));
		assertEquals(-1, query("select ApprovalStatus from LRP_Driver where OID=40900").getInt("ApprovalStatus"));
	}
}

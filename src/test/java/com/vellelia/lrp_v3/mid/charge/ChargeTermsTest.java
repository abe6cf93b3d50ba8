package com.vellelia.lrp_v3.mid.charge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.lrp_v3.HostTest;

import org.junit.jupiter.api.Test;

/** Charges: metadata services, term and line checks, statements. */
class ChargeTermsTest extends HostTest {

	@Test
	void metadataServicesListDataObjectsAndColumns() throws Throwable {
		assertTrue(((String) service("LRP_GetDataObjectKey")).contains("LRP_IncomeStatement,应收对账单;"));
		assertEquals("LRP_IncomeStatement_H.No,应收对账单.No;", service("LRP_GetFieldKey", "LRP_IncomeStatement", "String"));
		assertEquals("LRP_IncomeStatement_L.AdjustAmount,对账明细.AdjustAmount;",
				service("LRP_GetFieldKey", "LRP_IncomeStatement", "numeric"));
		assertEquals("LRP_T_IncomeTerm_H.OID,运输收入条款.OID;LRP_T_IncomeTerm_H.SOID,运输收入条款.SOID;"
				+ "LRP_T_IncomeTerm_H.IncomeId,运输收入条款.IncomeId;", service("LRP_GetFieldKey", "LRP_T_IncomeTerm", "Long"));
		assertEquals("LRP_IncomeStatement_L.AdjustAmount,对账明细.AdjustAmount;",
				service("LRP_GetTableFieldKey", "LRP_IncomeStatement", "Numberic", 1));
	}
}

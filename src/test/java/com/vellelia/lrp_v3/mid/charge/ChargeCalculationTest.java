package com.vellelia.lrp_v3.mid.charge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.struct.datatable.DataTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Charges: income and expense lines calculated from contracts, terms and tiers. */
class ChargeCalculationTest extends HostTest {

	/**
	 * Order TO80110 and dispatch TD80210 of 2026-03-05 (dispatch org 80101, owner 80102, carrier 80201), materials of
	 * weight 4+1 and cubage 2+3; a transport income and an expense contract, each with a chargeton term (rate 1.5, 10 a
	 * unit) and a second term (income: truck count at 300; expense: dock count at 50).
	 */
	@BeforeAll
	static void transport() throws Throwable {
		update("insert into LRP_DispatchOrg (OID, SOID) values (80101, 80101)");
		update("insert into LRP_Owner (OID, SOID) values (80102, 80102)");
		update("insert into LRP_Carrier (OID, SOID) values (80201, 80201)");
		update("insert into LRP_TransportOrder_H (OID, SOID, No, Status, OrderDateTime, DispatchOrgId, OwnerId, SendProvinceId,"
				+ " RecvProvinceId, RequireTruckQty) values (80110, 80110, 'TO80110', 200, '2026-03-05 10:00', 80101, 80102, 1, 2, 2)");
		update("insert into LRP_TransportDispatch_H (OID, SOID, No, Status, DispatchDate, DispatchOrgId, CarrierId, TruckTypeId)"
				+ " values (80210, 80210, 'TD80210', 200, '2026-03-05 09:00', 80101, 80201, 7)");
		update("insert into LRP_TransportDJ_L (OID, SOID, TJId) values (80211, 80210, 80220), (80212, 80210, 80230)");
		update("insert into LRP_TransportJob_H (OID, SOID, RecvPartyName, RecvAddress) values (80220, 80220, 'A', 'X'), (80230, 80230, 'B', 'Y')");
		for (String t : new String[] { "LRP_TransportMaterial_L (OID, SOID, Qty, Weight, Cubage) values (80111, 80110, 10, 4, 2), (80112, 80110",
				"LRP_TransportJobMat_L (OID, SOID, Qty, Weight, Cubage) values (80221, 80220, 10, 4, 2), (80231, 80230" })
			update("insert into " + t + ", 5, 1, 3)");
		String[][] sides = { { "Income", "OwnerId", "80102", "TIT", "head", "truckcount", "300" }, { "Expense", "CarrierId", "80201", "TET", "line", "dockcount", "50" } };
		for (String[] s : sides) {
			update("insert into LRP_T_" + s[0] + "Contract_H (OID, SOID, Name, Status, DispatchOrgId, " + s[1] + ", SettlementId, EffectiveDate,"
					+ " ExpireDate) values (80120, 80120, 'C1', 200, 80101, " + s[2] + ", 80103, '2026-01-01', '2026-12-31')");
			update("insert into LRP_T_" + s[0] + "Contract_L (OID, SOID, TermId) values (80121, 80120, 80130), (80122, 80120, 80140)");
			update("insert into LRP_T_" + s[0] + "Term_H (OID, SOID, Name, Status, " + s[0] + "Id, FilterCondition) values"
					+ " (80130, 80130, 'T1', 200, 80105, 'Status >= 200'), (80140, 80140, 'T2', 200, 80106, '')");
			update("insert into LRP_T_" + s[0] + "Term_L (OID, SOID, Name, ChargeBase, SumDivideType, WeightCubageRatio, SendProvinceId)"
					+ " values (80131, 80130, 'L1', 'chargeton', ?, 1.5, 0), (80141, 80140, 'L2', ?, 'head', 0, 0)", s[4], s[5]);
			update("insert into LRP_" + s[3] + "_Charge_L (OID, POID, Sequence, LowerNumber, UpperNumber, PriceType, Price) values"
					+ " (80132, 80131, 1, 0, 100, 1, 10), (80142, 80141, 1, 0, 100, 2, ?)", s[6]);
		}
	}

	/** The lines of a bill as "item:qty:amount:status" in item order. */
	static String lines(String table, String billNo) throws Throwable {
		String s = "";
		DataTable dt = query("select * from " + table + " where BillNo=? order by " + table.replace("LRP_", "").replace("Line", "Id") + ", OID", billNo);
		for (dt.beforeFirst(); dt.next();)
			s += dt.getLong(table.replace("LRP_", "").replace("Line", "Id")) + ":" + dt.getNumeric("BizQty").stripTrailingZeros().toPlainString()
					+ ":" + dt.getNumeric("CalculationAmount").stripTrailingZeros().toPlainString() + ":" + dt.getInt("Status") + " ";
		return s;
	}

	@Test
	void transportIncomeByOrderNoAndByDates() throws Throwable {
		assertEquals(1, service("LRP_T_CalculateIncome", "TO80110", "0", "0", null, null, "OrderDateTime"));
		assertEquals("80105:7.5:75:100 80106:2:300:100 ", lines("LRP_IncomeLine", "TO80110"));
		update("update LRP_IncomeLine set Status=200, BizQty=1 where BillNo='TO80110' and IncomeId=80106");
		assertEquals(1, service("LRP_T_CalculateIncome", "", "[{\"oid\":80101}]", "0", TypeConvertor.toDate("2026-03-04"),
				TypeConvertor.toDate("2026-03-06"), "OrderDateTime"));
		assertEquals("80105:7.5:75:100 80106:1:300:200 ", lines("LRP_IncomeLine", "TO80110"));
	}

	@Test
	void transportExpenseByDispatchNoAndByDatesOverAll() throws Throwable {
		assertEquals(1, service("LRP_T_CalculateExpense", "TD80210", "0", "0", null, null, "DispatchDate"));
		assertEquals("80105:8.5:85:100 80106:1:50:100 ", lines("LRP_ExpenseLine", "TD80210"));
		assertEquals(1, service("LRP_T_CalculateExpense", "", "0", "0", TypeConvertor.toDate("2026-03-05"), TypeConvertor.toDate("2026-03-05"),
				"DispatchDate"));
		assertEquals("80105:8.5:85:100 80106:1:50:100 ", lines("LRP_ExpenseLine", "TD80210"));
	}

	@Test
	void transportExpenseOfOneDispatch() throws Throwable {
		assertEquals(1, service("LRP_C_CalculateExpense", "DispatchDate", "TD80210"));
		assertEquals("80105:8.5:85:100 80106:1:50:100 ", lines("LRP_ExpenseLine", "TD80210"));
	}

	@Test
	void transportCalculationsRejectBadArguments() throws Throwable {
		String[][] cases = { { "LRP_T_CalculateIncome", "TO80110", "Nope", "计算失败：业务日期字段'Nope'在运输订单头中不存在。" },
				{ "LRP_T_CalculateIncome", "TO-none", "OrderDateTime", "计算失败：找不到指定的运输订单，订单号：TO-none" },
				{ "LRP_T_CalculateExpense", "TD-none", "DispatchDate", "计算失败：找不到指定的调度单，单号：TD-none" } };
		for (String[] c : cases) {
			Throwable e = assertThrows(CustomUserException.class, () -> service(c[0], c[1], "0", "0", null, null, c[2]));
			assertEquals(c[3], e.getMessage());
		}
		update("insert into LRP_TransportOrder_H (OID, SOID, No, OrderDateTime, OwnerId) values (80150, 80150, 'TO80150', '2026-03-05', 9)");
		Throwable e = assertThrows(CustomUserException.class, () -> service("LRP_T_CalculateIncome", "TO80150", "0", "0", null, null, "OrderDateTime"));
		assertEquals("未找到该条件下的合约，请确认！", e.getMessage());
	}
}

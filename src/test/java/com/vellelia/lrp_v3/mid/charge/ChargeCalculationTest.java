/*
 * Runs the charge calculation services against the test database and checks the income and expense
 * lines they write, read back as item:quantity:amount:status. baseRows inserts, once for the
 * class, a transport order and dispatch with two materials, two warehouse transactions, and a
 * transport income contract and expense contract whose rows mirror each other. The warehouse and
 * other-charge tests add their own contracts through contract. Lines persist between tests and
 * across repeated calls, so several tests recalculate and check that open lines (status 100) are
 * rewritten while lines at status 200 keep their stored quantity.
 */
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
	 * unit) and a second term (income: truck count at 300; expense: dock count at 50). Warehouse transactions WX80310 of
	 * 2026-03-05 (warehouse 1, owner 80102; quantities 30 and 150) and WX80320 of 2026-03-06 (40); customer 80103, vendor 80104.
	 */
	@BeforeAll
	static void baseRows() throws Throwable {
		update("insert into LRP_DispatchOrg (OID, SOID) values (80101, 80101)");
		update("insert into LRP_Owner (OID, SOID) values (80102, 80102)");
		update("insert into LRP_Carrier (OID, SOID) values (80201, 80201)");
		update("insert into LRP_TransportOrder_H (OID, SOID, No, Status, OrderDateTime, DispatchOrgId, OwnerId, SendProvinceId,"
				+ " RecvProvinceId, RequireTruckQty) values (80110, 80110, 'TO80110', 200, '2026-03-05 10:00', 80101, 80102, 1, 2, 2)");
		update("insert into LRP_TransportDispatch_H (OID, SOID, No, Status, DispatchDate, DispatchOrgId, CarrierId, TruckTypeId)"
				+ " values (80210, 80210, 'TD80210', 200, '2026-03-05 09:00', 80101, 80201, 7)");
		// The dispatch reaches transport jobs 80220 and 80230 through its DJ lines, and each job
		// carries one of the materials below.
		update("insert into LRP_TransportDJ_L (OID, SOID, TJId) values (80211, 80210, 80220), (80212, 80210, 80230)");
		update("insert into LRP_TransportJob_H (OID, SOID, RecvPartyName, RecvAddress) values (80220, 80220, 'A', 'X'), (80230, 80230, 'B', 'Y')");
		// Both inserts share the tail ', 5, 1, 3)', so each table gets a second row of quantity 5,
		// weight 1 and cubage 3 after its first row of 10, 4 and 2.
		for (String t : new String[] { "LRP_TransportMaterial_L (OID, SOID, Qty, Weight, Cubage) values (80111, 80110, 10, 4, 2), (80112, 80110",
				"LRP_TransportJobMat_L (OID, SOID, Qty, Weight, Cubage) values (80221, 80220, 10, 4, 2), (80231, 80230" })
			update("insert into " + t + ", 5, 1, 3)");
		update("insert into BK_Customer (OID, SOID) values (80103, 80103)");
		update("insert into BK_Vendor (OID, SOID) values (80104, 80104)");
		update("insert into LRP_WMTx_H (OID, SOID, No, Status, FinishDateTime, WarehouseCenterId, OwnerId) values"
				+ " (80310, 80310, 'WX80310', 900, '2026-03-05 11:00', 1, 80102), (80320, 80320, 'WX80320', 900, '2026-03-06 11:00', 1, 80102)");
		update("insert into LRP_WMTx_L (OID, SOID, Qty) values (80311, 80310, 30), (80312, 80310, 150), (80321, 80320, 40)");
		// Each row describes one side: the table word, the party column, the party id, the tier
		// table infix, the SumDivideType of the first term line, the ChargeBase of the second, and
		// the price of its tier.
		String[][] sides = { { "Income", "OwnerId", "80102", "TIT", "head", "truckcount", "300" }, { "Expense", "CarrierId", "80201", "TET", "line", "dockcount", "50" } };
		for (String[] s : sides) {
			// Both sides reuse OIDs 80120 to 80142, which works because each side has its own
			// tables.
			update("insert into LRP_T_" + s[0] + "Contract_H (OID, SOID, Name, Status, DispatchOrgId, " + s[1] + ", SettlementId, EffectiveDate,"
					+ " ExpireDate) values (80120, 80120, 'C1', 200, 80101, " + s[2] + ", 80103, '2026-01-01', '2026-12-31')");
			update("insert into LRP_T_" + s[0] + "Contract_L (OID, SOID, TermId) values (80121, 80120, 80130), (80122, 80120, 80140)");
			update("insert into LRP_T_" + s[0] + "Term_H (OID, SOID, Name, Status, " + s[0] + "Id, FilterCondition) values"
					+ " (80130, 80130, 'T1', 200, 80105, 'Status >= 200'), (80140, 80140, 'T2', 200, 80106, '')");
			update("insert into LRP_T_" + s[0] + "Term_L (OID, SOID, Name, ChargeBase, SumDivideType, WeightCubageRatio, SendProvinceId)"
					+ " values (80131, 80130, 'L1', 'chargeton', ?, 1.5, 0), (80141, 80140, 'L2', ?, 'head', 0, 0)", s[4], s[5]);
			// The chargeton line's tier charges 10 with PriceType 1, and the second line's single
			// tier has PriceType 2 with the side's price.
			update("insert into LRP_" + s[3] + "_Charge_L (OID, POID, Sequence, LowerNumber, UpperNumber, PriceType, Price) values"
					+ " (80132, 80131, 1, 0, 100, 1, 10), (80142, 80141, 1, 0, 100, 2, ?)", s[6]);
		}
	}

	/** Lines as "item:qty:amount:status" in item order. */
	static String lines(String table, String where, Object... args) throws Throwable {
		// The item column comes from the table name: LRP_IncomeLine gives IncomeId and
		// LRP_ExpenseLine gives ExpenseId. Each line ends with a space, so no rows give an empty
		// string.
		String s = "", item = table.replace("LRP_", "").replace("Line", "Id");
		DataTable dt = query("select * from " + table + " where " + where + " order by " + item + ", OID", args);
		for (dt.beforeFirst(); dt.next();)
			s += dt.getLong(item) + ":" + dt.getNumeric("BizQty").stripTrailingZeros().toPlainString() + ":"
					+ dt.getNumeric("CalculationAmount").stripTrailingZeros().toPlainString() + ":" + dt.getInt("Status") + " ";
		return s;
	}

	@Test
	void transportIncomeByOrderNoAndByDates() throws Throwable {
		assertEquals(1, service("LRP_T_CalculateIncome", "TO80110", "0", "0", null, null, "OrderDateTime"));
		// 7.5 at price 10 gives 75, which agrees with the larger of total weight 5 and total
		// cubage 5 × 1.5 for the head-level term. The truck-count tier has PriceType 2, so 2
		// trucks come to its price of 300.
		assertEquals("80105:7.5:75:100 80106:2:300:100 ", lines("LRP_IncomeLine", "BillNo='TO80110'"));
		// Confirming the truck line at status 200 with a changed quantity lets the date-range run
		// below show that confirmed lines are kept.
		update("update LRP_IncomeLine set Status=200, BizQty=1 where BillNo='TO80110' and IncomeId=80106");
		// With no order number, the selection is a JSON list holding 80101, the order's dispatch
		// org, plus a date range around the order's day.
		assertEquals(1, service("LRP_T_CalculateIncome", "", "[{\"oid\":80101}]", "0", TypeConvertor.toDate("2026-03-04"),
				TypeConvertor.toDate("2026-03-06"), "OrderDateTime"));
		assertEquals("80105:7.5:75:100 80106:1:300:200 ", lines("LRP_IncomeLine", "BillNo='TO80110'"));
	}

	@Test
	void transportExpenseByDispatchNoAndByDatesOverAll() throws Throwable {
		assertEquals(1, service("LRP_T_CalculateExpense", "TD80210", "0", "0", null, null, "DispatchDate"));
		// Taken per material line, the larger of weight and cubage × 1.5 is 4 and 4.5, giving 8.5,
		// or 85 at 10 each. The dock count of 2 falls in a PriceType 2 tier priced 50.
		assertEquals("80105:8.5:85:100 80106:2:50:100 ", lines("LRP_ExpenseLine", "BillNo='TD80210'"));
		// Rerunning over the dispatch's single day with no dispatch number leaves the same two
		// lines, not a second set.
		assertEquals(1, service("LRP_T_CalculateExpense", "", "0", "0", TypeConvertor.toDate("2026-03-05"), TypeConvertor.toDate("2026-03-05"),
				"DispatchDate"));
		assertEquals("80105:8.5:85:100 80106:2:50:100 ", lines("LRP_ExpenseLine", "BillNo='TD80210'"));
	}

	@Test
	void transportExpenseOfOneDispatch() throws Throwable {
		// The one-dispatch service takes the date field first and the dispatch number second, and
		// it yields the same lines as the range service.
		assertEquals(1, service("LRP_C_CalculateExpense", "DispatchDate", "TD80210"));
		assertEquals("80105:8.5:85:100 80106:2:50:100 ", lines("LRP_ExpenseLine", "BillNo='TD80210'"));
	}

	@Test
	void tonKilometreTermsKeepFractionalMileage() throws Throwable {
		update("update LRP_T_IncomeTerm_L set ChargeBase='tonkile', Mileage=2.5 where OID=80131");
		update("update LRP_T_ExpenseTerm_L set ChargeBase='tonkile', SumDivideType='head', Mileage=2.5 where OID=80131");
		try {
			assertEquals(1, service("LRP_T_CalculateIncome", "TO80110", "0", "0", null, null, "OrderDateTime"));
			assertEquals("80105:12.5:125:100 ", lines("LRP_IncomeLine", "BillNo='TO80110' and IncomeId=80105"));
			assertEquals(1, service("LRP_T_CalculateExpense", "TD80210", "0", "0", null, null, "DispatchDate"));
			assertEquals("80105:12.5:125:100 ", lines("LRP_ExpenseLine", "BillNo='TD80210' and ExpenseId=80105"));
			assertEquals(1, service("LRP_C_CalculateExpense", "DispatchDate", "TD80210"));
			assertEquals("80105:12.5:125:100 ", lines("LRP_ExpenseLine", "BillNo='TD80210' and ExpenseId=80105"));
		} finally {
			update("update LRP_T_IncomeTerm_L set ChargeBase='chargeton', Mileage=null where OID=80131");
			update("update LRP_T_ExpenseTerm_L set ChargeBase='chargeton', SumDivideType='line', Mileage=null where OID=80131");
		}
	}

	@Test
	void transportCalculationsRejectBadArguments() throws Throwable {
		// Each case lists the service, the bill number, the date field and the expected message,
		// covering an unknown date field, an unknown order and an unknown dispatch.
		String[][] cases = { { "LRP_T_CalculateIncome", "TO80110", "Nope", "计算失败：业务日期字段'Nope'在运输订单头中不存在。" },
				{ "LRP_T_CalculateIncome", "TO-none", "OrderDateTime", "计算失败：找不到指定的运输订单，订单号：TO-none" },
				{ "LRP_T_CalculateExpense", "TD-none", "DispatchDate", "计算失败：找不到指定的调度单，单号：TD-none" } };
		for (String[] c : cases) {
			Throwable e = assertThrows(CustomUserException.class, () -> service(c[0], c[1], "0", "0", null, null, c[2]));
			assertEquals(c[3], e.getMessage());
		}
		// An order of owner 9, which no contract covers, is found but matches no contract.
		update("insert into LRP_TransportOrder_H (OID, SOID, No, OrderDateTime, OwnerId) values (80150, 80150, 'TO80150', '2026-03-05', 9)");
		Throwable e = assertThrows(CustomUserException.class, () -> service("LRP_T_CalculateIncome", "TO80150", "0", "0", null, null, "OrderDateTime"));
		assertEquals("未找到该条件下的合约，请确认！", e.getMessage());
	}

	/** A contract (OID at) of warehouse 1 and the given parties, with one term (at + 10) on LRP_WMTx and its tiers. */
	static void contract(String kind, int at, String parties, String terms, String tiers) throws Throwable {
		// parties and terms are 'columns;values' pairs, split on ';' and spliced into the inserts,
		// so the values must be SQL literals.
		String[] p = parties.split(";"), t = terms.split(";");
		update("insert into LRP_" + kind + "Contract_H (OID, SOID, Name, Status, WarehouseCenterId, " + p[0] + ", EffectiveDate, ExpireDate)"
				+ " values (?, ?, 'C', 200, 1, " + p[1] + ", '2026-01-01', '2026-12-31')", at, at);
		update("insert into LRP_" + kind + "Contract_L (OID, SOID, TermId) values (?, ?, ?)", at + 1, at, at + 10);
		update("insert into LRP_" + kind + "Term_H (OID, SOID, Name, Status, DataObjectKey, WarehouseIdField, OrderDateField, QtyField,"
				+ " NoField, " + t[0] + ") values (?, ?, 'T', 200, 'LRP_WMTx', 'LRP_WMTx_H.WarehouseCenterId', 'LRP_WMTx_H.FinishDateTime',"
				+ " 'LRP_WMTx_L.Qty', 'LRP_WMTx_H.No', " + t[1] + ")", at + 10, at + 10);
		// Warehouse kinds (W_...) keep their tiers in Term_L and other kinds in TermCharge_L. Each
		// '?' in tiers becomes the term OID, at + 10.
		if (!tiers.isEmpty())
			update("insert into LRP_" + kind + (kind.startsWith("W") ? "Term_L" : "TermCharge_L") + " (OID, SOID, Sequence, LowerNumber,"
					+ " UpperNumber, PriceType, Price, MinPrice) values " + tiers.replace("?", "" + (at + 10)));
	}

	@Test
	void warehouseIncomePerDayOverAllSkipsConfirmedLines() throws Throwable {
		contract("W_Income", 80400, "OwnerId;80102", "IncomeId, OwnerIdField;80405, 'LRP_WMTx_H.OwnerId'",
				"(80411, ?, 1, 0, 100, 1, 2, 0), (80412, ?, 2, 100, 1000, 3, 1, 60)");
		// The single day covers only WX80310. Its 30 falls in the first tier at 2 each, giving 60,
		// and its 150 falls in the second tier, which comes to 60.
		assertEquals(1, service("LRP_W_CalculateIncome", "0", "0", TypeConvertor.toDate("2026-03-05"), TypeConvertor.toDate("2026-03-05")));
		assertEquals("80405:30:60:100 80405:150:60:100 ", lines("LRP_IncomeLine", "SourceType='W' and BillNo='WX80310'"));
		// After both lines are confirmed, the rerun must keep them at status 200.
		update("update LRP_IncomeLine set Status=200 where SourceType='W' and BillNo='WX80310'");
		assertEquals(1, service("LRP_W_CalculateIncome", "0", "0", TypeConvertor.toDate("2026-03-05"), TypeConvertor.toDate("2026-03-05")));
		assertEquals("80405:30:60:200 80405:150:60:200 ", lines("LRP_IncomeLine", "SourceType='W' and BillNo='WX80310'"));
	}

	@Test
	void otherIncomePerDayWithCustomPriceAndApportion() throws Throwable {
		// The first contract prices through LRP_GetChargePrice, giving 300 and 1500. The second
		// apportions by quantity: the bill's 180 takes the PriceType 2 tier of 90, shared as
		// 30/180 and 150/180, that is 15 and 75.
		contract("O_Income", 80420, "DispatchOrgId, OwnerId, SettlementId;0, 80102, 0", "ConditionSql, IncomeId, OwnerIdField,"
				+ " AmountType, CustomPrice;'LRP_WMTx_H.Status >= 900', 80406, 'LRP_WMTx_H.OwnerId', 20, '" + LRP_GetChargePrice.class.getName() + "'", "");
		contract("O_Income", 80440, "DispatchOrgId, OwnerId, SettlementId;0, 80102, 0", "ConditionSql, IncomeId, OwnerIdField,"
				+ " AmountType, NeedSummaryApportion, ApportionType;'1=1', 80407, 'LRP_WMTx_H.OwnerId', 10, 1, 'qty'", "(80451, ?, 1, 0, 1000, 2, 90, 0)");
		// SOID 80450 is the second contract's term (80440 + 10), so that term summarizes by the
		// bill number.
		update("insert into LRP_O_IncomeTermSum_L (OID, SOID, ObjectAttribute) values (80452, 80450, 'LRP_WMTx_H.No')");
		assertEquals(1, service("LRP_O_CalculateIncome", "0", "0", "0", "0", TypeConvertor.toDate("2026-03-05"), TypeConvertor.toDate("2026-03-05")));
		assertEquals("80406:30:300:100 80406:150:1500:100 80407:30:15:100 80407:150:75:100 ",
				lines("LRP_IncomeLine", "IncomeId in (80406, 80407) and BillNo='WX80310'"));
	}

	@Test
	void otherPricedChargesPerDayForEveryBillUpToTheContractsLastDay() throws Throwable {
		String price = ", AmountType, CustomPrice;'1=1', 80409, 'LRP_WMTx_H.OwnerId', 20, '" + LRP_GetChargePrice.class.getName() + "'";
		contract("O_Income", 80480, "DispatchOrgId, OwnerId, SettlementId;0, 80102, 0", "ConditionSql, IncomeId, OwnerIdField" + price, "");
		contract("O_Expense", 80520, "DispatchOrgId, CarrierId, SettlementId;0, 0, 80102", "ConditionSql, ExpenseId, SettlementIdField" + price, "");
		// A second contract line pointing at the same term 80490 must not produce a second set of
		// lines.
		update("insert into LRP_O_IncomeContract_L (OID, SOID, TermId) values (80482, 80480, 80490)");
		// Both contracts now end on the calculation day, and their lines must still be produced.
		update("update LRP_O_IncomeContract_H set ExpireDate='2026-03-05' where OID=80480");
		update("update LRP_O_ExpenseContract_H set ExpireDate='2026-03-05' where OID=80520");
		assertEquals(1, service("LRP_O_CalculateIncome", "0", "0", "0", "0", TypeConvertor.toDate("2026-03-05"), TypeConvertor.toDate("2026-03-05")));
		assertEquals(1, service("LRP_O_CalculateExpense", "0", "0", "0", "[{\"oid\":80102}]", TypeConvertor.toDate("2026-03-05"),
				TypeConvertor.toDate("2026-03-05")));
		assertEquals("80409:30:300:100 80409:150:1500:100 ", lines("LRP_IncomeLine", "IncomeId=80409"));
		assertEquals("80409:30:300:100 80409:150:1500:100 ", lines("LRP_ExpenseLine", "ExpenseId=80409"));
	}

	@Test
	void otherExpensePerDay() throws Throwable {
		contract("O_Expense", 80500, "DispatchOrgId, CarrierId, SettlementId;0, 0, 80102", "ConditionSql, ExpenseId, SettlementIdField,"
				+ " AmountType;'1=1', 80505, 'LRP_WMTx_H.OwnerId', 10", "(80511, ?, 1, 0, 1000, 1, 3, 0)");
		assertEquals(1, service("LRP_O_CalculateExpense", "0", "0", "0", "[{\"oid\":80102}]", TypeConvertor.toDate("2026-03-05"),
				TypeConvertor.toDate("2026-03-05")));
		// A PriceType 1 tier price of 3 gives 90 for 30 and 450 for 150.
		assertEquals("80505:30:90:100 80505:150:450:100 ", lines("LRP_ExpenseLine", "ExpenseId=80505"));
	}

	@Test
	void otherIncomeOfOneBillOnTermWithOneOrgAndOnePartyField() throws Throwable {
		contract("O_Income", 80460, "DispatchOrgId, OwnerId, SettlementId;80101, 80102, 80103", "ConditionSql, IncomeId, OwnerIdField,"
				+ " AmountType;'1=1', 80408, 'LRP_WMTx_H.OwnerId', 10", "(80471, ?, 1, 0, 100, 1, 4, 0), (80472, ?, 2, 100, 1000, 2, 500, 0)");
		// an open line of another bill (WX80330) of the same day and parties
		update("insert into LRP_IncomeLine (OID, SOID, Status, GenMethod, SourceType, BillNo, BizDate, DispatchOrgId, OwnerId, IncomeId)"
				+ " values (80499, 80499, 100, 1, 'O', 'WX80330', '2026-03-05', 80101, 80102, 80410)");
		for (int run = 0; run < 2; run++) {
			assertEquals(1, service("LRP_C_CalculateIncome", "80101", "80102", "WX80310", "LRP_WMTx", "FinishDateTime", "Qty", "-1", "80103"));
			// The 0–100 tier at 4 each gives 120 for 30, while 150 falls in the 100–1000 PriceType
			// 2 tier, whose price 500 becomes the amount.
			assertEquals("80408:30:120:100 80408:150:500:100 ", lines("LRP_IncomeLine", "IncomeId=80408"));
			assertEquals("80410:0:0:100 ", lines("LRP_IncomeLine", "IncomeId=80410"));
		}
		update("update LRP_IncomeLine set Status=200, BizQty=1 where IncomeId=80408");
		// The confirmed lines keep their stored quantity 1 and their amounts through this run.
		assertEquals(1, service("LRP_C_CalculateIncome", "80101", "80102", "WX80310", "LRP_WMTx", "FinishDateTime", "Qty", "-1", "80103"));
		assertEquals("80408:1:120:200 80408:1:500:200 ", lines("LRP_IncomeLine", "IncomeId=80408"));
		// the seven-argument form reads no ids, so it finds no contract
		assertEquals("未找到该条件下的合约，请确认！", assertThrows(CustomUserException.class, () -> service("LRP_C_CalculateIncome", "80101", "80102",
				"WX80310", "LRP_WMTx", "FinishDateTime", "Qty", "-1")).getMessage());
	}

	@Test
	void oneBillsSummaryApportionPricesItsSummedQuantity() throws Throwable {
		String apportion = "AmountType, NeedSummaryApportion, ApportionType;'1=1', 80607, 'LRP_WMTx_H.OwnerId', ";
		contract("O_Income", 80600, "DispatchOrgId, OwnerId, SettlementId;80101, 80102, 80103", "ConditionSql, IncomeId, OwnerIdField, " + apportion
				+ "10, 1, 'qty'", "(80611, ?, 1, 0, 1000, 2, 90, 0)");
		contract("O_Expense", 80620, "DispatchOrgId, CarrierId, SettlementId;80101, 80201, 80102", "ConditionSql, ExpenseId, SettlementIdField,"
				+ " LoadQtyField, SignQtyField, " + apportion + "'LRP_WMTx_L.Qty', 'LRP_WMTx_L.Qty', 10, 1, 'qty'", "(80631, ?, 1, 0, 1000, 2, 90, 0)");
		update("insert into LRP_O_IncomeTermSum_L (OID, SOID, ObjectAttribute) values (80612, 80610, 'LRP_WMTx_H.No')");
		update("insert into LRP_O_ExpenseTermSum_L (OID, SOID, ObjectAttribute) values (80632, 80630, 'LRP_WMTx_H.No')");
		// WX80320 has a single row of 40, so the summed quantity takes the PriceType 2 tier of 90,
		// and that one row receives all of it on both sides.
		assertEquals(1, service("LRP_C_CalculateIncome", "80101", "80102", "WX80320", "LRP_WMTx", "FinishDateTime", "Qty", "-1", "80103"));
		assertEquals(1, service("LRP_O_C_CalculateExpense", "80101", "80201", "WX80320", "LRP_WMTx", "FinishDateTime", "Qty", "-1", "-1"));
		assertEquals("80607:40:90:100 ", lines("LRP_IncomeLine", "IncomeId=80607"));
		assertEquals("80607:40:90:100 ", lines("LRP_ExpenseLine", "ExpenseId=80607"));
	}

	@Test
	void otherExpenseOfOneBillPricesEachDetailRowAndReplacesOnlyItsOwnLines() throws Throwable {
		contract("O_Expense", 80560, "DispatchOrgId, CarrierId, SettlementId;80101, 80201, 80102", "ConditionSql, ExpenseId, SettlementIdField,"
				+ " LoadQtyField, SignQtyField, AmountType;'1=1', 80507, 'LRP_WMTx_H.OwnerId', 'LRP_WMTx_L.Qty', 'LRP_WMTx_L.Qty', 10",
				"(80571, ?, 1, 0, 1000, 1, 2, 0)");
		// A line of the same bill with another expense item and source type must survive the
		// bill's recalculation.
		update("insert into LRP_ExpenseLine (OID, SOID, Status, GenMethod, SourceType, BillNo, BizDate, ExpenseId) values"
				+ " (80599, 80599, 100, 1, 'T', 'WX80310', '2026-03-05', 80508)");
		for (int run = 0; run < 2; run++) {
			assertEquals(1, service("LRP_O_C_CalculateExpense", "80101", "80201", "WX80310", "LRP_WMTx", "FinishDateTime", "Qty", "-1", "-1"));
			// Each of the two detail rows is priced on its own at 2 each, giving 60 and 300.
			assertEquals("80507:30:60:100 80507:150:300:100 80508:0:0:100 ", lines("LRP_ExpenseLine", "BillNo='WX80310' and ExpenseId in (80507, 80508)"));
		}
		update("update LRP_ExpenseLine set Status=200, BizQty=1 where ExpenseId=80507");
		assertEquals(1, service("LRP_O_C_CalculateExpense", "80101", "80201", "WX80310", "LRP_WMTx", "FinishDateTime", "Qty", "-1", "-1"));
		assertEquals("80507:1:60:200 80507:1:300:200 80508:0:0:100 ", lines("LRP_ExpenseLine", "BillNo='WX80310' and ExpenseId in (80507, 80508)"));
	}
}

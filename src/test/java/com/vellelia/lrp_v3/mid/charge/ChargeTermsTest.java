/*
 * Checks the charge services and pre-save formulas end to end against a live host. Metadata
 * services return "key,caption;" strings. The term formulas check filter conditions, field names
 * and tier rows, and write a tier description onto each term line. Manual income and expense lines
 * are bound to an existing bill by its number. Statement saves and deletes mark the lines they
 * hold with status 960 and set freed lines back to 200. Each test seeds rows with update, runs
 * formula, formulaDocument, service or serviceOn, and reads the result or the tables back through
 * query.
 */
package com.vellelia.lrp_v3.mid.charge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import org.junit.jupiter.api.Test;

/** Charges: metadata services, term and line checks, statements. */
class ChargeTermsTest extends HostTest {

	@Test
	void metadataServicesListDataObjectsAndColumns() throws Throwable {
		// The full list of data objects is long, so only one "key,caption;" pair is checked with
		// contains.
		assertTrue(((String) service("LRP_GetDataObjectKey")).contains("LRP_IncomeStatement,应收对账单;"));
		// The type argument filters columns: "String" matches only the header's No column, so
		// exactly one pair comes back.
		assertEquals("LRP_IncomeStatement_H.No,应收对账单.No;", service("LRP_GetFieldKey", "LRP_IncomeStatement", "String"));
		assertEquals("LRP_IncomeStatement_L.AdjustAmount,对账明细.AdjustAmount;",
				service("LRP_GetFieldKey", "LRP_IncomeStatement", "numeric"));
		// Each Long column of the term header is listed in column order, each pair ending with
		// ';'.
		assertEquals("LRP_T_IncomeTerm_H.OID,运输收入条款.OID;LRP_T_IncomeTerm_H.SOID,运输收入条款.SOID;"
				+ "LRP_T_IncomeTerm_H.IncomeId,运输收入条款.IncomeId;", service("LRP_GetFieldKey", "LRP_T_IncomeTerm", "Long"));
		// The table variant takes the type name as spelled here plus a trailing 1, and gives the
		// same numeric column as the "numeric" call above.
		assertEquals("LRP_IncomeStatement_L.AdjustAmount,对账明细.AdjustAmount;",
				service("LRP_GetTableFieldKey", "LRP_IncomeStatement", "Numberic", 1));
	}

	/** Runs a formula on a JSON document (tables given as "T:[rows]") and returns the document. */
	private static Document onDoc(String name, String dataObject, String tables) throws Throwable {
		// The tables text goes in verbatim, so the caller must pass comma-separated "Table:[rows]"
		// entries in the host's relaxed JSON, quoting any value that holds spaces or operators.
		return formulaDocument(name, "{dataObject:" + dataObject + ",tables:{" + tables + "}}");
	}

	private static final String TIERS = "{POID:80002,LowerNumber:0,UpperNumber:100,PriceType:1,Price:2.5,AddPrice:5},"
			+ "{POID:80003,LowerNumber:0,UpperNumber:10,PriceType:2,Price:30,MaxPrice:50},"
			+ "{POID:80003,LowerNumber:10,UpperNumber:999,PriceType:3,Price:1.25,MinPrice:40}";

	@Test
	void transportTermsDescribeTheirTiers() throws Throwable {
		Document doc = onDoc("LRP_PreSave_T_IncomeTerm", "LRP_T_IncomeTerm", "LRP_T_IncomeTerm_H:[{Status:100,FilterCondition:'Status>=200'}],"
				+ "LRP_T_IncomeTerm_L:[{OID:80002,ChargeBase:linefield,FieldName:'t1.Weight'},{OID:80003,ChargeBase:headerfield,"
				+ "FieldName:TotalWeight}],LRP_TIT_Charge_L:[" + TIERS + "]");
		assertEquals("0-100单价2.5附加金额5;", doc.get("LRP_T_IncomeTerm_L").getString(0, "ChargeDescribe"));
		assertEquals("0-10总价30最高金额50;10-999单价（扣减下限）1.25最低金额40;", doc.get("LRP_T_IncomeTerm_L").getString(1, "ChargeDescribe"));
		// The expense term reuses the same tiers under its own tier table. ChargeBase qty and
		// fixed carry no FieldName, yet the description is still built.
		doc = onDoc("LRP_PreSave_T_ExpenseTerm", "LRP_T_ExpenseTerm", "LRP_T_ExpenseTerm_H:[{Status:100,FilterCondition:'CarrierId>0'}],"
				+ "LRP_T_ExpenseTerm_L:[{OID:80002,ChargeBase:qty},{OID:80003,ChargeBase:fixed}],LRP_TET_Charge_L:[" + TIERS + "]");
		assertEquals("0-100单价2.5附加金额5;", doc.get("LRP_T_ExpenseTerm_L").getString(0, "ChargeDescribe"));
	}

	@Test
	void transportTermChecksFilterFieldsAndTiers() throws Throwable {
		// Each case gives the filter condition, ChargeBase, FieldName, tier rows and the expected
		// message prefix. A header field must exist and be numeric. A line field needs the t1.
		// prefix, so a bare 'Weight' fails too. A line with no tiers is rejected.
		String[][] cases = { { "Nope>1", "headerfield", "TotalWeight", TIERS, "保存失败，过滤条件拼运输订单sql语句时出错。" },
				{ "", "headerfield", "Nope", TIERS, "保存失败，第1条明细字段名'Nope'在运输订单头中不存在。" },
				{ "", "headerfield", "OwnerId", TIERS, "保存失败，第1条明细字段名'OwnerId'不是数值型字段，无法用于计算业务量。" },
				{ "", "linefield", "t1.Nope", TIERS, "保存失败，第1条明细字段名't1.Nope'在运输订单物料明细中不存在。" },
				{ "", "linefield", "Weight", TIERS, "保存失败，第1条明细字段名'Weight'在运输订单物料明细中不存在。" },
				{ "", "qty", "", "", "保存失败，第1条明细没有设置对应的计费明细。" } };
		for (String[] c : cases) {
			Throwable e = assertThrows(CustomUserException.class, () -> onDoc("LRP_PreSave_T_IncomeTerm", "LRP_T_IncomeTerm",
					"LRP_T_IncomeTerm_H:[{Status:100,FilterCondition:'" + c[0] + "'}],LRP_T_IncomeTerm_L:[{OID:80002,ChargeBase:" + c[1]
							+ ",FieldName:'" + c[2] + "'}],LRP_TIT_Charge_L:[" + c[3] + "]"));
			// startsWith is used because some messages carry more text after the fixed prefix; the
			// full message is shown if the check fails.
			assertTrue(e.getMessage().startsWith(c[4]), e.getMessage());
		}
		// The expense term rejects a non-numeric header field with a shorter message that has no
		// trailing part, so it is compared exactly.
		Throwable e = assertThrows(CustomUserException.class, () -> onDoc("LRP_PreSave_T_ExpenseTerm", "LRP_T_ExpenseTerm",
				"LRP_T_ExpenseTerm_H:[{Status:100}],LRP_T_ExpenseTerm_L:[{OID:80002,ChargeBase:headerfield,FieldName:TruckTypeId}]"));
		assertEquals("保存失败，第1条明细字段名'TruckTypeId'不是数值型字段，不能使用。", e.getMessage());
		// A header at Status 200 with no line tables passes and the formula returns 1.
		assertEquals(1, formula("LRP_PreSave_T_IncomeTerm", "{dataObject:LRP_T_IncomeTerm,tables:{LRP_T_IncomeTerm_H:[{Status:200}]}}"));
	}

	@Test
	void otherTermsCheckFieldsConditionAndTiers() throws Throwable {
		// This baseline other-term document passes. Each case below breaks one part of it by plain
		// text replacement.
		String doc = "{dataObject:LRP_O_IncomeTerm,tables:{LRP_O_IncomeTerm_H:[{Status:100,DataObjectKey:LRP_WMTx,NeedSummaryApportion:0,"
				+ "ConditionSql:'LRP_WMTx_H.Status>=200',WarehouseIdField:'LRP_WMTx_H.WarehouseCenterId',OwnerIdField:"
				+ "'LRP_WMTx_H.OwnerId'}],LRP_O_IncomeTermCond_L:[{OID:80002}],LRP_O_IncomeTermCharge_L:[{LowerNumber:0,UpperNumber:100}]}}";
		assertEquals(true, formula("LRP_PreSave_O_IncomeTerm", doc));
		// Each case gives the text to find, its replacement and the exact message. Replacing a
		// field entry with "No:1" removes that key while keeping the JSON valid. The condition
		// case shows the message carrying a probe query whose where clause is 1 = 2. Setting
		// UpperNumber to -1 puts the upper bound below LowerNumber 0.
		String[][] cases = { { "NeedSummaryApportion:0", "NeedSummaryApportion:1", "保存失败，汇总分摊勾选时，分摊方式不可为空。" },
				{ "WarehouseIdField:'LRP_WMTx_H.WarehouseCenterId'", "No:1", "保存失败，仓储中心字段和调度组织字段不能同时为空。" },
				{ "OwnerIdField:'LRP_WMTx_H.OwnerId'", "No:1", "保存失败，货主字段和结算方字段不能同时为空。" },
				{ "Status>=200", "Nope=1", "保存失败，条件SQL语句出错。\r\nselect OID from LRP_WMTx_H where 1 = 2" },
				{ "{OID:80002}", "", "保存失败，条件明细列表不可为空。" },
				{ "NeedSummaryApportion:0", "NeedSummaryApportion:1,ApportionType:qty", "保存失败，汇总分摊勾选时，汇总明细列表不可为空。" },
				{ "UpperNumber:100", "UpperNumber:-1", "保存失败，第1条计费明细中，下限不允许大于上限。" } };
		for (String[] c : cases) {
			// String.replace changes every occurrence, so each search text is chosen to occur only
			// once in the document.
			Throwable e = assertThrows(CustomUserException.class, () -> formula("LRP_PreSave_O_IncomeTerm", doc.replace(c[0], c[1])));
			assertEquals(c[2], e.getMessage());
		}
		// Replacing "Income" everywhere renames the data object, its tables and the keys. The
		// owner field becomes the carrier field, which the expense formula accepts in its place.
		String expense = doc.replace("Income", "Expense").replace("OwnerIdField", "CarrierIdField");
		assertEquals(true, formula("LRP_PreSave_O_ExpenseTerm", expense));
		// Removing the carrier field gives the same message as the income side, so both fields of
		// that pair are checked on expense too.
		Throwable e = assertThrows(CustomUserException.class, () -> formula("LRP_PreSave_O_ExpenseTerm", expense.replace("CarrierIdField", "No")));
		assertEquals("保存失败，货主字段和结算方字段不能同时为空。", e.getMessage());
	}

	@Test
	void warehouseTermTiersAndFieldCaptions() throws Throwable {
		// The second tier has lower bound 200 above upper bound 100, so it is reported as the 2nd
		// tier.
		String doc = "{dataObject:LRP_W_IncomeTerm,tables:{LRP_W_IncomeTerm_H:[{Status:100,DataObjectKey:LRP_WMTx,OwnerIdField:"
				+ "'LRP_WMTx_H.OwnerId',OrderDateField:'lrp_wmtx_h.finishdatetime',QtyField:'LRP_WMTx_L.Qty'}],"
				+ "LRP_W_IncomeTerm_L:[{LowerNumber:0,UpperNumber:100},{LowerNumber:200,UpperNumber:100}]}}";
		Throwable e = assertThrows(CustomUserException.class, () -> formula("LRP_PreSave_W_IncomeTerm", doc));
		assertEquals("保存失败，第2条计费明细中，下限不允许大于上限。", e.getMessage());
		// Cutting the document just before the line table and closing it leaves a header with no
		// tiers, which has its own message.
		e = assertThrows(CustomUserException.class, () -> formula("LRP_PreSave_W_IncomeTerm", doc.substring(0, doc.indexOf("LRP_W_IncomeTerm_L")) + "}}"));
		assertEquals("保存失败：计费明细列表不可为空。", e.getMessage());
		// Turning 200 into 50 makes the second tier 50-100, and the save then passes; "200" occurs
		// only in that tier.
		assertEquals(true, formula("LRP_PreSave_W_IncomeTerm", doc.replace("200", "50")));
		// The substring takes the tables part without the final two closing braces, because onDoc
		// adds the wrapper itself.
		Document term = onDoc("LRP_PostLoad_W_IncomeTerm", "LRP_W_IncomeTerm", doc.substring(doc.indexOf("LRP_W_IncomeTerm_H"), doc.length() - 2));
		// Post-load turns the stored keys into "object caption.column caption" text. The
		// lower-case date key comes back with the column's own casing. The Qty key stays unchanged
		// as a key.
		assertEquals("库存事务.货主", term.get("LRP_W_IncomeTerm_H").getString(0, "OwnerIdField"));
		assertEquals("库存事务.FinishDateTime", term.get("LRP_W_IncomeTerm_H").getString(0, "OrderDateField"));
		assertEquals("LRP_WMTx_L.Qty", term.get("LRP_W_IncomeTerm_H").getString(0, "QtyField"));
	}

	@Test
	void manualTransportLinesNeedAnExistingBill() throws Throwable {
		// The seeded order and dispatch numbers are the ones the line tests below look up.
		update("insert into LRP_TransportOrder_H (OID, SOID, No, Status) values (80041, 80041, 'TO80041', 200)");
		update("insert into LRP_TransportDispatch_H (OID, SOID, No, Status) values (80042, 80042, 'TD80042', 200)");
		// The first row has GenMethod 2 and holds the NO placeholder, which each call swaps for a
		// bill number. The other two rows differ in GenMethod and SourceType and have no BillNo.
		String rows = "[{Status:100,GenMethod:2,SourceType:T,BillNo:NO},{Status:100,GenMethod:1,SourceType:T},{Status:100,SourceType:O}]";
		Document doc = onDoc("LRP_PreSave_IncomeLine", "LRP_IncomeLine", "LRP_IncomeLine:" + rows.replace("NO", "TO80041"));
		// doc.get(0) is the single line table. The first row gets the OID of the order whose
		// number matched.
		assertEquals(80041L, doc.get(0).getLong(0, "BillOID"));
		doc = onDoc("LRP_PreSave_ExpenseLine", "LRP_ExpenseLine", "LRP_ExpenseLine:" + rows.replace("NO", "TD80042"));
		assertEquals(80042L, doc.get(0).getLong(0, "BillOID"));
		// Income lines look up transport orders only, so a dispatch number is reported as a
		// missing order number.
		Throwable e = assertThrows(CustomUserException.class, () -> onDoc("LRP_PreSave_IncomeLine", "LRP_IncomeLine",
				"LRP_IncomeLine:" + rows.replace("NO", "TD80042")));
		assertEquals("保存失败，系统中不存在运输订单号：TD80042", e.getMessage());
		// The placeholder becomes '', an empty bill number, which gives its own message instead of
		// a lookup failure.
		e = assertThrows(CustomUserException.class, () -> onDoc("LRP_PreSave_ExpenseLine", "LRP_ExpenseLine",
				"LRP_ExpenseLine:" + rows.replace("NO", "''")));
		assertEquals("保存失败，运输调度单号不可为空", e.getMessage());
	}

	/** Income and expense lines 80051-80053 (names 运费/装卸费); statements 80060 (income) and 80070 (expense) hold lines 80053, 80052. */
	@Test
	void statementsHoldAndFreeTheirLines() throws Throwable {
		// Both sides use the same OIDs in their own tables, so the later checks can compare income
		// and expense row for row.
		for (String x : new String[] { "Income", "Expense" }) {
			update("insert into LRP_" + x + " (OID, SOID, Name) values (80050, 80050, ?)", x.equals("Income") ? "运费" : "装卸费");
			update("insert into LRP_" + x + "Line (OID, SOID, Status, " + x + "Id, AdjustAmount) values (80051, 80051, 200, 80050, 10),"
					+ " (80052, 80052, 960, 80050, 20), (80053, 80053, 960, 80050, 30)");
			int at = x.equals("Income") ? 80060 : 80070;
			update("insert into LRP_" + x + "Statement_H (OID, SOID, Status) values (?, ?, 100)", at, at);
			update("insert into LRP_" + x + "Statement_L (OID, SOID, POID, " + x + "LineId, AdjustAmount) values (?, ?, ?, 80053, 30),"
					+ " (?, ?, ?, 80052, 20)", at + 1, at, at, at + 2, at, at);
		}
		String[][] cases = { { "80051,80052,80051", "保存失败，第3,条明细引用的收入明细重复", "保存失败，第3条明细引用的费用明细重复" },
				{ "80051,80053", "保存失败，下列收入明细已经被其他的对帐单引用 ：运费", "保存失败，下列费用明细已经被其他的对帐单引用 ：装卸费" } };
		for (String[] c : cases)
			for (String x : new String[] { "Income", "Expense" }) {
				// The comma list becomes JSON rows, e.g. "80051,80053" becomes
				// {IncomeLineId:80051},{IncomeLineId:80053}.
				String rows = "{" + x + "LineId:" + c[0].replace(",", "},{" + x + "LineId:") + "}";
				Throwable e = assertThrows(CustomUserException.class, () -> formula("LRP_" + x + "Statement_PreSave", "{dataObject:LRP_" + x
						+ "Statement,tables:{LRP_" + x + "Statement_H:[{Status:100}],LRP_" + x + "Statement_L:[" + rows + "]}}"));
				assertEquals(c[x.equals("Income") ? 1 : 2], e.getMessage());
			}
		// On statement 80060 the save deletes row 80061, which held 80053, changes row 80062 to
		// 25, and adds a row for 80051 with 9.
		assertEquals(true, formula("LRP_IncomeStatement_PreSave", "{dataObject:LRP_IncomeStatement,OID:80060,tables:{LRP_IncomeStatement_L:"
				+ "[{OID:80061,_deleted:true},{OID:80062,AdjustAmount:25},{IncomeLineId:80051,AdjustAmount:9}]}}"));
		assertEquals("80051:960:9.000000 80052:960:25.000000 80053:200:30.000000 ", lines("Income"));
		// A new expense statement takes 80051 with 8 while statement 80070 still holds 80052 and
		// 80053.
		assertEquals(true, formula("LRP_ExpenseStatement_PreSave", "{dataObject:LRP_ExpenseStatement,tables:{LRP_ExpenseStatement_H:"
				+ "[{Status:100}],LRP_ExpenseStatement_L:[{ExpenseLineId:80051,AdjustAmount:8}]}}"));
		assertEquals("80051:960:8.000000 80052:960:20.000000 80053:960:30.000000 ", lines("Expense"));
		// Deleting statement 80070 frees only its own lines. 80051 stays 960 because the new
		// statement holds it.
		assertEquals(true, serviceOn("LRP_ExpenseStatement:80070", "LRP_ExpenseStatementDelete"));
		assertEquals("80051:960:8.000000 80052:200:20.000000 80053:200:30.000000 ", lines("Expense"));
		assertEquals(true, serviceOn("LRP_IncomeStatement:80060", "LRP_IncomeStatementDelete"));
		// Both counts are summed, so 0 shows that the income statement's lines and the expense
		// statement's header are both gone.
		assertEquals(0L, query("select count(*) n from LRP_IncomeStatement_L where SOID=80060").getLong("n")
				+ query("select count(*) n from LRP_ExpenseStatement_H where OID=80070").getLong("n"));
	}

	private static String lines(String x) throws Throwable {
		String s = "";
		DataTable dt = query("select * from LRP_" + x + "Line where OID between 80051 and 80053 order by OID");
		for (dt.beforeFirst(); dt.next();)
			s += dt.getLong("OID") + ":" + dt.getInt("Status") + ":" + dt.getNumeric("AdjustAmount") + " ";
		return s;
	}
}

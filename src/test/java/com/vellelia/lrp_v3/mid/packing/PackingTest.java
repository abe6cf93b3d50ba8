/*
 * Checks the mid/packing formulas and services. They match a packing strategy from temperatures
 * and a material type, batch-match lines and rebuild the material totals, and make batch serials.
 * They also turn a finished material type bill into outbound bills, and run the pre-save checks of
 * strategies and match bills. The BeforeAll seeds materials, strategy lines and match rows once,
 * and every test reads them. checkMatch builds two-line match documents that drive the overlap
 * checks.
 */
package com.vellelia.lrp_v3.mid.packing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Packing (mid/packing): strategy 100085 (2 of packing material 100091, then 1 of 100092) matched for material type
 * 100090 at an origin low temperature of 0..10, strategy 100086 at 10..20, fallback strategy 100087 (3 of 100091)
 * for any type and temperature.
 */
class PackingTest extends HostTest {
	/**
	 * Bound value for an open side of a band; the fallback match row sets both bounds of its low
	 * band to it.
	 */
	private static final String UNSET = "-9999";

	@BeforeAll
	static void strategies() throws Throwable {
		update("insert into LRP_PackingMaterial (OID, SOID, Name, PreCool) values (100091, 100091, 'ICE', 1), (100092, 100092, 'BOX', 0)");
		update("insert into LRP_PackingStrategy_L (OID, SOID, PackingMaterialID, Qty, PackingOrder) values (100093, 100085, 100091, 2, 1),"
				+ " (100094, 100085, 100092, 1, 2), (100095, 100087, 100091, 3, 1)");
		// Header 100083 has MaterialTypeID 0, and its one line has both bounds unset; this seeds
		// the fallback to 100087.
		update("insert into LRP_PackingStrategyMatch_H (OID, SOID, Status, MaterialTypeID) values (100080, 100080, 200, 100090), (100083, 100083, 200, 0)");
		update("insert into LRP_PackingStrategyMatch_L (OID, SOID, SrcMinTempLower, SrcMinTempUpper, PackingStrategyID) values (100081, 100080, 0, 10, 100085),"
				+ " (100082, 100080, 10, 20, 100086), (100084, 100083, -9999, -9999, 100087)");
	}

	@Test
	void strategyOfFourTemperaturesAndAMaterialTypeOrMinusOne() throws Throwable {
		// The first argument is the origin low temperature and the last the material type; 5 lies
		// in the 0..10 band of type 100090.
		assertEquals(100085L, service("LRP_GetPackingStrategy", 5, 30, 2, 8, 100090));
		// 10 gives 100086, so the shared bound 10 goes to the upper band.
		assertEquals(100086L, service("LRP_GetPackingStrategy", 10, 30, 2, 8, 100090));
		// Type 100090 has its own match rows and 25 lies in none of them, so the fallback is not
		// taken and the result is -1.
		assertEquals(-1L, service("LRP_GetPackingStrategy", 25, 30, 2, 8, 100090));
		// The unknown type 999 gets the fallback strategy.
		assertEquals(100087L, service("LRP_GetPackingStrategy", 25, 30, 2, 8, 999));
	}

	@Test
	void batchMatchSetsEachLinesStrategyAndRebuildsThePackingTotals() throws Throwable {
		Document doc = (Document) serviceOn("{'dataObject':'LRP_PackingMaterialType','tables':{'LRP_PMT_Sum_L':[{'MaterialId':1,'Qty':9}],'LRP_PMT_L':["
				+ "{'SendMinTemp':5,'MaterialTypeID':100090,'PackingQty':5},{'SendMinTemp':25,'MaterialTypeID':999,'PackingQty':2}]}}", "LRP_BatchMatchPackingStrategy");
		// The 5° line of type 100090 gets 100085, and the 25° line of type 999 gets the fallback.
		assertEquals("100085 100087", text(doc.get("LRP_PMT_L"), "PackingStrategyId"));
		// Totals are rebuilt from the matched strategies: 100091 is 5*2+2*3=16 and 100092 is
		// 5*1=5. The earlier row for material 1 with Qty 9 is gone.
		assertEquals("100092:5:0 100091:16:0", text(doc.get("LRP_PMT_Sum_L"), "MaterialId", "Qty", "OutboundQty"));
	}

	@Test
	void batchSerialsAreTodayAndFourDigitsUnlessOnHand() throws Throwable {
		String day = new SimpleDateFormat("yyMMdd").format(new Date());
		// Each serial is today's yyMMdd plus a four-digit count from the start, so start 7 and
		// count 3 give 0007, 0008 and 0009.
		assertEquals(day + "0007 " + day + "0008 " + day + "0009", text((DataTable) service("LRP_GetPackingBatchSerials", 7, 3)));
		assertEquals(0, ((DataTable) service("LRP_GetPackingBatchSerials", 7, 0)).size());
		// With 0008 on hand, the same request is refused, naming that serial.
		update("insert into LRP_PackingMaterialQuant (OID, SOID, MaterialBarCode, OnhandQty) values (100096, 100096, ?, 1)", day + "0008");
		assertEquals("生成的序列号" + day + "0008已经存在于库存中，请检查物料条码的起始和数量",
				assertThrows(CustomUserException.class, () -> service("LRP_GetPackingBatchSerials", 7, 3)).getMessage());
	}

	@Test
	void finishedMaterialTypeBillMakesOneOutboundBillPerLine() throws Throwable {
		// At status 900 the bill yields one outbound bill per strategy line.
		assertEquals(true, formula("LRP_PackingMaterialTypePreSave", "{'dataObject':'LRP_PackingMaterialType','tables':{"
				+ "'LRP_PackingMaterialType_H':[{'Status':900,'WarehouseCenterId':100100}],'LRP_PMT_OT_L':[{'MaterialId':100091,'Qty':4}],"
				+ "'LRP_PMT_Sum_L':[{'MaterialId':100091,'OutboundQty':4}],'LRP_PMT_L':[{'PackingStrategyId':100085,'PackingQty':5},{'PackingStrategyId':100087,'PackingQty':2}]}}"));
		// Strategy 100085 at 5 packs gives 100091 10 and 100092 5, and 100087 at 2 gives 100091 6.
		// The OutboundQty 4 of 100091 shows on both bills that hold it, and each bill has one
		// line.
		assertEquals("100085:100091:10:4:1 100085:100092:5:0:1 100087:100091:6:4:1", rows("select h.PackingStrategyId, s.MaterialId, s.Qty, s.OutboundQty,"
				+ " (select count(*) from LRP_PackingOutbound_L l where l.SOID=h.OID) from LRP_PackingOutbound_H h join LRP_PackingOutbound_Sum_L s on s.SOID=h.OID"
				+ " where h.WarehouseCenterId=100100 order by h.PackingStrategyId, s.MaterialId"));
	}

	@Test
	void packingStrategyNeedsLinesAndIsRenumbered() throws Throwable {
		String json = "{'dataObject':'LRP_PackingStrategy','tables':{'LRP_PackingStrategy_H':[{}],'LRP_PackingStrategy_L':[%s]}}";
		assertEquals("该包装方案没有明细行！", assertThrows(CustomUserException.class,
				() -> formula("LRP_PreSave_PackingStrategy", String.format(json, ""))).getMessage());
		// Orders 7 and 3 are renumbered 1 and 2 in line order.
		Document doc = formulaDocument("LRP_PreSave_PackingStrategy", String.format(json, "{'PackingOrder':7},{'PackingOrder':3}"));
		assertEquals("1 2", text(doc.get("LRP_PackingStrategy_L"), "PackingOrder"));
	}

	/** A match bill of two lines, each "SrcMaxLower,SrcMaxUpper,SrcMinLower,SrcMinUpper" with the same destination bands. */
	private static Object checkMatch(String line1, String line2) throws Throwable {
		String lines = "";
		for (String line : new String[] { line1, line2 }) {
			String[] t = line.split(",");
			// The %1$s..%4$s indexes reuse the four values, so each line's destination bands equal
			// its origin bands.
			lines += String.format(",{'SrcMaxTempLower':%s,'SrcMaxTempUpper':%s,'SrcMinTempLower':%s,'SrcMinTempUpper':%s,"
					+ "'DestMaxTempLower':%1$s,'DestMaxTempUpper':%2$s,'DestMinTempLower':%3$s,'DestMinTempUpper':%4$s}", (Object[]) t);
		}
		// substring(1) drops the comma in front of the first line.
		return serviceOn("{'dataObject':'LRP_PackingStrategyMatch','tables':{'LRP_PackingStrategyMatch_L':[" + lines.substring(1) + "]}}",
				"LRP_PreSave_PackingStrategyMatch");
	}

	@Test
	void matchLinesNeedOrderedBoundsAndOverlapOnlyWhenBothBandsDo() throws Throwable {
		assertEquals("第1行【始发地低温下限】不能大于【始发地低温上限】！", assertThrows(CustomUserException.class,
				() -> checkMatch("20,30,10,0", "30,40,5,15")).getMessage());
		// The high bands 20..30 and 25..35 overlap, and so do the low bands 0..10 and 5..15, so
		// the lines overlap.
		assertEquals("第1行目的地温度区间与第2行目的地温度区间重叠！", assertThrows(CustomUserException.class,
				() -> checkMatch("20,30,0,10", "25,35,5,15")).getMessage());
		// high bands apart, low bands overlapping (closed, then open upward): no overlap
		assertEquals(0, checkMatch("20,30,0,10", "30,40,5,15"));
		assertEquals(0, checkMatch("20,30,5," + UNSET, "30,40,8," + UNSET));
		// high bands both open upward and overlapping, low bands the same: overlap
		assertEquals("第1行目的地温度区间与第2行目的地温度区间重叠！", assertThrows(CustomUserException.class,
				() -> checkMatch("20," + UNSET + ",0,10", "25," + UNSET + ",0,10")).getMessage());
		// origin of line 1 holds that of line 2, destination of line 2 holds that of line 1
		assertEquals("第1行目的地温度区间与第2行目的地温度区间重叠！", assertThrows(CustomUserException.class,
				() -> serviceOn("{'dataObject':'LRP_PackingStrategyMatch','tables':{'LRP_PackingStrategyMatch_L':["
				+ "{'SrcMaxTempLower':20,'SrcMaxTempUpper':40,'SrcMinTempLower':0,'SrcMinTempUpper':10,'DestMaxTempLower':25,'DestMaxTempUpper':35,'DestMinTempLower':2,'DestMinTempUpper':8},"
				+ "{'SrcMaxTempLower':25,'SrcMaxTempUpper':35,'SrcMinTempLower':2,'SrcMinTempUpper':8,'DestMaxTempLower':20,'DestMaxTempUpper':40,'DestMinTempLower':0,'DestMinTempUpper':10}]}}",
				"LRP_PreSave_PackingStrategyMatch")).getMessage());
	}
}

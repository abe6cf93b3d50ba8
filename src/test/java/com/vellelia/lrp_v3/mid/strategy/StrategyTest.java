/*
 * Runs the batch mapping service and the replenishment job against fixed warehouse stock, and
 * checks the transaction lines each one writes. A pick strategy and a putaway strategy are rows of
 * SQL fragments, linked to the material through LRP_MaterialStrategy. Each fragment filters or
 * sorts candidate quants or locations. The services return a shortage report or throw, and write
 * LRP_WMTx headers and lines, which LINES reads back as unit, quantity, source, destination and
 * reference order number.
 */
package com.vellelia.lrp_v3.mid.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellelia.lrp_v3.mid.common.CustomUserException;

import com.vellelia.lrp_v3.mid.wms.WarehouseTest;
import com.vellelia.yigo.host.Start;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pick, putaway and replenishment strategies (mid/strategy) on stock of owner 100001 in centre 1: material
 * 100002 (PCS, BOX of 10), storage locations 100007 S-1 (25 of batch B1) and 100008 S-2 (30 of B2), empty 100013
 * S-3 and 100014 S-4 (25 each), shipping location 100009 SH-1, material status 100010 allowed for 201 and 302.
 */
class StrategyTest extends WarehouseTest {
	/**
	 * The rows helper joins each row's columns with ':' and separates rows with spaces, as the
	 * expected strings show. Ordering by line OID keeps lines in creation order.
	 */
	private static final String LINES = "select l.MaterialUnit, l.Qty, l.SrcLocationId, l.DestLocationId, l.SrcRefOrderNo from LRP_WMTx_H h"
			+ " join LRP_WMTx_L l on l.SOID=h.OID where h.NoticeNo=? order by l.OID";

	@BeforeAll
	static void stock() throws Throwable {
		// PackingQty 10 makes a BOX 10 PCS, which is how 67 splits into 6 boxes plus 7 loose.
		update("insert into LRP_Material (OID, SOID, Code, BasicUnit, PackingUnit, PackingQty, MaterialTypeId) values (100002, 100002, 'PM1', 'PCS', 'BOX', 10, 100090)");
		update("insert into LRP_Storeroom (OID, SOID) values (100003, 100003)");
		update("insert into LRP_LocType (OID, SOID) values (100004, 100004)");
		// 100006 is the ship area, so 100009 is the only location that ShipLocWhereSql
		// 'A.IsShipArea=1' matches.
		update("insert into LRP_Storearea (OID, SOID, StoreroomId, IsShipArea) values (100005, 100005, 100003, 0), (100006, 100006, 100003, 1)");
		update("insert into LRP_Location (OID, SOID, StoreroomId, StoreareaId, LocTypeId, SortOrder, WarehouseCenterId) values (100007, 100007, 100003, 100005, 100004, 1, 1),"
				+ " (100008, 100008, 100003, 100005, 100004, 2, 1), (100009, 100009, 100003, 100006, 100004, 3, 1),"
				+ " (100013, 100013, 100003, 100005, 100004, 4, 1), (100014, 100014, 100003, 100005, 100004, 5, 1)");
		// A location of type 100004 holds 25 of this material. Putaway and replenishment split by
		// this capacity.
		update("insert into LRP_MaterialLocType (OID, SOID, LocType, Qty) values (100015, 100002, 100004, 25)");
		// Status 100010 is allowed for transaction types 201 and 302, the outbound pick and the
		// replenishment move.
		update("insert into LRP_WhTxType_MS (OID, SOID, MaterialStatusId) values (100011, 201, 100010), (100012, 302, 100010)");
		// B1 on S-1 was received in January and B2 on S-2 in February. The RecvDate sorts choose
		// between them by this.
		update("insert into LRP_Quant (OID, SOID, OwnerId, WarehouseCenterId, MaterialId, MaterialStatusId, BatchNo, StoreroomId, StoreareaId, LocationId, OnhandQty, RecvDate, RefLineOID)"
				+ " values (100020, 100020, 100001, 1, 100002, 100010, 'B1', 100003, 100005, 100007, 25, '2026-01-01', 1),"
				+ " (100021, 100021, 100001, 1, 100002, 100010, 'B2', 100003, 100005, 100008, 30, '2026-02-01', 2)");
		// PickAllowLack 1 lets this notice be pushed down short, reporting the shortage instead of
		// throwing.
		update("insert into LRP_OutboundNotice_H (OID, SOID, No, OwnerId, WarehouseCenterId, PickAllowLack) values (100040, 100040, 'ON-100040', 100001, 1, 1)");
		update("insert into LRP_OutboundNotice_L (OID, SOID, POID, MaterialId, MaterialUnit, Qty, BasicQty) values (100041, 100040, 100040, 100002, 'PCS', 67, 67)");
	}

	/** A pick strategy (type, pack sort) of material 100002: all stock oldest first, ship location by SortOrder. */
	private static void pickStrategy(String table, long oid, String type, int strategyType, String sourceTable) throws Throwable {
		// Whole packs are taken by PackQuantSortSql (newest receipt first) and loose units by
		// QuantSortSql (oldest first). MatchCheckSql selects candidate lines from sourceTable, and
		// the ship location is chosen among ship-area locations by SortOrder.
		update("insert into " + table + " (OID, SOID, Name, StrategyType, MatchCheckSql, MatchWhereSql, QuantSortSql, PackQuantSortSql, ShipLocWhereSql, ShipLocSortSql)"
				+ " values (?, ?, 'Z1', ?, ?, 'L.Qty>0', 'Q.RecvDate', 'Q.RecvDate desc', 'A.IsShipArea=1', 'L.SortOrder')", oid, oid, strategyType,
				"select L.OID from " + sourceTable + " L");
		// The link row's SOID is the material and its OID is oid + 1, so a strategy at oid must
		// leave oid + 1 free.
		update("insert into LRP_MaterialStrategy (OID, SOID, StrategyType, StrategyId, WarehouseCenterId) values (?, 100002, ?, ?, 1)", oid + 1, type, oid);
	}

	@Test
	void noticePickTakesWholePacksThenLooseAndReportsEachShortage() throws Throwable {
		// Strategy type 5 separates whole packs from loose units. The returned report holds one
		// ';'-separated entry per shortage: 1 box and 2 loose PCS. Every pick goes to SH-1
		// (100009).
		pickStrategy("LRP_NoticePickStrategy_H", 100030, "OP", 5, "LRP_OutboundNotice_L");
		// 67 = 6 boxes (newest stock first: 3 from S-2, 2 from S-1, 1 short) + 7 loose (5 left on S-1, 2 short)
		assertEquals("ON-100040,零整分开策略Z1,PM1,整件数量1.000;ON-100040,零整分开策略Z1,PM1,零散数量2.0000",
				service("LRP_BatchMap", "OutboundNotice-Tx201", "LRP_OutboundNotice", "100040"));
		assertEquals("BOX:3:100008:100009:ON-100040 BOX:2:100007:100009:ON-100040 PCS:5:100007:100009:ON-100040", rows(LINES, "ON-100040"));
	}

	@Test
	void wavePickCopiesTheNoticeNumberAndRefusesAShortageUnlessAllowed() throws Throwable {
		// The wave's material sum lines are the candidate source here, not notice lines.
		pickStrategy("LRP_WavePickStrategy_H", 100050, "WP", 5, "LRP_Wave_MaterialSum_L");
		// PickAllowLack 0 makes any shortage an error.
		update("insert into LRP_Wave_H (OID, SOID, No, WarehouseCenterId, OwnerId, PickAllowLack) values (100052, 100052, 'WV-100052', 1, 100001, 0)");
		update("insert into LRP_Wave_MaterialSum_L (OID, SOID, POID, MaterialId, MaterialUnit, Qty, BasicQty, RefLineOID) values (100053, 100052, 100052, 100002, 'PCS', 37, 37, 100041)");
		// 37 = 3 boxes, taken whole from S-2's 30, plus 7 loose from S-1's 25, so nothing is short
		// and the report is empty.
		assertEquals("", service("LRP_BatchMap", "Wave-Tx202", "LRP_Wave", "100052"));
		// Lines are found by the wave number, while each line's SrcRefOrderNo holds the notice
		// number.
		assertEquals("BOX:3:100008:100009:ON-100040 PCS:7:100007:100009:ON-100040", rows(LINES, "WV-100052"));
		// At 67 the wave needs 6 boxes but only 5 whole boxes exist (3 + 2), so one box is short
		// and, with lack not allowed, the push throws.
		update("update LRP_Wave_MaterialSum_L set BasicQty=67 where OID=100053");
		assertEquals("下推失败：波次单WV-100052中的使用零整分开策略Z1的物料明细PM1的整件明细存在缺货,缺货数量1.000", assertThrows(CustomUserException.class,
				() -> service("LRP_BatchMap", "Wave-Tx202", "LRP_Wave", "100052")).getMessage());
	}

	@Test
	void putawaySplitsALineOfEachReceiptTypeOverEmptyLocationsByCapacity() throws Throwable {
		// Strategy type 3 places on centre 1 locations in SortOrder. Only empty locations S-3 and
		// S-4 end up used, as the expected lines show.
		update("insert into LRP_PutawayStrategy_H (OID, SOID, StrategyType, MatchCheckSql, LocWhereSql, LocSortSql)"
				+ " values (100062, 100062, 3, 'select L.OID from LRP_WMTx_L L', 'L.WarehouseCenterId=1', 'L.SortOrder')");
		// No mixing on MaterialId: a location is not to hold a second material.
		update("insert into LRP_PutawayStrategy_NoMix_L (OID, SOID, ObjectAttrib) values (100063, 100062, 'MaterialId')");
		update("insert into LRP_MaterialStrategy (OID, SOID, StrategyType, StrategyId, WarehouseCenterId) values (100064, 100002, 'PA', 100062, 1)");
		// Each receipt type 101 to 103 is mapped to transaction 111 with the same expected split.
		for (int type = 101; type <= 103; type++) {
			// Each type gets its own block: 100060, 101060 and 102060, so header, line and notice
			// number don't collide between passes.
			long oid = 100060 + (type - 101) * 1000;
			update("insert into LRP_WMTx_H (OID, SOID, TxTypeCode, NoticeNo, WarehouseCenterId) values (?, ?, ?, ?, 1)", oid, oid, "" + type, "IN-" + oid);
			// 5 boxes (50 PCS) received at ship location 100009, which is the source of each
			// putaway line.
			update("insert into LRP_WMTx_L (OID, SOID, POID, MaterialId, MaterialUnit, Qty, BasicQty, DestLocationId) values (?, ?, ?, 100002, 'BOX', 5, 50, 100009)", oid + 1, oid, oid);
			// The mapping key names the source and target transaction types. An empty result means
			// no error.
			assertEquals("", service("LRP_BatchMap", "Tx" + type + "-Tx111", "LRP_WMTx", "" + oid));
			// 25 a location holds 2 whole boxes: 2 to S-3, 2 to S-4, the last box left where it was received
			assertEquals("BOX:2:100009:100013:null BOX:2:100009:100014:null BOX:1:100009:100009:null", rows(LINES.replace("h.NoticeNo", "h.TxTypeCode='111' and h.NoticeNo"), "IN-" + oid));
		}
	}

	@Test
	void replenishmentSkipsAMaterialWithPendingMovesAndFillsEmptyLocationsOfTheNext() throws Throwable {
		// 100017 is a sixth pick-face location, so the strategy's SortOrder>=4 filter sees S-3,
		// S-4 and it.
		update("insert into LRP_Location (OID, SOID, StoreroomId, StoreareaId, LocTypeId, SortOrder, WarehouseCenterId) values (100017, 100017, 100003, 100005, 100004, 6, 1)");
		update("insert into LRP_Material (OID, SOID, Code) values (100000, 100000, 'PM0')");
		// PM0 already has 5 expected on a replenish. The test expects no moves for it and only
		// PM1's.
		update("insert into LRP_Quant (OID, SOID, WarehouseCenterId, MaterialId, LocationId, ExpectReplenishQty) values (100018, 100018, 1, 100000, 100017, 5)");
		// The strategy applies to centre 1 quants with stock on hand, filling locations with
		// SortOrder 4 or more in that order.
		update("insert into LRP_ReprenishStrategy_H (OID, SOID, Status, WarehouseCenterId, QuantCheckSql, QuantWhereSql, PickLocCheckSql, PickLocWhereSql, PickLocSortSql)"
				+ " values (100070, 100070, 200, 1, 'select q.OID from LRP_Quant q', 'q.OnhandQty>0', 'select L.OID from LRP_Location L', 'L.SortOrder>=4', 'L.SortOrder')");
		// Both materials have a warning level of 10 and fill up to 40.
		update("insert into LRP_MaterialStrategy (OID, SOID, StrategyType, StrategyId, WarehouseCenterId, ReplenishWarningQty, MaxWaitQty)"
				+ " values (100071, 100000, 'NP', 100070, 1, 10, 40), (100072, 100002, 'NP', 100070, 1, 10, 40)");
		// The job takes key=value parameters and returns a done message.
		assertEquals("job NormalReplenishStrategy done", Start.job(host(), "NormalReplenishStrategy", List.of("WarehouseCenterId=1")));
		// 40 wanted on the empty pick face: 25 from S-1 into S-3 (full), the other 15 from S-2 into S-4
		assertEquals("100001:100002:15:100008:100014:B2 100001:100002:25:100007:100013:B1", rows("select h.OwnerId, l.MaterialId, l.Qty, l.SrcLocationId,"
				+ " l.DestLocationId, l.SrcBatchNo from LRP_WMTx_H h join LRP_WMTx_L l on l.SOID=h.OID where h.TxTypeCode='302' and h.Status=200 order by l.Qty"));
	}

	@Test
	void noticePickCountsStockTakenByAnEarlierLineOnTheSameLocation() throws Throwable {
		update("insert into LRP_OutboundNotice_H (OID, SOID, No, OwnerId, WarehouseCenterId, PickAllowLack) values (100120, 100120, 'ON-100120', 100001, 1, 0)");
		// Both lines of 15 PCS are pinned to S-1 (100007), which holds only 25.
		update("insert into LRP_OutboundNotice_L (OID, SOID, POID, MaterialId, MaterialUnit, Qty, BasicQty, StoreroomId, StoreareaId, LocationId)"
				+ " values (100121, 100120, 100120, 100002, 'PCS', 15, 15, 100003, 100005, 100007), (100122, 100120, 100120, 100002, 'PCS', 15, 15, 100003, 100005, 100007)");
		// S-1 holds 25: the first line takes 15, so the second finds 10
		assertEquals("下推失败：订单ON-100120中的物料明细PM1使用订单指定储位时存在缺货,缺货数量5.0000", assertThrows(CustomUserException.class,
				() -> service("LRP_BatchMap", "OutboundNotice-Tx201", "LRP_OutboundNotice", "100120")).getMessage());
	}

	@Test
	void replenishmentPutsTheRestOnTheLastLocationFilledWhenTheLastCandidateIsSkipped() throws Throwable {
		// Centre 2 locations: 100130 is the source (SortOrder 10, below the >=11 filter). 100133
		// is tied by SpecifyMaterialId to PM0, leaving 100131 and 100132 free for PM1.
		update("insert into LRP_Location (OID, SOID, StoreroomId, StoreareaId, LocTypeId, SortOrder, SpecifyMaterialId, WarehouseCenterId) values (100130, 100130, 100003, 100005, 100004, 10, 0, 2),"
				+ " (100131, 100131, 100003, 100005, 100004, 11, 0, 2), (100132, 100132, 100003, 100005, 100004, 12, 0, 2), (100133, 100133, 100003, 100005, 100004, 13, 100000, 2)");
		// 60 of batch B3 sit on 100130, the one location outside the pick face.
		update("insert into LRP_Quant (OID, SOID, OwnerId, WarehouseCenterId, MaterialId, MaterialStatusId, BatchNo, StoreroomId, StoreareaId, LocationId, OnhandQty, RefLineOID)"
				+ " values (100134, 100134, 100001, 2, 100002, 100010, 'B3', 100003, 100005, 100130, 60, 3)");
		// Candidate pick locations are SortOrder 11 and up: 100131, 100132 and 100133.
		update("insert into LRP_ReprenishStrategy_H (OID, SOID, Status, WarehouseCenterId, QuantCheckSql, QuantWhereSql, PickLocCheckSql, PickLocWhereSql, PickLocSortSql)"
				+ " values (100135, 100135, 200, 2, 'select q.OID from LRP_Quant q', 'q.OnhandQty>0', 'select L.OID from LRP_Location L', 'L.SortOrder>=11', 'L.SortOrder')");
		// MaxWaitQty 60 asks for all 60 on hand.
		update("insert into LRP_MaterialStrategy (OID, SOID, StrategyType, StrategyId, WarehouseCenterId, ReplenishWarningQty, MaxWaitQty) values (100136, 100002, 'NP', 100135, 2, 10, 60)");
		assertEquals("job NormalReplenishStrategy done", Start.job(host(), "NormalReplenishStrategy", List.of("WarehouseCenterId=2")));
		// 60 wanted over two free locations of 25 (the third is bound to PM0): 25, then 25 and the other 10
		String lines = rows("select l.Qty, l.SrcLocationId, l.DestLocationId from LRP_WMTx_H h join LRP_WMTx_L l on l.SOID=h.OID"
				+ " where h.TxTypeCode='302' and h.WarehouseCenterId=2 order by l.Qty");
		// removed so that the other replenishment case sees only its own moves
		update("delete l, h from LRP_WMTx_H h join LRP_WMTx_L l on l.SOID=h.OID where h.TxTypeCode='302' and h.WarehouseCenterId=2");
		// Worked: 25 fills 100131. 100133 is skipped as bound to PM0, so the remaining 35 land on
		// 100132, the last location filled. The lines were read before the delete, so cleanup runs
		// even if this comparison fails.
		assertEquals("25:100130:100131 35:100130:100132", lines);
	}
}

/*
 * Covers the transport services: order confirm, revoke and segment change, order type, grabbing
 * and bidding, job merge and divide, vehicle and polygon lookups, and the route condition. The
 * insertOrder and insertJob helpers seed rows with OIDs laid out from a base, which the assertions
 * rely on. The order and divideForm helpers build JSON documents for services that read a form
 * instead of stored rows.
 */
package com.vellelia.lrp_v3.mid.tms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.yigo.host.Start;
import com.vellelia.yigo.struct.datatable.DataTable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The transport jobs of mid/tms: orders and segments, jobs, bidding, polygons, route conditions. */
public class TransportJobsTest extends HostTest {

	/** A transport order document: head columns and segment rows as "send>dest" in sequence. */
	static String order(String head, String... segs) {
		// Each "send>dest" becomes one segment row, numbered from 1 in the given order. head is
		// inserted raw, so it must be comma-separated JSON members or empty.
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < segs.length; i++) {
			String[] sd = segs[i].split(">");
			rows.append(i > 0 ? "," : "").append("{\"Sequence\":").append(i + 1).append(",\"SendOrgId\":").append(sd[0])
					.append(",\"DestOrgId\":").append(sd[1]).append("}");
		}
		// The document names the data object and maps each table to its rows, the header as a
		// single-row array.
		return "{\"dataObject\":\"LRP_TransportOrder\",\"tables\":{\"LRP_TransportOrder_H\":[{" + head
				+ "}],\"LRP_TransportSeg_L\":[" + rows + "]}}";
	}

	/** Stores order OID (No TO+OID) with segments "send>dest" at OID+1.. and material rows A5, B7 at OID+8, OID+9. */
	public static void insertOrder(long oid, int status, int operateType, String... segs) throws Throwable {
		// BidingTime is an hour ahead, so grabbing and bidding start before the deadline. Header
		// send 10 and destination 20 are fixed.
		update("insert into LRP_TransportOrder_H (OID, SOID, No, Status, OperateType, SendOrgId, DestOrgId, BidingTime) values (?, ?, ?, ?, ?, 10, 20, ?)",
				oid, oid, "TO" + oid, status, operateType, new java.util.Date(System.currentTimeMillis() + 3600000L));
		// Segments take OIDs oid+1 onward. Material rows sit at oid+8 and oid+9, so at most seven
		// segments fit without an OID clash.
		for (int i = 0; i < segs.length; i++)
			update("insert into LRP_TransportSeg_L (OID, SOID, POID, Sequence, SendOrgId, DestOrgId, DispatchOrgId) values (?, ?, ?, ?, ?, ?, 5)",
					oid + 1 + i, oid, oid, i + 1, segs[i].split(">")[0], segs[i].split(">")[1]);
		update("insert into LRP_TransportMaterial_L (OID, SOID, POID, MaterialId, MaterialName, Qty, Unit) values (?, ?, ?, 1, 'A', 5, 'box'), (?, ?, ?, 2, 'B', 7, 'box')",
				oid + 8, oid, oid, oid + 9, oid, oid);
	}

	/** Stores job OID (No TJ+OID) of order TO+orderOid for a segment, with the given material lines "refOID:qty". */
	public static void insertJob(long oid, long orderOid, long segOid, int status, String... lines) throws Throwable {
		// The job links to its order only through the text OrderNo "TO" + orderOid, and to a
		// segment through SegOid.
		update("insert into LRP_TransportJob_H (OID, SOID, No, Status, SegOid, OrderNo) values (?, ?, ?, ?, ?, ?)", oid, oid, "TJ" + oid,
				status, segOid, "TO" + orderOid);
		// In "refOID:qty" the first field fills both RefOID and MaterialId, and the second fills
		// both Qty and Weight. Line OIDs run from oid+1.
		for (int i = 0; i < lines.length; i++)
			update("insert into LRP_TransportJobMat_L (OID, SOID, POID, RefOID, MaterialId, Qty, Weight, Cubage) values (?, ?, ?, ?, ?, ?, ?, 1)",
					oid + 1 + i, oid, oid, lines[i].split(":")[0], lines[i].split(":")[0], lines[i].split(":")[1], lines[i].split(":")[1]);
	}

	@Test
	void confirmCreatesOneJobPerSegmentOnce() throws Throwable {
		// Status 100, operate type 2, three segments forming one chain.
		insertOrder(40010, 100, 2, "0>10", "10>20", "20>1");
		String doc = status("LRP_TransportOrder_H", 40010, 200);
		// Confirming twice still leaves one job per segment, so a repeated confirm adds no jobs.
		assertNull(formula("LRP_TransOrderConfirm", doc));
		assertNull(formula("LRP_TransOrderConfirm", doc));
		// Ordered by segment, the first, middle and last segments get job types 701, 703 and 702.
		assertEquals("701,703,702", query("select group_concat(JobType order by SegOid) t from LRP_TransportJob_H where OrderNo='TO40010'").getString("t"));
		// 3 jobs × 2 material rows = 6 job lines, each with ShipQty equal to Qty.
		assertEquals(6L, query("select count(*) n from LRP_TransportJobMat_L l join LRP_TransportJob_H h on h.OID=l.SOID where h.OrderNo='TO40010' and l.ShipQty=l.Qty").getLong("n"));
	}

	@Test
	void postLoadLocksSegmentsWithStartedJobsAndConfirmRNeedsConfirmedJobs() throws Throwable {
		insertOrder(40020, 200, 2, "0>10", "10>20", "20>1");
		insertJob(40030, 40020, 40021, 200);
		// The second segment's job is at status 710, not the confirmed 200.
		insertJob(40040, 40020, 40022, 710);
		DataTable seg = formulaDocument("LRP_TransOrderPostLoad", "LRP_TransportOrder:40020").get("LRP_TransportSeg_L");
		// Only the segment whose job is at 710 is locked (canedit 0). Segments with confirmed jobs
		// or none stay editable.
		assertEquals("1,0,1", seg.getString(0, "canedit") + "," + seg.getString(1, "canedit") + "," + seg.getString(2, "canedit"));
		// Revoking confirmation is refused while any job of the order is not confirmed.
		Throwable e = assertThrows(CustomUserException.class, () -> serviceOn("LRP_TransportOrder:40020", "LRP_TransOrderConfirmR"));
		assertEquals("存在作业单：TJ40040不是已确认状态，不能撤销确认！", e.getMessage());
		update("update LRP_TransportJob_H set Status=200 where OID=40040");
		assertNull(serviceOn("LRP_TransportOrder:40020", "LRP_TransOrderConfirmR"));
		// Once every job is confirmed, the revoke deletes all of them.
		assertEquals(0L, query("select count(*) n from LRP_TransportJob_H where OrderNo='TO40020'").getLong("n"));
	}

	@Test
	void segChangeReplacesSegmentsAndDropsTheJobsOfRemovedOnes() throws Throwable {
		insertOrder(40050, 200, 2, "0>10", "10>20", "20>1");
		insertJob(40060, 40050, 40052, 200);
		// Jobs exist on the second segment (40052) and the third (40053).
		insertJob(40070, 40050, 40053, 200);
		// The form deletes 40052, adds 10>15 and 15>20 as sequences 2 and 3, and renumbers 40053
		// to 4.
		String doc = "{\"dataObject\":\"LRP_TransportOrder\",\"OID\":40050,\"tables\":{\"LRP_TransportSeg_L\":[{\"OID\":40052,\"_deleted\":true},"
				+ "{\"Sequence\":2,\"SendOrgId\":10,\"DestOrgId\":15},{\"Sequence\":3,\"SendOrgId\":15,\"DestOrgId\":20},{\"OID\":40053,\"Sequence\":4}]}}";
		assertNull(serviceOn(doc, "LRP_TransOrderSegChange", 40050));
		assertEquals("0>10,10>15,15>20,20>1", query("select group_concat(concat(SendOrgId,'>',DestOrgId) order by Sequence) s from LRP_TransportSeg_L where SOID=40050").getString("s"));
		// Only the job of the deleted segment is dropped. The moved segment's job stays.
		assertEquals("40070", query("select group_concat(OID) s from LRP_TransportJob_H where OrderNo='TO40050'").getString("s"));
		// A chain of fewer than 3 segments is refused.
		Throwable e = assertThrows(CustomUserException.class, () -> serviceOn(order("", "0>10", "10>1"), "LRP_TransOrderSegChange", 40050));
		assertEquals("分段调整明细不能小于3段，请确认！", e.getMessage());
		// 10>15 followed by 16>20 breaks the chain after the second segment.
		e = assertThrows(CustomUserException.class, () -> serviceOn(order("", "0>10", "10>15", "16>20", "20>1"), "LRP_TransOrderSegChange", 40050));
		assertEquals("分段明细中第2条明细的到站和下一条明细的发站不一致。", e.getMessage());
		insertOrder(40120, 200, 2, "0>10", "10>20", "20>1");
		insertJob(40130, 40120, 40122, 200);
		// Deleting 40122 and adding an identical 10>20 at sequence 2 is expected to keep the
		// stored segments unchanged.
		assertNull(serviceOn("{\"dataObject\":\"LRP_TransportOrder\",\"OID\":40120,\"tables\":{\"LRP_TransportSeg_L\":[{\"OID\":40122,"
				+ "\"_deleted\":true},{\"Sequence\":2,\"SendOrgId\":10,\"DestOrgId\":20}]}}", "LRP_TransOrderSegChange", 40120));
		assertEquals("40121:0>10,40122:10>20,40123:20>1", query("select group_concat(concat(OID,':',SendOrgId,'>',DestOrgId) order by Sequence) s"
				+ " from LRP_TransportSeg_L where SOID=40120").getString("s"));
		// Because nothing really changed, the job on 40122 survives.
		assertEquals(1L, query("select count(*) n from LRP_TransportJob_H where OID=40130").getLong("n"));
		// Here two segments are replaced by three, so the chain really changes.
		assertNull(serviceOn("{\"dataObject\":\"LRP_TransportOrder\",\"OID\":40120,\"tables\":{\"LRP_TransportSeg_L\":[{\"OID\":40122,\"_deleted\":true},"
				+ "{\"OID\":40123,\"_deleted\":true},{\"Sequence\":2,\"SendOrgId\":10,\"DestOrgId\":15},{\"Sequence\":3,\"SendOrgId\":15,\"DestOrgId\":20},"
				+ "{\"Sequence\":4,\"SendOrgId\":20,\"DestOrgId\":1}]}}", "LRP_TransOrderSegChange", 40120));
		// Sequences come out as 1 to 4 with the new chain 10>15>20>1.
		assertEquals("1:0>10,2:10>15,3:15>20,4:20>1", query("select group_concat(concat(Sequence,':',SendOrgId,'>',DestOrgId) order by Sequence, OID) s"
				+ " from LRP_TransportSeg_L where SOID=40120").getString("s"));
	}

	@Test
	void updateOrderTypeOnSeveralOrders() throws Throwable {
		insertOrder(40080, 100, 0);
		insertOrder(40090, 100, 0);
		// Order OIDs are passed as one '*'-separated string.
		assertEquals(true, service("LRP_UpdateOrderType", "5", "40080*40090"));
		assertEquals(2L, query("select count(*) n from LRP_TransportOrder_H where OID in (40080, 40090) and OrderType='5'").getLong("n"));
	}

	@Test
	void grabOrderFirstCarrierWinsBeforeBidingTime() throws Throwable {
		insertOrder(40100, 100, 0);
		// The first grab returns null and records carrier 77.
		assertNull(service("LRP_GrabOrder", 77, 40100));
		assertEquals(77L, query("select CarrierId from LRP_TransportOrder_H where OID=40100").getLong("CarrierId"));
		// Another carrier then fails. A repeat by the winner is also thrown, but with the success
		// message.
		assertEquals("抢单失败", assertThrows(CustomUserException.class, () -> service("LRP_GrabOrder", 78, 40100)).getMessage());
		assertEquals("抢单成功", assertThrows(CustomUserException.class, () -> service("LRP_GrabOrder", 77, 40100)).getMessage());
		// Once BidingTime has passed, any grab is refused as expired.
		update("update LRP_TransportOrder_H set BidingTime=now() - interval 1 minute where OID=40100");
		assertEquals("订单已过期！", assertThrows(CustomUserException.class, () -> service("LRP_GrabOrder", 78, 40100)).getMessage());
	}

	@Test
	void biddingAddsOrUpdatesTheCarriersLine() throws Throwable {
		insertOrder(40110, 100, 0);
		// Each carrier keeps one bid line: 77's later bid at 1000 replaces its 1200 and remark.
		service("LRP_Bidding", 77, 40110, 1200, "a");
		service("LRP_Bidding", 78, 40110, 1100, "b");
		service("LRP_Bidding", 77, 40110, 1000, "c");
		assertEquals("77:1000.00:c,78:1100.00:b", query("select group_concat(concat(CarrierId,':',BidingPrice,':',Remark) order by CarrierId) s"
				+ " from LRP_TransportOrderBiding_L where SOID=40110").getString("s"));
	}

	@Test
	void jobUnitSumsEachMaterialIntoTheMasterAndDeletesTheOthers() throws Throwable {
		// Three confirmed jobs whose lines overlap on RefOID 1 and 2, plus a job at 710.
		insertJob(40200, 0, 0, 200, "1:5", "2:7");
		insertJob(40210, 0, 0, 200, "1:3", "2:2");
		insertJob(40220, 0, 0, 200, "1:1", "2:4", "3:6");
		insertJob(40230, 0, 0, 710, "1:1");
		// A merge fails if any listed job is not confirmed, here 40230.
		assertEquals("只有状态是已确认的运输作业单才允许进行合并。", assertThrows(CustomUserException.class,
				() -> service("LRP_TransportJobUnit", 40200, "40200,40230")).getMessage());
		// Merging the master with only itself returns null and changes nothing checked later.
		assertNull(service("LRP_TransportJobUnit", 40200, "40200"));
		// The master may appear anywhere in the list. Lines are summed per RefOID: 1 gets 5 + 3 +
		// 1 = 9, 2 gets 7 + 2 + 4 = 13, and 3 keeps 6.
		assertNull(service("LRP_TransportJobUnit", 40200, "40210,40200,40220"));
		assertEquals("1:9.0000:9.0000,2:13.0000:13.0000,3:6.0000:6.0000", query("select group_concat(concat(RefOID,':',Qty,':',Weight)"
				+ " order by RefOID) s from LRP_TransportJobMat_L where SOID=40200").getString("s"));
		// The merged jobs are deleted once their quantities move to the master.
		assertEquals(0L, query("select count(*) n from LRP_TransportJob_H where OID in (40210, 40220)").getLong("n"));
	}

	/** The divide form of a job: its stored lines and the split rows "seNo:detailOID:qty" (weight = qty). */
	static String divideForm(long job, String... splits) throws Throwable {
		// mats mirrors the job's stored lines. rows holds the split lines, each tagged with the
		// run number it belongs to.
		JSONArray mats = new JSONArray(), rows = new JSONArray();
		DataTable lines = query("select OID, SOID, Qty, Weight, Cubage from LRP_TransportJobMat_L where SOID=? order by OID", job);
		// Each stored line is copied with its quantities and Cubage 1, as insertJob stores them.
		for (int i = 0; i < lines.size(); i++)
			mats.put(new JSONObject().put("OID", lines.getLong(i, "OID")).put("SOID", job).put("Qty", lines.getNumeric(i, "Qty"))
					.put("Weight", lines.getNumeric(i, "Weight")).put("Cubage", 1));
		// Each split fills both DetailOID and RefOID with the stored line's OID, and both Qty and
		// Weight with the quantity.
		for (String split : splits) {
			String[] v = split.split(":");
			rows.put(new JSONObject().put("SeNo", v[0]).put("DetailOID", v[1]).put("RefOID", v[1]).put("Qty", v[2]).put("Weight", v[2]));
		}
		return new JSONObject().put("dataObject", "LRP_TransportJobDivide").put("tables",
				new JSONObject().put("LRP_TransportJobMat", mats).put("LRP_TransportJobMat_L2", rows)).toString();
	}

	@Test
	void jobDivideKeepsTheFirstRunOnTheOriginalAndMakesJobsOfTheOthers() throws Throwable {
		insertJob(40300, 40300, 0, 200, "1:8", "2:4", "3:2");
		// Run 1 takes 6 of 40301 and 4 of 40302. Run 2 takes 2 of 40301 and 2 of 40303.
		assertNull(serviceOn(divideForm(40300, "1:40301:6", "1:40302:4", "2:40301:2", "2:40303:2"), "LRP_TransportJobDivide", "0,0,0"));
		// The original keeps exactly run 1's lines and amounts. 40303, absent from run 1, leaves
		// it.
		assertEquals("40301:6.0000,40302:4.0000", query("select group_concat(concat(OID,':',Qty) order by OID) s from LRP_TransportJobMat_L"
				+ " where SOID=40300").getString("s"));
		// Run 2's lines end up on another job of the same order.
		assertEquals("40301:2.0000,40303:2.0000", query("select group_concat(concat(l.RefOID,':',l.Qty) order by l.RefOID) s from"
				+ " LRP_TransportJobMat_L l join LRP_TransportJob_H h on h.OID=l.SOID where h.OrderNo='TO40300' and h.OID<>40300").getString("s"));
		insertJob(40310, 40310, 0, 200, "1:8", "2:4");
		// A single run keeps only its line: 40311 drops to 5 with ShipQty 5, and 40312 is gone.
		assertNull(serviceOn(divideForm(40310, "1:40311:5"), "LRP_TransportJobDivide", "0,0"));
		assertEquals("40311:5.0000:5.0000", query("select group_concat(concat(OID,':',Qty,':',ShipQty)) s from LRP_TransportJobMat_L"
				+ " where SOID=40310").getString("s"));
		// Runs 1 and 2 both take from 40311, with "3" as the third argument.
		serviceOn(divideForm(40310, "1:40311:3", "2:40311:2"), "LRP_TransportJobDivide", "3");
		// The original line now holds run 1's 3, and its weight follows.
		assertEquals("40311:3.0000:3.0000", query("select concat(OID,':',Qty,':',Weight) s from LRP_TransportJobMat_L where SOID=40310").getString("s"));
		// The order then has three jobs in all.
		assertEquals(3L, query("select count(*) n from LRP_TransportJob_H where OrderNo='TO40310'").getLong("n"));
	}

	@Test
	void nearbyVehiclesGivesLastPositionsAndPlates() throws Throwable {
		update("insert into LRP_Truck (OID, SOID, LicenseNo) values (40400, 40400, '沪A123')");
		// One track point for the truck, with coordinates and a plate to read back.
		update("insert into LRP_VehicleTrack (OID, SOID, TruckId, Latitude, Longitude, RecordTime) values (40401, 40401, 40400, 31.2, 121.5, now())");
		// Each field is a string of labelled values, each closed by 'Z'.
		JSONObject json = (JSONObject) service("LRP_FindNearbyVehicles");
		assertEquals("lat=31.200000Z", json.getString("latitude"));
		assertEquals("long=121.500000Z", json.getString("longitude"));
		assertEquals("licenseNo=沪A123Z", json.getString("licenseNo"));
	}

	@Test
	void polygonsAreSavedListedAndDeleted() throws Throwable {
		// Points are "x,y" pairs separated by ';'. The last argument is the region.
		assertEquals(true, service("LRP_SavePolygonPoints", "1,1;2,2;3,1", "A"));
		assertEquals(true, service("LRP_SavePolygonPoints", "5,5;6,6;7,5;6,4", "B"));
		// Two points are rejected as not a polygon.
		assertEquals("不是多边形，请确认！", assertThrows(CustomUserException.class, () -> service("LRP_SavePolygonPoints", "1,1;2,2", "C")).getMessage());
		// The listing starts with "PI=" and separates stored polygons with 'Z'.
		assertEquals("PI=1,1;2,2;3,1Z5,5;6,6;7,5;6,4", service("LRP_GetPolygonPointsInfo"));
		// Deleting by the OID found for region A leaves only B.
		assertNull(service("LRP_DeletePolygon", query("select OID from LRP_Polygon_H where Region='A'").getLong("OID")));
		assertEquals("PI=5,5;6,6;7,5;6,4", service("LRP_GetPolygonPointsInfo"));
	}

	@Test
	void routeConditionFiltersJobsByTheRoutesNodes() throws Throwable {
		// Sequence 1 is warehouse centre 1, sequence 2 is city 31 and sequence 3 is district 32.
		update("insert into LRP_Route_L (OID, SOID, POID, Sequence, NodeType, NodeId, PickOrSend) values (40501, 40500, 40500, 2, 'LRP_City', 31, 1),"
				+ " (40502, 40500, 40500, 1, 'LRP_WarehouseCenter', 1, 0), (40503, 40500, 40500, 3, 'LRP_District', 32, 0)");
		// 40510 is sent from org 1, 40511 is received in city 31, and 40512 is sent from org 2 and
		// received in city 32.
		update("insert into LRP_TransportJob_H (OID, SOID, SendOrg, RecvCityId) values (40510, 40510, 1, 0), (40511, 40511, 2, 31), (40512, 40512, 2, 32)");
		// The builder runs inside the host with the route passed as a parameter. It returns a
		// filter string and its parameters.
		JSONObject condition = host().run(context -> Start.condition(host(), context, "TransportJobView_RouteConditionBuilder",
				java.util.List.of("RouteId=item:40500")));
		// One placeholder per node: the warehouse centre matches SendOrg, the city RecvCityId and
		// the district SendDistrictId.
		assertEquals("(SendOrg=? or RecvCityId=? or SendDistrictId=?)", condition.getString("filter"));
		// 40512 matches none of the three (its district column is unset), so only 40510 and 40511
		// pass.
		assertEquals("40510,40511", query("select group_concat(OID order by OID) s from LRP_TransportJob_H where OID between 40510 and 40512 and "
				+ condition.getString("filter"), condition.getJSONArray("paras").toList().toArray()).getString("s"));
	}

	@Test
	void preSaveChecksTheSegmentChainAgainstTheHeader() throws Throwable {
		String head = "\"Status\":100,\"OperateType\":2,\"SendOrgId\":10,\"DestOrgId\":20";
		// The chain ends at header destination 20 through 15>20, so saving passes.
		assertNull(formula("LRP_TransOrderPreSave", order(head, "0>10", "10>15", "15>20", "20>1")));
		// The last two segments meet at 25, not at the header's 20.
		Throwable e = assertThrows(CustomUserException.class,
				() -> formula("LRP_TransOrderPreSave", order(head, "0>10", "10>15", "15>25", "25>1")));
		assertEquals("分段明细中最后一条明细的发站和倒数第二条明细的到站必须和单头的到站字段值一致。", e.getMessage());
		// Operate type 1 allows only one segment from sender to receiver, so two are refused.
		e = assertThrows(CustomUserException.class, () -> formula("LRP_TransOrderPreSave",
				order("\"Status\":100,\"OperateType\":1", "0>10", "10>1")));
		assertEquals("运作类型为直发时，分段明细只能是发货地到收货地，请确认！", e.getMessage());
	}
}

/*
 * Tests the handheld-app services of mid/wmsapp, mostly through serviceOn. serviceOn runs a
 * service on an entry document given as JSON tables; the test then reads back the WMTx heads and
 * lines the service wrote. The private tx(columns, where) fills the TX join for reading, while the
 * inherited tx(oid, type, notice, lines…) inserts a transaction. PICK is a two-line pick document,
 * and error returns the message of an expected CustomUserException. The master data comes from
 * base() and the rows persist, so each test keeps to its own OID range.
 */
package com.vellelia.lrp_v3.mid.wmsapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.wms.WarehouseTest;
import com.vellelia.yigo.struct.datatable.DataTable;

import org.junit.jupiter.api.Test;

/** The services of the warehouse handheld app (mid/wmsapp), on the app's entry documents. */
class WarehouseAppTest extends WarehouseTest {
	/**
	 * Lines are ordered by OID, so expected strings list lines in the order the service created
	 * them.
	 */
	private static final String TX = "select %s from LRP_WMTx_H h join LRP_WMTx_L l on l.SOID=h.OID where %s order by l.OID";
	/**
	 * Only the first line's OID and PickQty are filled in; the second line, of M2, always picks 0.
	 */
	private static final String PICK = "{'dataObject':'LRP_AppPick','tables':{'LRP_WMTx_PTX':[{'OID':%d,'MaterialId':90002,'PickQty':%d},"
			+ "{'OID':%d,'MaterialId':90003,'PickQty':0}]}}";

	/**
	 * With two String arguments this overload is chosen over the inherited varargs tx that inserts
	 * rows.
	 */
	private static String tx(String columns, String where) throws Throwable {
		return rows(String.format(TX, columns, where));
	}

	/**
	 * Runs serviceOn and returns the message of the CustomUserException it must throw; any other
	 * outcome fails the test.
	 */
	private static String error(String doc, String service, Object... args) {
		return assertThrows(CustomUserException.class, () -> serviceOn(doc, service, args)).getMessage();
	}

	@Test
	void takeStockLinesInLocationCodeOrder() throws Throwable {
		base();
		update("insert into LRP_TakeStock_L (OID, SOID, POID, MaterialId, LocationId) values (90801, 90800, 90800, 90002, 90008), (90802, 90800, 90800, 90003, 90007)");
		// 90802 lies at L-RA and 90801 at L-ST, so ordering by location code puts 90802 first.
		assertEquals("90802 90801", text((DataTable) service("LRP_TakeStockOderByLocation", 90800), "OID"));
	}

	@Test
	void appShipFinishesTheShipment() throws Throwable {
		tx(90810, "211", "", "90811:90002:1", "90812:90002:2");
		// Keeper 5 is stored on the head. The head goes to 900 with a finish time, and every line
		// goes to status 90.
		assertEquals(true, service("LRP_AppShip", 90810, 5));
		assertEquals("900:5:90 900:5:90", tx("h.Status, h.WarehouseKeeperId, l.Status LS", "h.OID=90810 and h.FinishDateTime is not null"));
	}

	@Test
	void savePickKeepsPickedQuantitiesAndDropsZeroLines() throws Throwable {
		tx(90820, "201", "", "90821:90002:2", "90822:90003:5");
		update("update LRP_WMTx_L set MaterialUnit='BOX' where OID=90821");
		// PickQty 0 on every line is refused before anything is saved.
		assertEquals("所有明细的拣货数量都是0，无法完成拣货", error(String.format(PICK, 90821, 0, 90822), "LRP_SavePick", 90820));
		assertEquals(true, serviceOn(String.format(PICK, 90821, 1, 90822), "LRP_SavePick", 90820));
		// Only the picked line remains. One BOX of M1 gives Qty 1 and BasicQty 10, and the M2 line
		// with PickQty 0 is dropped.
		assertEquals("900:90821:1:10:90", tx("h.Status, l.OID, l.Qty, l.BasicQty, l.Status LS", "h.OID=90820"));
	}

	@Test
	void keeperChangesPasswordWithTheOldOne() throws Throwable {
		update("insert into LRP_WarehouseKeeper (OID, SOID, Code, Password) values (90830, 90830, 'K1', 'c00dbbc9dadfbe1e232e93a729dd4752fade0abf')");
		// Makes 90830 the current user, so the service checks and updates this keeper's row.
		host().getEnv().setGuestUserID(90830);
		// A wrong old password is refused even though the two new entries agree.
		assertEquals("输入的旧密码错误", assertThrows(CustomUserException.class,
				() -> service("LRP_WarehouseKeeperModifyPassWord", "bad", "new", "new")).getMessage());
		// Mismatched new entries are refused after the old password has been accepted.
		assertEquals("两次输入的密码不一致", assertThrows(CustomUserException.class,
				() -> service("LRP_WarehouseKeeperModifyPassWord", "old", "new", "neu")).getMessage());
		assertEquals(true, service("LRP_WarehouseKeeperModifyPassWord", "old", "new", "new"));
		// The stored value changes to this exact string, not to the plain new password.
		assertEquals("c2afe42a961d100aab7efe9cf6703fbcee01c1ab", rows("select Password from LRP_WarehouseKeeper where OID=90830"));
	}

	@Test
	void putawayPreviewOfReceiptAndOfStock() throws Throwable {
		tx(90840, "101", "", "90841:90002:3", "90842:90003:5");
		update("update LRP_WMTx_L set DestBatchNo='B840' where SOID=90840");
		DataTable preview = (DataTable) serviceOn("{'dataObject':'LRP_AppPutaway'}", "LRP_PutawayMap", 90840, "101");
		// Sorting by LineOID makes the comparison independent of the order in which the preview
		// rows come back.
		preview.setSort("LineOID", true);
		preview.sort();
		assertEquals("90841:B840:3 90842:B840:5", text(preview, "LineOID", "DestBatchNo", "Qty"));
		quant(90843, 90003, "B843", 90007, 90004, 5, 90844);
		// The preview from stock takes material, batch and onhand quantity from quant 90843, in
		// PCS, with LineOID taken from the quant's RefLineOID 90844.
		assertEquals("90003:B843:5:PCS:90844", text((DataTable) serviceOn("{'dataObject':'LRP_AppPutaway'}", "LRP_PutawayByStock", 90843),
				"MaterialId", "DestBatchNo", "Qty", "MaterialUnit", "LineOID"));
	}

	@Test
	void tx309LinesFromAShippingQuant() throws Throwable {
		quant(90850, 90002, "B850", 90010, 90006, 8, 90851);
		update("update LRP_Quant set ExpectOutQty=3 where OID=90850");
		// The quantity is OnhandQty minus ExpectOutQty, 8 − 3 = 5. The quant's location and
		// RefLineOID become the source, under the map key ShippingQuant-Tx309.
		assertEquals("90002:5:PCS:B850:90010:90851:ShippingQuant-Tx309", text((DataTable) service("LRP_Tx309ByShippingQuant", 90850),
				"MaterialId", "Qty", "MaterialUnit", "SrcBatchNo", "SrcLocationId", "SrcRefLineOID", "MapKey"));
	}

	@Test
	void appShipByLocationMakesAFinished213() throws Throwable {
		update("insert into LRP_OutboundNotice_H (OID, SOID, No, OwnerId, WarehouseCenterId) values (90860, 90860, 'OUT860', 90001, 1)");
		quant(90861, 90002, "B861", 90010, 90006, 9, 0);
		// The pick document's first line OID equals quant 90861, which has 9 on hand at L-SH; 4
		// are picked from it, and the M2 line picks 0.
		assertEquals(true, serviceOn(String.format(PICK, 90861, 4, 90862), "LRP_AppShipByLocation", "OUT860", 6));
		// A single finished type-213 line results, keyed to OUT860 by RefNo, with owner 90001,
		// keeper 6 and batch B861. The M2 line with 0 is not written.
		assertEquals("900:213:90001:6:90002:4:PCS:B861:90010:90", tx("h.Status, h.TxTypeId, h.OwnerId, h.WarehouseKeeperId, l.MaterialId, l.Qty,"
				+ " l.MaterialUnit, l.SrcBatchNo, l.SrcLocationId, l.Status LS", "h.RefNo='OUT860'"));
	}

	@Test
	void shipByPickMakesAFinished211() throws Throwable {
		tx(90880, "201", "N880", "90881:90002:2", "90882:90003:5");
		update("update LRP_WMTx_L set MaterialUnit='BOX' where OID=90881");
		assertEquals(true, serviceOn(String.format(PICK, 90881, 1, 90882), "LRP_ShipByPick", 90880, 6));
		assertEquals("900:211:6:90881:1:10:90010:90", tx("h.Status, h.TxTypeCode, h.WarehouseKeeperId, l.SrcOID, l.Qty, l.BasicQty,"
				+ " l.SrcLocationId, l.Status LS", "h.NoticeNo='N880' and h.TxTypeCode='211'"));
		tx(90883, "301", "");
		// A type-301 transaction is refused as the source for a shipment, and the message names
		// the type.
		assertEquals("拣货单的类型301不能下推", error(String.format(PICK, 90881, 1, 90882), "LRP_ShipByPick", 90883, 6));
	}

	@Test
	void receiveWithoutNotice() throws Throwable {
		quant(90890, 90002, "B890", 90008, 90005, 1, 0);
		quant(90891, 90002, "B891", 90008, 90005, 1, 0);
		// The arguments are owner code OW1, owner number OWN890, centre 1 and keeper 6.
		assertEquals(true, serviceOn("{'dataObject':'LRP_AppReceive','tables':{'LRP_WMTx_TXL':[{'MaterialId':90002,'Qty':7,'MaterialUnit':'PCS',"
				+ "'DestBatchNo':'N890'}]}}", "LRP_NoInformReceive", "OW1", "OWN890", 1, 6));
		// The owner code resolves to 90001. The result is a finished type-102 line with 7 PCS as
		// entered, batch N890.
		assertEquals("900:102:90001:6:90002:7:7:N890:90", tx("h.Status, h.TxTypeId, h.OwnerId, h.WarehouseKeeperId, l.MaterialId, l.Qty, l.BasicQty,"
				+ " l.DestBatchNo, l.Status LS", "h.OwnerNo='OWN890'"));
	}

	@Test
	void receiveByNoticeMakesAFinished101() throws Throwable {
		base();
		update("insert into LRP_InboundNotice_H (OID, SOID, No, OwnerId) values (90900, 90900, 'IN900', 90001)");
		update("insert into LRP_InboundNotic_L (OID, SOID, POID, MaterialId, Qty, BasicQty, MaterialUnit) values (90901, 90900, 90900, 90002, 3, 30, 'BOX'),"
				+ " (90902, 90900, 90900, 90003, 5, 5, 'PCS')");
		String doc = "{'dataObject':'LRP_AppReceive','tables':{'LRP_WMTx_TXL':[{'MaterialId':90002,'Qty':2,'DestBatchNo':'R1','DestStoreareaId':90005},"
				+ "{'MaterialId':90003,'Qty':4,'DestBatchNo':'R2','DestStoreareaId':90005}]}}";
		// Type code "x" is refused with a message naming it; "a" is accepted below.
		assertEquals("通知单的类型x不能下推", error(doc, "LRP_ReceiveByNotice", 90900, 6, "x"));
		assertEquals(true, serviceOn(doc, "LRP_ReceiveByNotice", 90900, 6, "a"));
		// Quantities take the notice line's unit: 2 of M1, whose notice line is 3 BOX = 30, gives
		// BasicQty 20, and 4 of M2 gives 4. Storage area 90005 resolves to location 90008 and
		// storeroom 90009.
		assertEquals("900:101:90901:2:20:R1:90008:90009:90 900:101:90902:4:4:R2:90008:90009:90", tx("h.Status, h.TxTypeCode, l.SrcRefLineOID,"
				+ " l.Qty, l.BasicQty, l.DestBatchNo, l.DestLocationId, l.DestStoreroomId, l.Status LS", "h.NoticeNo='IN900'"));
	}

	@Test
	void putawayByReceiveKeepsTheSubmittedLines() throws Throwable {
		tx(90910, "101", "N910", "90911:90002:3", "90912:90003:5");
		assertEquals(true, serviceOn("{'dataObject':'LRP_AppPutaway','tables':{'LRP_WMTx_LTX':[{'LineOID':90911,'MaterialId':90002,'Qty':2,"
				+ "'DestBatchNo':'P1','LocationCode':'L-ST'}]}}", "LRP_PutawayByReceive", 90910, 6, "101"));
		assertEquals("900:111:90911:2:P1:90010:90008:Tx101-Tx111:90", tx("h.Status, h.TxTypeCode, l.SrcOID, l.Qty, l.DestBatchNo, l.SrcLocationId,"
				+ " l.DestLocationId, l.MapKey, l.Status LS", "h.NoticeNo='N910' and h.TxTypeCode='111'"));
	}

	@Test
	void copyAndInsertRowAppliesTheEditedLines() throws Throwable {
		tx(90920, "301", "", "90921:90002:5", "90922:90003:2");
		update("update LRP_WMTx_L set DestLocationName='L-ST' where SOID=90920");
		String doc = "{'dataObject':'LRP_WMTx','OID':90920,'tables':{'LRP_WMTx_L':[{'OID':90921,'Qty':3,'MaterialUnit':'BOX'},{'OID':90922,'_deleted':true},"
				+ "{'MaterialId':90003,'Qty':1,'MaterialUnit':'BOX','DestLocationName':'%s','DestLocationId':90008}]}}";
		// L-RA lies in a receiving area, so the edited row is refused with a message naming its
		// row.
		assertEquals("第2行储位代码不在存储区!", error(String.format(doc, "L-RA"), "LRP_CopyAndInsertRow", 90920));
		assertEquals(true, serviceOn(String.format(doc, "L-ST"), "LRP_CopyAndInsertRow", 90920));
		// 90921 becomes 3 BOX, that is 30, and 90922 is deleted. The new row of 1 BOX of M2 gets
		// BasicQty 12, and the head finishes at 900.
		assertEquals("900:90002:3:30:90 900:90003:1:12:90", tx("h.Status, l.MaterialId, l.Qty, l.BasicQty, l.Status LS", "h.OID=90920"));
	}

	@Test
	void inspectCopyAndInsertRowAppliesTheEditedLines() throws Throwable {
		tx(90930, "112", "", "90931:90002:4", "90932:90003:2");
		// SrcOID points each line at itself, so rows added with SrcOID 90931 can copy that line's
		// batch.
		update("update LRP_WMTx_L set SrcOID=OID, SrcBatchNo='B930' where SOID=90930");
		update("insert into LRP_MaterialStatus (OID, SOID, Code) values (90933, 90933, 'NG930')");
		// An unknown material status code is refused with the code in the message.
		assertEquals("物料状态代码不存在：XX930", error("{'dataObject':'LRP_WMTx','OID':90930,'tables':{'LRP_WMTx_L':[{'OID':90931,'Qty':3,"
				+ "'DestMaterialStatusCode':'XX930'},{'OID':90932,'_deleted':true}]}}", "LRP_InspectCopyAndInsertRow", 90930));
		assertEquals(true, serviceOn("{'dataObject':'LRP_WMTx','OID':90930,'tables':{'LRP_WMTx_L':[{'OID':90931,'Qty':3,'DestMaterialStatusCode':'NG930'},"
				+ "{'OID':90932,'_deleted':true},{'SrcOID':90931,'SOID':90930,'MaterialId':90002,'MaterialUnit':'BOX','Qty':1,'DestMaterialStatusCode':'NG930'}]}}",
				"LRP_InspectCopyAndInsertRow", 90930));
		assertEquals("900:3:3:B930:90933:90 900:1:10:B930:90933:90", tx("h.Status, l.Qty, l.BasicQty, l.SrcBatchNo, l.DestMaterialStatusId, l.Status LS",
				"h.OID=90930"));
	}

	@Test
	void addMoveFinishMovesScannedStockToTheScannedLocation() throws Throwable {
		base();
		// Returns null. The scanned stock's full OnhandQty 15 moves to the location whose code is
		// passed, L-SH.
		assertNull(serviceOn("{'dataObject':'LRP_AppMove','tables':{'Tx301_2Add':[{'OwnerId':90001,'WarehouseCenterId':1,'MaterialId':90002,"
				+ "'BatchNo':'B950','OnhandQty':15,'LocationId':90008,'RefLineOID':90951}]}}", "LRP_AddMoveFinish", "L-SH", 90950));
		// The source area 90005 is looked up from location 90008, the destination area 90006 from
		// L-SH, and SrcRefLineOID comes from RefLineOID.
		assertEquals("900:301:15:B950:90008:90005:90010:90006:90951:90", tx("h.Status, h.TxTypeId, l.Qty, l.SrcBatchNo, l.SrcLocationId, l.SrcStoreareaId,"
				+ " l.DestLocationId, l.DestStoreareaId, l.SrcRefLineOID, l.Status LS", "h.WarehouseKeeperId=90950"));
	}

	@Test
	void kittingOutputIsPutAwayAsAFinished114() throws Throwable {
		update("insert into LRP_KittingNotice_H (OID, SOID, No, OwnerNo) values (90960, 90960, 'KN960', 'OWK')");
		quant(90961, 90002, "B961", 90007, 90004, 10, 90962);
		String doc = "{'dataObject':'LRP_AppPutaway','tables':{'LRP_WMTx_LTX':[{'NoticeOID':90960,'NoticeDtlOID':90962,'Qty':6,'LocCode':'%s'}]}}";
		// The put-away location must lie in a storage area, so L-RA is refused for row 1.
		assertEquals("第1行储位代码不在存储区!", error(String.format(doc, "L-RA"), "LRP_PutwayByKittingSave", 90963));
		assertEquals(true, serviceOn(String.format(doc, "L-ST"), "LRP_PutwayByKittingSave", 90963));
		// Notice number and owner number come from the kitting notice. The batch and source
		// location come from quant 90961, found through its RefLineOID, which equals NoticeDtlOID
		// 90962.
		assertEquals("900:114:KN960:OWK:6:B961:90007:90008:90962:90", tx("h.Status, h.TxTypeId, h.NoticeNo, h.OwnerNo, l.Qty, l.SrcBatchNo,"
				+ " l.SrcLocationId, l.DestLocationId, l.SrcRefLineOID, l.Status LS", "h.WarehouseKeeperId=90963"));
	}

	@Test
	void stockAttributesGoFromNoticeAndQuantToTheTransactionLines() throws Throwable {
		String attrs = "l.SrcMaterialStatusId, l.SrcManufDate, l.SrcProjectId, l.SrcStrUserDef1, l.SrcHandingUnitNo";
		update("insert into LRP_KittingNotice_H (OID, SOID, No) values (90980, 90980, 'KN980')");
		quant(90981, 90002, "B981", 90007, 90004, 9, 90982);
		update("update LRP_Quant set MaterialStatusId=90983, ManufDate='2026-03-01', ProjectId=90984, StrUserDef1='U981',"
				+ " HandingUnitNo='HU981' where OID=90981");
		// The quant's ManufDate comes back as a timestamp string, so the expected values carry
		// 00:00:00.0.
		String quantAttrs = "90983:2026-03-01 00:00:00.0:90984:U981:HU981";
		// The Tx309 line copies status, project, user field and handling unit from the quant.
		assertEquals("90983:90984:U981:HU981", text((DataTable) service("LRP_Tx309ByShippingQuant", 90981), "SrcMaterialStatusId", "SrcProjectId",
				"SrcStrUserDef1", "SrcHandingUnitNo"));
		assertEquals(true, serviceOn("{'dataObject':'LRP_AppPutaway','tables':{'LRP_WMTx_LTX':[{'NoticeOID':90980,'NoticeDtlOID':90982,'Qty':6,"
				+ "'LocCode':'L-ST'}]}}", "LRP_PutwayByKittingSave", 90985));
		assertEquals(true, serviceOn("{'dataObject':'LRP_AppPutaway','tables':{'LRP_WMTx_LTX':[{'LineOID':90982,'MaterialId':90002,'Qty':3,"
				+ "'LocationCode':'L-ST'}]}}", "LRP_PutawayFinish", 90981, 90986, 1, 90001));
		// Both the kitting put-away and the put-away finish copy all five attributes from quant
		// 90981.
		assertEquals(quantAttrs + " " + quantAttrs, tx(attrs, "h.WarehouseKeeperId in (90985, 90986)"));
		update("insert into LRP_InboundNotice_H (OID, SOID, No, OwnerId) values (90987, 90987, 'IN987', 90001)");
		update("insert into LRP_InboundNotic_L (OID, SOID, POID, MaterialId, Qty, BasicQty, MaterialUnit, MaterialStatusId, ManufDate, ProjectId,"
				+ " StrUserDef1) values (90988, 90987, 90987, 90002, 2, 2, 'PCS', 90983, '2026-03-01', 90984, 'U981')");
		assertEquals(true, serviceOn("{'dataObject':'LRP_AppReceive','tables':{'LRP_WMTx_TXL':[{'MaterialId':90002,'Qty':2,'DestStoreareaId':90004}]}}",
				"LRP_ReceiveByNotice", 90987, 6, "a"));
		// The receipt's OID is assigned by the service, so it is looked up through its notice
		// number before mapping.
		Object receipt = query("select OID from LRP_WMTx_H where NoticeNo='IN987'").getObject(0, 0);
		assertEquals("", service("LRP_BatchMap", "Tx101-Tx111", "LRP_WMTx", "" + receipt));
		// On the put-away line mapped from the receipt, status, date, project and user field come
		// from the notice line; the handling unit is null because the notice line has none.
		assertEquals("90983:2026-03-01 00:00:00.0:90984:U981:null", tx(attrs, "h.NoticeNo='IN987' and h.TxTypeCode='111'"));
	}

	@Test
	void putawayFinishFinishesEveryLineOfTheTransaction() throws Throwable {
		quant(90970, 90003, "B970", 90007, 90004, 5, 90971);
		// Arguments after the service name: quant 90970, keeper 90973, centre 1, owner 90001.
		assertEquals(true, serviceOn("{'dataObject':'LRP_AppPutaway','tables':{'LRP_WMTx_LTX':[{'LineOID':90971,'MaterialId':90003,'Qty':3,'DestBatchNo':"
				+ "'P970','LocationCode':'L-ST'},{'LineOID':90972,'MaterialId':90003,'Qty':2,'LocationCode':'L-ST'}]}}", "LRP_PutawayFinish", 90970, 90973, 1, 90001));
		// Only the row whose LineOID equals the quant's RefLineOID, 90971, appears; the 90972 row
		// gives no line. The source is the quant's location 90007, under type 113.
		assertEquals("900:113:3:P970:90007:90008:90971:90", tx("h.Status, h.TxTypeId, l.Qty, l.DestBatchNo, l.SrcLocationId, l.DestLocationId,"
				+ " l.SrcRefLineOID, l.Status LS", "h.WarehouseKeeperId=90973"));
	}

	@Test
	void receiveWithoutNoticeTakesNoAttributesFromStockOfOtherMaterials() throws Throwable {
		quant(90892, 90002, "B892", 90008, 90005, 1, 90893);
		quant(90894, 90002, "B894", 90008, 90005, 1, 90893);
		update("insert into LRP_Material (OID, SOID, Code, BasicUnit) values (90895, 90895, 'M895', 'PCS')");
		assertEquals(true, serviceOn("{'dataObject':'LRP_AppReceive','tables':{'LRP_WMTx_TXL':[{'MaterialId':90895,'Qty':4,'MaterialUnit':'PCS'}]}}",
				"LRP_NoInformReceive", "OW1", "OWN895", 1, 6));
		// Stock of M1 exists, but the new material has none, so destination location, area and
		// reference line stay null rather than being taken from M1's quants.
		assertEquals("90895:4:null:null:null", tx("l.MaterialId, l.Qty, l.DestLocationId, l.DestStoreareaId, l.DestRefLineOID", "h.OwnerNo='OWN895'"));
	}

	@Test
	void putawayByReceiveKeepsANewLineSubmittedBeforeItsSourceLine() throws Throwable {
		tx(90915, "101", "N915", "90916:90002:3");
		assertEquals(true, serviceOn("{'dataObject':'LRP_AppPutaway','tables':{'LRP_WMTx_LTX':[{'LineOID':0,'MaterialId':90002,'Qty':1,"
				+ "'DestBatchNo':'P0','LocationCode':'L-RA'},{'LineOID':90916,'MaterialId':90002,'Qty':2,'DestBatchNo':'P1','LocationCode':'L-ST'}]}}",
				"LRP_PutawayByReceive", 90915, 6, "101"));
		assertEquals("90916:2:P1:90008 90916:1:P0:90007", tx("l.SrcOID, l.Qty, l.DestBatchNo, l.DestLocationId", "h.NoticeNo='N915' and h.TxTypeCode='111'"));
	}

	@Test
	void putawayFinishKeepsANewLineSubmittedBeforeTheQuantLine() throws Throwable {
		quant(90975, 90003, "B975", 90007, 90004, 5, 90976);
		assertEquals(true, serviceOn("{'dataObject':'LRP_AppPutaway','tables':{'LRP_WMTx_LTX':[{'LineOID':0,'MaterialId':90003,'Qty':2,'DestBatchNo':'P0',"
				+ "'LocationCode':'L-SH'},{'LineOID':90976,'MaterialId':90003,'Qty':3,'DestBatchNo':'P975','LocationCode':'L-ST'}]}}", "LRP_PutawayFinish", 90975, 90977, 1, 90001));
		// The LineOID 0 row is kept as a second line and takes SrcRefLineOID 90976 from the quant.
		assertEquals("3:P975:90008:90976 2:P0:90010:90976", tx("l.Qty, l.DestBatchNo, l.DestLocationId, l.SrcRefLineOID", "h.WarehouseKeeperId=90977"));
	}

	@Test
	void kittingPutawayOfANoticeLineWithoutStockIsRefused() throws Throwable {
		update("insert into LRP_KittingNotice_H (OID, SOID, No, OwnerNo) values (90965, 90965, 'KN965', 'OWK')");
		// No quant has RefLineOID 90966, so row 1 is refused as not in stock.
		assertEquals("第1行在库存中不存在！", error("{'dataObject':'LRP_AppPutaway','tables':{'LRP_WMTx_LTX':[{'NoticeOID':90965,'NoticeDtlOID':90966,'Qty':6,"
				+ "'LocCode':'L-ST'}]}}", "LRP_PutwayByKittingSave", 90967));
	}

	@Test
	void addMoveFinishSavesEachOwnersMoveOnce() throws Throwable {
		base();
		update("insert into LRP_Owner (OID, SOID, Code) values (90955, 90955, 'OW2')");
		assertNull(serviceOn("{'dataObject':'LRP_AppMove','tables':{'Tx301_2Add':[{'OwnerId':90001,'WarehouseCenterId':1,'MaterialId':90002,"
				+ "'BatchNo':'B956','OnhandQty':4,'LocationId':90008,'RefLineOID':90956},{'OwnerId':90955,'WarehouseCenterId':1,'MaterialId':90003,"
				+ "'BatchNo':'B957','OnhandQty':5,'LocationId':90008,'RefLineOID':90957}]}}", "LRP_AddMoveFinish", "L-SH", 90958));
		// Each owner gets its own head with its own line, and both heads show VERID 2.
		assertEquals("90001:2:900:4:90 90955:2:900:5:90", tx("h.OwnerId, h.VERID, h.Status, l.Qty, l.Status LS", "h.WarehouseKeeperId=90958"));
	}
}

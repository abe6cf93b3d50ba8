/*
 * Tests the shipper app's services against the host and the map web API it starts; place names,
 * addresses and coordinates in the expectations come from that API. BeforeAll seeds two dispatch
 * orgs, their cities and operator 60020 once for all tests. Tests that act as a user set the guest
 * user to 60020, and AfterEach resets it so it cannot leak into the next test. The helpers row,
 * fees and children flatten results into pipe-joined strings for single comparisons.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellelia.lrp_v3.HostTest;
import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.yigo.mid.para.SysPara;
import com.vellelia.yigo.mid.rsa.RSAClientUtil;
import com.vellelia.yigo.mid.rsa.RSAMidUtil;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The shipper app's jobs (mid/tmsuserapp) against the map web API stand-in the host starts. */
class ShipperAppJobsTest extends HostTest {

	@BeforeAll
	static void dispatchOrgs() throws Throwable {
		// D6A (60001) serves cities 3101 and 1101, and D6B (60002) serves only 1101. The orgs'
		// default warehouse centers are 1 and 2.
		update("insert into LRP_DispatchOrg (OID, SOID, Code, Name, DefaultWarehouseCenterId) values (60001, 60001, 'D6A', '华东调度', 1),"
				+ " (60002, 60002, 'D6B', '华北调度', 2)");
		update("insert into LRP_DispatchOrg_City (OID, SOID, POID, CityId) values (60003, 60001, 60001, 3101),"
				+ " (60004, 60001, 60001, 1101), (60005, 60002, 60002, 1101)");
		// Operator 60020 belongs to owner 60021, defaults to org 60002 and has invite code inv6aa,
		// which later tests rely on.
		update("insert into USER_Operator (OID, SOID, Code, InviteCode, OwnerId, DefaultDispatchOrgId) values (60020, 60020, 'u6',"
				+ " 'inv6aa', 60021, 60002)");
	}

	@AfterEach
	void logOut() throws Throwable {
		host().getEnv().setGuestUserID(0);
	}

	@Test
	void regionOfGpsPoint() throws Throwable {
		// Longitude comes first here, while LRP_GetNameByGPS below takes latitude first.
		assertEquals(310101L, service("LRP_GetRegion", 121.48, 31.23));
	}

	@Test
	void nameOfNearestPlace() throws Throwable {
		assertEquals("浦东物流园", service("LRP_GetNameByGPS", 31.2, 121.62));
	}

	@Test
	void coordinatesOfAddress() throws Throwable {
		assertEquals("{\"latitude\":31.20539,\"longitude\":121.63476}",
				service("LRP_GetLatAndLngByAddress", "上海市浦东新区华东路5001号").toString());
	}

	@Test
	void currentPositionRowOnlyInTheGivenCity() throws Throwable {
		// The position row, tagged [当前位置], appears only when it lies in the requested city. For
		// 1101 the table is empty.
		DataTable dt = (DataTable) service("LRP_GetCityByGPS", 31.23, 121.48, 3101);
		assertEquals("[当前位置]人民广场|上海市黄浦区人民大道120号|31.23278|121.47519|31|3101", row(dt, 0));
		assertEquals(0, ((DataTable) service("LRP_GetCityByGPS", 31.23, 121.48, 1101)).size());
	}

	@Test
	void dispatchOrgServingTheCityOfGpsPoint() throws Throwable {
		assertEquals(60001L, service("LRP_GetCurrentDispatchOrgId", 31.23, 121.48));
		// A point in a city no seeded org serves gives 0.
		assertEquals(0L, service("LRP_GetCurrentDispatchOrgId", 23.1, 113.4));
	}

	@Test
	void firstDispatchOrgCode() throws Throwable {
		// query takes the first row without ordering, so this assumes the service returns the code
		// of that same row.
		assertEquals(query("select Code from LRP_DispatchOrg").getString("Code"), service("LRP_GetDispatchOrg"));
	}

	@Test
	void placesMatchingInEveryCityOfTheDispatchOrgOrInOne() throws Throwable {
		// City 0 searches every city of org 60001, giving three places including Beijing. City
		// 1101 narrows the result to one.
		DataTable dt = (DataTable) service("LRP_MapMatching", "物流园", 0, 60001);
		assertEquals(3, dt.size());
		assertEquals("外高桥物流园|上海市浦东新区港城路1200号|31.35238|121.59047|31|3101", row(dt, 1));
		assertEquals("朝阳物流园|北京市朝阳区东坝中路38号|39.96674|116.54011|11|1101", row(dt, 2));
		dt = (DataTable) service("LRP_MapMatching", "物流园", 1101, 60001);
		assertEquals(1, dt.size());
		assertEquals("朝阳物流园", dt.getString(0, "AddressName"));
	}

	@Test
	void historyGetsTheNewAddressAndTheCurrentPositionFirst() throws Throwable {
		// The arguments are the new place (name, address, lat, lng, province, city), the previous
		// history (null at first), the city filter and the current lat/lng. The current position
		// lies in 3101, so the filter 1101 leaves only the new place.
		DataTable history = (DataTable) service("LRP_GetHistoricalRecords", "外滩", "上海市黄浦区中山东一路1号", 31.2417, 121.4903,
				31, 3101, null, 1101, 31.2, 121.62);
		assertEquals(1, history.size());
		DataTable dt = (DataTable) service("LRP_GetHistoricalRecords", "人民广场", "上海市黄浦区人民大道120号", 31.23278, 121.47519,
				31, 3101, history, 3101, 31.2, 121.62);
		// With filter 3101 the current position comes first, followed by the old history and then
		// the new place, both tagged [历史].
		assertEquals("[当前位置]浦东物流园|上海市浦东新区华东路5001号|31.20539|121.63476|31|3101", row(dt, 0));
		assertEquals("[历史]外滩", dt.getString(1, "AddressName"));
		assertEquals("[历史]人民广场|上海市黄浦区人民大道120号|31.23278|121.47519|31|3101", row(dt, 2));
	}

	@Test
	void mileageFromSenderThroughRouteStopToReceiver() throws Throwable {
		String order = "{'dataObject':'LRP_TransportOrder','tables':{'LRP_TransportOrder_H':[{'SendPartyName':'浦东物流园',"
				+ "'SendLatitude':31.20539,'SendLongitude':121.63476,'RecvPartyName':'朝阳物流园','RecvLatitude':39.96674,"
				+ "'RecvLongitude':116.54011}],'LRP_TransportOrderRoute_L':[{'AddressName':'人民广场','Latitude':31.23278,'Longitude':121.47519}]}}";
		assertEquals(new BigDecimal(1083767), serviceOn(order, "LRP_Distance", "1", 0));
		// Passing a start point changes the total, so the sender-to-receiver legs are not the only
		// ones summed.
		assertEquals(new BigDecimal(1068842), serviceOn(order, "LRP_Distance", 121.48, 31.23, "10", 0));
	}

	@Test
	void trailingZerosOfValueOrTruckTypeRows() throws Throwable {
		// With no document, the value itself loses its trailing zeros. On a TruckType document
		// each numeric column is trimmed, and the absent TruckWidth reads 0.
		assertEquals("12.5", formula("LRP_delzero", null, "12.500"));
		DataTable dt = formulaDocument("LRP_delzero", "{'dataObject':'LRP_TruckType','tables':{'LRP_TruckType':"
				+ "[{'TruckLength':'9.60','LoadWeight':'10.00','FirstPrice':'300.50'}]}}").get("LRP_TruckType");
		assertEquals("9.6|10|300.5|0", String.join("|", dt.getString(0, "TruckLength"), dt.getString(0, "LoadWeight"),
				dt.getString(0, "FirstPrice"), dt.getString(0, "TruckWidth")));
	}

	@Test
	void promotionsUsedUpByTheUserAreDropped() throws Throwable {
		// User 60010 used 60012 once and 60013 once. 60019's use does not count toward 60010's
		// limits.
		update("insert into LRP_UserPromotionsLog (OID, SOID, PromotionId, OwnerUserId) values (60011, 60011, 60012, 60010),"
				+ " (60014, 60014, 60013, 60010), (60015, 60015, 60013, 60019)");
		DataTable dt = (DataTable) formula("LRP_Promotions", "{'dataObject':'LRP_Promotions','tables':{'LRP_Promotions_H':"
				+ "[{'OID':60012,'LimitsPerUser':1},{'OID':60013,'LimitsPerUser':2},{'OID':60016,'LimitsPerUser':0}]}}", 60010);
		// The limit 1 promotion is used up and is dropped, and so is the limit 0 one. Only 60013
		// (limit 2, used once) stays.
		assertEquals(1, dt.size());
		assertEquals(60013L, dt.getLong(0, "OID"));
	}

	@Test
	void dispatchOrgCodeOfTheLoggedInUser() throws Throwable {
		host().getEnv().setGuestUserID(60020);
		// Operator 60020 defaults to org 60002, whose code is D6B.
		assertEquals("D6B", service("LRP_GetUserDispatchOrg"));
	}

	@Test
	void inviteCodeOfSixLettersOrDigits() throws Throwable {
		assertTrue(((String) service("LRP_GetRandomString")).matches("[a-z0-9]{6}"));
	}

	@Test
	void appointmentSavedForTheUser() throws Throwable {
		host().getEnv().setGuestUserID(60020);
		service("LRP_QuickOrder", "13800000006", "张六");
		DataTable dt = query("select Status, Contactor from LRP_LogisticsAppointment_H where OwnerUserId=60020 and ContactTel='13800000006'");
		assertEquals("100|张六", dt.getString("Status") + "|" + dt.getString("Contactor"));
	}

	/** The app's order form: sender, receiver, one material line, one route stop, one service. */
	private static final String APP_ORDER = "{'dataObject':'LRP_TransportOrder','tables':{'LRP_TransportOrder_H':[{"
			+ "'SendPartyName':'浦东物流园','SendCityId':3101,'RecvPartyName':'朝阳物流园','RecvCityId':1101,'PayChannel':'cash'}],"
			+ "'LRP_TransportMaterial_L':[{'Weight':1200,'Cubage':8.5}],'LRP_TransportOrderRoute_L':[{'AddressName':'人民广场',"
			+ "'CityId':3101}],'LRP_TransportOrderService_L':[{'ServiceId':5,'ServiceAmount':30}]}}";

	@Test
	void fullTruckLoadOrderFromTheAppForm() throws Throwable {
		host().getEnv().setGuestUserID(60020);
		// The order's owner comes from operator 60021, and it is stored with status 100 and
		// BidingType -1.
		long oid = (Long) serviceOn(APP_ORDER, "LRP_GenerateOrder", 60001, 60030, 500, 20);
		assertEquals("FTL|60021|60020|60001|60030|浦东物流园|1101|1200|-1", query("select concat_ws('|', OrderType, OwnerId,"
				+ " OwnerUserId, DispatchOrgId, RequireTruckTypeId, SendPartyName, RecvCityId, round(TotalWeight), BidingType) s"
				+ " from LRP_TransportOrder_H where OID=? and Status=100", oid).getString("s"));
		assertEquals("500|20|0|1|人民广场|30", children(oid));
	}

	@Test
	void lessThanTruckLoadOrderThroughTheDefaultWarehouse() throws Throwable {
		host().getEnv().setGuestUserID(60020);
		long oid = (Long) serviceOn(APP_ORDER, "LRP_Generate_LTL", 60002, 300, 10);
		// Org 60002's default warehouse 2 becomes both SendOrgId and DestOrgId.
		assertEquals("LTL|60021|2|2", query("select concat_ws('|', OrderType, OwnerId, SendOrgId, DestOrgId) s"
				+ " from LRP_TransportOrder_H where OID=?", oid).getString("s"));
		assertEquals("300|10|0|2|2|1|30", children(oid));
	}

	/** Freight and other fee of the material line, the segments' orgs, route stops and service amounts of an order. */
	private static String children(long oid) throws Throwable {
		// concat_ws skips null parts, so a child table with no rows drops its field instead of
		// leaving an empty slot.
		return query("select concat_ws('|', (select concat_ws('|', round(Freight), round(OtherFee)) from LRP_TransportMaterial_L where SOID=?),"
				+ " (select group_concat(SendOrgId, '|', DestOrgId order by OID separator '|') from LRP_TransportSeg_L where SOID=?),"
				+ " (select group_concat(AddressName) from LRP_TransportOrderRoute_L where SOID=?),"
				+ " (select group_concat(round(ServiceAmount)) from LRP_TransportOrderService_L where SOID=?)) s", oid, oid, oid, oid).getString("s");
	}

	@Test
	void ltlQuoteOfTheReceivingDistrictElseFirstQuoteWithTransferFee() throws Throwable {
		// The receiving districts are stored as one comma list, '110105,110108'.
		update("insert into LRP_LTLQuote_H (OID, SOID, No, DispatchOrgId, StartProvinceId, StartCityId, EndProvinceId, EndCityId,"
				+ " EndDistrictId, EffectiveDate, ExpireDate, DeliveryFeeBasis, TransferFeeBasis) values (60040, 60040, 'Q6', 60001,"
				+ " 31, 3101, 11, 1101, '110105,110108', '2020-01-01', '2099-12-31', 2, 1)");
		// Each entry is "table suffix:lower,upper,price type,price,add price" and goes into the
		// matching tier table, with MinPrice and MaxPrice 0.
		String[] tiers = { "Cubage:0,10,1,50,0", "Weight:0,2000,3,0.2,100", "DeliveryFee:0,5000,2,80,0", "TransferFee:0,100,1,10,0" };
		for (int i = 0; i < tiers.length; i++)
			update("insert into LRP_LTLQuote" + tiers[i].split(":")[0] + "_L (OID, SOID, POID, LowerNumber, UpperNumber, PriceType, Price,"
					+ " AddPrice, MinPrice, MaxPrice) values (" + (60041 + i) + ", 60040, 60040, " + tiers[i].split(":")[1] + ", 0, 0)");
		String order = "{'dataObject':'LRP_TransportOrder','tables':{'LRP_TransportOrder_H':[{'DispatchOrgId':60001,'SendProvinceId':31,"
				+ "'SendCityId':3101,'RecvProvinceId':11,'RecvCityId':1101,'RecvDistrictId':110105}],"
				+ "'LRP_TransportMaterial_L':[{'Weight':1200,'Cubage':8.5},{'Weight':100,'Cubage':1}]}}";
		assertEquals("425|80||120|80|", fees((Document) serviceOn(order, "LRP_LTLQuoteByTransportOrder")));
		// For an unlisted district the transfer fee is cubage × 10: 85 and 10.
		assertEquals("425|80|85|120|80|10", fees((Document) serviceOn(order.replace("110105", "110999"), "LRP_LTLQuoteByTransportOrder")));
		// 10108 occurs inside the text '110108' but is not a listed district, so a substring match
		// must not count.
		assertEquals("425|80|85|120|80|10", fees((Document) serviceOn(order.replace("110105", "10108"), "LRP_LTLQuoteByTransportOrder")));
	}

	@Test
	void confirmedOrderGoesTo200() throws Throwable {
		update("insert into LRP_TransportOrder_H (OID, SOID, No, Status, TotalAmount, OwnerUserId) values (60050, 60050, 'TO6', 100, 350, 60020)");
		assertEquals(true, service("LRP_ConfirmOrder", "LRP_TransportOrder", 60050, "LRP_TransportOrder_H"));
		// Confirming moves the order from 100 to 200.
		assertEquals(200, query("select Status from LRP_TransportOrder_H where OID=60050").getInt("Status"));
	}

	@Test
	void loggedInUserChangesPasswordAfterTheOldOneIsChecked() throws Throwable {
		String old = encrypted("old6"), fresh = encrypted("new6");
		// The stored and the passed-in old password are encrypted in separate calls. If the
		// encryption is randomized, the service has to compare decrypted text and not ciphertext.
		update("update USER_Operator set Password=? where OID=60020", encrypted("old6"));
		host().getEnv().setGuestUserID(60020);
		// Passing the new password as the old one fails with this exact message.
		Throwable e = assertThrows(CustomUserException.class, () -> service("LRP_ModifyPassword", fresh, fresh, fresh));
		assertEquals("输入的旧密码错误", e.getMessage());
		assertEquals(true, service("LRP_ModifyPassword", old, fresh, encrypted("new6")));
		assertEquals("new6", RSAClientUtil.decryptByPrivate(SysPara.getInstance().get("PrivateKey"),
				query("select Password from USER_Operator where OID=60020").getString("Password")));
	}

	@Test
	void shipperRegistersAsOwnerAndOperator() throws Throwable {
		String password = encrypted("secret6");
		update("insert into LRP_VerificationCode (OID, SOID, Mobile, Code, ExpireTime) values (60061, 60061, '13900000006', '6066',"
				+ " '2099-01-01')");
		// The code has spaces around it, but the row is found below as 'shipper6'. 60020's invite
		// code is stored as BeInvitedCode.
		assertEquals(true, service("LRP_AppRegister", " shipper6 ", "赵六", "13900000006", password, password, 60001, "inv6aa", "6066"));
		DataTable dt = query("select u.*, o.Code OwnerCode from USER_Operator u join LRP_Owner o on o.OID=u.OwnerId where u.Code='shipper6'");
		// Org 60001 gives default warehouse 1, the owner takes the user's code, and the user
		// receives a new six-character invite code.
		assertEquals("赵六|13900000006|inv6aa|60001|1|shipper6|6", String.join("|", dt.getString("Name"), dt.getString("Mobile"),
				dt.getString("BeInvitedCode"), dt.getString("DefaultDispatchOrgId"), dt.getString("DefaultWarehouseCenterId"),
				dt.getString("OwnerCode"), "" + dt.getString("InviteCode").length()));
		assertEquals("secret6", RSAClientUtil.decryptByPrivate(SysPara.getInstance().get("PrivateKey"), dt.getString("Password")));
		Throwable e = assertThrows(CustomUserException.class, () -> service("LRP_AppRegister", "shipper7", "钱七", "13900000006",
				password, password, 60001, "", "6066"));
		// The same mobile cannot register a second time.
		assertEquals("手机号已注册，请重新确认!", e.getMessage());
	}

	/** A text RSA-encrypted by the public key, as the app sends it. */
	private static String encrypted(String text) throws Exception {
		// The public key comes from system parameters, and tests decrypt results with the matching
		// PrivateKey.
		return RSAMidUtil.encryptByPublic(SysPara.getInstance().get("PublicKey"), text);
	}

	/** Freight, delivery and transfer fee of each material line. */
	private static String fees(Document doc) {
		DataTable dt = doc.get("LRP_TransportMaterial_L");
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < dt.size(); i++)
			for (String c : new String[] { "Freight", "DeliveryFee", "TransferFee" })
				s.append(s.length() == 0 ? "" : "|").append(dt.getObject(i, c) == null ? "" : dt.getNumeric(i, c).stripTrailingZeros().toPlainString());
		return s.toString();
	}

	/** A result row's AddressName, Address, Latitude, Longitude, ProvinceId and CityId. */
	private static String row(DataTable dt, int i) {
		return String.join("|", dt.getString(i, "AddressName"), dt.getString(i, "Address"), dt.getString(i, "Latitude"),
				dt.getString(i, "Longitude"), dt.getString(i, "ProvinceId"), dt.getString(i, "CityId"));
	}
}

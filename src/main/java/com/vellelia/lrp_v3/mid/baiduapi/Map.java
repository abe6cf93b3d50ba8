/*
 * Wraps a map web service behind static helpers for place search, reverse and forward geocoding,
 * and driving distance, duration or route-step queries between two POI objects. Each public method
 * checks its arguments and throws CustomUserException with code 1 before any network call. It then
 * builds a GET URL from server, the query values and ak, and fetches and parses the reply through
 * readJsonFromUrl. It treats a nonzero "status" as failure and copies fields from the reply into
 * POI objects, a BigDecimal or a reduced JSONObject. getPOI can call setAdressByUids to add
 * addresses to the POIs it has just built.
 */
package com.vellelia.lrp_v3.mid.baiduapi;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.yigo.common.util.TypeConvertor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; every method is static and shares only the ak and server fields, so
 * callers use it as Map.getPOI(...) and never construct it.
 */
public class Map {

	
	/**
	 * Sent as the ak query parameter at the end of every request URL built below, so every call
	 * uses the same value.
	 */
	private static String ak = "YOUR_BAIDU_MAP_AK"; //[*]输入访问百度地图服务的授权串！  

	/**
	 * Base address of every request: the system property map.url (the host's map stand-in sets it), else as written.
	 */
	private static String server = System.getProperty("map.url", "http://api.map.baidu.com");
	
	/**
	 * 根据关键字检索POI（输入提示）
	 * 
	 * @param query
	 *            关键字
	 * @param region
	 *            城市
	 * @param page_size
	 *            检索返回条目数
	 * @param limit
	 *            是否限定在当前城市
	 * @throws Exception
	 */

	public static POI[] getPOI(String query, String region, int page_size, boolean limit) throws Exception {
		// Empty or null query and region and a page size of zero or less are all rejected here,
		// before any URL is built or any request is sent.
		if (query == null || query.length() == 0) {
			throw new CustomUserException(1, "搜索关键字不能为空。");
		}
		if (region == null || region.length() == 0) {
			throw new CustomUserException(1, "限定区域不能为空。");
		}
		if (page_size <= 0) {
			throw new CustomUserException(1, "搜索结果条数必须大于0。");
		}
		// Both values are percent-encoded as UTF-8 so spaces, ampersands and non-ASCII characters
		// cannot break the query string.
		String queryUTF8 = URLEncoder.encode(query, "UTF-8");
		String regionUTF8 = URLEncoder.encode(region, "UTF-8");
		
		// Suggestion request; the boolean limit is written into the URL as the text "true" or
		// "false".
		JSONObject json =
				readJsonFromUrl(server + "/place/v2/suggestion?query=" + queryUTF8
						+ "&region=" + regionUTF8 + "&city_limit=" + limit + "&output=json&ak=" + ak);

		// The cast assumes the parser returns an Integer for "status". Any nonzero value aborts
		// with the service's own message text appended.
		int status = (Integer) json.get("status");
		String message = (String) json.get("message");
		if (0 != status) {
			throw new CustomUserException(1,"获取百度地图服务时失败：" + message);
		}
		JSONArray results = (JSONArray) json.get("result");
		int length = results.length();
		// The suggestion list is used only when it has at least two entries. With 5 suggestions
		// this branch returns 5 slots. With 0 or 1 it falls through to the full search below,
		// which is the only place page_size is used.
		if (length > 1) {

			// Slots stay null for suggestions whose uid is the empty string, so callers and
			// setAdressByUids must tolerate null entries.
			POI[] poi = new POI[length];

			ArrayList<String> uidsList = new ArrayList<String>();
			
			for (int i = 0; i < length; i++) {
				JSONObject result = results.getJSONObject(i);
				// opt returns null for a missing key, and null is not equal to "", so an entry
				// without a uid still gets a POI with uid "无"; only an explicit empty uid is
				// skipped.
				if (!"".equals(result.opt("uid"))) {

					poi[i] = new POI();

					if (result.has("uid")) {
						poi[i].setUid((String) result.get("uid"));
						// Only real uids are collected for the later detail lookup. The
						// placeholder "无" is never sent.
						uidsList.add((String) result.get("uid"));
					} else
						poi[i].setUid("无");

					// get throws if "name" is absent, which aborts the whole call; name is the one
					// field treated as required here.
					poi[i].setName((String) result.get("name"));

					// Location is optional; without it lat and lng stay unset. Going through
					// toString keeps the number's printed digits in the BigDecimal rather than a
					// binary double conversion.
					if (result.has("location")) {
						JSONObject location = (JSONObject) result.get("location");
						poi[i].setLat(new BigDecimal(location.get("lat").toString()));
						poi[i].setLng(new BigDecimal(location.get("lng").toString()));

					}
				}
			}
			// The detail request runs only when at least one uid was found. Otherwise the
			// suggestion POIs are returned with no address set.
			if (!uidsList.isEmpty()) {
				Map.setAdressByUids(uidsList, poi);
			}
			return poi;
		} else {

			// Fallback place search, asked for page_size entries with scope=1 and coord_type=3 in
			// the chosen region.
			JSONObject placejson =
					readJsonFromUrl(
							server + "/place/v2/search?query=" + queryUTF8 + "&page_size="
									+ page_size + "&scope=1&coord_type=3&region=" + regionUTF8 + "&output="
									+ "json&ak=" + ak);

			int placestatus = (Integer) placejson.get("status");
			String placemessage = (String) placejson.get("message");
			if (0 != placestatus) {
				throw new CustomUserException(1, "获取百度地图服务时失败：" + placemessage);
			}
			// This endpoint lists hits under "results", while the suggestion reply above uses
			// "result".
			JSONArray placeresults = (JSONArray) placejson.get("results");
			int placelength = placeresults.length();

			// Unlike the suggestion branch, every slot here is filled, so this array has no null
			// entries.
			POI[] poi = new POI[placelength];

			for (int i = 0; i < placelength; i++) {

				JSONObject result = placeresults.getJSONObject(i);

				poi[i] = new POI();

				poi[i].setName((String) result.get("name"));
				// Missing address or uid falls back to the literal "无" instead of null.
				if (result.has("address")) {
					poi[i].setAddress((String) result.get("address"));
				} else
					poi[i].setAddress("无");
				
				if (result.has("uid")) {
					poi[i].setUid((String) result.get("uid"));
				} else
					poi[i].setUid("无");

				if (result.has("location")) {

					JSONObject location = (JSONObject) result.get("location");
					poi[i].setLat(new BigDecimal(location.get("lat").toString()));
					poi[i].setLng(new BigDecimal(location.get("lng").toString()));

				}
			}
			return poi;
		}
	}

	/**
	 * 根据uid组装poi地址
	 * 
	 * @param uids
	 * @param poi
	 * @throws Exception
	 */
	public static void setAdressByUids(ArrayList<String> uids, POI[] poi) throws Exception {
		
		// Builds a comma-separated list without a trailing comma: for ["a","b","c"] the loop
		// appends "a,", then "b,", then "c", giving "a,b,c".
		String uidstr = "";
		
		int uidsSize = uids.size();
		
		for (int i = 0; i < uidsSize; i++) {
			
			if (i == uids.size() - 1) {
				uidstr += uids.get(i);
			} else {
				uidstr += uids.get(i) + ",";
			}
			
		}

		// Detail request for all uids in one call, with scope=2.
		JSONObject Adressjson =
				readJsonFromUrl(server + "/place/v2/detail?uids=" + uidstr
						+ "&output=json&scope=2&ak=" + ak);

		int status = (Integer) Adressjson.get("status");
		String message = (String) Adressjson.get("message");
		if (0 != status) {
			throw new CustomUserException(1, "获取百度地图服务时失败：" + message);
		}
		
		// Reply entries are read by position for m from 0 to uids.size()-1. Each entry is then
		// matched to the POIs by uid value, not by position, so the reply order does not have to
		// match the array.
		JSONArray results = (JSONArray) Adressjson.get("result");
		for (int m = 0; m < uids.size(); m++) { 
			JSONObject result = results.getJSONObject(m);
			for (POI poiSingle : poi) {
				// The null check skips slots getPOI left empty. Both sides go through
				// TypeConvertor.toString before equals. Every POI sharing a duplicate uid receives
				// the same address.
				if (poiSingle != null && TypeConvertor.toString(poiSingle.getUid()).equals(TypeConvertor.toString(result.get("uid")))) {
					// A detail entry without an address sets "无", overwriting nothing else on the
					// POI.
					if(result.has("address")){
						poiSingle.setAddress(TypeConvertor.toString(result.get("address")));
					}else{
						poiSingle.setAddress("无");
					} 
					
				}
			}
		}
	}
	
	/**
	 * 获取两个POI之间距离
	 * 
	 * @param origin
	 *            起点POI
	 * @param destination
	 *            终点POI
	 * @throws Exception
	 */
	public static BigDecimal getDistance(POI origin, POI destination) throws Exception {
		// Both endpoints and all four coordinates must be present, because each is printed
		// straight into the URL; a null would otherwise become the text "null".
		if (origin == null) {
			throw new CustomUserException(1, "起点POI不允许为空。");
		}
		if (destination == null) {
			throw new CustomUserException(1, "终点POI不允许为空。");
		}
		if (origin.getLat() == null || origin.getLng() == null) {
			throw new CustomUserException(1, "起点POI的经纬度不允许为空。");
		}
		if (destination.getLat() == null || destination.getLng() == null) {
			throw new CustomUserException(1, "终点POI的经纬度不允许为空。");
		}
		// Driving route matrix with tactics fixed at 13 and bd09ll coordinates. Each point is
		// written latitude first, then longitude.
		String url =
				server + "/routematrix/v2/driving?output=json&coord_type=bd09ll&tactics=13&origins="
						+ origin.getLat().toString() + "," + origin.getLng().toString() + "&destinations="
						+ destination.getLat().toString() + "," + destination.getLng().toString() + "&ak=" + ak;
		JSONObject json = readJsonFromUrl(url);
		int status = (Integer) json.get("status");
		String message = (String) json.get("message");
		if (0 != status) {
			throw new CustomUserException(1, "获取百度地图服务时失败：" + message);
		}
		// Exactly one origin and one destination are sent, so the answer is the first element of
		// "result". Its distance.value is parsed through its text form into a BigDecimal.
		JSONArray results = (JSONArray) json.get("result");
		JSONObject result = results.getJSONObject(0);
		JSONObject distance = result.getJSONObject("distance");
		return new BigDecimal(distance.get("value").toString());

	}
	
	/**
	 * 获取两个POI之间距离
	 * 
	 * @param origin
	 *            起点POI
	 * @param destination
	 *            终点POI
	 * @param tactics
	 *            路线策略
	 * @throws Exception
	 */
	public static BigDecimal getDistance(POI origin, POI destination, int tactics) throws Exception {
		if (origin == null) {
			throw new CustomUserException(1, "起点POI不允许为空。");
		}
		if (destination == null) {
			throw new CustomUserException(1, "终点POI不允许为空。");
		}
		if (origin.getLat() == null || origin.getLng() == null) {
			throw new CustomUserException(1, "起点POI的经纬度不允许为空。");
		}
		if (destination.getLat() == null || destination.getLng() == null) {
			throw new CustomUserException(1, "终点POI的经纬度不允许为空。");
		}
		// Same request as the two-argument overload except that the caller's tactics number
		// replaces the fixed 13.
		String url =
				server + "/routematrix/v2/driving?output=json&coord_type=bd09ll&tactics="
						+ tactics + "&origins=" + origin.getLat().toString() + "," + origin.getLng().toString()
						+ "&destinations=" + destination.getLat().toString() + ","
						+ destination.getLng().toString() + "&ak=" + ak;
		JSONObject json = readJsonFromUrl(url);
		int status = (Integer) json.get("status");
		String message = (String) json.get("message");
		if (0 != status) {
			throw new CustomUserException(1, "获取百度地图服务时失败：" + message);
		}
		JSONArray results = (JSONArray) json.get("result");
		JSONObject result = results.getJSONObject(0);
		JSONObject distance = result.getJSONObject("distance");
		return new BigDecimal(distance.get("value").toString());

	}
	
	/**
	 * 获取两个POI之间距离V1 (距离矩阵服务)
	 * 
	 * @param origin
	 *            起点POI
	 * @param destination
	 *            终点POI
	 * @throws Exception
	 */
	public static BigDecimal getDistancev1(POI origin, POI destination) throws Exception {
		if (origin == null) {
			throw new CustomUserException(1, "起点POI不允许为空。");
		}
		if (destination == null) {
			throw new CustomUserException(1, "终点POI不允许为空。");
		}
		if (origin.getLat() == null || origin.getLng() == null) {
			throw new CustomUserException(1, "起点POI的经纬度不允许为空。");
		}
		if (destination.getLat() == null || destination.getLng() == null) {
			throw new CustomUserException(1, "终点POI的经纬度不允许为空。");
		}
		// Older route-matrix endpoint with no coord_type or tactics parameter. The BigDecimal
		// values are concatenated directly, which prints the same text as toString.
		String url =
				server + "/direction/v1/routematrix?output=json&origins="
						+ origin.getLat() + "," + origin.getLng() + "&destinations="
						+ destination.getLat() + "," + destination.getLng() + "&ak=" + ak;

		JSONObject json = readJsonFromUrl(url);
		int status = (Integer) json.get("status");
		String message = (String) json.get("message");
		if (0 != status) {
			throw new CustomUserException(1, "获取百度地图服务时失败：" + message);
		}
		// Here "result" is an object holding an "elements" array, not an array itself. The single
		// origin-destination pair is element 0.
		JSONObject results = json.getJSONObject("result");
		JSONObject distance =
				results.getJSONArray("elements").getJSONObject(0).getJSONObject("distance");
		return new BigDecimal(distance.get("value").toString());
	}
	
	/**
	 * 获取两个POI之间耗时V1 (距离矩阵服务)
	 * 
	 * @param origin
	 *            起点POI
	 * @param destination
	 *            终点POI
	 * @throws Exception
	 */
	public static BigDecimal getDurationv1(POI origin, POI destination) throws Exception {
		if (origin == null) {
			throw new CustomUserException(1, "起点POI不允许为空。");
		}
		if (destination == null) {
			throw new CustomUserException(1, "终点POI不允许为空。");
		}
		if (origin.getLat() == null || origin.getLng() == null) {
			throw new CustomUserException(1, "起点POI的经纬度不允许为空。");
		}
		if (destination.getLat() == null || destination.getLng() == null) {
			throw new CustomUserException(1, "终点POI的经纬度不允许为空。");
		}
		// Identical request to getDistancev1; only the field read from the reply differs.
		String url =
				server + "/direction/v1/routematrix?output=json&origins="
						+ origin.getLat() + "," + origin.getLng() + "&destinations="
						+ destination.getLat() + "," + destination.getLng() + "&ak=" + ak;

		JSONObject json = readJsonFromUrl(url);
		int status = (Integer) json.get("status");
		String message = (String) json.get("message");
		if (0 != status) {
			throw new CustomUserException(1, "获取百度地图服务时失败：" + message);
		}
		JSONObject results = json.getJSONObject("result");
		// Reads duration.value from the one element instead of distance.value.
		JSONObject duration =
				results.getJSONArray("elements").getJSONObject(0).getJSONObject("duration");
		return new BigDecimal(duration.get("value").toString());
	}

	/**
	 * 根据经纬度获取所在区县（逆地址解析）
	 * 
	 * @param poi
	 * @throws Exception
	 */
	public static POI getRegionByGPS(POI poi) throws Exception {
		if (poi == null) {
			throw new CustomUserException(1, "参数POI不允许为空。");
		}
		if (poi.getLat() == null || poi.getLng() == null) {
			throw new CustomUserException(1, "参数POI的经纬度不允许为空。");
		}

		// Reverse geocoding of the POI's coordinates, given as latitude,longitude in bd09ll.
		String url =
				server + "/geocoder/v2/?coordtype=bd09ll&location="
						+ poi.getLat().toString() + "," + poi.getLng().toString() + "&output=json&" + "&ak="
						+ ak;
		JSONObject json = readJsonFromUrl(url);
		int status = (Integer) json.get("status");
		// The reply's message is not read on this path, so the error shows only the numeric
		// status.
		if (0 != status) {
			throw new CustomUserException(1, "获取百度地图服务时失败，状态码：" + status);
		}
		JSONObject result = (JSONObject) json.get("result");
		JSONObject address = result.getJSONObject("addressComponent");
		Object address2 = result.get("formatted_address");

		// Writes into the caller's POI and returns that same instance, so the argument itself is
		// changed. Any earlier province, city, district or name is overwritten.
		poi.setProvince(address.get("province").toString());
		poi.setCity(address.get("city").toString());
		poi.setDistrict(address.get("district").toString());
		// The name field receives the formatted full address, not a place name.
		poi.setName(address2.toString());

		return poi;
	}

	/**
	 * 根据经纬度获取所在地址 （逆地址解析）
	 * 
	 * @param poi
	 * @throws Exception
	 */
	public static POI getNameByGPS(POI poi) throws Exception {
		if (poi == null) {
			throw new CustomUserException(1, "参数POI不允许为空。");
		}
		if (poi.getLat() == null || poi.getLng() == null) {
			throw new CustomUserException(1, "参数POI的经纬度不允许为空。");
		}

		// pois=1 asks the geocoder to list nearby points of interest along with the address.
		String url =
				server + "/geocoder/v2/?coordtype=bd09ll&pois=1&location="
						+ poi.getLat().toString() + "," + poi.getLng().toString() + "&output=json&" + "&ak="
						+ ak;
		JSONObject json = readJsonFromUrl(url);
		int status = (Integer) json.get("status");
		if (0 != status) {
			throw new CustomUserException(1, "获取百度地图服务时失败，状态码：" + status);
		}

		JSONObject result = (JSONObject) json.get("result");

		// Takes the first listed nearby POI; if the "pois" array is empty, getJSONObject(0) throws
		// a JSONException instead of a CustomUserException.
		JSONObject address = result.getJSONArray("pois").getJSONObject(0);

		// The nearby POI's point uses x for longitude and y for latitude. Both overwrite the
		// coordinates the caller passed in, so the returned POI sits on the matched place.
		poi.setLng(TypeConvertor.toBigDecimal(address.getJSONObject("point").get("x")));

		poi.setLat(TypeConvertor.toBigDecimal(address.getJSONObject("point").get("y")));

		poi.setName(address.get("name").toString());

		return poi;
	}
	
	/**
	 * 根据地址（省市县）获取经纬度（地理编码，转坐标）
	 * @param poi
	 * @throws Exception
	 */
	public static POI getLatAndLngByAddress(POI poi) throws Exception {
		if (poi == null) {
			throw new CustomUserException(1, "参数POI不允许为空。");
		}
		// Only null is rejected here; an empty address is still sent to the geocoder.
		if (poi.getAddress() == null) {
			throw new CustomUserException(1, "参数POI的地址不允许为空。");
		}
		// Forward geocoding; the address is UTF-8 percent-encoded because it may contain any text.
		String url =
				server + "/geocoder/v2/?address=" + URLEncoder.encode(poi.getAddress().toString(), "UTF-8")
						+ "&output=json&ak=" + ak;
		JSONObject json = readJsonFromUrl(url);
		int status = (Integer) json.get("status");
		if (0 != status) {
			// The failing address is appended so the user can see which input could not be
			// resolved.
			throw new CustomUserException(1, "获取百度地图服务时失败，状态码：" + status + ",解析地址: "
					+ poi.getAddress().toString());
		}

		// Any missing "result" or "location" key, or a non-numeric value, becomes the single
		// message asking the user to check the address.
		try {
			JSONObject result = (JSONObject) json.get("result");
			Double lng = (Double) result.getJSONObject("location").getDouble("lng");
			Double lat = (Double) result.getJSONObject("location").getDouble("lat");
			// Coordinates pass through TypeConvertor.toBigDecimal from Double and are written back
			// onto the caller's POI.
			poi.setLat(TypeConvertor.toBigDecimal(lat));
			poi.setLng(TypeConvertor.toBigDecimal(lng));
			return poi;
		} catch (Exception e) {
			throw new CustomUserException(1, "未找到相匹配的经纬度，请检查地址");
		}

	}
	
	/**
	 * 根据方路径线规划返回两点之间的距离 （路径规划服务）
	 * 
	 * @param origin
	 *            起点POI
	 * @param destination
	 *            终点POI
	 * @param tactics
	 *            路线策略
	 * @throws Exception
	 */
	public static BigDecimal getDistancebyDirection(POI origin, POI destination, int tactics)
			throws Exception {
		if (origin == null) {
			throw new CustomUserException(1, "起点POI不允许为空。");
		}
		if (destination == null) {
			throw new CustomUserException(1, "终点POI不允许为空。");
		}
		if (origin.getLat() == null || origin.getLng() == null) {
			throw new CustomUserException(1, "起点POI的经纬度不允许为空。");
		}
		if (destination.getLat() == null || destination.getLng() == null) {
			throw new CustomUserException(1, "终点POI的经纬度不允许为空。");
		}
		// Driving directions. The origin and destination regions come from each POI's city; a null
		// city is sent as an empty value through encodeRegion.
		String url =
				server + "/direction/v1?mode=driving&origin=" + origin.getLat() + ","
						+ origin.getLng() + "&destination=" + destination.getLat() + ","
						+ destination.getLng() + "&origin_region=" + encodeRegion(origin.getCity())
						+ "&destination_region=" + encodeRegion(destination.getCity()) + "&output=json&tactics=" + tactics
						+ "&ak=" + ak;

		JSONObject json = readJsonFromUrl(url);
		int status = (Integer) json.get("status");
		String message = (String) json.get("message");
		if (0 != status) {
			throw new CustomUserException(1, "获取百度地图服务时失败：" + message);
		}
		// Only the first route in "result.routes" is used; any alternatives are ignored.
		JSONArray routes = json.getJSONObject("result").getJSONArray("routes");
		JSONObject jsonobj = routes.getJSONObject(0);

		// The distance is parsed from its text form, so an integer or decimal reply both yield an
		// exact BigDecimal.
		String distance = jsonobj.get("distance").toString();
		return new BigDecimal(distance);
	}

	/**
	 * 根据方路径线规划返回两点之间的耗时 （路径规划服务）
	 * 
	 * @param origin
	 *            起点POI
	 * @param destination
	 *            终点POI
	 * @param tactics
	 *            路线策略
	 * @throws Exception
	 */
	public static BigDecimal getDurationbyDirection(POI origin, POI destination, int tactics)
			throws Exception {
		if (origin == null) {
			throw new CustomUserException(1, "起点POI不允许为空。");
		}
		if (destination == null) {
			throw new CustomUserException(1, "终点POI不允许为空。");
		}
		if (origin.getLat() == null || origin.getLng() == null) {
			throw new CustomUserException(1, "起点POI的经纬度不允许为空。");
		}
		if (destination.getLat() == null || destination.getLng() == null) {
			throw new CustomUserException(1, "终点POI的经纬度不允许为空。");
		}
		// Same request as getDistancebyDirection with tactics; only the field read from the route
		// differs.
		String url =
				server + "/direction/v1?mode=driving&origin=" + origin.getLat() + ","
						+ origin.getLng() + "&destination=" + destination.getLat() + ","
						+ destination.getLng() + "&origin_region=" + encodeRegion(origin.getCity())
						+ "&destination_region=" + encodeRegion(destination.getCity()) + "&output=json&tactics=" + tactics
						+ "&ak=" + ak;

		JSONObject json = readJsonFromUrl(url);
		int status = (Integer) json.get("status");
		String message = (String) json.get("message");
		if (0 != status) {
			throw new CustomUserException(1, "获取百度地图服务时失败：" + message);
		}
		JSONArray routes = json.getJSONObject("result").getJSONArray("routes");
		JSONObject jsonobj = routes.getJSONObject(0);

		// The route's top-level duration is returned the same way the distance is.
		String duration = jsonobj.get("duration").toString();
		return new BigDecimal(duration);
	}
	
	/**
	 * 根据方路径线规划返回两点之间的距离 （路径规划服务）
	 * 
	 * @param origin
	 *            起点POI
	 * @param destination
	 *            终点POI
	 * @throws Exception
	 */
	public static BigDecimal getDistancebyDirection(POI origin, POI destination) throws Exception {
		if (origin == null) {
			throw new CustomUserException(1, "起点POI不允许为空。");
		}
		if (destination == null) {
			throw new CustomUserException(1, "终点POI不允许为空。");
		}
		if (origin.getLat() == null || origin.getLng() == null) {
			throw new CustomUserException(1, "起点POI的经纬度不允许为空。");
		}
		if (destination.getLat() == null || destination.getLng() == null) {
			throw new CustomUserException(1, "终点POI的经纬度不允许为空。");
		}

		// Same as the tactics overload of getDistancebyDirection but without a tactics parameter,
		// so the service's own default applies.
		String url =
				server + "/direction/v1?mode=driving&origin=" + origin.getLat() + ","
						+ origin.getLng() + "&destination=" + destination.getLat() + ","
						+ destination.getLng() + "&origin_region=" + encodeRegion(origin.getCity())
						+ "&destination_region=" + encodeRegion(destination.getCity()) + "&output=json&ak=" + ak;
		JSONObject json = readJsonFromUrl(url);
		int status = (Integer) json.get("status");
		String message = (String) json.get("message");
		if (0 != status) {
			throw new CustomUserException(1, "获取百度地图服务时失败：" + message);
		}
		JSONArray routes = json.getJSONObject("result").getJSONArray("routes");
		JSONObject jsonobj = routes.getJSONObject(0);

		String distance = jsonobj.get("distance").toString();
		return new BigDecimal(distance);
	}
	
	/**
	 * 根据方路径线规划返回两点之间的耗时 （路径规划服务）
	 * 
	 * @param origin
	 *            起点POI
	 * @param destination
	 *            终点POI
	 * @throws Exception
	 */
	public static BigDecimal getDurationbyDirection(POI origin, POI destination) throws Exception {
		if (origin == null) {
			throw new CustomUserException(1, "起点POI不允许为空。");
		}
		if (destination == null) {
			throw new CustomUserException(1, "终点POI不允许为空。");
		}
		if (origin.getLat() == null || origin.getLng() == null) {
			throw new CustomUserException(1, "起点POI的经纬度不允许为空。");
		}
		if (destination.getLat() == null || destination.getLng() == null) {
			throw new CustomUserException(1, "终点POI的经纬度不允许为空。");
		}

		// Same URL as the two-argument getDistancebyDirection.
		String url =
				server + "/direction/v1?mode=driving&origin=" + origin.getLat() + ","
						+ origin.getLng() + "&destination=" + destination.getLat() + ","
						+ destination.getLng() + "&origin_region=" + encodeRegion(origin.getCity())
						+ "&destination_region=" + encodeRegion(destination.getCity()) + "&output=json&ak=" + ak;
		JSONObject json = readJsonFromUrl(url);
		int status = (Integer) json.get("status");
		String message = (String) json.get("message");
		if (0 != status) {
			throw new CustomUserException(1, "获取百度地图服务时失败：" + message);
		}
		JSONArray routes = json.getJSONObject("result").getJSONArray("routes");
		JSONObject jsonobj = routes.getJSONObject(0);

		String duration = jsonobj.get("duration").toString();
		return new BigDecimal(duration);
	}

	/**
	 * 根据方路径线规划返回两点路径节点
	 * 
	 * @param origin
	 *            起点POI
	 * @param destination
	 *            终点POI
	 * @throws Exception
	 */
	public static JSONObject getStepsbyDirection(POI origin, POI destination) throws Exception {
		if (origin == null) {
			throw new CustomUserException(1, "起点POI不允许为空。");
		}
		if (destination == null) {
			throw new CustomUserException(1, "终点POI不允许为空。");
		}
		if (origin.getLat() == null || origin.getLng() == null) {
			throw new CustomUserException(1, "起点POI的经纬度不允许为空。");
		}
		if (destination.getLat() == null || destination.getLng() == null) {
			throw new CustomUserException(1, "终点POI的经纬度不允许为空。");
		}

		// Same URL as the two-argument getDistancebyDirection; the whole first route is then
		// reshaped.
		String url =
				server + "/direction/v1?mode=driving&origin=" + origin.getLat() + ","
						+ origin.getLng() + "&destination=" + destination.getLat() + ","
						+ destination.getLng() + "&origin_region=" + encodeRegion(origin.getCity())
						+ "&destination_region=" + encodeRegion(destination.getCity()) + "&output=json&ak=" + ak;
		JSONObject json = readJsonFromUrl(url);
		int status = (Integer) json.get("status");
		String message = (String) json.get("message");
		if (0 != status) {
			throw new CustomUserException(1, "获取百度地图服务时失败：" + message);
		}
		JSONArray routes = json.getJSONObject("result").getJSONArray("routes");
		// Builds a smaller JSON object with the route's originLocation and destinationLocation
		// plus a "steps" array. Each step keeps only stepOriginLocation, stepDestinationLocation
		// and path; every other field of the reply is dropped.
		JSONArray jsonaarray = new JSONArray();
		JSONObject jsonobject = new JSONObject();
		JSONObject jsonobj = routes.getJSONObject(0);

		JSONArray steps = jsonobj.getJSONArray("steps");
		Object originLocation = jsonobj.get("originLocation");
		Object destinationLocation = jsonobj.get("destinationLocation");
		jsonobject.put("destinationLocation", destinationLocation);
		jsonobject.put("originLocation", originLocation);
		// A route with 3 steps yields steps[0..2] in the same order. get throws if any step lacks
		// one of the three keys.
		for (int i = 0; i < steps.length(); i++) {
			JSONObject stepjsonobject = new JSONObject();
			Object stepOriginLocation = steps.getJSONObject(i).get("stepOriginLocation");
			Object stepDestinationLocation =
					steps.getJSONObject(i).get("stepDestinationLocation");
			Object path = steps.getJSONObject(i).get("path");
			stepjsonobject.put("stepDestinationLocation", stepDestinationLocation);
			stepjsonobject.put("stepOriginLocation", stepOriginLocation);
			stepjsonobject.put("path", path);
			// Putting at index i on a fresh array appends in order, because i runs from 0 without
			// gaps.
			jsonaarray.put(i, stepjsonobject);
		}
		jsonobject.put("steps", jsonaarray);
		return jsonobject;
	}

	/**
	 * 根据方路径线规划返回两点路径节点
	 * 
	 * @param origin
	 *            起点POI
	 * @param destination
	 *            终点POI
	 * @param tactics
	 *            路线策略
	 * @throws Exception
	 */
	public static JSONObject getStepsbyDirection(POI origin, POI destination, int tactics)
			throws Exception {
		if (origin == null) {
			throw new CustomUserException(1, "起点POI不允许为空。");
		}
		if (destination == null) {
			throw new CustomUserException(1, "终点POI不允许为空。");
		}
		if (origin.getLat() == null || origin.getLng() == null) {
			throw new CustomUserException(1, "起点POI的经纬度不允许为空。");
		}
		if (destination.getLat() == null || destination.getLng() == null) {
			throw new CustomUserException(1, "终点POI的经纬度不允许为空。");
		}

		// Same reshaping as the two-argument overload, with the caller's tactics added to the
		// request.
		String url =
				server + "/direction/v1?mode=driving&origin=" + origin.getLat() + ","
						+ origin.getLng() + "&destination=" + destination.getLat() + ","
						+ destination.getLng() + "&origin_region=" + encodeRegion(origin.getCity())
						+ "&destination_region=" + encodeRegion(destination.getCity()) + "&output=json&tactics=" + tactics
						+ "&ak=" + ak;
		JSONObject json = readJsonFromUrl(url);
		int status = (Integer) json.get("status");
		String message = (String) json.get("message");
		if (0 != status) {
			throw new CustomUserException(1, "获取百度地图服务时失败：" + message);
		}
		JSONArray routes = json.getJSONObject("result").getJSONArray("routes");
		JSONArray jsonaarray = new JSONArray();
		JSONObject jsonobject = new JSONObject();
		JSONObject jsonobj = routes.getJSONObject(0);

		JSONArray steps = jsonobj.getJSONArray("steps");
		Object originLocation = jsonobj.get("originLocation");
		Object destinationLocation = jsonobj.get("destinationLocation");
		jsonobject.put("destinationLocation", destinationLocation);
		jsonobject.put("originLocation", originLocation);
		for (int i = 0; i < steps.length(); i++) {
			JSONObject stepjsonobject = new JSONObject();
			Object stepOriginLocation = steps.getJSONObject(i).get("stepOriginLocation");
			Object stepDestinationLocation =
					steps.getJSONObject(i).get("stepDestinationLocation");
			Object path = steps.getJSONObject(i).get("path");
			stepjsonobject.put("stepDestinationLocation", stepDestinationLocation);
			stepjsonobject.put("stepOriginLocation", stepOriginLocation);
			stepjsonobject.put("path", path);
			jsonaarray.put(i, stepjsonobject);
		}
		jsonobject.put("steps", jsonaarray);
		return jsonobject;
	}
	
	
	/**
	 * 读取Url
	 * 
	 * @param url
	 * @throws Exception
	 */
	private static JSONObject readJsonFromUrl(String url) throws Exception {
		// Opens the connection and reads the whole body as UTF-8. A reply that is not a JSON
		// object makes the JSONObject constructor throw.
		InputStream is = new URL(url).openStream();
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			String jsonText = readAll(rd);
			JSONObject json = new JSONObject(jsonText);
			return json;
		} finally {
			// The finally block closes the stream on both success and parse failure. Closing the
			// underlying stream is enough, because the readers wrap it.
			is.close();
		}
	}

	/**
	 * Reads one char at a time until read() returns -1, so the body is collected in full however
	 * many chunks it arrives in.
	 */
	private static String readAll(Reader rd) throws Exception {
		StringBuilder sb = new StringBuilder();
		int cp;
		while ((cp = rd.read()) != -1) {
			sb.append((char) cp);
		}
		return sb.toString();
	}

	/**
	 * Null becomes an empty string, so a POI without a city still produces a well-formed region
	 * parameter; other values are UTF-8 percent-encoded.
	 */
	private static String encodeRegion(String region) throws Exception {
		return region == null ? "" : URLEncoder.encode(region, "UTF-8");
	}

}

/*
 * Gives the WeChat adapter two kinds of data access: direct JDBC statements on the AccountBinding,
 * SYS_Operator and OddInformation tables, and Yigo commands for login, form load, image upload,
 * form save and ad hoc queries. The JDBC methods use connection settings fixed once by the static
 * block and open and close a new connection on every call. Each Yigo method builds a fresh
 * context, runs one command and commits only if the command did not throw. The Yigo methods report
 * failure by returning null or false instead of throwing.
 */
package com.vellelia.lrp_v3.mid.wechar;

import cn.zr.wx4j.util.WxUtils;

import com.vellelia.yes.mid.auth.LoginCmd;
import com.vellelia.yes.mid.cmd.data.DBQueryCmd;
import com.vellelia.yes.mid.cmd.data.LoadFormDataCmd;
import com.vellelia.yes.mid.cmd.data.SaveDataCmd;
import com.vellelia.yes.mid.mobile.web.cmd.imge.UploadImageCmd;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.struct.document.FilterMap;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

public class AccountHelper {
	
	private final static String SQLDRIVER;
	private final static String URL;
	private final static String USER;
	private final static String PASSWORLD;

	/**
	 * Only the table name is concatenated into SQL text; every caller-supplied value is bound as a
	 * statement parameter.
	 */
	private final static String TABLE = "AccountBinding";

	static{
		
		// Runs once at class load, reading SQL.properties from the classpath root through WxUtils'
		// class; if load throws IOException the trace is printed and each getProperty below yields
		// null.
		Properties prop = new Properties();
		try {
			prop.load(WxUtils.class.getResourceAsStream("/SQL.properties"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		SQLDRIVER = prop.getProperty("Driver");
		URL = prop.getProperty("URL");
		USER = prop.getProperty("User");
		PASSWORLD = prop.getProperty("Password");
	}
	
	/**
	 * Resolves the login code to an operator id, then records an AccountBinding row for the openId
	 * unless that exact pair already exists. Returns false when the code is unknown or anything
	 * throws. Example: code u1 with operator id 42 and an existing row (42, openId) returns true
	 * without inserting.
	 */
	public static boolean bindData(String userName,String opendId){
		try {
			int oid = -1;
			Class.forName(SQLDRIVER);
			try (Connection conn = DriverManager.getConnection(URL, USER, PASSWORLD)) {
				String sqloid = "select * from SYS_Operator where Code =?";
				PreparedStatement stmt = conn.prepareStatement(sqloid, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				stmt.setString(1, userName);
				ResultSet rsst = stmt.executeQuery();
				if (rsst.next()) {
					// Column 1 of SYS_Operator is read as the operator id; -1 stays as the marker
					// for no matching code.
					oid = rsst.getInt(1);
				}
				if(oid==-1){
					return false;
				}
			
				String s = "select count(*) as num from "+TABLE+" where OID=? and openId=?";
				PreparedStatement countStmt = conn.prepareStatement(s, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				countStmt.setInt(1, oid);
				countStmt.setString(2, opendId);
				ResultSet rs = countStmt.executeQuery();
				// already bound: nothing to insert
				if(rs.next() && rs.getInt("num")>0){  
					return true;
				}
				// Reached only when the count was zero, so calling again with the same pair does
				// not add a duplicate row.
				String sql = "insert into "+TABLE + "(openId,OID) values(?,?)";
				PreparedStatement pst = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
				pst.setString(1, opendId);
				pst.setInt(2, oid);
				pst.executeUpdate();
				pst.close();
				return true;
			}
		} catch (Exception e) {
			// Catches every failure, including a missing driver class or connection error, and
			// turns it into false.
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * True only means LoginCmd.doCmd returned without throwing in a fresh context; any Throwable
	 * is printed and gives false.
	 */
	public static boolean checkLoginData(String userName,String passWorld ){
        DefaultContext create = ContextBuilder.create();
        LoginCmd loginCmd = new LoginCmd(userName, passWorld, 2, -1L, -1L, null, null, -1, null);
        try {
           	loginCmd.doCmd(create);
        }  catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
        return true;
	}
	/**
	 * Returns column 2 of the first binding row for the openId, or null when there is none.
	 * Callers treat null or empty as unbound. Reads by position, so it depends on the table's
	 * column order.
	 */
	public static String checkBind(String openId) throws Exception  {
		Class.forName(SQLDRIVER);
		try (Connection conn = DriverManager.getConnection(URL, USER, PASSWORLD)) {
			String sqloid = "select * from "+TABLE+" where openId =?";
			PreparedStatement stmt = conn.prepareStatement(sqloid, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			stmt.setString(1, openId);
			ResultSet rsst = stmt.executeQuery();
			if (rsst.next()) {
				return rsst.getString(2);
			}
			return null;
		}
	}
	/**
	 * Returns columns 3 and 4 of the first binding row as a two-element array, or null when the
	 * openId has no row; either element is null if that column is null.
	 */
	public static String[] selectLocation(String openId) throws Exception  {
		Class.forName(SQLDRIVER);
		String[] location = new String[2];
		try (Connection conn = DriverManager.getConnection(URL, USER, PASSWORLD)) {
			String sqloid = "select * from "+TABLE+" where openId =?";
			PreparedStatement stmt = conn.prepareStatement(sqloid, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			stmt.setString(1, openId);
			ResultSet rsst = stmt.executeQuery();
			if (rsst.next()) {
				location[0] = rsst.getString(3);
				location[1] = rsst.getString(4);
				return location;
			}
			return null;
		}
	}
	/**
	 * True when at least one binding row for the openId was updated; an openId with no binding row
	 * gives false and stores nothing.
	 */
	public static boolean updateLocation(String latitude,String longitude,String openId) throws Exception {
		Class.forName(SQLDRIVER);
		try (Connection conn = DriverManager.getConnection(URL, USER, PASSWORLD)) {
			String sql = "UPDATE "+TABLE+" SET Latitude =?,Longitude=? WHERE openId =?";
			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, latitude);
			stmt.setString(2, longitude);
			stmt.setString(3, openId);
			int rsst = stmt.executeUpdate();
			if (rsst>0) {
				return true;
			}
			return false;
		}
	}
	/**
	 * Same lookup as checkBind but reads column 2 as an int, with -1 when no row matches.
	 */
	public static int getOperator(String openId) throws Exception {
		Class.forName(SQLDRIVER);
		try (Connection conn = DriverManager.getConnection(URL, USER, PASSWORLD)) {
			String sqloid = "select * from "+TABLE+" where openId =?";
			PreparedStatement stmt = conn.prepareStatement(sqloid, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			stmt.setString(1, openId);
			ResultSet rsst = stmt.executeQuery();
			if (rsst.next()) {
				return rsst.getInt(2);
			}
			return -1;
		}
	}
	/**
	 * Looks up OddInformation by NUM and returns column 2 as an int, or -1 when no row matches.
	 */
	public static int checkOdd(String oddNumber) throws Exception {
		Class.forName(SQLDRIVER);
		try (Connection conn = DriverManager.getConnection(URL, USER, PASSWORLD)) {
			String sqloid = "select * from OddInformation where NUM =?";
			PreparedStatement stmt = conn.prepareStatement(sqloid, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			stmt.setString(1, oddNumber);
			ResultSet rsst = stmt.executeQuery();
			if (rsst.next()) {
				return rsst.getInt(2);
			}
			return -1;
		}
	}
	public static Document loadFormData(String OID){
		FilterMap filterMap = new FilterMap();
	       Document doCmd = null;
	       try {
	           filterMap.setOID(17170L);
	           LoadFormDataCmd loadFormDataCmd = new LoadFormDataCmd("OddInformation", filterMap, null);
	           DefaultContext create = ContextBuilder.create();
	           doCmd = (Document) loadFormDataCmd.doCmd(create);
	           create.commit();
	       } catch (Throwable e) {
	           System.out.println("-----------load失败-----------");
	           e.printStackTrace();
	       }
		
		return doCmd;
	}
	/**
	 * Loads the form identified by dataobjectkey and oid. On any Throwable it prints the key and
	 * oid and returns null, and the commit is skipped.
	 */
	public static Document loadFormData(String dataobjectkey, long oid) {
		FilterMap filterMap = new FilterMap();
       Document rtnDoc = null;
       try {
           filterMap.setOID(oid);
           LoadFormDataCmd loadFormDataCmd = new LoadFormDataCmd(dataobjectkey, filterMap, null);
           DefaultContext context = ContextBuilder.create();
           rtnDoc = (Document) loadFormDataCmd.doCmd(context);
           context.commit();
       } catch (Throwable e) {
			System.out.println("-----------DataObjectKey:" + dataobjectkey + "" + "OID="
                   + oid + "失败-----------");
			e.printStackTrace();
		}
		return rtnDoc;
	}
	
	/**
	 * Stores the stream as an OddInformation image named fileName plus .png and returns the
	 * command's string result, or null if it throws.
	 */
	public static String uploadimage(InputStream is, String fileName) {
		FilterMap filterMap = new FilterMap();
		filterMap.setOID(1L);

		UploadImageCmd uploadImageCmd = new UploadImageCmd("OddInformation",fileName+".png",1L, is);
		String doCmd = null;
		try {
			DefaultContext create = ContextBuilder.create();
			doCmd = (String) uploadImageCmd.doCmd(create);
			create.commit();
		} catch (Throwable e) {
			System.out.println("-----------upload失败-----------");
			e.printStackTrace();
		}
		return doCmd;
	}
	
	/**
	 * Saves the document as OddInformation and returns the command's result document, or null on
	 * failure, in which case there is no commit.
	 */
	public static Document saveFormDate(Document document) {
		SaveDataCmd saveDataCmd = new SaveDataCmd("OddInformation", document);
		Document doCmd = null;
		try {
			DefaultContext create = ContextBuilder.create();
			doCmd = (Document) saveDataCmd.doCmd(create);
			create.commit();
		} catch (Throwable e) {
			System.out.println("-----------save失败-----------");
			e.printStackTrace();
		}
		return doCmd;
	}
	
	/**
	 * Modifies the given document in place and returns the same instance. A null document throws
	 * NullPointerException here.
	 */
	public static Document insertImageRow(Document document, String fileName) {
		DataTable dataTable = document.get("pic");
		dataTable.insert(Integer.MAX_VALUE);
		dataTable.setObject("pic", fileName);
		
		return document;
	}
	
	/**
	 * Runs sql with params bound in list order and returns the result table, or null if the
	 * command throws.
	 */
	public static DataTable dbQuery(String sql,List<Object> params){
		DBQueryCmd dbQueryCmd = new DBQueryCmd(sql, params);
		DefaultContext create = ContextBuilder.create();
	    DataTable doCmd = null;
		try {
			doCmd = (DataTable) dbQueryCmd.doCmd(create);
			create.commit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return doCmd;
	}
}

/*
 * Registers a driver. The nine call parameters carry the mobile number, the password and its
 * confirmation, a truck type code and five attachment URLs. All other applicant data is read from
 * the LRP_DriverApply_H table of the caller's current document. Once the two passwords match, it
 * saves a new LRP_Driver record holding the hashed password. It then builds and saves a new
 * LRP_DriverApply document that points back to that driver, adds truck details only for self-owned
 * vehicles, and adds five attachment rows.
 */
package com.vellelia.lrp_v3.mid.tmsdriverapp;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IUnsafeExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;

public class LRP_DriverRegister implements IUnsafeExtService {
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		// paras is read by position: 0 mobile, 1 password, 2 confirmation, 3 truck type code, 4 to
		// 8 attachment URLs. A list with fewer than nine entries makes get throw before anything
		// is saved.
		String mobile = TypeConvertor.toString(paras.get(0));
		String passWord = TypeConvertor.toString(paras.get(1));
		String confirm_password = TypeConvertor.toString(paras.get(2));
		String truckType = TypeConvertor.toString(paras.get(3));
		String url = TypeConvertor.toString(paras.get(4));
		String url1 = TypeConvertor.toString(paras.get(5));
		String url2 = TypeConvertor.toString(paras.get(6));
		String url3 = TypeConvertor.toString(paras.get(7));
		String url4 = TypeConvertor.toString(paras.get(8));
		// These header values come from the current row of the caller's document, not from paras.
		DataTable dtDriver = context.getDocument().get("LRP_DriverApply_H");
		String driverName = dtDriver.getString("DriverName");
		String idCardNo = dtDriver.getString("IDCardNo");
		String contactAddress = dtDriver.getString("ContactAddress");
		String licenseNo = dtDriver.getString("LicenseNo");
		Integer isSelfCar = dtDriver.getInt("IsSelfCar");
		String drivingLicenseType = dtDriver.getString("DrivingLicenseType");
		String selfIntroduction = dtDriver.getString("SelfIntroduction");
		
		String driverCity = dtDriver.getString("DriverCity");
		Long cityOid= dtDriver.getLong("City");		
		Long  districtOid= dtDriver.getLong("District");
		
		System.out.println(cityOid+"aaaaaaaaa"+districtOid);
		// The exact, case-sensitive comparison runs before hashing or any save, so a mismatch
		// persists nothing and raises user error code 2.
		if(!(passWord.equals(confirm_password))){
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0100", "两次输入的密码不一致");
			throw new CustomUserException(2,errormsg);
		}
		// Only the hex digest is stored; LRP_GuestLogin hashes the entered password the same way
		// and compares digests.
		passWord = shaEncode(passWord);
		
		MetaDataObject dataObject = context.getVE().getMetaFactory().getDataObject("LRP_Driver");
		Document document = DocumentUtil.newDocument(dataObject);
		document.setNew();
		DataTable table = document.get("LRP_Driver");
		// Code and Mobile both receive the mobile number, so a driver logs in with that number,
		// which LRP_GuestLogin matches against upper(Code).
		table.setString("Code",mobile);
		table.setString("Name",driverName);
		table.setString("Mobile",mobile);
		table.setString("IDCardNo",idCardNo);
		table.setString("ContactAddress",contactAddress);
		table.setString("LicenseNo",licenseNo);
		
		table.setString("DriverCity", driverCity);
		table.setLong("City", cityOid);
		table.setLong("District", districtOid);
		
		
		table.setString("Password",passWord);
		// These are fixed starting values set on every new driver, not taken from input.
		table.setInt("IsFranchise", 1);
		table.setInt("ApprovalStatus",10);
		SaveData saveData = new SaveData(dataObject, null, document);
		saveData.save(context);
		
		// The application's DriverId is read from the driver row's OID after the driver save, so
		// the driver must be saved before the application is filled.
		MetaDataObject dobject = context.getVE().getMetaFactory().getDataObject("LRP_DriverApply");;
		Document doc = DocumentUtil.newDocument(dobject);
		DefaultContext nContext = new DefaultContext(context);
		doc.setNew();
		DataTable dtApplyH = doc.get("LRP_DriverApply_H");
		DataTable dtApplyL = doc.get("LRP_DriverApply_Att_L");
		
		
		///产生driver 的oid
		dtApplyH.setLong("DriverId", table.getLong("OID"));
		
		
		
		dtApplyH.setString("DriverName", driverName);
		dtApplyH.setString("Mobile", mobile);
		dtApplyH.setString("IDCardNo", idCardNo);
		dtApplyH.setString("ContactAddress", contactAddress);
		dtApplyH.setString("LicenseNo", licenseNo);
		dtApplyH.setInt("IsSelfCar", isSelfCar);
		dtApplyH.setString("DrivingLicenseType", drivingLicenseType);
		dtApplyH.setString("SelfIntroduction", selfIntroduction);
		dtApplyH.setObject("ApplyDateTime", new Date());
		dtApplyH.setInt("Status",1010);
		// Truck fields are copied only when IsSelfCar is 1; otherwise they keep the new document's
		// defaults.
		if(isSelfCar ==1){
			dtApplyH.setString("TruckLicenseNo", dtDriver.getString("TruckLicenseNo"));
			String sql ="select * from LRP_TruckType where code = ?";
			DataTable truckQuery= context.getDBManager().execPrepareQuery(sql, new Object[] {truckType });
			// TruckTypeId stays 0 when no LRP_TruckType row has the given code.
			Long truckTypeId = 0L;
			if(truckQuery.size() > 0){
			truckTypeId= truckQuery.getLong("oid");	
			}
			dtApplyH.setLong("TruckTypeId",truckTypeId);
			dtApplyH.setString("BrandModel", dtDriver.getString("BrandModel"));
			dtApplyH.setString("EngineNo", dtDriver.getString("EngineNo"));
			dtApplyH.setString("ChassisNo", dtDriver.getString("ChassisNo"));
			dtApplyH.setString("VINNo", dtDriver.getString("VINNo"));
			dtApplyH.setNumeric("LoadWeight", dtDriver.getNumeric("LoadWeight"));
			dtApplyH.setNumeric("LoadCubage", dtDriver.getNumeric("LoadCubage"));
		}
		
		// Each insert appends a row that the following setters fill, giving five rows with
		// SEQUENCE 1 to 5 and URLs url to url4 in that order. An empty URL still gets its own row.
		dtApplyL.insert();
		dtApplyL.setInt("SEQUENCE",1);		
		dtApplyL.setString("Url", url);
		dtApplyL.insert();
		dtApplyL.setString("Url", url1);
		dtApplyL.setInt("SEQUENCE",2);
		dtApplyL.insert();
		dtApplyL.setString("Url", url2);
		dtApplyL.setInt("SEQUENCE",3);
		dtApplyL.insert();
		dtApplyL.setString("Url", url3);
		dtApplyL.setInt("SEQUENCE",4);
		dtApplyL.insert();
		dtApplyL.setString("Url", url4);
		dtApplyL.setInt("SEQUENCE",5);
		// The application is saved through the child context created from the caller's context.
		SaveData nsaveData = new SaveData("LRP_DriverApply", null, doc);
		nsaveData.save(nContext);
	
		return true;
	}
	
	
	/**
	 * Digests the UTF-8 bytes with the standard "SHA" (SHA-1) algorithm and returns lowercase hex,
	 * two characters per byte, so the 20-byte digest becomes 40 characters.
	 */
	private static String shaEncode(String inStr) throws Exception {
        MessageDigest sha = null;
        try {
            sha = MessageDigest.getInstance("SHA");
        } catch (Exception e) {
            throw e;
        }

        byte[] byteArray = inStr.getBytes("UTF-8");
        byte[] md5Bytes = sha.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            // Masking with 0xff turns the signed byte into 0 to 255, so byte -1 gives 255 and "ff"
            // rather than the sign-extended "ffffffff".
            int val = ((int) md5Bytes[i]) & 0xff;
            // Values below 16 get a leading zero, so byte 10 becomes "0a" rather than "a" and the
            // hex length stays fixed.
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }
}

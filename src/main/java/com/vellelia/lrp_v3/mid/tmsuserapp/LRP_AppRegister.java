/*
 * Registers a new app user from eight positional parameters. Both password fields arrive encrypted
 * and are decrypted with the system private key, then re-encrypted with the public key for
 * storage. The input is checked in a fixed order, and the first failure throws CustomUserException
 * code 1 with a localized message. On success a new LRP_Owner record is saved first. Its OID is
 * then read back by code and name and linked into a new LRP_OwnerUser record, which is saved last,
 * and the method returns true.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.para.SysPara;
import com.vellelia.yigo.mid.rsa.RSAClientUtil;
import com.vellelia.yigo.mid.rsa.RSAMidUtil;
import com.vellelia.yigo.mid.service.IUnsafeExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LRP_AppRegister implements IUnsafeExtService {
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		// Parameter order: nickname, real name, mobile, encrypted password, encrypted
		// confirmation, dispatch organisation OID, the inviter's code, and the SMS verification
		// code. Only the two names are trimmed.
		String nickname = TypeConvertor.toString(paras.get(0)).trim();
		String realName = TypeConvertor.toString(paras.get(1)).trim();
		String mobile = TypeConvertor.toString(paras.get(2));
		String password = TypeConvertor.toString(paras.get(3));
		String confirm_password = TypeConvertor.toString(paras.get(4));
		Long org = TypeConvertor.toLong(paras.get(5));
		String beInvitedCode = TypeConvertor.toString(paras.get(6));
		String code = TypeConvertor.toString(paras.get(7));

		// 获取私钥
		String privateKey = SysPara.getInstance().get("PrivateKey");
		// 解密
		String priPassword = RSAClientUtil.decryptByPrivate(privateKey, password);
		String priconfirm_password = RSAClientUtil.decryptByPrivate(privateKey, confirm_password);
		// 获取公钥
		String publicKey = SysPara.getInstance().get("PublicKey");

		// From here on, password holds the public-key ciphertext that gets stored. The match check
		// at 173 compares the decrypted plaintexts instead.
		password = RSAMidUtil.encryptByPublic(publicKey, priPassword);
		confirm_password = RSAMidUtil.encryptByPublic(publicKey, priconfirm_password);

		if (org == 0) {
			
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0115","调度组织不可为空，请重新确认!");

			throw new CustomUserException(1, errormsg);
		}
		if (nickname.equals("")) {
			
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0116","用户名不可为空!");
			
			throw new CustomUserException(1, errormsg);
		}
		// A character that takes more than one byte in the platform default charset makes the byte
		// count exceed the character count. For example, "ab中" has 3 characters but more than 3
		// bytes, so any such character is rejected, not only Chinese.
		if (nickname.length() < nickname.getBytes().length) {
			
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0117","用户名不可包含中文!");

			throw new CustomUserException(1, errormsg);
		}
		// The invitation code is optional. When one is given, it must equal the InviteCode of an
		// existing USER_Operator.
		if (!beInvitedCode.equals("")) {
			String strSql = "select InviteCode from USER_Operator where InviteCode = ?";

			DataTable strTab = context.getDBManager().execPrepareQuery(strSql, beInvitedCode);

			if (strTab.size() == 0) {
				
				String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0118","邀请码输入错误，请重新确认！");
				
				throw new CustomUserException(1,errormsg);
			}
		}
		if (!priPassword.equals(priconfirm_password)) {
			
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0100","两次输入的密码不一致");
			
			throw new CustomUserException(1, errormsg);
		}
		// Uniqueness is checked against Code because the nickname is also written into Code at
		// 228.
		String nicknameSql = "select Nickname from USER_Operator where Code = ?";
		DataTable nickQuery = context.getDBManager().execPrepareQuery(nicknameSql, nickname);
		if (nickQuery.size() != 0) {
			
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0119","用户名已存在，请重新输入!");
			
			throw new CustomUserException(1, errormsg);
		}
		// Names made only of digits, such as "12345", are rejected; a mix such as "a123" passes.
		if (isDigit(nickname)) {
			
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0120","用户名不能只有数字!");
			
			throw new CustomUserException(1, errormsg);
		}
		if (mobile.length() == 0) {
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0121","手机号不能为空，请重新确认!");
			
			throw new CustomUserException(1, errormsg);
		}
		String mobileSql = "select Mobile from USER_Operator where Mobile = ?";
		DataTable mobileQuery = context.getDBManager().execPrepareQuery(mobileSql, mobile);
		if (mobileQuery.size() != 0) {
			
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0122","手机号已注册，请重新确认!");
			
			throw new CustomUserException(1, errormsg);
		}
		
		// The code must belong to this mobile number and must not have expired by the current
		// server time.
		String codeStr = "select code from LRP_VerificationCode where code = ? and Mobile = ? and ExpireTime >= ?";
		DataTable codeQuery = context.getDBManager().execPrepareQuery(codeStr,code,mobile,new Date());
		if(codeQuery.size() == 0){
			
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0110","验证码已过期或输入不正确!");
			
			throw new CustomUserException(1, errormsg);
		}
						// 查询调度组织的默认仓库中心
		String wareIdSql = "select DefaultWarehouseCenterId from LRP_DispatchOrg where OID=?";
		// If the organisation has no row here, the warehouse centre falls back to 0 at 239.
		DataTable wareIdtbl = context.getDBManager().execPrepareQuery(wareIdSql, org);

		// The Admin operator's OID is recorded as OperatorID on the new user.
		String oidsql = "select OID from SYS_Operator where Code='Admin'";
		DataTable oidQuery = context.getDBManager().execPrepareQuery(oidsql);

		MetaDataObject dataObject = context.getVE().getMetaFactory().getDataObject("LRP_OwnerUser");
		Document document = DocumentUtil.newDocument(dataObject);// 表头对象，多表用数组
		document.setNew();
		DataTable table = document.get("LRP_OwnerUser");// 空表
		table.setString("Nickname", nickname);
		table.setString("RealName", realName);
		table.setString("Code", nickname);
		table.setString("Name", realName);
		table.setString("Mobile", mobile);

		table.setString("Password", password);

		table.setLong("DefaultDispatchOrgId", org);
		table.setString("BeInvitedCode", beInvitedCode);
		if (wareIdtbl.size() > 0) {
			table.setLong("DefaultWarehouseCenterId", TypeConvertor.toLong(wareIdtbl.getObject("DefaultWarehouseCenterId")));
		} else {
			table.setLong("DefaultWarehouseCenterId", 0l);
		}

		// 生成随机数位邀请码
		String InviteCode = TypeConvertor.toString(new LRP_GetRandomString().doCmd(context, null));
		table.setString("InviteCode", InviteCode);
		
		try {
			// If no Admin operator exists, reading row 0 throws, and that is turned into the
			// Error0123 user message.
			table.setLong("OperatorID", oidQuery.getLong(0, "OID"));
		} catch (Exception e) {   
			
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0123","没有操作员admin!");
			
			throw new CustomUserException(1, errormsg);
		}

		// The user save is prepared here but runs only at 279, after OwnerId is filled in from the
		// owner record saved in between.
		SaveData saveData = new SaveData(dataObject, null, document);
		
		
		MetaDataObject dobject = context.getVE().getMetaFactory().getDataObject("LRP_Owner");
		Document doc = DocumentUtil.newDocument(dobject);
		// The owner document is saved with its own DefaultContext built from the current one.
		DefaultContext ncontext = new DefaultContext(context);
		doc.setNew();
		DataTable dtOwnerH = doc.get("LRP_Owner");
		dtOwnerH.setString("Code", nickname);
		dtOwnerH.setString("Name", realName);
		
		SaveData nsaveData = new SaveData("LRP_Owner", null, doc);
		
		nsaveData.save(ncontext);
		
		
		// The owner's OID is found by the Code and Name just written, so the owner save at 268
		// must come before this query.
		String queryOwneroOID = "select oid from LRP_Owner where Code=? and Name=?";
		
		DataTable OwneroOIDt=context.getDBManager().execPrepareQuery(queryOwneroOID,nickname,realName);
		
		Long Owneroid=TypeConvertor.toLong(OwneroOIDt.getObject("oid"));
		
		table.setLong("OwnerId", Owneroid);
		
		// Saving the user last ensures the stored row carries the OwnerId from 277.
		saveData.save(context);
		return true;
	}

	/**
	 * Uses matches(), so the whole string must be one or more digits; an empty string returns
	 * false.
	 */
	public boolean isDigit(String strNum) {
		Pattern pattern = Pattern.compile("[0-9]{1,}");
		Matcher matcher = pattern.matcher(strNum);
		return matcher.matches();
	}
}

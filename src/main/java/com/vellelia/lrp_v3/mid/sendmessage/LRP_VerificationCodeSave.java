/*
 * Creates a six-digit verification code for the mobile number given as the first parameter. It
 * stores the code with an expiry time in LRP_VerificationCode and then sends it by text message
 * through SendMessage. The record is saved before the message goes out, and true is returned only
 * after the send call completes.
 */
package com.vellelia.lrp_v3.mid.sendmessage;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IUnsafeExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class LRP_VerificationCodeSave implements IUnsafeExtService{
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> params) throws Throwable {
		String mobile = TypeConvertor.toString(params.get(0));
		String base = "0123456789";
		Random random = new SecureRandom();
		StringBuffer sb = new StringBuffer();
		// Each of the six digits is drawn independently from SecureRandom, so leading zeros can
		// occur and are kept, since the code is built as a string.
		for (int i = 0; i < 6; i++) {  
            int number = random.nextInt(base.length());  
            sb.append(base.charAt(number));  
        }  
		String code = sb.toString();
		// The expiry is this time plus 1800000 ms, which is 30 × 60 × 1000.
		Date now = TypeConvertor.toDate(new Date());
		// the code stays valid for 30 minutes
		Date afterDate = TypeConvertor.toDate(new Date(now.getTime() + 1800000));
		MetaDataObject dataObject = context.getVE().getMetaFactory().getDataObject("LRP_VerificationCode");
		Document document = DocumentUtil.newDocument(dataObject);
		document.setNew();
		DataTable table = document.get("LRP_VerificationCode");
		table.setString("Mobile", mobile);
		table.setString("Code",code);
		table.setDateTime("ExpireTime", afterDate);
		SaveData saveData = new SaveData(dataObject,null,document);
		saveData.save(context);
		SendMessage send = new SendMessage();
		send.sendMessage(mobile, code);
		return true;
	}
}

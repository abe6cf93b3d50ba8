/*
 * Marks a user's issued coupon as used by a bill. doCmd takes exactly three parameters: coupon
 * OID, owner user id and the using bill number. It finds the issue record by CouponId and
 * OwnerUserId, loads it as a document, stamps UseNo and UseDatetime and saves it. The result is
 * null whether or not a record was found.
 */
package com.vellelia.lrp_v3.mid.coupon;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;
import java.util.Date;

public class LRP_UpdateCouponRecord implements IExtService {
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {

		// Any parameter count other than three throws the localized Error0062 message.
		if (paras.size() != 3) {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0062", "参数错误，请确认！");
			throw new CustomUserException(1, errormsg);
		}

		long couponid = TypeConvertor.toLong(paras.get(0));

		long owneruserid = TypeConvertor.toLong(paras.get(1));// user id

		String billno = TypeConvertor.toString(paras.get(2));

		String sql = "select * from LRP_CouponRecords where CouponId=? and OwnerUserId=?";

		DataTable dt = context.getDBManager().execPrepareQuery(sql, new Object[] { couponid, owneruserid });

		// 领取记录
		if (dt.first()) {
			long oid = dt.getLong("OID");

			DefaultContext cContext = ContextBuilder.getDefaultContext(context, oid);

			// 加载单据记录
			LoadData ld = new LoadData("LRP_CouponRecords", oid);
			Document doc = ld.load(cContext, null);

			// doc.get(0) is the document's first table, whose current row is the record header
			// that receives the usage fields.
			doc.get(0).setString("UseNo", billno);
			doc.get(0).setDateTime("UseDatetime", new Date());

			// 保存
			SaveData sa = new SaveData("LRP_CouponRecords", null, doc);

			// Saves through the context built for this record's OID.
			sa.save(cContext);
		}

		return null;
	}
}

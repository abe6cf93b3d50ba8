/*
 * Issues a coupon to a user by creating an LRP_CouponRecords document. doCmd takes a coupon number
 * and an owner user id and looks the coupon up by No. Only when it is found does doCmd call
 * genNewCouponRecord. That method loads the coupon through getCouponInfo, fills the record header
 * and saves it in a child context, then commits. An unknown coupon number creates nothing and
 * still returns true.
 */
package com.vellelia.lrp_v3.mid.coupon;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.util.ArrayList;
import java.util.Date;

public class LRP_GenCouponRecord implements IExtService {
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {

		// Any parameter count other than two throws the localized Error0062 message.
		if (paras.size() != 2) {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0062", "参数错误，请确认！");
			throw new CustomUserException(1, errormsg);
		}

		String couponNo = TypeConvertor.toString(paras.get(0));

		long owneruserid = TypeConvertor.toLong(paras.get(1));// user id

		String sql = "select * from LRP_Coupon where no=?";

		DataTable dt = context.getDBManager().execPrepareQuery(sql, new Object[] { couponNo });

		// 有值才处理
		if (dt.first()) {
			// If several coupons share the same No, only the first returned row is issued.
			genNewCouponRecord(context, dt.getLong("OID"), owneruserid);
		}

		return true;

	}

	/**
	 * Copies the coupon's OID and name, the owner, the current time and status 100 into the new
	 * record's header row.
	 */
	public void genNewCouponRecord(DefaultContext context, long couponid, long owneruserid) throws Throwable {
		Document couponDoc = getCouponInfo(context, couponid);
		DataTable couponDt = couponDoc.get("LRP_Coupon");
		couponDt.first();//记录1行

		DefaultContext fcontext = new DefaultContext(context);

		MetaDataObject dataObject = fcontext.getVE().getMetaFactory().getDataObject("LRP_CouponRecords");

		Document CouponRecordDoc = DocumentUtil.newDocument(dataObject);

		// The document is flagged as new so that the save inserts a record.
		CouponRecordDoc.setNew();

		DataTable CouponRecordHeaddt = CouponRecordDoc.get("LRP_CouponRecords");

		CouponRecordHeaddt.first();

		CouponRecordHeaddt.setLong("CouponId", couponDt.getLong("OID"));
		CouponRecordHeaddt.setString("CouponName", couponDt.getString("name"));
		CouponRecordHeaddt.setLong("OwnerUserId", owneruserid);
		CouponRecordHeaddt.setDateTime("DistributeDatetime", new Date());

		CouponRecordHeaddt.setInt("Status", 100);

		SaveData sa = new SaveData("LRP_CouponRecords", null, CouponRecordDoc);
		fcontext.setDataObject(fcontext.getVE().getMetaFactory().getDataObject("LRP_CouponRecords"));

		sa.save(fcontext);

		// The commit goes through the child context's database manager, so the record is persisted
		// before this method returns.
		fcontext.getDBManager().commit();
	}

	// 从上下文中加载指定单据
	private Document getCouponInfo(DefaultContext context, long couponid) throws Throwable {
		// Builds a context bound to the coupon OID before LoadData reads the LRP_Coupon document
		// from it.
		DefaultContext cContext = ContextBuilder.getDefaultContext(context, couponid);

		LoadData ld = new LoadData("LRP_Coupon", couponid);
		Document doc = ld.load(cContext, null);

		return doc;
	}

}

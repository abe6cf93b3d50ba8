/*
 * Grants a promotion to a user. It loads the promotion header joined with its coupon lines and
 * checks the status, the validity window and the per-user limit. It then records the grant in the
 * user promotion log and creates coupon records through LRP_GenCouponRecord. The parameters are
 * the promotion id, the owner user id and an optional destination user id that defaults to 0. For
 * share activities the coupons go to the destination user, otherwise to the owner. Any failed
 * check throws CustomUserException with code 2 and a localized message before anything is saved.
 */
package com.vellelia.lrp_v3.mid.promotions;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.lrp_v3.mid.coupon.LRP_GenCouponRecord;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.util.ArrayList;
import java.util.Date;

public class LRP_GenPromotionsRecord implements IExtService{
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		Long PromotionsID = TypeConvertor.toLong(paras.get(0));
		Long OwnerUserID = TypeConvertor.toLong(paras.get(1));
		Long DestOwnerUserId = 0L;
		if(paras.size()>2)
		{
			DestOwnerUserId = TypeConvertor.toLong(paras.get(2));
		}
		
		// The join returns one row per coupon line and repeats the header columns on each row, so
		// header fields are read from row 0 and every row is walked later for coupons.
		String sql  = "Select h.OID,h.Status,h.No,h.Name,h.ActivityType,h.LimitsPerUser,h.EffectiveDateTime,h.ExpireDateTime,l.CouponId,l.Qty from LRP_Promotions_H h join LRP_Promotions_L l on h.soid = l.soid where h.oid = ?";
		
		DataTable dt = context.getDBManager().execPrepareQuery(sql, PromotionsID);
		
		// A promotion with no lines yields no rows and is reported the same way as an unknown id.
		if(dt.size() ==0)
		{
			String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0078", "未能找到id为");
			String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0079", "的活动记录");
			throw new CustomUserException(2,errormsg1+PromotionsID+errormsg2);
		}
		String Name = dt.getString(0,"Name");
		Integer Status = dt.getInt(0,"Status");
		Integer ActivityType = dt.getInt(0,"ActivityType");
		// only activities with status 200 can be received
		if(Status != 200)
		{
			String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0080", "活动");
			String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0081", "状态错误");
			throw new CustomUserException(2,errormsg1+Name+errormsg2);
		}
		Date d = new Date();
		Date EffectiveDateTime = dt.getDateTime(0,"EffectiveDateTime");
		// A current time before EffectiveDateTime is rejected; a time exactly equal to either
		// bound passes both checks.
		if(d.compareTo(EffectiveDateTime)<0)
		{
			String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0080", "活动");
			String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0082", "还未生效");
			throw new CustomUserException(2,errormsg1+Name+errormsg2);
		}
		Date ExpireDateTime = dt.getDateTime(0,"ExpireDateTime");
		if(d.compareTo(ExpireDateTime)>0)
		{
			String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0080", "活动");
			String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0083", "已经失效");
			throw new CustomUserException(2,errormsg1+Name+errormsg2);
		}
		Integer LimitsPerUser = dt.getInt(0,"LimitsPerUser");
		// A limit of zero or less skips both count checks, so grants are then unlimited.
		if(LimitsPerUser >0)
		{
			// activity type 2 is a share activity: coupons go to the destination user
			if(ActivityType == 2)
			{
				if(DestOwnerUserId.equals(0L))
				{
					String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0084", "分享活动");
					String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0085", "未指定被分享人");
					throw new CustomUserException(2,errormsg1+Name+errormsg2);
				}
				sql = "Select * from LRP_UserPromotionsLog where PromotionId = ? and OwnerUserId = ? and DestOwnerUserId = ?";
				DataTable dtExist = context.getDBManager().execPrepareQuery(sql, PromotionsID,OwnerUserID,DestOwnerUserId);
				// Only log rows for this exact owner and destination pair count. With a limit of
				// 1, one earlier share to the same destination rejects, while a share to a
				// different destination still passes.
				if(dtExist.size() >= LimitsPerUser)
				{
					String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0086", "活动");
					String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0087", "已经超过分享次数限制");
					throw new CustomUserException(2,errormsg1+Name+errormsg2);
				}
			}
			else
			{
				// Here the count ignores the destination, so every earlier grant of this promotion
				// to the owner counts toward the limit.
				sql = "Select * from LRP_UserPromotionsLog where PromotionId = ? and OwnerUserId = ?";
				DataTable dtExist = context.getDBManager().execPrepareQuery(sql, PromotionsID,OwnerUserID);
				if(dtExist.size() >= LimitsPerUser)
				{
					String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0086", "活动");
					String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0088", "已经超过领取次数限制");
					throw new CustomUserException(2,errormsg1+Name+errormsg2);
				}
			}
		}
		// The log row is saved before any coupon is created, using a context built from the
		// current one, while the coupon calls below use the original context.
		MetaDataObject mo = context.getVE().getMetaFactory().getDataObject("LRP_UserPromotionsLog");
		Document doc = DocumentUtil.newDocument(mo);
		DataTable dtLog = doc.get("LRP_UserPromotionsLog");
		doc.setNew();
		dtLog.setLong(0,"OwnerUserId",OwnerUserID);
		dtLog.setLong(0,"PromotionId",PromotionsID);
		dtLog.setDateTime(0,"ReceiveTime",new Date());
		// For non-share activities this stores 0 when no third parameter was passed.
		dtLog.setLong(0,"DestOwnerUserId",DestOwnerUserId);
		DefaultContext ncontext = new DefaultContext(context);
		SaveData save = new SaveData(mo,null,doc);
		save.save(ncontext);
		LRP_GenCouponRecord obj = new LRP_GenCouponRecord();
		// Each line produces Qty coupons: lines with Qty 2 and 3 give five genNewCouponRecord
		// calls, and 1 is returned once all of them finish.
		for (int i = 0; i<dt.size(); i++)
		{
			Long CouponId = dt.getLong(i,"CouponId");
			Long Qty = dt.getLong(i,"Qty");
			for(int j = 0; j<Qty; j++)
			{
				if(ActivityType == 2)
				{
					obj.genNewCouponRecord(context,CouponId,DestOwnerUserId);
				}
				else
				{
					obj.genNewCouponRecord(context,CouponId,OwnerUserID);
				}
			}
		}
		return 1;
	}
}

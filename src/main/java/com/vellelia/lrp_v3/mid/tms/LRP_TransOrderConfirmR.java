/*
 * Undoes a transport order confirmation by deleting the transport jobs created for it. doCmd
 * requires the order head at status 200 and looks up every job carrying the order's number. It
 * fails on the first job whose status is not 200; jobs handled earlier in the loop have already
 * gone through deleteTJBill by then. Each job is loaded and removed through its own context copy.
 */
package com.vellelia.lrp_v3.mid.tms;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.DeleteData;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;

public class LRP_TransOrderConfirmR implements IExtService {

	public LRP_TransOrderConfirmR() {
	}

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> Params) throws Throwable {
		// 当前单据为运输订单。如果订单状态不处于已确认，不能取消确认。
		DataTable dtHead = context.getDocument().get("LRP_TransportOrder_H");
		
		dtHead.first();
		if(dtHead.getInt("Status") != 200) {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0094", "运输订单不是已确认状态，不能撤销确认！");
			throw new CustomUserException(1, errormsg);
		}
		
		// 查找对应的作业单，检查作业单的状态，如果不是 200 的不能进行撤销确认操作。
		// 撤销操作，直接删除对应的作业单即可。
		String toNo = dtHead.getString("No");
		String tjSql = "select Status,No,OID from LRP_TransportJob_H where OrderNo=?";
		DataTable tjDt = context.getDBManager().execPrepareQuery(tjSql, toNo);
		// With no jobs there is nothing to delete and this returns true, while a run that deleted
		// jobs returns null.
		if(tjDt.size() < 1) {
			return true;
		}
		tjDt.beforeFirst();
		while(tjDt.next()) {
			if(tjDt.getInt("Status") != 200) {
				String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0095", "存在作业单：");
				String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0096", "不是已确认状态，不能撤销确认！");
				throw new CustomUserException(1, errormsg1 + tjDt.getString("No") + errormsg2);
			}
			// 删除作业单
			LoadData loadData = new LoadData("LRP_TransportJob" , TypeConvertor.toLong(tjDt.getObject("OID")));
			// 使用新的Context加载和删除作业单
			DefaultContext fContext = new DefaultContext(context);
			// The job is loaded as a whole document by its OID and then handed to deleteTJBill.
			Document doc = loadData.load(fContext,null);
			
			deleteTJBill(fContext, doc);
		}
		
		return null;
	}

	
	private void deleteTJBill(DefaultContext context ,Document doc) throws Throwable{
		// 将作业单删除.
		DeleteData deleteData = new DeleteData("LRP_TransportJob" , doc);
		deleteData.delete(context);
	}
}

/*
 * Deletes every outbound notice whose ReturnNoticeNo equals the number passed as the first
 * parameter. Each match is loaded as a full document and removed through the document delete path.
 * The method returns true when nothing matches and null after deleting.
 */
package com.vellelia.lrp_v3.mid.wms;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.DeleteData;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;

public class LRP_ExchangeConfirmR  implements IExtService {
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		String noticeNo = TypeConvertor.toString(paras.get(0));

		// 根据传递的单号，删掉相应的出库通知单
		String outSql = "select oid from lrp_OutboundNotice_h where ReturnNoticeNo = ? ";

		DataTable outDt = context.getDBManager().execPrepareQuery(outSql, new Object[] { noticeNo });

		if (outDt.size() < 1) {
			return true;
		}

		outDt.beforeFirst();
		while (outDt.next()) {
			LoadData ld = new LoadData("LRP_OutboundNotice", TypeConvertor.toLong(outDt.getObject("OID")));

			// Each notice is loaded and deleted in its own child context derived from the
			// caller's.
			DefaultContext fContext = new DefaultContext(context);
			Document doc = ld.load(fContext, null);

			deleteTJBill(fContext, doc);
		}

		return null;
	}

	private void deleteTJBill(DefaultContext context, Document doc) throws Throwable {
		DeleteData d = new DeleteData("LRP_OutboundNotice", doc);
		d.delete(context);
	}

}

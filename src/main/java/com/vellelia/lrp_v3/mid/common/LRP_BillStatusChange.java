/*
 * Sets the head status of one document and saves it; for LRP_WMTx documents it also sets the
 * finish time and the line statuses. The params are data object key, OID, head status and detail
 * status. The document is loaded and saved in a new context derived from the caller's. Before the
 * save, LRP_PlatformReservation rows whose RefOID equals the OID are deleted through the caller's
 * DB manager. Returns true.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;
import java.util.Date;

public class LRP_BillStatusChange implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		String dataObjectKey = TypeConvertor.toString(paras.get(0));
		Long OID = TypeConvertor.toLong(paras.get(1));
		Integer status = TypeConvertor.toInteger(paras.get(2));
		Integer detailStatus = TypeConvertor.toInteger(paras.get(3));


		System.out.print(status + "  " + detailStatus);

		LoadData load = new LoadData(dataObjectKey, OID.longValue());
		DefaultContext ncontext = new DefaultContext(context);
		Document doc = load.load(ncontext, null);

		// 首表状态

		DataTable dtHead = doc.get(0);

		dtHead.setInt(0, "Status", status);


		// LRP_WMTx单据：更新完成时间，并修改明细状态

		if (detailStatus > 0) {
			if (dataObjectKey.equalsIgnoreCase("LRP_WMTx") ) {

				if (dtHead.getInt("Status") != 900) {
					dtHead.setDateTime(0, "FinishDateTime", null);
				} else {
					dtHead.setDateTime(0, "FinishDateTime", new Date());
				}

				DataTable dtDetail = doc.get("LRP_WMTx_L");
				// Every line of LRP_WMTx_L receives the same detail status; the head status is not
				// copied to the lines.
				for (int i = 0; i < dtDetail.size(); i++) {
					dtDetail.setInt(i, "Status", detailStatus);

				}
			}

		}

		String deleteSql = "delete from LRP_PlatformReservation where RefOID =?";

		context.getDBManager().execPrepareUpdate(deleteSql,new Object[]{OID});

		SaveData save = new SaveData(dataObjectKey, null, doc);
		save.save(ncontext);

		return true;
	}

}

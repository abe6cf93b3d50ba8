/*
 * Confirms an order. It loads the document named by a data object key and OID, sets Status to 200
 * on the given table, awards points to the order's owner user through LRP_AddPoints, and then
 * saves the document. Points are awarded before the save, using the order's TotalAmount as the
 * quantity. Returns true.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.lrp_v3.mid.points.LRP_AddPoints;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;
import java.util.ArrayList;

public class LRP_ConfirmOrder implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {

		// Parameters are positional: data object key, document OID, and the key of the table
		// inside that document holding Status, TotalAmount, No and OwnerUserId.
		String dataObjectKey = TypeConvertor.toString(paras.get(0));
		Long oid = TypeConvertor.toLong(paras.get(1));
		String tablekey = TypeConvertor.toString(paras.get(2));
		LoadData load = new LoadData(dataObjectKey, oid);
		Document doc = load.load(context, null);
		DataTable dt = doc.get(tablekey);

		dt.setInt("Status", 200);
		BigDecimal qty = TypeConvertor.toBigDecimal(dt.getObject(0, "TotalAmount"));
		String refNo = TypeConvertor.toString(dt.getObject(0, "No"));
		Long userID = TypeConvertor.toLong(dt.getObject(0, "OwnerUserId"));
		// The order here is what is handed to LRP_AddPoints: owner user ID, order number as the
		// reference, then the amount.
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(userID);
		params.add(refNo);
		params.add(qty);
		LRP_AddPoints ap = new LRP_AddPoints();

		ap.doCmd(context, params);
		// The document is saved with the same data object key it was loaded with, so the Status
		// change is persisted.
		SaveData save = new SaveData(dataObjectKey, null, doc);
		save.save(context);

		return true;
	}

}

/*
 * Deletes a wave document and releases the outbound notices it references. It gathers the notice
 * IDs from the wave's notice lines and refuses the delete if any of those notices is not at status
 * 300. It then deletes the wave through the V_Wave form and sets each notice back to 200. Each
 * update is guarded by the version read earlier, so a notice changed in the meantime makes the
 * command fail.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.DeleteFormData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;

public class LRP_WaveDelete implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paraArray) throws Throwable {
		// 删除单据的逻辑为：
		// 1、找出波次中引用的出库订单，状态必须是300
		// 2、删除波次
		// 3、循环更新引用的出库订单状态为200
		
		DataTable headdt = context.getDocument().get("LRP_Wave_H");
		Long OID = headdt.getLong(0, "OID");

		
		ArrayList<Long> arDelete = new ArrayList<Long>();
		
		// Every notice referenced by this wave's lines; duplicates are harmless because the IN
		// query below returns each notice only once.
		String sql = "select NoticeLineSOID from LRP_Wave_Notice_L where SOID=" + OID;
		DataTable dtOld = context.getDBManager().execPrepareQuery(sql);
		for(int i = 0; i < dtOld.size(); i++) {
			Long id = TypeConvertor.toLong(dtOld.getObject(i, "NoticeLineSOID"));
			arDelete.add(id);
		}
		
		String deleteIDs = "";
		for (Long ID : arDelete) {
			deleteIDs += ID + ",";
		}
		if (deleteIDs.length() > 0) {
			deleteIDs = deleteIDs.substring(0, deleteIDs.length() - 1);
		}
		
		DataTable dtDelete = null;
		// With no referenced notices, both the status check and the later updates are skipped, and
		// only the wave is deleted.
		if (deleteIDs.length() > 0) {
			String errorDetail = "";
			sql = "select OID,Status,No,VERID from LRP_OutboundNotice_H where OID in(" + deleteIDs + ")";
			dtDelete = context.getDBManager().execPrepareQuery(sql);
			for (int i = 0; i < dtDelete.size(); i++) {
				if (dtDelete.getInt(i, "Status") != 300) {
					errorDetail += dtDelete.getString(i, "No") + ",";
				}
			}
			if (errorDetail.length() > 0) {
				errorDetail = errorDetail.substring(0, errorDetail.length() - 1);
				String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0059", "以下要删除的出库订单引用的状态不是已建波次");
				throw new CustomUserException(1, errormsg + errorDetail);
			}
		}
		
		// Rebuilds the context around the same document and binds both the context and the
		// document to V_Wave's data object, so DeleteFormData removes the data through that form's
		// definition.
		context = ContextBuilder.getDefaultContext(context, context.getDocument());
		context.setDataObject(context.getVE().getMetaFactory().getMetaForm("V_Wave").getDataSource().getDataObject());
		context.getDocument().setMetaDataObject(context.getVE().getMetaFactory().getMetaForm("V_Wave").getDataSource().getDataObject());
		DeleteFormData d = new DeleteFormData("V_Wave", context.getDocument());
		d.delete(context);

		if (dtDelete != null) {
			for (int i = 0; i < dtDelete.size(); i++) {
				// Matching on VERID updates the notice only if its version still equals the value
				// read before the delete; zero affected rows means it changed, and the command
				// throws after the wave has already been deleted.
				sql = "update LRP_OutboundNotice_H set Status=200 where OID=" + TypeConvertor.toLong(dtDelete.getObject(i, "OID")) + " and VERID=" + dtDelete.getInt(i, "VERID");
				int result = context.getDBManager().execUpdate(sql);
				if (result < 1) {
					String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0060", "更新引用单据");
					String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0061", "的状态失败，可能该单据已经被修改");
					throw new CustomUserException(1, errormsg1 + dtDelete.getString(i, "No") + errormsg2);
				}
			}
		}
		
		return true;
	}

}

/*
 * Checks a transport dispatch document before it is saved and keeps the status of its referenced
 * transport jobs in step with it. It first rejects detail rows that reference the same job twice.
 * For a document already saved, it compares the stored job references with the current ones and
 * reads the stored header status. If the header status changed, the set of references must be
 * unchanged and the kept jobs must be in statuses that fit the transition. Otherwise, added jobs
 * are checked and set to 710, and removed jobs are checked and set back to 200, each through a
 * load-and-save of its LRP_TransportJob document.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.MidCoreException;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;

public class LRP_TransportDispatchPreSave extends BaseMidFunctionImpl {
	/**
	 * Returns true only when every check passes and every job save succeeds; any rejection is
	 * thrown as CustomUserException, and a failed job save as MidCoreException.
	 */
	public Object evalImpl(String name, DefaultContext context, Object[] Params, IExecutor object) throws Throwable {

		DataTable headdt = context.getDocument().get("LRP_TransportDispatch_H");
		DataTable detaildt = context.getDocument().get("LRP_TransportDJ_L");
		Long oID = headdt.getLong(0, "OID");
		Integer status = headdt.getInt(0, "Status");
		// Stays 0 for a new document or when no stored header row exists, and 0 switches off the
		// status-transition branch below.
		Integer oldStatus = 0;
		// Starts as every distinct job ID in the detail rows; after the comparison with stored
		// rows it holds only the IDs that were not stored before.
		ArrayList<Long> arAddNew = new ArrayList<Long>();
		ArrayList<Long> arDelete = new ArrayList<Long>();
		// Receives every stored job ID, whether or not it is still referenced.
		ArrayList<Long> arChange = new ArrayList<Long>();

		String errorDetail = "";

		DataTable dtOld = null;
		String sql = null;

		int i = 0;
		while (i < detaildt.size()) {
			boolean b = false;
			Long id = detaildt.getLong(i, "TJId");
			// arAddNew holds distinct IDs, so at most one entry matches; rows with TJIds 5, 7, 5
			// record "3," because the third row repeats an earlier one.
			for (int j = 0; j < arAddNew.size(); j++) {
				if (arAddNew.get(j).equals(id)) {
					errorDetail += (i + 1) + ",";
					b = true;
				}
			}
			if (!b) {
				arAddNew.add(id);
			}
			i++;
		}

		if (errorDetail.length() > 0) {
			// Drops the trailing comma, so "3,4," becomes "3,4" and sits between the localized
			// prefix and suffix of the message.
			errorDetail = errorDetail.substring(0, errorDetail.length() - 1);
			String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0205", "保存失败，第");
			String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0206", "条明细引用的作业单重复");
			throw new CustomUserException(1, errormsg1 + errorDetail + errormsg2);
		}

		if (context.getDocument().isNew() == false) {
			sql = "select TJId from LRP_TransportDJ_L where SOID=" + oID;
			dtOld = context.getDBManager().execPrepareQuery(sql);
			for (i = 0; i < dtOld.size(); i++) {
				boolean b = false;
				Long id = TypeConvertor.toLong(dtOld.getObject(i, "TJId"));
				arChange.add(id);
				// Removing the match leaves arAddNew with only new IDs; for example, stored {1,2}
				// and current {2,3} give arChange {1,2}, arDelete {1} and arAddNew {3}.
				for (int j = 0; j < arAddNew.size(); j++) {
					if (arAddNew.get(j).equals(id)) {
						arAddNew.remove(j);
						b = true;
						break;
					}
				}
				if (!b) {
					arDelete.add(id);
				}
			}

			sql = "select Status from LRP_TransportDispatch_H where OID=" + oID;
			dtOld = context.getDBManager().execPrepareQuery(sql);
			if (dtOld.size() > 0) {
				oldStatus = dtOld.getInt(0, "Status");
			}
		}

		// Each list is joined with commas for an IN clause; an empty list gives an empty string,
		// and the matching query is then skipped.
		String changeIDs = "";
		for (Long ID : arChange) {
			changeIDs += ID + ",";
		}
		if (changeIDs.length() > 0) {
			changeIDs = changeIDs.substring(0, changeIDs.length() - 1);
		}

		String newIDs = "";
		for (Long ID : arAddNew) {
			newIDs += ID + ",";
		}
		if (newIDs.length() > 0) {
			newIDs = newIDs.substring(0, newIDs.length() - 1);
		}

		String deleteIDs = "";
		for (Long ID : arDelete) {
			deleteIDs += ID + ",";
		}
		if (deleteIDs.length() > 0) {
			deleteIDs = deleteIDs.substring(0, deleteIDs.length() - 1);
		}

		// A status change is allowed only when the referenced jobs are exactly the stored ones.
		if (oldStatus != 0 && !status.equals(oldStatus)) {

			if (arDelete.size() > 0 || arAddNew.size() > 0) {
				String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0209", "要变更状态的调度单中的作业单引用与数据库中的引用不符，可能该单据已经被修改");
				throw new CustomUserException(1, errormsg);
			}

			// 以下是对不符合状态切换条件的校验
			if (changeIDs.length() > 0) {
				// errorDetail is shared by the three transition checks; only one of them can match
				// a given oldStatus/status pair.
				errorDetail = "";
				sql = "select OID,Status,No,VERID from LRP_TransportJob_H where OID in(" + changeIDs + ")";
				DataTable dtChange = context.getDBManager().execPrepareQuery(sql);

				// Moving from 100 to 750 requires every kept job to be at 710 or 730.
				if (oldStatus == 100 && status == 750) {
					// 校验作业单引用的状态是否为已配载或已装车，否则报错
					for (i = 0; i < dtChange.size(); i++) {
						if (dtChange.getInt(i, "Status") != 710 && dtChange.getInt(i, "Status") != 730) {
							errorDetail += dtChange.getString(i, "No") + ",";
						}

					}
					if (errorDetail.length() > 0) {
						errorDetail = errorDetail.substring(0, errorDetail.length() - 1);
						String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0210", "调度单发车操作失败，以下作业单引用的状态不是已配载或者已装车");
						throw new CustomUserException(1, errormsg + errorDetail);
					}
					
					String changeDetail = (String)context.getPara("Par_ChangeDetailStatus");// 是否要联动变更作业单的状态
					System.out.print(changeDetail);
					
					// Only the parameter value "1" makes the kept jobs move to 730 before the
					// dispatch itself is saved.
					if(changeDetail != null && changeDetail.equals("1")){
					
						// 先把引用的作业单的状态变更掉，然后再保存调度单本身
						i = 0;
						// i advances only after a successful save, so inside the catch it still
						// points at the failing row and getString(i, "No") names that job.
						while (i < dtChange.size()) {
							try{
								DefaultContext ncontext = new DefaultContext(context);
								LoadData ld = new LoadData("LRP_TransportJob", TypeConvertor.toLong(dtChange.getObject(i, "OID")));
								Document doc = ld.load(ncontext, null);
								doc.get(0).setInt("Status", 730);
								SaveData sa = new SaveData("LRP_TransportJob", null, doc);
								sa.save(ncontext);
								i++;
							}catch(MidCoreException ex) { 
								// Code 16 is rethrown with the failing job number added; any other
								// code is rethrown unchanged.
								if(ex.getCode() ==16) {
									throw new MidCoreException(16,"更新引用单据" + dtChange.getString(i, "No") +"的状态失败，中转库存不足");
								}else {
									throw ex;
								}
							}
						}
					}
				}

				// Moving from 750 back to 100 is refused if any kept job is already at 900.
				if (oldStatus == 750 && status == 100) {
					for (i = 0; i < dtChange.size(); i++) {
						if (dtChange.getInt(i, "Status") == 900) {
							errorDetail += dtChange.getString(i, "No") + ",";
						}
					}
					if (errorDetail.length() > 0) {
						errorDetail = errorDetail.substring(0, errorDetail.length() - 1);
						String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0211", "调度单撤销发车操作失败，以下作业单引用的状态已经是已完成");
						throw new CustomUserException(1, errormsg + errorDetail);
					}
				}

				// Moving from 750 to 900 requires every kept job to be at 900.
				if (oldStatus == 750 && status == 900) {
					for (i = 0; i < dtChange.size(); i++) {
						if (dtChange.getInt(i, "Status") != 900) {
							errorDetail += dtChange.getString(i, "No") + ",";
						}
					}
					if (errorDetail.length() > 0) {
						errorDetail = errorDetail.substring(0, errorDetail.length() - 1);
						String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0212", "调度完成操作失败，以下作业单引用的状态不是已完成");
						throw new CustomUserException(1, errormsg + errorDetail);
					}
				}

			}
		} else {
			// 如果单据是需要变更状态的，不会新增和删除明细

			DataTable dtAddNew = null;
			// Reached when the status is unchanged or no stored status exists, including new
			// documents, where every referenced job counts as added.
			DataTable dtDelete = null;
			if (newIDs.length() > 0) {
				errorDetail = "";
				sql = "select OID,Status,No,VERID from LRP_TransportJob_H where OID in(" + newIDs + ")";
				dtAddNew = context.getDBManager().execPrepareQuery(sql);
				for (i = 0; i < dtAddNew.size(); i++) {
					// Each newly referenced job must be at 200.
					if (dtAddNew.getInt(i, "Status") != 200) {
						errorDetail += dtAddNew.getString(i, "No") + ",";
					}
				}
				if (errorDetail.length() > 0) {
					errorDetail = errorDetail.substring(0, errorDetail.length() - 1);
					String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0207", "以下要新增的作业单引用的状态不是已确认");
					throw new CustomUserException(1, errormsg + errorDetail);
				}
			}

			if (deleteIDs.length() > 0) {
				errorDetail = "";
				sql = "select OID,Status,No,VERID from LRP_TransportJob_H where OID in(" + deleteIDs + ")";
				dtDelete = context.getDBManager().execPrepareQuery(sql);
				for (i = 0; i < dtDelete.size(); i++) {
					// Each job that is no longer referenced must be at 710.
					if (dtDelete.getInt(i, "Status") != 710) {
						errorDetail += dtDelete.getString(i, "No") + ",";
					}
				}

				if (errorDetail.length() > 0) {
					errorDetail = errorDetail.substring(0, errorDetail.length() - 1);
					String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0208", "以下要删除的作业单引用的状态不是已配载");
					throw new CustomUserException(1, errormsg + errorDetail);
				}
			}

			// 新增引用的作业单状态变更为已配载
			if (dtAddNew != null) {
				// Both lists are fully validated above before any job is saved, so a rejected job
				// stops the save before any status has been written.
				i = 0;
				while (i < dtAddNew.size()) {
					try{
						DefaultContext ncontext = new DefaultContext(context);
						LoadData ld = new LoadData("LRP_TransportJob", TypeConvertor.toLong(dtAddNew.getObject(i, "OID")));
						Document doc = ld.load(ncontext, null);
						// Newly referenced jobs move from 200 to 710.
						doc.get(0).setInt("Status", 710);
						SaveData sa = new SaveData("LRP_TransportJob", null, doc);
						sa.save(ncontext);
						i++;
					}catch(MidCoreException ex) { 
						if(ex.getCode() ==16) {
							throw new MidCoreException(16,"更新引用单据" + dtAddNew.getString(i, "No") +"的状态失败，中转库存不足");
						}else {
							throw ex;
						}
					}
				}
			}

			// 删除引用的作业单状态恢复为已确认
			if (dtDelete != null) {
				i = 0;
				while (i < dtDelete.size()) {
					try{
						DefaultContext ncontext = new DefaultContext(context);
						LoadData ld = new LoadData("LRP_TransportJob", TypeConvertor.toLong(dtDelete.getObject(i, "OID")));
						Document doc = ld.load(ncontext, null);
						// Jobs that are no longer referenced go back from 710 to 200.
						doc.get(0).setInt("Status", 200);
						SaveData sa = new SaveData("LRP_TransportJob", null, doc);
						sa.save(ncontext);
						i++;
					}catch(MidCoreException ex) { 
						if(ex.getCode() ==16) {
							throw new MidCoreException(16,"更新引用单据" + dtDelete.getString(i, "No") +"的状态失败，中转库存不足");
						}else {
							throw ex;
						}
					}
				}
			}

		}

		return true;

	}

}

/*
 * Merges several confirmed transport jobs into one master job and deletes the rest. Every selected
 * job is first checked for status 200, then a master is chosen: the passed job if it is among the
 * selection, otherwise the first selected one. Each detail row of the other jobs is either
 * appended to the master document, for a RefOID the master lacks, or has its Qty, Weight and
 * Cubage added to the master row with that RefOID. The master is saved, each child job is loaded
 * and deleted under its own context, and one commit closes the work.
 */
package com.vellelia.lrp_v3.mid.tms;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.DeleteData;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 描述：合并运输作业单
 		check：需要判断是否都是已确认的作业单 否则报错
 		合并到哪个作业单上：选中的作业单中包括当前作业单时以当前作业单为主，否则以选择作业单中的第一个为主，其他的作为子单要删除
 		处理选择的单子：
 		1.子单明细中的RefOID在主作业单中还没有的，新插入一条明细；已有的，把子单中的qty weight cubage加到主作业单的明细中
 		2.删除子单
 */
public class LRP_TransportJobUnit implements IExtService{

	@SuppressWarnings("null")
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> Params) throws Throwable {
		// Params holds the job to merge into at index 0 and a comma-separated list of selected job
		// OIDs at index 1.
		Long oid=TypeConvertor.toLong(Params.get(0));//界面选中要合并到运输作业单
		String selectOID=TypeConvertor.toString(Params.get(1));//界面选中的运输作业单(0,1,2,3,4)
	
		// Set only when the target OID is among the selection; it decides which job becomes the
		// master.
		boolean flag=false;
		Long curOID=null; //当前作业单的OID
		Long tjOID=null;//其他的作业单的oid
		ArrayList<Long> otherOID=new ArrayList<Long>();//其他子作业单oid集合
		String[] tjOIDs = StringUtil.split(selectOID,",");

		if(tjOIDs.length>0) {
		for(int i=0;i<tjOIDs.length;i++) {
			tjOID = TypeConvertor.toLong(tjOIDs[i]);
			// Runs once per selected job before anything is changed, so a single job without
			// status 200 aborts the whole merge.
			String 	checkStatus = "select Status from LRP_TransportJob_H where OID = '"+ tjOID +"'";
			DataTable tjStatus = null;
			try {
			tjStatus = context.getDBManager().execPrepareQuery(checkStatus);
			} catch (SQLException e) {
				String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0098","作业单查询时报错,执行sql如下：");
				throw new CustomUserException(1,errormsg+checkStatus);
			}
			// Reads the status from the first row of the result.
			int status = tjStatus.getInt(0, "Status");
			if(status != 200) {
				String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0097","只有状态是已确认的运输作业单才允许进行合并。");
				throw new CustomUserException(1,errormsg);
			}
			// The target job is kept out of otherOID, so only the jobs to be merged away are
			// collected there.
			if(tjOID.equals(oid)){
				flag=true;
			}else{
				otherOID.add(tjOID);
			}
		}
		}
		//设计SQL 获取选择作业单中所有明细相同的行，获取当前作业单和选择作业单中的子单明细
		String curMaterialDtl=null;
		String otherMaterialDtl=null;
		// Joins one select per child job with " union all " and leaves the suffix off the last
		// one. For example, children 11 and 12 give "select … SOID = '11' union all select … SOID
		// = '12'".
		String otherMaterialDtls ="";
		if(flag){//如果选中新作业单中包括当前作业单，以当前作业单为主 
			curOID=oid;
			for(int i=0;i<otherOID.size();i++){
				Long other = otherOID.get(i);
				otherMaterialDtl = "select SOID, OID, RefOID, MaterialId, MaterialName, MaterialUnit, Package, Qty, Weight, Cubage, ShipQty, SignQty, AbnormalQty, RejectQty, AbnormalCause from LRP_TransportJobMat_L where SOID = '"+ other + "'";
				if(i == otherOID.size() -1){
					otherMaterialDtls += otherMaterialDtl;
					break;
				}
				otherMaterialDtls += otherMaterialDtl + " union all ";
			}
		}else{//如果选中新作业单中不包括当前作业单
			// Because curOID is a Long, remove(Object) is chosen, which drops the first equal
			// value rather than an index.
			curOID=otherOID.get(0);
			otherOID.remove(curOID);
			for(int i=0;i<otherOID.size();i++){
				Long other = otherOID.get(i);
				otherMaterialDtl = "select SOID, OID, RefOID, MaterialId, MaterialName, MaterialUnit, Package, Qty, Weight, Cubage, ShipQty, SignQty, AbnormalQty, RejectQty, AbnormalCause from LRP_TransportJobMat_L where SOID = '"+ other + "'";
				if(i == otherOID.size() -1){
					otherMaterialDtls += otherMaterialDtl;
					break;
				}
				otherMaterialDtls += otherMaterialDtl + " union all ";
			}
		}

		// With nothing left to merge, it returns before the master is loaded, saved or committed.
		if(otherOID.isEmpty()){//没有需要合并的子单
			return null;
		}
		curMaterialDtl = "select SOID, OID, RefOID, MaterialId, Qty, Weight, Cubage, ShipQty, SignQty, RejectQty, AbnormalQty from LRP_TransportJobMat_L where SOID = '"+curOID+"'";
	
		// The master document is loaded under a child context, and every later save of it uses
		// that same FatherContext.
		LoadData load = new LoadData("LRP_TransportJob",curOID);
		DefaultContext FatherContext = new DefaultContext(context);
		Document doc = load.load(FatherContext, null);
		DataTable tjDetaildt = doc.get("LRP_TransportJobMat_L");
		
		DataTable curMtls = null;
		DataTable otherMtls = null;
		try {
			// curMtls is the master's rows as stored; otherMtls holds every child row from all
			// selected children in one result.
			curMtls = context.getDBManager().execPrepareQuery(curMaterialDtl);
			otherMtls = context.getDBManager().execPrepareQuery(otherMaterialDtls);
		} catch (SQLException e) {
			String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0098","作业单查询时报错,执行sql如下：");
			String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0099","和");
			throw new CustomUserException(1,errormsg1+curMaterialDtl+errormsg2+otherMaterialDtls);
		}

		// Starts with the master's RefOIDs and grows as rows are appended, so a later child row
		// with the same RefOID is summed instead of inserted again.
		Set<Long> refOIDs = new HashSet<Long>();
		for (int i = 0;i<curMtls.size();i++) {
			Long curRefOID = TypeConvertor.toLong(curMtls.getObject(i, "RefOID"));
			refOIDs.add(curRefOID);
		}
		// Running totals per RefOID, holding Qty, Weight and Cubage in that order, used after the
		// first merge of that RefOID.
		Map<Long,BigDecimal[]> map = new HashMap<Long, BigDecimal[]>();
		// Holds the OID of the child row most recently copied into the master, so the summing step
		// below skips it.
		Long insertedOID = new Long(0);
		BigDecimal curQty = BigDecimal.ZERO;
		BigDecimal curWeight = BigDecimal.ZERO;
		BigDecimal curCubage = BigDecimal.ZERO;
		BigDecimal sumCurQty = BigDecimal.ZERO;
		BigDecimal sumCurWeight = BigDecimal.ZERO;
		BigDecimal sumCurCubage = BigDecimal.ZERO;
		for (int j = 0;j<otherMtls.size();j++) {
			 Long otherSOID = TypeConvertor.toLong(otherMtls.getObject(j, "OID"));//子单明细行的OID，用于跳过刚插入的行
			 Long otherRefOID = TypeConvertor.toLong(otherMtls.getObject(j, "RefOID"));
			 Long otherMtlId= TypeConvertor.toLong(otherMtls.getObject(j, "MaterialId"));
			 BigDecimal otherQty = TypeConvertor.toBigDecimal(otherMtls.getObject(j, "Qty"));
			 BigDecimal otherWeight = TypeConvertor.toBigDecimal(otherMtls.getObject(j, "Weight"));
			 BigDecimal otherCubage = TypeConvertor.toBigDecimal(otherMtls.getObject(j, "Cubage"));
			 BigDecimal otherShipQty = TypeConvertor.toBigDecimal(otherMtls.getObject(j, "ShipQty"));
			 BigDecimal otherSignQty = TypeConvertor.toBigDecimal(otherMtls.getObject(j, "SignQty"));
			 BigDecimal otherRejectQty = TypeConvertor.toBigDecimal(otherMtls.getObject(j, "RejectQty"));
			 BigDecimal otherAbnormalQty = TypeConvertor.toBigDecimal(otherMtls.getObject(j, "AbnormalQty"));
			if (!refOIDs.contains(otherRefOID)) {//如果合并子单中的某些行第一次出现被合并作业单中 新插入一条记录
				// Moving past the last row before insert appends the new detail at the end of the
				// master's table.
				tjDetaildt.afterLast();
				tjDetaildt.insert();
				tjDetaildt.setLong("SOID", curOID);
				tjDetaildt.setLong("RefOID",otherRefOID);
				tjDetaildt.setLong("MaterialId",otherMtlId);
				tjDetaildt.setString("MaterialName", otherMtls.getString(j,"MaterialName"));
				tjDetaildt.setString("MaterialUnit", otherMtls.getString(j,"MaterialUnit"));
				tjDetaildt.setString("Package", otherMtls.getString(j,"Package"));
				tjDetaildt.setNumeric("Qty",otherQty);
				tjDetaildt.setNumeric("Weight", otherWeight);
				tjDetaildt.setNumeric("Cubage",otherCubage);
				tjDetaildt.setNumeric("ShipQty", otherShipQty);
				tjDetaildt.setNumeric("SignQty", otherSignQty);
				tjDetaildt.setNumeric("AbnormalQty", otherAbnormalQty);
				tjDetaildt.setNumeric("RejectQty", otherRejectQty);
				tjDetaildt.setString("AbnormalCause", otherMtls.getString(j,"AbnormalCause"));
				refOIDs.add(otherRefOID);
				insertedOID=otherSOID;
				 // Saved straight after each insert, so the re-query below returns the new row
				 // from the database.
				 SaveData sa=new SaveData("LRP_TransportJob", null, doc);
				 context.setDataObject(context.getVE().getMetaFactory().getDataObject("LRP_TransportJob"));
				 sa.save(FatherContext);
			}
				 // Re-reads the master rows on each pass, so rows appended in earlier passes are
				 // found by RefOID.
				 try {
					 curMtls = context.getDBManager().execPrepareQuery(curMaterialDtl);
				 } catch (SQLException e) {
					 String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0098","作业单查询时报错,执行sql如下：");
					 throw new CustomUserException(1,errormsg+curMaterialDtl);
				 }
				// A row just copied already carries the child's figures, and summing it as well
				// would count them twice.
				if (!otherSOID.equals(insertedOID)) {//如果被合并作业单中的子单明细存在refOID相同的行，则相应的更新主作业单的行
					for (int i = 0;i<curMtls.size();i++) {
						Long curRefOID = TypeConvertor.toLong(curMtls.getObject(i, "RefOID"));
						curQty = TypeConvertor.toBigDecimal(curMtls.getObject(i, "Qty"));
						curWeight = TypeConvertor.toBigDecimal(curMtls.getObject(i, "Weight"));
						curCubage = TypeConvertor.toBigDecimal(curMtls.getObject(i, "Cubage"));
						if (curRefOID!=null ) {//如果在子单被合并当前的作业单中已经存在该定单原始refOID，那么更新子单中具有相同RefOID的行
							if (otherRefOID.equals(curRefOID)) {
								// The first time a RefOID is merged, the base is the master row's
								// figures. After that, that RefOID's running sums are used. For
								// example, master Qty 5 and child rows of 3 and 2 give 5+3=8, then 8+2=10.
								if (!map.containsKey(curRefOID)) {//该refOID第一次合并时从主作业单取数量，之后在已累加的数量上继续累加
									sumCurQty = curQty.add(otherQty);
									sumCurWeight = curWeight.add(otherWeight);
									sumCurCubage = curCubage.add(otherCubage);
								}else {
									sumCurQty = map.get(curRefOID)[0].add(otherQty);
									sumCurWeight = map.get(curRefOID)[1].add(otherWeight);
									sumCurCubage = map.get(curRefOID)[2].add(otherCubage);
								}
								map.put(curRefOID, new BigDecimal[] { sumCurQty, sumCurWeight, sumCurCubage });
								// Scans every row of the master document and writes the new totals
								// to each row with this RefOID; ShipQty and SignQty are set to the
								// summed Qty as well.
								tjDetaildt.beforeFirst();
								while (tjDetaildt.next()) {
									Long refOID = TypeConvertor.toLong(tjDetaildt.getObject("RefOID"));
									if (refOID.equals(curRefOID)) {
										tjDetaildt.setNumeric("Qty", sumCurQty);
										tjDetaildt.setNumeric("Weight", sumCurWeight);
										tjDetaildt.setNumeric("Cubage", sumCurCubage);
										tjDetaildt.setNumeric("ShipQty", sumCurQty);
										tjDetaildt.setNumeric("SignQty", sumCurQty);
									}
								}
								// Stops at the first master row whose RefOID matches.
								break; 	
							}
						}
					}
				}
		}
		// The final save stores the summed figures that were only changed in the document after
		// the last insert save.
		SaveData srcSa=new SaveData("LRP_TransportJob", null, doc);
		context.setDataObject(context.getVE().getMetaFactory().getDataObject("LRP_TransportJob"));
		srcSa.save(FatherContext);
		// Each child job is loaded and deleted under its own context, built for that job's OID.
		for(int i=0;i<otherOID.size();i++){//删除剩下多个子作业单
			Long othOID = otherOID.get(i);
			DefaultContext newContext = ContextBuilder.getDefaultContext(context,othOID);
			LoadData loadOther = new LoadData("LRP_TransportJob",otherOID.get(i));
			Document otherDoc = loadOther.load(newContext, null);
			DeleteData dd = new DeleteData("LRP_TransportJob",otherDoc);
			dd.delete(newContext);
		}
		// The commit comes after the master save and all deletes.
		context.getDBManager().commit();
		return null;
	}

}

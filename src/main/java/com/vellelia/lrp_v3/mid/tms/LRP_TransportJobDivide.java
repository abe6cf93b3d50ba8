/*
 * Splits a transport job into the original job and new jobs. Params.get(0) holds comma-separated
 * split quantities, one per row of LRP_TransportJobMat in the same order. The rows of
 * LRP_TransportJobMat_L2 describe new lines, grouped by consecutive equal SeNo. If any split
 * quantity is positive, the matching original lines are reduced to those quantities and every L2
 * run becomes a new job. Otherwise the first L2 run is written back onto the original, its other
 * lines are deleted, and only the later runs become new jobs. New jobs get the original header
 * through insertTable and are saved one by one by saveTJ.
 */
package com.vellelia.lrp_v3.mid.tms;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LRP_TransportJobDivide implements IExtService {

	public Object doCmd(DefaultContext context, ArrayList<Object> Params)
			throws Throwable {
		DataTable detail1 = context.getDocument().get("LRP_TransportJobMat");
		DataTable detail2 = context.getDocument().get("LRP_TransportJobMat_L2");
		
		// The job to split is identified by the SOID of the first LRP_TransportJobMat row, so
		// detail1 must not be empty.
		Long soid = TypeConvertor.toLong(detail1.getObject(0, "SOID"));
		LoadData lt = new LoadData("LRP_TransportJob", soid);
		DefaultContext nContext = new DefaultContext(context);
		Document doc = lt.load(nContext, null);
		DataTable transht = doc.get("LRP_TransportJob_H");
		DataTable transdt = doc.get("LRP_TransportJobMat_L");
		
		Set<Document> docs = new HashSet<Document>();//保存需要新增的拆分后的作业单
		
		// Element i belongs to detail1 row i, so the string needs at least detail1.size() values.
		String[] splitQtyStr = TypeConvertor.toString(Params.get(0)).split(",");//拿到拆分量
		boolean fg = false;//是否拆分判断，false表示不用拆分，true表示拆分
		for(String o : splitQtyStr){
			if (TypeConvertor.toBigDecimal(o).compareTo(BigDecimal.ZERO) != 0){
				fg = true;
			}
		}
		
		boolean flag = false;//更改作业单标识，至少有一条不为零，才算走过编辑节点
		String sql = "";
		detail1.beforeFirst();
		// When every split quantity is zero the loop is skipped, so no original line is changed or
		// deleted.
		if(fg)//拆分了才往下走
		for (int i = 0; i < detail1.size(); i++) 
		{
			BigDecimal splitQty = TypeConvertor.toBigDecimal(splitQtyStr[i]);
			
			// Only quantities above zero take this branch; zero and negative quantities go to the
			// else branch, which deletes that line straight from LRP_TransportJobMat_L by OID.
			if (splitQty.compareTo(BigDecimal.ZERO) == 1) //大于零的
			{
				//原版更新数量及物理量
				Long oid = TypeConvertor.toLong(detail1.getObject(i, "OID"));
				BigDecimal qty = TypeConvertor.toBigDecimal(detail1.getObject(i, "Qty"));					
				// Weight and cubage are scaled by split quantity over original quantity at 10
				// decimals, HALF_DOWN. Example: splitting 30 of 120 gives 0.25, so a weight of 200
				// becomes 50. A Qty of zero makes divide throw ArithmeticException.
				BigDecimal per = splitQty.divide(qty, 10, RoundingMode.HALF_DOWN);				
				
				BigDecimal weight = TypeConvertor.toBigDecimal((detail1.getObject(i, "Weight")));
				weight = weight.multiply(per);//原版重量
				BigDecimal cubage = TypeConvertor.toBigDecimal((detail1.getObject(i, "Cubage")));
				cubage = cubage.multiply(per);//原版体积
				transdt.beforeFirst();
				while (transdt.next()) {
					if (TypeConvertor.toLong(transdt.getObject("OID")).compareTo(oid) == 0) {
						// The original line with the same OID takes the split quantity as Qty,
						// ShipQty and SignQty, along with the scaled weight and cubage.
						backDetail(transdt,weight,cubage,splitQty);	
					} 
				}				
				// The whole original job is saved once for each positive row, after that row's
				// change.
				SaveData sa = new SaveData("LRP_TransportJob", null, doc);
				sa.save(nContext);
				flag = true;
			}else{
				//拆分量为零的，删除拆分明细
				sql = "delete from LRP_TransportJobMat_L  where OID=?";
				context.getDBManager().execPrepareUpdate(sql,new Object[]{TypeConvertor.toLong(detail1.getObject(i, "OID"))});
			}
		}
		
		
		// This return happens after the original has already been edited and saved above.
		if (detail2.size() == 0){
			return null; //没有新增的拆分，直接返回
		}
		DefaultContext NDContext = new DefaultContext(context);
		// Blank job used for the first group; later groups replace it with fresh documents.
		Document tranDB = getNewTransJobDoc(NDContext,"LRP_TransportJob");//初始化新增作业单
		tranDB.setNew();
		DataTable transDBht = tranDB.get("LRP_TransportJob_H");
		DataTable transDBdt = tranDB.get("LRP_TransportJobMat_L");
		
		
		if(flag){//走过编辑节点
			// j is the index of the first row of the current SeNo run, and m is the row index
			// inside the current new job.
			int j = 0;
			int m = 0;
			for (int i = 0; i < detail2.size(); i++) 
			{
				// On a SeNo change the finished job gets its header and is kept. j moves to i and
				// i is stepped back, so the same row is handled again and this time opens a new
				// job. Example: SeNo 1,1,2 gives one job with rows 0 and 1, then a second job with
				// row 2, closed because it is the last row. A SeNo that reappears after another
				// run starts a separate job.
				if(detail2.getNumeric(i, "SeNo").compareTo(detail2.getNumeric(j, "SeNo")) == 0)
				{
					if(i > 0 && detail2.getNumeric(j, "SeNo").compareTo(detail2.getNumeric(i - 1, "SeNo")) != 0)
					{
						tranDB = getNewTransJobDoc(NDContext,"LRP_TransportJob");
						tranDB.setNew();	
						transDBht = tranDB.get("LRP_TransportJob_H");
						transDBdt = tranDB.get("LRP_TransportJobMat_L");
					}
					transDBdt.afterLast();
					transDBdt.insert();
					
					// m matches the row just inserted because each new job starts empty and m
					// resets to 0 with each group.
					insertDetail(transDBdt,detail2,m,i);
					// The last row closes the final group, which no SeNo change would otherwise
					// close.
					if(i == detail2.size() - 1)
					{
						insertTable(transDBht,transht);
						docs.add(tranDB);
					}
					m++;
				}
				else
				{										
					insertTable(transDBht,transht);					
					docs.add(tranDB);
					m = 0;
					j = i;
					i = i - 1;
				}
			}
		}else {//未走过编辑节点
			int m = 0;
			// The IN list starts with one placeholder bound to -1, so the delete statement is
			// valid even when every line is kept.
			String deleteoids = "?";
			ArrayList<Object> deleteParams = new ArrayList<Object>();
			deleteParams.add(-1L);
			Set<Long> keep = new HashSet<Long>();
			// Declared outside the loop so that after the break it holds the index of the first
			// row of the second run, or detail2.size() if there is only one run.
			int i = 0;
			for (i = 0; i < detail2.size(); i++) {

				if (detail2.getNumeric(i, "SeNo").compareTo(
						detail2.getNumeric(0, "SeNo")) != 0) {
					break;
				}

				transdt.beforeFirst();
				while (transdt.next()) {
					if (TypeConvertor.toLong(transdt.getObject("OID"))
							.compareTo(
									TypeConvertor.toLong(detail2.getObject(i,
											"DetailOID"))) == 0) {
						// The line named by DetailOID takes the L2 row's Qty, Weight and Cubage.
						backDetail(
								transdt,
								detail2.getNumeric(i, "Weight"),
								detail2.getNumeric(i, "Cubage"),
								detail2.getNumeric(i, "Qty"));
						keep.add(TypeConvertor.toLong(transdt.getObject("OID")));
					}
				}
			}
			// The original keeps the lines the first run names and loses the others.
			transdt.beforeFirst();
			while (transdt.next()) {
				if (!keep.contains(TypeConvertor.toLong(transdt.getObject("OID")))) {
					deleteoids += ",?";
					deleteParams.add(transdt.getObject("OID"));
				}
			}
			// The original is saved before its unkept lines are deleted by SQL.
			SaveData sa = new SaveData("LRP_TransportJob", null, doc);
			sa.save(nContext);

			// 删除不需要保留的明细
			sql = "delete from LRP_TransportJobMat_L  where OID in ("
						+ deleteoids + ")";
			context.getDBManager().execPrepareUpdate(sql, deleteParams.toArray());
						
			// 循环保存新增的运输作业单 
			for (int n = i; n < detail2.size(); n++) {
				if (detail2.getNumeric(n, "SeNo").compareTo(
						detail2.getNumeric(i, "SeNo")) == 0) {
					if(n > 0 && detail2.getNumeric(i, "SeNo").compareTo(detail2.getNumeric(n - 1, "SeNo")) != 0)
					{
						tranDB = getNewTransJobDoc(NDContext,"LRP_TransportJob");
						tranDB.setNew();	
						transDBht = tranDB.get("LRP_TransportJob_H");
						transDBdt = tranDB.get("LRP_TransportJobMat_L");
					}
					transDBdt.afterLast();
					transDBdt.insert();
					
					insertDetail(transDBdt,detail2,m,n);					
					m++;
					if(n == detail2.size() - 1)
					{
						insertTable(transDBht,transht);
						docs.add(tranDB);
					}
				}else{
					insertTable(transDBht,transht);
					docs.add(tranDB);
					m = 0;
					i = n;
					n = n - 1;
				}
			}
		}
		saveTJ(NDContext,docs);
		return null;
	}
	
	/**
	 * Writes the given quantity to Qty, ShipQty and SignQty of transdt's current row, along with
	 * the given weight and cubage.
	 */
	private void backDetail(DataTable transdt,BigDecimal weight2,BigDecimal cubage2,BigDecimal Qty){
		
		transdt.setNumeric("Qty", Qty);//原版数量																										
		transdt.setNumeric("Weight", weight2);						
		transdt.setNumeric("Cubage", cubage2);
		transdt.setNumeric("ShipQty", Qty);//发货数量
		transdt.setNumeric("SignQty", Qty);//签收数量							
	}
	
	
	/**
	 * Copies srcDt's current row into the last row of insertDt, reading by key but writing by
	 * column index i. Both tables therefore need the same column order, and insertDt must already
	 * hold a row. The listed identity, version, lock, timestamp, numbering and source columns are
	 * skipped, case-insensitively. status is set to 200, and CREATETIME and MODIFYTIME are set to
	 * now.
	 */
	private void insertTable( DataTable insertDt,DataTable  srcDt )
	 {    
		 
		
		 for (int i=0; i<srcDt.getMetaData().getColumnCount(); i++)
		 {	
			 insertDt.last();
			 if(!srcDt.getMetaData().getColumnInfo(i).getColumnKey().equalsIgnoreCase("OID") &&
			 			!srcDt.getMetaData().getColumnInfo(i).getColumnKey().equalsIgnoreCase("POID") &&
			 			!srcDt.getMetaData().getColumnInfo(i).getColumnKey().equalsIgnoreCase("SOID") &&
			 			!srcDt.getMetaData().getColumnInfo(i).getColumnKey().equalsIgnoreCase("VERID") &&
			 			!srcDt.getMetaData().getColumnInfo(i).getColumnKey().equalsIgnoreCase("DVERID") &&
			 			!srcDt.getMetaData().getColumnInfo(i).getColumnKey().equalsIgnoreCase("SLOCK") &&
			 		    !srcDt.getMetaData().getColumnInfo(i).getColumnKey().equalsIgnoreCase("CREATETIME") &&
			 		    !srcDt.getMetaData().getColumnInfo(i).getColumnKey().equalsIgnoreCase("MODIFYTIME") &&
			 		   !srcDt.getMetaData().getColumnInfo(i).getColumnKey().equalsIgnoreCase("No") &&
			 		   !srcDt.getMetaData().getColumnInfo(i).getColumnKey().equalsIgnoreCase("Sequence") &&
			 		  !srcDt.getMetaData().getColumnInfo(i).getColumnKey().equalsIgnoreCase("ClusterID") &&
			 		 !srcDt.getMetaData().getColumnInfo(i).getColumnKey().equalsIgnoreCase("MapKey") &&
			 		!srcDt.getMetaData().getColumnInfo(i).getColumnKey().equalsIgnoreCase("SrcOID") &&
			 	   !srcDt.getMetaData().getColumnInfo(i).getColumnKey().equalsIgnoreCase("SrcSOID")
			 		 )
			 {	
				 if(srcDt.getMetaData().getColumnInfo(i).getColumnKey().equalsIgnoreCase("status"))
				 {
					 insertDt.setObject(i, 200);
				 }
				else  
				{	
				 insertDt.setObject(i, srcDt.getObject(srcDt.getMetaData().getColumnInfo(i).getColumnKey()));
				}
			 }
			
		 }
		 insertDt.setDateTime("CREATETIME",new Date());
		 insertDt.setDateTime("MODIFYTIME",new Date());
	 }

	/**
	 * Fills row m of insertDt from row n of srcDt; ShipQty and SignQty both take the source Qty,
	 * while RejectQty and AbnormalQty start at zero.
	 */
	private void insertDetail( DataTable insertDt,DataTable srcDt,int m,int n)
	{
		insertDt.setLong(m, "MaterialId", srcDt.getLong(n, "MaterialId"));//货物ID
		insertDt.setString(m, "MaterialName", srcDt.getString(n, "MaterialName"));//货物品名
		insertDt.setNumeric(m, "Qty", srcDt.getNumeric(n, "Qty"));//货物数量
		insertDt.setString(m, "MaterialUnit", srcDt.getString(n, "MaterialUnit"));//物料单位
		insertDt.setNumeric(m, "Weight", srcDt.getNumeric(n, "Weight"));//重量
		insertDt.setNumeric(m, "Cubage", srcDt.getNumeric(n, "Cubage"));//体积
		insertDt.setString(m, "Package", srcDt.getString(n, "Package"));//货物包装
		insertDt.setNumeric(m, "ShipQty", srcDt.getNumeric(n, "Qty"));//货物须发量						
		insertDt.setNumeric(m, "SignQty", srcDt.getNumeric(n, "Qty"));//货物实收量						
		insertDt.setNumeric(m, "RejectQty", BigDecimal.ZERO);//货物拒收量						
		insertDt.setNumeric(m, "AbnormalQty", BigDecimal.ZERO);//货物异常量						
		insertDt.setLong(m, "RefOID", srcDt.getLong(n, "RefOID"));//关联运输单OID
	}
	
	/**
	 * Each document is saved in its own context derived from context, after the outer context's
	 * data object is set to LRP_TransportJob. Each job is then committed separately on the outer
	 * DB manager. A HashSet gives no fixed save order.
	 */
	private void saveTJ(DefaultContext context,Set<Document> savedocs) throws Throwable
	{
		if(savedocs.size() > 0)
		{
			for(Document doc : savedocs)
			{
				DefaultContext ncontext = new DefaultContext(context);
				SaveData sa = new SaveData("LRP_TransportJob", null, doc);
				context.setDataObject(ncontext.getVE().getMetaFactory().getDataObject("LRP_TransportJob"));
				sa.save(ncontext);
				context.getDBManager().commit();
			}			
		}
	}
	
	/**
	 * Builds an empty document from the metadata of the data object named by DOkey.
	 */
	private Document getNewTransJobDoc(DefaultContext context,String DOkey)  throws Throwable
	{
		MetaDataObject dataObject = context.getVE().getMetaFactory().getDataObject(DOkey);
		Document TransJobDoc = DocumentUtil.newDocument(dataObject);
		return TransJobDoc;
	}
	
}

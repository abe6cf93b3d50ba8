/*
 * Validates a submitted list of transport segments and applies it to a stored transport order.
 * doCmd first runs checkSeg on the submitted table, which also sorts that table in place. It then
 * loads the order and calls getDiffByDataTable to split stored and submitted rows by their
 * SendOrgId/DestOrgId pair into stored-only, shared and submitted-only tables. Stored rows outside
 * the shared set are removed, new submitted rows are appended and SEQUENCE is copied over by
 * station pair. Transport jobs linked to removed segments are deleted, and the order is saved
 * last; insertDetail does every row copy and skips Status, SEQUENCE and canedit.
 */
package com.vellelia.lrp_v3.mid.tms;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.DeleteData;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LRP_TransOrderSegChange implements IExtService {

	
	public Object doCmd(DefaultContext context, ArrayList<Object> Params)
			throws Throwable {
		Long oid =TypeConvertor.toLong(Params.get(0));//运单OID
		// Read from the caller's document; checkSeg sorts this table in place, and later filter
		// calls change which of its rows are visible.
		DataTable dtSegsrc = context.getDocument().get("LRP_TransportSeg_L");
		
		//检查
		
		checkSeg(context,dtSegsrc);

		// Loading and saving the order use this context built from context and oid, while the job
		// deletions below use contexts derived from the caller's context.
		DefaultContext fcontext = ContextBuilder.getDefaultContext(context, oid);

		LoadData told = new LoadData("LRP_TransportOrder", oid);
		Document todoc = told.load(fcontext, null); // 更改分段后保存运单
		DataTable dtSegDetail = todoc.get("LRP_TransportSeg_L");//找出要所有处理的分段
		// getDiffByDataTable sets and clears filters on its first argument, so a deep clone is
		// passed and dtSegDetail itself is changed only by the steps below.
		DataTable oldSeg = dtSegDetail.deepClone();
		// Rows are matched by station pair, not by OID. Example: stored A→B, B→C and submitted
		// A→B, B→D give firsthave B→C, allhave the stored A→B, and secondhave B→D.
		Map<String,DataTable> diff=getDiffByDataTable(oldSeg,dtSegsrc);
		DataTable oldseg=diff.get("firsthave");
		DataTable allseg=diff.get("allhave");
		DataTable newseg=diff.get("secondhave");
		
		// Used as a set of the OIDs of shared stored rows; key and value are the same OID.
		Map<Long,Long> mapall=new HashMap<Long,Long>();
		allseg.beforeFirst();
		while (allseg.next())
		{
			mapall.put(allseg.getLong("OID"),allseg.getLong("OID"));
		}
		dtSegDetail.beforeFirst();	
		while (dtSegDetail.next())
		{
			if (!mapall.containsKey(dtSegDetail.getLong("OID")))
			{
				// After each delete the scan restarts from the first row, so the loop ends only
				// after a full pass finds no row whose OID is outside mapall.
				dtSegDetail.delete();
				dtSegDetail.beforeFirst();	
			}
		}
		
		
		newseg.beforeFirst();	
		while (newseg.next())
		{
			// Submitted rows whose station pair is not stored and whose OID is not a kept one are
			// appended; their OID is copied too, since insertDetail skips only Status, SEQUENCE and canedit.
			if (!mapall.containsKey(newseg.getLong("OID")))
			{
				dtSegDetail.afterLast();
				dtSegDetail.insert();
				insertDetail(dtSegDetail,newseg);
			}
	
		}
		// This pass covers appended rows too; insertDetail gave them no SEQUENCE, so this is the
		// only place they receive one.
		dtSegDetail.beforeFirst();	
		while (dtSegDetail.next())
		{   
				
			   // The previous row's filter is cleared first so each lookup starts from the whole
			   // submitted table.
			   dtSegsrc.setFilter("");
			   dtSegsrc.filter();
		  		// SEQUENCE comes from the submitted row with the same station pair; a row with no
		  		// such match keeps its stored value.
		  		dtSegsrc.setFilter(  "LRP_TransportSeg_L.SendOrgId=="+dtSegDetail.getLong("SendOrgId")+" && LRP_TransportSeg_L.DestOrgId=="+dtSegDetail.getLong("DestOrgId"));				
			  		dtSegsrc.filter();	
					if(dtSegsrc.first())
					{
						dtSegDetail.setInt("SEQUENCE",dtSegsrc.getInt("SEQUENCE")) ;
				    }
	
		}
	
	    
		// Each stored-only segment is looked up in LRP_TransportJob_H by SegOid; only the first
		// matching job, if any, is loaded and deleted, each in its own context derived from the
		// caller's.
		oldseg.beforeFirst();
		while (oldseg.next())
		{   String sql = "select OID as num from LRP_TransportJob_H where SegOid= ?";
			DataTable tb = context.getDBManager().execPrepareQuery(sql, new Object[]{oldseg.getLong("OID")});
		    if(tb.first())
		    {
		    	DefaultContext ncontext = new DefaultContext(context);
				LoadData lTJ = new LoadData("LRP_TransportJob", tb.getLong("num"));
				Document TJdoc = lTJ.load(ncontext, null);
				DeleteData d=new DeleteData("LRP_TransportJob",TJdoc);
				 d.delete(ncontext);
		    }
			
			
		}		
		 // The order is saved after the job deletions above have run.
		 SaveData sa = new SaveData("LRP_TransportOrder", null, todoc);
		 sa.save(fcontext); 
		
		
		
		return null;
	}

	/**
	 * Returns true or throws CustomUserException with code 1 and a localized message. It needs at
	 * least 3 rows. After sorting by Sequence, the first row's SendOrgId must be 0 and the last
	 * row's DestOrgId must be 1. Each middle row must have two different non-zero stations and
	 * must start where the previous middle row ended. The first and last rows are not compared
	 * with their neighbours.
	 */
	private boolean checkSeg(DefaultContext context,DataTable dtSeg) throws Throwable
	{
		// Holds the DestOrgId of the previous middle row; it stays 0 for the first middle row,
		// which therefore skips the chain check.
		long tmporg = 0;		
		if(dtSeg.size() < 3)
		{
			// "分段调整明细不能小于3段，请确认！"
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0012",
					"\u5206\u6bb5\u8c03\u6574\u660e\u7ec6\u4e0d\u80fd\u5c0f\u4e8e3\u6bb5\uff0c\u8bf7\u786e\u8ba4\uff01");
			throw new CustomUserException(1, errormsg);
		}
		// The sort stays on the caller's table, so doCmd sees the submitted rows in this order
		// afterward.
		dtSeg.setSort("Sequence",true);
		dtSeg.sort();
		dtSeg.beforeFirst();
		int rowindex = 0;
		while(dtSeg.next())
		{
			// rowindex is the 1-based position after sorting and is the number shown in the
			// messages; a broken chain names the row before it.
			rowindex=rowindex + 1;
			if(dtSeg.isFirst())
			{
				if(dtSeg.getLong("SendOrgId").longValue()!=0)
				{
					// "分段明细中第一条明细的发站为发货方。"
					String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0013",
							"\u5206\u6bb5\u660e\u7ec6\u4e2d\u7b2c\u4e00\u6761\u660e\u7ec6\u7684\u53d1\u7ad9\u4e3a\u53d1\u8d27\u65b9\u3002");
					throw new CustomUserException(1, errormsg);
				}
			}
			else if(dtSeg.isLast())
			{
				if(dtSeg.getLong("DestOrgId").longValue()!=1)
				{
					// "分段明细中最后一条明细的到站应为收货方。"
					String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0014",
							"\u5206\u6bb5\u660e\u7ec6\u4e2d\u6700\u540e\u4e00\u6761\u660e\u7ec6\u7684\u5230\u7ad9\u5e94\u4e3a\u6536\u8d27\u65b9\u3002");
					throw new CustomUserException(1, errormsg);
				}
			}
			else
			{
				// Example: a 2nd sorted row with SendOrgId 5 and DestOrgId 5 fails here, and the
				// message is built from two localized parts around 2.
				if(dtSeg.getLong("SendOrgId").compareTo(dtSeg.getLong("DestOrgId"))==0)
				{
					// "分段明细中第"
					// "条明细的发站不能和到站一致。"
					String errormsg1 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0015",
							"\u5206\u6bb5\u660e\u7ec6\u4e2d\u7b2c");
					String errormsg2 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0016",
							"\u6761\u660e\u7ec6\u7684\u53d1\u7ad9\u4e0d\u80fd\u548c\u5230\u7ad9\u4e00\u81f4\u3002");
					throw new CustomUserException(1, errormsg1 + rowindex + errormsg2);
				}
				if(dtSeg.getLong("SendOrgId").compareTo(0L)==0)
				{
					// "分段明细中第"
					// "条明细的发站不可为空。"
					String errormsg1 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0017",
							"\u5206\u6bb5\u660e\u7ec6\u4e2d\u7b2c");
					String errormsg2 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0018",
							"\u6761\u660e\u7ec6\u7684\u53d1\u7ad9\u4e0d\u53ef\u4e3a\u7a7a\u3002");
					throw new CustomUserException(1, errormsg1 + rowindex + errormsg2);
				}
				if(dtSeg.getLong("DestOrgId").compareTo(0L)==0)
				{
					// "分段明细中第"
					// "条明细的到站不可为空。"
					String errormsg1 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0019",
							"\u5206\u6bb5\u660e\u7ec6\u4e2d\u7b2c");
					String errormsg2 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0020",
							"\u6761\u660e\u7ec6\u7684\u5230\u7ad9\u4e0d\u53ef\u4e3a\u7a7a\u3002");
					throw new CustomUserException(1, errormsg1 + rowindex + errormsg2);
				}
				// Example: row 2 ends at 7 and row 3 starts at 8; tmporg is 7, the check fails and
				// the message names row 2.
				if((tmporg>0)&&(dtSeg.getLong("SendOrgId").compareTo(tmporg)!=0))
				{
					// "分段明细中第"
					// "条明细的到站和下一条明细的发站不一致。"
					String errormsg1 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0021",
							"\u5206\u6bb5\u660e\u7ec6\u4e2d\u7b2c");
					String errormsg2 = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0022",
							"\u6761\u660e\u7ec6\u7684\u5230\u7ad9\u548c\u4e0b\u4e00\u6761\u660e\u7ec6\u7684\u53d1\u7ad9\u4e0d\u4e00\u81f4\u3002");
					throw new CustomUserException(1, errormsg1 + (rowindex - 1) + errormsg2);
				}
				tmporg = dtSeg.getLong("DestOrgId");
			}
		}
		
		
		
		return true;
	}
	
	
	
	/**
	 * Returns three tables under the keys firsthave, allhave and secondhave, each an empty clone
	 * of dt1's structure. A dt1 row goes to allhave if some dt2 row has the same SendOrgId and
	 * DestOrgId, and to firsthave otherwise. A dt2 row goes to secondhave when no dt1 row has its
	 * pair. A pair repeated in dt1 is copied once per repeat, and both inputs are left with an
	 * empty filter.
	 */
	private Map<String,DataTable>  getDiffByDataTable  (DataTable dt1,DataTable dt2)throws Throwable{
		Map <String,DataTable> rtnMap= new HashMap <String,DataTable>();
		DataTable dt1get = dt1.cloneEmpty(); //dt1求得的差集
		DataTable Allget = dt1.cloneEmpty(); //dt1与dt2共有的交集
		DataTable dt2get = dt1.cloneEmpty();  //dt2求得的差集
		dt1.beforeFirst();
		while (dt1.next()) {
			// The pair is embedded as literal numbers in a filter expression on LRP_TransportSeg_L
			// columns.
			String filter =  "LRP_TransportSeg_L.SendOrgId=="+ dt1.getLong("SendOrgId")
					 + " && LRP_TransportSeg_L.DestOrgId=="+ dt1.getLong("DestOrgId");
			dt2.setFilter(filter);
			dt2.filter();
			// size() is read after filter() as the number of dt2 rows that have the same pair.
			if (dt2.size() > 0) {
				Allget.afterLast();
				Allget.insert();
				 insertDetail(Allget,dt1);
	
			}
			else
			{
				dt1get.afterLast();
				dt1get.insert();
				 insertDetail(dt1get,dt1);
				
			}
			dt2.setFilter("");
			dt2.filter();
		}
		

		dt2.beforeFirst();
		while (dt2.next()) {
			   String filter =  "LRP_TransportSeg_L.SendOrgId=="+ dt2.getLong("SendOrgId")
						 + " && LRP_TransportSeg_L.DestOrgId=="+ dt2.getLong("DestOrgId");
			dt1.setFilter(filter);
			dt1.filter();
			if (dt1.size() == 0) {

				dt2get.afterLast();
				dt2get.insert();
				 insertDetail(dt2get,dt2);
	
			}
			dt1.setFilter("");
			dt1.filter();
		}
		

		rtnMap.put("firsthave", dt1get);
		rtnMap.put("allhave", Allget);
		rtnMap.put("secondhave", dt2get);
		return rtnMap ;
	}

	/**
	 * Copies each column of srcDt's current row into insertDt's current row by column key. It
	 * skips Status, SEQUENCE and canedit by exact, case-sensitive key, and insertDt must have
	 * every other key of srcDt.
	 */
	private void insertDetail( DataTable insertDt,DataTable  srcDt )
	{
		for (int i=0; i<srcDt.getMetaData().getColumnCount(); i++)	
		{
			 if(!srcDt.getMetaData().getColumnInfo(i).getColumnKey().equals("Status")&&
					 !srcDt.getMetaData().getColumnInfo(i).getColumnKey().equals("SEQUENCE")&&
					 !srcDt.getMetaData().getColumnInfo(i).getColumnKey().equals("canedit")
				     )
			 
			 {
				 insertDt.setObject(srcDt.getMetaData().getColumnInfo(i).getColumnKey(), srcDt.getObject(srcDt.getMetaData().getColumnInfo(i).getColumnKey()));
			 }
		}	
	}
	
	/**
	 * Deletes each given document as an LRP_TransportJob in the given context; an empty set does
	 * nothing.
	 */
	public void deleteTJ(DefaultContext context, Set<Document> deletedocs) throws Throwable {
		if(deletedocs.size() > 0)
		{
			for(Document doc : deletedocs)
			{
				DeleteData d=new DeleteData("LRP_TransportJob",doc);
				d.delete(context);
			}
		}
	}
}

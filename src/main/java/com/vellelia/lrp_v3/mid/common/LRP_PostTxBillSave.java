/*
 * Updates the source documents of a warehouse transaction bill (LRP_WMTx_H header, LRP_WMTx_L
 * lines) based on the header's TxTypeCode. Code 213 at status 900 adds shipped quantities to
 * outbound notice lines. Code 214 at status 900 closes the cross-docking order named by RefNo once
 * nothing is left to ship or receive. Several other codes select a source data object whose status
 * is then recomputed from whether each line's qtyKey quantity has reached its Qty, and a completed
 * return notice may also trigger LRP_NeedExchange. It returns true when no source object matches
 * or when a return notice already has outbound notices, and null otherwise.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.lrp_v3.mid.wms.LRP_NeedExchange;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.datamap.MetaMap;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;
import java.math.MathContext;

public class LRP_PostTxBillSave extends BaseMidFunctionImpl {

	public LRP_PostTxBillSave() {
	}

	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] arrValue, IExecutor executor) throws Throwable {

		Document doc = context.getDocument();
		DataTable dtHead = doc.get("LRP_WMTx_H");
		DataTable dtDetail = doc.get("LRP_WMTx_L");
		String strTxTypeCode = TypeConvertor.toString(dtHead.getObject(0, "TxTypeCode"));
		// Only the first detail line's SrcRefSOID is read, so all lines are treated as coming from
		// one source document.
		long SrcRefSOID = TypeConvertor.toLong(dtDetail.getObject(0, "SrcRefSOID"));
		String sql;
		String No;
		DataTable dtQuery;
		
		//交货时更新发货通知订单出货数量
        if (strTxTypeCode.equalsIgnoreCase("213") && dtHead.getInt("Status")==900) {
			for(int i=0;i<dtDetail.size();i++) {
				Long detailID = dtDetail.getLong(i,"SrcRefLineOID");
				// BasicQty is in base units and may be converted to packing units below.
				BigDecimal qty = dtDetail.getNumeric(i,"BasicQty");
				
				sql = "select m.BasicUnit,m.PackingUnit,m.PackingQty,l.MaterialUnit from LRP_OutboundNotice_L l";
				sql += " join LRP_Material m on l.MaterialId=m.oid where l.OID="+detailID;
				dtQuery = context.getDBManager().execPrepareQuery(sql);
				if(dtQuery.size()>0) {
					// When the notice line was ordered in packing units, the quantity is
					// converted; for example, 24 base units with PackingQty 12 adds 2. DECIMAL64
					// keeps 16 significant digits.
					if(dtQuery.getString(0,"PackingUnit").equals(dtQuery.getString(0,"MaterialUnit"))) {
						qty = qty.divide(dtQuery.getNumeric(0, "PackingQty"), MathContext.DECIMAL64);
					}

					// The update adds to the stored ShipQty in SQL, so each run adds qty again.
					sql = "Update LRP_OutboundNotice_L set ShipQty=ShipQty+"+ qty +" where OID="+detailID;
					context.getDBManager().execPrepareUpdate(sql);
				}		
			}

		}
        
        //接货完成时更新越库单状态
        if (strTxTypeCode.equalsIgnoreCase("214") && dtHead.getInt("Status")==900) {
        	No = dtHead.getString(0, "RefNo");
        	// The query returns one row per cross-docking line, each carrying the header OID, so
        	// row 0 supplies the order id.
        	sql = "select h.OID,l.BasicQty - l.RecvQty as RemainRecvQty,l.BasicQty - l.ShipQty as RemainShipQty from LRP_CrossDocking_L l join LRP_CrossDocking_H h on h.soid=l.soid where h.No=?";
			dtQuery = context.getDBManager().execPrepareQuery(sql, No);
			//无对应越库单
			if(dtQuery.size()==0) {
				String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage","Error0190","未能找到发货单对应的越库单");
				throw new CustomUserException(1, errormsg);
			}
			long OrderID = dtQuery.getLong(0, "OID");
			boolean b = false;
			for(int i=0;i<dtQuery.size();i++) {
				//若有一条剩余收发数量大于0的明细行，不更新状态
                if(dtQuery.getNumeric(i, "RemainShipQty").compareTo(BigDecimal.ZERO) > 0 || dtQuery.getNumeric(i, "RemainRecvQty").compareTo(BigDecimal.ZERO) > 0) {
                	b = true;
					break;				
                }
			}
            //交货和接货剩余数量不为0，返回
            if (b) {
            	return null;
            }
     
            //交货和接货对应数量为0，改变越库单状态		
	    	DefaultContext cContext = ContextBuilder.getDefaultContext(context, OrderID);

	        LoadData ld = new LoadData("LRP_CrossDocking", OrderID);
	        Document  doc1 = ld.load(cContext, null);
	        // Only the header status is set. Code 214 matches none of the mappings below, so after
	        // this save control reaches the empty sDataObject check and returns true.
	        doc1.get(0).setInt("Status", 900);
	        
	    	SaveData sa = new SaveData("LRP_CrossDocking", null, doc1);
	        sa.save(cContext);
					
		}

		
		
		String sDataObject = "";
		String qtyKey = "";
		String headTableName = "";
		String detailTableName = "";
		// Codes are distinct, so at most one block applies. qtyKey names the source line column
		// compared with Qty, and codes 213 and 214 leave sDataObject empty.
		if (strTxTypeCode.equalsIgnoreCase("101")) {
			qtyKey = "RecvQty";
			sDataObject = "LRP_InboundNotice";
			headTableName = "LRP_InboundNotice_H";
			detailTableName = "LRP_InboundNotic_L";
		}
		if (strTxTypeCode.equalsIgnoreCase("103")) {
			qtyKey = "RecvQty";
			sDataObject = "LRP_ReturnNotice";
			headTableName = "LRP_ReturnNotice_H";
			detailTableName = "LRP_ReturnNotice_L";
		}
		if (strTxTypeCode.equalsIgnoreCase("104")) {
			qtyKey = "RecvQty";
			sDataObject = "LRP_CrossDocking";
			headTableName = "LRP_CrossDocking_H";
			detailTableName = "LRP_CrossDocking_L";
		}
		//按映射的源数据对象确定退货通知或入库通知
		if (strTxTypeCode.equalsIgnoreCase("112")) {
			qtyKey = "RecvQty";
            // The data map named by the current detail row's MapKey decides whether the source is
            // a return notice or an inbound notice.
            String mapKey = dtDetail.getString("MapKey");
            IMetaFactory iMetaFactory = context.getVE().getMetaFactory();
            MetaMap metaMap = iMetaFactory.getDataMap(mapKey);
            String srcDataObject = metaMap.getSrcDataObjectKey();
			if(srcDataObject.equalsIgnoreCase("LRP_ReturnNotice")) {
				sDataObject = "LRP_ReturnNotice";
				headTableName = "LRP_ReturnNotice_H";
				detailTableName = "LRP_ReturnNotice_L";
			}else {
				sDataObject = "LRP_InboundNotice";
				headTableName = "LRP_InboundNotice_H";
				detailTableName = "LRP_InboundNotic_L";
			}
		}
		if (strTxTypeCode.equalsIgnoreCase("201")) {
			qtyKey = "PickQty";
			sDataObject = "LRP_OutboundNotice";
			headTableName = "LRP_OutboundNotice_H";
			detailTableName = "LRP_OutboundNotice_L";
		}
		if (strTxTypeCode.equalsIgnoreCase("212") ) {
			qtyKey = "ShipQty";
			sDataObject = "LRP_OutboundNotice";
			headTableName = "LRP_OutboundNotice_H";
			detailTableName = "LRP_OutboundNotice_L";
			// If no outbound notice header has this OID, the source is taken to be a back notice
			// instead.
			sql = "select oid from LRP_OutboundNotice_H where OID="+SrcRefSOID;
			dtQuery = context.getDBManager().execPrepareQuery(sql);
			if(dtQuery.size()==0) {
				sDataObject = "LRP_BackNotice";
				headTableName = "LRP_BackNotice_H";
				detailTableName = "LRP_BackNotice_L";
			}
		}
		if (strTxTypeCode.equalsIgnoreCase("202")) {
			qtyKey = "PickQty";
			sDataObject = "LRP_Wave";
			headTableName = "LRP_Wave_H";
			detailTableName = "LRP_Wave_MaterialSum_L";
		}
		if (strTxTypeCode.equalsIgnoreCase("205")) {
			qtyKey = "PickQty";
			sDataObject = "LRP_BackNotice";
			headTableName = "LRP_BackNotice_H";
			detailTableName = "LRP_BackNotice_L";
		}
		// Code 114 compares PutawayQty on product lines, while 204 compares PickQty on
		// raw-material lines and uses its own status values.
		if (strTxTypeCode.equalsIgnoreCase("114")) {
			sDataObject = "LRP_KittingNotice";
			qtyKey = "PutawayQty";
			headTableName = "LRP_KittingNotice_H";
			detailTableName = "LRP_KittingNoticeProduct_L";	
		}
		if (strTxTypeCode.equalsIgnoreCase("204")) {
			qtyKey = "PickQty";
			sDataObject = "LRP_KittingNotice";
			headTableName = "LRP_KittingNotice_H";
			detailTableName = "LRP_KittingNoticeRaw_L";
		}
		
		if(sDataObject.equals("")) {
			return true;
		}
		DefaultContext nContext = ContextBuilder.getDefaultContext(context, SrcRefSOID);
		// A document already held by the new context is reused; otherwise it is loaded from the
		// database.
		Document doc1 = nContext.getDocument();
		if (doc1 == null) {
			//从数据库中加载单据
			LoadData ld = new LoadData(sDataObject, SrcRefSOID);
			doc1 = ld.load(nContext, null);
		}
		DataTable dt = doc1.get(detailTableName);
		boolean isChanged = false;
		boolean isEqual = true;
		if (!qtyKey.equals("")) {
			// isEqual stays true unless some line's Qty exceeds its qtyKey value, so an empty
			// table counts as complete. For example, Qty 10 with RecvQty 10 is equal, but Qty 10
			// with RecvQty 7 is not.
			for (dt.beforeFirst(); dt.next();) {
				if (TypeConvertor.toBigDecimal(dt.getObject("Qty"))
						.compareTo(TypeConvertor.toBigDecimal(dt.getObject(qtyKey))) > 0) {
					isEqual = false;
					break;
				}

			}
		}
		int changeStatus = 0;
		// For 204, complete maps to 500 and partial to 600; for every other code, complete is 900
		// and partial is 500.
		if (strTxTypeCode.equalsIgnoreCase("204")) {
			if (isEqual) {
				changeStatus = 500;
			} else {
				changeStatus = 600;
			}
		} else {
			if (isEqual) {
				changeStatus = 900;
			} else {
				changeStatus = 500;
			}
		}
		//如果是退货通知
		//先改状态，如果是完成状态
		//检查是否需要交换
		//需要交换 先检查是否已经有出货通知
		//有出货通知，直接返回
		//没有调用交换
		if(sDataObject.equalsIgnoreCase("LRP_ReturnNotice")){
			// For a completed return notice, the exchange runs only when no outbound notice
			// references this notice's No. If one does, doc1 is saved and true is returned.
			if(TypeConvertor.toInteger(dtHead.getObject("Status")) == 900){
				doc1.get(headTableName).setInt("Status", 900);
				isChanged = true;
				String sqll = "select h.No,h.NeedExchange,h.RefOutboundNo,l.MaterialId from lrp_ReturnNotice_h h left join lrp_ReturnNotice_l l on h.oid=l.soid where h.oid=? ";
				DataTable reParams = context.getDBManager().execPrepareQuery(sqll,SrcRefSOID);

				Long oid = SrcRefSOID;
	        	// The query returns a row per return-notice line, and these reads take a single
	        	// row, so Param carries only one MaterialId.
	        	Integer needExchange = reParams.getInt("NeedExchange");
	        	String refOutboundNo = reParams.getString("RefOutboundNo");
	        	Long materialId = TypeConvertor.toLong(reParams.getObject("MaterialId"));
	        	String no = reParams.getString("No");
	        	
	        	Object[] Param = {oid,needExchange,refOutboundNo,materialId};
	        	
	        	//判断此退货通知单，是否已经有出货通知单
	        	String sqlll = "select count(distinct(OID)) as num from LRP_OutboundNotice_h where ReturnNoticeNo=?";
	        	DataTable tb = context.getDBManager().execPrepareQuery(sqlll,no);
	        	tb.first();
	        	// num counts the distinct outbound notices whose ReturnNoticeNo equals this return
	        	// notice's No.
	        	Long num = TypeConvertor.toLong(tb.getObject(0,"num"));
	        	if(num >= 1) {
	        		new SaveData(sDataObject, null, doc1).save(nContext);
	        		return true;
	        	}else {
	        		LRP_NeedExchange exchange = new LRP_NeedExchange();
	        		// The exchange receives the transaction's context rather than nContext.
	        		// Afterwards the 900 set above can still be replaced below, for example by 500
	        		// when some line's RecvQty is short.
	        		exchange.evalImpl(name, context, Param, executor);
	        	}
			}
		}
		if (doc1.get(headTableName).getInt("Status")!= changeStatus) {
			doc1.get(headTableName).setInt("Status", changeStatus);
			isChanged = true;
		}
		// Saving only when the status changed avoids rewriting a document that is already up to
		// date.
		if (isChanged) {
			SaveData sa = new SaveData(sDataObject, null, doc1);
			sa.save(nContext);
		}
		return null;
	}

}

/*
 * Links each pick line of the document (LRP_WMTx_L) to an outbound notice line of the wave named
 * in the head's NoticeNo, and writes that notice's number and SOID into the pick line. Order lines
 * are loaded once and their BasicQty is used up in memory as pick lines claim it, so a quantity
 * already given to one pick line is not offered to the next. When a pick line needs more than an
 * order line has left, the pick line is split in two. The first part takes what the order line had
 * left, and the remainder is matched against the later order lines.
 */
package com.vellelia.lrp_v3.mid.wms;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceProcess;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public  class DivideWaveShipDetailServiceProcess implements IServiceProcess<DefaultContext> {
	@Override
	public void process(DefaultContext context) throws Throwable {
		Document doc = context.getDocument();
		DataTable dtHead = doc.get("LRP_WMTx_H");
		DataTable dtDetail = doc.get("LRP_WMTx_L");
		
		// Joins the wave head to its notice lines, to the notice head (for No), to every line of
		// each referenced notice, and to the material (units and PackingQty).
		String Sql="select od.*,oh.No,m.BasicUnit,m.PackingUnit,m.PackingQty from LRP_Wave_H wh";
		Sql+=" join LRP_Wave_Notice_L wd on wh.oid=wd.soid";
		Sql+=" join LRP_OutboundNotice_H oh on wd.NoticeLineSOID=oh.soid";
		Sql+=" join LRP_OutboundNotice_L od on wd.NoticeLineSOID=od.soid";
		Sql+=" join LRP_Material m on od.MaterialId=m.oid";
		Sql+=" where wh.No=?";
		// The head's first-row NoticeNo is compared with the wave number wh.No.
		DataTable OrderDetail =context.getDBManager().execPrepareQuery(Sql, dtHead.getString(0, "NoticeNo"));
		
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Sentinel date meaning "any date" on an order line; it parses to midnight, 1 Jan 1980,
		// local time. The compareTo checks below need exact equality with this instant.
		Date DefaultDate=format.parse("1980-1-1");	
		// dtDetail.size() is read again on every pass, so rows inserted by a split stay inside the
		// loop bounds.
		for(int i=0;i<dtDetail.size();i++){			
			for(int j=0;j<OrderDetail.size();j++){				
				// A pair matches when the material ids are equal and each other attribute on the
				// order line is either a wildcard ("*", id 0, zero number or DefaultDate) or equal
				// to the pick line's Src value.
				if(dtDetail.getLong(i, "MaterialId").equals(OrderDetail.getLong(j, "MaterialId"))
					&&(OrderDetail.getString(j, "BatchNo").equals("*")||dtDetail.getString(i, "SrcBatchNo").equals(OrderDetail.getString(j, "BatchNo")))
					&&(OrderDetail.getDateTime(j, "ManufDate").compareTo(DefaultDate)==0||dtDetail.getDateTime(i, "SrcManufDate").compareTo(OrderDetail.getDateTime(j, "ManufDate"))==0) //制造日期
					&&(OrderDetail.getDateTime(j, "ExpireDate").compareTo(DefaultDate)==0||dtDetail.getDateTime(i, "SrcExpireDate").compareTo(OrderDetail.getDateTime(j, "ExpireDate"))==0)//过期日期  
					&&(OrderDetail.getDateTime(j, "RecvDate").compareTo(DefaultDate)==0||dtDetail.getDateTime(i, "SrcRecvDate").compareTo(OrderDetail.getDateTime(j, "RecvDate"))==0)//到货日期
					&&(OrderDetail.getLong(j, "ProjectId").equals(0L)||dtDetail.getLong(i, "SrcProjectId").equals(OrderDetail.getLong(j, "ProjectId")))//项目	
					&&(OrderDetail.getString(j, "StrUserDef1").equals("*")||dtDetail.getString(i, "SrcStrUserDef1").equals(OrderDetail.getString(j, "StrUserDef1")))
					&&(OrderDetail.getString(j, "StrUserDef2").equals("*")||dtDetail.getString(i, "SrcStrUserDef2").equals(OrderDetail.getString(j, "StrUserDef2")))
					&&(OrderDetail.getString(j, "StrUserDef3").equals("*")||dtDetail.getString(i, "SrcStrUserDef3").equals(OrderDetail.getString(j, "StrUserDef3")))
					&&(OrderDetail.getString(j, "StrUserDef4").equals("*")||dtDetail.getString(i, "SrcStrUserDef4").equals(OrderDetail.getString(j, "StrUserDef4")))
					&&(OrderDetail.getString(j, "StrUserDef5").equals("*")||dtDetail.getString(i, "SrcStrUserDef5").equals(OrderDetail.getString(j, "StrUserDef5")))	
					&&(OrderDetail.getLong(j, "DictUserDef1").equals(0L)||dtDetail.getLong(i, "SrcDictUserDef1").equals(OrderDetail.getLong(j, "DictUserDef1")))	
					&&(OrderDetail.getLong(j, "DictUserDef2").equals(0L)||dtDetail.getLong(i, "SrcDictUserDef2").equals(OrderDetail.getLong(j, "DictUserDef2")))
					&&(OrderDetail.getLong(j, "DictUserDef3").equals(0L)||dtDetail.getLong(i, "SrcDictUserDef3").equals(OrderDetail.getLong(j, "DictUserDef3")))
					&&(OrderDetail.getLong(j, "DictUserDef4").equals(0L)||dtDetail.getLong(i, "SrcDictUserDef4").equals(OrderDetail.getLong(j, "DictUserDef4")))
					&&(OrderDetail.getLong(j, "DictUserDef5").equals(0L)||dtDetail.getLong(i, "SrcDictUserDef5").equals(OrderDetail.getLong(j, "DictUserDef5")))
					&&(OrderDetail.getDateTime(j, "DateUserDef1").compareTo(DefaultDate)==0||dtDetail.getDateTime(i, "SrcDateUserDef1").compareTo(OrderDetail.getDateTime(j, "DateUserDef1"))==0)	
					&&(OrderDetail.getDateTime(j, "DateUserDef2").compareTo(DefaultDate)==0||dtDetail.getDateTime(i, "SrcDateUserDef2").compareTo(OrderDetail.getDateTime(j, "DateUserDef2"))==0)
					&&(OrderDetail.getNumeric(j, "NumUserDef1").compareTo(BigDecimal.ZERO)==0||dtDetail.getNumeric(i, "SrcNumUserDef1").compareTo(OrderDetail.getNumeric(j, "NumUserDef1"))==0)
					&&(OrderDetail.getNumeric(j, "NumUserDef2").compareTo(BigDecimal.ZERO)==0||dtDetail.getNumeric(i, "SrcNumUserDef2").compareTo(OrderDetail.getNumeric(j, "NumUserDef2"))==0)
					&&(OrderDetail.getNumeric(j, "NumUserDef3").compareTo(BigDecimal.ZERO)==0||dtDetail.getNumeric(i, "SrcNumUserDef3").compareTo(OrderDetail.getNumeric(j, "NumUserDef3"))==0)
					&&(OrderDetail.getLong(j, "MaterialStatusId").equals(0L)||dtDetail.getLong(i, "SrcMaterialStatusId").equals(OrderDetail.getLong(j, "MaterialStatusId")))//材料状态
				){
					BigDecimal Qty=OrderDetail.getNumeric(j, "BasicQty");
					BigDecimal PickQty=dtDetail.getNumeric(i, "BasicQty");
					// Order lines already used up to zero are skipped, so each order quantity is
					// handed out only once.
					if(Qty.compareTo(BigDecimal.ZERO)>0){
						// Exact fit: the pick line is linked and the order line drops to zero. The
						// break ends the search for this pick line.
						if(Qty.compareTo(PickQty)==0){
							dtDetail.setString(i, "SrcRefOrderNo",OrderDetail.getString(j, "No"));
							dtDetail.setLong(i, "SrcRefSOID",OrderDetail.getLong(j, "SOID"));
							OrderDetail.setNumeric(j, "BasicQty", BigDecimal.ZERO);
							break;
						}else if(Qty.compareTo(PickQty)>0){
							dtDetail.setString(i, "SrcRefOrderNo",OrderDetail.getString(j, "No"));
							dtDetail.setLong(i, "SrcRefSOID",OrderDetail.getLong(j, "SOID"));
							OrderDetail.setNumeric(j, "BasicQty", Qty.subtract(PickQty));
							break;
						}else if(Qty.compareTo(PickQty)<0){
							// split the pick line: the first part takes the remaining order quantity
							dtDetail.insert(i+1);
							// After this step i points at the remainder. The inner loop has no
							// break here, so the remainder is tried against the remaining order
							// lines, and the outer i++ then moves past it.
							i++;
					        // Every column is copied before the link is set. The remainder
					        // therefore keeps the material, attributes, unit and the pre-split
					        // SrcRef values until a later order line matches it.
					        int colCount = dtDetail.getMetaData().getColumnCount();
					        for(int coli=0;coli<colCount;coli++){
					        	dtDetail.setObject(i, coli, dtDetail.getObject(i-1, coli));
					        }
					        dtDetail.setNumeric(i-1, "BasicQty", Qty);
					        dtDetail.setNumeric(i, "BasicQty", PickQty.subtract(Qty));
					        
							// In packing units Qty = BasicQty / PackingQty, e.g. 30 / 10 = 3.
							// The divide uses a bounded precision, so a non-terminating
							// quotient such as 10 / 3 is rounded.
							if(dtDetail.getString(i, "MaterialUnit").equals(OrderDetail.getString(j, "PackingUnit"))){
								dtDetail.setNumeric(i-1, "Qty", dtDetail.getNumeric(i-1, "BasicQty").divide(OrderDetail.getNumeric(j, "PackingQty"), MathContext.DECIMAL128));
								dtDetail.setNumeric(i, "Qty", dtDetail.getNumeric(i, "BasicQty").divide(OrderDetail.getNumeric(j, "PackingQty"), MathContext.DECIMAL128));
							}else{
								// Without a packing-unit match, Qty simply equals BasicQty.
								dtDetail.setNumeric(i-1, "Qty", dtDetail.getNumeric(i-1, "BasicQty"));
								dtDetail.setNumeric(i, "Qty", dtDetail.getNumeric(i, "BasicQty"));
							}
							
							dtDetail.setString(i-1, "SrcRefOrderNo",OrderDetail.getString(j, "No"));
							dtDetail.setLong(i-1, "SrcRefSOID",TypeConvertor.toLong(OrderDetail.getObject(j,"SOID")));
							
							// This order line is now used up, so the Qty > 0 check skips it for
							// every later pick line.
							OrderDetail.setNumeric(j,"BasicQty", new BigDecimal(0));
						}
					}	
				}
			}
		}
	}
}

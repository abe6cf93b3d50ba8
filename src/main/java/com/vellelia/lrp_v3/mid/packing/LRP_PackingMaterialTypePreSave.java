/*
 * Runs as a pre-save step on a packing material type document. When the header Status is 900 and
 * the stored Status is lower, it creates and saves one new packing outbound document per detail
 * row. Each generated document takes its header from the source header plus that detail row, and
 * copies every outbound-line row unchanged. Its summary and strategy lines come from the packing
 * strategy rows that the detail row points to. Summary quantities are scaled by the detail row's
 * PackingQty, and OutboundQty is taken from the source summary table by material id.
 */
package com.vellelia.lrp_v3.mid.packing;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.math.BigDecimal;

public class LRP_PackingMaterialTypePreSave extends BaseMidFunctionImpl {

	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] params, IExecutor executor) throws Throwable {
		DataTable Headdt = context.getDocument().get("LRP_PackingMaterialType_H");
		DataTable Detaildt = context.getDocument().get("LRP_PMT_L");
		DataTable Outdt = context.getDocument().get("LRP_PMT_OT_L");
		DataTable Sumdt = context.getDocument().get("LRP_PMT_Sum_L");
		// Status comes from the incoming document, and the stored value is queried by OID, so the
		// two can be compared before the save writes over the stored one.
		Long oID = Headdt.getLong(0,"OID");
		Integer status = Headdt.getInt(0,"Status");
		// Stays 0 when no stored row exists, as for a document saved for the first time, so a new
		// document saved directly with Status 900 still triggers generation.
		Integer oldStatus = 0 ;
		String sql = new StringBuilder().append("select Status from LRP_PackingMaterialType_H where OID=").append(oID).toString();
		DataTable dtOld = context.getDBManager().execPrepareQuery(sql);
		if(dtOld.size()>0) {
			oldStatus = dtOld.getInt(0,"Status");
		}
		//状态首次变为900时，为每个明细行生成一张包装出库单
		if(status==900 && oldStatus<900) {
			// Each detail row gives one outbound document; with no detail rows nothing is
			// generated, even on the transition.
			for(int i=0;i<Detaildt.size();i++) {
				MetaDataObject mo = context.getVE().getMetaFactory().getDataObject("LRP_PackingOutbound");
				Document doc = DocumentUtil.newDocument(mo);
				doc.setNew();
				DataTable dtNew = doc.get("LRP_PackingOutbound_H");
				dtNew.setObject(0, "OutboundDateTime", Headdt.getObject(0,"OutboundDateTime"));
				dtNew.setObject(0, "DischargEndDateTime", Headdt.getObject(0,"DischargEndDateTime"));
				// Status 200 and SourceType 1 are fixed for every generated document; the dates,
				// remark and warehouse come from the source header, and the remaining fields come
				// from detail row i.
				dtNew.setObject(0, "Status", 200);
				dtNew.setObject(0, "SourceType", 1);
				dtNew.setObject(0, "Remark", Headdt.getObject(0,"Remark"));
				dtNew.setObject(0, "WarehouseCenterId", Headdt.getObject(0,"WarehouseCenterId"));
				//单据行
				dtNew.setObject(0, "MaterialQty", Detaildt.getObject(i,"MaterialQty"));
				dtNew.setObject(0, "PackingQty", Detaildt.getObject(i,"PackingQty"));
				dtNew.setObject(0, "PackingUnitQty", Detaildt.getObject(i,"PackingUnitQty"));
				dtNew.setObject(0, "PackingStrategyId", Detaildt.getObject(i,"PackingStrategyId"));
				dtNew.setObject(0, "MaterialTypeID", Detaildt.getObject(i,"MaterialTypeID"));
				dtNew.setObject(0, "OwnerNo", Detaildt.getObject(i,"OwnerNo"));
				dtNew.setObject(0, "SendCityId", Detaildt.getObject(i,"SendCityId"));
				dtNew.setObject(0, "SendMaxTemp", Detaildt.getObject(i,"SendMaxTemp"));
				dtNew.setObject(0, "SendMinTemp", Detaildt.getObject(i,"SendMinTemp"));
				dtNew.setObject(0, "DestCityId", Detaildt.getObject(i,"DestCityId"));
				dtNew.setObject(0, "DestMaxTemp", Detaildt.getObject(i,"DestMaxTemp"));
				dtNew.setObject(0, "DestMinTemp", Detaildt.getObject(i,"DestMinTemp"));
				//出货明细
				DataTable dtNewOut = doc.get("LRP_PackingOutbound_L");
				// Every Outdt row is copied into every generated document rather than split among
				// detail rows, so 3 detail rows and 4 outbound rows give 3 documents of 4 lines
				// each.
				for(int j=0;j<Outdt.size();j++) {
					int index =dtNewOut.insert();
					dtNewOut.setObject(index, "MaterialId", Outdt.getObject(j,"MaterialId"));
					dtNewOut.setObject(index, "MaterialBarCode", Outdt.getObject(j,"MaterialBarCode"));
					dtNewOut.setObject(index, "Qty", Outdt.getObject(j,"Qty"));
					dtNewOut.setObject(index, "StoreroomId", Outdt.getObject(j,"StoreroomId"));
					dtNewOut.setObject(index, "StoreareaId", Outdt.getObject(j,"StoreareaId"));
					dtNewOut.setObject(index, "LocationId", Outdt.getObject(j,"LocationId"));
					dtNewOut.setObject(index, "InboundDateTime", Outdt.getObject(j,"InboundDateTime"));
					dtNewOut.setObject(index, "OutboundDateTime", Outdt.getObject(j,"OutboundDateTime"));
					dtNewOut.setObject(index, "DischargEndDateTime", Outdt.getObject(j,"DischargEndDateTime"));
					dtNewOut.setObject(index, "Status", Outdt.getObject(j,"Status"));
					dtNewOut.setObject(index, "SourceType", 1);
				}
				// Strategy lines come back in PackingOrder order, which the packing strategy
				// pre-save numbers 1, 2, 3 in row order.
				sql = "select pl.PackingMaterialID,pl.Qty from LRP_PackingStrategy_L pl where pl.SOID=? order by pl.PackingOrder";
				Long PackingStrategyId = TypeConvertor.toLong( Detaildt.getObject(i,"PackingStrategyId"));
				BigDecimal PackingQty = TypeConvertor.toBigDecimal( Detaildt.getObject(i,"PackingQty"));
				dtOld = context.getDBManager().execPrepareQuery(sql,PackingStrategyId);
				//出货汇总：策略用量乘以包装数量
				DataTable dtNewSum = doc.get("LRP_PackingOutbound_Sum_L");
				for(int j=0;j<dtOld.size();j++) {
					int index = dtNewSum.insert();
					Long MaterialID = TypeConvertor.toLong(dtOld.getObject(j,"PackingMaterialID"));
					dtNewSum.setObject(index, "MaterialId",dtOld.getObject(j,"PackingMaterialID"));
					// The required quantity is the strategy line quantity times the detail row's
					// packing count, e.g. 2 per pack with PackingQty 5 gives 10.
					dtNewSum.setObject(index, "Qty", TypeConvertor.toBigDecimal(dtOld.getObject(j,"Qty")).multiply(PackingQty));
					// Defaults to 0 and is overwritten from the first source summary row whose
					// MaterialId matches; later matches are ignored because of the break.
					dtNewSum.setNumeric(index, "OutboundQty", new BigDecimal(0));
					for(int k=0;k<Sumdt.size();k++) {
						if(MaterialID.equals(TypeConvertor.toLong(Sumdt.getObject(k,"MaterialId")))) {
							dtNewSum.setObject(index, "OutboundQty", Sumdt.getObject(k,"OutboundQty"));
							break;
						}
					}
				}
				//包装策略明细
				sql = "select m.Name as MaterialName,m.PreCool,m.Discharging,m.DischargingOverTime,pl.PackingMaterialID,pl.Qty from LRP_PackingStrategy_L pl join LRP_PackingMaterial m on pl.PackingMaterialID = m.oid where pl.SOID=? order by pl.PackingOrder";
				// Reads the same strategy lines again, joined to the material table for the name
				// and the cooling and discharge fields; the inner join drops any strategy line
				// whose material row is missing, so this table can have fewer rows than the
				// summary.
				dtOld = context.getDBManager().execPrepareQuery(sql,PackingStrategyId);
				DataTable dtNewStrategy = doc.get("LRP_POStrategy_L");
				for(int j=0;j<dtOld.size();j++) {
					int index = dtNewStrategy.append();
					dtNewStrategy.setObject(index, "MaterialId", dtOld.getObject(j,"PackingMaterialID"));
					dtNewStrategy.setObject(index, "MaterialName", dtOld.getObject(j,"MaterialName"));
					dtNewStrategy.setObject(index, "Qty", dtOld.getObject(j,"Qty"));
					dtNewStrategy.setObject(index, "PreCool", dtOld.getObject(j,"PreCool"));
					dtNewStrategy.setObject(index, "Discharging", dtOld.getObject(j,"Discharging"));
					dtNewStrategy.setObject(index, "DischargingOverTime", dtOld.getObject(j,"DischargingOverTime"));
					dtNewStrategy.setNumeric(index, "FinishQty",  new BigDecimal(0));
				}
				//保存
				DefaultContext ncontext = new DefaultContext(context);
				SaveData save = new SaveData(mo,null, doc);
				save.save(ncontext);
			}
		}
		// Returns true whether or not documents were generated.
		return true;
	}
	

}

/*
 * Creates a replacement outbound notice when a return notice is flagged for exchange. The new head
 * is copied field by field from the outbound notice matched by the given number. Status 100 and
 * IsExchange 1 are set fresh on it, and the return notice number is recorded. Its lines are copied
 * from the return notice lines, with BasicQty worked out from each material's units. The document
 * is saved through SaveData in a derived context and committed before the function returns null;
 * with any exchange flag other than 1 nothing is queried or written.
 */
package com.vellelia.lrp_v3.mid.wms;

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

public class LRP_NeedExchange extends BaseMidFunctionImpl {

	public Object evalImpl(String name, DefaultContext context, Object[] Params, IExecutor object) throws Throwable {
		// Params0=OID，退货通知oid；Params1=是否换货；Params2=No,出库通知单号
		Long oid = TypeConvertor.toLong(Params[0]);
		Integer needExchange = TypeConvertor.toInteger(Params[1]);
		String refOutboundNo = TypeConvertor.toString(Params[2]);
		
		if (needExchange == 1) {
			
			// 要换货，生成出库通知(old一样，new新数据，其余抄写)
			
			// 获取原出库通知单
			String sql = "select o.* from lrp_OutboundNotice_h o left join LRP_ReturnNotice_h r on o.No=r.RefOutboundNo where r.RefOutboundNo like ? ";
			// The outbound head is found through the join on the return notice's RefOutboundNo.
			// The parameter is passed as the LIKE pattern unchanged, so it matches exactly unless
			// it carries wildcard characters itself.
			DataTable outHead = context.getDBManager().execPrepareQuery(sql, refOutboundNo);
			
			// 退货通知抬头
			String sqll = "select * from  LRP_ReturnNotice_h where OID = ? ";
			DataTable dtHead = context.getDBManager().execPrepareQuery(sqll, oid);
			
			// 退货通知行表
			String ssql = "select l.* from  LRP_ReturnNotice_h h left join LRP_ReturnNotice_l l on h.oid=l.soid where h.OID=? ";
			// The left join is keyed on the return notice OID, and each resulting row becomes one
			// outbound line in the loop below.
			DataTable dtDetail = context.getDBManager().execPrepareQuery(ssql, oid);

			MetaDataObject dataObject = context.getVE().getMetaFactory().getDataObject("LRP_OutboundNotice");
			// Builds an empty document from the LRP_OutboundNotice metadata and marks it new, so
			// the later save inserts a record instead of updating one.
			Document outboundNoticeDB = DocumentUtil.newDocument(dataObject);
			outboundNoticeDB.setNew();

			DataTable newHead = outboundNoticeDB.get("LRP_OutboundNotice_H");
			
			DataTable newDetail = outboundNoticeDB.get("LRP_OutboundNotice_L");

			newHead.setLong("OwnerId", outHead.getLong("OwnerId")); //（抄）货主
			newHead.setString("OwnerNo", outHead.getString("OwnerNo")); //（抄）货主编号
			newHead.setDateTime("ExpectDateTimeFrom", outHead.getDateTime("ExpectDateTimeFrom")); //（抄）期望送达时间从
			newHead.setDateTime("ExpectDateTimeTo", outHead.getDateTime("ExpectDateTimeTo")); //（抄）期望送达时间至
			// Status is not copied: the replacement always starts at 100, whatever state the
			// original notice is in.
			newHead.setInt("Status", 100); //（新）状态
			newHead.setInt("PickAllowLack", outHead.getInt("PickAllowLack")); //（抄）允许缺货
			newHead.setInt("GenMethod", outHead.getInt("GenMethod")); //（抄）生成方式
			newHead.setString("Remark", outHead.getString("Remark")); //（抄）备注
			newHead.setLong("RecvPartyId", outHead.getLong("RecvPartyId")); //（抄）客户
			newHead.setString("RecvPartyName", outHead.getString("RecvPartyName")); //（抄）客户名称
			newHead.setLong("ProvinceId", outHead.getLong("ProvinceId")); //（抄）省份
			newHead.setLong("CityId", outHead.getLong("CityId")); //（抄）城市
			newHead.setLong("DistrictId", outHead.getLong("DistrictId")); //（抄）区域
			newHead.setString("Address", outHead.getString("Address")); //（抄）详细地址
			newHead.setString("Contactor", outHead.getString("Contactor")); //（抄）客户联系人
			newHead.setString("ContactTel", outHead.getString("ContactTel")); //（抄）客户联系电话
			newHead.setString("ContactEmail", outHead.getString("ContactEmail")); //（抄）客户联系人Email
			
			newHead.setLong("WarehouseCenterId", outHead.getLong("WarehouseCenterId")); //（抄）仓储中心			
			newHead.setLong("CarrierId", outHead.getLong("CarrierId")); //（抄）承运商
			newHead.setString("CarrierContactor", outHead.getString("CarrierContactor")); //（抄）承运商联系人
			newHead.setString("CarrierTel", outHead.getString("CarrierTel")); //（抄）承运商联系电话
			newHead.setString("WaybillNo", outHead.getString("WaybillNo")); //（抄）运单号
			
			newHead.setInt("ECOrderType", outHead.getInt("ECOrderType")); //（抄）EC-订单类型
			newHead.setInt("ECPrintType", outHead.getInt("ECPrintType")); //（抄）EC-打印类型
			newHead.setInt("ECInvoiceType", outHead.getInt("ECInvoiceType")); //（抄）EC-发票类型
			newHead.setNumeric("TotalWeight", outHead.getNumeric("TotalWeight")); //（抄）总重量
			newHead.setNumeric("TotalCubage", outHead.getNumeric("TotalCubage")); //（抄）总体积
			newHead.setInt("IsExchange", 1); //（新）需要换货
			// Links the replacement to the return notice by its number, taken from the head row
			// looked up by OID.
			newHead.setString("ReturnNoticeNo", dtHead.getString("No")); //（抄）退货通知单号
			
			// ------------出库通知row
			for (int i = 0; i < dtDetail.size(); i++) {
				Long materialId = dtDetail.getLong(i, "MaterialId");
				// The material master row is queried once per line; its BasicUnit, PackingUnit and
				// PackingQty drive the BasicQty calculation further down.
				String mtSql = "select BasicUnit,PackingUnit,PackingQty from lrp_material where oid=?";
				DataTable mtDetail = context.getDBManager().execPrepareQuery(mtSql, materialId);
				// Moving past the last row before inserting makes each return line append a new
				// outbound line, and the setters that follow write to that new row.
				newDetail.afterLast();
				newDetail.insert();
				newDetail.setLong("MaterialId", dtDetail.getLong(i, "MaterialId")); // 物料--0
				newDetail.setString("BatchNo", dtDetail.getString(i, "BatchNo")); // 批号--1
				newDetail.setDateTime("ManufDate", dtDetail.getDateTime(i, "ManufDate")); // 生产日期--2
				newDetail.setDateTime("ExpireDate", dtDetail.getDateTime(i, "ExpireDate")); // 失效日期--3
				newDetail.setDateTime("RecvDate", dtDetail.getDateTime(i, "RecvDate")); // 入库日期--4
				newDetail.setLong("ProjectId", dtDetail.getLong(i, "ProjectId")); // 项目号--5
				newDetail.setString("StrUserDef1", dtDetail.getString(i, "StrUserDef1")); // 字符自定义1--6
				newDetail.setString("StrUserDef2", dtDetail.getString(i, "StrUserDef2")); // 字符自定义2--7
				newDetail.setString("StrUserDef3", dtDetail.getString(i, "StrUserDef3")); // 字符自定义3--8
				newDetail.setString("StrUserDef4", dtDetail.getString(i, "StrUserDef4")); // 字符自定义4--9
				newDetail.setString("StrUserDef5", dtDetail.getString(i, "StrUserDef5")); // 字符自定义5--10
				// DictUserDef1 is read as a raw object and converted, while the other dictionary
				// fields use getLong; all five end up as Long values.
				newDetail.setLong("DictUserDef1", TypeConvertor.toLong(dtDetail.getObject(i, "DictUserDef1"))); // 字典自定义1--11
				newDetail.setLong("DictUserDef2", dtDetail.getLong(i, "DictUserDef2")); // 字典自定义2--12
				newDetail.setLong("DictUserDef3", dtDetail.getLong(i, "DictUserDef3")); // 字典自定义3--13
				newDetail.setLong("DictUserDef4", dtDetail.getLong(i, "DictUserDef4")); // 字典自定义4--14
				newDetail.setLong("DictUserDef5", dtDetail.getLong(i, "DictUserDef5")); // 字典自定义5--15
				newDetail.setDateTime("DateUserDef1", dtDetail.getDateTime(i, "DateUserDef1")); // 日期自定义1--16
				newDetail.setDateTime("DateUserDef2", dtDetail.getDateTime(i, "DateUserDef2")); // 日期自定义2--17
				newDetail.setNumeric("NumUserDef1", dtDetail.getNumeric(i, "NumUserDef1")); // 数值自定义1--18
				newDetail.setNumeric("NumUserDef2", dtDetail.getNumeric(i, "NumUserDef2")); // 数值自定义2--19
				newDetail.setNumeric("NumUserDef3", dtDetail.getNumeric(i, "NumUserDef3")); // 数值自定义3--20
				newDetail.setNumeric("Qty", dtDetail.getNumeric(i, "Qty")); // 数量--21
				newDetail.setString("MaterialUnit", dtDetail.getString(i, "MaterialUnit")); // 单位--22
				newDetail.setLong("MaterialStatusId", dtDetail.getLong(i, "MaterialStatusId")); // 物料状态--23
				newDetail.setLong("StoreroomId", dtDetail.getLong(i, "StoreroomId")); // 库房--24
				newDetail.setLong("StoreareaId", dtDetail.getLong(i, "StoreareaId")); // 库区--25
				newDetail.setLong("LocationId", dtDetail.getLong(i, "LocationId")); // 储位--26
				// The handling unit number is not taken from the return line; every new line gets
				// the fixed value "*".
				newDetail.setString("HandingUnitNo", "*"); // 处理单元号--27
				
				BigDecimal qty = dtDetail.getNumeric(i, "Qty");
				String materialUnit = dtDetail.getString(i, "MaterialUnit");
				String basicUnit = mtDetail.getString("BasicUnit");
				String packingUnit = mtDetail.getString("PackingUnit");
				BigDecimal packingQty = mtDetail.getNumeric("PackingQty");
				BigDecimal basicQty = new BigDecimal("0");
				// Converts the line quantity to the basic unit. In the packing unit it is
				// multiplied by PackingQty, e.g. Qty 3 with PackingQty 12 gives BasicQty 36. In
				// the basic unit it is taken as is, so 3 stays 3. In any other unit BasicQty is
				// left unset. When the packing and basic units are the same string, the packing
				// branch wins.
				if (materialUnit.equals(packingUnit)) {
					basicQty = qty.multiply(packingQty);
					newDetail.setNumeric("BasicQty", basicQty);
				} else if (materialUnit.equals(basicUnit)) {
					basicQty = qty;
					newDetail.setNumeric("BasicQty", basicQty);
				}
			}
			
			// Saves through a context derived from the caller's, with the outbound notice data
			// object set on it. It then commits on that context's database manager, so the new
			// notice is stored by the time the call returns.
			DefaultContext ncontext = new DefaultContext(context);
			SaveData sa = new SaveData("LRP_OutboundNotice", null, outboundNoticeDB);
			ncontext.setDataObject(dataObject);
			sa.save(ncontext);
			ncontext.getDBManager().commit();
		}
		return null;
	}

}

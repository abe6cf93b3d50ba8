/*
 * Turns the user's filled-in transport order into a new less-than-truckload transport order
 * document and returns its OID. doCmd reads sender, receiver, logistics and service data from the
 * current document. It looks up the dispatch organisation's default warehouse center and the
 * caller's owner company. It then copies everything into a fresh LRP_TransportOrder document with
 * one material row and two route segments. Saving and committing both happen inside the call, so
 * the returned OID belongs to an already persisted order.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * 用户APP模块——生成零担运单
 */
public class LRP_Generate_LTL implements IExtService{
	/**
	 * Expects three parameters in order: dispatch organisation OID, freight and other fee; the two
	 * amounts are written only onto the new material row, not onto the head.
	 */
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		Long dispatchOrg = TypeConvertor.toLong(paras.get(0));
		BigDecimal freight = TypeConvertor.toBigDecimal(paras.get(1));
		BigDecimal otherFee = TypeConvertor.toBigDecimal(paras.get(2));
		
		//获取单据上的信息
		DataTable dtHead = context.getDocument().get("LRP_TransportOrder_H");
		// Only row 0 of the material table is read, for weight and cubage, which become both the
		// head totals and the single material row's values; further material rows are not carried
		// over.
		DataTable dtMaterial = context.getDocument().get("LRP_TransportMaterial_L");
		DataTable dtService = context.getDocument().get("LRP_TransportOrderService_L");
		
		Date time = dtHead.getDateTime("ExpectArriveTime");
		//发货人信息
		String sendPartyName = dtHead.getString("SendPartyName");
		String sendAddress1 = dtHead.getString("SendAddress");
		String sendContact1 = dtHead.getString("SendContactor");//联系人
		String sendTel1 = dtHead.getString("SendContactTel");//联系人电话
		//发货地ID
		Long sendProvinceId = dtHead.getLong("SendProvinceId");
		Long sendCityId = dtHead.getLong("SendCityId");
		Long sendDistrictId = dtHead.getLong("SendDistrictId");
		//发货地经纬度
		BigDecimal sendLongitude = dtHead.getNumeric("sendLongitude");
		BigDecimal sendLatitude = dtHead.getNumeric("sendLatitude");
		//收货人
		String recvPartyName = dtHead.getString("RecvPartyName");
		String recvAddress1 = dtHead.getString("RecvAddress");// 收货人地址
		String recvContact1 = dtHead.getString("RecvContactor");// 收货人联系人
		String recvTel1 = dtHead.getString("RecvContactTel");//收货人电话
		//收货地ID
		Long recvProvinceId = dtHead.getLong("RecvProvinceId");
		Long recvCityId = dtHead.getLong("RecvCityId");
		Long recvDistrictId = dtHead.getLong("RecvDistrictId");
		//收货地经纬度
		BigDecimal recvLongitude = dtHead.getNumeric("RecvLongitude");
		BigDecimal recvLatitude = dtHead.getNumeric("RecvLatitude");
		//物流信息
		BigDecimal mileage = dtHead.getNumeric("Mileage");//里程
		Integer payMethod = dtHead.getInt("payMethod");//付款方式
		String remark = dtHead.getString("remark");//备注
		String payChannel = dtHead.getString("PayChannel");//付款渠道
		BigDecimal materialTotalQty = dtHead.getNumeric("MaterialTotalQty");//总件数
		BigDecimal weight = dtMaterial.getNumeric(0, "Weight");//总重量
		BigDecimal cubage = dtMaterial.getNumeric(0, "Cubage");//总体积

		
		
		//问询系统，获取相关信息
		Long userID = context.getVE().getEnv().getGuestUserID();//用户id
		
		//通过dispatchID获取派车公司的默认配送仓库
		String sql12 = "select DefaultWarehouseCenterId from LRP_DispatchOrg where oid = ?";
		// The warehouse center found here is used as the head's SendOrgId and DestOrgId and as the
		// hand-over point between the two segments.
		DataTable WarehouseCenterIdDt = context.getDBManager().execPrepareQuery(sql12, new Object[]{dispatchOrg});
		Long defaultWarehouseCenterId = WarehouseCenterIdDt.getLong("DefaultWarehouseCenterId");
		
		//通过用户id查询隶属公司id（客户id）
		String sql2 = "select ownerId from user_operator where oid = ?";
		// The owner is resolved from the guest user ID in the environment, so the order belongs to
		// whatever company that operator row points to.
		DataTable ownerDt = context.getDBManager().execPrepareQuery(sql2, new Object[]{userID});
		Long ownerId = ownerDt.getLong("ownerId");
		
		//物料行（数量单位等）
		String materialName = "货物";
		// The value 6 is written both as the head's RequireTruckQty and as the material row's Qty,
		// alongside this fixed name and unit, whatever the user's own material lines say.
		BigDecimal num = new BigDecimal(6);
		String unit = "箱";
		
		//创建TmsOrder单据
		MetaDataObject dataObject = context.getVE().getMetaFactory().getDataObject("LRP_TransportOrder");
		Document transportOrderDB = DocumentUtil.newDocument(dataObject);
		transportOrderDB.setNew();
		DataTable newHead = transportOrderDB.get("LRP_TransportOrder_H");
		DataTable newDetail = transportOrderDB.get("LRP_TransportMaterial_L");
		DataTable newSeg = transportOrderDB.get("LRP_TransportSeg_L");
		DataTable newService = transportOrderDB.get("LRP_TransportOrderService_L");
		
		newHead.setDateTime("ExpectArriveTime", time);
		newHead.setLong("ownerId", ownerId);
		newHead.setNumeric("mileage", mileage);
		newHead.setInt("payMethod", payMethod);
		newHead.setString("remark", remark);//备注
		newHead.setNumeric("RequireTruckQty", num);
		//指定配送单类型为零担
		newHead.setString("OrderType", "LTL");
		newHead.setInt("OperateType", 2);	//普通方案
		newHead.setInt("Status", 100);	//待互选
		newHead.setDateTime("OrderDateTime", new Date());	//订单创建时间
		newHead.setLong("OwnerUserId", userID);//当前用户id
		newHead.setString("sendPartyName", sendPartyName);
		//发货人联系人
		newHead.setString("SendContactor", sendContact1);
		newHead.setString("SendContactTel", sendTel1);
		//发货人联系方式
		newHead.setLong("SendProvinceId", sendProvinceId);
		newHead.setLong("SendCityId", sendCityId);
		newHead.setLong("SendDistrictId", sendDistrictId);
		newHead.setString("SendAddress", sendAddress1);
		//发货人地址
		newHead.setNumeric("SendLongitude", sendLongitude);
		newHead.setNumeric("SendLatitude", sendLatitude);
		//发货人地址经纬度
		newHead.setString("recvPartyName", recvPartyName);
		//收货人联系人
		newHead.setString("RecvContactor", recvContact1);
		newHead.setString("RecvContactTel", recvTel1);
		//收货人联系方式
		newHead.setLong("RecvProvinceId", recvProvinceId);
		newHead.setLong("RecvCityId", recvCityId);
		newHead.setLong("RecvDistrictId", recvDistrictId);
		newHead.setString("RecvAddress", recvAddress1);
		//收货人地址
		newHead.setNumeric("RecvLongitude", recvLongitude);
		newHead.setNumeric("RecvLatitude", recvLatitude);
		//收货人地址经纬度
		newHead.setLong("DispatchOrgId", dispatchOrg);
		newHead.setLong("SendOrgId", defaultWarehouseCenterId);
		newHead.setLong("DestOrgId", defaultWarehouseCenterId);
		
		newHead.setString("BillSource", "app");
		newHead.setString("PayChannel", payChannel);
		newHead.setNumeric("TotalCubage", cubage);
		newHead.setNumeric("TotalWeight", weight);
		newHead.setNumeric("MaterialTotalQty", materialTotalQty);
		
		newHead.setInt(0, "BidingType", -1);	//立即成交
	
		
		//添加物品行
		newDetail.afterLast();
		// afterLast then insert appends a row, and the setters address it as row 0, which is the
		// appended row only while the table was empty beforehand.
		newDetail.insert();
		newDetail.setString(0, "MaterialName", materialName);
		newDetail.setNumeric(0, "Qty", num);
		newDetail.setString(0, "Unit", unit);
		newDetail.setNumeric(0, "Weight", weight);
		newDetail.setNumeric(0, "cubage", cubage);
		newDetail.setNumeric(0, "Freight", freight);
		newDetail.setNumeric(0, "otherFee", otherFee);	
		
		//分段信息,
		newSeg.afterLast();
		// Two segments form the route: segment 0 runs from SendOrgId 0 to the warehouse center,
		// and segment 1 from that center to DestOrgId 1, both under the same dispatch
		// organisation.
		newSeg.insert();
		newSeg.setLong(0, "SendOrgId", 0L);
		newSeg.setLong(0, "DestOrgId", defaultWarehouseCenterId);
		newSeg.setLong(0, "DispatchOrgId", dispatchOrg);//TMS系统里指定的派车单位id
		
		newSeg.afterLast();
		newSeg.insert();
		newSeg.setLong(1, "SendOrgId", defaultWarehouseCenterId);
		newSeg.setLong(1, "DestOrgId", 1L);//TODO 待定
		newSeg.setLong(1, "DispatchOrgId", dispatchOrg);//TMS系统里指定的派车单位
		
		//添加其他费用
		if(dtService.size() > 0){
			// Each source service row becomes one new row; setters without a row index write into
			// the row just inserted, so ServiceId, IncomeId and ServiceAmount stay paired per row.
			for (int i = 0; i < dtService.size(); i++) {
				newService.afterLast();
				newService.insert();
				newService.setLong("ServiceId",dtService.getLong(i,"ServiceId"));
				newService.setLong("IncomeId",dtService.getLong(i,"IncomeId"));
				newService.setNumeric("ServiceAmount",dtService.getNumeric(i,"ServiceAmount"));
			}
		}
		SaveData sa = new SaveData("LRP_TransportOrder", null, transportOrderDB);
		// The metadata object is set on the context before save, so the save runs against the same
		// LRP_TransportOrder definition used to build the document.
		context.setDataObject(dataObject);
		sa.save(context);
		// The OID is read after save and before commit; if save throws, nothing is committed and
		// no OID is returned.
		Long oid = transportOrderDB.getOID();
		context.getDBManager().commit();
		return oid;
	}

}

/*
 * Creates and saves a new transport order from the order on screen and returns its OID. Header
 * fields, the first material row's weight and volume, route stops and value-added services are
 * read from the current document. The four arguments supply the dispatch organization, the truck
 * type, the freight and the other fee, and the owner comes from a user_operator lookup for the
 * logged-in user. A fresh LRP_TransportOrder document is then filled with one material line and
 * one logistics segment, saved through SaveData and committed.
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

public class LRP_GenerateOrder implements IExtService {
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		// Expects at least four arguments in this order: dispatch org, required truck type OID,
		// freight, other fee; freight and other fee go only into the new material line.
		Long dispatchOrg = TypeConvertor.toLong(paras.get(0));
		Long carOid = TypeConvertor.toLong(paras.get(1));
		BigDecimal freight = TypeConvertor.toBigDecimal(paras.get(2));
		BigDecimal otherFee = TypeConvertor.toBigDecimal(paras.get(3));
		
		DataTable dtHead = context.getDocument().get("LRP_TransportOrder_H");
		DataTable dtMaterial = context.getDocument().get("LRP_TransportMaterial_L");
		DataTable dtRoute = context.getDocument().get("LRP_TransportOrderRoute_L");
		DataTable dtService = context.getDocument().get("LRP_TransportOrderService_L");
		// Moves the header cursor to its first row, because the getters below take no row index
		// and read the current row.
		dtHead.first();
		Date time = dtHead.getDateTime("ExpectArriveTime");
		String sendPartyName= dtHead.getString("SendPartyName");//发货单位
		String sendAddress1= dtHead.getString("SendAddress");//发货单位
		String sendContact1= dtHead.getString("SendContactor");//发货单位
		String sendTel1= dtHead.getString("SendContactTel");//发货单位
		Long sendProvinceId= dtHead.getLong("SendProvinceId");//发货单位
		Long sendCityId= dtHead.getLong("SendCityId");//发货单位
		Long sendDistrictId= dtHead.getLong("SendDistrictId");//发货单位
		BigDecimal sendLongitude =dtHead.getNumeric("sendLongitude");//发货单位
		BigDecimal sendLatitude = dtHead.getNumeric("sendLatitude");//发货单位
		
		String recvPartyName= dtHead.getString("RecvPartyName");//收货单位
		String recvAddress1= dtHead.getString("RecvAddress");//收货单位
		String recvContact1= dtHead.getString("RecvContactor");//收货单位
		String recvTel1= dtHead.getString("RecvContactTel");//收货单位
		Long recvProvinceId= dtHead.getLong("RecvProvinceId");//收货单位
		Long recvCityId= dtHead.getLong("RecvCityId");//收货单位
		Long recvDistrictId= dtHead.getLong("RecvDistrictId");//收货单位
		BigDecimal recvLongitude = dtHead.getNumeric("RecvLongitude");//收货单位
		BigDecimal recvLatitude = dtHead.getNumeric("RecvLatitude");//收货单位
		BigDecimal mileage = dtHead.getNumeric("Mileage");//计划里程
		Integer payMethod = dtHead.getInt("payMethod");
		String remark = dtHead.getString("remark");
		String payChannel = dtHead.getString("PayChannel");
		BigDecimal materialTotalQty = dtHead.getNumeric("MaterialTotalQty");
		
		// Only material row 0 is read, and its weight and volume fill both the new header totals
		// and the new material line.
		BigDecimal weight = dtMaterial.getNumeric(0, "Weight");//从表取总重量
		BigDecimal cubage = dtMaterial.getNumeric(0, "Cubage");//从表取总体积

		// The session's guest user ID becomes OwnerUserId and keys the owner lookup; ownerDt is
		// read without a row index.
		Long userID = context.getVE().getEnv().getGuestUserID();//获取登录用户
		String  sql2="select ownerId from user_operator where oid = ?";	//获取货主ID
		DataTable ownerDt=context.getDBManager().execPrepareQuery(sql2,new Object[]{userID});
		Long ownerId=ownerDt.getLong("ownerId");
		// The fixed quantity 6 fills both RequireTruckQty on the header and Qty on the material
		// line.
		BigDecimal num = new BigDecimal(6);//调货数量填入6
		//填写运单表头
		MetaDataObject dataObject = context.getVE().getMetaFactory().getDataObject("LRP_TransportOrder");
		// The document is built from the LRP_TransportOrder metadata and marked new before any of
		// its tables is filled.
		Document transportOrderDB=DocumentUtil.newDocument(dataObject);;
		transportOrderDB.setNew();
		DataTable newHead =transportOrderDB.get("LRP_TransportOrder_H"); // 输出表格
		DataTable newDetail = transportOrderDB.get("LRP_TransportMaterial_L");//物料明细
		DataTable newSeg= transportOrderDB.get("LRP_TransportSeg_L");//物流段
		DataTable newRoute = transportOrderDB.get("LRP_TransportOrderRoute_L");//路径
		DataTable newService = transportOrderDB.get("LRP_TransportOrderService_L");//增值服务
		
		// Header setters take no row index, so they write to the header's current row.
		newHead.setDateTime("ExpectArriveTime", time);
		newHead.setLong("ownerId", ownerId);
		newHead.setNumeric("mileage", mileage);
		newHead.setInt("payMethod", payMethod);
		newHead.setString("remark", remark);
		newHead.setLong("RequireTruckTypeId", carOid);
		newHead.setNumeric("RequireTruckQty", num);
		newHead.setString("OrderType", "FTL");//FTL 整车运输，LTL 零担运输，CTL 集装箱运输
		newHead.setInt("OperateType", 1);//运单生成方式
		newHead.setInt("Status", 100);//未提交状态100
		newHead.setDateTime("OrderDateTime", new Date());//当前下单时间
		newHead.setLong("OwnerUserId", userID);
		
		// Sender and receiver details are copied field for field with no checks, so null values
		// pass through unchanged.
		newHead.setString("sendPartyName", sendPartyName);
		newHead.setString("SendContactor", sendContact1);
		newHead.setString("SendContactTel", sendTel1);
		newHead.setLong("SendProvinceId", sendProvinceId);
		newHead.setLong("SendCityId", sendCityId);
		newHead.setLong("SendDistrictId", sendDistrictId);
		newHead.setString("SendAddress", sendAddress1);
		newHead.setNumeric("SendLongitude", sendLongitude);
		newHead.setNumeric("SendLatitude", sendLatitude);
		
		newHead.setString("recvPartyName", recvPartyName);
		newHead.setString("RecvContactor", recvContact1);
		newHead.setString("RecvContactTel", recvTel1);
		newHead.setLong("RecvProvinceId", recvProvinceId);
		newHead.setLong("RecvCityId", recvCityId);
		newHead.setLong("RecvDistrictId", recvDistrictId);
		newHead.setString("RecvAddress", recvAddress1);
		newHead.setNumeric("RecvLongitude", recvLongitude);
		newHead.setNumeric("RecvLatitude", recvLatitude);
		
		// The same dispatch organization is written to the segment row below.
		newHead.setLong("DispatchOrgId", dispatchOrg);
		newHead.setString("BillSource", "app");
		newHead.setString("PayChannel", payChannel);
		newHead.setNumeric("TotalCubage", cubage);
		newHead.setNumeric("TotalWeight", weight);
		newHead.setNumeric("MaterialTotalQty", materialTotalQty);
		//设为-1，订单定向指派给司机，不参与竞标
		newHead.setInt(0, "BidingType", -1);//0:无偿竞标   1:有偿竞标
		
		//添加物料明细
		newDetail.afterLast();
		// The material setters use row index 0, which is the row just inserted only while the new
		// table starts with no rows; the material name and unit are fixed strings.
		newDetail.insert();
		//将从表货物数量设为num
		newDetail.setString(0, "MaterialName", "货物");
		newDetail.setNumeric(0, "Qty", num);
		newDetail.setString(0, "Unit", "箱");
		newDetail.setNumeric(0, "Weight", weight);
		newDetail.setNumeric(0, "cubage", cubage);
		newDetail.setNumeric(0, "Freight", freight);
		newDetail.setNumeric(0, "otherFee", otherFee);
		//添加物流段
		newSeg.afterLast();
		// One segment row is added with fixed IDs 0 and 1 and the dispatch org taken from the
		// arguments.
		newSeg.insert();
		newSeg.setLong(0, "SendOrgId", 0l);//发货单位编号
		newSeg.setLong(0, "DestOrgId", 1l);//收货单位编号
		newSeg.setLong(0, "DispatchOrgId", dispatchOrg);//调度单位编号
		//添加路径
		if(dtRoute.size()>0)
		{
			// Each source route row becomes a new row in the same order, with AddressType set to
			// 50; the setters carry no row index and act on the current row, so insert has to run
			// before them.
			for(int i=0;i<dtRoute.size();i++)
			{
				newRoute.afterLast();
				newRoute.insert();
				newRoute.setString("AddressName", dtRoute.getString(i, "AddressName"));
				newRoute.setInt("AddressType", 50);
				newRoute.setLong("ProvinceId", dtRoute.getLong(i, "ProvinceId"));
				newRoute.setLong("CityId", dtRoute.getLong(i, "CityId"));
				newRoute.setLong("DistrictId", dtRoute.getLong(i, "DistrictId"));
				newRoute.setString("Address", dtRoute.getString(i, "Address"));
				newRoute.setString("Contact", dtRoute.getString(i, "Contact"));
				newRoute.setString("Tel", dtRoute.getString(i, "Tel"));	
				newRoute.setNumeric("Longitude", dtRoute.getNumeric(i, "Longitude"));
				newRoute.setNumeric("Latitude", dtRoute.getNumeric(i, "Latitude"));
			}
		}
		//添加增值服务
		if(dtService.size()>0)
		{
			// Services are copied the same way, keeping only the service ID, income ID and amount.
			for(int i=0;i< dtService.size();i++)
			{
				newService.afterLast();
				newService.insert();
				newService.setLong("ServiceId", dtService.getLong(i, "ServiceId"));
				newService.setLong("IncomeId", dtService.getLong(i, "IncomeId"));
				newService.setNumeric("ServiceAmount", dtService.getNumeric(i, "ServiceAmount"));
			}
		}
	
		
		
		//保存运单
		SaveData sa = new SaveData("LRP_TransportOrder",null,transportOrderDB);
		// The context is pointed at the new order's metadata before saving; the OID is read from
		// the document after the save, and the commit runs before it is returned as a Long.
		context.setDataObject(dataObject);
		sa.save(context);
		Long oid = transportOrderDB.getOID();
		context.getDBManager().commit();

		 return oid;
	}
}

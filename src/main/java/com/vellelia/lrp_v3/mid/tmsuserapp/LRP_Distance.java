/*
 * Computes a planned trip distance for the transport order on screen. It takes the sender and
 * receiver coordinates from the header row and may replace one end with coordinates passed in from
 * the app. It rejects a named end that has no usable coordinates, then sums road distances from
 * the Map service over the sender, each route stop and the receiver. When the header table is
 * empty the names stay empty strings rather than null, so the coordinate checks throw. The result
 * is a BigDecimal, or the Integer -1 when an end lacks coordinates and also has no name.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.lrp_v3.mid.baiduapi.Map;
import com.vellelia.lrp_v3.mid.baiduapi.POI;
import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;
import java.util.ArrayList;

//用于计算总里程数
public class LRP_Distance implements IExtService{
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		String type = "";
		Integer rowcount =0;
		BigDecimal longitu=new BigDecimal(0);
		BigDecimal latitu=new BigDecimal(0);
		// Two arguments carry only type and row count; any other size is read as longitude,
		// latitude, type and row count, so it needs at least four entries.
		if(paras.size() == 2 )
		{
			type=TypeConvertor.toString(paras.get(0));
			rowcount=TypeConvertor.toInteger(paras.get(1)) + 1 ;
		}
		else
		{
			longitu =TypeConvertor.toBigDecimal(paras.get(0));
			latitu =TypeConvertor.toBigDecimal(paras.get(1));
			type   =TypeConvertor.toString(paras.get(2));
			rowcount=TypeConvertor.toInteger(paras.get(3)) + 1 ;
		}
		DataTable dtHead = context.getDocument().get("LRP_TransportOrder_H");
		DataTable dtRoute = context.getDocument().get("LRP_TransportOrderRoute_L");
		BigDecimal sendLongitude=new BigDecimal(0);
		BigDecimal sendLatitude=new BigDecimal(0);
		BigDecimal recvLongitude=new BigDecimal(0);
		BigDecimal recvLatitude=new BigDecimal(0);
		BigDecimal distance=new BigDecimal(0);
		BigDecimal distance1=new BigDecimal(0);
		BigDecimal distance2=new BigDecimal(0);
		String sendAddressName="";
		String recvAddressName="";
		String addressName="";
		//计算总里程，从表头中取起点和终点的地址及经纬度
		if(dtHead.size()>0)
		{
			sendAddressName 	= dtHead.getString("SendPartyName");//起
			sendLatitude 	= dtHead.getNumeric("sendLatitude");	//纬度
			sendLongitude 	= dtHead.getNumeric("sendLongitude");
		}
		if(dtHead.size()>0)
		{
			recvAddressName 	= dtHead.getString("RecvPartyName");//止
			recvLatitude 	= dtHead.getNumeric("RecvLatitude");	//纬度
			recvLongitude	= dtHead.getNumeric("RecvLongitude");
		}
		// Type 10 replaces the sender coordinates with the passed ones and type 99 replaces the
		// receiver's; in the two-argument form those passed values are zero, so the checks below
		// reject that end.
		if(type.equals("10"))//用于单据APP界面上，发货点使用智能获取坐标信息
		{
			sendLongitude=longitu;
			sendLatitude=latitu;
		}
		if(type.equals("99"))//用于单据APP界面上，卸货点使用智能获取坐标信息
		{
			recvLatitude=latitu;
			recvLongitude=longitu;
		}
		// A zero in either coordinate counts as missing; the check runs only when the name is not
		// null, and an empty header leaves the name as an empty string, so it still runs.
		if(sendAddressName!=null && (sendLongitude==null||sendLatitude==null||sendLongitude.compareTo(BigDecimal.ZERO)==0||sendLatitude.compareTo(BigDecimal.ZERO)==0))
		{
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0124","你输入的始发地地址，经纬度无法获取，无法计算里程，请修改!");
			throw new CustomUserException(1,errormsg);	
		}
		if(recvAddressName!=null && (recvLatitude==null||recvLongitude==null||recvLongitude.compareTo(BigDecimal.ZERO)==0||recvLatitude.compareTo(BigDecimal.ZERO)==0))
		{
			String errormsg = MultilingualUtil.getLocaleString(context,"ErrorMessage","Error0125","你输入的目的地地址，经纬度无法获取，无法计算里程，请修改!");
			throw new CustomUserException(1,errormsg);	
		}
		// Reached only when neither check above threw; this is false only when an end has a null
		// name and missing coordinates, which returns -1.
		if(sendLongitude!= null && sendLatitude!= null  && recvLatitude!= null && recvLongitude!= null && sendLongitude.compareTo(BigDecimal.ZERO)!=0&&sendLatitude.compareTo(BigDecimal.ZERO)!=0&&recvLongitude.compareTo(BigDecimal.ZERO)!=0&&recvLatitude.compareTo(BigDecimal.ZERO)!=0 ){//起终点经纬度不能有空的，空的话返回-1
			if(dtRoute.size()>0)
			{
				BigDecimal latitude=dtRoute.getNumeric(0, "Latitude");
				BigDecimal longitude=dtRoute.getNumeric(0,"Longitude");;
				addressName=dtRoute.getString(0,"AddressName");
				POI destination = new POI();
				POI destination2 = new POI();
				POI origin = new POI();
				origin.setLat(sendLatitude);
				origin.setLng(sendLongitude);
				destination2.setLat(recvLatitude);
				destination2.setLng(recvLongitude);
				// With a named first stop, distance1 keeps just the sender-to-first-stop leg so
				// the loop below can extend it, while distance also adds the
				// first-stop-to-receiver leg, which is the answer when there is a single stop.
				if(addressName!=null)
				{
					
					destination.setLat(latitude);
					destination.setLng(longitude);
					//第一步，调用百度api返回起点或终点两个坐标之间的距离
					distance1= Map.getDistancebyDirection(origin, destination);	
					distance2= Map.getDistancebyDirection(destination, destination2);
					BigDecimal distance3=distance1.add(distance2);
					distance=distance3;
				}
				else
				{
					// An unnamed first stop is skipped and the total becomes the direct
					// sender-to-receiver road distance, unless the loop below overwrites it.
					distance =getDistance(sendLatitude,sendLongitude,recvLatitude,recvLongitude,distance);
				}
				//如果不是第一行，循环用上一行的终点来创建起点
				if(dtRoute.size()>1)
				{
					// Each pass adds the leg from row i-1 to row i into distance1 and, on the last
					// row, the leg to the receiver; with three named stops, distance1 starts as S
					// to R0, i=1 adds R0 to R1, and i=2 adds R1 to R2 plus R2 to the receiver,
					// giving distance. The destination POI is one object overwritten on every
					// pass.
					for(int i=1;i<dtRoute.size();i++)
					{
						latitude=dtRoute.getNumeric(i-1, "Latitude");
						longitude=dtRoute.getNumeric(i-1,"Longitude");;
						addressName=dtRoute.getString(i-1,"AddressName");
						if(addressName!=null)
						{
							origin=new POI();
							origin.setLat(latitude);
							origin.setLng(longitude);					
							destination.setLat(dtRoute.getNumeric(i, "Latitude"));
							destination.setLng(dtRoute.getNumeric(i,"Longitude"));
							addressName=dtRoute.getString(i,"AddressName");
							if(addressName!=null)
							{
								distance2=Map.getDistancebyDirection(origin, destination);
								distance1=distance1.add(distance2);
								if(i==dtRoute.size()-1)
								{
									distance2= Map.getDistancebyDirection(destination, destination2);
									distance1=distance1.add(distance2);
									distance=distance1;
								}
							}
						}
						else
						{
							// When row i-1 has no name, origin stays at the previous point (the
							// sender or an earlier stop), and the receiver leg goes straight into
							// distance rather than distance1, so it is not carried into later
							// passes.
							destination.setLat(dtRoute.getNumeric(i, "Latitude"));
							destination.setLng(dtRoute.getNumeric(i,"Longitude"));
							addressName=dtRoute.getString(i,"AddressName");
							if(addressName!=null){
								distance2=Map.getDistancebyDirection(origin, destination);
								distance1=distance1.add(distance2);
								distance2= Map.getDistancebyDirection(destination, destination2);
								distance=distance1.add(distance2);
							}
						}
					}
				}
				
			}
			else
			{
				distance =getDistance(sendLatitude,sendLongitude,recvLatitude,recvLongitude,distance);
			}
			return distance;
		}
		return -1;

	}
	/**
	 * Builds origin and destination POIs from the two coordinate pairs and returns the Map road
	 * distance between them; the incoming distance argument is overwritten, so only the return
	 * value matters.
	 */
	private BigDecimal getDistance(BigDecimal sendLatitude, BigDecimal sendLongitude, BigDecimal recvLatitude,
			BigDecimal recvLongitude, BigDecimal distance) throws Exception {
		POI origin = new POI();
		origin.setLat(sendLatitude);
		origin.setLng(sendLongitude);
		POI destination = new POI();
		destination.setLat(recvLatitude);
		destination.setLng(recvLongitude);
		
		//调用百度api返回起点和终点两个坐标之间的距离
		 distance= Map.getDistancebyDirection(origin, destination);
		return distance;
	}
}

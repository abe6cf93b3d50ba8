/*
 * Turns a transport order in status 200 or 750 with operate type 1 or 2 into transport job
 * documents, one per segment line that has no job yet. evalImpl reads the order head, material
 * lines and segment lines from the current document. For each segment it builds a job with
 * getNewTransJobDoc, fills the head through setSendPartInfo, setRecvPartInfo and
 * setNormalFieldsValue, and copies every material line through setTJDetail. saveTJ4ONE then stores
 * the job and commits it. The header helpers read the order head's current row, so that table
 * stays on its first row throughout.
 */
package com.vellelia.lrp_v3.mid.tms;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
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

/**
 * Runs as a mid-tier formula function; evalImpl returns true when it stops early without creating
 * jobs, and null once it has gone through the generation branches.
 */
public class LRP_TransOrderConfirm extends BaseMidFunctionImpl {

	public LRP_TransOrderConfirm() {
	}

	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] Params, IExecutor executor) throws Throwable {
		// 获取运输订单单据
		DataTable headDt = context.getDocument().get("LRP_TransportOrder_H");
		// The getters below take no row index and read the cursor's row, so the head table must be
		// positioned on its row first.
		headDt.first();
		
		// 判断订单是否处于 750状态，或者是已确认状态，只有这两种状态才进行生成作业单。
		if(headDt.getInt("Status") != 200 && headDt.getInt("Status") != 750) {
			return true;
		}	
		
		// getOriginalObject gives the status as loaded before this edit, so this branch runs only
		// when the status changes from 750 to 200.
		if (headDt.getInt("Status") == 200 && TypeConvertor.toInteger(headDt.getOriginalObject("Status")) == 750) {
			// 如果当前状态是已确认，之前的状态是750时，需校验该运输订单是否已生成作业单，如果有则本次保存不需要生成作业单。
						
			String sql = "select OID from LRP_TransportJob_H where OrderNo=?";
			// The lookup is by order number rather than by segment, so a single existing job for
			// any segment stops generation for the whole order.
			DataTable dt = context.getDBManager().execPrepareQuery(sql, headDt.getString(0, "No"));
			if(dt.size()>0) {
				return true;
			}
		}
		
		// Types 1 and 2 each have a branch below and 0 returns here; any other value passes on,
		// matches neither branch and ends with null without creating a job.
		int OperateType = headDt.getInt("OperateType");	
		
		if(OperateType == 0) {
			//没设定运作类型时，不生成作业单，直接按普通订单逻辑执行。			
			return true;
		}
		
		System.out.println("生成作业单");
		
		// 获取物资明细
		DataTable MaterialDetaildt = context.getDocument().get("LRP_TransportMaterial_L");
		// 获取分段明细
		DataTable segDetaildt = context.getDocument().get("LRP_TransportSeg_L");

		// 设定新的Context，新单据要使用
		DefaultContext fcontext = new DefaultContext(context);
		
		// 直发类型只能单段，如果分段多于或小于1，提示错误。
		if(OperateType == 1) {
			// Exactly one segment is required; for example a direct order with two segments throws
			// Error0221 before any job is built or saved.
			if(segDetaildt.size() != 1) {
				String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0221", "运作类型为直发时，分段明细只能是发货地到收货地，请确认！");
				throw new CustomUserException(1, errormsg);
			}
			// checkIsHaveTransJob and the field reads below use the cursor's row, so the cursor is
			// moved onto the single segment.
			segDetaildt.first();
			
			// 判断当前分段是否有生成作业单
			if(!checkIsHaveTransJob(context, segDetaildt.getLong("OID"))) {
				// 已存在作业单，不生成作业单
				return true;
			}
			
			// 生成作业单
			Document firstdoc = getNewTransJobDoc(fcontext , "LRP_TransportJob");
			firstdoc.setNew();
			DataTable tjHeadDt = firstdoc.get("LRP_TransportJob_H");
			DataTable tjDetailDt = firstdoc.get("LRP_TransportJobMat_L");
			// Moves the cursor to the job head table's first row so the setters below write the
			// head there.
			tjHeadDt.first();
			
			// 设定作业单信息
			// 如果是直发，只有一段时，生成直发作业单。
			
			tjHeadDt.setLong("SegOid", segDetaildt.getLong("OID"));
			tjHeadDt.setString("JobType", "704"); // 业务类型设定为直发
			// A direct job keeps the order's own sender and receiver; only the dispatch
			// organisation comes from the segment, and neither SendOrg nor DestOrg is set.
			tjHeadDt.setLong("DispatchOrgId", segDetaildt.getLong("DispatchOrgId"));
			
			setSendPartInfo(tjHeadDt , headDt);
			setRecvPartInfo(tjHeadDt , headDt);
			// 单据共有信息处理
			setNormalFieldsValue(tjHeadDt , headDt);
			
			// 设定明细
			MaterialDetaildt.beforeFirst();
			// Each order material line becomes one job line: afterLast plus insert appends a row
			// at the end, which setTJDetail then fills from the material row the outer cursor is
			// on.
			while(MaterialDetaildt.next()) {
				tjDetailDt.afterLast();
				tjDetailDt.insert();
				setTJDetail(MaterialDetaildt , tjDetailDt);
			}
			
			// 这里与单据的保存事务分开
			saveTJ4ONE(fcontext , firstdoc);

		}
		
		
		// Multi-stage orders split by segment count: three or more go through the first, last and
		// middle chain below, exactly two through the else branch, which has no middle case.
		if(OperateType == 2) {
			// 多段时，分段明细少于2段，提示错误。
			if(segDetaildt.size() < 2) {
				String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0222", "运作类型为多段运输时，分段明细不能小于2段，请确认！");
				throw new CustomUserException(1, errormsg);
			}
			
			// 遍历分段明细
			// 如果只有2段，拓展自送业务生成单据业务类型。生成平台至第一个站点和和第二个站点至公司的作业单。
			// 如果两段以上，第一段业务类型为平台至第一个站点，最后一段业务类型为最后一个站点至公司，中间段生成中间段的普通业务类型。
			if(segDetaildt.size() >= 3) {
				// 如果两段以上，第一段业务类型为平台至第一个站点，最后一段业务类型为最后一个站点至公司，中间段生成中间段的普通业务类型。
				segDetaildt.beforeFirst();
				// Example with three segments where the first has SendOrgId 0 and the last has
				// DestOrgId 1: the jobs get type 701 or 705, then 703, then 702 or 706. If the
				// first segment's SendOrgId is not 0, or the last one's DestOrgId is not 1, that
				// segment falls to the middle branch and gets 703, with both organisation ids
				// taken from the segment.
				while(segDetaildt.next()) {
					// 判断当前分段是否有生成作业单
					if(!checkIsHaveTransJob(context, segDetaildt.getLong("OID"))) {
						// 已存在作业单，不生成作业单
						continue;
					}
					// Each segment gets its own context copy, which is used both to build and to
					// save its job.
					DefaultContext Ncontext = new DefaultContext(context);
					// The first-segment job takes DestOrg from the segment and the parties from
					// the order head; the last-segment job below takes SendOrg from the segment
					// instead.
					if(segDetaildt.isFirst() && segDetaildt.getLong("SendOrgId") == 0) {
						// 生成平台至站点的作业单
						
						// 生成作业单
						Document firstdoc = getNewTransJobDoc(Ncontext , "LRP_TransportJob");
						firstdoc.setNew();
						DataTable tjHeadDt = firstdoc.get("LRP_TransportJob_H");
						DataTable tjDetailDt = firstdoc.get("LRP_TransportJobMat_L");
						tjHeadDt.first();
						
						// 设定作业单信息
						tjHeadDt.setLong("SegOid", segDetaildt.getLong("OID"));
						// 如果运输订单属性是自送，分段是第一段，修改业务类型为自送至站点的业务类型
						if(headDt.getInt("IsSelfSend") == 1) {
							tjHeadDt.setString("JobType", "705");
						} else {
							tjHeadDt.setString("JobType", "701");
						}						
						
						setSendPartInfo(tjHeadDt , headDt);
						setRecvPartInfo(tjHeadDt , headDt);
						// 目的组织和调度组织
						tjHeadDt.setLong("DestOrg", segDetaildt.getLong("DestOrgId"));
						tjHeadDt.setLong("DispatchOrgId", segDetaildt.getLong("DispatchOrgId"));
						
						
						// 单据共有信息处理
						setNormalFieldsValue(tjHeadDt , headDt);
						
						// 设定明细
						MaterialDetaildt.beforeFirst();
						while(MaterialDetaildt.next()) {
							tjDetailDt.afterLast();
							tjDetailDt.insert();
							setTJDetail(MaterialDetaildt , tjDetailDt);
						}
						
						// 这里与单据的保存事务分开
						saveTJ4ONE(Ncontext , firstdoc);
					}
					
					else if(segDetaildt.isLast() && segDetaildt.getLong("DestOrgId") == 1) {
						// 生成站点至公司的作业单
						
						// 生成作业单
						Document lastdoc = getNewTransJobDoc(Ncontext , "LRP_TransportJob");
						lastdoc.setNew();
						DataTable tjHeadDt = lastdoc.get("LRP_TransportJob_H");
						DataTable tjDetailDt = lastdoc.get("LRP_TransportJobMat_L");
						tjHeadDt.first();
						
						// 设定作业单信息
						tjHeadDt.setLong("SegOid", segDetaildt.getLong("OID"));
						
						// 如果运输订单属性是自提，分段是最后一段，修改业务类型为站点到自提的业务类型
						if(headDt.getInt("IsSelfPick") == 1) {
							tjHeadDt.setString("JobType", "706");
						} else {
							tjHeadDt.setString("JobType", "702");
						}
						setSendPartInfo(tjHeadDt , headDt);
						setRecvPartInfo(tjHeadDt , headDt);
						// 发运组织和调度组织
						tjHeadDt.setLong("SendOrg", segDetaildt.getLong("SendOrgId"));
						tjHeadDt.setLong("DispatchOrgId", segDetaildt.getLong("DispatchOrgId"));						
						
						// 单据共有信息处理
						setNormalFieldsValue(tjHeadDt , headDt);
						
						// 设定明细
						MaterialDetaildt.beforeFirst();
						while(MaterialDetaildt.next()) {
							tjDetailDt.afterLast();
							tjDetailDt.insert();
							setTJDetail(MaterialDetaildt , tjDetailDt);
						}
						
						// 这里与单据的保存事务分开
						saveTJ4ONE(Ncontext , lastdoc);
						
					} else {
						// 除了第一段，及最后一段之外的所有情况，业务类型设定为中间段运输
						Document middoc = getNewTransJobDoc(Ncontext , "LRP_TransportJob");
						middoc.setNew();
						DataTable tjHeadDt = middoc.get("LRP_TransportJob_H");
						DataTable tjDetailDt = middoc.get("LRP_TransportJobMat_L");
						tjHeadDt.first();
						
						// 设定作业单信息
						tjHeadDt.setLong("SegOid", segDetaildt.getLong("OID"));
						tjHeadDt.setString("JobType", "703"); // 业务类型设定为中间段运输
						// Middle jobs copy no sender or receiver party details from the order
						// head; their ends are only the segment's organisations.
						tjHeadDt.setLong("SendOrg", segDetaildt.getLong("SendOrgId"));
						tjHeadDt.setLong("DestOrg", segDetaildt.getLong("DestOrgId"));
						tjHeadDt.setLong("DispatchOrgId", segDetaildt.getLong("DispatchOrgId"));
						// 单据共有信息处理
						setNormalFieldsValue(tjHeadDt , headDt);
						
						// 设定明细
						MaterialDetaildt.beforeFirst();
						while(MaterialDetaildt.next()) {
							tjDetailDt.afterLast();
							tjDetailDt.insert();
							setTJDetail(MaterialDetaildt , tjDetailDt);
						}
						
						// 这里与单据的保存事务分开
						saveTJ4ONE(Ncontext , middoc);

					}
					
				}
			}else {
				// 如果只有两段，拓展自送业务生成单据业务类型。生成平台至第一个站点和和第二个站点至公司的作业单。
				// 遍历分段明细
				segDetaildt.beforeFirst();
				// With two segments there is no fallback: a first segment whose SendOrgId is not
				// 0, or a last one whose DestOrgId is not 1, gets no job and the loop moves on.
				while(segDetaildt.next()) {
					// 判断当前分段是否有生成作业单
					if(!checkIsHaveTransJob(context, segDetaildt.getLong("OID"))) {
						// 已存在作业单，不生成作业单
						continue;
					}
					DefaultContext Ncontext = new DefaultContext(context);
					
					if(segDetaildt.isFirst() && segDetaildt.getLong("SendOrgId") == 0) {
						// 生成平台至站点的作业单
						
						// 生成作业单
						Document firstdoc = getNewTransJobDoc(fcontext , "LRP_TransportJob");
						// Here the job document is built through fcontext, the context shared by
						// the whole call, while the save below uses this segment's Ncontext.
						firstdoc.setNew();
						DataTable tjHeadDt = firstdoc.get("LRP_TransportJob_H");
						DataTable tjDetailDt = firstdoc.get("LRP_TransportJobMat_L");
						tjHeadDt.first();
						
						// 设定作业单信息
						tjHeadDt.setLong("SegOid", segDetaildt.getLong("OID"));
						// 如果运输订单属性是自送，分段是第一段，修改业务类型为自送至站点的业务类型
						if(headDt.getInt("IsSelfSend") == 1) {
							tjHeadDt.setString("JobType", "705");
						} else {
							tjHeadDt.setString("JobType", "701");
						}						
						
						setSendPartInfo(tjHeadDt , headDt);
						setRecvPartInfo(tjHeadDt , headDt);
						// 目的组织和调度组织
						tjHeadDt.setLong("DestOrg", segDetaildt.getLong("DestOrgId"));
						tjHeadDt.setLong("DispatchOrgId", segDetaildt.getLong("DispatchOrgId"));
						
						
						// 单据共有信息处理
						setNormalFieldsValue(tjHeadDt , headDt);
						
						// 设定明细
						MaterialDetaildt.beforeFirst();
						while(MaterialDetaildt.next()) {
							tjDetailDt.afterLast();
							tjDetailDt.insert();
							setTJDetail(MaterialDetaildt , tjDetailDt);
						}
						
						// 这里与单据的保存事务分开
						saveTJ4ONE(Ncontext , firstdoc);
					}
					
					else if(segDetaildt.isLast() && segDetaildt.getLong("DestOrgId") == 1) {
						// 生成站点至公司的作业单
						
						// 生成作业单
						Document lastdoc = getNewTransJobDoc(fcontext , "LRP_TransportJob");
						lastdoc.setNew();
						DataTable tjHeadDt = lastdoc.get("LRP_TransportJob_H");
						DataTable tjDetailDt = lastdoc.get("LRP_TransportJobMat_L");
						tjHeadDt.first();
						
						// 设定作业单信息
						tjHeadDt.setLong("SegOid", segDetaildt.getLong("OID"));
						
						// 如果运输订单属性是自提，分段是最后一段，修改业务类型为站点到自提的业务类型
						if(headDt.getInt("IsSelfPick") == 1) {
							tjHeadDt.setString("JobType", "706");
						} else {
							tjHeadDt.setString("JobType", "702");
						}
						setSendPartInfo(tjHeadDt , headDt);
						setRecvPartInfo(tjHeadDt , headDt);
						// 发运组织和调度组织
						tjHeadDt.setLong("SendOrg", segDetaildt.getLong("SendOrgId"));
						tjHeadDt.setLong("DispatchOrgId", segDetaildt.getLong("DispatchOrgId"));						
						
						// 单据共有信息处理
						setNormalFieldsValue(tjHeadDt , headDt);
						
						// 设定明细
						MaterialDetaildt.beforeFirst();
						while(MaterialDetaildt.next()) {
							tjDetailDt.afterLast();
							tjDetailDt.insert();
							setTJDetail(MaterialDetaildt , tjDetailDt);
						}
						
						// 这里与单据的保存事务分开
						saveTJ4ONE(Ncontext , lastdoc);
					}
					
				}	
			}
			
		}
		
		// Reached after either generation branch, or for an operate type other than 0, 1 or 2, so
		// callers get null here rather than true.
		return null;
	}
	
	/**
	 * Builds an empty document from the metadata registered under docKey; the caller fills it and
	 * must still save it.
	 */
	private Document getNewTransJobDoc(DefaultContext context , String docKey) throws Throwable{
		MetaDataObject dataObject = context.getVE().getMetaFactory().getDataObject(docKey);
		Document TransJobDoc = DocumentUtil.newDocument(dataObject);
		return TransJobDoc;
	}
		
	/**
	 * Copies order-level fields from the order head's current row into the job head, then sets the
	 * job status to 200 whatever the order's status is, so an order saved at 750 still yields jobs
	 * at 200.
	 */
	private void setNormalFieldsValue(DataTable destdt , DataTable srcdt) {
									
		destdt.setString("OrderNo", srcdt.getString("No"));
		
		destdt.setString("OwnerNo", srcdt.getString("OwnerNo"));
		destdt.setLong("OwnerId", srcdt.getLong("OwnerId"));
		destdt.setString("OrderType", srcdt.getString("OrderType"));
		destdt.setDateTime("OrderDateTime", srcdt.getDateTime("OrderDateTime"));
		destdt.setString("Requirement", srcdt.getString("Requirement"));
									
		destdt.setDateTime("ExpectArriveTime", srcdt.getDateTime("ExpectArriveTime"));
		destdt.setString("ReceiverPayType", srcdt.getString("ReceiverPayType"));
		destdt.setDateTime("PromiseArriveTime", srcdt.getDateTime("PromiseArriveTime"));
		destdt.setDateTime("LastArriveTime", srcdt.getDateTime("LastArriveTime"));
		destdt.setString("DeliveryResult", srcdt.getString("DeliveryResult"));
		
		destdt.setDateTime("DeliveryResultTime", srcdt.getDateTime("DeliveryResultTime"));
		destdt.setLong("DeliveryMan", srcdt.getLong("DeliveryMan"));
		destdt.setNumeric("AgencyFund", srcdt.getNumeric("AgencyFund"));
		destdt.setNumeric("AdvanceMoney", srcdt.getNumeric("AdvanceMoney"));
		destdt.setInt("PayMethod", srcdt.getInt("PayMethod")); // 付款方式
		
		destdt.setLong("MaterialTypeId", srcdt.getLong("MaterialTypeId"));
		destdt.setString("Remark", srcdt.getString("Remark"));
		
		// 单据默认状态
		destdt.setInt("Status", 200);
	}
	
	/**
	 * Copies ten sender fields from the order head's current row; setRecvPartInfo does the same
	 * for the receiver. Both are called only for direct, first-segment and last-segment jobs.
	 */
	private void setSendPartInfo(DataTable destdt , DataTable srcdt) {
		destdt.setLong("SendPartyId", srcdt.getLong("SendPartyId"));
		destdt.setString("SendPartyName", srcdt.getString("SendPartyName"));
		destdt.setLong("SendProvinceId", srcdt.getLong("SendProvinceId"));
		destdt.setLong("SendCityId", srcdt.getLong("SendCityId"));
		destdt.setLong("SendDistrictId", srcdt.getLong("SendDistrictId"));
		destdt.setString("SendAddress", srcdt.getString("SendAddress"));
		destdt.setString("SendContactor", srcdt.getString("SendContactor"));
		destdt.setString("SendContactTel", srcdt.getString("SendContactTel"));
		destdt.setString("SendContactMobile", srcdt.getString("SendContactMobile"));
		destdt.setString("SendContactEmail", srcdt.getString("SendContactEmail"));
	}
	
	private void setRecvPartInfo(DataTable destdt , DataTable srcdt) {
		destdt.setLong("RecvPartyId", srcdt.getLong("RecvPartyId"));
		destdt.setString("RecvPartyName", srcdt.getString("RecvPartyName"));
		destdt.setLong("RecvProvinceId", srcdt.getLong("RecvProvinceId"));
		destdt.setLong("RecvCityId", srcdt.getLong("RecvCityId"));
		destdt.setLong("RecvDistrictId", srcdt.getLong("RecvDistrictId"));
		destdt.setString("RecvAddress", srcdt.getString("RecvAddress"));
		destdt.setString("RecvContactor", srcdt.getString("RecvContactor"));
		destdt.setString("RecvContactTel", srcdt.getString("RecvContactTel"));
		destdt.setString("RecvContactMobile", srcdt.getString("RecvContactMobile"));
		destdt.setString("RecvContactEmail", srcdt.getString("RecvContactEmail"));
	}
	
	/**
	 * Fills the job line from the current material row: Qty feeds Qty, ShipQty and SignQty, so an
	 * order line with Qty 5 gives 5, 5 and 5, with RejectQty and AbnormalQty at 0. RefOID keeps
	 * the order line's OID.
	 */
	private void setTJDetail(DataTable srcdt , DataTable destdt) {
		// 参照ID
		destdt.setLong("RefOID", srcdt.getLong("OID"));
		
		destdt.setLong("MaterialId", srcdt.getLong("MaterialId"));
		destdt.setString("MaterialName", srcdt.getString("MaterialName"));
		destdt.setNumeric("Qty", srcdt.getNumeric("Qty"));
		destdt.setString("MaterialUnit", srcdt.getString("Unit"));
		destdt.setNumeric("Weight", srcdt.getNumeric("Weight"));
		destdt.setNumeric("Cubage", srcdt.getNumeric("Cubage"));
		destdt.setString("Package", srcdt.getString("Package"));
		destdt.setNumeric("ShipQty", srcdt.getNumeric("Qty"));
		destdt.setNumeric("SignQty", srcdt.getNumeric("Qty"));
		destdt.setNumeric("RejectQty", BigDecimal.ZERO);
		destdt.setNumeric("AbnormalQty", BigDecimal.ZERO);
		
	}
	
	private void saveTJ4ONE(DefaultContext context , Document doc) throws Throwable{
		// 这里与单据的保存事务分开
		SaveData saveData = new SaveData("LRP_TransportJob" , null , doc);
		context.setDataObject(context.getVE().getMetaFactory().getDataObject("LRP_TransportJob"));
		saveData.save(context);
		// Commits right after each job, so jobs saved earlier in this call are already committed
		// if a later segment throws.
		context.getDBManager().commit();
	}
	
	/**
	 * Returns true when no job row carries this segment OID, meaning a job may be created, and
	 * false when at least one exists; callers skip the segment on false.
	 */
	private boolean checkIsHaveTransJob(DefaultContext context , long segOID) throws Throwable{
		// 检查当前分段是否有生成作业单
		// 生成前，先查询是否已存在该表的作业单
		String sql = new StringBuilder().append("select count(OID) as num from LRP_TransportJob_h where segoid=").append(segOID).toString();
		DataTable TJdt = context.getDBManager().execPrepareQuery(sql);
		TJdt.first();
		// A count query without grouping returns exactly one row, so first() is positioned on it
		// before num is read.
		if(TJdt.getLong("num") != 0) {
			// 已存在作业单，不生成作业单
			return false;
		}
		return true;
	}

}

/*
 * Carries the header fields of an income contract: ids for owner, settlement party and warehouse
 * center, the owner contract number, status, a validity date range and a remark. The class is a
 * plain mutable holder with getters and setters. It has a copy constructor and a one-line text
 * form that labels each field.
 */
package com.vellelia.lrp_v3.mid.charge;

import java.util.Date;

public class IncomeContractHead {

	/**
	 * New heads start with oID and status at -1, the other ids at 0, both dates null and both
	 * strings empty.
	 */
	private long oID = -1L;
	private long status = -1L;
	private String ownerNo = "";
	private long ownerId = 0L;
	private long settlementId = 0L;
	private long warehouseCenterId = 0L;
	private Date effectiveDate = null;
	private Date expireDate = null;
	private String remark = "";

	public IncomeContractHead() {

	}

	/**
	 * Each field is copied through its getter. The Date objects are the same instances as in the
	 * source, so changing a date through one head changes it in the other.
	 */
	public IncomeContractHead(IncomeContractHead incomeContractHead) {
		this.oID = incomeContractHead.getOID();
		this.status = incomeContractHead.getStatus();
		this.ownerNo = incomeContractHead.getOwnerNo();
		this.ownerId = incomeContractHead.getOwnerId();
		this.settlementId = incomeContractHead.getSettlementId();
		this.warehouseCenterId = incomeContractHead.getWarehouseCenterId();
		this.effectiveDate = incomeContractHead.getEffectiveDate();
		this.expireDate = incomeContractHead.getExpireDate();
		this.remark = incomeContractHead.getRemark();
	}

	/**
	 * Null dates print as "null"; the labels are in Chinese and are separated by commas.
	 */
	public String toString() {
		String str = "收入合约OID=" + this.oID + ",状态=" + this.status + ",货主合约号=" + this.ownerNo + ",货主="
				+ this.ownerId + ",结算方=" + this.settlementId + ",仓储中心=" + this.warehouseCenterId + ",生效日期="
				+ this.effectiveDate + ",截止日期=" + this.expireDate + ",备注=" + this.remark;
		return str;
	}

	public long getOID() {
		return this.oID;
	}

	public void setOID(long oID) {
		this.oID = oID;
	}

	public long getStatus() {
		return this.status;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	public String getOwnerNo() {
		return this.ownerNo;
	}

	public void setOwnerNo(String ownerno) {
		this.ownerNo = ownerno;
	}

	public long getOwnerId() {
		return this.ownerId;
	}

	public void setOwnerId(long ownerid) {
		this.ownerId = ownerid;
	}

	public long getSettlementId() {
		return this.settlementId;
	}

	public void setSettlementId(long settlementid) {
		this.settlementId = settlementid;
	}

	public long getWarehouseCenterId() {
		return this.warehouseCenterId;
	}

	public void setWarehouseCenterId(long warehousecenterid) {
		this.warehouseCenterId = warehousecenterid;
	}

	public Date getEffectiveDate() {
		return this.effectiveDate;
	}

	public void setEffectiveDate(Date effectivedate) {
		this.effectiveDate = effectivedate;
	}

	public Date getExpireDate() {
		return this.expireDate;
	}

	public void setExpireDate(Date expiredate) {
		this.expireDate = expiredate;
	}

	public String getRemark() {
		return this.remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}

/*
 * A plain mutable holder for one income contract line: its own id, an SOID, an income id and a
 * term id, with a copy constructor and a labelled text form.
 */
package com.vellelia.lrp_v3.mid.charge;

public class IncomeContractLine {

	/**
	 * oID and sOID start at -1, and the income and term ids start at 0.
	 */
	private long oID = -1L;
	private long sOID = -1L;
	private long incomeId = 0L;
	private long termId = 0L;

	public IncomeContractLine() {

	}

	/**
	 * All four fields are primitive longs, so the copy shares nothing with the source.
	 */
	public IncomeContractLine(IncomeContractLine incomeContractLine) {
		this.oID = incomeContractLine.getOID();
		this.sOID = incomeContractLine.getSOID();
		this.incomeId = incomeContractLine.getIncomeId();
		this.termId = incomeContractLine.getTermId();
	}

	public String toString() {
		String str = "明细OID=" + this.oID + ",SOID=" + this.sOID + ",收入名称=" + this.incomeId + ",条款id="
				+ this.termId;
		return str;
	}

	public long getOID() {
		return this.oID;
	}

	public void setOID(long oID) {
		this.oID = oID;
	}

	public long getSOID() {
		return this.sOID;
	}

	public void setSOID(long sOID) {
		this.sOID = sOID;
	}

	public long getIncomeId() {
		return this.incomeId;
	}

	public void setIncomeId(long incomeid) {
		this.incomeId = incomeid;
	}

	public long getTermId() {
		return this.termId;
	}

	public void setTermId(long termId) {
		this.termId = termId;
	}
}

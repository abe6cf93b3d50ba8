/*
 * Holds one income contract as a head plus lines keyed by Integer. A LinkedHashMap keeps the lines
 * in insertion order. The no-argument constructor starts with an empty head and an empty map, and
 * the setters replace either one.
 */
package com.vellelia.lrp_v3.mid.charge;

import java.util.LinkedHashMap;

public class IncomeContract {
	private IncomeContractHead incomeContractHead = null;
	private LinkedHashMap<Integer, IncomeContractLine> incomeContractLineMap = null;

	public IncomeContract() {
		this.incomeContractHead = new IncomeContractHead();
		this.incomeContractLineMap = new LinkedHashMap<Integer, IncomeContractLine>();
	}

	public IncomeContractHead getIncomeContractHead() {
		return this.incomeContractHead;
	}

	public void setIncomeContractHead(IncomeContractHead incomeContractHead) {
		this.incomeContractHead = incomeContractHead;
	}
	
	public LinkedHashMap<Integer, IncomeContractLine> getIncomeContractLine() {
		return this.incomeContractLineMap;
	}

	public void setIncomeContractLineMap(LinkedHashMap<Integer, IncomeContractLine> incomeContractLineMap) {
		this.incomeContractLineMap = incomeContractLineMap;
	}

	/**
	 * The head is copied into a new object, but the line map is the source's own map, so adding or
	 * removing lines through either contract affects both.
	 */
	public IncomeContract(IncomeContract incomeContract) {
		this.incomeContractHead = new IncomeContractHead(incomeContract.getIncomeContractHead());
		this.incomeContractLineMap = incomeContract.getIncomeContractLine();
	}

	/**
	 * The head comes first, then each line on its own CRLF-separated row in map order.
	 */
	public String toString() {
		String s = "\r\n" + this.incomeContractHead.toString() + "\r\n：";
		for (IncomeContractLine chargeAgreementLine : this.incomeContractLineMap.values()) {
			s = s + "\r\n" + chargeAgreementLine.toString();
		}
		return s;
	}
}

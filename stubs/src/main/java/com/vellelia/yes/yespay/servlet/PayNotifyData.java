/* Stand-in for the host payment module's payment notice (amount in cents). Not the host's code. */
package com.vellelia.yes.yespay.servlet;

import java.util.Date;

public class PayNotifyData {
	private String businessTicketNO;
	private String payTicketNO;
	private String payType;
	private boolean result;
	private Date payDate;
	private long amount;
	private String error_code;
	private String error_msg;

	public String getBusinessTicketNO() {
		return businessTicketNO;
	}

	public void setBusinessTicketNO(String businessTicketNO) {
		this.businessTicketNO = businessTicketNO;
	}

	public String getPayTicketNO() {
		return payTicketNO;
	}

	public void setPayTicketNO(String payTicketNO) {
		this.payTicketNO = payTicketNO;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public Date getPayDate() {
		return payDate;
	}

	public void setPayDate(Date payDate) {
		this.payDate = payDate;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public String getError_code() {
		return error_code;
	}

	public void setError_code(String error_code) {
		this.error_code = error_code;
	}

	public String getError_msg() {
		return error_msg;
	}

	public void setError_msg(String error_msg) {
		this.error_msg = error_msg;
	}
}

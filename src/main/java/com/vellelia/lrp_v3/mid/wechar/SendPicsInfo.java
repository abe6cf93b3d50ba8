/*
 * Holds a picture count as text and an eagerly created PicList.
 */
package com.vellelia.lrp_v3.mid.wechar;

public class SendPicsInfo {
	private String Count;
	private PicList PicList = new PicList();
	
	public String getCount() {
		return Count;
	}
	public void setCount(String count) {
		Count = count;
	}
	

}

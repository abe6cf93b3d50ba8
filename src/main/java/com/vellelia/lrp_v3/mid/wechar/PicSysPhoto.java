/*
 * Message subclass with fixed picture-event type, event and key values and a settable SendPicsInfo
 * payload.
 */
package com.vellelia.lrp_v3.mid.wechar;

import cn.zr.wx4j.model.sendMsg.Message;

public class PicSysPhoto extends Message{
	private String MsgType="pic_photo_or_album";
	private String Event="pic_photo_or_album";
	/**
	 * Same key as the picture upload button in WxAdapterImpl.initMenu.
	 */
	private String EventKey="picphoto";
	private SendPicsInfo SendPicsInfo;
	
	public SendPicsInfo getSendPicsInfo() {
		return SendPicsInfo;
	}
	public void setSendPicsInfo(SendPicsInfo sendPicsInfo) {
		SendPicsInfo = sendPicsInfo;
	}
	
}

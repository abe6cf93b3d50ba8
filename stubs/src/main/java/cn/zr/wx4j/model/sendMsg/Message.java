/*
 * Stand-in for the WeChat SDK's reply message: the common fields of a passive reply, named as the
 * elements of WeChat's reply XML (WxUtils.message2Xml writes the fields by name). Own code.
 */
package cn.zr.wx4j.model.sendMsg;

public class Message {
	private String ToUserName;
	private String FromUserName;
	private Long CreateTime;
	private String MsgType;

	public void setToUserName(String toUserName) {
		ToUserName = toUserName;
	}

	public void setFromUserName(String fromUserName) {
		FromUserName = fromUserName;
	}

	public void setCreateTime(long createTime) {
		CreateTime = createTime;
	}

	public void setMsgType(String msgType) {
		MsgType = msgType;
	}
}

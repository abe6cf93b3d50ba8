/* Stand-in for the WeChat SDK's received text message. Own code. */
package cn.zr.wx4j.model.receiveMsg;

public class ReceiveTextMessage extends ReceiveMessage {
	public String getContent() {
		return get("Content");
	}
}

/* Stand-in for the WeChat SDK's received picture message. Own code. */
package cn.zr.wx4j.model.receiveMsg;

public class ReceiveImageMessage extends ReceiveMessage {
	public String getPicUrl() {
		return get("PicUrl");
	}
}

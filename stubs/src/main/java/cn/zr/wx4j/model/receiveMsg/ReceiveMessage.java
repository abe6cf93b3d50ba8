/*
 * Stand-in for the WeChat SDK's received message: the leaf elements of the incoming message XML by
 * name (ScanCodeInfo's ScanResult among them), as the host's WeChat servlet fills them. Own code.
 */
package cn.zr.wx4j.model.receiveMsg;

import java.util.HashMap;
import java.util.Map;

public class ReceiveMessage {
	private final Map<String, String> fields = new HashMap<>();

	public void set(String name, String value) {
		fields.put(name, value);
	}

	protected String get(String name) {
		return fields.get(name);
	}

	public String getToUserName() {
		return get("ToUserName");
	}

	public String getFromUserName() {
		return get("FromUserName");
	}

	public String getMsgId() {
		return get("MsgId");
	}
}

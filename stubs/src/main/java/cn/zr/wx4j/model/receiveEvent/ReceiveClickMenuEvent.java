/* Stand-in for the WeChat SDK's menu click event. Own code. */
package cn.zr.wx4j.model.receiveEvent;

public class ReceiveClickMenuEvent extends ReceiveEvent {
	public String getEventKey() {
		return get("EventKey");
	}
}

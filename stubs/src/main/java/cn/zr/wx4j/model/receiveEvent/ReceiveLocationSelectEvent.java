/* Stand-in for the WeChat SDK's location select event (no member of its own is called here). Own code. */
package cn.zr.wx4j.model.receiveEvent;

public class ReceiveLocationSelectEvent extends ReceiveEvent {
}

/* Stand-in for the WeChat SDK's picture menu event (no member of its own is called here). Own code. */
package cn.zr.wx4j.model.receiveEvent;

public class ReceivePicEvent extends ReceiveEvent {
}

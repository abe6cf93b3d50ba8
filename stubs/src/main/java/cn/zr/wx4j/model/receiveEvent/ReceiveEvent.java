/* Stand-in for the WeChat SDK's received event (subscribe, unsubscribe and the base of the other events). Own code. */
package cn.zr.wx4j.model.receiveEvent;

import cn.zr.wx4j.model.receiveMsg.ReceiveMessage;

public class ReceiveEvent extends ReceiveMessage {
}

/* Stand-in for the WeChat SDK's received link message (no member of its own is called here). Own code. */
package cn.zr.wx4j.model.receiveMsg;

public class ReceiveLinkMessage extends ReceiveMessage {
}

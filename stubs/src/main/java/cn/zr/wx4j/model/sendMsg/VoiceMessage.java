/* Stand-in for the WeChat SDK's voice reply (no member of it is called here). Own code. */
package cn.zr.wx4j.model.sendMsg;

public class VoiceMessage extends Message {
}

/* Stand-in for the WeChat SDK's news reply (no member of it is called here). Own code. */
package cn.zr.wx4j.model.sendMsg;

public class NewsMessage extends Message {
}

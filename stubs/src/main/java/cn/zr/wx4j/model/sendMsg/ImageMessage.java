/* Stand-in for the WeChat SDK's image reply (no member of it is called here). Own code. */
package cn.zr.wx4j.model.sendMsg;

public class ImageMessage extends Message {
}

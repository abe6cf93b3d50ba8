/* Stand-in for the WeChat SDK's text reply. Own code. */
package cn.zr.wx4j.model.sendMsg;

public class TextMessage extends Message {
	private String Content;

	public void setContent(String content) {
		Content = content;
	}
}

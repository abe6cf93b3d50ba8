/* Stand-in for the WeChat SDK's menu button with an event key (click, scan, picture types). Own code. */
package cn.zr.wx4j.model.menu;

public class ClickButton extends Button {
	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}

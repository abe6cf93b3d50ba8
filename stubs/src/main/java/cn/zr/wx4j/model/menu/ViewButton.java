/* Stand-in for the WeChat SDK's menu button that opens a web page. Own code. */
package cn.zr.wx4j.model.menu;

public class ViewButton extends Button {
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

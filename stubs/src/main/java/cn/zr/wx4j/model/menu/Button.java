/* Stand-in for the WeChat SDK's menu button: name, type and sub-buttons, named as in WeChat's menu JSON. Own code. */
package cn.zr.wx4j.model.menu;

public class Button {
	private String name;
	private String type;
	private Button[] sub_button;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Button[] getSub_button() {
		return sub_button;
	}

	public void setSub_button(Button[] sub_button) {
		this.sub_button = sub_button;
	}
}

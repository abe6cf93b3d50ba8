/* Stand-in for the WeChat SDK's account menu: its top buttons. Own code. */
package cn.zr.wx4j.model.menu;

public class Menu {
	private Button[] button;

	public Button[] getButton() {
		return button;
	}

	public void setButton(Button[] button) {
		this.button = button;
	}
}

/* Stand-in for the WeChat SDK's location report event. Own code. */
package cn.zr.wx4j.model.receiveEvent;

public class ReceiveLocationEvent extends ReceiveEvent {
	public String getLatitude() {
		return get("Latitude");
	}

	public String getLongitude() {
		return get("Longitude");
	}
}

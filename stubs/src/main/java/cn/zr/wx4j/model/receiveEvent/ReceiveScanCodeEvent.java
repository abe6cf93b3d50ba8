/* Stand-in for the WeChat SDK's menu scan event (ScanCodeInfo). Own code. */
package cn.zr.wx4j.model.receiveEvent;

public class ReceiveScanCodeEvent extends ReceiveEvent {
	public String getScanResult() {
		return get("ScanResult");
	}
}

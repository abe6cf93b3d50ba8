/*
 * Handles WeChat callbacks: builds the custom menu and answers menu clicks, scans, typed text,
 * location reports and received images. Most handlers reply with a text message addressed back by
 * swapping the incoming sender and recipient. Binding checks, location storage, order queries and
 * image storage all go through AccountHelper. Scanned codes and typed text that is not a zh, dd or
 * qs quantity command both go to getOddInfo. getOddInfo checks the binding, queries CargoLoadHead
 * joined to CargoLoadDetail by source number and lists every detail row. Location events store
 * coordinates that the location menu key reads back.
 */
package com.vellelia.lrp_v3.mid.wechar;

import cn.zr.wx4j.model.menu.Button;
import cn.zr.wx4j.model.menu.ClickButton;
import cn.zr.wx4j.model.menu.Menu;
import cn.zr.wx4j.model.menu.ViewButton;
import cn.zr.wx4j.model.receiveEvent.ReceiveClickMenuEvent;
import cn.zr.wx4j.model.receiveEvent.ReceiveLocationEvent;
import cn.zr.wx4j.model.receiveEvent.ReceivePicEvent;
import cn.zr.wx4j.model.receiveEvent.ReceiveScanCodeEvent;
import cn.zr.wx4j.model.receiveMsg.ReceiveImageMessage;
import cn.zr.wx4j.model.receiveMsg.ReceiveTextMessage;
import cn.zr.wx4j.model.sendMsg.Message;
import cn.zr.wx4j.model.sendMsg.TextMessage;
import cn.zr.wx4j.util.WxUtils;

import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.qq.weixin.mp.aes.AesException;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;

public class WxAdapterImpl extends WxAdpter {

	@Override
	public Menu initMenu() {
		// The click keys set here must equal the strings compared in onClickMenuEvent. A key with
		// no matching branch gets no reply.
		Menu m = new Menu();
		ClickButton b1 = new ClickButton();
		b1.setName("作业单扫描");
		b1.setType("scancode_waitmsg");
		b1.setKey("oddscan");
		
		ClickButton b2 = new ClickButton();
		b2.setName("图片上传");
		b2.setType("pic_photo_or_album");
		b2.setKey("picphoto");
				
		Button b3 = new Button();
		b3.setName("操作");
		ClickButton b31 = new ClickButton();
		b31.setKey("loadqty");
		b31.setName("装货");
		b31.setType("click");
		ClickButton b32 = new ClickButton();
		b32.setKey("arriveqty");
		b32.setName("到达");
		b32.setType("click");
		ClickButton b33 = new ClickButton();
		b33.setKey("signqty");
		b33.setName("签收");
		b33.setType("click");
		// The parent button has no type or key of its own and only groups the three quantity
		// buttons.
		b3.setSub_button(new Button[]{b31,b32,b33});
		
		ViewButton b4 = new ViewButton();
		b4.setName("账号绑定");	
		b4.setType("view");
		b4.setUrl("https://open.weixin.qq.com/connect/oauth2/authorize?"
				+ "appid=" + Utils.APP_ID
				+ "&redirect_uri=http%3A%2F%2Fwechat-bind.example%2Fyigo%2Foauth2.jsp&"
				+ "response_type=code&"
				+"scope=snsapi_base&"
				+"state=STATE#wechat_redirect");
		// Top-level order shown to users is scan, the operations submenu, then picture upload.
		m.setButton(new Button[]{b1,b3,b2});
		return m;
		
	}
	@Override
	public void onClickMenuEvent(ReceiveClickMenuEvent event) {

		// Only an unbound user gets a reply in this branch. A null or empty binding counts as
		// unbound, and a database error is printed with no reply sent.
		if (event.getEventKey().equals("oddscan")) {
			try {
				TextMessage text = new TextMessage();
				if(TextUtils.isEmpty(AccountHelper.checkBind(event.getFromUserName()))){
					text.setContent("未绑定账号，请绑定账号");
					text.setCreateTime(System.currentTimeMillis());
					text.setFromUserName(event.getToUserName());
					text.setToUserName(event.getFromUserName());
					text.setMsgType("text");
					this.sendTextMessage(text);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(event.getEventKey().equals("picphoto")) {
			
			
		} else if (event.getEventKey().equals("location")) {
			TextMessage text = new TextMessage();
			try {
				// With no binding row selectLocation returns null, and indexing it throws
				// NullPointerException. The catch turns that into the failure text, which is still
				// sent below.
				String[] selectLocation = AccountHelper.selectLocation(event.getFromUserName());
				text.setContent("latitude："+selectLocation[0]+"\r\n"+"longitude："+selectLocation[1]);
			} catch (Exception e) {
				text.setContent("获取失败");
				e.printStackTrace();
			}
			text.setCreateTime(System.currentTimeMillis());
			text.setFromUserName(event.getToUserName());
			text.setToUserName(event.getFromUserName());
			text.setMsgType("text");
			this.sendTextMessage(text);
			
		} else if (event.getEventKey().equals("loadqty")) {
			// Each quantity prompt asks for a two-letter prefix plus a number, for example zh100.
			// onReceiveText matches these prefixes case-insensitively and keeps such input away
			// from getOddInfo.
			TextMessage text = new TextMessage();
			text.setContent("请按格式输入装货数量"+ "\r\n" 
					+ "格式为:zh+数字" + "\r\n" 
					+ "例:zh100");
			text.setCreateTime(System.currentTimeMillis());
			text.setFromUserName(event.getToUserName());
			text.setToUserName(event.getFromUserName());
			text.setMsgType("text");
			this.sendTextMessage(text);
			
		}else if (event.getEventKey().equals("arriveqty")) {
			TextMessage text = new TextMessage();
			text.setContent("请按格式输入到达数量"+ "\r\n" 
					+ "格式为:dd+数字" + "\r\n" 
					+ "例:dd100");
			text.setCreateTime(System.currentTimeMillis());
			text.setFromUserName(event.getToUserName());
			text.setToUserName(event.getFromUserName());
			text.setMsgType("text");
			this.sendTextMessage(text);
			
		}else if (event.getEventKey().equals("signqty")) {
			TextMessage text = new TextMessage();
			text.setContent("请按格式输入签收数量"+ "\r\n" 
					+ "格式为:qs+数字" + "\r\n" 
					+ "例:qs100");
			text.setCreateTime(System.currentTimeMillis());
			text.setFromUserName(event.getToUserName());
			text.setToUserName(event.getFromUserName());
			text.setMsgType("text");
			this.sendTextMessage(text);
			
		}
		
	}
	/**
	 * Runs in order: download the picture by URL and load the record, then upload it under the
	 * message id, append the stored name to the pic table and save. The success text is sent after
	 * these steps.
	 */
	@Override
	public void onReceiveImage(ReceiveImageMessage paramReceiveImageMessage) {
		super.onReceiveImage(paramReceiveImageMessage);
		System.out.println("--------上传成功------");
		String picUrl = paramReceiveImageMessage.getPicUrl();
		InputStream isByUrl = Utils.getISByUrl(picUrl);
		Document loadFormData = AccountHelper.loadFormData(paramReceiveImageMessage.getFromUserName());
		String uploadimage = AccountHelper.uploadimage(isByUrl, paramReceiveImageMessage.getMsgId());
		Document insertImageRow = AccountHelper.insertImageRow(loadFormData, uploadimage);
		AccountHelper.saveFormDate(insertImageRow);
		TextMessage text = new TextMessage();
		text.setContent("上传成功");
		text.setCreateTime(System.currentTimeMillis());
		text.setFromUserName(paramReceiveImageMessage.getToUserName());
		text.setToUserName(paramReceiveImageMessage.getFromUserName());
		text.setMsgType("text");
		this.sendTextMessage(text);
	}
	
	@Override
	public void onPicPhotoOrAlbumnEvent(ReceivePicEvent event) {
		super.onPicPhotoOrAlbumnEvent(event);
	}
	
	  /**
	   * Serializes msg to XML, encrypts it with WxUtils' token, AES key and app id when
	   * Utils.IS_SAFE_MODE is set, and writes the result to getWriter(). If encryption throws
	   * AesException, the unencrypted XML is written.
	   */
	  public void picSysPhoto(Message msg) {
	        String xml = WxUtils.message2Xml(msg);
	        if (Utils.IS_SAFE_MODE) {
	            try {
	                //加密，并将结果包装成xml格式
	                xml = WxUtils.encryptMsg(WxUtils.WX_TOKEN, WxUtils.AES_KEY,
	                        WxUtils.APP_ID, xml,  String.valueOf(System.currentTimeMillis()), "wxnonce");
	            } catch (AesException e) {
	                e.printStackTrace();
	            }
	        }
	        System.out.println("send to wx："+xml);
			getWriter().write(xml);
	        System.out.println("调用系统相册或相机");
	    }

	/**
	 * Stores the reported coordinates on the sender's binding row. The boolean result is ignored,
	 * so an unbound sender is silently skipped.
	 */
	@Override
	public void onLocationEvent(ReceiveLocationEvent pe) {
		super.onLocationEvent(pe);
		String latitude = pe.getLatitude();
		String longitude = pe.getLongitude();
		
		try {
			AccountHelper.updateLocation(latitude, longitude, pe.getFromUserName());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onReceiveText(ReceiveTextMessage tmsg) {
		super.onReceiveText(tmsg);
		// Content is lower-cased only for the prefix tests, so ZH100 and zh100 are both skipped
		// while ABC123 reaches getOddInfo unchanged.
		String textinfo= tmsg.getContent();
		String fromUserName = tmsg.getFromUserName();
		String toUserName = tmsg.getToUserName();
		
		// quantity inputs (zh/dd/qs) are not handled here; anything else is treated as an order number
		if(!textinfo.toLowerCase().startsWith("zh") && !textinfo.toLowerCase().startsWith("dd")
				&& !textinfo.toLowerCase().startsWith("qs")){
			getOddInfo(textinfo, fromUserName, toUserName);
		}
		
	}
	private void updateQty(String billno,BigDecimal qty,int type,String fromUserName,String toUserName){
		TextMessage txt = new TextMessage();
		String sql = "select * from CargoLoadHead where no=?";
		List<Object> list = new ArrayList<Object>();
		list.add(billno);
		DataTable dt = AccountHelper.dbQuery(sql, list);
		if(!dt.isEmpty()){
			dt.first();
			long oid = dt.getLong("OID");
			Document doc = AccountHelper.loadFormData("CargoLoadDB", oid);
			doc.get("CargoLoadHead");
			DataTable dtldt = doc.get("CargoLoadDetail");
			dtldt.first();
			String str = "作业单:"+billno;
			if(type==1){//装货数量
				dtldt.setNumeric("CLD_Loading_Num", qty);
				str+="装货";
			}else if (type==2) {//到达数量
				
			}else if (type==3) {//签收数量
				dtldt.setNumeric("CLD_Sign_Num", qty);
				str+="签收";
			}
			AccountHelper.saveFormDate(doc);
			txt.setContent(str+"数量已更新");
		}else {
			txt.setContent("单据-"+billno+" 未找到");
		}
		txt.setCreateTime(System.currentTimeMillis());
		txt.setFromUserName(toUserName);
		txt.setToUserName(fromUserName);
		txt.setMsgType("text");
		this.sendTextMessage(txt);
	}
	/**
	 * Replies with every detail row whose header's CON_Source_No equals oddNumber, or with a
	 * not-found, unbound or failure text. Example: a source number with two detail rows produces
	 * two blocks, each headed by the header no.
	 */
	private void getOddInfo(String oddNumber,String fromUserName,String toUserName){
		TextMessage text = new TextMessage();
		try {
			if(!TextUtils.isEmpty(AccountHelper.checkBind(fromUserName))){
				List<Object> params = new ArrayList<Object>();
				params.add(oddNumber);
				String sql = "select h.no,d.* from CargoLoadHead h join CargoLoadDetail d on h.oid=d.soid where h.CON_Source_No=?";
				DataTable dtCL=AccountHelper.dbQuery(sql, params);
				if(!dtCL.isEmpty()){
					String clinfo = "";
					// Moving before the first row lets the while-next loop visit every row,
					// including the first.
					dtCL.beforeFirst();
					while (dtCL.next()) {
						clinfo+="作业单号:"+dtCL.getString("no")+"\r\n"
						+"\t接单数量:"+dtCL.getNumeric("CLD_Orde_Num")+"\r\n"
						+"\t装货数量:"+dtCL.getNumeric("CLD_Loading_Num")+"\r\n"
						+"\t到达数量:"+BigDecimal.ZERO+"\r\n"
						+"\t签收数量:"+dtCL.getNumeric("CLD_Sign_Num")+"\r\n";
					}
					
					text.setContent(clinfo);
				}else {
					text.setContent("单据未找到");
				}
			}else {
				text.setContent("未绑定账号，请绑定账号");
			}
		} catch (Exception e) {
			text.setContent("查询失败");
			e.printStackTrace();
		}
		text.setCreateTime(System.currentTimeMillis());
		text.setFromUserName(toUserName);
		text.setToUserName(fromUserName);
		text.setMsgType("text");
		this.sendTextMessage(text);
	}
	/**
	 * The scanned text is handled exactly like a typed order number, including the binding check.
	 */
	@Override
	public void onScanCodeWaitMsgEvent(ReceiveScanCodeEvent event) {
		super.onScanCodeWaitMsgEvent(event);
		String scanResult = event.getScanResult();
		getOddInfo(scanResult, event.getFromUserName(), event.getToUserName());

	}
	

}

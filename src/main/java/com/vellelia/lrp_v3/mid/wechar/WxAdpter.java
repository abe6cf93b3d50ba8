/*
 * Abstract base for a WeChat message handler. The caller first stores the servlet request,
 * response, context and a PrintWriter through the setters. Each send method then turns a message
 * model into XML with Utils.message2Xml, encrypts it when Utils.IS_SAFE_MODE is on, and writes it
 * to that writer. The on* methods are empty hooks that a subclass overrides only for the message
 * or event kinds it handles. initMenu is the one method every concrete subclass must supply. The
 * stored fields are plain instance state, so one instance holds one request's objects at a time.
 */
package com.vellelia.lrp_v3.mid.wechar;

import cn.zr.wx4j.model.menu.Menu;
import cn.zr.wx4j.model.receiveEvent.ReceiveClickMenuEvent;
import cn.zr.wx4j.model.receiveEvent.ReceiveEvent;
import cn.zr.wx4j.model.receiveEvent.ReceiveLocationEvent;
import cn.zr.wx4j.model.receiveEvent.ReceiveLocationSelectEvent;
import cn.zr.wx4j.model.receiveEvent.ReceivePicEvent;
import cn.zr.wx4j.model.receiveEvent.ReceiveScanCodeEvent;
import cn.zr.wx4j.model.receiveEvent.ReceiveScanEvent;
import cn.zr.wx4j.model.receiveEvent.ReceiveViewMenuEvent;
import cn.zr.wx4j.model.receiveMsg.ReceiveImageMessage;
import cn.zr.wx4j.model.receiveMsg.ReceiveLinkMessage;
import cn.zr.wx4j.model.receiveMsg.ReceiveLocationMessage;
import cn.zr.wx4j.model.receiveMsg.ReceiveShortvideoMessage;
import cn.zr.wx4j.model.receiveMsg.ReceiveTextMessage;
import cn.zr.wx4j.model.receiveMsg.ReceiveVideoMessage;
import cn.zr.wx4j.model.receiveMsg.ReceiveVoiceMessage;
import cn.zr.wx4j.model.sendMsg.ImageMessage;
import cn.zr.wx4j.model.sendMsg.MusicMessage;
import cn.zr.wx4j.model.sendMsg.NewsMessage;
import cn.zr.wx4j.model.sendMsg.TextMessage;
import cn.zr.wx4j.model.sendMsg.VideoMessage;
import cn.zr.wx4j.model.sendMsg.VoiceMessage;

import com.qq.weixin.mp.aes.AesException;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class WxAdpter{
	public ServletContext getServletContext() {
		return servletContext;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Target of every send method. It is set only through setWriter, so setWriter must be called
	 * before any send call or the write fails on a null writer.
	 */
	private PrintWriter writer;
	
	private HttpServletResponse response;
	
	private HttpServletRequest request;
	
	private ServletContext servletContext;
	
	public PrintWriter getWriter() {
		return writer;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * All six send methods follow the same steps: serialize, optionally encrypt, log, write. Only
	 * the log text differs, and for video and music the write comes before the log.
	 */
	public void sendTextMessage(TextMessage msg)
	{
		String xml = Utils.message2Xml(msg);
		if(Utils.IS_SAFE_MODE)
		{
			// In safe mode the encrypted text replaces the plain XML entirely. If encryption
			// throws AesException, encryptMsg returns an empty string, and that empty string is
			// what gets written.
			xml = encryptMsg(xml);
		}
		System.out.println("send to wx：" + xml);
		// The XML goes to the writer without a flush or close here, so whatever owns the writer
		// decides when it reaches the response.
		writer.write(xml);
		System.out.println("发送了一条textmessage");
	}
	
	public void sendNews(NewsMessage msg)
	{
		String xml = Utils.message2Xml(msg);
		if(Utils.IS_SAFE_MODE)
		{
			xml = encryptMsg(xml);
		}
		System.out.println("send to wx：" + xml);
		writer.write(xml);
		System.out.println("发送了一条news");
	}
	
	public void sendImage(ImageMessage msg)
	{
		String xml = Utils.message2Xml(msg);
		if(Utils.IS_SAFE_MODE)
		{
			xml = encryptMsg(xml);
		}
		System.out.println("send to wx：" + xml);
		writer.write(xml);
		System.out.println("发送了一条Image");
	}
	public void sendVoice(VoiceMessage msg)
	{
		String xml = Utils.message2Xml(msg);
		if(Utils.IS_SAFE_MODE)
		{
			xml = encryptMsg(xml);
		}
		System.out.println("send to wx：" + xml);
		writer.write(xml);
		System.out.println("发送了一条Voice");
	}
	
	public void sendVideo(VideoMessage msg)
	{
		String xml = Utils.message2Xml(msg);
		if(Utils.IS_SAFE_MODE)
		{
			xml = encryptMsg(xml);
		}
		writer.write(xml);
		System.out.println("send to wx：" + xml);
		System.out.println("发送了一条Video");
	}
	public void sendMusic(MusicMessage msg)
	{
		String xml = Utils.message2Xml(msg);
		if(Utils.IS_SAFE_MODE)
		{
			xml = encryptMsg(xml);
		}
		writer.write(xml);
		System.out.println("send to wx：" + xml);
		System.out.println("发送了一条Music");
	}

	public void setWriter(PrintWriter writer) {
		this.writer = writer;
	}
	
	/**
	 * Wraps the XML with the configured token, key and app id, using the current time in
	 * milliseconds as timestamp and a fixed nonce. On AesException it prints the stack trace and
	 * returns an empty string.
	 */
	private String encryptMsg(String srcXML) 
	{
		String result="";
		try {
			result= Utils.encryptMsg(Utils.WX_TOKEN, Utils.AES_KEY, Utils.APP_ID, srcXML, String.valueOf(System.currentTimeMillis()), "samplenonce");
		} catch (AesException e) {			
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Default no-op. If a subclass does not override a hook, that message or event kind is ignored
	 * and nothing is written back.
	 */
	public void onReceiveText(ReceiveTextMessage msg) {

	}
	
	public void onReceiveImage(ReceiveImageMessage msg){
		
	} 
	
	public void onReceiveShortvideo(ReceiveShortvideoMessage msg){
		
	}
	
	public void onReceiveVideo(ReceiveVideoMessage msg){
		
	}
	
	public void onReceiveLocation(ReceiveLocationMessage msg){
		
	}
	
	public void onReceiveVoice(ReceiveVoiceMessage msg){
		
	}
	
	public void onReceiveLink(ReceiveLinkMessage msg){
		
	}
	
	public void onSubscriptionEvent(ReceiveEvent req){
		
	}
	
	public void onUnSubscriptionEvent(ReceiveEvent req){
		
	}
	
	public void onScanWithSubscribeEvent(ReceiveScanEvent req){
		
	}
	
	public void onScanWithSubscribedEvent(ReceiveScanEvent req){
		
	}
	
	public void onClickMenuEvent(ReceiveClickMenuEvent req)
	{
		
	}
	
	public void onLocationSelectEvent(ReceiveLocationSelectEvent req){
		
	}
	
	public void onPicWeixinEvent(ReceivePicEvent req){
		
	}
	
	public void onPicPhotoOrAlbumnEvent(ReceivePicEvent req){
		
	}
	
	
	public void onPicSysPhotoEvent(ReceivePicEvent req){
		
	}
	
	public void onScanCodeWaitMsgEvent(ReceiveScanCodeEvent req){
		
	}
	
	public void onScanCodePushEvent(ReceiveScanCodeEvent req){
		
	}
	
	public void onViewMenuEvent(ReceiveViewMenuEvent req){
		
	}
	
	public void onLocationEvent(ReceiveLocationEvent req){
		
	}
	
	/**
	 * Unlike the other hooks, this one receives a raw field map instead of a typed model, so the
	 * subclass reads the values by key.
	 */
	public void onMassSendJobFinishEvent(Map<String,String> content)
	{
		
	}
	
	/**
	 * The only abstract member. A subclass returns the Menu model it wants, and nothing in this
	 * class calls it.
	 */
	public abstract Menu initMenu();
}

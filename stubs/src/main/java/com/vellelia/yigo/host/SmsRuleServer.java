/*
 * Stand-in for the SMS rule-engine SOAP service (WF_RunRuleService, operation runRule, namespace
 * http://server.ws.linkey.cn/), which cannot be had: a small HTTP server on 127.0.0.1 that reads
 * the rule call, "sends" the message of its params JSON ({"mobile", "content"}) by appending it to
 * the outbox file (setting sms.outbox) and answers with what it did. Not that service's code.
 */
package com.vellelia.yigo.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.json.JSONObject;

public class SmsRuleServer {
	private static final String NS = "http://server.ws.linkey.cn/";

	/** The outbox file: one line a message, "time TAB rule TAB mobile TAB content". */
	public static Path outbox() {
		return Paths.get(Host.setting("sms.outbox", "target/sms-outbox.txt")).toAbsolutePath();
	}

	/** Starts the server on 127.0.0.1 at this port (0: a free one); the port is server.getAddress().getPort(). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", SmsRuleServer::handle);
		server.start();
		return server;
	}

	/** Starts the server at the port of the SMSServiceURL system parameter. */
	public static HttpServer start() throws IOException {
		return start(URI.create(Host.setting("syspara.SMSServiceURL", null)).getPort());
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			Map<String, String> call = readCall(in);
			JSONObject params = new JSONObject(call.get("params"));
			String mobile = params.getString("mobile"), content = params.getString("content");
			if (!mobile.matches("\\d{6,15}"))
				throw new IllegalArgumentException("bad mobile number " + mobile);
			String line = LocalDateTime.now().withNano(0) + "\t" + call.get("rulenum") + "\t" + mobile + "\t"
					+ content.replace('\n', ' ') + "\n";
			synchronized (SmsRuleServer.class) {
				Path outbox = outbox();
				Files.createDirectories(outbox.getParent());
				Files.write(outbox, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			String result = new JSONObject().put("result", "sent").put("mobile", mobile).put("length", content.length()).toString();
			body = "<ns2:runRuleResponse xmlns:ns2=\"" + NS + "\"><return>" + escape(result) + "</return></ns2:runRuleResponse>";
		} catch (Exception e) {
			status = 500;
			body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soap:Fault>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The child element texts of the runRule element of a SOAP request. */
	private static Map<String, String> readCall(InputStream in) throws Exception {
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
		while (reader.hasNext() && !(reader.isStartElement() && "runRule".equals(reader.getLocalName())))
			reader.next();
		if (!reader.isStartElement())
			throw new IllegalArgumentException("no runRule call");
		Map<String, String> call = new HashMap<>();
		while (reader.nextTag() == XMLStreamReader.START_ELEMENT)
			call.put(reader.getLocalName(), reader.getElementText());
		return call;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

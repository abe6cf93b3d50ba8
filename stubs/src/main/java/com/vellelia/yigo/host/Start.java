/*
 * The start of the stand-in host: starts the host (connect, create the schema if needed, load
 * solution/, run start listeners), then runs one command the way the host would call the plug-in:
 *   service NAME [--doc KEY:OID|file.json] args...        an IExtService / IUnsafeExtService
 *   formula NAME [--doc KEY:OID|file.json] [--save] args... a MidFunction key
 *   sessionitems NAME [USER]                               the items a session parameter offers at login
 *   wechat file.xml | menu                                 an incoming WeChat message to the adapter, or its menu
 *   login ROLE USER PASSWORD                               a guest login through the guest authenticator
 *   logout --guest ID                                      ends the guest user's session
 *   smsserver                                              runs the SMS service stand-in until stopped
 *   paynotify file.json                                    a payment notice handed to every payment callback
 *   process NAME [--doc KEY:OID|file.json] [USERID]        a service process (e.g. after login); prints the session values
 *   condition NAME key=value...                            a condition builder's filter and parameters (item:OID a dictionary item)
 *   map MAPKEY KEY OID                                     a data map run on a document, the target saved
 *   job NAME key=value...                                  a schedule job fired once by a Quartz scheduler, the pairs its job data
 * "--guest ID" makes ID the session's guest user (Env.getGuestUserID()) for any command.
 * service and formula take --para KEY=VALUE (repeatable): a call parameter of the context.
 * Arguments are JSON values (a bare word is a string, a bare date a date). Prints the result and the document.
 */
package com.vellelia.yigo.host;

import cn.zr.wx4j.model.receiveMsg.ReceiveMessage;

import com.vellelia.yes.yespay.IPaymentCallback;
import com.vellelia.yes.yespay.servlet.IPayNotifyProcess;
import com.vellelia.yes.yespay.servlet.PayNotifyData;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.auth.GuestLoginInfo;
import com.vellelia.yigo.mid.auth.IGuestAuthenticate;
import com.vellelia.yigo.mid.condition.AbstractConditionBuilder;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.map.MapData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.service.IServiceProcess;
import com.vellelia.yigo.mid.service.IUnsafeExtService;
import com.vellelia.yigo.mid.session.ISessionParaItemsProvider;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.dict.ItemData;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.struct.env.Env;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Start {

	public static void main(String[] argv) throws Throwable {
		Host host = Host.get();
		if (argv.length == 0) {
			System.out.println("started");
			return;
		}
		List<String> rest = new ArrayList<>(Arrays.asList(argv).subList(1, argv.length));
		String command = argv[0];
		String guest = option(rest, "--guest");
		if (guest != null)
			host.getEnv().setGuestUserID(Long.parseLong(guest));
		String doc = option(rest, "--doc");
		String name = rest.isEmpty() ? "" : rest.remove(0);
		boolean save = rest.remove("--save");
		List<String> paras = new ArrayList<>();
		for (String p; (p = option(rest, "--para")) != null;)
			paras.add(p);
		ArrayList<Object> args = new ArrayList<>();
		for (String a : rest)
			args.add(value(a));
		Document[] shown = new Document[1];
		Object result;
		switch (command) {
		case "service":
			result = host.run(context -> {
				shown[0] = openDocument(context, doc);
				setParas(context, paras);
				return service(host, context, name, args);
			});
			break;
		case "formula":
			result = host.run(context -> {
				Document document = shown[0] = openDocument(context, doc);
				setParas(context, paras);
				Object r = host.function(name).evalImpl(name, context, args.toArray(), null);
				if (save && document != null)
					new SaveData(document.getMetaDataObject(), null, document).save(context);
				return r;
			});
			break;
		case "sessionitems":
			result = host.run(context -> ((ISessionParaItemsProvider) host.plugin("sessionitems." + name))
					.loadItems(context, args.isEmpty() ? "" : String.valueOf(args.get(0))));
			break;
		case "wechat":
			Object adapter = host.plugin("wechat.adapter");
			if (name.equals("menu")) {
				System.out.println(new JSONObject(adapter.getClass().getMethod("initMenu").invoke(adapter)).toString(1));
			} else {
				PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8));
				wechat(adapter, Files.readString(Paths.get(name)), out);
				out.println();
				out.flush();
			}
			return;
		case "login":
			result = host.run(context -> login(host, context, name, rest.get(0), rest.get(1)));
			break;
		case "logout":
			result = host.run(context -> guestAuthenticator(host).logout(context));
			break;
		case "smsserver":
			SmsRuleServer.start();
			System.out.println("SMS server at " + Host.setting("syspara.SMSServiceURL", null) + ", outbox " + SmsRuleServer.outbox());
			Thread.currentThread().join();
			return;
		case "paynotify":
			result = host.run(context -> payNotify(host, context,
					new JSONObject(new String(Files.readAllBytes(Paths.get(name)), StandardCharsets.UTF_8))));
			break;
		case "process":
			result = host.run(context -> {
				shown[0] = openDocument(context, doc);
				return process(host, context, name, args.isEmpty() ? 0 : ((Number) args.get(0)).longValue());
			});
			break;
		case "condition":
			result = host.run(context -> condition(host, context, name, rest));
			break;
		case "map":
			result = host.run(context -> map(context, name, args.get(0) + ":" + args.get(1)));
			break;
		case "job":
			result = job(host, name, rest);
			break;
		default:
			throw new IllegalArgumentException("unknown command " + command);
		}
		System.out.println(print(result));
		if (shown[0] != null)
			System.out.println(print(shown[0]));
	}

	/** Calls a registered service in a context, as the host does. */
	public static Object service(Host host, DefaultContext context, String name, ArrayList<Object> args) throws Throwable {
		Object service = host.plugin("service." + name);
		return service instanceof IExtService ? ((IExtService) service).doCmd(context, args)
				: ((IUnsafeExtService) service).doCmd(context, args);
	}

	/**
	 * The host's WeChat servlet's part: reads one incoming message (its leaf elements by name), builds the
	 * receive type the matching on* hook of the adapter takes, and calls it with the writer for the reply.
	 */
	public static void wechat(Object adapter, String xml, PrintWriter writer) throws Throwable {
		Map<String, String> fields = new LinkedHashMap<>();
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++)
			if (((Element) nodes.item(i)).getElementsByTagName("*").getLength() == 0)
				fields.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent().trim());
		String type = fields.get("MsgType"), event = fields.getOrDefault("Event", "");
		String hook = !"event".equals(type) ? "onReceive" + type.substring(0, 1).toUpperCase() + type.substring(1)
				: switch (event) {
				case "subscribe" -> fields.getOrDefault("EventKey", "").startsWith("qrscene_") ? "onScanWithSubscribeEvent"
						: "onSubscriptionEvent";
				case "unsubscribe" -> "onUnSubscriptionEvent";
				case "SCAN" -> "onScanWithSubscribedEvent";
				case "CLICK" -> "onClickMenuEvent";
				case "VIEW" -> "onViewMenuEvent";
				case "LOCATION" -> "onLocationEvent";
				case "location_select" -> "onLocationSelectEvent";
				case "pic_sysphoto" -> "onPicSysPhotoEvent";
				case "pic_photo_or_album" -> "onPicPhotoOrAlbumnEvent";
				case "pic_weixin" -> "onPicWeixinEvent";
				case "scancode_push" -> "onScanCodePushEvent";
				case "scancode_waitmsg" -> "onScanCodeWaitMsgEvent";
				case "MASSSENDJOBFINISH" -> "onMassSendJobFinishEvent";
				default -> throw new IllegalArgumentException("unknown event " + event);
				};
		adapter.getClass().getMethod("setWriter", PrintWriter.class).invoke(adapter, writer);
		for (Method m : adapter.getClass().getMethods())
			if (m.getName().equals(hook)) {
				Object message = fields;
				if (m.getParameterTypes()[0] != Map.class) {
					message = m.getParameterTypes()[0].getDeclaredConstructor().newInstance();
					fields.forEach(((ReceiveMessage) message)::set);
				}
				try {
					m.invoke(adapter, message);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				writer.flush();
				return;
			}
		throw new IllegalArgumentException("no hook " + hook);
	}

	/** A guest login with LoginRole = role, then the after-login service process (setting login.serviceprocess), as the host does. */
	@SuppressWarnings("unchecked")
	public static Object login(Host host, DefaultContext context, String role, String user, String password) throws Throwable {
		Map<String, Object> paras = new HashMap<>();
		paras.put("LoginRole", role);
		Object result = guestAuthenticator(host).login(context, new GuestLoginInfo(user, password, paras));
		((IServiceProcess<DefaultContext>) host.plugin("serviceprocess." + Host.setting("login.serviceprocess", null))).process(context);
		return result;
	}

	private static IGuestAuthenticate guestAuthenticator(Host host) throws ReflectiveOperationException {
		return (IGuestAuthenticate) host.plugin("guestauthenticator." + host.getRegistry().keys("guestauthenticator.").get(0));
	}

	/**
	 * A payment notice as the host's payment module takes it: each registered notice process checks it first
	 * (the stand-in has no HTTP request to hand on: check gets null), and a refused notice writes nothing
	 * and gives the refusal; a notice that passes goes to every registered payment callback. Returns the
	 * number of callbacks called.
	 */
	public static Object payNotify(Host host, DefaultContext context, JSONObject json) throws Throwable {
		for (String process : host.getRegistry().keys("paynotifyprocess."))
			if (!((IPayNotifyProcess) host.plugin("paynotifyprocess." + process)).check(null))
				return "notice refused by " + process;
		PayNotifyData data = notice(json);
		List<String> callbacks = host.getRegistry().keys("paymentcallback.");
		for (String callback : callbacks)
			((IPaymentCallback) host.plugin("paymentcallback." + callback)).doCallback(context, data);
		return callbacks.size();
	}

	/** A payment notice from JSON: PayNotifyData's fields, amount in cents, payDate now when absent. */
	public static PayNotifyData notice(JSONObject json) {
		PayNotifyData data = new PayNotifyData();
		data.setBusinessTicketNO(json.optString("businessTicketNO", null));
		data.setPayTicketNO(json.optString("payTicketNO", null));
		data.setPayType(json.optString("payType", null));
		data.setResult(json.optBoolean("result"));
		data.setPayDate(json.has("payDate") ? TypeConvertor.toDate(json.get("payDate")) : new Date());
		data.setAmount(json.optLong("amount"));
		data.setError_code(json.optString("error_code", null));
		data.setError_msg(json.optString("error_msg", null));
		return data;
	}

	/** Runs a registered service process for a user, as the host does (e.g. after login); gives the session values. */
	@SuppressWarnings("unchecked")
	public static Env process(Host host, DefaultContext context, String name, long userID) throws Throwable {
		context.getEnv().setUserID(userID);
		((IServiceProcess<DefaultContext>) host.plugin("serviceprocess." + name)).process(context);
		return context.getEnv();
	}

	/** Runs a registered condition builder on key=value parameters (item:OID gives a dictionary item). */
	public static JSONObject condition(Host host, DefaultContext context, String name, List<String> pairs) throws Throwable {
		Map<String, Object> values = new HashMap<>();
		for (String pair : pairs) {
			String v = pair.substring(pair.indexOf('=') + 1);
			values.put(pair.substring(0, pair.indexOf('=')), v.startsWith("item:") ? new ItemData(Long.valueOf(v.substring(5))) : value(v));
		}
		AbstractConditionBuilder builder = (AbstractConditionBuilder) host.plugin("condition." + name);
		builder.init(context.getDBManager(), new AbstractConditionBuilder.ParaTable(values));
		return new JSONObject().put("filter", builder.getFilter()).put("paras", new JSONArray(builder.getParas()));
	}

	private static void setParas(DefaultContext context, List<String> paras) {
		if (!paras.isEmpty())
			context.ensureParas();
		for (String p : paras)
			context.getParas().put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
	}

	/** Runs a data map on a document as a push-down does; prints the shortages a post-process collected. */
	public static Object map(DefaultContext context, String mapKey, String doc) throws Throwable {
		DefaultContext dc = new DefaultContext(context);
		dc.ensureParas();
		openDocument(dc, doc);
		Object target = new MapData(mapKey).map(dc);
		if (dc.getPara("LackMessage") != null)
			System.out.println("LackMessage: " + dc.getPara("LackMessage"));
		return target;
	}

	/**
	 * Fires a registered schedule job once through a Quartz scheduler (in memory, one thread), as the host's
	 * scheduler does, with key=value pairs (JSON values) as its job data; waits for it and throws what it threw.
	 */
	public static Object job(Host host, String name, List<String> pairs) throws Throwable {
		Properties settings = new Properties();
		settings.setProperty("org.quartz.scheduler.instanceName", "lrp-job-" + name);
		settings.setProperty("org.quartz.threadPool.threadCount", "1");
		settings.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		settings.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		Scheduler scheduler = new StdSchedulerFactory(settings).getScheduler();
		JobDataMap data = new JobDataMap();
		for (String pair : pairs)
			data.put(pair.substring(0, pair.indexOf('=')), value(pair.substring(pair.indexOf('=') + 1)));
		CompletableFuture<JobExecutionException> done = new CompletableFuture<>();
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				return "start";
			}

			public void jobWasExecuted(JobExecutionContext context, JobExecutionException error) {
				done.complete(error);
			}
		});
		scheduler.start();
		try {
			scheduler.scheduleJob(JobBuilder.newJob(Class.forName(host.getRegistry().get("schedulejob." + name)).asSubclass(Job.class))
					.withIdentity(name).usingJobData(data).build(), TriggerBuilder.newTrigger().startNow().build());
			JobExecutionException error = done.get();
			if (error != null)
				throw error.getCause() != null ? error.getCause() : error;
		} finally {
			scheduler.shutdown(true);
		}
		return "job " + name + " done";
	}

	private static String option(List<String> args, String option) {
		int i = args.indexOf(option);
		if (i < 0)
			return null;
		args.remove(i);
		return args.remove(i);
	}

	/**
	 * A command-line argument as a JSON value; a bare word stays a string, a bare date (2026-01-31) is a date,
	 * and an argument with text after its first JSON token (1,2 or a;b) is the whole text as a string.
	 */
	public static Object value(String text) {
		if (text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?"))
			return TypeConvertor.toDate(text);
		try {
			JSONTokener tokener = new JSONTokener(text);
			Object v = tokener.nextValue();
			if (tokener.nextClean() != 0)
				return text;
			return v == JSONObject.NULL ? null : v;
		} catch (RuntimeException e) {
			return text;
		}
	}

	/**
	 * The context's document: KEY:OID loads it; a JSON file {"dataObject", "OID"?, "tables": {T: [rows]}}
	 * loads the OID (or makes a new document) and applies the rows: a row whose OID is in the table
	 * changes it, "_deleted": true deletes it, any other row is added.
	 */
	public static Document openDocument(DefaultContext context, String spec) throws Throwable {
		if (spec == null)
			return null;
		Document doc;
		if (!spec.endsWith(".json")) {
			String[] keyAndOid = spec.split(":");
			doc = new LoadData(keyAndOid[0], Long.parseLong(keyAndOid[1])).load(context, null);
		} else {
			JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(spec)), StandardCharsets.UTF_8));
			doc = jsonDocument(context, json);
		}
		context.setDocument(doc);
		return doc;
	}

	public static Document jsonDocument(DefaultContext context, JSONObject json) throws Throwable {
		MetaDataObject mdo = context.getVE().getMetaFactory().getDataObject(json.getString("dataObject"));
		Document doc;
		if (json.has("OID")) {
			doc = new LoadData(mdo, json.getLong("OID")).load(new DefaultContext(context), null);
		} else {
			doc = DocumentUtil.emptyDocument(mdo, -1);
			doc.setNew();
		}
		JSONObject tables = json.optJSONObject("tables");
		for (Iterator<String> it = tables == null ? new ArrayList<String>().iterator() : tables.keys(); it.hasNext();) {
			String key = it.next();
			DataTable dt = doc.get(key);
			JSONArray rows = tables.getJSONArray(key);
			for (int r = 0; r < rows.length(); r++) {
				JSONObject row = rows.getJSONObject(r);
				int at = -1;
				for (int i = 0; row.has("OID") && i < dt.size(); i++)
					if (dt.getLong(i, "OID") == row.getLong("OID"))
						at = i;
				if (at >= 0 && row.optBoolean("_deleted")) {
					dt.delete(at);
					continue;
				}
				if (at < 0)
					at = dt.insert();
				for (String column : row.keySet())
					if (!column.equals("_deleted"))
						dt.setObject(at, column, row.isNull(column) ? null : row.get(column));
			}
			dt.first();
		}
		return doc;
	}

	/** A result as text: documents and tables as JSON. */
	public static String print(Object result) {
		if (result instanceof Document) {
			Document doc = (Document) result;
			JSONObject json = new JSONObject().put("OID", doc.getOID());
			JSONObject tables = new JSONObject();
			for (int i = 0; i < doc.size(); i++)
				tables.put(doc.get(i).getKey(), rows(doc.get(i)));
			return json.put("tables", tables).toString(1);
		}
		if (result instanceof DataTable)
			return rows((DataTable) result).toString(1);
		return String.valueOf(result);
	}

	private static JSONArray rows(DataTable dt) {
		JSONArray rows = new JSONArray();
		for (int i = 0; i < dt.size(); i++) {
			JSONObject row = new JSONObject();
			for (int c = 0; c < dt.getMetaData().getColumnCount(); c++) {
				Object v = dt.getObject(i, c);
				row.put(dt.getMetaData().getColumnInfo(c).getColumnKey(), v == null ? JSONObject.NULL : v instanceof Date ? TypeConvertor.toString(v) : v);
			}
			rows.put(row);
		}
		return rows;
	}
}

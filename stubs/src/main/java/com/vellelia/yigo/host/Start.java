/*
 * The start of the stand-in host: starts the host (connect, create the schema if needed, load
 * solution/, run start listeners), then runs one command the way the host would call the plug-in:
 *   service NAME [--doc KEY:OID|file.json] args...        an IExtService / IUnsafeExtService
 *   formula NAME [--doc KEY:OID|file.json] [--save] args... a MidFunction key
 *   sessionitems NAME [USER]                               the items a session parameter offers at login
 *   map MAPKEY KEY OID                                     a data map run on a document, the target saved
 * Arguments are JSON values (a bare word is a string). Prints the result and the document.
 */
package com.vellelia.yigo.host;

import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.map.MapData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.service.IUnsafeExtService;
import com.vellelia.yigo.mid.session.ISessionParaItemsProvider;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.tools.document.DocumentUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Start {

	public static void main(String[] argv) throws Throwable {
		Host host = Host.get();
		if (argv.length == 0) {
			System.out.println("started");
			return;
		}
		List<String> rest = new ArrayList<>(Arrays.asList(argv).subList(1, argv.length));
		String command = argv[0];
		String name = rest.isEmpty() ? "" : rest.remove(0);
		String doc = option(rest, "--doc");
		boolean save = rest.remove("--save");
		ArrayList<Object> args = new ArrayList<>();
		for (String a : rest)
			args.add(value(a));
		Document[] shown = new Document[1];
		Object result;
		switch (command) {
		case "service":
			result = host.run(context -> {
				shown[0] = openDocument(context, doc);
				return service(host, context, name, args);
			});
			break;
		case "formula":
			result = host.run(context -> {
				Document document = shown[0] = openDocument(context, doc);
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
		case "map":
			result = host.run(context -> map(context, name, args.get(0) + ":" + args.get(1)));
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

	private static String option(List<String> args, String option) {
		int i = args.indexOf(option);
		if (i < 0)
			return null;
		args.remove(i);
		return args.remove(i);
	}

	/** A command-line argument as a JSON value; a bare word stays a string. */
	public static Object value(String text) {
		try {
			Object v = new JSONTokener(text).nextValue();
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
			String[] ko = spec.split(":");
			doc = new LoadData(ko[0], Long.parseLong(ko[1])).load(context, null);
		} else {
			JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(spec)), StandardCharsets.UTF_8));
			doc = jsonDocument(context, json);
		}
		context.setDocument(doc);
		context.setDataObject(doc.getMetaDataObject());
		return doc;
	}

	public static Document jsonDocument(DefaultContext context, JSONObject json) throws Throwable {
		MetaDataObject mdo = context.getVE().getMetaFactory().getDataObject(json.getString("dataObject"));
		Document doc;
		if (json.has("OID")) {
			doc = new LoadData(mdo, json.getLong("OID")).load(new DefaultContext(context), null);
		} else {
			doc = DocumentUtil.newDocument(mdo);
			doc.setNew();
			if (doc.get(0).size() > 0)
				doc.get(0).delete(0);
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
			for (int c = 0; c < dt.getMetaData().getColumnCount(); c++)
				row.put(dt.getMetaData().getColumnInfo(c).getColumnKey(), dt.getObject(i, c) == null ? JSONObject.NULL
						: dt.getObject(i, c) instanceof java.util.Date ? com.vellelia.yigo.common.util.TypeConvertor.toString(dt.getObject(i, c))
						: dt.getObject(i, c));
			rows.put(row);
		}
		return rows;
	}
}

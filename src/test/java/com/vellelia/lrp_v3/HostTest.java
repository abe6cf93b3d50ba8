package com.vellelia.lrp_v3;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.host.Host;
import com.vellelia.yigo.host.Start;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Base of the job tests: one fresh test database a run (lrp_test, or -Dlrp.testdb=NAME), started through the stand-in
 * host as the program starts, with the shared rows of base.sql; jobs are called the way the host
 * calls them, by registry name or MidFunction key.
 */
public abstract class HostTest {
	private static Host host;

	protected static synchronized Host host() throws Throwable {
		if (host == null) {
			String url = Host.setting("dsn.url", null);
			String server = url.substring(0, url.lastIndexOf('/') + 1);
			String database = System.getProperty("lrp.testdb", "lrp_test");
			System.setProperty("dsn.url", server + database + "?createDatabaseIfNotExist=true");
			try (Connection c = DriverManager.getConnection(server, Host.setting("dsn.user", null), Host.setting("dsn.password", null));
					Statement st = c.createStatement()) {
				st.execute("drop database if exists " + database);
			}
			host = Host.get();
			for (String sql : new String(Files.readAllBytes(Paths.get("src/test/resources/base.sql")), StandardCharsets.UTF_8)
					.split(";\\s*\\n"))
				if (!sql.trim().isEmpty())
					update(sql);
		}
		return host;
	}

	/** Calls a registered service in its own transaction, as the host does. */
	protected static Object service(String name, Object... args) throws Throwable {
		return host().run(context -> Start.service(host, context, name, new ArrayList<>(Arrays.asList(args))));
	}

	/** Calls a service on a form document (KEY:OID or a JSON document). */
	protected static Object serviceOn(String doc, String name, Object... args) throws Throwable {
		return host().run(context -> {
			open(context, doc);
			return Start.service(host, context, name, new ArrayList<>(Arrays.asList(args)));
		});
	}

	/** Evaluates a MidFunction key on a document (KEY:OID, a JSON document or null). */
	protected static Object formula(String name, String doc, Object... args) throws Throwable {
		return host().run(context -> evaluate(context, name, doc, args));
	}

	/** Evaluates a MidFunction key on a document as formula does and returns the document as the function leaves it. */
	protected static Document formulaDocument(String name, String doc, Object... args) throws Throwable {
		return host().run(context -> {
			evaluate(context, name, doc, args);
			return context.getDocument();
		});
	}

	private static Object evaluate(DefaultContext context, String name, String doc, Object[] args) throws Throwable {
		open(context, doc);
		return host.function(name).evalImpl(name, context, args, null);
	}

	private static void open(DefaultContext context, String doc) throws Throwable {
		if (doc != null && doc.startsWith("{")) {
			context.setDocument(Start.jsonDocument(context, new JSONObject(doc)));
		} else {
			Start.openDocument(context, doc);
		}
	}

	/** A JSON document of the table's data object (the table without _H) with just head row oid and its new Status. */
	protected static String status(String table, long oid, int status) {
		return "{\"dataObject\":\"" + table.replaceAll("_H$", "") + "\",\"OID\":" + oid + ",\"tables\":{\"" + table
				+ "\":[{\"OID\":" + oid + ",\"Status\":" + status + "}]}}";
	}

	protected static DataTable query(String sql, Object... args) throws Throwable {
		return host().run(context -> context.getDBManager().execPrepareQuery(sql, args));
	}

	protected static int update(String sql, Object... args) throws Throwable {
		return host().run(context -> context.getDBManager().execPrepareUpdate(sql, args));
	}

	/** A query's rows as text (see text). */
	protected static String rows(String sql, Object... args) throws Throwable {
		return text(query(sql, args));
	}

	/** Rows as text: values (of the columns named, else all) joined by ':', rows by ' ', numbers without trailing zeros. */
	protected static String text(DataTable dt, String... columns) {
		StringBuilder text = new StringBuilder();
		int n = columns.length > 0 ? columns.length : dt.getMetaData().getColumnCount();
		for (int i = 0; i < dt.size(); i++)
			for (int c = 0; c < n; c++) {
				Object v = columns.length > 0 ? dt.getObject(i, columns[c]) : dt.getObject(i, c);
				text.append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v)
						.append(c + 1 < n ? ":" : i + 1 < dt.size() ? " " : "");
			}
		return text.toString();
	}

	/** The rows' columns, space-separated values, rows separated by " | ". */
	protected static String columns(DataTable dt, String... columns) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dt.size(); i++) {
			sb.append(i > 0 ? " | " : "");
			for (int c = 0; c < columns.length; c++)
				sb.append(c > 0 ? " " : "").append(TypeConvertor.toString(dt.getObject(i, columns[c])));
		}
		return sb.toString();
	}
}

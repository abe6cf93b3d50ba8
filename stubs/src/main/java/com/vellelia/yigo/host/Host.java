/*
 * Stand-in for the middleware host that loads this plug-in: settings, the database connection,
 * schema creation, the solution registry, start listeners, and calls of the plug-in's entry
 * points in a transaction (commit after a call that returns, rollback after one that throws).
 * Not the host's code.
 */
package com.vellelia.yigo.host;

import com.vellelia.standin.MapApiServer;
import com.vellelia.yes.base.IStartListener;
import com.vellelia.yigo.mid.base.DBManager;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.VE;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IFunImplCluster;
import com.vellelia.yigo.parser.IFunctionProvider;
import com.vellelia.yigo.struct.env.Env;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class Host {
	public interface ContextCall<T> {
		T call(DefaultContext context) throws Throwable;
	}

	private static Properties settings;
	private static Host instance;

	private final Registry registry;
	private final SolutionMetaFactory metaFactory;
	private final Env env = new Env();
	private final Map<String, Object> functions = new LinkedHashMap<>();

	/** The solution folder: system property lrp.solution, else ./solution. */
	public static Path solutionPath() {
		return Paths.get(System.getProperty("lrp.solution", "solution")).toAbsolutePath();
	}

	/** A setting: a system property of that name, else solution/settings.properties. */
	public static synchronized String setting(String key, String fallback) {
		if (settings == null) {
			settings = new Properties();
			try (Reader r = Files.newBufferedReader(solutionPath().resolve("settings.properties"), StandardCharsets.UTF_8)) {
				settings.load(r);
			} catch (IOException e) {
				throw new IllegalStateException("settings: " + e.getMessage(), e);
			}
		}
		return System.getProperty(key, settings.getProperty(key, fallback));
	}

	public static synchronized Host get() throws Throwable {
		if (instance == null)
			instance = new Host().startUp();
		return instance;
	}

	private Host() throws IOException {
		registry = new Registry(solutionPath().resolve("registry.properties"));
		Properties strings = new Properties();
		Path stringFile = solutionPath().resolve("strings.properties");
		if (Files.exists(stringFile))
			try (Reader r = Files.newBufferedReader(stringFile, StandardCharsets.UTF_8)) {
				strings.load(r);
			}
		metaFactory = new SolutionMetaFactory(this, registry, strings);
		env.setLocale(setting("locale", "zh-CN"));
	}

	private Host startUp() throws Throwable {
		String mapPort = setting("map.port", "");
		if (!mapPort.isEmpty() && System.getProperty("map.url") == null)
			System.setProperty("map.url", MapApiServer.start(Integer.parseInt(mapPort)));
		try (Connection c = connect()) {
			createSchemaIfEmpty(c);
		}
		// The start listeners write to the host's log (standard error), not to a command's result.
		PrintStream out = System.out;
		System.setOut(System.err);
		try {
			for (String name : registry.keys("startlistener."))
				run(context -> {
					((IStartListener) plugin("startlistener." + name)).invoke(context);
					return null;
				});
		} finally {
			System.setOut(out);
		}
		for (String name : registry.keys("functionprovider."))
			for (IFunImplCluster cluster : ((IFunctionProvider) plugin("functionprovider." + name)).getClusters())
				for (Object[] row : cluster.getImplTable())
					functions.put((String) row[0], row[1]);
		return this;
	}

	public Connection connect() throws SQLException {
		return DriverManager.getConnection(setting("dsn.url", null), setting("dsn.user", null), setting("dsn.password", null));
	}

	private static void createSchemaIfEmpty(Connection c) throws IOException, SQLException {
		try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), null, "%", new String[] { "TABLE" })) {
			if (rs.next())
				return;
		}
		String sql = Files.readString(solutionPath().resolve("schema.sql"), StandardCharsets.UTF_8);
		try (Statement st = c.createStatement()) {
			for (String statement : sql.split(";\\s*(\\r?\\n|$)"))
				if (!statement.replaceAll("(?m)^--.*$", "").trim().isEmpty())
					st.execute(statement);
		}
	}

	public Registry getRegistry() {
		return registry;
	}

	public Env getEnv() {
		return env;
	}

	/** A new instance of the class a registry entry names. */
	public Object plugin(String entry) throws ReflectiveOperationException {
		String className = registry.get(entry);
		if (className == null)
			throw new IllegalArgumentException(entry + " is not in the registry");
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/** The implementation registered under a function key, as written. */
	public BaseMidFunctionImpl function(String key) {
		Object impl = functions.get(key);
		if (impl == null)
			throw new IllegalArgumentException("no function " + key);
		return (BaseMidFunctionImpl) impl;
	}

	public Map<String, Object> functions() {
		return functions;
	}

	/** A root context on a new connection. */
	public DefaultContext newContext() throws SQLException {
		return new DefaultContext(new VE(metaFactory, env), new DBManager(connect()));
	}

	/** Runs a call in a root context: commit after it returns, rollback after it throws. */
	public <T> T run(ContextCall<T> call) throws Throwable {
		DefaultContext context = newContext();
		try {
			T result = call.call(context);
			context.getDBManager().commit();
			return result;
		} catch (Throwable e) {
			context.getDBManager().rollback();
			throw e;
		} finally {
			context.getDBManager().close();
		}
	}
}

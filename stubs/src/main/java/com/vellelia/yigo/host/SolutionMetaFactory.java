/*
 * Stand-in for the host middleware's metadata: data objects, forms, maps and common definitions
 * from solution/registry.properties, columns and captions from the database. Not the host's code.
 */
package com.vellelia.yigo.host;

import com.vellelia.yigo.meta.common.MetaCommonDef;
import com.vellelia.yigo.meta.common.MetaMigrationExtension;
import com.vellelia.yigo.meta.common.MetaMigrationExtensionCollection;
import com.vellelia.yigo.meta.datamap.MetaMap;
import com.vellelia.yigo.meta.dataobject.MetaColumn;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaDataObjectProfile;
import com.vellelia.yigo.meta.dataobject.MetaStatement;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.form.MetaDataSource;
import com.vellelia.yigo.meta.form.MetaForm;
import com.vellelia.yigo.meta.solution.MetaSolution;
import com.vellelia.yigo.meta.strings.MetaStringTable;
import com.vellelia.yigo.mid.base.DBManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SolutionMetaFactory implements IMetaFactory {
	private final Registry registry;
	private final Host host;
	private final MetaSolution solution;
	private final Map<String, MetaDataObject> dataObjects = new HashMap<>();

	public SolutionMetaFactory(Host host, Registry registry, Properties strings) {
		this.host = host;
		this.registry = registry;
		this.solution = new MetaSolution(new MetaStringTable(strings));
	}

	@Override
	public synchronized MetaDataObject getDataObject(String key) {
		MetaDataObject mdo = dataObjects.get(key.toLowerCase());
		if (mdo != null)
			return mdo;
		String tables = registry.get("dataobject." + key);
		if (tables == null)
			throw new IllegalArgumentException("data object " + key + " is not in the registry");
		List<MetaTable> list = new ArrayList<>();
		try (Connection c = host.connect()) {
			for (String entry : tables.split(",")) {
				String[] tp = entry.trim().replace("[]", "").split(":");
				String statement = registry.get("statement." + tp[0]);
				list.add(table(c, tp[0], list.isEmpty() ? null : tp.length > 1 ? tp[1] : list.get(0).getKey(),
						statement == null ? null : new MetaStatement(statement)));
				list.get(list.size() - 1).setDetail("detail".equalsIgnoreCase(registry.get("tablemode." + tp[0])));
			}
		} catch (Exception e) {
			throw new IllegalStateException("metadata of " + key + ": " + e.getMessage(), e);
		}
		mdo = new MetaDataObject(registry.exactKey("dataobject." + key).substring(11), caption(key), list);
		dataObjects.put(key.toLowerCase(), mdo);
		return mdo;
	}

	private String caption(String key) {
		String caption = registry.get("caption." + key);
		return caption == null ? key : caption;
	}

	private static MetaTable table(Connection c, String key, String parent, MetaStatement statement) throws Exception {
		DatabaseMetaData md = c.getMetaData();
		String caption = key;
		try (ResultSet rs = md.getTables(c.getCatalog(), null, key.toLowerCase(), null)) {
			if (rs.next() && rs.getString("REMARKS") != null && !rs.getString("REMARKS").isEmpty())
				caption = rs.getString("REMARKS");
		}
		MetaTable t = new MetaTable(key, caption, parent, statement);
		if (statement != null) {
			try (ResultSet rs = c.createStatement().executeQuery("select * from (" + statement.getContent() + ") q where 1=0")) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					t.getColumns().add(new MetaColumn(rs.getMetaData().getColumnLabel(i), rs.getMetaData().getColumnLabel(i),
							DBManager.dataType(rs.getMetaData().getColumnType(i)), Math.max(0, rs.getMetaData().getScale(i))));
			}
			return t;
		}
		try (ResultSet rs = md.getColumns(c.getCatalog(), null, key.toLowerCase(), null)) {
			while (rs.next()) {
				String remarks = rs.getString("REMARKS");
				t.getColumns().add(new MetaColumn(rs.getString("COLUMN_NAME"),
						remarks == null || remarks.isEmpty() ? rs.getString("COLUMN_NAME") : remarks,
						DBManager.dataType(rs.getInt("DATA_TYPE")), rs.getInt("DECIMAL_DIGITS")));
			}
		}
		if (t.getColumns().isEmpty())
			throw new IllegalStateException("table " + key + " is not in the database");
		return t;
	}

	@Override
	public List<MetaDataObjectProfile> getDataObjectList() {
		List<MetaDataObjectProfile> list = new ArrayList<>();
		for (String k : registry.keys("dataobject."))
			list.add(new MetaDataObjectProfile(k, caption(k)));
		return list;
	}

	@Override
	public MetaSolution getSolution() {
		return solution;
	}

	@Override
	public MetaForm getMetaForm(String key) {
		String dataObject = registry.get("form." + key);
		if (dataObject == null)
			throw new IllegalArgumentException("form " + key + " is not in the registry");
		return new MetaForm(key, new MetaDataSource(getDataObject(dataObject)));
	}

	@Override
	public MetaMap getDataMap(String key) {
		String map = registry.get("map." + key);
		if (map == null)
			throw new IllegalArgumentException("data map " + key + " is not in the registry");
		String[] mp = map.split("\\|");
		String[] st = mp[0].split("->");
		MetaMap metaMap = new MetaMap(key, st[0].trim(), st[1].trim(), mp.length > 1 ? mp[1].trim() : null);
		for (String table : registry.keys("map." + key + ".")) {
			String[] tp = registry.get("map." + key + "." + table).split("\\|");
			List<String[]> links = new ArrayList<>();
			for (String link : tp.length > 1 ? tp[1].split(",") : new String[0]) {
				String[] lp = link.split("->");
				links.add(new String[] { lp[0].trim(), lp[1].trim() });
			}
			metaMap.addTable(table, tp[0].trim(), links);
		}
		return metaMap;
	}

	@Override
	public MetaCommonDef getCommondDef(String project) {
		MetaMigrationExtensionCollection extensions = new MetaMigrationExtensionCollection();
		for (String k : registry.keys("migration."))
			extensions.put(k, new MetaMigrationExtension(k, registry.get("migration." + k)));
		return new MetaCommonDef(extensions, registry.keys("status."));
	}
}

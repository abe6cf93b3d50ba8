/* Stand-in for the host middleware's query condition builder: parameters by key and the database. Not the host's code. */
package com.vellelia.yigo.mid.condition;

import com.vellelia.yigo.mid.base.DBManager;

import java.util.List;
import java.util.Map;

public abstract class AbstractConditionBuilder {
	protected DBManager dbManager;
	protected ParaTable paraTable;

	/** Condition parameters by key, as the host hands them to a builder. */
	public static class ParaTable {
		private final Map<String, Object> values;

		public ParaTable(Map<String, Object> values) {
			this.values = values;
		}

		public Object getValue(String key) {
			return values.get(key);
		}
	}

	public void init(DBManager dbManager, ParaTable paraTable) {
		this.dbManager = dbManager;
		this.paraTable = paraTable;
	}

	public abstract String getFilter();

	public abstract List<Object> getParas();
}

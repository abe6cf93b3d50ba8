/* Stand-in for the host's query command: a prepared query with bound parameters. Not the host's code. */
package com.vellelia.yes.mid.cmd.data;

import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.List;

public class DBQueryCmd {
	private final String sql;
	private final List<?> params;

	public DBQueryCmd(String sql, List<?> params) {
		this.sql = sql;
		this.params = params;
	}

	public Object doCmd(DefaultContext context) throws Throwable {
		return context.getDBManager().execPrepareQuery(sql, params);
	}
}

/*
 * Stand-in for the host middleware's database manager: one JDBC connection (MariaDB) in a
 * transaction, prepared queries and updates with bound parameters. Not the host's code.
 */
package com.vellelia.yigo.mid.base;

import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

public class DBManager {
	private final Connection connection;

	public DBManager(Connection connection) throws SQLException {
		this.connection = connection;
		connection.setAutoCommit(false);
	}

	public Connection getConnection() {
		return connection;
	}

	public DataTable execPrepareQuery(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			return toDataTable(rs);
		}
	}

	public DataTable execPrepareQuery(String sql, List<?> args) throws SQLException {
		return execPrepareQuery(sql, args == null ? new Object[0] : args.toArray());
	}

	public int execPrepareUpdate(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args)) {
			return ps.executeUpdate();
		}
	}

	public int execPrepareUpdate(String sql, List<?> args) throws SQLException {
		return execPrepareUpdate(sql, args == null ? new Object[0] : args.toArray());
	}

	public DataTable execQuery(String sql) throws SQLException {
		return execPrepareQuery(sql);
	}

	public int execUpdate(String sql) throws SQLException {
		return execPrepareUpdate(sql);
	}

	public void commit() throws SQLException {
		connection.commit();
	}

	public void rollback() throws SQLException {
		connection.rollback();
	}

	public void close() throws SQLException {
		connection.close();
	}

	private PreparedStatement prepare(String sql, Object[] args) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int i = 0; args != null && i < args.length; i++) {
			Object a = args[i];
			if (a instanceof java.util.Date && !(a instanceof java.sql.Timestamp))
				a = new java.sql.Timestamp(((java.util.Date) a).getTime());
			ps.setObject(i + 1, a);
		}
		return ps;
	}

	/** The host's type code of a JDBC column type. */
	public static int dataType(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIT:
		case Types.BOOLEAN:
			return DataType.INT;
		case Types.BIGINT:
			return DataType.LONG;
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return DataType.NUMERIC;
		case Types.DATE:
			return DataType.DATE;
		case Types.TIMESTAMP:
		case Types.TIME:
			return DataType.DATETIME;
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return DataType.BINARY;
		default:
			return DataType.STRING;
		}
	}

	/** Reads a result set into a table positioned on its first row. */
	public static DataTable toDataTable(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		DataTable dt = new DataTable(md.getColumnCount() > 0 ? md.getTableName(1) : null);
		int n = md.getColumnCount();
		int[] types = new int[n];
		for (int c = 1; c <= n; c++) {
			types[c - 1] = dataType(md.getColumnType(c));
			ColumnInfo info = new ColumnInfo(md.getColumnLabel(c), types[c - 1]);
			info.setScale(Math.max(md.getScale(c), 0));
			dt.addColumn(info);
		}
		while (rs.next()) {
			Object[] values = new Object[n];
			for (int c = 1; c <= n; c++)
				values[c - 1] = read(rs, c, types[c - 1]);
			dt.appendLoaded(values);
		}
		dt.first();
		return dt;
	}

	private static Object read(ResultSet rs, int c, int type) throws SQLException {
		Object v;
		switch (type) {
		case DataType.INT:
			v = rs.getInt(c);
			break;
		case DataType.LONG:
			v = rs.getLong(c);
			break;
		case DataType.NUMERIC:
			v = rs.getBigDecimal(c);
			break;
		case DataType.DATE:
		case DataType.DATETIME:
			v = rs.getTimestamp(c);
			break;
		case DataType.BINARY:
			v = rs.getBytes(c);
			break;
		default:
			v = rs.getString(c);
		}
		return rs.wasNull() ? null : v;
	}
}

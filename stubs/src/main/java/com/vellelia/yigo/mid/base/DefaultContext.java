/*
 * Stand-in for the host middleware's call context: environment, metadata, the database manager,
 * the current document and data object, and call parameters. A child context shares its parent's
 * connection and transaction. Not the host's code.
 */
package com.vellelia.yigo.mid.base;

import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.struct.document.Document;
import com.vellelia.yigo.struct.env.Env;
import com.vellelia.yigo.struct.usrpara.Paras;

import java.sql.SQLException;

public class DefaultContext {
	private final DefaultContext parent;
	private final VE ve;
	private final DBManager dbManager;
	private Document document;
	private MetaDataObject dataObject;
	private Paras paras;

	public DefaultContext(VE ve, DBManager dbManager) {
		this.parent = null;
		this.ve = ve;
		this.dbManager = dbManager;
	}

	public DefaultContext(DefaultContext parent) {
		this.parent = parent;
		this.ve = parent.ve;
		this.dbManager = parent.dbManager;
	}

	public DefaultContext getParentContext() {
		return parent;
	}

	public VE getVE() {
		return ve;
	}

	public Env getEnv() {
		return ve.getEnv();
	}

	public DBManager getDBManager() {
		return dbManager;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public MetaDataObject getDataObject() {
		return dataObject != null || document == null ? dataObject : document.getMetaDataObject();
	}

	public void setDataObject(MetaDataObject dataObject) {
		this.dataObject = dataObject;
	}

	public void ensureParas() {
		if (paras == null)
			paras = new Paras();
	}

	public Paras getParas() {
		return paras;
	}

	public Object getPara(String key) {
		return paras == null ? null : paras.get(key);
	}

	/** A new object id from the database's sequence. */
	public long applyNewOID() throws SQLException {
		return dbManager.execPrepareQuery("select nextval(SYS_OIDSequence) as OID").getLong("OID");
	}

	public void commit() throws SQLException {
		dbManager.commit();
	}
}

/*
 * Stand-in for the host middleware's data map description: source and target data objects, the
 * post-process (a service process name), and per target table its source table and field links
 * ({source, target}: a source column, Table.Column, 'text', a number or null). Not the host's code.
 */
package com.vellelia.yigo.meta.datamap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetaMap {
	private final String key;
	private final String srcDataObjectKey;
	private final String tgtDataObjectKey;
	private final String process;
	private final Map<String, String> sourceTables = new LinkedHashMap<>();
	private final Map<String, List<String[]>> links = new LinkedHashMap<>();

	public MetaMap(String key, String srcDataObjectKey, String tgtDataObjectKey) {
		this(key, srcDataObjectKey, tgtDataObjectKey, null);
	}

	public MetaMap(String key, String srcDataObjectKey, String tgtDataObjectKey, String process) {
		this.key = key;
		this.srcDataObjectKey = srcDataObjectKey;
		this.tgtDataObjectKey = tgtDataObjectKey;
		this.process = process;
	}

	public String getKey() {
		return key;
	}

	public String getSrcDataObjectKey() {
		return srcDataObjectKey;
	}

	public String getTgtDataObjectKey() {
		return tgtDataObjectKey;
	}

	/** The service process run on the target after mapping; null for none. */
	public String getProcess() {
		return process;
	}

	public void addTable(String targetTable, String sourceTable, List<String[]> tableLinks) {
		sourceTables.put(targetTable.toLowerCase(), sourceTable);
		links.put(targetTable.toLowerCase(), new ArrayList<>(tableLinks));
	}

	/** The source table of a target table; null when the map does not fill it. */
	public String getSourceTable(String targetTable) {
		return sourceTables.get(targetTable.toLowerCase());
	}

	public List<String[]> getLinks(String targetTable) {
		return links.get(targetTable.toLowerCase());
	}
}

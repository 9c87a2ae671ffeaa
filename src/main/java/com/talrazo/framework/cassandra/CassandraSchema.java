/*
 * Holds one table's definition as a mutable record that callers fill through the insert and set
 * methods and that CassandraCreation reads back when building CREATE TABLE. The lists and linked
 * maps keep XML order, which becomes the column order, the partition and clustering key order and
 * the CLUSTERING ORDER BY order. The getters return the live collections, not copies.
 */
package com.talrazo.framework.cassandra;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One table's definition as read from the schema XML: columns, keys, order, indexes and the
 * table's options.
 */
public class CassandraSchema
{
	private String keyspaceName;
	private String tableName;

	/** Each column as a JSONObject with its name and type, in the order of the XML. */
	private List<JSONObject> columns = new ArrayList<JSONObject>();
	/**
	 * Partition key columns, in the order they go inside PRIMARY KEY ((...)).
	 */
	private List<String> rowKeys = new ArrayList<String>();
	/**
	 * Clustering columns, in the order they follow the partition key.
	 */
	private List<String> columnKeys = new ArrayList<String>();
	/** Clustering key to ASC or DESC, in the order of the XML. */
	private Map<String, String> orderByConstraints = new LinkedHashMap<String, String>();
	/** Index name to column. */
	private Map<String, String> indexes = new LinkedHashMap<String, String>();
	/** Check column to its id splitter and id position; both are null for a plain check column. */
	private Map<String, JSONObject> checkColumns = new LinkedHashMap<String, JSONObject>();

	private Boolean conditionRequired = false;
	private Boolean backUpRequired = false;
	private Boolean useCommonSpaceCluster = false;
	/** 0 when the table sets no limit. */
	private int maxSelectLimit = 0;

	public CassandraSchema(String keyspaceName, String tableName)
	{
		this.keyspaceName = keyspaceName;
		this.tableName = tableName;
	}

	public void insertNewColumn(JSONObject column)
	{
		columns.add(column);
	}

	public List<JSONObject> getColumns()
	{
		return columns;
	}

	public void insertRowKey(String key)
	{
		rowKeys.add(key);
	}

	public List<String> getRowKeys()
	{
		return rowKeys;
	}

	public void insertColumnKey(String key)
	{
		columnKeys.add(key);
	}

	public List<String> getColumnKeys()
	{
		return columnKeys;
	}

	public void setOrderByConstraints(String key, String order)
	{
		// A repeated key replaces its order but keeps its first position, as LinkedHashMap does.
		orderByConstraints.put(key, order);
	}

	public Map<String, String> getOrderByConstraints()
	{
		return orderByConstraints;
	}

	public void setIndex(String indexName, String columnName)
	{
		indexes.put(indexName, columnName);
	}

	public void setCheckColumnAttributes(String columnName, String idSplitter, int idPosition)
	{
		// Stores idSplitter and idPosition under those names in a JSONObject. The one-argument
		// form below stores an empty one, and both replace any earlier entry for the column.
		checkColumns.put(columnName, new JSONObject().put("idSplitter", idSplitter).put("idPosition", idPosition));
	}

	public void setCheckColumnAttributes(String columnName)
	{
		checkColumns.put(columnName, new JSONObject());
	}

	public void setConditionRequired(Boolean conditionRequired)
	{
		this.conditionRequired = conditionRequired;
	}

	public void setBackUpRequired(Boolean backUpRequired)
	{
		this.backUpRequired = backUpRequired;
	}

	public void setCommonSpaceClusterName(Boolean useCommonSpaceCluster)
	{
		this.useCommonSpaceCluster = useCommonSpaceCluster;
	}

	public void setMaxSelectLimit(int maxSelectLimit)
	{
		this.maxSelectLimit = maxSelectLimit;
	}

	public int getMaxSelectLimit()
	{
		return maxSelectLimit;
	}
}

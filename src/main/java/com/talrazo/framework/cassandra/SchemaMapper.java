/*
 * Keeps three independent stores: driver keyspace metadata set as a whole, a duplicate-free
 * ordered list of keyspace names, and table schemas keyed by "keyspace.table". Nothing links them,
 * so registering a table schema does not add its keyspace to the list.
 */
package com.talrazo.framework.cassandra;

import com.datastax.driver.core.KeyspaceMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The schema known to the framework: the cluster's keyspace metadata, the keyspaces of the schema
 * XML and their tables.
 */
public class SchemaMapper
{
	/**
	 * Null until setKeyspaceMetadata is called.
	 */
	private List<KeyspaceMetadata> keyspaceMetadata;

	private List<String> keyspaces = new ArrayList<String>();

	private Map<String, CassandraSchema> tableSchemas = new HashMap<String, CassandraSchema>();

	public List<KeyspaceMetadata> getKeyspaceMetadata()
	{
		return keyspaceMetadata;
	}

	public void setKeyspaceMetadata(List<KeyspaceMetadata> keyspaceMetadata)
	{
		this.keyspaceMetadata = keyspaceMetadata;
	}

	/**
	 * Registers a keyspace name once.
	 */
	public void setKeyspaces(String keyspace)
	{
		if (!keyspaces.contains(keyspace))
		{
			keyspaces.add(keyspace);
		}
	}

	public List<String> getKeyspaces()
	{
		return keyspaces;
	}

	public void setTableSchema(String keyspace, String table, CassandraSchema schema)
	{
		// A second schema for the same keyspace and table replaces the first.
		tableSchemas.put(keyspace + "." + table, schema);
	}

	public CassandraSchema getTableSchema(String keyspace, String table)
	{
		return tableSchemas.get(keyspace + "." + table);
	}
}

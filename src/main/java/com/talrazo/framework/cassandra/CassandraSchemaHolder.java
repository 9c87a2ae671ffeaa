/*
 * Static front over one JVM-wide SchemaMapper. Every caller that registers or looks up a table
 * schema shares it, and lookups go by keyspace and table name.
 */
package com.talrazo.framework.cassandra;

import java.util.List;

/**
 * Holds the schema that the schema XML registered.
 */
public class CassandraSchemaHolder
{
	/**
	 * Public and reassignable, so replacing it drops everything registered so far.
	 */
	public static SchemaMapper schemaHolder = new SchemaMapper();

	/**
	 * The registered schema of the table, or null when there is none.
	 */
	public static CassandraSchema getSchemaObject(String keyspace, String table)
	{
		return schemaHolder.getTableSchema(keyspace, table);
	}

	public static void setSchema(String keyspace, String table, CassandraSchema schema)
	{
		schemaHolder.setTableSchema(keyspace, table, schema);
	}

	public static List<String> getKeyspaces()
	{
		return schemaHolder.getKeyspaces();
	}
}

/*
 * Stores a query's column values in a per-instance HashMap keyed by column name.
 */
package com.talrazo.cassandra.query;

import java.util.HashMap;
import java.util.Map;

/**
 * The column values a query was built with, by column name, for hooks and multi-write processors.
 */
public class QueryAttributes
{
	/**
	 * Setting a column again replaces its value. get gives null both for an unset column and for
	 * one set to null.
	 */
	private Map<String, Object> attributes = new HashMap<String, Object>();

	public void set(String columnName, Object value)
	{
		attributes.put(columnName, value);
	}

	public Object get(String columnName)
	{
		return attributes.get(columnName);
	}
}

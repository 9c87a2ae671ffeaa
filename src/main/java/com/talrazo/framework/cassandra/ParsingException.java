/*
 * Checked exception that carries a message only and keeps no cause.
 */
package com.talrazo.framework.cassandra;

/**
 * Thrown when the schema or replication XML cannot be read into a schema.
 */
public class ParsingException extends Exception
{
	public ParsingException(String message)
	{
		super(message);
	}
}

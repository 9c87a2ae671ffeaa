/*
 * Checked exception that carries a message only and keeps no cause.
 */
package com.talrazo.framework.cassandra;

/**
 * Thrown when the framework cannot start with the configuration given.
 */
public class StartUpException extends Exception
{
	public StartUpException(String message)
	{
		super(message);
	}
}

/*
 * Gives the framework one shared java.util.logging logger and turns throwables into text for log
 * lines.
 */
package com.talrazo.cassandra.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
 * The logger every class of the framework writes to.
 */
public class LoggerUtil
{
	/**
	 * Logger.getLogger returns the same logger for the same name, so other code that asks for this
	 * name shares its level and handlers.
	 */
	public static Logger cassandraLogger = Logger.getLogger("com.talrazo.cassandra");

	/**
	 * Gives the whole stack trace of the throwable, causes included, as text.
	 */
	public static String getStackTrace(Throwable throwable)
	{
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}

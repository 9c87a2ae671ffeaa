/*
 * Runs cassandra's getlogginglevels command with no arguments through NodeToolCommand.run,
 * printing to the stream given at construction.
 */
package com.talrazo.operations.tools;

import java.io.PrintStream;

import org.apache.cassandra.tools.NodeProbe;

/**
 * Prints the node's runtime logging levels, as nodetool getlogginglevels.
 */
public class GetLoggingLevels extends NodeToolCommand
{
	public GetLoggingLevels(PrintStream out)
	{
		super(out);
	}

	public void execute(NodeProbe probe)
	{
		run(probe, org.apache.cassandra.tools.nodetool.GetLoggingLevels.class, org.apache.cassandra.tools.nodetool.GetLoggingLevels::execute);
	}
}

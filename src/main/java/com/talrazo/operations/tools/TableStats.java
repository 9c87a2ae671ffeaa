/*
 * Builds cassandra's tablestats command line from setArguments and runs it through
 * NodeToolCommand.run. Calling execute with no prior setArguments passes no arguments, so it
 * covers all tables.
 */
package com.talrazo.operations.tools;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cassandra.tools.NodeProbe;

/**
 * Prints table statistics, as nodetool tablestats. The tables are given as keyspace or
 * keyspace.table names; none means all, and ignore prints all but the given ones.
 */
public class TableStats extends NodeToolCommand
{
	private final List<String> args = new ArrayList<>();

	public TableStats(PrintStream out)
	{
		super(out);
	}

	public void setArguments(List<String> tables, boolean ignore, boolean humanReadable)
	{
		// Each call starts afresh. Example: tables ks.t with ignore and humanReadable give -i -H
		// ks.t.
		args.clear();
		if (ignore)
			args.add("-i");
		if (humanReadable)
			args.add("-H");
		if (tables != null)
			args.addAll(tables);
	}

	public void execute(NodeProbe probe)
	{
		run(probe, org.apache.cassandra.tools.nodetool.TableStats.class, org.apache.cassandra.tools.nodetool.TableStats::execute,
				args.toArray(new String[0]));
	}
}

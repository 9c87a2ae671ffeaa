/*
 * Runs cassandra's compactionstats command through NodeToolCommand.run, printing to the stream
 * given at construction.
 */
package com.talrazo.operations.tools;

import java.io.PrintStream;

import org.apache.cassandra.tools.NodeProbe;

/**
 * Prints the node's pending and running compactions, as nodetool compactionstats.
 */
public class CompactionStats extends NodeToolCommand
{
	public CompactionStats(PrintStream out)
	{
		super(out);
	}

	public void execute(NodeProbe probe, boolean humanReadable)
	{
		// -H asks the command for human-readable sizes. Otherwise no arguments are passed.
		run(probe, org.apache.cassandra.tools.nodetool.CompactionStats.class, org.apache.cassandra.tools.nodetool.CompactionStats::execute,
				humanReadable ? new String[] {"-H"} : new String[0]);
	}
}

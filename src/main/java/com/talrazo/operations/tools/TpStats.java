/*
 * Runs cassandra's tpstats command with no arguments through NodeToolCommand.run, printing to the
 * stream given at construction.
 */
package com.talrazo.operations.tools;

import java.io.PrintStream;

import org.apache.cassandra.tools.NodeProbe;

/**
 * Prints the node's thread pool statistics, as nodetool tpstats.
 */
public class TpStats extends NodeToolCommand
{
	public TpStats(PrintStream out)
	{
		super(out);
	}

	public void execute(NodeProbe probe)
	{
		run(probe, org.apache.cassandra.tools.nodetool.TpStats.class, org.apache.cassandra.tools.nodetool.TpStats::execute);
	}
}

/*
 * Runs cassandra's netstats command through NodeToolCommand.run. Passing humanReadable adds -H,
 * which asks for sizes in readable units.
 */
package com.talrazo.operations.tools;

import java.io.PrintStream;

import org.apache.cassandra.tools.NodeProbe;

/**
 * Prints the node's streaming and messaging statistics, as nodetool netstats.
 */
public class NetStats extends NodeToolCommand
{
	public NetStats(PrintStream out)
	{
		super(out);
	}

	public void execute(NodeProbe probe, boolean humanReadable)
	{
		run(probe, org.apache.cassandra.tools.nodetool.NetStats.class, org.apache.cassandra.tools.nodetool.NetStats::execute,
				humanReadable ? new String[] {"-H"} : new String[0]);
	}
}

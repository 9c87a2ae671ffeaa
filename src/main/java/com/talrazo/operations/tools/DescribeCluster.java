/*
 * Runs cassandra's describecluster command with no arguments through NodeToolCommand.run, printing
 * to the stream given at construction.
 */
package com.talrazo.operations.tools;

import java.io.PrintStream;

import org.apache.cassandra.tools.NodeProbe;

/**
 * Prints the cluster's name, snitch, partitioner and schema versions, as nodetool describecluster.
 */
public class DescribeCluster extends NodeToolCommand
{
	public DescribeCluster(PrintStream out)
	{
		super(out);
	}

	public void execute(NodeProbe probe)
	{
		run(probe, org.apache.cassandra.tools.nodetool.DescribeCluster.class, org.apache.cassandra.tools.nodetool.DescribeCluster::execute);
	}
}

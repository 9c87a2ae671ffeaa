/*
 * Prints status through cassandra's status command, built from the optional keyspace and the
 * resolve-IP setting. It separately builds a seed line straight from the probe's node lists. The
 * setters must be called before execute to take effect.
 */
package com.talrazo.operations.tools;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cassandra.tools.NodeProbe;

/**
 * Prints the cluster status table, as nodetool status, and the seed property line listing the
 * nodes that are up and normal.
 */
public class Status extends NodeToolCommand
{
	private String keyspace;
	private boolean resolveIp;

	public Status(PrintStream out)
	{
		super(out);
	}

	public void setKeyspace(String keyspace)
	{
		this.keyspace = keyspace;
	}

	public void setResolveIp(boolean resolveIp)
	{
		this.resolveIp = resolveIp;
	}

	public void execute(NodeProbe probe)
	{
		List<String> args = new ArrayList<>();
		// Example: resolveIp true and keyspace ks give the arguments -r ks.
		if (resolveIp)
			args.add("-r");
		if (keyspace != null)
			args.add(keyspace);
		run(probe, org.apache.cassandra.tools.nodetool.Status.class, org.apache.cassandra.tools.nodetool.Status::execute,
				args.toArray(new String[0]));
	}

	/**
	 * Prints the live nodes that are not joining, leaving or moving as
	 * cassandra.seednodes=a,b for cluster 1 or null, and cassandra.seednodes.N=a,b otherwise.
	 */
	public void generateseedCsv(NodeProbe probe, Integer cluster)
	{
		// Example: live nodes a, b and c with c joining, for cluster 2, print
		// cassandra.seednodes.2=a,b. The order of the live nodes is kept.
		List<String> seeds = new ArrayList<>(probe.getLiveNodes());
		seeds.removeAll(probe.getJoiningNodes());
		seeds.removeAll(probe.getLeavingNodes());
		seeds.removeAll(probe.getMovingNodes());
		String key = (cluster == null || cluster.intValue() == 1) ? "cassandra.seednodes" : "cassandra.seednodes." + cluster;
		out.println(key + "=" + String.join(",", seeds));
	}
}

/*
 * Wraps Cassandra's NodeProbe JMX client to run nodetool-style reads and settings changes and
 * print the results to a replaceable PrintStream, which is System.out until setPrintStream is
 * called. The constructor fixes the host, port and credentials. A target mode, chosen with
 * includeAllNodesForExecution, includeOnlyCurrentNodeForExecution, setDatacenters or setHosts,
 * decides which nodes the per-node operations visit, and it stays in force until another of those
 * calls replaces it. Per-node methods get their targets from getNodesToExecute and open one probe
 * per node in try-with-resources; most of them print a failing node's root cause and go on to the
 * next node. Cluster-wide views such as status, table stats, gossip and cluster load talk only to
 * the configured host. The static getTableSize opens its own raw JMX connection to read per-table
 * disk-space counters.
 */
package com.talrazo.operations;

import com.codahale.metrics.JmxReporter;
import com.google.common.base.Throwables;
import com.talrazo.cassandra.util.LoggerUtil;
import com.talrazo.cassandra.util.Utility;
import com.talrazo.operations.tools.CompactionStats;
import com.talrazo.operations.tools.CustomTableStats;
import com.talrazo.operations.tools.DescribeCluster;
import com.talrazo.operations.tools.GetLoggingLevels;
import com.talrazo.operations.tools.NetStats;
import com.talrazo.operations.tools.SetLoggingLevel;
import com.talrazo.operations.tools.Status;
import com.talrazo.operations.tools.TableStats;
import com.talrazo.operations.tools.TpStats;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.cassandra.db.compaction.CompactionManagerMBean;
import org.apache.cassandra.db.compaction.OperationType;
import org.apache.cassandra.locator.EndpointSnitchInfoMBean;
import org.apache.cassandra.streaming.StreamState;
import org.apache.cassandra.tools.NodeProbe;

public class NodeTool
{
	/**
	 * An empty username makes getNodeProbe connect without credentials. The port stays at 7199,
	 * the usual Cassandra JMX port, unless a constructor sets it.
	 */
	private String host="",port="7199",username="",password="";
	/**
	 * getNodesToExecute reads this mode. Each public mode setter also overwrites the datacenter
	 * and host lists, so settings left over from an earlier mode are not carried into the new one.
	 */
	private enum EXECUTION_OPTIONS{CURRENT_NODE,ALL_NODES,LIST_OF_NODES,LIST_OF_DCS};
	private PrintStream printstream = System.out;
	/**
	 * This list is read only in LIST_OF_NODES mode, where it is returned as the target list
	 * itself. A null set here therefore reaches callers as a null list.
	 */
	private List<NodeToolInfo> hostList ;
	private List<String> datacenters;
	/**
	 * Read only in LIST_OF_DCS mode. When true, the datacenters in the list are excluded rather
	 * than selected.
	 */
	private boolean ignoreMode =false;
	private EXECUTION_OPTIONS executeOn = EXECUTION_OPTIONS.CURRENT_NODE;
	/**
	 * Both the host and the port are passed as strings. A port that is not numeric makes
	 * Integer.parseInt throw NumberFormatException, which is not caught here. A failed
	 * connection's IOException is turned into an unchecked RuntimeException whose message names
	 * the endpoint and the innermost cause, so callers need no checked-exception handling.
	 */
	static NodeProbe getNodeProbe(String host,String port,String username,String password)
	{
		NodeProbe nodeClient = null;
		try
		{
			if (username.isEmpty())
			{
				nodeClient = new NodeProbe(host, Integer.parseInt(port));
			}
			else
			{
				nodeClient = new NodeProbe(host, Integer.parseInt(port), username, password);
			}
			return nodeClient;
		}
		catch (IOException ioe)
		{
			Throwable rootCause = Throwables.getRootCause(ioe);
			throw new RuntimeException(String.format("nodetool: Failed to connect to '%s:%s' - %s: '%s'.", host, port, rootCause.getClass().getSimpleName(), rootCause.getMessage()));
		}
	}
	 
	private static void printHeader(NodeProbe probe,PrintStream printstream)
	{
		String nodeHeader = String.format("%n%s (%s - %s)%n", probe.getEndpoint(), probe.getDataCenter(), probe.getRack());
		printstream.printf(nodeHeader);
		// The header string starts and ends with a line separator, which the underline leaves out.
		for (int i = 0; i < nodeHeader.trim().length(); i++)
		{
			printstream.print('=');
		}
		printstream.println();
	}
	
	public NodeTool(String host)
	{
		this.host = host;
	}

	public NodeTool(String host, String port)
	{
		this.host = host;
		this.port = port;
	}

	public NodeTool(String host, String port, String username, String password)
	{
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}
	
	public List<String> getLiveNodes() throws IOException
	{
		return getLiveNodes(null,false);
	}
	
	public List<String> getLiveNodes(List<String> datacenters) throws IOException
	{
		return getLiveNodes(datacenters,false);
	}
	
	/**
	 * Asks the configured host for the live nodes it knows of. When a datacenter list is given,
	 * each node's datacenter is looked up through the endpoint snitch proxy and the list is
	 * filtered. A null or empty list returns every live node unfiltered, and ignoreMode is then
	 * not used.
	 */
	public List<String> getLiveNodes(List<String> datacenters,boolean ignoreMode) throws IOException
	{
		List<String> resultSet = new ArrayList<>();
		boolean dcSpecific = false;
		if(datacenters != null && !datacenters.isEmpty())
		{
			dcSpecific = true;
		}
		try(NodeProbe nodeProbe = getNodeProbe())
		{
			List<String> liveNodes = nodeProbe.getLiveNodes();
			if(dcSpecific)
			{
				EndpointSnitchInfoMBean mbean = nodeProbe.getEndpointSnitchInfoProxy();
				for (String node : liveNodes)
				{
					// Example: with datacenters [dc1], a node in dc1 makes contains() true. It is
					// kept when ignoreMode is false and dropped when it is true; a node in dc2 is
					// the reverse.
					String dc = mbean.getDatacenter(node);
					// in ignore mode, keep only nodes outside the given datacenters
					if(datacenters.contains(dc) != ignoreMode)
						resultSet.add(node);
				}
			}
			else
			{
				resultSet = liveNodes;
			}
		}
		
		return resultSet;
	}
	
	
	/**
	 * These overloads fill in whichever of host, port, username and password the caller leaves out
	 * from this instance's fields, then go through the static factory.
	 */
	private NodeProbe getNodeProbe()
	{
		return getNodeProbe(host,port,username,password);
	}
	
	private NodeProbe getNodeProbe(String host)
	{
		return getNodeProbe(host, this.port);
	}
	
	private NodeProbe getNodeProbe(String host,String port)
	{
		return getNodeProbe(host, port, this.username, this.password);
	}
	
	/**
	 * Turns the current mode into the list of connection targets. Only CURRENT_NODE and the two
	 * live-node modes always build a new non-null list. LIST_OF_NODES hands back the stored
	 * hostList reference, which can be null, and this is why most callers check for null.
	 */
	private List<NodeToolInfo> getNodesToExecute() throws IOException
	{
		List<NodeToolInfo> nodesToExecute = new ArrayList<>();
		List<String> listOfnodes = new ArrayList<>();
		switch(executeOn)
		{
			case CURRENT_NODE:
				nodesToExecute.add(new NodeToolInfo(this.host, this.port, this.username, this.password));
				break;
			case ALL_NODES:
				// A separate NodeTool with the same settings asks this host for the live nodes.
				// Every node it finds is then reached on this instance's port with this instance's
				// credentials.
				listOfnodes = new NodeTool(this.host, this.port, this.username, this.password).getLiveNodes();
				for(String temp :listOfnodes)
				nodesToExecute.add(new NodeToolInfo(temp, this.port, this.username, this.password));
				break;
			case LIST_OF_DCS:
				listOfnodes = new NodeTool(this.host, this.port , this.username, this.password).getLiveNodes(datacenters,ignoreMode);
				for(String temp :listOfnodes)
				nodesToExecute.add(new NodeToolInfo(temp, this.port, this.username, this.password));
				break;
			case LIST_OF_NODES:
				nodesToExecute = hostList;
				break;
		}
		return nodesToExecute;
	}
	
	
	/**
	 * Sets a mode and returns this instance, so calls can be chained, e.g.
	 * includeAllNodesForExecution().printUptime().
	 */
	public NodeTool includeAllNodesForExecution()
	{
		executeOn = EXECUTION_OPTIONS.ALL_NODES;
		datacenters = null;
		hostList = null;
		ignoreMode = false;
		return this;
	}
	
	public NodeTool includeOnlyCurrentNodeForExecution()
	{
		executeOn = EXECUTION_OPTIONS.CURRENT_NODE;
		datacenters = null;
		hostList = null;
		ignoreMode = false;
		return this;
	}
	
	private void printClusterDescription() throws IOException
	{
		try(NodeProbe nodeProbe = getNodeProbe())
		{
			new DescribeCluster(printstream).execute(nodeProbe);
		}
	}
	
	/**
	 * Prints the cluster description and release version, a separator, any unreachable, joining or
	 * leaving nodes, and then the ring status. The helpers called here each open their own
	 * connection to the same host, so several JMX connections are made while the outer probe is
	 * still open.
	 */
	public void printClusterStatus() throws IOException 
	{
		try(NodeProbe nodeProbe = getNodeProbe())
		{
			printClusterDescription();
			printReleaseVersion();
			printstream.println("---------------------------------------------------------------");
			boolean printSep = false;
			// The trailing separator is printed only when at least one of the three node lists was
			// non-empty, so a healthy cluster shows a single separator line.
			if(nodeProbe.getUnreachableNodes().size()>0)
			{
				printstream.println("<b>UnReachable Nodes"+nodeProbe.getUnreachableNodes()+"</b>");
				printSep = true;
			}
			if(nodeProbe.getJoiningNodes().size()>0)
			{
				printstream.println("Joining Nodes"+nodeProbe.getJoiningNodes());
				printSep = true;
			}
			if(nodeProbe.getLeavingNodes().size()>0)
			{
				printstream.println("Leaving Nodes"+nodeProbe.getLeavingNodes());
				printSep = true;
			}
			if(printSep)
				printstream.println("---------------------------------------------------------------");
			printClusterStatus(null,false);
			printstream.print("<br/>");
			// Only the failure flag of the probe opened in this method is checked. When it is set,
			// a RuntimeException is thrown after all the output above has already been printed.
			if(nodeProbe.isFailed())
			{
				throw new RuntimeException("nodetool failed, check server logs");
			}
		}
	}
	private void printClusterStatus(String keyspace,boolean resolveIp) throws IOException 
	{
		try(NodeProbe nodeProbe = getNodeProbe())
		{
			Status status = new Status(printstream);
			status.setKeyspace(keyspace);
			status.setResolveIp(resolveIp);
			status.execute(nodeProbe);
		}
	}

	/**
	 * Any failure, including a failure to connect, is caught here and written to the output stream
	 * as a message and stack trace instead of being thrown.
	 */
	public void printSeedCSV(Integer cluster)
	{
		try
		{
			try(NodeProbe nodeProbe = getNodeProbe())
			{
				Status status = new Status(printstream);
				status.setKeyspace(null);
				status.setResolveIp(false);
				status.generateseedCsv(nodeProbe,cluster);
			}
		}
		catch(Exception e){
			printstream.print("Exception occured in constructing the available nodes CSV");
			e.printStackTrace(printstream);
		}
	}
	
	
	public void printColumnFamilyStats()
	{
		printColumnFamilyStats(false);
	}
	public void printColumnFamilyStats(boolean humanReadable)
	{
		printColumnFamilyStats(null,false,humanReadable);
	}
	public void printColumnFamilyStats(List<String> ksCfPair)
	{
		printColumnFamilyStats(ksCfPair, false,false);
	}
	public void printColumnFamilyStats(List<String> ksCfPair,boolean ignore)
	{
		printColumnFamilyStats(ksCfPair, ignore, false);
	}
	/**
	 * Always talks to the configured host alone, whatever the target mode. A null keyspace/table
	 * list becomes an empty list before it reaches TableStats.
	 */
	public void printColumnFamilyStats(List<String> ksCfPair, boolean ignore, boolean humanReadable)
	{
		try
		{
			try(NodeProbe nodeProbe = getNodeProbe())
			{
				TableStats tablestats = new TableStats(printstream);
				ksCfPair = (ksCfPair != null) ? ksCfPair : new ArrayList<>();
				tablestats.setArguments(ksCfPair, ignore, humanReadable);
				tablestats.execute(nodeProbe);
			}
		}
		catch(Exception e){e.printStackTrace(printstream);}
	}
	
	public void printCustomTableStats(List<String> ksCfPair,String param,boolean ignore,boolean humanReadable)
	{
		try
		{
			try(NodeProbe nodeProbe = getNodeProbe())
			{
				CustomTableStats customTblStat = new CustomTableStats(printstream);
				ksCfPair = (ksCfPair != null) ? ksCfPair : new ArrayList<>();
				customTblStat.setArguments(ksCfPair,param,ignore, humanReadable);
				customTblStat.execute(nodeProbe);
			}
			
		}
		catch(Exception e){e.printStackTrace(printstream);}
	}
	
	public void printCompactionStats() throws IOException
	{
		printCompactionStats(false);
	}
	/**
	 * Per-node pattern shared by the methods below: resolve the targets, then open, use and close
	 * one probe per node. A node that fails only prints its root cause, so the remaining nodes are
	 * still visited.
	 */
	public void printCompactionStats(boolean humanReadable) throws IOException
	{
		List<NodeToolInfo> nodes = getNodesToExecute();
		// nodes is null only in LIST_OF_NODES mode when setHosts was given null.
		if(nodes != null)
		{
			for(NodeToolInfo tempHost : nodes)
			{
				try
				{
					try(NodeProbe nodeProbe = tempHost.getNodeProbe())
					{
						new CompactionStats(printstream).execute(nodeProbe, humanReadable);
					}
				}
				catch(Exception e)
				{
					Throwable rootCause = Throwables.getRootCause(e);
					printstream.println("Error occured : "+rootCause);
				}
			}
		}
		else
			printstream.println("Host Name should not be null !!");
	}
	
	public void printCompactionThroughput() throws IOException
	{
		List<NodeToolInfo> nodes = getNodesToExecute();
		if(nodes != null)
		{
			for(NodeToolInfo tempHost : nodes)
			{
				try
				{
					try(NodeProbe tempProbe = tempHost.getNodeProbe())
					{
						printHeader(tempProbe,printstream);
						// Printed without a line break, so when several nodes are visited, each
						// next node's header supplies the separating newline.
						printstream.print("Compaction throughput : "+tempProbe.getCompactionThroughput()+" Mb/Sec");
					}
				}
				catch(Exception e)
				{
					Throwable rootCause = Throwables.getRootCause(e);
					printstream.println("Error occured : "+rootCause);
				}
			}
		}
		else
			printstream.println("Host Name should not be null !!");
	}
	
	/**
	 * Uses only the configured host, and any failure is written as a stack trace to the output
	 * stream.
	 */
	public void printGossipInfo() throws IOException
	{
		try
		{
			try(NodeProbe tempProbe = getNodeProbe())
			{
				printHeader(tempProbe,printstream);
				printstream.print(tempProbe.getGossipInfo());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(printstream);
		}
		
	}
		
	public void printLoggingLevels() throws IOException
	{
		List<NodeToolInfo> nodes = getNodesToExecute();
		if(nodes != null)
		{
			for(NodeToolInfo tempHost : nodes)
			{
				try
				{
					try(NodeProbe tempProbe = tempHost.getNodeProbe())
					{
						new GetLoggingLevels(printstream).execute(tempProbe);
					}
				}
				catch(Exception e)
				{
					Throwable rootCause = Throwables.getRootCause(e);
					printstream.println("Error occured : "+rootCause);
				}
			}
		}
		else
			printstream.println("Host Name should not be null !!");
	}
	
	public void printNetworkStats() throws IOException
	{
		printNetworkStats(false);
	}
	public void printNetworkStats(boolean humanReadable) throws IOException
	{
		List<NodeToolInfo> nodes = getNodesToExecute();
		if(nodes != null)
		{
			for(NodeToolInfo tempHost : nodes)
			{
				try
				{
					try(NodeProbe tempProbe = tempHost.getNodeProbe())
					{
						new NetStats(printstream).execute(tempProbe,humanReadable);
					}
				}
				catch(Exception e)
				{
					Throwable rootCause = Throwables.getRootCause(e);
					printstream.println("Error occured : "+rootCause);
				}
			}
		}
		else
			printstream.println("Host Name should not be null !!");
	}
	
	
	
	
	private void printReleaseVersion() throws IOException
	{
		try(NodeProbe nodeProbe = getNodeProbe())
		{
			printstream.println("ReleaseVersion: " + nodeProbe.getReleaseVersion());
		}
		 
	}
	
	/**
	 * For each target node, looks for a repair in two places: first the stream sessions, then the
	 * running compactions. The first check's result does not stop the second, so one node can
	 * print two repair messages. There is no null check on the list here, and connection failures
	 * are not caught, so one unreachable node ends the loop for the rest.
	 */
	public void printRepairRunningStatus() throws IOException
	{
		List<NodeToolInfo> nodes = getNodesToExecute();
		for(NodeToolInfo nodeIP: nodes)
		{
			boolean repairRunning=false;
			try(NodeProbe np = nodeIP.getNodeProbe())
			{
				printHeader(np,printstream);
				Set<StreamState> statuses = np.getStreamStatus();
				
				if ( !statuses.isEmpty() ) {
	                for(StreamState ss: statuses ) {
	                	// The match is case-insensitive on the stream description, and only the
	                	// first matching session is reported.
	                	if(ss.description.toLowerCase().contains("repair")) {
	                		printstream.println("Repair Streaming on node="+nodeIP.host + " , planId="+ss.planId);
	                		repairRunning=true;
	                		break;
	                	}      
	                }
	            }
				
				
                CompactionManagerMBean cm = np.getCompactionManagerProxy();

                // a running VALIDATION compaction indicates an ongoing repair
                for(Map<String, String> c: cm.getCompactions() ) {
                    if (c.get("taskType").equals(OperationType.VALIDATION.toString())) {
                        printstream.println("Repair seems to be RUNNING. (VALIDATION Compaction on node="+nodeIP.host+" found.)");
                        repairRunning=true;
                        break;
                    }
                }
                
			}
			// The message is printed per node after both checks.
			if(!repairRunning)
				printstream.println("No REPAIR running.");
		}
	}

	public void printThreadPoolStats() throws IOException
	{
		List<NodeToolInfo> nodes = getNodesToExecute();
		if(nodes != null)
		{
			for(NodeToolInfo tempHost : nodes)
			{
				try
				{
					try(NodeProbe tempProbe = tempHost.getNodeProbe())
					{
						new TpStats(printstream).execute(tempProbe);
					}
				}
				catch(Exception e)
				{
					Throwable rootCause = Throwables.getRootCause(e);
					printstream.println("Error occured : "+rootCause);
				}
			}	
			
		}
	}
	
	/**
	 * Switches to datacenter filtering. The live nodes are fetched again from the configured host
	 * each time a per-node method runs, so nodes that come or go between calls are picked up.
	 */
	public NodeTool setDatacenters(List<String> dataCenters,boolean ignoreMode)
	{
		executeOn = EXECUTION_OPTIONS.LIST_OF_DCS;
		datacenters = dataCenters;
		hostList = null;
		this.ignoreMode = ignoreMode;
		return this;
	}
	
	/**
	 * The given list is used as is, with each entry carrying its own host, port and credentials,
	 * and it is not copied.
	 */
	public NodeTool setHosts(List<NodeToolInfo> list)
	{
		executeOn = EXECUTION_OPTIONS.LIST_OF_NODES;
		datacenters = null;
		hostList = list;
		return this;
	}
	
	/**
	 * Applies the same logger level to every target node. One node failing does not undo a change
	 * already made on earlier nodes.
	 */
	public void setLoggingLevels(String classQualifier,String level) throws IOException
	{
		List<NodeToolInfo> nodes = getNodesToExecute();
		if(nodes != null)
		{
			for(NodeToolInfo tempHost : nodes)
			{
				try
				{
					try(NodeProbe tempProbe = tempHost.getNodeProbe())
					{
						new SetLoggingLevel(printstream).execute(tempProbe,classQualifier,level);
					}
				}
				catch(Exception e)
				{
					Throwable rootCause = Throwables.getRootCause(e);
					printstream.println("Error occured : "+rootCause);
				}
			}
		}
		else
			printstream.println("Host Name should not be null !!");

	}
	
	/**
	 * The confirmation is printed only after the set call returns for that node. A node that fails
	 * prints its exception instead, and the nodes after it are still processed.
	 */
	public void setCompactionThroughput(int compactionThroughput) throws IOException
	{
		List<NodeToolInfo> nodes = getNodesToExecute();
		if(nodes != null)
		{
			for(NodeToolInfo tempHost : nodes)
			{
				try
				{
					try(NodeProbe tempProbe = tempHost.getNodeProbe())
					{
						tempProbe.setCompactionThroughput(compactionThroughput);
						printstream.print("The compaction throughput has been set to : "+compactionThroughput + "Mb \n\n");
					}
				}
				catch(Exception e)
				{
					Throwable rootCause = Throwables.getRootCause(e);
					printstream.println("Exception occured : "+rootCause);
				}
			}
		}
	}
	
	
	public void printUptime() throws IOException
	{
		List<NodeToolInfo> nodes = getNodesToExecute();
		if(nodes != null)
		{
			for(NodeToolInfo tempHost : nodes)
			{
				try
				{
					try(NodeProbe tempProbe = tempHost.getNodeProbe())
					{
						// The probe's uptime is divided by 1000 and shown as days, hours, minutes
						// and seconds. Example: 90061000 gives 90061, which prints as 01d 01h 01m
						// 01s.
						Long time = tempProbe.getUptime()/1000;
						printstream.print("The Uptime for: " +tempHost+" is -->"+String.format("%02dd %02dh %02dm %02ds",(time/86400),(time%86400)/3600,(time%3600)/60,(time%60))+"\n\n");
					}
				}
				catch(Exception e)
				{
					Throwable rootCause = Throwables.getRootCause(e);
					printstream.println("Exception occured : "+rootCause);
				}
			}
		}
	}
	

	public void printStreamThroughput() throws IOException
	{
		List<NodeToolInfo> nodes = getNodesToExecute();
		if(nodes != null)
		{
			for(NodeToolInfo tempHost : nodes)
			{
				try
				{
					try(NodeProbe tempProbe = tempHost.getNodeProbe())
					{
						printstream.print("The Stream Throughput for --> " +tempHost+" is  "+ tempProbe.getStreamThroughput()+"Mb/s \n\n");
					}
				}
				catch(Exception e)
				{
					Throwable rootCause = Throwables.getRootCause(e);
					printstream.println("Exception occured : "+rootCause);
				}
			}
		}
	}
	
	/**
	 * Every target node is asked the same question for the same keyspace, table and key, so with
	 * several targets the same replica list may be printed once per node.
	 */
	public void printEndPoints(String keyspace,String cf,String key) throws IOException
	{
		List<NodeToolInfo> nodes = getNodesToExecute();
		if(nodes != null)
		{
			for(NodeToolInfo tempHost : nodes)
			{
				try
				{
					try(NodeProbe tempProbe = tempHost.getNodeProbe())
					{
						printstream.print("The End Points are : "+tempProbe.getEndpoints(keyspace, cf, key));
					}
				}
				catch(Exception e)
				{
					Throwable rootCause = Throwables.getRootCause(e);
					printstream.println("Exception occured : "+rootCause);
				}
			}
		}
	}
	
	/**
	 * The start message is printed once, before any node is contacted, and does not mean any node
	 * accepted the cleanup.
	 */
	public void runCleanUp(String keyspace,String cf) throws IOException
	{
		List<NodeToolInfo> nodes = getNodesToExecute();
		if(nodes != null)
		{
			printstream.println("Compaction initiated...Kindly check in stats tab");
			for(NodeToolInfo tempHost : nodes)
			{
				try
				{
					try(NodeProbe tempProbe = tempHost.getNodeProbe())
					{
						// An empty table name passes an empty table array, so cleanup covers the
						// whole keyspace. A null name throws inside the try and is printed as that
						// node's exception.
						if(!cf.isEmpty())
							tempProbe.forceKeyspaceCleanup(0, keyspace, new String[] {cf});
						else
							tempProbe.forceKeyspaceCleanup(0, keyspace, new String[0]);
					}
				}
				catch(Exception e)
				{
					Throwable rootCause = Throwables.getRootCause(e);
					printstream.println("Exception occured : "+rootCause);
				}
			}
		}
	}

	public void setStreamThroughput(int streamThroughput) throws IOException
	{
		List<NodeToolInfo> nodes = getNodesToExecute();
		if(nodes != null)
		{
			for(NodeToolInfo tempHost : nodes)
			{
				try
				{
					try(NodeProbe tempProbe = tempHost.getNodeProbe())
					{
						tempProbe.setStreamThroughput(streamThroughput);
						printstream.print("The stream throughput has been set to : "+streamThroughput+ "Mb \n\n");
					}
				}
				catch(Exception e)
				{
					Throwable rootCause = Throwables.getRootCause(e);
					printstream.println("Exception occured : "+rootCause);
				}
			}
		}
	}
	
	public void printUnReachableNode() throws IOException
	{
		List<NodeToolInfo> nodes = getNodesToExecute();
		if(nodes != null)
		{
			for(NodeToolInfo tempHost: nodes)
			{
				try
				{
					try(NodeProbe tempProbe = tempHost.getNodeProbe())
					{
						List<String> unReachableNodes = tempProbe.getUnreachableNodes();
						if(!unReachableNodes.isEmpty())
							printstream.print(unReachableNodes + "\n\n");
					}
				}
				catch(Exception e)
				{
					Throwable rootCause = Throwables.getRootCause(e);
					printstream.println("Exception occured : "+rootCause);
				}
			}
		}
	}
	
	/**
	 * Connects to the given host using this instance's port and credentials, not to the configured
	 * host.
	 */
	public String getClusterName(String host) throws Exception{
		try(NodeProbe tempProbe = getNodeProbe(host))
		{
			return tempProbe.getClusterName();
		}
	} 
	
	public void printClusterLoad()
	{
		printClusterLoad(false);
	}
	
	/**
	 * Prints each map entry as its key followed by its value right-aligned in an 80-character
	 * field. The entries come out in HashMap order, which is not sorted. A null map from
	 * getClusterLoad is reported as a processing problem.
	 */
	public void printClusterLoad(boolean aggregate)
	{
		try
		{
			Map<String, Double> loadMap = getClusterLoad(aggregate);
			StringBuilder result = new StringBuilder();
			if(loadMap != null)
			{
				for (Entry<String, Double> entry : loadMap.entrySet())
				{
					result.append(String.format("%n%s%80s%n", entry.getKey(), entry.getValue()));
				}
				printstream.print(result.toString());
			}
			else
			{
				printstream.print("Problem processing the request");
			}
		}
		catch(Exception e)
		{
			LoggerUtil.cassandraLogger.log(Level.SEVERE,"The exception is ",e);
			printstream.print("Exception is "+LoggerUtil.getStackTrace(e));
		}
	}
	
	/**
	 * Reads the load map once from the configured host, converting each node's load string with
	 * Utility.getNodeLoadSizeInMegaBytes and adding it to a running total. With aggregate set, it
	 * returns only the TOTAL_DATA_SIZE and NUMBER_OF_NODES entries; otherwise it returns one entry
	 * per node. Any exception is logged and makes the method return null.
	 */
	public Map<String, Double> getClusterLoad(boolean aggregate)
	{
		Map<String, Double> result = new HashMap<>();
		double totalDU = 0.0;
		int numberOfNodes=1;
		try
		{
			try(NodeProbe tempProbe = getNodeProbe(this.host))
			{
				Map<String, Double> nodeLoad = new HashMap<>();
				Map<String,String> loadMap =  tempProbe.getLoadMap();
				// The initial value of 1 is always replaced here, so an empty load map gives zero
				// nodes and a total of 0.0.
				numberOfNodes = loadMap.size();
				for(Entry<String,String> entry : loadMap.entrySet())
				{
					double sizeInBytes = Utility.getNodeLoadSizeInMegaBytes(entry.getValue());
					nodeLoad.put(entry.getKey(), sizeInBytes);
					totalDU+=sizeInBytes;
				}
				if(aggregate)
				{
					result.put("TOTAL_DATA_SIZE", totalDU);
					result.put("NUMBER_OF_NODES", (double)numberOfNodes);
					return result;
				}
				return nodeLoad;
			}
		}
		catch(Exception e)
		{
			LoggerUtil.cassandraLogger.log(Level.SEVERE,"The exception is ",e);
			return null;
		}
	}
	
	public void printTableLoadInCluster(List<String> keyspaceDotTableName)
	{
		printTableLoadInCluster(keyspaceDotTableName, false);
	}
	
	public void printTableLoadInCluster(List<String> keyspaceDotTableName,boolean aggregate)
	{
		try
		{
			Map<String,Double> tableLoadMap = getTableLoadInCluster(keyspaceDotTableName,aggregate);
			StringBuilder result = new StringBuilder();
			if(tableLoadMap != null)
			{
				for(Entry<String,Double> entry : tableLoadMap.entrySet())
				{
					result.append(String.format("%n%s%80s%n", entry.getKey(), entry.getValue()));
				}
				printstream.print(result.toString());
			}
			else
			{
				printstream.print("Problem processing the request");
			}
			
		}
		catch(Exception e)
		{
			LoggerUtil.cassandraLogger.log(Level.SEVERE,"The exception is ",e);
			printstream.print("Exception is "+LoggerUtil.getStackTrace(e));
		}
	}
	
	/**
	 * Sums the given tables' data size on each target node, using a single CustomTableStats
	 * instance for every node. Without aggregate, the result maps each answering node's endpoint
	 * to its size. If getNodesToExecute returns null, nodes.size() throws, and the outer catch
	 * turns that into a null result.
	 */
	public  Map<String,Double> getTableLoadInCluster(List<String> keyspaceDotTableName, boolean aggregate)
	{
		try
		{
			List<NodeToolInfo> nodes = getNodesToExecute();
			CustomTableStats customTableStat = new CustomTableStats();
			customTableStat.setArguments(keyspaceDotTableName,false);
			Map<String,Double> aggregatedResult = new HashMap<>();
			Map<String,Double> nodeDu = new HashMap<>();
			double totalDiskUsage = 0.0;
			int nodeCnt = nodes.size();
			for(NodeToolInfo tempHost : nodes)
			{
				double du=0.0;
				try
				{
					try(NodeProbe tempProbe = tempHost.getNodeProbe())
					{
						du =Utility.convertTablesLoadSizeInMbFromBytes(customTableStat.getAggregatedTablesDataSize(tempProbe));
						totalDiskUsage +=du;
						nodeDu.put(tempProbe.getEndpoint(), du);
					}
				}
				catch(Exception e)
				{
					LoggerUtil.cassandraLogger.log(Level.SEVERE,"The exception is",e);
					// Nodes that fail are left out of both the map and the count. Example: three
					// targets with one unreachable give NUMBER_OF_NODES 2.0, and the total covers
					// only the two nodes that answered.
					nodeCnt--;
				}
			}
			if(!aggregate) return nodeDu;
				aggregatedResult.put("TABLE_SIZE_IN_CLUSTER", totalDiskUsage);
				aggregatedResult.put("NUMBER_OF_NODES", (double)nodeCnt);
			return aggregatedResult;
		}
		catch(Exception e)
		{
			LoggerUtil.cassandraLogger.log(Level.SEVERE,"The exception thrown is ",e);
			return null;
		}
		
	}
	
	
	/**
	 * Applies the flag to each target node and prints the resulting state for that node. A failing
	 * node prints its exception and does not stop the loop.
	 */
	public void setIncrementalBackups(Boolean enable) throws IOException
	{
		List<NodeToolInfo> nodes = getNodesToExecute();
		if(nodes != null)
		{
			for(NodeToolInfo tempHost : nodes)
			{
				try
				{
					try(NodeProbe tempProbe = tempHost.getNodeProbe())
					{
						tempProbe.setIncrementalBackupsEnabled(enable);
						if(enable)
							printstream.println("Incremental backups Has been ENABLED for : " +tempHost);
						else
							printstream.println("Incremental backups Has been DISABLED for : " +tempHost);
					}
				}
				catch(Exception e)
				{
					Throwable rootCause = Throwables.getRootCause(e);
					printstream.println("Exception occured : "+rootCause);
				}
			}
		}
	}
	
	/**
	 * Reports each node under the endpoint returned by its probe, not under the target entry.
	 */
	public void checkIncrementalBackupsForNodes()throws IOException
	{
		List<NodeToolInfo> nodes = getNodesToExecute();
		if(nodes != null)
		{
			for(NodeToolInfo tempHost : nodes)
			{
				try
				{
					try(NodeProbe tempProbe = tempHost.getNodeProbe())
					{
						if (tempProbe.isIncrementalBackupsEnabled())
							printstream.println("Incremental backups is ENABLED for : " + tempProbe.getEndpoint());
						else
							printstream.println("Incremental backups is DISABLED for : " + tempProbe.getEndpoint());
					}
				}
				catch(Exception e)
				{
					Throwable rootCause = Throwables.getRootCause(e);
					printstream.println("Exception occured : "+rootCause);
				}
			}
		}
		
	}
	
	
	/**
	 * Every later method writes to the new stream. The previous stream is not closed.
	 */
	public void setPrintStream(PrintStream printstream)
	{
		this.printstream = printstream;
	}
	
	
	/**
	 * Ignores the target mode. The host argument is a comma-separated list, and whitespace around
	 * the commas is dropped, so "a, b ,c" gives a, b and c. Each node is reached on this
	 * instance's port with this instance's credentials.
	 */
	public void runCompactionWithCheck(String host,String keyspace,String cf,String override) throws IOException
	{
		List<String> nodes = Arrays.asList(host.split("\\s*,\\s*"));
		if(nodes != null)
		{
			for(String tempHost : nodes)
			{
				try
				{
					try(NodeProbe tempProbe = getNodeProbe(tempHost))
					{
						// A node with pending compaction tasks is skipped: the thrown exception is
						// caught just below and printed. Other nodes are still compacted.
						if ((int) tempProbe.getCompactionMetric("PendingTasks") > 0)
						{
							throw new Exception("Already Compaction is running on Node:" +tempHost);
						}
						tempProbe.forceKeyspaceCompaction(true, keyspace, new String[] {cf});
					}
				}
				catch(Exception e)
				{
					Throwable rootCause = Throwables.getRootCause(e);
					printstream.println("Exception occured : "+rootCause+"<br>");
				}
			}
		}
	}
	
	/**
	 * Each name must have the form keyspace.table. The creds array, when given, goes into the
	 * connection environment unchanged under the standard JMX credentials key.
	 */
	public static HashMap<String, Double> getTableSize(String nodeIp, String[] creds, String[] jmx_obj_name) throws Exception
	{
		  // The JMX port is fixed at 7199 here and ignores any port set on an instance. Only an IPv6
		  // literal is put in brackets in the service URL.
		  String urlHost = nodeIp.contains(":") ? "[" + nodeIp + "]" : nodeIp;
		  JMXServiceURL jmxUrl = new JMXServiceURL(String.format("service:jmx:rmi:///jndi/rmi://%s:%d/jmxrmi", urlHost, 7199));
		  Map<String, Object> env = new HashMap<String, Object>();

		  if (creds != null)
		  {
			  env.put("jmx.remote.credentials", creds);
		  }
		  
		  HashMap<String, Double> tableSize =new HashMap<String, Double>();

		 
		  try
		  {
			  try( JMXConnector jmxc = JMXConnectorFactory.connect(jmxUrl, env))
			  {
				  MBeanServerConnection mbeanServerConn = jmxc.getMBeanServerConnection();                       
				  
				  JmxReporter.JmxCounterMBean[] counterBean=new JmxReporter.JmxCounterMBean[jmx_obj_name.length]; 
				 
				  for(int j=0;j<jmx_obj_name.length;j++)
				  {
					  // Example: "shop.orders" gives keyspace shop and scope orders for the
					  // TotalDiskSpaceUsed counter.
					  String[] value = jmx_obj_name[j].split("\\.");
					  
					  counterBean[j]=JMX.newMBeanProxy(mbeanServerConn,new ObjectName("org.apache.cassandra.metrics:type=ColumnFamily,keyspace="+value[0]+",scope="+value[1]+",name=TotalDiskSpaceUsed"),JmxReporter.JmxCounterMBean.class);           			  
					  tableSize.put(jmx_obj_name[j], (double) (counterBean[j].getCount()));
				  }
			  }
		  }

		  catch (Exception ex)
		  {
			  // The error is logged and not rethrown, so the caller gets a map holding the tables
			  // read before the failure, or an empty map if the connection itself failed.
			  LoggerUtil.cassandraLogger.log(Level.SEVERE,"The exception thrown is ",ex);
		  }
			  return tableSize;
		}
}

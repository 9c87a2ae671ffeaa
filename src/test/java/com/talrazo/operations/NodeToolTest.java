package com.talrazo.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class NodeToolTest
{
	/**
	 * JUnit 4 builds a new test instance for each test method, so every test starts with a fresh
	 * tool and an empty buffer.
	 */
	private NodeTool nodeTool = new NodeTool("127.0.0.1", "7199");
	private ByteArrayOutputStream output = new ByteArrayOutputStream();

	@Before
	public void printToTheTest()
	{
		// Autoflush is on so each println reaches the buffer before printed() reads it.
		nodeTool.setPrintStream(new PrintStream(output, true));
	}

	/** What the operation printed since the last call. */
	private String printed()
	{
		String text = output.toString();
		// Resetting here keeps the next check from seeing the text of earlier calls.
		output.reset();
		return text;
	}

	private static void assertContains(String text, String... parts)
	{
		for (String part : parts)
		{
			// The failure message includes the whole output, so a miss shows what was actually
			// printed.
			assertTrue(part + " in:\n" + text, text.contains(part));
		}
	}

	@Test
	public void printsTheClusterStatusAndSeeds() throws Exception
	{
		nodeTool.printClusterStatus();
		assertContains(printed(), "Name: Test Cluster", "ReleaseVersion: 3.11.19", "Datacenter: datacenter1", "UN  127.0.0.1");
		// A null index yields the plain key, while index 2 appends ".2" to the key.
		nodeTool.printSeedCSV(null);
		assertEquals("cassandra.seednodes=127.0.0.1", printed().trim());
		nodeTool.printSeedCSV(2);
		assertEquals("cassandra.seednodes.2=127.0.0.1", printed().trim());
	}

	@Test
	public void printsTableStatistics() throws Exception
	{
		nodeTool.printColumnFamilyStats(Arrays.asList("system.local"));
		assertContains(printed(), "Keyspace : system", "Table: local", "Space used (live): ");
		// Per the assertions below, system_auth is reported and system_schema is not, so the named
		// keyspaces are left out of this output.
		nodeTool.printColumnFamilyStats(Arrays.asList("system", "system_schema", "system_traces", "system_distributed"), true, true);
		String others = printed();
		assertContains(others, "Keyspace : system_auth");
		assertTrue(others, !others.contains("Keyspace : system_schema"));
		nodeTool.printCustomTableStats(Arrays.asList("system.local"), "sstable_count", false, false);
		// The count must be a positive integer followed only by trailing whitespace.
		assertTrue(printed().matches("system.local : sstable_count = [1-9][0-9]*\\s*"));
	}

	@Test
	public void setsAndPrintsCompaction() throws Exception
	{
		nodeTool.setCompactionThroughput(24);
		nodeTool.printCompactionThroughput();
		String throughput = printed();
		assertContains(throughput, "Compaction throughput : 24 Mb/Sec");
		// The header is underlined as long as its text.
		String[] lines = throughput.split("\n");
		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i].startsWith("127.0.0.1 (datacenter1 - rack1)"))
			{
				// Each character maps to '=', so a 31-character header must be followed by a line
				// of exactly 31 '=' characters.
				assertEquals(lines[i].trim().replaceAll(".", "="), lines[i + 1].trim());
			}
		}
		nodeTool.printCompactionStats(true);
		assertContains(printed(), "pending tasks: ");
		nodeTool.runCompactionWithCheck("127.0.0.1", "system", "local", null);
		nodeTool.runCleanUp("system_auth", "roles");
		// This is the combined output of both calls, so the compaction call must print nothing at
		// all.
		assertEquals("Compaction initiated...Kindly check in stats tab", printed().trim());
		// Restores the earlier value so later tests see the node unchanged.
		nodeTool.setCompactionThroughput(16);
	}

	@Test
	public void printsAndSetsNodeFacts() throws Exception
	{
		nodeTool.printGossipInfo();
		assertContains(printed(), "/127.0.0.1", "STATUS:", "DC:");
		nodeTool.setLoggingLevels("org.apache.cassandra.gms", "DEBUG");
		nodeTool.printLoggingLevels();
		assertTrue(printed().matches("(?s).*org\\.apache\\.cassandra\\.gms\\s+DEBUG.*"));
		// Puts the gms logger back to INFO after the DEBUG check.
		nodeTool.setLoggingLevels("org.apache.cassandra.gms", "INFO");
		nodeTool.printNetworkStats();
		assertContains(printed(), "Mode: NORMAL");
		nodeTool.printThreadPoolStats();
		assertContains(printed(), "Pool Name", "ReadStage");
		nodeTool.printUptime();
		// Days, hours, minutes and seconds must each be exactly two digits.
		assertTrue(printed().matches("The Uptime for: 127.0.0.1:7199 is -->\\d\\dd \\d\\dh \\d\\dm \\d\\ds\\s*"));
		nodeTool.setStreamThroughput(150);
		nodeTool.printStreamThroughput();
		assertContains(printed(), "is  150Mb/s");
		nodeTool.setStreamThroughput(200);
		nodeTool.printEndPoints("system_auth", "roles", "cassandra");
		assertContains(printed(), "The End Points are : [/127.0.0.1]");
		nodeTool.printUnReachableNode();
		nodeTool.printRepairRunningStatus();
		assertContains(printed(), "No REPAIR running.");
		assertEquals("Test Cluster", nodeTool.getClusterName("127.0.0.1"));
		// A tool built for the second node reports that node's own cluster name.
		assertEquals("Second Cluster", new NodeTool("127.0.0.2", "7299").getClusterName("127.0.0.2"));
	}

	@Test
	public void givesLoadsAndSizes() throws Exception
	{
		Map<String, Double> load = nodeTool.getClusterLoad(false);
		assertTrue(load.toString(), load.get("127.0.0.1") > 0);
		// With true, the map carries aggregate keys such as the node count.
		assertEquals(Double.valueOf(1), nodeTool.getClusterLoad(true).get("NUMBER_OF_NODES"));
		nodeTool.printClusterLoad(true);
		assertContains(printed(), "TOTAL_DATA_SIZE");
		Map<String, Double> table = nodeTool.getTableLoadInCluster(Arrays.asList("system.local"), true);
		assertEquals(Double.valueOf(1), table.get("NUMBER_OF_NODES"));
		double megabytes = table.get("TABLE_SIZE_IN_CLUSTER");
		nodeTool.printTableLoadInCluster(Arrays.asList("system.local"));
		assertContains(printed(), "127.0.0.1");
		for (String address : new String[] {"127.0.0.1", "::1"})
		{
			// Queried statically over both the IPv4 and IPv6 loopback; bytes divided by 1024 twice
			// must match the cluster megabytes within 0.01.
			double bytes = NodeTool.getTableSize(address, null, new String[] {"system.local"}).get("system.local");
			assertEquals(megabytes, bytes / 1024 / 1024, 0.01);
		}
	}

	@Test
	public void switchesIncrementalBackups() throws Exception
	{
		nodeTool.setIncrementalBackups(true);
		nodeTool.checkIncrementalBackupsForNodes();
		assertContains(printed(), "Incremental backups is ENABLED for : 127.0.0.1");
		nodeTool.setIncrementalBackups(false);
		nodeTool.checkIncrementalBackupsForNodes();
		assertContains(printed(), "Incremental backups is DISABLED for : 127.0.0.1");
	}

	@Test
	public void choosesTheNodesToRunOn() throws Exception
	{
		List<String> dataCentres = Collections.singletonList("datacenter1");
		assertEquals(Arrays.asList("127.0.0.1"), nodeTool.getLiveNodes(dataCentres, false));
		// With the flag true the list is empty here, while false yields the local node.
		assertEquals(Collections.emptyList(), nodeTool.getLiveNodes(dataCentres, true));
		nodeTool.includeAllNodesForExecution().printUptime();
		assertContains(printed(), "The Uptime for: 127.0.0.1:7199");
		// The setters return the tool, so they chain; this filter matches the empty list above, so
		// nothing is printed.
		nodeTool.setDatacenters(dataCentres, true).printUptime();
		assertEquals("", printed());
		nodeTool.setHosts(Arrays.asList(new NodeToolInfo("127.0.0.2", "7299", "", ""))).printUptime();
		assertContains(printed(), "The Uptime for: 127.0.0.2:7299");
		// With no hosts set, the tool prints this error instead of stats.
		nodeTool.setHosts(null).printCompactionStats();
		assertEquals("Host Name should not be null !!", printed().trim());
	}
}

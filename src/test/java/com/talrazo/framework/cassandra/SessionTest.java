/*
 * Covers the session lifecycle in AccessWrapper: opening sessions per keyspace in each cluster,
 * sharing them, closing one or all, reopening from a properties path or from loaded Properties,
 * and closing the clusters. Cluster lookup helpers are covered as well. Sessions live in the
 * static clustersDet, so they are shared by every test in the JVM. Each test that opens sessions
 * first loads the schema and sets isCassandraEnabled to true.
 */
package com.talrazo.framework.cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.talrazo.cassandra.util.CassandraConstants;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;

import org.junit.Test;

public class SessionTest
{
	@Test
	public void opensSharesAndClosesSessionsInEveryCluster() throws Exception
	{
		String properties = TestConfig.PROPERTIES;
		AccessWrapper.initiateCassandraSchema(TestConfig.SCHEMA, properties);
		CassandraConstants.isCassandraEnabled = true;
		AccessWrapper.initialiseCassandraCluster(properties, TestConfig.KEYSPACES);
		assertFalse(AccessWrapper.stopCassOpForInstance);
		for (String clusterName : Arrays.asList("Test Cluster", "Second Cluster"))
		{
			Sessions sessions = AccessWrapper.clustersDet.getClusterInfo(clusterName).getSessions();
			assertFalse(sessions.get("tz_test").isClosed());
			// tz_test and tz_common must be the very same Session object in each cluster.
			assertSame(sessions.get("tz_test"), sessions.get("tz_common"));
			assertFalse(sessions.get("tz_rf3").isClosed());
		}

		Session closed = AccessWrapper.clustersDet.getClusterInfo(null).getSessions().get("tz_rf3");
		// closeSession returns true, closes the driver session and removes its entry, so the next
		// lookup gives null.
		assertTrue(AccessWrapper.closeSession("tz_rf3"));
		assertTrue(closed.isClosed());
		assertNull(AccessWrapper.clustersDet.getClusterInfo(null).getSessions().get("tz_rf3"));
		// The path form reads cassandra.keyspaces and opens what is missing again.
		AccessWrapper.initialiseCassandraCluster(properties);
		// Reading the properties path again reopened the missing tz_rf3 session in Second Cluster
		// as well.
		assertNotNull(AccessWrapper.clustersDet.getClusterInfo("Second Cluster").getSessions().get("tz_rf3"));

		AccessWrapper.closeAllSessions();
		// closeAllSessions leaves the session map empty.
		assertTrue(AccessWrapper.clustersDet.getClusterInfo(null).getSessions().getCassandraSessions().isEmpty());
		Properties fromFile = new Properties();
		fromFile.load(new FileInputStream(properties));
		// Properties loaded from the same file, together with the keyspace list, open the sessions
		// again.
		AccessWrapper.initialiseCassandraCluster(fromFile, TestConfig.KEYSPACES);
		assertFalse(AccessWrapper.clustersDet.getClusterInfo(null).getSessions().get("tz_common").isClosed());
		AccessWrapper.close();
		// close() also closes the driver Cluster itself, not only its sessions.
		assertTrue(AccessWrapper.clustersDet.getClusterInfo(null).getClusterObject().isClosed());
	}

	@Test
	public void keepsTheSessionThatTheRetryOpened() throws Exception
	{
		AccessWrapper.initiateCassandraSchema(TestConfig.SCHEMA, TestConfig.PROPERTIES);
		CassandraConstants.isCassandraEnabled = true;
		// The first session open fails, as when the node is briefly away; the retry succeeds.
		Cluster briefly = new Cluster(Cluster.builder().addContactPoint("127.0.0.1").withoutJMXReporting())
		{
			// Set on the first connect, so only that call throws and every later call connects
			// normally.
			private boolean failed;

			@Override
			public Session connect()
			{
				if (!failed)
				{
					failed = true;
					throw new NoHostAvailableException(new HashMap<>());
				}
				return super.connect();
			}
		};
		// Replaces the cluster object for the null lookup, so the AccessWrapper constructor
		// connects through this one.
		AccessWrapper.clustersDet.getClusterInfo(null).setClusterObject(briefly);
		new AccessWrapper("tz_test");
		// The stored session is the one opened by the retry, and it is open.
		assertFalse(AccessWrapper.clustersDet.getClusterInfo(null).getSessions().get("tz_test").isClosed());
		// Closes the substituted cluster so it does not stay open for later tests.
		AccessWrapper.close();
	}

	@Test
	public void givesTheClusterFacts() throws Exception
	{
		AccessWrapper.initiateCassandraSchema(TestConfig.SCHEMA, TestConfig.properties("cassandra.commonspace.cluster=Second Cluster"));
		assertEquals("Test Cluster", AccessWrapper.getDefaultClusterName());
		assertEquals("Second Cluster", AccessWrapper.getCommonSpaceClusterName());
		// A blank name set directly on the field falls back to the default cluster name, so
		// whitespace alone counts as unset.
		AccessWrapper.commonSpaceClusterName = " ";
		assertEquals("Test Cluster", AccessWrapper.getCommonSpaceClusterName());
		assertEquals(Collections.singleton("127.0.0.1"), AccessWrapper.getHostAddresses(null));
		assertEquals(Collections.singleton("127.0.0.2"), AccessWrapper.getHostAddresses("Second Cluster"));
		assertEquals(Arrays.asList("127.0.0.2"), AccessWrapper.getCassandraAllSeedNodesList().get("Second Cluster"));
		// A data centre name with spaces around it still matches datacenter1. An unknown data
		// centre gives an empty set.
		assertEquals(Collections.singleton("127.0.0.2"), AccessWrapper.getAllNodesInLocalDC(new String[] {"127.0.0.2"}, " datacenter1 "));
		assertTrue(AccessWrapper.getAllNodesInLocalDC(new String[] {"127.0.0.2"}, "dc2").isEmpty());
		assertEquals("2", AccessWrapper.getJMXSuffix("127.0.0.1"));
		// initiateCassandraSchema leaves the thread on the last cluster it read.
		assertEquals("Second Cluster", AccessWrapper.clustersDet.getClusterInfo().getClusterName());
		// With the thread's cluster name removed, lookups without a name go to Test Cluster.
		AccessWrapper.CASS_CLUSTER_NAME_THREAD_LOCAL.remove();
		assertEquals("Test Cluster", AccessWrapper.clustersDet.getClusterInfo().getClusterName());
		// An unknown cluster name gives null, not the default cluster.
		assertNull(AccessWrapper.clustersDet.getClusterInfo("No Cluster"));
	}

	@Test
	public void returnsOnEmptyPropertiesOrPath() throws Exception
	{
		// An empty Properties object and an empty path both return without error and without
		// setting stopCassOpForInstance.
		AccessWrapper.initialiseCassandraCluster(new Properties(), TestConfig.KEYSPACES);
		AccessWrapper.initialiseCassandraCluster("");
		assertFalse(AccessWrapper.stopCassOpForInstance);
	}
}

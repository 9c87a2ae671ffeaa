/*
 * Checks that tuning properties in a cassandra properties file reach the driver Configuration of
 * both local clusters, and that a CassandraNotifier named by class is told about hosts. The schema
 * is loaded from the extended properties first, then the clusters are initialised with
 * "datacenter1" as the local data centre.
 */
package com.talrazo.framework.cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Configuration;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.HostDistance;
import com.datastax.driver.core.ProtocolVersion;
import com.datastax.driver.core.policies.ConstantReconnectionPolicy;
import com.datastax.driver.core.policies.WhiteListPolicy;
import com.talrazo.cassandra.util.CassandraConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LocalDataCentreTest
{
	/**
	 * Static, because the framework creates the Notifier from its class name; the test can only
	 * read what it recorded through shared state.
	 */
	static List<String> events = new ArrayList<>();

	public static class Notifier implements CassandraNotifier
	{
		public void hostStateChanged(String event, Host host)
		{
			events.add(event + " " + host.getAddress().getHostAddress());
		}
	}

	@Test
	public void connectsThroughTheWhiteListWithTheTuningProperties() throws Exception
	{
		// properties() copies the base test properties and appends these lines into a new
		// temporary file. The blacklist value has a space after the comma.
		String properties = TestConfig.properties("cassandra.classname=" + Notifier.class.getName(),
			"cassandra.blacklist.nodes=10.9.9.9, 127.0.0.9", "cassandra.protocol.version=v4",
			"cassandra.reconnect.policy=ConstantReconnectionPolicy,2000", "cassandra.queryOptions.fetchSize=7",
			"cassandra.socketOptions.connectTimeout=3000", "cassandra.socketOptions.readTimeout=9000",
			"cassandra.socketOptions.keepAlive=true", "cassandra.socketOptions.tcpNoDelay=false",
			"cassandra.poolingOptions.heartbeatIntervalSeconds=20", "cassandra.poolingOptions.coreConnectionsPerHost=2",
			"cassandra.poolingOptions.maxConnectionsPerHost=3", "cassandra.poolingOptions.idleTimeoutSeconds=60",
			"cassandra.queryLogger.logSlowQuery.exceeding.latencyInMillis=500");
		AccessWrapper.initiateCassandraSchema(TestConfig.SCHEMA, properties);
		assertTrue(CassandraConstants.blackListIps.contains("127.0.0.9"));
		CassandraConstants.isCassandraEnabled = true;
		AccessWrapper.initialiseCassandraCluster(properties, TestConfig.KEYSPACES, "datacenter1");
		for (String clusterName : new String[] {"Test Cluster", "Second Cluster"})
		{
			Cluster cluster = AccessWrapper.clustersDet.getClusterInfo(clusterName).getClusterObject();
			Configuration configuration = cluster.getConfiguration();
			// Each cluster must get a WhiteListPolicy as its load-balancing policy. The check at
			// 211 adds that its first known host is at LOCAL distance.
			assertTrue(configuration.getPolicies().getLoadBalancingPolicy() instanceof WhiteListPolicy);
			assertTrue(configuration.getPolicies().getReconnectionPolicy() instanceof ConstantReconnectionPolicy);
			assertEquals(ProtocolVersion.V4, configuration.getProtocolOptions().getProtocolVersion());
			assertEquals(7, configuration.getQueryOptions().getFetchSize());
			assertEquals(3000, configuration.getSocketOptions().getConnectTimeoutMillis());
			assertEquals(9000, configuration.getSocketOptions().getReadTimeoutMillis());
			assertEquals(Boolean.TRUE, configuration.getSocketOptions().getKeepAlive());
			assertEquals(Boolean.FALSE, configuration.getSocketOptions().getTcpNoDelay());
			assertEquals(20, configuration.getPoolingOptions().getHeartbeatIntervalSeconds());
			// Maximum connections are read back for the LOCAL distance, matching the host distance
			// checked just below.
			assertEquals(3, configuration.getPoolingOptions().getMaxConnectionsPerHost(HostDistance.LOCAL));
			assertEquals(60, configuration.getPoolingOptions().getIdleTimeoutSeconds());
			assertEquals(HostDistance.LOCAL, configuration.getPolicies().getLoadBalancingPolicy()
				.distance(cluster.getMetadata().getAllHosts().iterator().next()));
		}
		// One ADDED event is expected from each cluster's node. The whole list is printed if the
		// check fails.
		assertTrue(events.toString(), events.contains("ADDED 127.0.0.1") && events.contains("ADDED 127.0.0.2"));
	}
}

/*
 * Checks that with isCassandraEnabled cleared, cluster initialisation sets stopCassOpForInstance
 * and execute returns null instead of running the query. The schema is loaded first so that
 * tz_test.events is known.
 */
package com.talrazo.framework.cassandra;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrazo.cassandra.query.SelectQuery;
import com.talrazo.cassandra.util.CassandraConstants;

import java.util.Properties;

import org.junit.Test;

public class DisabledCassandraTest
{
	@Test
	public void stopsTheInstanceWhenCassandraIsNotEnabled() throws Exception
	{
		AccessWrapper.initiateCassandraSchema(TestConfig.SCHEMA, TestConfig.PROPERTIES);
		// The flag stays false afterwards. Each test that needs sessions sets it back to true
		// before initialising.
		CassandraConstants.isCassandraEnabled = false;
		Properties properties = new Properties();
		properties.setProperty("cassandra.seednodes", "127.0.0.1");
		AccessWrapper.initialiseCassandraCluster(properties, TestConfig.KEYSPACES);
		assertTrue(AccessWrapper.stopCassOpForInstance);
		assertNull(new AccessWrapper("tz_test").execute(new SelectQuery("tz_test", "events")));
	}
}

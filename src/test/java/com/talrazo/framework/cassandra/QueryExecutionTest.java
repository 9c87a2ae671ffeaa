/*
 * Runs queries through AccessWrapper against the two local clusters, with pre and post hooks and a
 * multi-write processor loaded by class name from the properties. Pre and Post record into the
 * static calls list, and ToSecondCluster names "Second Cluster" for every query. insert builds a
 * CQuery of the test's own from the driver QueryBuilder. initialise loads the schema and opens
 * sessions once for the class. The tests then cover hooks and repeated writes, paging by paging
 * state, a lower consistency when the requested one is unavailable, and a rethrown invalid query.
 */
package com.talrazo.framework.cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.datastax.driver.core.querybuilder.QueryBuilder;
import com.talrazo.cassandra.query.CQuery;
import com.talrazo.cassandra.query.Consistency;
import com.talrazo.cassandra.query.QueryAttributes;
import com.talrazo.cassandra.query.SelectQuery;
import com.talrazo.cassandra.util.CassandraConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class QueryExecutionTest
{
	/**
	 * Static, because the framework creates the hooks from their class names.
	 */
	static List<String> calls = new ArrayList<>();

	public static class Pre implements PreQueryExecution
	{
		public void process(CQuery query)
		{
			calls.add("pre " + query.getTableName());
		}
	}

	public static class Post implements PostQueryExecution
	{
		public void process(CQuery query)
		{
			calls.add("post " + query.getTableName());
		}
	}

	public static class ToSecondCluster implements MultiWriteProcessor
	{
		public Set<String> getClusterNames(CQuery query)
		{
			// The same single name for every query means every execute is also sent to Second
			// Cluster. The direct row count at 339 depends on this.
			return Collections.singleton("Second Cluster");
		}
	}

	/** An insert of the test's own into tz_test.events. */
	static CQuery insert(String userId, int eventTime)
	{
		// Only the statement matters here: the attributes are empty, setConsistency ignores its
		// argument, and the query text is the statement's own toString.
		return new CQuery()
		{
			public QueryAttributes getQueryAttributes()
			{
				return new QueryAttributes();
			}

			public String getQueryString()
			{
				return getQueryStatement().toString();
			}

			public void setConsistency(Consistency consistency)
			{
			}

			public Statement getQueryStatement()
			{
				// A new statement is built on each call, with a fixed kind of "k".
				return QueryBuilder.insertInto("tz_test", "events").value("user_id", userId).value("event_time", eventTime).value("kind", "k");
			}

			public String getKeyspaceName()
			{
				return "tz_test";
			}

			public String getTableName()
			{
				return "events";
			}
		};
	}

	@BeforeClass
	public static void initialise() throws Exception
	{
		String properties = TestConfig.properties("cassandra.PreQueryExecutionClassname=" + Pre.class.getName(),
			"cassandra.PostQueryExecutionClassname=" + Post.class.getName(),
			"cassandra.MultiWriteProcessorClassname=" + ToSecondCluster.class.getName());
		AccessWrapper.initiateCassandraSchema(TestConfig.SCHEMA, properties);
		CassandraConstants.isCassandraEnabled = true;
		AccessWrapper.initialiseCassandraCluster(properties, TestConfig.KEYSPACES);
		// Clears the cluster name that loading the schema leaves on this thread, so that executes
		// go to the default cluster.
		AccessWrapper.CASS_CLUSTER_NAME_THREAD_LOCAL.remove();
	}

	@Test
	public void runsWithHooksAndRepeatsOnTheNamedCluster() throws Exception
	{
		AccessWrapper wrapper = new AccessWrapper("tz_test");
		for (int eventTime = 1; eventTime <= 3; eventTime++)
		{
			wrapper.execute(insert("multi", eventTime));
		}
		// Cleared after the inserts, so only the two selects' hook calls are compared.
		calls.clear();
		SelectQuery query = new SelectQuery("tz_test", "events");
		query.addSelectColumn("event_time");
		query.addCondition("user_id", "multi", SelectQuery.ComparisonConstants.EQUAL_TO);
		// With user "multi" holding event times 1, 2 and 3, event_time > 1 keeps 2 and 3, giving
		// two rows.
		query.addCondition("event_time", 1, SelectQuery.ComparisonConstants.GREATER_THAN);
		assertEquals(2, wrapper.execute(query).all().size());
		assertEquals(2, wrapper.execute(query).all().size());
		// Exactly one pre and one post per execute, in that order, even though the processor also
		// names Second Cluster.
		assertEquals("[pre events, post events, pre events, post events]", calls.toString());
		try (Cluster cluster = TestConfig.direct("127.0.0.2"); Session session = cluster.connect())
		{
			// A direct connection to Second Cluster's node sees all three inserts, so the writes
			// were repeated there.
			assertEquals(3, session.execute("SELECT * FROM tz_test.events WHERE user_id = ?", "multi").all().size());
		}
		assertEquals(AccessWrapper.getLatencyMillis(), AccessWrapper.trackLatency(AccessWrapper.getLatencyMillis()));
	}

	@Test
	public void pagesThroughTheRowsWithThePagingState() throws Exception
	{
		AccessWrapper wrapper = new AccessWrapper("tz_test");
		for (int eventTime = 1; eventTime <= 3; eventTime++)
		{
			wrapper.execute(insert("paged", eventTime));
		}
		SelectQuery first = new SelectQuery("tz_test", "events");
		first.addCondition("user_id", "paged", SelectQuery.ComparisonConstants.EQUAL_TO);
		// A fetch size of 1 with pagination returns one row per page. event_time is clustered
		// descending, so the first row is 3.
		first.setMaximumFetchSize(1, true);
		ResultSet page = wrapper.execute(first);
		assertEquals(1, page.getAvailableWithoutFetching());
		assertEquals(3, page.one().getInt("event_time"));
		SelectQuery next = new SelectQuery("tz_test", "events");
		next.addCondition("user_id", "paged", SelectQuery.ComparisonConstants.EQUAL_TO);
		next.setMaximumFetchSize(1, true);
		// The first page's paging state, passed as a string to an identical query, resumes at the
		// next row, 2.
		next.setPagingState(page.getExecutionInfo().getPagingState().toString());
		assertEquals(2, wrapper.execute(next).one().getInt("event_time"));
	}

	@Test
	public void retriesAnUnavailableLocalQuorumAtLocalOne() throws Exception
	{
		// tz_rf3 is created with replication factor 3, and the test expects LOCAL_QUORUM to be
		// unavailable there. The statement that finally ran carries LOCAL_ONE, so execute retried
		// at the lower level instead of failing.
		SelectQuery query = new SelectQuery("tz_rf3", "items");
		query.setConsistency(Consistency.LOCAL_QUORUM);
		ResultSet result = new AccessWrapper("tz_rf3").execute(query);
		assertNotNull(result);
		assertEquals(ConsistencyLevel.LOCAL_ONE, result.getExecutionInfo().getStatement().getConsistencyLevel());
	}

	@Test
	public void rethrowsAnInvalidQuery() throws Exception
	{
		try
		{
			// The driver's InvalidQueryException reaches the caller unchanged; it is not swallowed
			// or turned into a null result.
			new AccessWrapper("tz_test").execute(new SelectQuery("tz_test", "missing"));
			fail("no such table");
		}
		catch (InvalidQueryException e)
		{
			assertEquals("unconfigured table missing", e.getMessage());
		}
	}
}

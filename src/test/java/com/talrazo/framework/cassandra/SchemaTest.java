/*
 * Checks that initiateCassandraSchema creates keyspaces, tables and indexes from an XML schema in
 * every configured cluster, and returns true only when it created something. It also checks that
 * schemas lacking replication or a primary key are refused. drop clears keyspaces on both local
 * nodes through direct driver connections, so each test starts from nothing. Inline XML is written
 * to temporary files with TestConfig.file. REPLICATION and TABLE are combined and altered with
 * string replace to build the variants. Table-level maxSelectLimit attributes are checked through
 * the LIMIT that SelectQuery then produces.
 */
package com.talrazo.framework.cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ClusteringOrder;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.TableMetadata;
import com.talrazo.cassandra.query.SelectQuery;

import java.util.Arrays;

import org.junit.Test;

public class SchemaTest
{
	/**
	 * Replication given as name/value pairs: SimpleStrategy with replication factor 1. It is used
	 * as is inside a database, or with a name attribute added for a separate replication file.
	 */
	private static final String REPLICATION = "<database-replication-attributes>"
		+ "<a><name>class</name><value>SimpleStrategy</value></a><a><name>replication_factor</name><value>1</value></a>"
		+ "</database-replication-attributes>";
	/**
	 * A minimal table: one text column, id, which is also the only row key. Tests rename it by
	 * replacing "t" with another quoted name. The closing quote is part of the replaced text, so
	 * attributes such as maxSelectLimit can follow the new name.
	 */
	private static final String TABLE = "<table name=\"t\"><columns><column name=\"id\"><data-type>text</data-type></column>"
		+ "<primary-key><row-keys><key>id</key></row-keys></primary-key></columns></table>";

	private static void drop(String... keyspaces)
	{
		// One address for each of the two clusters, so schema created in either cluster is
		// removed.
		for (String address : new String[] {"127.0.0.1", "127.0.0.2"})
		{
			try (Cluster cluster = TestConfig.direct(address); Session session = cluster.connect())
			{
				for (String keyspace : keyspaces)
				{
					// IF EXISTS lets the drop run for keyspaces that were never created.
					session.execute("DROP KEYSPACE IF EXISTS " + keyspace);
				}
			}
		}
	}

	@Test
	public void createsTheSchemaInEveryClusterOnce() throws Exception
	{
		drop(TestConfig.KEYSPACES.toArray(new String[0]));
		// Returns true on the first load into empty clusters. Loading the same schema again at 449
		// returns false.
		assertTrue(AccessWrapper.initiateCassandraSchema(TestConfig.SCHEMA, TestConfig.PROPERTIES));
		for (String address : new String[] {"127.0.0.1", "127.0.0.2"})
		{
			try (Cluster cluster = TestConfig.direct(address))
			{
				TableMetadata events = cluster.getMetadata().getKeyspace("tz_test").getTable("events");
				assertEquals("user_id", events.getPartitionKey().get(0).getName());
				assertEquals("event_time", events.getClusteringColumns().get(0).getName());
				// event_time is clustered descending, which is why the paging test in
				// QueryExecutionTest reads 3 first.
				assertEquals(ClusteringOrder.DESC, events.getClusteringOrder().get(0));
				assertEquals("kind", events.getIndex("events_kind_idx").getTarget());
				assertEquals("3", cluster.getMetadata().getKeyspace("tz_rf3").getReplication().get("replication_factor"));
				assertNotNull(cluster.getMetadata().getKeyspace("tz_common").getTable("notes"));
			}
		}
		// getKeyspaces must equal KEYSPACES, including its order.
		assertEquals(TestConfig.KEYSPACES, CassandraSchemaHolder.getKeyspaces());
		assertEquals("SELECT * FROM tz_test.events LIMIT 3;", new SelectQuery("tz_test", "events").getQueryString());
		assertFalse(AccessWrapper.initiateCassandraSchema(TestConfig.SCHEMA, TestConfig.PROPERTIES));
	}

	@Test
	public void readsASchemaWrittenWithoutWhitespace() throws Exception
	{
		drop("tz_compact_a", "tz_compact_b", "tz_compact_c");
		// The first database holds a readings table with an extra int column v and an index on v,
		// plus a notes table with maxSelectLimit 3. Nothing separates the tags, which is the case
		// under test.
		String first = "<database name=\"tz_compact_a\">" + REPLICATION
			+ TABLE.replace("\"t\"", "\"readings\"").replace("</column>", "</column><column name=\"v\"><data-type>int</data-type></column>")
			+ "<index name=\"readings_idx\"><table name=\"readings\">v</table></index>"
			+ TABLE.replace("\"t\"", "\"notes\" maxSelectLimit=\"3\"");
		// Starts with the first database's closing tag, so appending second after first closes it.
		String second = "</database><database name=\"tz_compact_b\">" + REPLICATION + TABLE + "</database>";
		assertTrue(AccessWrapper.initiateCassandraSchema(TestConfig.file("<schema name=\"cassandra\">" + first + second
			+ "</schema>"), TestConfig.PROPERTIES));
		// A new table after existing ones, and a new database after one that exists whole.
		String grown = TestConfig.file("<schema name=\"cassandra\">" + first + TABLE.replace("\"t\"", "\"later\" maxSelectLimit=\"5\"") + second
			+ "<database name=\"tz_compact_c\">" + REPLICATION + TABLE + "</database></schema>");
		// True again because the "later" table and tz_compact_c are new. The tables and database
		// already created stay as they are.
		assertTrue(AccessWrapper.initiateCassandraSchema(grown, TestConfig.PROPERTIES));
		try (Cluster cluster = TestConfig.direct("127.0.0.2"))
		{
			assertNotNull(cluster.getMetadata().getKeyspace("tz_compact_a").getTable("later"));
			assertNotNull(cluster.getMetadata().getKeyspace("tz_compact_c").getTable("t"));
		}
		// A third identical load creates nothing, so it returns false.
		assertFalse(AccessWrapper.initiateCassandraSchema(grown, TestConfig.PROPERTIES));
		// Only this schema's databases are listed, in document order; keyspaces from earlier loads
		// are no longer listed.
		assertEquals(Arrays.asList("tz_compact_a", "tz_compact_b", "tz_compact_c"), CassandraSchemaHolder.getKeyspaces());
		assertEquals("SELECT * FROM tz_compact_a.notes LIMIT 3;", new SelectQuery("tz_compact_a", "notes").getQueryString());
		// Each table takes its own maxSelectLimit: 3 for notes, 5 for later.
		assertEquals("SELECT * FROM tz_compact_a.later LIMIT 5;", new SelectQuery("tz_compact_a", "later").getQueryString());
	}

	@Test
	public void takesReplicationFromAReplicationFile() throws Exception
	{
		drop("tz_repl");
		// This database has no replication block of its own. The replication comes from a separate
		// file whose block carries the database's name.
		String schema = TestConfig.file("<schema name=\"cassandra\"><database name=\"tz_repl\">" + TABLE + "</database></schema>");
		String replication = TestConfig.file("<r>" + REPLICATION.replace("<database-replication-attributes>",
			"<database-replication-attributes name=\"tz_repl\">") + "</r>");
		assertTrue(AccessWrapper.initiateCassandraSchema(schema, TestConfig.PROPERTIES, replication));
		try (Cluster cluster = TestConfig.direct("127.0.0.2"))
		{
			assertNotNull(cluster.getMetadata().getKeyspace("tz_repl").getTable("t"));
		}
		// Returns false both with an empty replication file and, at 493, with a file whose only
		// block names another database.
		assertFalse(AccessWrapper.initiateCassandraSchema(schema, TestConfig.PROPERTIES, TestConfig.file("<r/>")));
		String otherDatabase = TestConfig.file("<r>" + REPLICATION.replace("<database-replication-attributes>",
			"<database-replication-attributes name=\"other\">") + "</r>");
		assertFalse(AccessWrapper.initiateCassandraSchema(schema, TestConfig.PROPERTIES, otherDatabase));
	}

	@Test
	public void refusesASchemaWithoutReplicationOrPrimaryKey() throws Exception
	{
		drop("tz_bad");
		// Refused without replication. At 502 the regex removes the whole primary-key element, and
		// that schema is refused too.
		assertFalse(AccessWrapper.initiateCassandraSchema(TestConfig.file(
			"<schema name=\"cassandra\"><database name=\"tz_bad\">" + TABLE + "</database></schema>"), TestConfig.PROPERTIES));
		assertFalse(AccessWrapper.initiateCassandraSchema(TestConfig.file("<schema name=\"cassandra\"><database name=\"tz_bad\">"
			+ REPLICATION + TABLE.replaceAll("<primary-key>.*</primary-key>", "") + "</database></schema>"), TestConfig.PROPERTIES));
		try (Cluster cluster = TestConfig.direct("127.0.0.1"))
		{
			// Keyspace tz_bad exists with no tables: the keyspace in the second schema was
			// created, but its key-less table was not.
			assertTrue(cluster.getMetadata().getKeyspace("tz_bad").getTables().isEmpty());
		}
	}
}

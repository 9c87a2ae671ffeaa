/*
 * Runs the framework end to end against a local node: schema creation from the XML and properties
 * file, cluster start-up, two bound inserts through the raw driver session, a SelectQuery read
 * through AccessWrapper, and a NodeTool status print. The schema call comes before the cluster
 * call, and close comes last.
 */
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.talrazo.cassandra.query.SelectQuery;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.framework.cassandra.AccessWrapper;
import com.talrazo.operations.NodeTool;

/**
 * Creates the example schema in the local cluster, opens its sessions, writes two rows, reads
 * them back with a SelectQuery and prints the cluster's status.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		String properties = "example/cassandra.properties";
		AccessWrapper.initiateCassandraSchema("example/schema.xml", properties);
		CassandraConstants.isCassandraEnabled = true;
		AccessWrapper.initialiseCassandraCluster(properties);

		// Sessions.get resolves a common-keyspace mapping, so this is the session shared with
		// whatever keyspace example_ks maps to.
		Session session = AccessWrapper.clustersDet.getClusterInfo(null).getSessions().get("example_ks");
		String insert = "INSERT INTO example_ks.events (user_id, event_time, kind) VALUES (?, ?, ?)";
		// Values bind to the three markers in order. event_time goes in as an int, which is why it
		// is read back with getInt.
		session.execute(insert, "alice", 1, "login");
		session.execute(insert, "alice", 2, "logout");

		SelectQuery query = new SelectQuery("example_ks", "events");
		query.addCondition("user_id", "alice", SelectQuery.ComparisonConstants.EQUAL_TO);
		System.out.println(query.getQueryString());
		for (Row row : new AccessWrapper("example_ks").execute(query))
		{
			System.out.println(row.getString("user_id") + " " + row.getInt("event_time") + " " + row.getString("kind"));
		}

		new NodeTool("127.0.0.1").printClusterStatus();
		AccessWrapper.close();
	}
}

/*
 * Parses the schema XML and, for each database element, builds a CREATE TABLE for every direct
 * table child from the schema already registered in CassandraSchemaHolder. It then builds a CREATE
 * INDEX for every table inside each direct index child. The statements for one keyspace run in
 * that order on the given session, so tables exist before their indexes. createTable reads
 * columns, keys and clustering order only from the registered CassandraSchema, not from the XML.
 */
package com.talrazo.framework.cassandra;

import com.datastax.driver.core.Session;
import com.talrazo.cassandra.util.LoggerUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates the tables and indexes left in the schema document that CassandraSchemaOperations has
 * pruned, from the table schemas it registered.
 */
public class CassandraCreation
{
	public static void cassandraSchemaCreation(Session session, InputStream schema) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Turns off external general and parameter entities, so the parser does not fetch or
		// expand entities declared outside the document.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = dbf.newDocumentBuilder().parse(schema);
		// getElementsByTagName matches database elements at any depth, while childElements below
		// looks only at direct children.
		NodeList databases = doc.getElementsByTagName("database");
		for (int i = 0; i < databases.getLength(); i++)
		{
			Element database = (Element) databases.item(i);
			String keyspaceName = database.getAttribute("name");
			List<String> statements = new ArrayList<String>();
			for (Element table : childElements(database, "table"))
			{
				statements.add(createTable(keyspaceName, table.getAttribute("name")));
			}
			for (Element index : childElements(database, "index"))
			{
				for (Element table : childElements(index, "table"))
				{
					// Example: <index name="ix"><table name="t">col</table></index> in keyspace ks
					// gives CREATE INDEX ix ON ks.t(col);.
					statements.add("CREATE INDEX " + index.getAttribute("name") + " ON " + keyspaceName + "."
						+ table.getAttribute("name") + "(" + table.getTextContent().trim() + ");");
				}
			}
			// A failed statement is logged and the rest still run.
			for (String statement : statements)
			{
				LoggerUtil.cassandraLogger.log(Level.INFO, statement);
				try
				{
					session.execute(statement);
				}
				catch (Exception e)
				{
					LoggerUtil.cassandraLogger.log(Level.SEVERE, LoggerUtil.getStackTrace(e) + "QUERY FAILED===>" + statement);
				}
			}
		}
	}

	private static List<Element> childElements(Element parent, String name)
	{
		List<Element> elements = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE && children.item(i).getNodeName().equals(name))
			{
				elements.add((Element) children.item(i));
			}
		}
		return elements;
	}

	/**
	 * Gives "CREATE TABLE ks.t (a text, b int, PRIMARY KEY ((a), b)) WITH CLUSTERING ORDER BY (b DESC)":
	 * the row keys are the partition key and the column keys the clustering columns.
	 */
	private static String createTable(String keyspaceName, String tableName)
	{
		// A table with no registered schema gives null here, so every table element needs a schema
		// registered first.
		CassandraSchema schema = CassandraSchemaHolder.getSchemaObject(keyspaceName, tableName);
		StringBuilder create = new StringBuilder("CREATE TABLE " + keyspaceName + "." + tableName + " (");
		for (JSONObject column : schema.getColumns())
		{
			create.append(column.getString("name")).append(" ").append(column.getString("type")).append(", ");
		}
		// Row keys a and b with column key c give PRIMARY KEY ((a, b), c)). With no column keys
		// the clause is PRIMARY KEY ((a))), and the last bracket closes the column list.
		create.append("PRIMARY KEY ((").append(String.join(", ", schema.getRowKeys())).append(")");
		for (String columnKey : schema.getColumnKeys())
		{
			create.append(", ").append(columnKey);
		}
		create.append("))");
		List<String> orders = new ArrayList<String>();
		for (Map.Entry<String, String> order : schema.getOrderByConstraints().entrySet())
		{
			orders.add(order.getKey() + " " + order.getValue());
		}
		// Tables with no order constraints get no WITH clause.
		if (!orders.isEmpty())
		{
			create.append(" WITH CLUSTERING ORDER BY (").append(String.join(", ", orders)).append(")");
		}
		return create.toString();
	}
}

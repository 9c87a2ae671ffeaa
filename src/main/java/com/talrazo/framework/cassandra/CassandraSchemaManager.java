/*
 * Copies every attribute of the schema XML root element into a static name-to-value map.
 */
package com.talrazo.framework.cassandra;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Keeps the schema XML root's attributes as the schema's properties.
 */
public class CassandraSchemaManager
{
	private static Map<String, String> schemaProps = new HashMap<String, String>();

	public static void setSchemaProps(Element root)
	{
		NamedNodeMap attributes = root.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			// Repeated calls add to the same map. A repeated name is overwritten, and names absent
			// from a later root stay.
			schemaProps.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
	}
}

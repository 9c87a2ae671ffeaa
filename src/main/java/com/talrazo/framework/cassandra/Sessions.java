/*
 * Maps keyspace names to driver sessions, redirecting any keyspace that has a common mapping to
 * its target's entry.
 */
package com.talrazo.framework.cassandra;

import com.datastax.driver.core.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * One cluster's sessions by keyspace name. A keyspace mapped to a common keyspace shares that
 * keyspace's session: get and put both resolve the mapping.
 */
public class Sessions
{
	private Map<String, Session> cassandraSessions = new HashMap<String, Session>();

	private Map<String, String> commonSessionsMapping = new HashMap<String, String>();

	/**
	 * Follows one mapping step only. A target that is itself mapped is not followed further.
	 */
	private String resolve(String keyspace)
	{
		String commonKeyspace = commonSessionsMapping.get(keyspace);
		return commonKeyspace != null ? commonKeyspace : keyspace;
	}

	public Session get(String keyspace)
	{
		return cassandraSessions.get(resolve(keyspace));
	}

	public void put(String keyspace, Session session)
	{
		// Example: with a mapped to c, put("a", s) stores s under c, and get("a") and get("c")
		// both return it. A put made before the mapping is set stays under a's own name.
		cassandraSessions.put(resolve(keyspace), session);
	}

	public Map<String, Session> getCassandraSessions()
	{
		return cassandraSessions;
	}

	public void setCommonCassandraSessionsMapping(String keyspace, String commonKeyspace)
	{
		commonSessionsMapping.put(keyspace, commonKeyspace);
	}

	@Override
	public String toString()
	{
		return cassandraSessions.keySet() + " common=" + commonSessionsMapping;
	}
}

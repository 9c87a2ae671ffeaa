/*
 * Maps the framework's four allowed consistency levels one-to-one onto the driver's
 * ConsistencyLevel, so callers can pick only from this subset.
 */
package com.talrazo.cassandra.query;

import com.datastax.driver.core.ConsistencyLevel;

/**
 * The consistency levels a query can ask for. Each name is the driver's level of the same name.
 */
public enum Consistency
{
	ANY(ConsistencyLevel.ANY), ONE(ConsistencyLevel.ONE), LOCAL_ONE(ConsistencyLevel.LOCAL_ONE), LOCAL_QUORUM(ConsistencyLevel.LOCAL_QUORUM);

	private ConsistencyLevel consistency;

	private Consistency(ConsistencyLevel consistency)
	{
		this.consistency = consistency;
	}

	public ConsistencyLevel getConsistency()
	{
		return consistency;
	}
}

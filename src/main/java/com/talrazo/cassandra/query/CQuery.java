/*
 * Declares what AccessWrapper needs to run a query: the driver Statement and its text, the target
 * keyspace and table, a consistency setter and the column values the query was built with.
 */
package com.talrazo.cassandra.query;

import com.datastax.driver.core.Statement;

/**
 * A query that AccessWrapper runs. It gives its statement, text, keyspace and table, and the
 * column values it was built with.
 */
public interface CQuery
{
	QueryAttributes getQueryAttributes();

	String getQueryString() throws Exception;

	void setConsistency(Consistency consistency);

	Statement getQueryStatement();

	String getKeyspaceName();

	String getTableName();
}

/*
 * Hook that receives each CQuery before it runs. It may throw any exception.
 */
package com.talrazo.framework.cassandra;

import com.talrazo.cassandra.query.CQuery;

/**
 * Called before each query that AccessWrapper.execute(CQuery) runs. The class is named by
 * cassandra.PreQueryExecutionClassname; an exception stops the query.
 */
public interface PreQueryExecution
{
	void process(CQuery query) throws Exception;
}

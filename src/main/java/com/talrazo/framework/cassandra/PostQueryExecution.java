/*
 * Hook that receives each CQuery after it runs. It may throw any exception.
 */
package com.talrazo.framework.cassandra;

import com.talrazo.cassandra.query.CQuery;

/**
 * Called after each query that AccessWrapper.execute(CQuery) has run. The class is named by
 * cassandra.PostQueryExecutionClassname.
 */
public interface PostQueryExecution
{
	void process(CQuery query) throws Exception;
}

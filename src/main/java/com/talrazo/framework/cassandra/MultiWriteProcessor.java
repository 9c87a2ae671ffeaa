/*
 * Callback that, given a query, returns the names of extra clusters to run it on.
 */
package com.talrazo.framework.cassandra;

import com.talrazo.cassandra.query.CQuery;

import java.util.Set;

/**
 * Names the other clusters a query is repeated on. The class is named by
 * cassandra.MultiWriteProcessorClassname.
 */
public interface MultiWriteProcessor
{
	Set<String> getClusterNames(CQuery query) throws Exception;
}

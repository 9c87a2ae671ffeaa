package com.talrazo.framework.cassandra;

/**
 * The type of the metrics handler named by cassandra.CustomCassandraMetricsClassname.
 */
public interface CassandraMetricsHandler
{
}

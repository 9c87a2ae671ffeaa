package com.talrazo.framework.cassandra;

/**
 * The default metrics handler, which sends nothing.
 */
public class DummyCassandraMetricsHandler implements CassandraMetricsHandler
{
}

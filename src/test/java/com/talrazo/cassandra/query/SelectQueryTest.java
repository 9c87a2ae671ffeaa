/*
 * Checks how SelectQuery turns select columns, conditions, IN lists, ordering, limits, TTL and
 * WRITETIME columns and filtering into CQL text and a driver Statement. Most tests compare the
 * exact text, so clause order, commas and spacing are part of what is checked. Two tests change
 * static CassandraConstants fields (allowFiltering, maxSelectLimit) and put them back in finally.
 * One registers table schemas in CassandraSchemaHolder. That state is shared with every other test
 * in the same JVM.
 */
package com.talrazo.cassandra.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.Statement;
import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.framework.cassandra.CassandraSchema;
import com.talrazo.framework.cassandra.CassandraSchemaHolder;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class SelectQueryTest
{
	@Test
	public void buildsColumnsComparisonsInOrderAndLimit() throws Exception
	{
		// The expected text keeps conditions in the order they were added, joined with AND, with
		// strings quoted and numbers bare. A second bound on the same column (b>1 then b<9) is
		// kept beside the first, not put in its place.
		SelectQuery query = new SelectQuery("ks", "t");
		query.addSelectColumns(Arrays.asList("a", "b"));
		query.addCondition("a", "x", SelectQuery.ComparisonConstants.EQUAL_TO);
		query.addCondition("b", 1, SelectQuery.ComparisonConstants.GREATER_THAN);
		query.addCondition("b", 9, SelectQuery.ComparisonConstants.LESSER_THAN);
		query.addCondition("c", 2, SelectQuery.ComparisonConstants.GREATER_THAN_OR_EQUAL_TO);
		query.addCondition("c", 8, SelectQuery.ComparisonConstants.LESSER_THAN_OR_EQUAL_TO);
		// The IN values come out as d IN (1,2,3), with no spaces after the commas.
		query.addInClause("d", 1, 2, 3);
		query.addOrderBy("b", SelectQuery.OrderByConstraints.DESC);
		query.setLimit(5);
		// The expected text fixes the clause order: select list, FROM keyspace.table, WHERE, ORDER
		// BY, LIMIT, then a closing semicolon.
		assertEquals("SELECT a,b FROM ks.t WHERE a='x' AND b>1 AND b<9 AND c>=2 AND c<=8 AND d IN (1,2,3) ORDER BY b DESC LIMIT 5;",
			query.getQueryString());
		// Query attributes map a column to its value. For an IN clause the value is the values
		// joined by commas, and using one sets isInConditionUsed.
		assertEquals("x", query.getQueryAttributes().get("a"));
		assertEquals("1,2,3", query.getQueryAttributes().get("d"));
		assertTrue(query.isInConditionUsed());
	}

	@Test
	public void distinctGivesTheSameStatementOnEveryBuild() throws Exception
	{
		SelectQuery query = new SelectQuery("ks", "t");
		query.setDistinctColumns(new ArrayList<>(Arrays.asList("a")));
		query.addSelectColumn("a");
		// Both asserts expect the same text, so building the string must not change the query. If
		// it did, for example by adding "a" again, the statement would come out differently.
		assertEquals("SELECT DISTINCT a FROM ks.t;", query.getQueryString());
		assertEquals("SELECT DISTINCT a FROM ks.t;", query.getQueryStatement().toString());
	}

	@Test
	public void selectsTtlAndWritetimeColumns() throws Exception
	{
		SelectQuery query = new SelectQuery("ks", "t");
		query.addSelectColumn("a");
		query.addFunctionColumns(SelectQuery.FunctionTypes.TTL, "b");
		// The regex accepts the two function columns in either order, but always before the plain
		// column "a". The repeated "c" must give a single writetime(c).
		query.addFunctionColumns(SelectQuery.FunctionTypes.WRITETIME, Arrays.asList("c", "c"));
		String text = query.getQueryString();
		assertTrue(text, text.matches("SELECT (ttl\\(b\\),writetime\\(c\\)|writetime\\(c\\),ttl\\(b\\)),a FROM ks.t;"));
	}

	@Test
	public void allowFilteringOnlyWhenEnabled() throws Exception
	{
		SelectQuery query = new SelectQuery("ks", "t");
		query.allowFiltering();
		// A query with no columns selects *, and ALLOW FILTERING goes just before the semicolon.
		assertEquals("SELECT * FROM ks.t ALLOW FILTERING;", query.getQueryString());
		// With the flag off, allowFiltering throws with this exact message. The finally block
		// turns it back on so later tests can still filter.
		CassandraConstants.allowFiltering = false;
		try
		{
			new SelectQuery("ks", "t").allowFiltering();
			fail("filtering is off");
		}
		catch (Exception e)
		{
			assertEquals("Allowfiltering has been Disabled.", e.getMessage());
		}
		finally
		{
			CassandraConstants.allowFiltering = true;
		}
	}

	@Test
	public void statementCarriesFetchSizeAndConsistency()
	{
		SelectQuery query = new SelectQuery("ks", "t");
		// A new query's statement already carries the default read consistency, before any
		// condition is added.
		assertEquals(CassandraConstants.defaultReadConsistency, query.getQueryStatement().getConsistencyLevel());
		query.addCondition("a", "x", SelectQuery.ComparisonConstants.EQUAL_TO);
		// The two-argument form sets the fetch size and marks the query as paginated. The
		// one-argument form at 96 keeps a fetch size but clears the paginated flag.
		query.setMaximumFetchSize(10, true);
		query.setConsistency(Consistency.LOCAL_QUORUM);
		Statement statement = query.getQueryStatement();
		assertEquals(10, statement.getFetchSize());
		assertEquals(ConsistencyLevel.LOCAL_QUORUM, statement.getConsistencyLevel());
		assertTrue(query.isPaginated());
		query.setMaximumFetchSize(10);
		assertTrue(!query.isPaginated());
	}

	@Test
	public void limitComesFromSetLimitThenTableThenGlobal() throws Exception
	{
		// Traced limits: the global limit is 50 and the "limited" table's schema limit is 20. The
		// "unlimited" table falls back to LIMIT 50 and "limited" gets LIMIT 20. setLimit(0) then
		// drops the LIMIT clause entirely instead of falling back to 20.
		CassandraConstants.maxSelectLimit = 50;
		CassandraSchema schema = new CassandraSchema("ks", "limited");
		schema.setMaxSelectLimit(20);
		CassandraSchemaHolder.setSchema("ks", "limited", schema);
		CassandraSchemaHolder.setSchema("ks", "unlimited", new CassandraSchema("ks", "unlimited"));
		try
		{
			assertEquals("SELECT * FROM ks.unlimited LIMIT 50;", new SelectQuery("ks", "unlimited").getQueryString());
			SelectQuery query = new SelectQuery("ks", "limited");
			assertEquals("SELECT * FROM ks.limited LIMIT 20;", query.getQueryString());
			query.setLimit(0);
			assertEquals("SELECT * FROM ks.limited;", query.getQueryString());
		}
		finally
		{
			// Resets the global limit to 0 so that queries built in later tests have no global
			// limit.
			CassandraConstants.maxSelectLimit = 0;
		}
	}
}

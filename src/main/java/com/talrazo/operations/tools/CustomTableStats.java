/*
 * Builds per-table figure maps from cassandra's TableStatsHolder, filtered by the table list and
 * the ignore flag, and flattens them into a map keyed "keyspace.table" and sorted by name. execute
 * prints one chosen figure per table, and getAggregatedTablesDataSize adds up space_used_total.
 * setArguments chooses the tables before either call; without it the list is empty and all tables
 * are used.
 */
package com.talrazo.operations.tools;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cassandra.tools.NodeProbe;
import org.apache.cassandra.tools.nodetool.stats.TableStatsHolder;

/**
 * Reads one tablestats figure, such as space_used_live, for the tables that tablestats would
 * choose, and sums the space used by them.
 */
public class CustomTableStats extends NodeToolCommand
{
	private static final String SPACE_USED_TOTAL = "space_used_total";

	private List<String> tables = new ArrayList<>();
	private String param = SPACE_USED_TOTAL;
	private boolean ignore;
	private boolean humanReadable;

	public CustomTableStats()
	{
		this(System.out);
	}

	public CustomTableStats(PrintStream out)
	{
		super(out);
	}

	public void setArguments(List<String> tables, String param, boolean ignore, boolean humanReadable)
	{
		// A null list becomes empty, which selects all tables.
		this.tables = (tables != null) ? tables : new ArrayList<String>();
		this.param = param;
		this.ignore = ignore;
		this.humanReadable = humanReadable;
	}

	public void setArguments(List<String> tables, boolean ignore)
	{
		setArguments(tables, SPACE_USED_TOTAL, ignore, false);
	}

	/**
	 * Prints "keyspace.table : param = value" for each chosen table, in name order. A name that is
	 * not a tablestats key gives null.
	 */
	public void execute(NodeProbe probe)
	{
		for (Map.Entry<String, Map<String, Object>> table : tableStats(probe, humanReadable).entrySet())
		{
			out.println(table.getKey() + " : " + param + " = " + table.getValue().get(param));
		}
	}

	/**
	 * Returns the summed space used (live and obsolete sstables) of the chosen tables, in bytes.
	 */
	public long getAggregatedTablesDataSize(NodeProbe probe)
	{
		long total = 0;
		// Passes humanReadable false so that each figure is a plain byte count that parseLong can
		// read; human-readable text such as 1.2 MiB would not parse. Example: tables of 1000 and
		// 2048 bytes give 3048.
		for (Map<String, Object> stats : tableStats(probe, false).values())
		{
			total += Long.parseLong(String.valueOf(stats.get(SPACE_USED_TOTAL)));
		}
		return total;
	}

	/**
	 * Gives each chosen table's figures from cassandra's TableStatsHolder, keyed by
	 * keyspace.table. Its map holds total_number_of_tables and, per keyspace, a map whose
	 * "tables" entry maps each table name to its figures.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Object>> tableStats(NodeProbe probe, boolean humanReadable)
	{
		Map<String, Map<String, Object>> result = new TreeMap<>();
		Map<String, Object> keyspaces = new TableStatsHolder(probe, humanReadable, ignore, tables).convert2Map();
		for (Map.Entry<String, Object> keyspace : keyspaces.entrySet())
		{
			// Skips non-map entries such as total_number_of_tables, leaving only keyspace maps.
			if (keyspace.getValue() instanceof Map)
			{
				Map<String, Object> tableMap = (Map<String, Object>) ((Map<String, Object>) keyspace.getValue()).get("tables");
				for (Map.Entry<String, Object> table : tableMap.entrySet())
				{
					// Table t of keyspace ks is stored as ks.t, and the TreeMap keeps the keys in
					// name order for execute.
					result.put(keyspace.getKey() + "." + table.getKey(), (Map<String, Object>) table.getValue());
				}
			}
		}
		return result;
	}
}

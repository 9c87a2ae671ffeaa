/*
 * Holds the schema path, properties path and keyspace list that every test shares, plus helpers
 * that write temporary files and open a direct driver connection. Each helper call creates a new
 * temporary file, and none of them delete it.
 */
package com.talrazo.framework.cassandra;

import com.datastax.driver.core.Cluster;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The test schema and properties for the two local clusters, and a driver connection of the
 * test's own for checking what the framework did.
 */
public class TestConfig
{
	public static final String SCHEMA = "src/test/resources/test-schema.xml";
	public static final String PROPERTIES = "src/test/resources/test.properties";
	/**
	 * Listed in the order the schema defines them; SchemaTest compares getKeyspaces with this list
	 * exactly.
	 */
	public static final List<String> KEYSPACES = Arrays.asList("tz_test", "tz_common", "tz_rf3");

	/**
	 * The test properties with the given lines added, in a file of their own.
	 */
	public static String properties(String... lines) throws IOException
	{
		List<String> all = new ArrayList<>(Files.readAllLines(Paths.get(PROPERTIES)));
		all.addAll(Arrays.asList(lines));
		Path file = Files.createTempFile("test", ".properties");
		Files.write(file, all);
		return file.toString();
	}

	public static String file(String text) throws IOException
	{
		Path file = Files.createTempFile("test", ".xml");
		// Writes the text using the platform's default charset.
		Files.write(file, text.getBytes());
		return file.toString();
	}

	public static Cluster direct(String address)
	{
		// The caller owns the returned Cluster and must close it; the tests do so with
		// try-with-resources.
		return Cluster.builder().addContactPoint(address).withoutJMXReporting().build();
	}
}

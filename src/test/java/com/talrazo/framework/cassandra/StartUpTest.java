/*
 * Checks that when backup.required is set, cluster initialisation copies table files from a backup
 * directory into the data directories named in a cassandra yaml, before opening any sessions. It
 * also checks that missing backup settings raise StartUpException. backupAndYaml builds a
 * temporary layout for each test. The same checks run once through Properties and once through a
 * ClusterInitialisationParams bean.
 */
package com.talrazo.framework.cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.framework.input.ClusterInitialisationParams;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

public class StartUpTest
{
	/** A data directory holding tz_test.events and a backup of that table; gives the yaml naming it. */
	private static String[] backupAndYaml() throws Exception
	{
		Path root = Files.createTempDirectory("recovery");
		// The data directory's table folder has a suffix after a dash, while the backup uses
		// keyspace/table with the bare name, so the restore must match one to the other.
		Path table = Files.createDirectories(root.resolve("data/tz_test/events-0123abcd"));
		Files.write(table.resolve("keep.db"), "server".getBytes());
		Path backup = Files.createDirectories(root.resolve("backup/tz_test/events"));
		Files.write(backup.resolve("keep.db"), "backup".getBytes());
		Files.write(backup.resolve("mc-1-big-Data.db"), "restored".getBytes());
		// The yaml lists the data root under data_file_directories, which is how the restore finds
		// the table folder.
		Path yaml = Files.write(root.resolve("cassandra.yaml"), ("data_file_directories:\n    - " + root.resolve("data") + "\n").getBytes());
		// Returned in this order: backup root, yaml path, table folder.
		return new String[] {root.resolve("backup").toString(), yaml.toString(), table.toString()};
	}

	private static String read(String directory, String file) throws Exception
	{
		return new String(Files.readAllBytes(new File(directory, file).toPath()));
	}

	@Test
	public void recoversTheBackupBeforeAnySession() throws Exception
	{
		String[] paths = backupAndYaml();
		Properties properties = new Properties();
		properties.setProperty("backup.required", "true");
		properties.setProperty("backup.directory", paths[0]);
		properties.setProperty("backup.yamlfile", paths[1]);
		// An empty keyspace list, so only the restore is exercised and no sessions are opened.
		AccessWrapper.initialiseCassandraCluster(properties, Collections.<String>emptyList());
		assertEquals("restored", read(paths[2], "mc-1-big-Data.db"));
		// A file missing from the table folder is copied in, but keep.db, present in both, keeps
		// the server's content, so the restore does not overwrite existing files.
		assertEquals("server", read(paths[2], "keep.db"));

		for (String missing : new String[] {"backup.directory", "backup.yamlfile"})
		{
			// Cloned so that removing one setting leaves the full properties for the next round of
			// the loop.
			Properties incomplete = (Properties) properties.clone();
			incomplete.remove(missing);
			try
			{
				AccessWrapper.initialiseCassandraCluster(incomplete, Collections.<String>emptyList());
				fail("no " + missing);
			}
			catch (StartUpException e)
			{
			}
		}
	}

	@Test
	public void initialisesInOneCall() throws Exception
	{
		String[] paths = backupAndYaml();
		ClusterInitialisationParams params = new ClusterInitialisationParams();
		params.setBackUpRequired(true);
		params.setYamlFilePath(paths[1]);
		try
		{
			// Without a backup directory the call throws StartUpException.
			AccessWrapper.initialiseCassandraCluster(params);
			fail("no backup directory");
		}
		catch (StartUpException e)
		{
		}
		params.setBackUpDir(paths[0]);
		params.setDictionaryXMLPath(TestConfig.SCHEMA);
		params.setPathToCassandraProperties(TestConfig.PROPERTIES);
		CassandraConstants.isCassandraEnabled = true;
		// With every path set, one call restores the backup, loads the schema and opens a session
		// for each keyspace in both clusters.
		AccessWrapper.initialiseCassandraCluster(params);
		assertEquals("restored", read(paths[2], "mc-1-big-Data.db"));
		for (String keyspace : TestConfig.KEYSPACES)
		{
			assertNotNull(AccessWrapper.clustersDet.getClusterInfo("Test Cluster").getSessions().get(keyspace));
			assertNotNull(AccessWrapper.clustersDet.getClusterInfo("Second Cluster").getSessions().get(keyspace));
		}
	}
}

/*
 * Reads data_file_directories from the yaml, walks the backup tree two levels down, finds each
 * table's live folder and copies in the backup files missing there. It logs and returns when
 * either the yaml list or the backup folder is missing, logs and skips a table with no live
 * folder, and logs each restored file. Nothing is deleted or overwritten, so running it again
 * copies only the files still missing.
 */
package com.talrazo.recovery.module;

import com.talrazo.cassandra.util.CassandraConstants;
import com.talrazo.cassandra.util.LoggerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.yaml.snakeyaml.Yaml;

/**
 * Restores the table backups kept in CassandraConstants.backUpDir (a folder per keyspace, holding
 * a folder per table) into the data directories that the Cassandra yaml names. Each table's files
 * go into the folder Cassandra keeps for that table (named table or table-id) under its keyspace;
 * files already there are left alone.
 */
public class InitiateRecoveryModule
{
	private String cassandraYamlPath;

	public InitiateRecoveryModule(String cassandraYamlPath)
	{
		this.cassandraYamlPath = cassandraYamlPath;
	}

	public void initiate() throws Exception
	{
		List<String> dataDirectories;
		try (InputStream yaml = new FileInputStream(cassandraYamlPath))
		{
			Map<String, Object> settings = new Yaml().load(yaml);
			// A yaml without data_file_directories gives null here, which is handled below.
			dataDirectories = (List<String>) settings.get("data_file_directories");
		}
		// listFiles gives null when backUpDir is missing or is not a folder.
		File[] keyspaceBackups = new File(CassandraConstants.backUpDir).listFiles(File::isDirectory);
		if (dataDirectories == null || keyspaceBackups == null)
		{
			LoggerUtil.cassandraLogger.log(Level.SEVERE, "RECOVERY: NO DATA DIRECTORIES IN " + cassandraYamlPath + " OR NO BACKUP IN " + CassandraConstants.backUpDir);
			return;
		}
		for (File keyspaceBackup : keyspaceBackups)
		{
			for (File tableBackup : keyspaceBackup.listFiles(File::isDirectory))
			{
				File tableDirectory = findTableDirectory(dataDirectories, keyspaceBackup.getName(), tableBackup.getName());
				if (tableDirectory == null)
				{
					LoggerUtil.cassandraLogger.log(Level.SEVERE, "RECOVERY: NO DATA FOLDER FOR " + keyspaceBackup.getName() + "." + tableBackup.getName());
					continue;
				}
				for (File backupFile : tableBackup.listFiles(File::isFile))
				{
					File restored = new File(tableDirectory, backupFile.getName());
					// Files.copy without options would throw if the target existed, so this check
					// leaves such files untouched.
					if (!restored.exists())
					{
						Files.copy(backupFile.toPath(), restored.toPath());
						LoggerUtil.cassandraLogger.log(Level.INFO, "RECOVERY: RESTORED " + restored);
					}
				}
			}
		}
	}

	/**
	 * The first folder named table or table-id under the keyspace in the data directories.
	 */
	private File findTableDirectory(List<String> dataDirectories, String keyspace, String table)
	{
		// Data directories are tried in yaml order, and the first one with a match wins. Within
		// one directory the order of listFiles is unspecified, so when several folders match, the
		// one used may vary.
		for (String dataDirectory : dataDirectories)
		{
			File[] tableDirectories = new File(dataDirectory, keyspace).listFiles(
				(File file) -> file.isDirectory() && (file.getName().equals(table) || file.getName().startsWith(table + "-")));
			if (tableDirectories != null && tableDirectories.length > 0)
			{
				return tableDirectories[0];
			}
		}
		return null;
	}
}

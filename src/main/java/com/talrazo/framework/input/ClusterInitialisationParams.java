/*
 * Mutable bean that bundles the file paths, the backup choice and the local datacenter for one
 * start-up call, so they travel as a single argument. The setters store values as given, without
 * checks. backUpRequired starts false, and every String starts null until set.
 */
package com.talrazo.framework.input;

/**
 * What AccessWrapper.initialiseCassandraCluster(ClusterInitialisationParams) needs to recover,
 * create the schema and open the sessions in one call.
 */
public class ClusterInitialisationParams
{
	private boolean backUpRequired;
	private String backUpDir;
	private String yamlFilePath;
	private String dictionaryXMLPath;
	private String pathToCassandraProperties;
	private String replicationXMLPath;
	private String localDC;

	public boolean isBackUpRequired()
	{
		return backUpRequired;
	}

	public void setBackUpRequired(boolean backUpRequired)
	{
		this.backUpRequired = backUpRequired;
	}

	public String getBackUpDir()
	{
		return backUpDir;
	}

	public void setBackUpDir(String backUpDir)
	{
		this.backUpDir = backUpDir;
	}

	public String getYamlFilePath()
	{
		return yamlFilePath;
	}

	public void setYamlFilePath(String yamlFilePath)
	{
		this.yamlFilePath = yamlFilePath;
	}

	public String getDictionaryXMLPath()
	{
		return dictionaryXMLPath;
	}

	public void setDictionaryXMLPath(String dictionaryXMLPath)
	{
		this.dictionaryXMLPath = dictionaryXMLPath;
	}

	public String getPathToCassandraProperties()
	{
		return pathToCassandraProperties;
	}

	public void setPathToCassandraProperties(String pathToCassandraProperties)
	{
		this.pathToCassandraProperties = pathToCassandraProperties;
	}

	public String getReplicationXMLPath()
	{
		return replicationXMLPath;
	}

	public void setReplicationXMLPath(String replicationXMLPath)
	{
		this.replicationXMLPath = replicationXMLPath;
	}

	public String getLocalDC()
	{
		return localDC;
	}

	public void setLocalDC(String localDC)
	{
		this.localDC = localDC;
	}
}

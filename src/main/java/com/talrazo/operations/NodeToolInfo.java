/*
 * Holds one node's JMX address and credentials and hands them to NodeTool.getNodeProbe on each
 * getNodeProbe call. toString gives host:port, so host h with port 7199 prints as h:7199.
 */
package com.talrazo.operations;

import org.apache.cassandra.tools.NodeProbe;

/**
 * One node that NodeTool runs an operation on, with its JMX port and credentials.
 */
public class NodeToolInfo
{
	String host, port, username, password;

	public NodeToolInfo(String host, String port, String username, String password)
	{
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	public NodeProbe getNodeProbe()
	{
		return NodeTool.getNodeProbe(host, port, username, password);
	}

	@Override
	public String toString()
	{
		return host + ":" + port;
	}
}

/*
 * Implements the driver's Host.StateListener. Each of the four host callbacks goes through
 * hostEvent with a fixed event name, which logs the host and its datacenter and then forwards to
 * the static notifier. Registration and unregistration are only logged.
 */
package com.talrazo.framework.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Host;
import com.talrazo.cassandra.util.LoggerUtil;

import java.util.logging.Level;

/**
 * Logs the driver's host events and passes them to the notifier when one is set.
 */
public class HostListener implements Host.StateListener
{
	/**
	 * Static, so one notifier serves every HostListener instance. While it is null, events are
	 * only logged.
	 */
	public static CassandraNotifier notifierClass;

	private void hostEvent(String event, Host host)
	{
		LoggerUtil.cassandraLogger.log(Level.INFO, "HOST " + event + " : " + host + " datacenter: " + host.getDatacenter());
		if (notifierClass != null)
		{
			notifierClass.hostStateChanged(event, host);
		}
	}

	@Override
	public void onAdd(Host host)
	{
		hostEvent("ADDED", host);
	}

	@Override
	public void onUp(Host host)
	{
		hostEvent("UP", host);
	}

	@Override
	public void onDown(Host host)
	{
		hostEvent("DOWN", host);
	}

	@Override
	public void onRemove(Host host)
	{
		hostEvent("REMOVED", host);
	}

	@Override
	public void onRegister(Cluster cluster)
	{
		LoggerUtil.cassandraLogger.log(Level.INFO, "HostListener registered with cluster " + cluster.getClusterName());
	}

	@Override
	public void onUnregister(Cluster cluster)
	{
		LoggerUtil.cassandraLogger.log(Level.INFO, "HostListener unregistered from cluster " + cluster.getClusterName());
	}
}

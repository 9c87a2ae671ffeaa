/*
 * Callback for host events. HostListener passes ADDED, UP, DOWN or REMOVED as the event.
 */
package com.talrazo.framework.cassandra;

import com.datastax.driver.core.Host;

/**
 * Receives the host events that HostListener sees. The class is named by cassandra.classname.
 */
public interface CassandraNotifier
{
	void hostStateChanged(String event, Host host);
}

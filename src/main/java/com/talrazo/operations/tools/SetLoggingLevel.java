/*
 * Runs cassandra's setlogginglevel command through NodeToolCommand.run, with the class qualifier
 * and the level as its two positional arguments.
 */
package com.talrazo.operations.tools;

import java.io.PrintStream;

import org.apache.cassandra.tools.NodeProbe;

/**
 * Sets the node's logging level for a class or package, as nodetool setlogginglevel. Empty class
 * and level reset the node to its configured levels.
 */
public class SetLoggingLevel extends NodeToolCommand
{
	public SetLoggingLevel(PrintStream out)
	{
		super(out);
	}

	public void execute(NodeProbe probe, String classQualifier, String level)
	{
		// Order matters: the class qualifier comes first, then the level, for example
		// org.apache.cassandra and DEBUG.
		run(probe, org.apache.cassandra.tools.nodetool.SetLoggingLevel.class, org.apache.cassandra.tools.nodetool.SetLoggingLevel::execute,
				classQualifier, level);
	}
}

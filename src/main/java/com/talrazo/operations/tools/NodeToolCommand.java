/*
 * Base for the tool classes. Each subclass keeps a print stream and forwards to run with
 * cassandra's command class and its execute method. run builds the command from argument strings
 * as the command line would, redirects the probe's output to the stream, then executes.
 */
package com.talrazo.operations.tools;

import io.airlift.command.SingleCommand;

import java.io.PrintStream;
import java.util.function.BiConsumer;

import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.tools.NodeProbe;
import org.apache.cassandra.tools.Output;

/**
 * Shared base of the tools: holds the stream they print to and runs cassandra's own nodetool
 * commands with their output sent there.
 */
abstract class NodeToolCommand
{
	static
	{
		// On newer JDKs cassandra's FileUtils fails in its static initialiser on the client side
		// unless the client configuration is set up first. Calling it again is harmless.
		DatabaseDescriptor.clientInitialization();
	}

	protected final PrintStream out;

	NodeToolCommand(PrintStream out)
	{
		this.out = out;
	}

	/**
	 * Parses the command class with its command-line arguments, points the probe's output at this
	 * stream and executes the command. Cassandra declares execute protected in the commands' base
	 * class and public in each command, so the caller passes it as a method reference.
	 */
	<C> void run(NodeProbe probe, Class<C> command, BiConsumer<C, NodeProbe> execute, String... args)
	{
		C parsed = SingleCommand.singleCommand(command).parse(args);
		// Sends both standard and error output to the same stream. This must come before execute,
		// and the probe keeps this output afterwards.
		probe.setOutput(new Output(out, out));
		execute.accept(parsed, probe);
	}
}

/*
 * Starts a separate Java process that runs stubs/PlatformStandIn.java and keeps every line it
 * prints in a list. A daemon thread reads the output into that list, and the list's own monitor
 * guards it. The constructor blocks until a READY line appears. Tests then poll lines and
 * awaitLine for event lines. close kills the process and waits for it to exit.
 */
package cn.cyrelio.mobilevideo.activity;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs stubs/PlatformStandIn.java as its own process on loopback and keeps the lines it prints.
 */
final class StandIn implements AutoCloseable
{
	private final Process process;
	private final List<String> lines = new ArrayList<String>();

	StandIn(String... options) throws Exception
	{
		List<String> command = new ArrayList<String>();
		// The child runs on the same Java installation as the tests. The script path is relative,
		// so it resolves against the working directory that ProcessBuilder inherits from the test
		// JVM.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("stubs/PlatformStandIn.java");
		for (String option : options)
		{
			command.add(option);
		}
		// Merging stderr into stdout means a stack trace from the child also lands in lines and in
		// the startup failure message.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread()
		{
			public void run()
			{
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
				{
					for (String line; (line = in.readLine()) != null;)
					{
						// The reader thread appends here while test threads copy the list in
						// lines(), so both sides lock the same list.
						synchronized (lines)
						{
							lines.add(line);
						}
					}
				} catch (Exception e)
				{
					// the process ended
				}
			}
		};
		// As a daemon, a reader still blocked in readLine never keeps the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		// PlatformStandIn prints READY only after all its server sockets are bound. If that takes
		// more than 60 s, the test fails with all the output collected so far.
		assertTrue("stand-in did not start: " + lines(""), awaitLine("READY", 60000));
	}

	/** The lines printed so far that start with prefix. */
	List<String> lines(String prefix)
	{
		List<String> found = new ArrayList<String>();
		synchronized (lines)
		{
			for (String line : lines)
			{
				if (line.startsWith(prefix))
				{
					found.add(line);
				}
			}
		}
		return found;
	}

	/**
	 * Polls every 20 ms until a matching line exists or the deadline passes. The check after the
	 * loop lets a line that arrives right at the deadline still count.
	 */
	boolean awaitLine(String prefix, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (lines(prefix).isEmpty() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		return !lines(prefix).isEmpty();
	}

	@Override
	public void close() throws Exception
	{
		// waitFor blocks until the child has exited, so its fixed server ports are not still held
		// when the next test starts another one.
		process.destroy();
		process.waitFor();
	}
}

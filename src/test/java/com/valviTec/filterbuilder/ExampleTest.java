/*
 * Runs the example launcher in a separate JVM on a copy of the example configuration with its
 * ports rewritten. It sends one XML request through the running graph over TCP, then presses Enter
 * and checks that the process exits with 0. The child's stdout and stderr go to one file, which is
 * read only after the process has ended, so both the dump of the request and the shutdown hook's
 * message are in it.
 */
package com.valviTec.filterbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The README's example, run as a user runs it, on the example configuration moved to test ports.
 */
public class ExampleTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void j22ExampleRunsTheLibraryUntilEnter() throws Exception {
		File config = folder.newFile("example.xml");
		String example = new String(Files.readAllBytes(Paths.get("examples/example.xml")), StandardCharsets.UTF_8);
		// Each occurrence of 9008 becomes 20122 and each 9009 becomes 20123. If the example file
		// stops holding those literals, the copy keeps its own ports and the connects below fail.
		Files.write(config.toPath(), example.replace("9008", "20122").replace("9009", "20123").getBytes(StandardCharsets.UTF_8));
		File output = folder.newFile("output.txt");
		// The launcher is run in source-file mode, as a .java path given to the java command, with
		// the test's own class path and an add-exports for the JDK's internal serializer package.
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"--add-exports", "java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED",
			"-cp", System.getProperty("java.class.path"), "examples/FilterBuilderExample.java", config.getPath())
			.redirectErrorStream(true).redirectOutput(output).start();
		try {
			// connect retries for about five seconds, which covers the child JVM starting and its
			// sockets opening. The receiving socket on 20123 is opened before the sending one, so
			// it is already connected when the request goes out.
			try (Socket listener = RecordingFilter.connect(20123); Socket sender = RecordingFilter.connect(20122)) {
				Thread.sleep(300);
				sender.getOutputStream().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Request from=\"me\" action=\"Hello\"/>\n".getBytes(StandardCharsets.UTF_8));
				BufferedReader received = new BufferedReader(new InputStreamReader(listener.getInputStream(), StandardCharsets.UTF_8));
				// The receiver gets the document as text: the XML declaration on the first line
				// and the Request element with its action on the next.
				assertTrue(received.readLine().startsWith("<?xml"));
				assertTrue(received.readLine().contains("action=\"Hello\""));
			}
			OutputStream input = process.getOutputStream();
			// A newline ends System.in.read in the child, which then calls System.exit(0); that
			// runs the shutdown hook that destroys the application.
			input.write('\n');
			input.flush();
			assertTrue(process.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, process.exitValue());
		} finally {
			// destroyForcibly in finally ends the child if an assertion or the wait failed, so no
			// JVM is left holding the ports.
			process.destroyForcibly();
		}
		String printed = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		// "From: Previous" shows that a filter of the graph printed the request, and
		// "filterbuilder stopped" shows that the shutdown hook ran.
		assertTrue(printed, printed.contains("From: Previous") && printed.contains("filterbuilder stopped"));
	}
}

/*
 * Runs the command line program through Cli and checks its help text, its version line, that an
 * interactive run keeps going, and that an incomplete view call is refused.
 */
package fntd.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fntd.Cli;
import fntd.Fixture;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Start of the command line program.
 */
public class StandaloneTest {

	@Test
	public void helpListsTheSevenCommandsAndNoCommandIsReported() throws Exception {
		File dir = Fixture.dir("start");
		Cli help = Cli.run(dir, "--help");
		assertEquals(0, help.exitCode);
		for (String command : new String[] { "process", "view", "unpack", "subset", "editOptions", "defaultOptions", "adaptImage" }) {
			// Each command must begin a line after two spaces and be followed by a space; out and
			// err are searched together, so either stream may carry the help.
			assertTrue(command, Pattern.compile("^  " + command + " ", Pattern.MULTILINE).matcher(help.out + help.err).find());
		}
		assertTrue(Cli.run(dir).out.contains("No command given... please use --help to display options."));
	}

	@Test
	public void commandsPrintTheVersionStatementWithVersionAndBuildDate() throws Exception {
		Cli cli = Cli.run(Fixture.dir("version"), "defaultOptions");
		assertEquals(0, cli.exitCode);
		// The version must be three dot-separated numbers, followed by the build time in
		// parentheses as year-month-day hours:minutes.
		assertTrue(cli.out, Pattern.compile("# This is .* Version: \\d+\\.\\d+\\.\\d+ \\(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\)").matcher(cli.out).find());
	}

	@Test
	public void interactiveProcessKeepsRunningWithItsWindow() throws Exception {
		File dir = Fixture.dir("process-x");
		File options = Fixture.options(dir, "options.xml", o -> { });
		Process p = Cli.start(dir, "fntd.interfaces.Standalone", "process", "-s", "X", "-i", Fixture.image().getPath(), "-o", options.getPath(), "-x");
		try {
			// waitFor returning false means the process was still alive after 8 seconds. The
			// finally block kills it and waits, so the process cannot outlive the test.
			assertFalse(p.waitFor(8, TimeUnit.SECONDS));
		} finally {
			p.destroyForcibly().waitFor();
		}
	}

	@Test
	public void viewOfUnpackedFilesNeedsAllFour() throws Exception {
		Cli cli = Cli.run(Fixture.dir("view-incomplete"), "view", "-s", "S", "-i", "S_processedImage.tif");
		assertEquals(1, cli.exitCode);
		assertTrue(cli.err.contains("Please give all file paths for image, options, and results - and a sample ID."));
	}
}

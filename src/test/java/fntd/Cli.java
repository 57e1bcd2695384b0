package fntd;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class of the program in a JVM of its own, in a given working directory, as a user does
 * with java -jar FNTD.jar.
 */
public class Cli {

	public final int exitCode;
	public final String out;
	public final String err;

	Cli(int exitCode, String out, String err) {
		this.exitCode = exitCode;
		this.out = out;
		this.err = err;
	}

	/** runs the command line program (fntd.interfaces.Standalone) with the given arguments */
	public static Cli run(File dir, String... args) throws Exception {
		Process p = start(dir, "fntd.interfaces.Standalone", args);
		if (!p.waitFor(180, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("command did not end: " + Arrays.toString(args));
		}
		return new Cli(p.exitValue(), read(dir, "cli.out"), read(dir, "cli.err"));
	}

	/** starts a main class; its output goes to cli.out and cli.err in dir */
	public static Process start(File dir, String mainClass, String... args) throws Exception {
		dir.mkdirs();
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir)
				.redirectOutput(new File(dir, "cli.out")).redirectError(new File(dir, "cli.err")).start();
	}

	private static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}
}

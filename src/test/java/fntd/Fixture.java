package fntd;

import static org.junit.Assert.assertEquals;

import fntd.core.io.SaveImage;
import fntd.core.options.FNTDoptions;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Test data shared by the test classes: the synthetic stack as a TIFF file, option files, and the results
 * of the process command, each made once per test run under target/test-work.
 */
public class Fixture {

	public static final File WORK = new File("target/test-work").getAbsoluteFile();
	private static final Map<String, File> DONE = new HashMap<>();

	/** a new empty directory under target/test-work */
	public static synchronized File dir(String name) {
		File dir = new File(WORK, name);
		deleteAll(dir);
		dir.mkdirs();
		return dir;
	}

	/** the synthetic stack (SyntheticStack, seed 1) as TIFF */
	public static synchronized File image() throws Exception {
		File file = new File(WORK, "S.tif");
		if (!DONE.containsKey("image")) {
			WORK.mkdirs();
			SaveImage.saveTIFF(SyntheticStack.create(1), file.getPath());
			DONE.put("image", file);
		}
		return file;
	}

	/** an option file with the default options, changed by change */
	public static File options(File dir, String name, Consumer<FNTDoptions> change) throws Exception {
		FNTDoptions options = new FNTDoptions();
		change.accept(options);
		File file = new File(dir, name);
		options.saveAsXML(file.getPath());
		return file;
	}

	/** the options of the Bartz2014 corrections and the angular correction */
	public static void bartz(FNTDoptions options) {
		options.correctionOptions.correctionSpherAbb = "Bartz2014";
		options.correctionOptions.correctionFOVuniform = "Bartz2014";
		options.correctionOptions.correctionFluctuation = "Bartz2014";
		options.correctionOptions.correctionAngular = "Cosine";
	}

	/**
	 * The directory in which "process -s S -i S.tif -o options.xml [flag]" ran, with the options given by name
	 * ("default" or "bartz"), once per name and flag.
	 */
	public static synchronized File processed(String optionsName, String flag) throws Exception {
		String key = optionsName + flag;
		if (!DONE.containsKey(key)) {
			File dir = dir("process-" + optionsName + flag);
			File options = options(dir, "options.xml", optionsName.equals("bartz") ? Fixture::bartz : o -> { });
			Cli cli = flag.isEmpty()
					? Cli.run(dir, "process", "-s", "S", "-i", image().getPath(), "-o", options.getPath())
					: Cli.run(dir, "process", "-s", "S", "-i", image().getPath(), "-o", options.getPath(), flag);
			assertEquals(cli.err, 0, cli.exitCode);
			DONE.put(key, dir);
		}
		return DONE.get(key);
	}

	/** a CSV file as written by the results classes: column name -> values */
	public static Map<String, double[]> readCsv(File file) throws Exception {
		List<String> lines = Files.readAllLines(file.toPath());
		String[] names = lines.get(0).split(",");
		Map<String, double[]> columns = new HashMap<>();
		for (int j = 0; j < names.length; j++) {
			double[] values = new double[lines.size() - 1];
			for (int i = 1; i < lines.size(); i++) {
				values[i - 1] = Double.parseDouble(lines.get(i).split(",")[j]);
			}
			columns.put(names[j].trim(), values);
		}
		return columns;
	}

	private static void deleteAll(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteAll(f);
			}
		}
		file.delete();
	}
}

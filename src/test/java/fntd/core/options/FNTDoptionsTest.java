/*
 * Tests option handling three ways. The defaultOptions command writes a file that reads back as
 * the defaults. Files marked as versions 2.0 and 2.1 read with a warning, while a file without a
 * version attribute makes editOptions exit with code 1. The options dialog, driven through
 * Dialogs, stores edits on OK and none on Cancel. Every comparison goes through values, which
 * turns each non-static field of the six option groups into one line of a string, so any differing
 * field shows up in the assertion message.
 */
package fntd.core.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fntd.Cli;
import fntd.Dialogs;
import fntd.Fixture;

import java.awt.Dialog;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class FNTDoptionsTest {

	/** all option values, field by field */
	static String values(FNTDoptions options) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object set : new Object[] { options.sampleOptions, options.processingOptions, options.trackerOptions,
				options.linkerOptions, options.correctionOptions, options.calibrationOptions }) {
			for (Field f : set.getClass().getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					// Wrapping the value in an array and using deepToString prints arrays by
					// content and null as null, so equal options give equal lines.
					sb.append(set.getClass().getSimpleName()).append('.').append(f.getName()).append('=').append(Arrays.deepToString(new Object[] { f.get(set) })).append('\n');
				}
			}
		}
		return sb.toString();
	}

	@Test
	public void defaultOptionFileReadsBackAsTheDefaults() throws Exception {
		File dir = Fixture.dir("defaultOptions");
		Cli cli = Cli.run(dir, "defaultOptions", "-o", "default.xml");
		assertEquals(0, cli.exitCode);
		assertTrue(cli.out.contains("Option file stored as: default.xml"));
		// The file name is relative to dir, the working directory of the child JVM.
		assertEquals(values(new FNTDoptions()), values(new FNTDoptions(new File(dir, "default.xml").getPath())));
	}

	@Test
	public void olderFileVersionsReadWithWarningAndUnversionedFilesAreRefused() throws Exception {
		File dir = Fixture.dir("optionVersions");
		FNTDoptions changed = new FNTDoptions();
		changed.linkerOptions.maxDisplacement = 7.5;
		changed.correctionOptions.correctionFluctuation = "Bartz2014";
		File file = new File(dir, "changed.xml");
		changed.saveAsXML(file.getPath());
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");

		PrintStream err = System.err;
		for (String version : new String[] { "2.0", "2.1" }) {
			File old = new File(dir, version + ".xml");
			// Only the version attribute is rewritten, so the values stay those of changed, with
			// maxDisplacement and correctionFluctuation off their defaults.
			Files.write(old.toPath(), xml.replace("FileVersion=\"2.2\"", "FileVersion=\"" + version + "\"").getBytes("UTF-8"));
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// System.err is swapped for a buffer to capture the warning and restored in finally,
			// so a failed assertion does not leave it redirected.
			System.setErr(new PrintStream(buffer, true));
			try {
				assertEquals(values(changed), values(new FNTDoptions(old.getPath())));
			} finally {
				System.setErr(err);
			}
			assertTrue(buffer.toString().contains("Old file format for options detected"));
		}

		// Removing the attribute together with its leading space leaves the XML well formed but
		// without any version.
		Files.write(new File(dir, "none.xml").toPath(), xml.replace(" FileVersion=\"2.2\"", "").getBytes("UTF-8"));
		Cli cli = Cli.run(dir, "editOptions", "-o", "none.xml");
		assertEquals(1, cli.exitCode);
		// The unversioned file is read through the command line, where the refusal shows as exit
		// code 1 and a message on standard error.
		assertTrue(cli.err.contains("Incompatible (<2.0) option file format detected"));
	}

	@Test
	public void dialogStoresTheEditedValuesOnOkAndNoneOnCancel() throws Exception {
		FNTDoptions options = new FNTDoptions();
		AtomicBoolean ok = new AtomicBoolean();
		// getValuesViaDialog does not return until the dialog closes, so it runs in its own thread
		// and hands its result to the test thread through an AtomicBoolean.
		Thread dialog = new Thread(() -> ok.set(options.getValuesViaDialog()));
		dialog.start();
		Dialog main = Dialogs.waitFor("FNTD options");
		// Each call sets only the first text field of one sub-dialog; the expected options below
		// differ from the defaults in exactly those five fields.
		Dialogs.editSubDialog(main, "Sample Options...", "Sample Options", "edited sample");
		Dialogs.editSubDialog(main, "Processing Options...", "FNTD Processing Options", "7");
		Dialogs.editSubDialog(main, "Tracker Options...", "FNTD Tracker Options", "4");
		Dialogs.editSubDialog(main, "Linker Options...", "FNTD Linker Options", "2.5");
		Dialogs.editSubDialog(main, "Correction Options...", "FNTD Correction Options", "60");
		Dialogs.press(main, "OK").join();
		dialog.join();

		FNTDoptions expected = new FNTDoptions();
		expected.sampleOptions.description = "edited sample";
		expected.processingOptions.criticalDistance = 7;
		expected.trackerOptions.rad = 4;
		expected.linkerOptions.maxDisplacement = 2.5;
		expected.correctionOptions.backgroundWindowSize = 60;
		assertTrue(ok.get());
		assertEquals(values(expected), values(options));

		// Second round: a linker value is entered and accepted in its sub-dialog, but the main
		// dialog is cancelled, so the call must return false and leave every field as before.
		String before = values(options);
		dialog = new Thread(() -> ok.set(options.getValuesViaDialog()));
		dialog.start();
		main = Dialogs.waitFor("FNTD options");
		Dialogs.editSubDialog(main, "Linker Options...", "FNTD Linker Options", "9");
		Dialogs.press(main, "Cancel").join();
		dialog.join();
		assertFalse(ok.get());
		assertEquals(before, values(options));
	}
}

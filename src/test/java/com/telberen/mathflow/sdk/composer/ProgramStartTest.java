/*
 * Runs each composer's main in a child JVM with this test's classpath, in the temporary folder,
 * and captures the exit code, stdout and stderr. The tests cover the usage text, a refused
 * licence, and a last option given without its value.
 */
package com.telberen.mathflow.sdk.composer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts each program as a user does, in a child java process on the built classes.
 */
class ProgramStartTest {

	@TempDir
	Path dir;

	private String[] run(String program, String... args) throws Exception {
		// Uses the same java executable and classpath as the running tests, so the built classes
		// are found.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "com.telberen.mathflow.sdk.composer." + program));
		cmd.addAll(Arrays.asList(args));
		Path out = dir.resolve("out.txt"), err = dir.resolve("err.txt");
		// Output files a program writes by default, such as doc_out.xml, land in the temporary
		// folder.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile())
				.redirectOutput(out.toFile()).redirectError(err.toFile()).start();
		int rc = p.waitFor();
		return new String[] { "" + rc, Files.readString(out, StandardCharsets.UTF_8), Files.readString(err, StandardCharsets.UTF_8) };
	}

	@Test
	void withNoArgumentsEachProgramPrintsItsUsage() throws Exception {
		for (String program : new String[] { "EquationComposer", "DocumentComposer" }) {
			String[] r = run(program);
			// With no arguments, the program prints usage with the defaults and exits with 0.
			assertEquals("0", r[0], program);
			assertTrue(r[1].contains("Usage: " + program + " -license <filename | product_key>"), r[1]);
			assertTrue(r[1].contains("verbosity = normal"), r[1]);
		}
	}

	@Test
	void aRefusedLicenseStopsEachProgram() throws Exception {
		// The key is refused, so the run exits with 1 and reports the licence error on stderr.
		String[] r = run("EquationComposer", "-license", "AAAAAAA-BBBBBB-C", "-mathml", "<math><mi>x</mi></math>");
		assertEquals("1", r[0]);
		assertTrue(r[2].contains("The license for Equation Composer for Java is invalid"), r[2]);
		assertTrue(r[2].contains("error: A valid license is required"), r[2]);

		Path doc = Files.writeString(dir.resolve("doc.xml"), "<p><math><mi>x</mi></math></p>");
		r = run("DocumentComposer", "-license", "AAAAAAA-BBBBBB-C", "-inputdoc", doc.toString());
		assertEquals("1", r[0]);
		assertTrue(r[2].contains("The license for Document Composer for Java is invalid"), r[2]);
		assertTrue(r[2].contains("error: A valid license is required"), r[2]);
		// No output document appears, so processing never began.
		assertTrue(Files.notExists(dir.resolve("doc_out.xml")));
	}

	@Test
	void anOptionGivenLastWithoutItsValueIsReported() throws Exception {
		// -verbosity comes last and has no value: it is reported and defaulted, and no exception
		// text reaches stderr.
		String[] r = run("EquationComposer", "-license", "AAAAAAA-BBBBBB-C", "-mathml", "<math><mi>x</mi></math>", "-verbosity");
		assertEquals("1", r[0]);
		assertTrue(r[2].contains("No value provided for verbosity. Will use default value of normal."), r[2]);
		assertFalse(r[2].contains("Exception"), r[2]);
	}
}

/*
 * Checks both composers' option setters, their options files, and where refusal messages are
 * written. Before each test System.err is replaced by an in-memory stream, so the messages printed
 * there can be matched line by line. A setter throws IllegalArgumentException on a refused value
 * and leaves a fallback; reading a bad options file reports and falls back without throwing.
 */
package com.telberen.mathflow.sdk.composer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmefen.constants.OperatorDictionary;
import welmefen.util.DSIProductInfo;

/**
 * Options files, the rules of the option setters, and where the composers' messages go.
 */
class ComposerOptionsTest {

	@TempDir
	Path dir;

	/**
	 * Both streams are saved even though only System.err is replaced, so restoreStreams puts back
	 * whatever the test found.
	 */
	private PrintStream out, err;
	/**
	 * JUnit makes a new test instance for each method, so this buffer starts empty in every test.
	 */
	private final ByteArrayOutputStream shown = new ByteArrayOutputStream();

	@BeforeEach
	void keepStreams() {
		out = System.out;
		err = System.err;
		System.setErr(new PrintStream(shown, true));
	}

	@AfterEach
	void restoreStreams() {
		System.setOut(out);
		System.setErr(err);
	}

	private String file(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	private static void clearProcessWideFiles() {
		DSIProductInfo.setCharMapFile("");
		OperatorDictionary.setOpDictFile("");
	}

	@Test
	void optionsFilesComeBackAsSaved() throws Exception {
		// These files must exist, because the setters refuse paths that do not, as optionRules
		// shows for the char map and the operator dictionary.
		String map = file("FontMap.opt", ""), chars = file("chars.txt", ""), ops = file("ops.txt", "");
		String log = dir.resolve("ec.log").toString(), saved = dir.resolve("ec.xml").toString();
		EquationComposer ec = new EquationComposer();
		ec.SetImageFolder("eqs");
		ec.SetImageName("eq");
		ec.SetImageType("png");
		ec.SetPointSize(18);
		ec.SetDPI(150);
		ec.SetBackground("yellow");
		ec.SetForeground("#112233");
		ec.SetBreakWidth(300);
		ec.SetPadding(2);
		ec.SetFontMapping(map);
		ec.SetCharMap(chars);
		ec.SetOperatorDictionary(ops);
		ec.SetLogFile(log);
		ec.SetVerbosity("debug");
		// The saved file is one <options> element with a child for each option, such as
		// <pointsize>18</pointsize>.
		ec.SaveOptions(saved);
		String text = Files.readString(Path.of(saved));
		assertTrue(text.startsWith("<options>") && text.endsWith("</options>"), text);
		assertTrue(text.contains("<pointsize>18</pointsize>") && text.contains("<fg>#112233</fg>"), text);

		// Resets the process-wide char map and operator dictionary, so the values checked below
		// cannot be left over from the setters above.
		clearProcessWideFiles();
		EquationComposer back = new EquationComposer();
		back.ReadOptions(saved);
		// The fields are joined with "|", so a failure shows every value together.
		assertEquals("eqs|eq|png|18|150|yellow|#112233|300|2|" + map + "|" + chars + "|" + ops + "|" + log + "|debug",
				String.join("|", back.GetImageFolder(), back.GetImageName(), back.GetImageType(), "" + back.GetPointSize(),
						"" + back.GetDPI(), back.GetBackground(), back.GetForeground(), "" + back.GetBreakWidth(),
						"" + back.GetPadding(), back.GetFontMapping(), back.GetCharMap(), back.GetOperatorDictionary(),
						back.GetLogFile(), back.GetVerbosity()));

		String input = file("paper.xml", "<p/>"), output = dir.resolve("out.xml").toString();
		saved = dir.resolve("dc.xml").toString();
		DocumentComposer dc = new DocumentComposer();
		dc.SetInputDoc(input);
		dc.SetOutputDoc(output);
		dc.SetOutputType("images");
		dc.SetImageFolder("figs");
		dc.SetImageName("fig");
		dc.SetImageType("png");
		dc.SetPointSize(14);
		dc.SetDPI(200);
		// "transparent" is accepted as a background even though ColorDictionary has no such
		// keyword.
		dc.SetBackground("transparent");
		dc.SetForeground("navy");
		dc.SetBreakWidth(400);
		dc.SetPadding(3);
		dc.SetFontMapping(map);
		dc.SetCharMap(chars);
		dc.SetOperatorDictionary(ops);
		dc.SetVerbosity("debug");
		dc.SaveOptions(saved);

		clearProcessWideFiles();
		DocumentComposer dback = new DocumentComposer();
		dback.ReadOptions(saved);
		// fontmetrics reads back false because outputtype is images, as optionRules checks.
		assertEquals(input + "|" + output + "|images|figs|fig|png|14|200|transparent|navy|400|3|false|" + map + "|" + chars + "|" + ops + "|debug",
				String.join("|", dback.GetInputDoc(), dback.GetOutputDoc(), dback.GetOutputType(), dback.GetImageFolder(),
						dback.GetImageName(), dback.GetImageType(), "" + dback.GetPointSize(), "" + dback.GetDPI(),
						dback.GetBackground(), dback.GetForeground(), "" + dback.GetBreakWidth(), "" + dback.GetPadding(),
						"" + dback.IsFontMetricsEnabled(), dback.GetFontMapping(), dback.GetCharMap(),
						dback.GetOperatorDictionary(), dback.GetVerbosity()));
	}

	@Test
	void invalidAndMissingOptionsFiles() throws Exception {
		// Both values are refused: "big" is not a number and "nocolor" is not a known colour.
		String bad = file("bad.xml", "<options><pointsize>big</pointsize><fg>nocolor</fg></options>");
		EquationComposer ec = new EquationComposer();
		ec.SetPointSize(30);
		ec.ReadOptions(bad);
		// The refused pointsize gives the default 12, not the 30 set before reading.
		assertEquals(12, ec.GetPointSize());
		assertEquals("black", ec.GetForeground());
		DocumentComposer dc = new DocumentComposer();
		dc.SetPointSize(30);
		dc.ReadOptions(bad);
		assertEquals(12, dc.GetPointSize());
		assertEquals("black", dc.GetForeground());
		// Each line appears twice, once from the EquationComposer and once from the
		// DocumentComposer; with no log file set, both go to System.err.
		String[] lines = shown.toString().split("\n");
		assertEquals(2, java.util.Arrays.stream(lines)
				.filter(l -> l.equals("\"big\" is not a valid argument for pointsize. Will use default value of 12 instead.")).count(), shown.toString());
		assertEquals(2, java.util.Arrays.stream(lines)
				.filter(l -> l.equals("\"nocolor\" is not a valid argument for fg. Will use default value of black instead.")).count(), shown.toString());

		String missing = dir.resolve("none.xml").toString();
		// A missing options file throws, unlike invalid values inside a file.
		assertThrows(IllegalArgumentException.class, () -> new EquationComposer().ReadOptions(missing));
		assertThrows(IllegalArgumentException.class, () -> new DocumentComposer().ReadOptions(missing));
	}

	@Test
	void optionRules() throws Exception {
		EquationComposer ec = new EquationComposer();
		// Each refused dpi throws, and GetDPI then returns the fallback named in that refusal's
		// message: 72 after 0, 96 after -5.
		assertThrows(IllegalArgumentException.class, () -> ec.SetDPI(0));
		assertEquals(72, ec.GetDPI());
		assertTrue(ec.GetLastMessage().contains("\"0\" is not a valid argument for dpi. Will use default value of 72 instead."));
		assertThrows(IllegalArgumentException.class, () -> ec.SetDPI(-5));
		assertEquals(96, ec.GetDPI());
		assertTrue(ec.GetLastMessage().contains("\"-5\" is not a valid argument for dpi. Will use default value of 96 instead."));
		assertThrows(IllegalArgumentException.class, () -> ec.SetImageName("a/b"));
		assertEquals("img", ec.GetImageName());
		// An accepted type keeps its case as given; "jpg" is refused and gif is used.
		ec.SetImageType("PNG");
		assertEquals("PNG", ec.GetImageType());
		assertThrows(IllegalArgumentException.class, () -> ec.SetImageType("jpg"));
		assertEquals("gif", ec.GetImageType());
		// Accepted colours are kept exactly as given; a refused background falls back to white.
		ec.SetForeground("Navy");
		ec.SetBackground("#A0b0C0");
		assertEquals("Navy", ec.GetForeground());
		assertEquals("#A0b0C0", ec.GetBackground());
		assertThrows(IllegalArgumentException.class, () -> ec.SetBackground("nocolor"));
		assertEquals("white", ec.GetBackground());

		String input = file("paper.xml", "<p/>");
		DocumentComposer dc = new DocumentComposer();
		assertThrows(IllegalArgumentException.class, () -> dc.SetInputDoc(dir.resolve("none.xml").toString()));
		dc.SetInputDoc(input);
		assertThrows(IllegalArgumentException.class, () -> dc.SetImageName("a/b"));
		// With input paper.xml, the fallbacks after refused values are paper for the image name
		// and paper_out.xml for the output document.
		assertEquals("paper", dc.GetImageName());
		assertThrows(IllegalArgumentException.class, () -> dc.SetOutputDoc(""));
		assertEquals("paper_out.xml", dc.GetOutputDoc());
		// fontmetrics starts true; choosing the images output type turns it off.
		assertTrue(dc.IsFontMetricsEnabled());
		dc.SetOutputType("images");
		assertFalse(dc.IsFontMetricsEnabled());
		// Clears the earlier refusals, so the message checked next can only come from
		// SetFontMetrics.
		dc.ClearLastMessage();
		assertThrows(IllegalArgumentException.class, () -> dc.SetFontMetrics(true));
		assertFalse(dc.IsFontMetricsEnabled());
		assertTrue(dc.GetLastMessage().contains("outputtype is set to \"images\". Will use false as the fontmetrics value."), dc.GetLastMessage());

		// Both are first set to an existing file, so the empty results below show that a refused
		// path resets the value to "" and does not keep the previous one.
		dc.SetCharMap(input);
		dc.SetOperatorDictionary(input);
		assertThrows(IllegalArgumentException.class, () -> dc.SetCharMap(dir.resolve("none").toString()));
		assertThrows(IllegalArgumentException.class, () -> dc.SetOperatorDictionary(dir.resolve("none").toString()));
		assertEquals("", dc.GetCharMap());
		assertEquals("", dc.GetOperatorDictionary());
	}

	@Test
	void messagesGoToTheLogOrNowhere() throws Exception {
		String options = file("o.xml", "<options><padding>1</padding></options>");
		Path log = dir.resolve("run.log");
		EquationComposer ec = new EquationComposer();
		ec.SetLogFile(log.toString());
		ec.ReadOptions(options);
		// With a log file set, the notice is written there followed by a blank line, and nothing
		// reaches System.err.
		assertEquals("Imported the readoptions file.\n\n", Files.readString(log));
		assertEquals("", shown.toString());

		// Under mute, neither the second import nor the padding refusal adds to the log or to the
		// last message, though the refusal still throws.
		ec.SetVerbosity("mute");
		ec.ReadOptions(options);
		assertThrows(IllegalArgumentException.class, () -> ec.SetPadding(-1));
		assertEquals("", ec.GetLastMessage());
		assertEquals("Imported the readoptions file.\n\n", Files.readString(log));

		// A refused verbosity falls back to normal, and its message is kept, ending with one
		// newline.
		assertThrows(IllegalArgumentException.class, () -> ec.SetVerbosity("loud"));
		assertEquals("normal", ec.GetVerbosity());
		assertEquals("\"loud\" is not a valid argument for verbosity. Will use default value of normal instead.\n", ec.GetLastMessage());
	}
}

/*
 * Renders a MathML equation into a GIF or PNG file, an in-memory Image or a caller's Graphics, and
 * serves both as a command-line tool and as an object with Get and Set methods. main passes the
 * arguments to processCommandlineArgs, which applies options in a fixed order (verbosity, log
 * file, license, MathML, an XML options file, then the rest), can save the final settings back to
 * XML, and then hands over to GenerateImageFile. Each render method checks a license out before
 * drawing and back in afterwards, and getImageWriter copies the current settings into one lazily
 * built image writer. Most setters that reject a value put a default in its place, append a
 * message to lastMessage and throw, and callers print and clear that message. Verbosity and the
 * log file work by swapping System.out and System.err, so they affect the whole process.
 */
package com.telberen.mathflow.sdk.composer;

import com.telberen.mathflow.sdk.license.LicenseConstants;
import com.telberen.mathflow.sdk.license.LicenseException;
import com.telberen.mathflow.sdk.license.LicenseInterface;
import com.telberen.mathflow.sdk.license.LicenseSource;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;

import welmefen.app.ImageWriter;
import welmefen.constants.ColorDictionary;
import welmefen.constants.OperatorDictionary;
import welmefen.fonts.FontBroker;
import welmefen.parser.html.CHTMLDocumentNode;
import welmefen.parser.html.CHTMLElementNode;
import welmefen.parser.html.CHTMLNode;
import welmefen.parser.html.CHTMLTextNode;
import welmefen.parser.html.CVisitor;
import welmefen.parser.html.ParserConstants;
import welmefen.parser.html.RStatus;
import welmefen.resources.Messages;
import welmefen.util.DSIProductInfo;
import welmefen.util.GraphicsUtilities;

/**
 * Keeps each rendering option as instance state, but char map, operator dictionary, font mapping,
 * antialiasing and the redirected standard streams live in static or process-wide places, so
 * separate instances share them.
 */
public class EquationComposer implements LicenseConstants, ComposerConstants {

	/**
	 * Set by ReadOptions and SaveOptions; displayOptions prints the String fields readoptions and
	 * saveoptions, not these File objects.
	 */
	private File readOptionsFile = null;
	private File saveOptionsFile = null;

	/**
	 * Captured when the instance is created, so SetLogFile and SetVerbosity can point the standard
	 * streams back at them after redirecting.
	 */
	private PrintStream originalSystemErr = System.err;
	private PrintStream originalSystemOut = System.out;

	/**
	 * Collects newline-terminated messages from rejected setters and renders; callers print it
	 * with ShowError and reset it with ClearLastMessage. Nothing is added while verbosity is mute.
	 */
	private String lastMessage = "";

	/**
	 * licenseSrcFound is true only between a successful checkOutLicense and the next
	 * checkInLicense; mathMLFound becomes true once SetMathML or LoadMathML accepts non-blank
	 * input, and both Generate methods require it.
	 */
	private boolean licenseSrcFound = false;
	private boolean mathMLFound = false;

	/**
	 * Maps lower-case option names seen on the command line to "true"; the visitors skip file
	 * values whose key is present. It stays null until processCommandlineArgs runs, and then file
	 * values apply unconditionally.
	 */
	private Hashtable<String, String> existingOptionsHT;
	/**
	 * Static, so the text of the latest license failure is shared by all instances.
	 */
	private static String errorString = "";

	private LicenseSource licenseSource;

	/**
	 * Created on first use by getImageWriter; the size getters return -1 until then.
	 */
	private ImageWriter myImageWriter;

	/**
	 * These initial values match the defaults printed by usage; bg and fg keep the color text as
	 * given and are turned into RGB only in getImageWriter.
	 */
	private String license = "";
	private String mathml = "";
	private String mathmlfile = "";
	private String imagefolder = "";
	private String imagename = "img";
	private String imagetype = "gif";
	private int pointsize = 12;
	private int dpi = 96;
	private String bg = "white";
	private String fg = "black";
	private int breakwidth = 0;
	private int padding = 0;
	private String fontmapping = "";
	/**
	 * Null means no log file; GetLogFile reports that case as an empty string.
	 */
	private File logfile = null;
	private String verbosity = "normal";
	private String readoptions = "";
	private String saveoptions = "";

	/**
	 * Exits with status 0 on its own paths, while processCommandlineArgs exits with 1 when no
	 * license was validated or no MathML was set. With no arguments only the usage text is
	 * printed.
	 */
	public static void main(String[] args) {
		if (args.length < 1) {
			EquationComposer.usage();
			System.exit(0);
		}

		EquationComposer eq = new EquationComposer();

		// Options are applied and the license validated here, so GenerateImageFile renders with
		// the final settings.
		eq.processCommandlineArgs(args);

		try {
			// A successful render appends a success message, which the unconditional ShowError
			// after the catch blocks prints; on failure the catch prints the collected messages
			// instead.
			eq.GenerateImageFile();
		} catch (com.telberen.mathflow.sdk.license.LicenseException e) {
			eq.ShowError(eq.GetLastMessage());
			eq.ClearLastMessage();
		} catch (java.lang.Exception e) {
			eq.ShowError(eq.GetLastMessage());
			eq.ClearLastMessage();
		}
		eq.ShowError(eq.GetLastMessage());
		eq.ClearLastMessage();

		// close the log, if it was opened
		if (!eq.GetLogFile().equals(""))
			eq.closeLogFile();

		System.exit(0);
	}

	/**
	 * Makes several passes over the same list because order matters: verbosity comes first so
	 * later messages obey it, then the log file, license, MathML and options file, and last the
	 * remaining options, which therefore override values read from the file. Each value is fetched
	 * at index + 1, which stays in range because a bare option at the end gets an empty value
	 * appended.
	 */
	private void processCommandlineArgs(String[] args) {
		
		// Arrays.asList returns a fixed-size list, so the copy is what lets an empty value be
		// appended below; e.g. {"-license", "k.lic", "-dpi"} becomes four entries and -dpi
		// receives "".
		LinkedList<String> argList = new LinkedList<String>(Arrays.asList(args));
		// An option given last without its value gets an empty one, which its setter reports.
		if (IsCmdLinePrefix(argList.getLast())) {
			argList.add("");
		}
		int index;
		int indexListSize = argList.size();
		// Only serves the early look into the options file; ReadOptions sets the readoptions field.
		String readOptionsFileName = "";

		// Record which options appear on the command line; these take
		// precedence over values read from an options file.
		existingOptionsHT = new Hashtable<String, String>();
		// Only canonical spellings are recorded here; aliases such as -size or -background are
		// not, but the final pass applies them after the options file, so they still override it.
		for (index = 0; index < indexListSize; index++) {

			String cmd = argList.get(index);
			// Empty tokens are skipped because substring(1) needs at least one character; a value
			// token such as "12" yields the text "2", which matches nothing.
			if (!cmd.equals("")) {
				String option = cmd.substring(1).toLowerCase();
				// check for "-license", "-mathml", "-mathmlfile",
				// "-imagefolder", "-imagename", "-imagetype",
				// "-pointsize", "-dpi", "-bg",
				// "-fg", "-breakwidth", "-padding",
				// "-fontmapping", "-charmap", "-logfile",
				// "-opdict", "-verbosity"

				if ((IsCmdLinePrefix(cmd) && option.equals("license"))
						|| (IsCmdLinePrefix(cmd) && option.equals("mathml"))
						|| (IsCmdLinePrefix(cmd) && option.equals("mathmlfile"))
						|| (IsCmdLinePrefix(cmd) && option
								.equals("imagefolder"))
						|| (IsCmdLinePrefix(cmd) && option
								.equals("imagename"))
						|| (IsCmdLinePrefix(cmd) && option
								.equals("imagetype"))
						|| (IsCmdLinePrefix(cmd) && option
								.equals("pointsize"))
						|| (IsCmdLinePrefix(cmd) && option
								.equals("dpi")) 
						|| (IsCmdLinePrefix(cmd) && option.equals("bg"))
						|| (IsCmdLinePrefix(cmd) && option.equals("fg"))
						|| (IsCmdLinePrefix(cmd) && option.equals("breakwidth"))
						|| (IsCmdLinePrefix(cmd) && option.equals("padding"))
						|| (IsCmdLinePrefix(cmd) && option.equals("fontmapping"))
						|| (IsCmdLinePrefix(cmd) && option.equals("charmap")) 
						|| (IsCmdLinePrefix(cmd) && option.equals("logfile"))
						|| (IsCmdLinePrefix(cmd) && option.equals("opdict"))
						|| (IsCmdLinePrefix(cmd) && option.equals("verbosity"))) {
					// The value is only a marker; every lookup tests the result for null.
					existingOptionsHT.put(option, "true");
				}
			}
		}

		// now get the verbosity, if specified
		for (index = 0; index < indexListSize; index++) {

			String cmd = argList.get(index);

			// Settles verbosity before anything else prints, so mute already covers the log and
			// license steps. A rejected value is cleared silently here; the final pass calls
			// SetVerbosity again and reports it then.
			if (IsCmdLinePrefix(cmd)
					&& cmd.substring(1).toLowerCase()
							.equals("verbosity")) {
				try {
					SetVerbosity(argList.get(index + 1));
				} catch (java.lang.IllegalArgumentException e) {
					ClearLastMessage();
				}
			} else if (IsCmdLinePrefix(cmd)
					&& cmd.substring(1).toLowerCase().equals(
							"readoptions")) {
				// Only the name is noted for the early look below; with several -readoptions the
				// last one is used there, while the later pass reads them all.
				readOptionsFileName = argList.get(index + 1);
			}

		}

		// if XML file is specified, then get the verbosity OR logfile, if
		// specified
		if ((!readOptionsFileName.equals(""))
				&& ((existingOptionsHT.get("verbosity") == null) || (existingOptionsHT
						.get("logfile") == null))) {
			// The options file is consulted early only for verbosity and log file, and only for
			// those absent from the command line, so messages from the license and MathML steps
			// already go to the right place.
			File optionsfile = new File(readOptionsFileName);
			if (optionsfile.exists()) {
				determineMessageOptions(optionsfile);
			}
		}

		// Opening the log swaps the standard streams unless muted, which is why verbosity was
		// settled first; an empty value puts the original streams back and is reported.
		for (index = 0; index < indexListSize; index++) {

			String cmd = argList.get(index);

			if (IsCmdLinePrefix(cmd) && cmd.substring(1).toLowerCase().equals("logfile")) {
				try {
					SetLogFile(argList.get(index + 1));
				} catch (java.lang.IllegalArgumentException e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
			}
		}

		for (index = 0; index < indexListSize; index++) {
			String cmd = argList.get(index);

			// SetLicense checks the license out and straight back in, which leaves licenseSrcFound
			// false; the extra checkOutLicense sets it true again for the test near the end of
			// this method, and the check-in there releases it.
			if (IsCmdLinePrefix(cmd) && cmd.substring(1).toLowerCase().equals("license")) {
				String optionValue = argList.get(index + 1);
				try {
					SetLicense(optionValue);
					checkOutLicense();
				} catch (com.telberen.mathflow.sdk.license.LicenseException e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				} catch (java.lang.StringIndexOutOfBoundsException e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
			}
		}

		for (index = 0; index < indexListSize; index++) {
			String cmd = argList.get(index);
			// Runs before the -mathml pass so a readable file wins: mathMLFound is then true and
			// -mathml is never looked at. A failed load clears any MathML and leaves mathMLFound
			// false.
			if (IsCmdLinePrefix(cmd) && cmd.substring(1).toLowerCase().equals("mathmlfile")) {
				try {
					LoadMathML(argList.get(index + 1));
				} catch (java.io.IOException e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				} catch (java.lang.IllegalArgumentException e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
			}
		}

		// Should look for mathml if mathmlfile failed to set
		if (!mathMLFound) {
			for (index = 0; index < indexListSize; index++) {
				String cmd = argList.get(index);
				if (IsCmdLinePrefix(cmd) && cmd.substring(1).toLowerCase().equals("mathml")) {
					String optionValue = argList.get(index + 1);
					try {
						SetMathML(optionValue);
					} catch (java.lang.IllegalArgumentException e) {
						ShowError(GetLastMessage());
						ClearLastMessage();
					}
				}
			}
		}

		for (index = 0; index < indexListSize; index++) {
			String cmd = argList.get(index);

			// A license in the file is used only when -license was absent, and its checkout can
			// make licenseSrcFound true here; other file values are skipped for keys in
			// existingOptionsHT.
			if (IsCmdLinePrefix(cmd) && cmd.substring(1).toLowerCase().equals("readoptions")) {
				String optionValue = argList.get(index + 1);
				try {
					ReadOptions(optionValue);
				} catch (java.lang.Exception e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
			}
		}

		// Each option is applied on its own, so a rejected value is printed and the loop moves on
		// to the next token.
		for (index = 0; index < indexListSize; index++) {

			String cmd = argList.get(index);

			try {
				if (IsCmdLinePrefix(cmd) && cmd.substring(1).toLowerCase().equals("verbosity")) {
					SetVerbosity(argList.get(index + 1));
				} else if (IsCmdLinePrefix(cmd) && cmd.substring(1).toLowerCase().equals("imagefolder")) {
					SetImageFolder(argList.get(index + 1));
				} else if (IsCmdLinePrefix(cmd) && cmd.substring(1).toLowerCase().equals("imagename")) {
					SetImageName(argList.get(index + 1));
				} else if (IsCmdLinePrefix(cmd) && (cmd.substring(1).toLowerCase().equals("imagetype") || cmd.substring(1).toLowerCase().equals("imgtype"))) {
					SetImageType(argList.get(index + 1));
				} else if (IsCmdLinePrefix(cmd) && (cmd.substring(1).toLowerCase().equals("bg") || cmd.substring(1).toLowerCase().equals("background"))) {
					SetBackground(argList.get(index + 1));
				} else if (IsCmdLinePrefix(cmd) && (cmd.substring(1).toLowerCase().equals("fg") || cmd.substring(1).toLowerCase().equals("foreground"))) {
					SetForeground(argList.get(index + 1));
				} else if (IsCmdLinePrefix(cmd) && (cmd.substring(1).toLowerCase().equals("pointsize") || cmd.substring(1).toLowerCase().equals("size"))) {
					SetPointSizeAsString(argList.get(index + 1));
				} else if (IsCmdLinePrefix(cmd) && cmd.substring(1).toLowerCase().equals("dpi")) {
					SetDPIAsString(argList.get(index + 1));
				} else if (IsCmdLinePrefix(cmd) && cmd.substring(1).toLowerCase().equals("breakwidth")) {
					SetBreakWidthAsString(argList.get(index + 1));
				} else if (IsCmdLinePrefix(cmd) && cmd.substring(1).toLowerCase().equals("padding")) {
					SetPaddingAsString(argList.get(index + 1));
				} else if (IsCmdLinePrefix(cmd) && cmd.substring(1).toLowerCase().equals("fontmapping")) {
					SetFontMapping(argList.get(index + 1));
				} else if (IsCmdLinePrefix(cmd) && cmd.substring(1).toLowerCase().equals("charmap")) {
					SetCharMap(argList.get(index + 1));
				} else if (IsCmdLinePrefix(cmd) && cmd.substring(1).toLowerCase().equals("opdict")) {
					SetOperatorDictionary(argList.get(index + 1));
				} else if (IsCmdLinePrefix(cmd) && cmd.substring(1).toLowerCase().equals("antialiasingoff")) {
					// Antialiasing is a flag in FontBroker, not a field of this class, so writeXML
					// does not save it.
					FontBroker.setAntialiasingEnabled(false);
				}
			} catch (NumberFormatException e) {
				ShowError(GetLastMessage());
				ClearLastMessage();
			} catch (java.lang.IllegalArgumentException e) {
				ShowError(GetLastMessage());
				ClearLastMessage();
			} catch (java.lang.Exception e) {
				ShowError(GetLastMessage());
				ClearLastMessage();
			}
		}

		// Both conditions hold only if a checkout succeeded after the last check-in, through the
		// -license pass or a license in the options file.
		if (licenseSrcFound && !license.equals("")) {

			if (!mathMLFound) {
				ShowError(Messages.getString("error: No MathML source file or MathML found...")
						+ "\n"
						+ Messages.getString("use -{0} to specify a MathML filename or -{1} to specify the MathML directly", new String[] { "mathmlfile", "mathml" }));
				System.exit(1);
			}

			// Only the last -saveoptions value is kept, and saving comes after all options are
			// applied, so the file holds the final settings, including defaults substituted for
			// rejected values.
			for (index = 0; index < indexListSize; index++) {

				String cmd = argList.get(index);
				if (IsCmdLinePrefix(cmd) && cmd.substring(1).toLowerCase().equals("saveoptions")) {
					String optionValue = argList.get(index + 1);
					try {
						saveoptions = optionValue;
					} catch (java.lang.Exception e) {
						ShowError(GetLastMessage());
						ClearLastMessage();
					}
				}
			}

			if (!saveoptions.equals("")) {
				try {
					SaveOptions(saveoptions);
				} catch (java.lang.Exception e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
			}
			// Releases the checkout taken during option processing; GenerateImageFile checks out
			// again when main calls it.
			checkInLicense();
		} else {
			// Must have a valid license to continue
			ShowError(Messages.getString("error: A valid license is required"));
			System.exit(1);
		}

	}

	// Redirects stdout and stderr to the log file unless muted
	private void openLogFile(File theLogFile) throws java.io.FileNotFoundException {
		try {
			// FileOutputStream without append truncates an existing log, and the autoflushing
			// PrintStream pushes each println to the file. When muted, the file is still created, and
			// closed again.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(theLogFile));
			PrintStream ps = new PrintStream(bos, true);

			if (!verbosity.equals("mute")) {
				System.setErr(ps);
				System.setOut(ps);
			} else {
				ps.close();
			}

		} catch (FileNotFoundException e) {
			// Rethrown so SetLogFile can record the message; by then SetLogFile has already stored
			// the path in logfile.
			throw e;
		}
	}

	/**
	 * Closes whatever System.err currently is; with an active log that is the stream shared with
	 * System.out, so both stop writing.
	 */
	private void closeLogFile() {
		System.err.close();
	}

	/**
	 * Only getMessage is kept; while muted nothing is recorded, so GetLastMessage stays empty for
	 * API callers as well.
	 */
	private void AppendToLastMessage(java.lang.Exception e) {
		if (!verbosity.equals("mute"))
			lastMessage += e.getMessage() + "\n";
	}

	private void AppendToLastMessage(String msg) {
		if (!verbosity.equals("mute"))
			lastMessage += msg + "\n";
	}

	public String GetLastMessage() {
		return lastMessage;
	}

	public void ClearLastMessage() {
		lastMessage = "";
	}

	/**
	 * Prints to the current System.err, so with a log file the message lands in the log.
	 */
	private void ShowError(String msg) {
		if (!verbosity.equals("mute"))
			System.err.println(msg);
	}

	// Using visitors to parse the xml options file
	private void determineMessageOptions(File optionsfile) {
		if (optionsfile != null) {

			CHTMLDocumentNode docNode = new CHTMLDocumentNode(ParserConstants.parseXML, optionsfile);
			if (optionsfile.exists()) {
				// Verbosity is applied before the log file because openLogFile skips the redirect
				// when verbosity is mute.
				if (docNode.Read(ParserConstants.parseXML, optionsfile) == RStatus.Ok) {
					// determine verbosity first
					if (existingOptionsHT.get("verbosity") == null)
						docNode.DoForAll(new VerbosityVisitor(), null);
					// now look to see if log file is specified
					if (existingOptionsHT.get("logfile") == null)
						docNode.DoForAll(new LogFileVisitor(), null);
				}
			}
		}
	}

	// Using visitors to parse the xml options file
	private void readXML(File file) {
		if (file != null) {

			CHTMLDocumentNode docNode = new CHTMLDocumentNode(ParserConstants.parseXML, file);
			if (file.exists()) {
				if (docNode.Read(ParserConstants.parseXML, file) == RStatus.Ok) {
					// existingOptionsHT is null only when processCommandlineArgs never ran, as
					// when ReadOptions is called through the API; then verbosity and log file come
					// from the file before the other options.
					if (existingOptionsHT == null)
						docNode.DoForAll(new VerbosityVisitor(), null);
					if (existingOptionsHT == null)
						docNode.DoForAll(new LogFileVisitor(), null);
					// OptionsVisitor applies verbosity again but never the log file.
					docNode.DoForAll(new OptionsVisitor(), null);
					// Printed on success too, as a progress note unless muted.
					ShowError(Messages.getString("Imported the readoptions file.") + "\n");
				} else {
					ShowError(Messages.getString("error: could not parse the options file") + "\n");
				}
			} else {
				ShowError(Messages.getString("error: could not find the options file") + "\n");
			}
		}
	}

	private void writeXML(File file) {

		if (file != null) {
			try {
				// FileWriter replaces any existing file. Element names match those OptionsVisitor
				// reads, except logfile, which only LogFileVisitor handles; the MathML,
				// readoptions, saveoptions and antialiasing setting are not written, and optional
				// entries appear only when non-empty.
				BufferedWriter bw = new BufferedWriter(new FileWriter(file));
				try {

					bw.write(ComposerUtils.makeTag("options", false));
					bw.newLine();
					bw.write(ComposerUtils.wrapInTags("license", license));
					bw.newLine();
					if (!GetImageFolder().equals("")) {
						bw.write(ComposerUtils.wrapInTags("imagefolder", imagefolder));
						bw.newLine();
					}
					if (!GetImageName().equals("")) {
						bw.write(ComposerUtils.wrapInTags("imagename", imagename));
						bw.newLine();
					}
					bw.write(ComposerUtils.wrapInTags("imagetype", imagetype));
					bw.newLine();
					bw.write(ComposerUtils.wrapInTags("pointsize", pointsize));
					bw.newLine();
					bw.write(ComposerUtils.wrapInTags("dpi", dpi));
					bw.newLine();
					bw.write(ComposerUtils.wrapInTags("bg", bg));
					bw.newLine();
					bw.write(ComposerUtils.wrapInTags("fg", fg));
					bw.newLine();
					bw.write(ComposerUtils.wrapInTags("breakwidth", breakwidth));
					bw.newLine();
					bw.write(ComposerUtils.wrapInTags("padding", padding));
					bw.newLine();
					if (!GetCharMap().equals("")) {
						bw.write(ComposerUtils.wrapInTags("charmap", GetCharMap()));
						bw.newLine();
					}
					// The value comes from OperatorDictionary rather than a field here, hence the
					// added null test.
					if ((GetOperatorDictionary() != null) && (!GetOperatorDictionary().equals(""))) {
						bw.write(ComposerUtils.wrapInTags("opdict", GetOperatorDictionary()));
						bw.newLine();
					}
					if (!GetFontMapping().equals("")) {
						bw.write(ComposerUtils.wrapInTags("fontmapping", fontmapping));
						bw.newLine();
					}
					if (!GetLogFile().equals("")) {
						bw.write(ComposerUtils.wrapInTags("logfile", logfile.toString()));
						bw.newLine();
					}
					bw.write(ComposerUtils.wrapInTags("verbosity", verbosity));
					bw.newLine();
					bw.write(ComposerUtils.makeTag("options", true));
					bw.flush();
				} finally {
					bw.close();
				}
			} catch (IOException e) {
				ShowError(Messages.getString("error: could not write the output options file"));
				AppendToLastMessage(e);
			}
		}
	}

	/**
	 * Both "-dpi" and "/dpi" count as options; an empty token never does, which is what lets
	 * callers run substring(1) only after this returns true.
	 */
	protected boolean IsCmdLinePrefix(String s) {
		if (s.length() == 0) {
			return false;
		}
		return (s.charAt(0) == '-' || s.charAt(0) == '/');
	}

	// Writes the options used in processing to the error stream
	private void displayOptions() {

		// Called only with verbosity debug; prints the MathML file name instead of the MathML text
		// when a file was loaded.
		System.err.println(Messages.getString("Options Used:"));
		System.err.println(Messages.getString("============="));
		System.err.print("license = ");
		System.err.println(GetLicense());
		if (!mathmlfile.equals("")) {
			System.err.print("mathmlfile = ");
			System.err.println(mathmlfile);
		} else {
			System.err.print("mathml = ");
			System.err.println(mathml);
		}
		if (!GetImageFolder().equals("")) {
			System.err.print("imagefolder = ");
			System.err.println(GetImageFolder());
		}
		if (!GetImageName().equals("")) {
			System.err.print("imagename = ");
			System.err.println(GetImageName());
		}
		System.err.print("imagetype = ");
		System.err.println(GetImageType());
		System.err.print("pointsize = ");
		System.err.println(GetPointSize());
		System.err.print("dpi = ");
		System.err.println(GetDPI());
		System.err.print("bg = ");
		System.err.println(GetBackground());
		System.err.print("fg = ");
		System.err.println(GetForeground());
		System.err.print("breakwidth = ");
		System.err.println(GetBreakWidth());
		System.err.print("padding = ");
		System.err.println(GetPadding());
		if (!GetFontMapping().equals("")) {
			System.err.print("fontmapping = ");
			System.err.println(GetFontMapping());
		}
		if (!GetCharMap().equals("")) {
			System.err.print("charmap = ");
			System.err.println(GetCharMap());
		}
		if (!GetOperatorDictionary().equals("")) {
			System.err.print("opdict = ");
			System.err.println(GetOperatorDictionary());
		}
		if (!GetLogFile().equals("")) {
			System.err.print("logfile = ");
			System.err.println(GetLogFile());
		}
		System.err.print("verbosity = ");
		System.err.println(GetVerbosity());
		if (!readoptions.equals("")) {
			System.err.print("readoptions = ");
			System.err.println(readoptions);
		}
		if (!saveoptions.equals("")) {
			System.err.print("saveoptions = ");
			System.err.println(saveoptions);
		}
	}

	/*
	 * this method is used for naming files, e.g., for images
	 */
	protected File AppendToFileName(File file, String str, boolean replaceExt, boolean gifExt) {
		// Works on the absolute path; e.g. file "/out/eq.xml", str "_2", replaceExt and gifExt
		// true with image type png give "/out/eq_2.png", and with gifExt false the old "xml"
		// extension returns, giving "/out/eq_2.xml".
		String name = file.getAbsolutePath();
		String ext = "";
		int sep = name.lastIndexOf('.');
		if (sep >= 0) {
			ext = name.substring(sep + 1, name.length());
			name = name.substring(0, sep);
		}
		name = name + str;
		if (replaceExt) {
			if (gifExt) {
				if ("png".equalsIgnoreCase(GetImageType())) {
					name = setExtension(name, "png");
				} else {
					name = setExtension(name, "gif");
				}
			} else {
				name = setExtension(name, ext);
			}
		} else {
			// Without replaceExt, setExtension strips one more dot suffix, if any, from the
			// already shortened name; e.g. "/out/a.b.c" with str "" becomes "/out/a".
			name = setExtension(name, null);
		}
		return new File(name);
	}

	/*
	 * set extension of file name
	 * 
	 * if ext == null: remove extension if ext != null: replace extension
	 */
	private String setExtension(String name, String ext) {
		// if null, then remove the old extension
		// if not null, then add the new extension, removing old
		int sep = name.lastIndexOf('.');
		// Examples: ("img", "png") gives "img.png", ("img.gif", "png") gives "img.png", and
		// ("img.gif", null) gives "img".
		if (ext == null) {
			if (sep >= 0) {
				name = name.substring(0, sep);
			}
		} else {
			if (sep >= 0) {
				name = name.substring(0, sep) + "." + ext;
			} else {
				name = name + "." + ext;
			}
		}
		return name;
	}

	private static void usage() {

		// Printed through Messages.cprintln; the defaults listed at the end are plain text, kept
		// in step with the field initializers only by hand.
		Messages.cprintln("");
		Messages.cprintln(Messages.getString("Usage:") + " EquationComposer " + "-" + "license <" + Messages.getString("filename") + " | " + Messages.getString("product_key") + ">" + " " + "-" + "mathml <'" + Messages.getString("MathML_string") + "'> | " + "-" + "mathmlfile <" + Messages.getString("filename") + "> [" + Messages.getString("options") + "]");
		Messages.cprintln("");
		Messages.cprintln("   ", "-" + "license <" + Messages.getString("filename") + " | " + Messages.getString("product_key") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the path and filename for the license file or a product key"));
		Messages.cprintln("   ", "-" + "mathml <'" + Messages.getString("MathML_string") + "'>");
		Messages.cprintln("      ", Messages.getString("specifies the MathML string"));
		Messages.cprintln("   ", "-" + "mathmlfile <" + Messages.getString("filename") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the path and filename for the MathML file (overrides -mathml)"));
		Messages.cprintln("");
		Messages.cprintln(Messages.getString("options include:"));
		Messages.cprintln("   ", "-" + "imagefolder <" + Messages.getString("dirpath") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the path to a directory that will contain the image files"));
		Messages.cprintln("   ", "-" + "imagename <" + Messages.getString("filename") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the file name for the resulting image"));
		Messages.cprintln("   ", "-" + "imagetype <gif | png>");
		Messages.cprintln("      ", Messages.getString("specifies the format for the image"));
		Messages.cprintln("   ", "-" + "antialiasingoff");
		Messages.cprintln("      ", Messages.getString("specifies whether we want to turn off the anti-aliasing for rendering"));
		Messages.cprintln("   ", "-" + "pointsize <" + Messages.getString("int") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the base font point size for the equation"));
		Messages.cprintln("   ", "-" + "dpi <" + Messages.getString("int") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the resolution of the resulting image in dots per inch"));
		Messages.cprintln("   ", "-" + "bg <" + Messages.getString("CSS color name") + " | " + "transparent" + " | " + "#rrggbb" + ">");
		Messages.cprintln("      ", Messages.getString("specifies the background color for the equation"));
		Messages.cprintln("   ", "-" + "fg <" + Messages.getString("CSS color name") + " | " + "#rrggbb" + ">");
		Messages.cprintln("      ", Messages.getString("specifies the foreground color for the equation"));
		Messages.cprintln("   ", "-" + "breakwidth <" + Messages.getString("int") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the width for line wrapping long equations"));
		Messages.cprintln("   ", "-" + "padding <" + Messages.getString("int") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the padding around the border of an equation image"));
		Messages.cprintln("   ", "-" + "fontmapping <" + Messages.getString("filename") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the path and file name for the font mapping file"));
		Messages.cprintln("   ", "-" + "charmap <" + Messages.getString("filename") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the full path and file name for a character mapping file"));

		Messages.cprintln("   ", "-" + "logfile <" + Messages.getString("filename") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the path and file name for a log file"));
		Messages.cprintln("   ", "-" + "opdict <" + Messages.getString("filename") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the path and file name for an operator dictionary file"));
		Messages.cprintln("   ", "-" + "verbosity <mute | normal | debug>");
		Messages.cprintln("      ", Messages.getString("specifies what processing messages should be displayed"));
		Messages.cprintln("   ", "-" + "readoptions <" + Messages.getString("filename") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the path and file name of an XML file for reading in options values"));
		Messages.cprintln("   ", "-" + "saveoptions <" + Messages.getString("filename") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the path and file name of an XML file for saving out options values"));
		Messages.cprintln("");
		Messages.cprintln("   ", Messages.getString("options default to:"));
		Messages.cprintln("      ", "imagefolder = none");
		Messages.cprintln("      ", "imagename = img");
		Messages.cprintln("      ", "imagetype = gif");
		Messages.cprintln("      ", "pointsize = 12");
		Messages.cprintln("      ", "dpi = 96");
		Messages.cprintln("      ", "bg = white");
		Messages.cprintln("      ", "fg = black");
		Messages.cprintln("      ", "breakwidth = 0");
		Messages.cprintln("      ", "padding = 0");
		Messages.cprintln("      ", "fontmapping = none");
		Messages.cprintln("      ", "charmap = none");
		Messages.cprintln("      ", "logfile = none");
		Messages.cprintln("      ", "opdict = none");
		Messages.cprintln("      ", "verbosity = normal");
		Messages.cprintln("      ", "readoptions = none");
		Messages.cprintln("      ", "saveoptions = none");
	}


	/**
	 * Applies each recognised element of an options file through the same setters as the command
	 * line, mapping aliases to the key that guards them: imgtype to imagetype, background to bg,
	 * foreground to fg and size to pointsize. An option present in existingOptionsHT keeps its
	 * command-line value. optionsTagCount counts elements named options, and once two have been
	 * seen every further element is ignored. logfile is not handled by this visitor.
	 */
	private class OptionsVisitor extends CVisitor {
		int optionsTagCount = 0;

		@Override
		public boolean DoElementNode(CHTMLElementNode node, CHTMLNode next) {

			String buffer[] = { "" };
			node.GetNameWithoutNamespace(buffer);
			if (optionsTagCount < 2) {
				try {
					// Names compare case-insensitively, so <DPI> and <dpi> both set the
					// resolution.
					if (buffer[0].equalsIgnoreCase("options"))
						optionsTagCount++;
					else if (buffer[0].equalsIgnoreCase("license")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("license") == null) {
								// As on the command line, SetLicense leaves the license checked
								// back in, and the extra checkOutLicense makes licenseSrcFound
								// true.
								SetLicense(getOptionContent(node));
								checkOutLicense();
							}
						} else {
							SetLicense(getOptionContent(node));
							checkOutLicense();
						}
					} else if (buffer[0].equalsIgnoreCase("verbosity")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("verbosity") == null)
								SetVerbosity(getOptionContent(node));
						} else
							SetVerbosity(getOptionContent(node));
					} else if (buffer[0].equalsIgnoreCase("imagefolder")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("imagefolder") == null)
								SetImageFolder(getOptionContent(node));
						} else
							SetImageFolder(getOptionContent(node));
					} else if (buffer[0].equalsIgnoreCase("imagename")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("imagename") == null)
								SetImageName(getOptionContent(node));
						} else
							SetImageName(getOptionContent(node));

					} else if (buffer[0].equalsIgnoreCase("imagetype")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("imagetype") == null)
								SetImageType(getOptionContent(node));
						} else
							SetImageType(getOptionContent(node));
					} else if (buffer[0].equalsIgnoreCase("imgtype")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("imagetype") == null)
								SetImageType(getOptionContent(node));
						} else
							SetImageType(getOptionContent(node));
					} else if (buffer[0].equalsIgnoreCase("background")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("bg") == null)
								SetBackground(getOptionContent(node));
						} else
							SetBackground(getOptionContent(node));
					} else if (buffer[0].equalsIgnoreCase("bg")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("bg") == null)
								SetBackground(getOptionContent(node));
						} else
							SetBackground(getOptionContent(node));
					} else if (buffer[0].equalsIgnoreCase("foreground")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("fg") == null)
								SetForeground(getOptionContent(node));
						} else
							SetForeground(getOptionContent(node));
					} else if (buffer[0].equalsIgnoreCase("fg")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("fg") == null)
								SetForeground(getOptionContent(node));
						} else
							SetForeground(getOptionContent(node));

					} else if (buffer[0].equalsIgnoreCase("pointsize")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("pointsize") == null)
								SetPointSizeAsString(getOptionContent(node));
						} else
							SetPointSizeAsString(getOptionContent(node));
					} else if (buffer[0].equalsIgnoreCase("size")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("pointsize") == null)
								SetPointSizeAsString(getOptionContent(node));
						} else
							SetPointSizeAsString(getOptionContent(node));
					} else if (buffer[0].equalsIgnoreCase("dpi")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("dpi") == null)
								SetDPIAsString(getOptionContent(node));
						} else
							SetDPIAsString(getOptionContent(node));
					} else if (buffer[0].equalsIgnoreCase("breakwidth")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("breakwidth") == null)
								SetBreakWidthAsString(getOptionContent(node));
						} else
							SetBreakWidthAsString(getOptionContent(node));

					} else if (buffer[0].equalsIgnoreCase("padding")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("padding") == null)
								SetPaddingAsString(getOptionContent(node));
						} else
							SetPaddingAsString(getOptionContent(node));
					} else if (buffer[0].equalsIgnoreCase("fontmapping")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("fontmapping") == null)
								SetFontMapping(getOptionContent(node));
						} else
							SetFontMapping(getOptionContent(node));
					} else if (buffer[0].equalsIgnoreCase("charmap")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("charmap") == null)
								SetCharMap(getOptionContent(node));
						} else
							SetCharMap(getOptionContent(node));
					} else if (buffer[0].equalsIgnoreCase("opdict")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("opdict") == null)
								SetOperatorDictionary(getOptionContent(node));
						} else
							SetOperatorDictionary(getOptionContent(node));
					}
				} catch (NumberFormatException e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				} catch (IllegalArgumentException e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				} catch (LicenseException e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				} catch (Exception e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
			} // if optionsTagCount
			// Returns true for every element, including the ones it ignores.
			return true;
		}

		// Code to get content from first node in option element
		private String getOptionContent(CHTMLElementNode node) {
			// Only a text node as first child counts: <dpi>150</dpi> gives "150", while <dpi/>
			// gives "", which the setter reports as a missing value. The text is not trimmed, so
			// SetImageType receiving "gif " rejects it and falls back to gif.
			String optionString = "";
			CHTMLNode firstNode = node.GetFirst();
			if (firstNode != null && (firstNode instanceof CHTMLTextNode)) {
				optionString = ((CHTMLTextNode) firstNode).GetText();
			}
			return optionString;
		}
	}

	/**
	 * Early pass over an options file that applies only verbosity, before the log file is opened.
	 * Failures are cleared without printing; OptionsVisitor later applies the same element again
	 * and reports a bad value then.
	 */
	private class VerbosityVisitor extends CVisitor {
		int optionsTagCount = 0;

		@Override
		public boolean DoElementNode(CHTMLElementNode node, CHTMLNode next) {
			String buffer[] = { "" };
			node.GetNameWithoutNamespace(buffer);
			if (optionsTagCount < 2) {
				try {
					if (buffer[0].equalsIgnoreCase("options"))
						optionsTagCount++;
					else if (buffer[0].equalsIgnoreCase("verbosity")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("verbosity") == null)
								SetVerbosity(getOptionContent(node));
						} else
							SetVerbosity(getOptionContent(node));
					}
				} catch (IllegalArgumentException e) {
					ClearLastMessage();
				}
			}

			return true;
		}

		// Code to get content from first node in option element
		private String getOptionContent(CHTMLElementNode node) {
			String optionString = "";
			CHTMLNode firstNode = node.GetFirst();
			if (firstNode != null && (firstNode instanceof CHTMLTextNode)) {
				optionString = ((CHTMLTextNode) firstNode).GetText();
			}
			return optionString;
		}
	}

	/**
	 * Applies only the logfile element; it runs from determineMessageOptions, and from readXML
	 * only when no command line was processed. An empty value makes SetLogFile throw, which is
	 * printed and cleared here.
	 */
	private class LogFileVisitor extends CVisitor {
		int optionsTagCount = 0;

		@Override
		public boolean DoElementNode(CHTMLElementNode node, CHTMLNode next) {
			String buffer[] = { "" };
			node.GetNameWithoutNamespace(buffer);
			if (optionsTagCount < 2) {
				try {
					if (buffer[0].equalsIgnoreCase("options"))
						optionsTagCount++;
					else if (buffer[0].equalsIgnoreCase("logfile")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("logfile") == null)
								SetLogFile(getOptionContent(node));
						} else
							SetLogFile(getOptionContent(node));
					}

				} catch (NumberFormatException e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				} catch (IllegalArgumentException e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
			}
			return true;
		}

		// Code to get content from first node in option element
		private String getOptionContent(CHTMLElementNode node) {
			String optionString = "";
			CHTMLNode firstNode = node.GetFirst();
			if (firstNode != null && (firstNode instanceof CHTMLTextNode)) {
				optionString = ((CHTMLTextNode) firstNode).GetText();
			}
			return optionString;
		}
	}

	/**
	 * Checks out the license for the Equation Composer for Java
	 * @throws LicenseException 
	 * @throws StringIndexOutOfBoundsException 
	 */
	private void checkOutLicense() throws LicenseException, StringIndexOutOfBoundsException {
		if (!license.equals(null)) {
			// a product key has dashes at positions 7 and 14; anything else is a license file
			boolean isKey = false;
			try {
				// Values of seven characters or fewer leave isKey false. For longer ones a dash at
				// index 7 requires index 14 to exist: "AAAAAAA-BB" throws
				// StringIndexOutOfBoundsException, while "AAAAAAA-BBBBBB-CC" is taken as a key.
				if (license.length() > 7)
					if ((license.charAt(7) == '-') && (license.charAt(14) == '-'))
						isKey = true;
					else
						isKey = false;
			} catch (StringIndexOutOfBoundsException e) {
				throw e;
			}
			int productVal = DSIProductInfo.getProduct();
			if (productVal == -1)
				DSIProductInfo.setVersionInfo(6, 0);
			// The second argument is 1 for a product key and 0 otherwise. licenseSource is
			// replaced on every attempt that gets this far, even one that then fails, so
			// checkInLicense finds an instance afterwards.
			licenseSource = new LicenseSource(license, isKey ? 1 : 0);
			int stat = licenseSource.getLicenseInstance().getLicenseStatus("EquationComposerForJava");
			// Status 3 is the only success; 0 and 2 throw with their own codes, and any other
			// status throws code 1 with the expired message.
			switch (stat) {
			case 3:
				licenseSrcFound = true;
				break;
			case 0:
				licenseSrcFound = false;
				errorString = Messages.getString("The license for {0} is invalid", "Equation Composer for Java");
				throw new LicenseException(errorString, 0);
			case 2:
				licenseSrcFound = false;
				errorString = Messages.getString("The license for {0} could not be checked out", "Equation Composer for Java");
				throw new LicenseException(errorString, 2);
			default:
				licenseSrcFound = false;
				errorString = Messages.getString("The license for {0} has expired", "Equation Composer for Java");
				throw new LicenseException(errorString, 1);
			}
		}
	}

	/**
	 * Needs licenseSource, which only checkOutLicense creates; it checks in the same feature name
	 * and clears licenseSrcFound whether or not the license interface was available.
	 */
	private void checkInLicense() {
		LicenseInterface licenseInterface = licenseSource.getLicenseInstance();
		if (licenseInterface != null)
			licenseInterface.checkInLicense("EquationComposerForJava");
		licenseSrcFound = false;

	}

	/**
	 * Runs the same license and MathML checks as GenerateImageFile but returns the rendered Image
	 * instead of writing a file, checking the license in before returning.
	 */
	public Image GenerateImageData() throws LicenseException {

		try {
			checkOutLicense();
		} catch (LicenseException e) {
			AppendToLastMessage(e);
			throw e;
		} catch (java.lang.StringIndexOutOfBoundsException e) {
			AppendToLastMessage(e);
			throw e;
		}

		// The license is released before throwing so a missing equation does not leave the
		// checkout open.
		if (!mathMLFound) {
			checkInLicense();
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("MathML is required"));
			AppendToLastMessage(e);
			throw e;
		}

		if (verbosity.equals("debug"))
			displayOptions();

		// A transparent background is replaced with white for in-memory images; the setting
		// itself is kept for later image files.
		String setBg = bg;
		if (bg.equals("transparent"))
			bg = "white";

		// The swap has to surround this call because getImageWriter is where bg is read and turned
		// into a color; bg is restored right after.
		Image img = getImageWriter().getImage(mathml);
		bg = setBg;
		checkInLicense();
		return img;
	}

	/**
	 * Writes imagefolder/imagename.imagetype, or imagename.imagetype in the working directory when
	 * no folder is set or it cannot be created; success and failure both add to lastMessage, which
	 * main prints.
	 */
	public void GenerateImageFile() throws LicenseException, Exception {

		try {
			checkOutLicense();
		} catch (LicenseException e) {
			AppendToLastMessage(e);
			throw e;
		} catch (java.lang.StringIndexOutOfBoundsException e) {
			AppendToLastMessage(e);
			throw e;
		}

		if (!mathMLFound) {
			checkInLicense();
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("MathML is required"));
			AppendToLastMessage(e);
			throw e;
		}

		if (verbosity.equals("debug"))
			displayOptions();

		// Need to ensure that the directory is present or create it
		boolean dirCreated = false;
		// An empty imagefolder gives null, leaving dirCreated false and the file in the working
		// directory.
		File dirFile = GetImageFolderAsFile();
		if (dirFile != null) {
			dirCreated = dirFile.exists();
			if (!dirCreated)
				dirCreated = dirFile.mkdirs();
		}

		// Check to see if image name already contains a .gif/.png
		String fileName = imagename;
		// Strips a trailing lower-case .gif or .png so it is not doubled: "eq.png" with type gif
		// becomes "eq", then "eq.gif"; "eq.gifx" is left alone because its suffix is five
		// characters. The shortened name is stored back into imagename, so later renders and
		// writeXML see it.
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0 && (fileName.lastIndexOf(".gif") == dot || fileName.lastIndexOf(".png") == dot) && (fileName.substring(dot, fileName.length()).length() == 4)) {
			imagename = fileName.substring(0, dot);
		}
		
		String imagePath = imagename + "." + imagetype;

		PrintStream out = null;
		File outFile = null;
		if (dirCreated) {
			// imagefolder may be relative; getAbsolutePath below resolves it against the working
			// directory.
			outFile = new File(imagefolder, imagePath);
		} else {
			outFile = new File(imagePath); // only the path
		}

		try {
			boolean status = getImageWriter().makeImage(mathml, outFile.getAbsolutePath(), imagetype);
			// Checked in before the status test so a failed render also releases the license.
			checkInLicense();
			if (!status) {
				Exception e = new Exception(Messages.getString("error generating image -- check MathML"));
				AppendToLastMessage(e);
				throw e;
			} else {
				AppendToLastMessage("\n" + Messages.getString("Successfully generated image {0}.",
						("\"" + imagename + "." + imagetype + "\"")) + "\n");
			}
		} catch (AWTException e) {
			checkInLicense();
			AppendToLastMessage(e);
			throw e;
		} catch (OutOfMemoryError e) {
			checkInLicense();
			Exception ee = new Exception(Messages.getString("The image is too large, please increase the Java heap size."));
			AppendToLastMessage(ee);
			throw ee;
		}
	}

	/**
	 * The four size getters return -1 until a render has created the image writer, and afterwards
	 * report the writer's equation metrics.
	 */
	public int GetHeight() {
		if (myImageWriter != null)
			return myImageWriter.getEquationHeight();
		return -1;
	}

	public int GetWidth() {
		if (myImageWriter != null)
			return myImageWriter.getEquationWidth();
		return -1;
	}

	public int GetAscent() {
		if (myImageWriter != null)
			return myImageWriter.getEquationAscent();
		return -1;
	}

	public int GetBaseline() {
		if (myImageWriter != null)
			return (myImageWriter.getEquationHeight() - myImageWriter.getEquationAscent());
		return -1;
	}

	/**
	 * Draws at (x, y) on the caller's Graphics with the current settings; unlike the Generate
	 * methods it does not check mathMLFound, so it paints whatever mathml holds.
	 */
	public void PaintEquation(Graphics graphics, int x, int y) throws LicenseException {
		try {
			checkOutLicense();
		} catch (LicenseException e) {
			AppendToLastMessage(e);
			throw e;
		} catch (java.lang.StringIndexOutOfBoundsException e) {
			AppendToLastMessage(e);
			throw e;
		}
		getImageWriter().paintEquation(mathml, graphics, x, y);
		checkInLicense();
	}

	/**
	 * Copies every current setting into the single writer on each call, so a setter used between
	 * renders affects the next one. Font mapping and font model go to FontBroker, whose state is
	 * process-wide.
	 */
	private ImageWriter getImageWriter() {
		if (myImageWriter == null)
			myImageWriter = new ImageWriter();
		if (fontmapping != "" && GetFontMappingAsFile().exists())
			FontBroker.setFontMappingFile(fontmapping);
		FontBroker.setFontModel(2);
		myImageWriter.setPointsize(pointsize);
		myImageWriter.setDPI(dpi);

		// An fg that does not resolve falls back to black here as well, although SetForeground
		// already rejects such values.
		Color color = ColorDictionary.resolveColor(fg);
		if (color == null)
			myImageWriter.setFGColor(java.awt.Color.BLACK.getRed(), java.awt.Color.BLACK.getGreen(), java.awt.Color.BLACK.getBlue());
		else
			myImageWriter.setFGColor(color.getRed(), color.getGreen(), color.getBlue());

		// A transparent background uses the key gray 245, 245, 245; when fg resolves to exactly
		// that gray, 244, 244, 244 is used so the equation itself is not made transparent.
		if (bg.equals("transparent")) {
			if ((color.getRed() == 245) && (color.getGreen() == 245) && (color.getBlue() == 245)) // keep the transparent key color distinct from the foreground
				myImageWriter.setTransparentBGColor(244, 244, 244);
			else
				myImageWriter.setTransparentBGColor(245, 245, 245);

		} else {
			color = ColorDictionary.resolveColor(bg);
			if (color == null)
				myImageWriter.setBGColor(java.awt.Color.WHITE.getRed(), java.awt.Color.WHITE.getGreen(), java.awt.Color.WHITE.getBlue());
			else
				myImageWriter.setBGColor(color.getRed(), color.getGreen(), color.getBlue());
		}
		myImageWriter.setPadding(padding);
		myImageWriter.setBreakWidth(breakwidth);
		return myImageWriter;
	}

	public String GetBackground() {
		return bg;
	}

	/**
	 * "transparent" is accepted only in lower case and is never resolved; any other value must
	 * resolve through ColorDictionary. Blank or unresolvable values leave bg as white and throw
	 * after recording the message, and accepted text is kept as given, so writeXML saves it
	 * unchanged.
	 */
	public void SetBackground(String color) throws java.lang.IllegalArgumentException {
		if (color.trim().equals("")) {
			bg = "white";
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "bg") + " " + Messages.getString("Will use default value of {0}.", "white"));
			AppendToLastMessage(e);
			throw e;
		}

		if (color.equals("transparent")) {
			bg = color;
			return;
		}
		java.awt.Color awtColor = ColorDictionary.resolveColor(color);
		if (awtColor == null) {
			bg = "white";
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] { color, "bg" }) + " " + Messages.getString("Will use default value of {0} instead.", "white"));
			AppendToLastMessage(e);
			throw e;
		}

		bg = color;
	}

	public int GetBreakWidth() {
		return breakwidth;
	}

	/**
	 * Zero is accepted; only negative widths are replaced by 0 and reported.
	 */
	public void SetBreakWidth(int width) throws java.lang.IllegalArgumentException {
		if (width < 0) {
			breakwidth = 0;
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] { width + "", "breakwidth" }) + " " + Messages.getString("Will use default value of {0} instead.", "0"));
			AppendToLastMessage(e);
			throw e;
		}
		breakwidth = width;
	}

	/**
	 * Blank and non-integer text both leave 0; e.g. "12px" fails parseInt, records a message and
	 * rethrows NumberFormatException, and since parseInt does not trim, " 12" fails too. "-3"
	 * parses and SetBreakWidth reports it instead.
	 */
	private void SetBreakWidthAsString(String width) throws NumberFormatException, java.lang.IllegalArgumentException {

		if (width.trim().equals("")) {
			breakwidth = 0;
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", ("breakwidth")) + " " + Messages.getString("Will use default value of {0}.", "0"));
			AppendToLastMessage(e);
			throw e;
		}

		try {
			SetBreakWidth(Integer.parseInt(width));
		} catch (NumberFormatException e) {
			breakwidth = 0;
			AppendToLastMessage(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] { width + "", "breakwidth" }) + " " + Messages.getString("Will use default value of {0} instead.", "0"));
			throw e;
		} catch (java.lang.IllegalArgumentException e) {
			throw e;
		}
	}

	public int GetDPI() {
		return dpi;
	}

	/**
	 * Negative values become 96. Zero becomes 72 on a headless host, or the screen resolution
	 * otherwise, and the exception is thrown although that value is kept; e.g. SetDPI(0) when
	 * headless leaves dpi at 72 and reports it.
	 */
	public void SetDPI(int val) throws java.lang.IllegalArgumentException {
		if (val < 0) {
			dpi = 96;
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] { val + "", "dpi" }) + " " + Messages.getString("Will use default value of {0} instead.", "96"));
			AppendToLastMessage(e);
			throw e;
		}
		if (val == 0) {
			Toolkit tk = Toolkit.getDefaultToolkit();
			if (GraphicsUtilities.isHeadless()) {
				dpi = 72;
			} else {
				dpi = tk.getScreenResolution();
			}
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] { val + "", "dpi" }) + " " + Messages.getString("Will use default value of {0} instead.", dpi + ""));
			AppendToLastMessage(e);
			throw e;
		}
		dpi = val;
	}

	/**
	 * Same pattern as the other AsString setters, with 96 as the fallback for blank or unparsable
	 * text.
	 */
	private void SetDPIAsString(String val) throws NumberFormatException, java.lang.IllegalArgumentException {

		if (val.trim().equals("")) {
			dpi = 96;
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", ("dpi")) + " " + Messages.getString("Will use default value of {0}.", "96"));
			AppendToLastMessage(e);
			throw e;
		}

		try {
			SetDPI(Integer.parseInt(val));
		} catch (NumberFormatException e) {
			dpi = 96;
			AppendToLastMessage(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] { val + "", "dpi" }) + " " + Messages.getString("Will use default value of {0} instead.", "96"));
			throw e;
		} catch (java.lang.IllegalArgumentException e) {
			throw e;
		}
	}

	public String GetFontMapping() {
		return fontmapping;
	}


	/**
	 * @return the fontmapping as a file
	 * @throws java.lang.NullPointerException
	 */
	private java.io.File GetFontMappingAsFile() throws java.lang.NullPointerException {
		// Returns null when no mapping is set.
		if (!fontmapping.equals("")) {
			return new java.io.File(fontmapping);
		}
		return null;
	}

	/**
	 * Sets font mapping for the get and paint calls
	 * 
	 * @param str full path and file name of the font mapping file
	 * @throws java.lang.IllegalArgumentException
	 */
	public void SetFontMapping(String str) {

		// The value is only stored here; FontBroker receives it the next time getImageWriter runs.
		if (str.trim().equals("")) {
			fontmapping = "";
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("The {0} value is empty.", "fontmapping") + " " + Messages.getString("Will not use a {0} file.", "fontmapping") + " " + Messages.getString("Will use last valid font settings."));
			AppendToLastMessage(e);
			throw e;
		}

		// This is the default case, just check to set
		if (str.equals("FontMapping.opt")) {
			File file = new File(str);
			if (file.exists()) {
				fontmapping = str;
				return;
			} else {
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" does not exist.", "FontMapping.opt") + " " + Messages.getString("Will not use a {0} file.", "fontmapping") + " " + Messages.getString("Will use last valid font settings."));
				AppendToLastMessage(e);
				throw e;
			}
		} else {
			// Check for value is a path or filename
			File file = new File(str);
			// Any other value is stored only if it exists; otherwise FontMapping.opt in the
			// working directory is used with a warning, and if that is missing too the previous
			// mapping stays. E.g. a missing "maps/x.opt" with FontMapping.opt present stores
			// "FontMapping.opt" and still throws.
			if (file.exists()) {
				fontmapping = str;
				return;
			} else { // Not an existing file, check for default to use
				File defaultFile = new File("FontMapping.opt");
				if (defaultFile.exists()) {
					fontmapping = "FontMapping.opt";
					IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" does not exist.", file.toString()) + " " + Messages.getString("Will use default value of {0} instead.", defaultFile.toString()));
					AppendToLastMessage(e);
					throw e;
				} else {
					IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file, and \"{1}\" does not exist to use as a default.", new String[] { file.toString(), "FontMapping.opt" }) + " " + Messages.getString("Will use last valid font settings."));
					AppendToLastMessage(e);
					throw e;
				}
			}
		}
	}

	/**
	 * Reads the setting from DSIProductInfo, so it is shared process-wide rather than held per
	 * instance.
	 */
	public String GetCharMap() {
		return DSIProductInfo.getCharMapFile();
	}

	/**
	 * Only existence is checked; blank or missing paths clear the process-wide char map setting
	 * and throw.
	 */
	public void SetCharMap(String str) throws java.lang.IllegalArgumentException {
		if (str.trim().equals("")) {
			DSIProductInfo.setCharMapFile("");
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("The {0} value is empty.", "charmap") + " " + Messages.getString("Will not use a {0} file.", "charmap") + " ");
			AppendToLastMessage(e);
			throw e;
		}
		// Check for value is a path or filename
		File file = new File(str);
		if (file.exists()) {
			DSIProductInfo.setCharMapFile(str);
			return;
		} else {
			DSIProductInfo.setCharMapFile("");
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file.", str) + " " + Messages.getString("Will not use a {0} file.", "charmap") + " ");
			AppendToLastMessage(e);
			throw e;
		}

	}

	public String GetOperatorDictionary() {
		return OperatorDictionary.getOpDictFile();

	}

	/**
	 * Same rules as SetCharMap, applied to the file name held by OperatorDictionary.
	 */
	public void SetOperatorDictionary(String str) throws java.lang.IllegalArgumentException {
		if (str.trim().equals("")) {
			OperatorDictionary.setOpDictFile("");
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("The {0} value is empty.", "opdict") + " " + Messages.getString("Will not use a {0} file.", "opdict") + " ");
			AppendToLastMessage(e);
			throw e;
		}
		// Check for value is a path or filename
		File file = new File(str);
		if (file.exists()) {
			OperatorDictionary.setOpDictFile(str);
			return;
		} else {
			OperatorDictionary.setOpDictFile("");
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file.", str) + " " + Messages.getString("Will not use a {0} file.", "opdict") + " ");
			AppendToLastMessage(e);
			throw e;
		}

	}

	public String GetForeground() {
		return fg;
	}

	/**
	 * Unlike bg there is no "transparent" case; the value must resolve as a color, and failures
	 * leave black.
	 */
	public void SetForeground(String color) throws java.lang.IllegalArgumentException {
		if (color.trim().equals("")) {
			fg = "black";
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "fg") + " " + Messages.getString("Will use default value of {0}.", "black"));
			AppendToLastMessage(e);
			throw e;
		}
		java.awt.Color awtColor = ColorDictionary.resolveColor(color);
		if (awtColor == null) {
			fg = "black";
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] { color, "fg" }) + " " + Messages.getString("Will use default value of {0} instead.", "black"));
			AppendToLastMessage(e);
			throw e;
		}

		fg = color;
		return;
	}

	public String GetImageFolder() {
		return imagefolder;
	}

	private java.io.File GetImageFolderAsFile() {
		if (!imagefolder.equals("")) {
			return new java.io.File(imagefolder);
		}
		return null;
	}

	// NOTE: The image folder need not exist yet; it is created when the
	// image file is generated.
	public void SetImageFolder(String imgDir) {

		// Check for invalid characters within the directory name
		if ((imgDir.indexOf("*") >= 0) || (imgDir.indexOf("?") >= 0) || (imgDir.indexOf("\"") >= 0) || (imgDir.indexOf("<") >= 0) || (imgDir.indexOf(">") >= 0) || (imgDir.indexOf("|") >= 0)) {

			// Only these six characters are rejected; an empty string is accepted and means the
			// working directory. A rejected path resets the folder to empty, not to its earlier
			// value.
			imagefolder = "";

			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("A directory path cannot contain any of the following characters:") + "\\n \\t * ? \" < > |" + "\n" + Messages.getString("Will use the current directory as the default image folder."));
			AppendToLastMessage(e);
			throw e;

		} else {
			imagefolder = imgDir;
		}
	}

	public String GetImageName() {
		return imagename;
	}

	// A file name may not contain any of: \ / : * ? " < > |
	public void SetImageName(String str) throws java.lang.IllegalArgumentException {

		// Check for valid string
		if (str.trim().equals("")) {
			imagename = "img";
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "imagename") + " " + Messages.getString("Will use \"{0}\" as the default image name.", imagename));
			AppendToLastMessage(e);
			throw e;
		}

		// Trap for invalid characters in string
		if ((str.indexOf("?") < 0) && (str.indexOf("\\") < 0) && (str.indexOf("/") < 0) && (str.indexOf(":") < 0) && (str.indexOf("*") < 0) && (str.indexOf("?") < 0) && (str.indexOf("\"") < 0) && (str.indexOf("<") < 0) && (str.indexOf(">") < 0) && (str.indexOf("|") < 0)) {
			imagename = str;
		} else {
			imagename = "img";
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("A file name cannot contain any of the following characters:") + "\\n \\t \\ / : * ? \" < > |" + "\n" + Messages.getString("Will use \"{0}\" as the default image name.", imagename));
			AppendToLastMessage(e);
			throw e;
		}
	}

	public String GetImageType() {
		return imagetype;
	}

	/**
	 * Accepts gif or png in any case but stores the text as given, so "PNG" yields a file named
	 * img.PNG. The valid test comes first and the blank test trims, so " png" is rejected as
	 * invalid rather than as blank; both fall back to gif.
	 */
	public void SetImageType(String str) throws java.lang.IllegalArgumentException {
		if ("gif".equalsIgnoreCase(str) || "png".equalsIgnoreCase(str)) {
			imagetype = str;
			return;
		} else if (str.trim().equals("")) {
			imagetype = "gif";
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "imagetype") + " " + Messages.getString("Will use default value of {0}.", "gif"));
			AppendToLastMessage(e);
			throw e;
		} else {
			imagetype = "gif";
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] { str, "imagetype" }) + " " + Messages.getString("Will use default value of {0} instead.", "gif"));
			AppendToLastMessage(e);
			throw e;
		}
	}

	public String GetLicense() {
		return license;
	}

	/**
	 * Sets a license for the Equation Composer for Java to use 
	 * @param str a file path to the license file or a product key
	 * @throws java.lang.StringIndexOutOfBoundsException, com.telberen.mathflow.sdk.license.LicenseException
	 */
	public void SetLicense(String str) throws LicenseException, java.lang.StringIndexOutOfBoundsException {
		// The string is stored before validation, so a rejected license stays in the field. The
		// checkout and immediate check-in only test it; afterwards licenseSrcFound is false and
		// each render checks out again.
		license = str;
		try {
			checkOutLicense();
			checkInLicense();
		} catch (java.lang.StringIndexOutOfBoundsException e) {
			AppendToLastMessage(e);
			throw e;
		} catch (LicenseException e) {
			AppendToLastMessage(e);
			throw e;
		}

	}

	/**
	 * Returns the path as given, or an empty string when none is set; main and writeXML use the
	 * empty string as the no-log test.
	 */
	public String GetLogFile() {
		if (logfile != null)
			return logfile.getPath();
		else
			return "";
	}

	/**
	 * Sets the log file for the Equation Composer for Java to use
	 * @param theLogFile a file path as a String to the log file
	 * @throws java.lang.IllegalArgumentException
	 */
	public void SetLogFile(String theLogFile) throws java.lang.IllegalArgumentException {

		// Only the exact empty string counts as empty here. The field is set before opening, so a
		// path that cannot be opened is still kept and saved; its error is recorded but not
		// thrown.
		if (!theLogFile.equals("")) {
			try {
				logfile = new File(theLogFile);
				openLogFile(logfile);
			} catch (FileNotFoundException e) {
				AppendToLastMessage(e);
			}
		} else {
			// Clearing puts the original streams back unless muted, where the discarding stream
			// stays in place.
			logfile = null;
			if (!verbosity.equals("mute")) {
				System.setErr(originalSystemErr);
				System.setOut(originalSystemOut);
			}
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("The {0} value is empty.", "logfile") + " " + Messages.getString("Will use {0}.", "StdErr"));
			AppendToLastMessage(e);
			throw e;
		}
	}

	public String GetMathML() {
		return mathml;
	}

	public void SetMathML(String str) throws java.lang.IllegalArgumentException {

		// Clears mathmlfile so displayOptions shows the text rather than an earlier file name.
		// Whitespace-only text is stored but leaves mathMLFound false and throws.
		mathMLFound = false;
		mathmlfile = "";
		mathml = str;
		if (!str.trim().equals("")) {
			mathMLFound = true;
			return;
		} else {
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "mathml"));
			AppendToLastMessage(e);
			throw e;
		}
	}

	/**
	 * Loads a file with MathML expressions for the Equation Composer for Java to use
	 * @param str a file path as a String to where the MathML file is
	 * @throws java.io.FileNotFoundException
	 * @throws java.io.IOException
	 * @throws java.lang.IllegalArgumentException
	 */
	public void LoadMathML(String str) throws java.lang.IllegalArgumentException, java.io.IOException {
		// mathml and mathMLFound are reset first, so any failure leaves no MathML at all, even
		// text set earlier by SetMathML. The file is read in one read into a buffer sized by
		// available() and decoded with the platform default charset.
		mathMLFound = false;
		mathml = "";

		if (!str.equals("")) {
			File file = new File(str);
			// Ensure it is an existing file
			if (file.exists()) {
				try {
					FileInputStream mathmlFis = new FileInputStream(str);
					try {
						byte b[] = new byte[mathmlFis.available()];
						mathmlFis.read(b);
						mathmlfile = str;
						mathml = new String(b);
						mathMLFound = true;
					} finally {
						mathmlFis.close();
					}
				} catch (java.io.FileNotFoundException e) {
					AppendToLastMessage(Messages.getString("{0} file not found", "mathml"));
					throw e;
				} catch (java.io.IOException e) {
					AppendToLastMessage("IO Exception");
					throw e;
				}
			} else {
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file.", file.toString()));
				AppendToLastMessage(e);
				throw e;
			}
		} else {
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "mathmlfile"));
			AppendToLastMessage(e);
			throw e;
		}
	}

	public int GetPadding() {
		return padding;
	}

	/**
	 * Zero is allowed; negative values become 0 and are reported.
	 */
	public void SetPadding(int pad) throws java.lang.IllegalArgumentException {
		if (pad < 0) {
			padding = 0;
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] { pad + "", "padding" }) + " " + Messages.getString("Will use default value of {0} instead.", "0"));
			AppendToLastMessage(e);
			throw e;
		}
		padding = pad;
	}

	/**
	 * Blank or unparsable text gives 0, following the same pattern as SetBreakWidthAsString.
	 */
	private void SetPaddingAsString(String pad) throws NumberFormatException, java.lang.IllegalArgumentException {

		if (pad.trim().equals("")) {
			padding = 0;
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "padding") + " " + Messages.getString("Will use default value of {0}.", "0"));
			AppendToLastMessage(e);
			throw e;
		}

		try {
			SetPadding(Integer.parseInt(pad));
		} catch (NumberFormatException e) {
			padding = 0;
			AppendToLastMessage(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] { pad + "", "padding" }) + " " + Messages.getString("Will use default value of {0} instead.", "0"));
			throw e;
		} catch (java.lang.IllegalArgumentException e) {
			throw e;
		}
	}

	public int GetPointSize() {
		return pointsize;
	}

	/**
	 * Unlike padding and breakwidth, zero is rejected as well: any size of 0 or below becomes 12.
	 */
	public void SetPointSize(int size) throws java.lang.IllegalArgumentException {
		if (size <= 0) {
			pointsize = 12;
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] { size + "", "pointsize" }) + " " + Messages.getString("Will use default value of {0} instead.", "12"));
			AppendToLastMessage(e);
			throw e;
		}
		pointsize = size;
	}

	/**
	 * E.g. "10.5" fails parseInt, leaving 12 and rethrowing NumberFormatException.
	 */
	private void SetPointSizeAsString(String size) throws NumberFormatException, java.lang.IllegalArgumentException {

		if (size.trim().equals("")) {
			pointsize = 12;
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", ("pointsize")) + " " + Messages.getString("Will use default value of {0}.", "12"));
			AppendToLastMessage(e);
			throw e;
		}

		try {
			SetPointSize(Integer.parseInt(size));
		} catch (NumberFormatException e) {
			pointsize = 12;
			AppendToLastMessage(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] { size + "", "pointsize" }) + " " + Messages.getString("Will use default value of {0} instead.", "12"));
			throw e;
		} catch (java.lang.IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * Antialiasing lives in FontBroker, so this flag is shared by every instance and every render
	 * in the process.
	 */
	public boolean GetUseAntialias() {
		return FontBroker.isAntialiasingEnabled();
	}

	public void SetUseAntialias(boolean val) {
		FontBroker.setAntialiasingEnabled(val);
	}

	public String GetVerbosity() {
		return verbosity;
	}

	/**
	 * Resets to normal first, so any rejected value ends as normal and its message names normal as
	 * the default. Matching is case-sensitive: "Debug" is rejected. Every branch except mute
	 * points the standard streams either at the original streams or at a fresh appending stream on
	 * the log file.
	 */
	public void SetVerbosity(String verbos) throws java.lang.IllegalArgumentException {

		verbosity = "normal";
		// While muted, AppendToLastMessage and ShowError also stop recording, so messages produced
		// in that state are lost even after verbosity is raised again.
		if (verbos.equals("mute")) {
			verbosity = verbos;
			// discard all output while muted
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(bos, true);

			System.setErr(ps);
			System.setOut(ps);
		} else if (verbos.equals("normal") || verbos.equals("debug")) {
			verbosity = verbos;
			if (logfile == null) {
				System.setErr(originalSystemErr);
				System.setOut(originalSystemOut);
			} else {
				try {
					// Each normal or debug call with a log file opens a new appending stream onto
					// it, and closes the stream it replaces unless that is the original one.
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(logfile, true));
					PrintStream ps = new PrintStream(bos, true);

					if (System.err != originalSystemErr)
						System.err.close();
					System.setErr(ps);
					System.setOut(ps);
				} catch (FileNotFoundException e) {
					AppendToLastMessage(e);
				}
			}
		} else if (verbos.trim().equals("")) {
			if (logfile == null) {
				System.setErr(originalSystemErr);
				System.setOut(originalSystemOut);
			} else {
				try {
					// Same redirect as for a valid level, but the stream being replaced is not
					// closed here.
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(logfile, true));
					PrintStream ps = new PrintStream(bos, true);

					System.setErr(ps);
					System.setOut(ps);
				} catch (FileNotFoundException e) {
					AppendToLastMessage(e);
				}
			}
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "verbosity") + " " + Messages.getString("Will use default value of {0}.", verbosity));
			AppendToLastMessage(e);
			throw e;

		} else {
			if (logfile == null) {
				System.setErr(originalSystemErr);
				System.setOut(originalSystemOut);
			} else {
				try {
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(logfile, true));
					PrintStream ps = new PrintStream(bos, true);

					System.setErr(ps);
					System.setOut(ps);
				} catch (FileNotFoundException e) {
					AppendToLastMessage(e);
				}
			}

			// verbosity already holds normal here, so e.g. "loud" produces a message naming normal
			// as the default.
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] { verbos, "verbosity" }) + " " + Messages.getString("Will use default value of {0} instead.", verbosity));
			AppendToLastMessage(e);
			throw e;

		}
	}

	/**
	 * An empty name is ignored without error, while a missing file throws. Options from the file
	 * are applied at once through readXML, which reports parse failures itself instead of
	 * throwing.
	 */
	public void ReadOptions(String fullfilename) throws Exception {

		if (!fullfilename.equals("")) {
			readOptionsFile = new File(fullfilename);
			// Ensure we have created (or found) a valid file object
			if (readOptionsFile.exists()) {
				readoptions = fullfilename;
				readXML(readOptionsFile);
			} else {
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file.", readOptionsFile.toString()));
				AppendToLastMessage(e);
				throw e;
			}
		}
	}

	/**
	 * Saves the settings as they are at call time, so it must follow every setter whose value
	 * should appear in the file. The name is recorded even if writing fails, since writeXML
	 * reports write errors itself.
	 */
	public void SaveOptions(String fullfilename) throws Exception {
		if (!fullfilename.equals("")) {
			try {
				saveOptionsFile = new File(fullfilename);
				saveoptions = fullfilename;
				writeXML(saveOptionsFile);
			} catch (Exception e) {
				AppendToLastMessage(e);
			}
		}
	}

}

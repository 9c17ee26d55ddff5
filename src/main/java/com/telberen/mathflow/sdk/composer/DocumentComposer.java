package com.telberen.mathflow.sdk.composer;

import com.telberen.mathflow.sdk.license.LicenseConstants;
import com.telberen.mathflow.sdk.license.LicenseException;
import com.telberen.mathflow.sdk.license.LicenseInterface;
import com.telberen.mathflow.sdk.license.LicenseSource;

import java.awt.Color;
import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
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
 * <p>Supports transforming MathML in documents into MathML markup and/or image tags.</p>
 * <p>It can be invoked in two ways:</p>
 * <ol>
 * <li>Call main(), supplying command line arguments as an array of strings</li>
 * <li>Create a DocumentComposer and invoke the ProcessDocument() method</li>
 * </ol>
 * <p>The supported options are as follows:
 * <table border="" cellspacing="0">
 * <tr>
 * <td valign="top">-license</td>
 * <td>&nbsp;</td>
 * <td><specifies the path and name of the MathFlow license file or a string representing a product key></td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-inputdoc</td>
 * <td>&nbsp;</td>
 * <td><specifies the path and name for the document to be transformed></td>
 * </tr>
 * <tr>
 * <td valign="top">-outputdoc</td>
 * <td>&nbsp;</td>
 * <td><specifies the path and name for the transformed document></td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = (-inputdoc name)+"_out"+(-inputdoc suffix)]</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-outputtype</td>
 * <td>&nbsp;</td>
 * <td>&lt;mathml | images></td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = mathml]</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-imagetype</td>
 * <td>&nbsp;</td>
 * <td>&lt;gif | png></td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = gif]</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-imagefolder</td>
 * <td>&nbsp;</td>
 * <td><path to directory that will contain the image files></td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = (-inputdoc name)+"_images"]</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-imagename</td>
 * <td>&nbsp;</td>
 * <td><base file name for the resulting images></td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = (-inputdoc name)+"1.gif"]</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-pointsize</td>
 * <td>&nbsp;</td>
 * <td><base font point size for the equations></td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = 12]</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-dpi</td>
 * <td>&nbsp;</td>
 * <td><resolution of the resulting image in dots per inch></td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = 96]</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-bg</td>
 * <td>&nbsp;</td>
 * <td><background color for the equation></td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = white]</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-fg</td>
 * <td>&nbsp;</td>
 * <td><foreground color for the equation></td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = black]</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-breakwidth</td>
 * <td>&nbsp;</td>
 * <td><width for line wrapping long equations></td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = 0]<td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-padding</td>
 * <td>&nbsp;</td>
 * <td><padding around the border of an equation image></td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = 0]</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-fontmetrics</td>
 * <td>&nbsp;</td>
 * <td><boolean indicating whether metrics data should be included in the transformed document></td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>(set to 'false' if -outputtype is set to "images")</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = true]</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-fontmapping</td>
 * <td>&nbsp;</td>
 * <td><path and file name for the font mapping file></td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = none]</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-charmap</td>
 * <td>&nbsp;</td>
 * <td>(full) path and file name for a character mapping file</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = none]</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-opdict</td>
 * <td>&nbsp;</td>
 * <td>path and file name for an operator dictionary file</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = none]</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-logfile</td>
 * <td>&nbsp;</td>
 * <td>path and file name for a log file</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = none]</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-verbosity</td>
 * <td>&nbsp;</td>
 * <td>&lt;mute | normal | debug></td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>what processing messages should be displayed</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = normal]</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-readoptions</td>
 * <td>&nbsp;</td>
 * <td>path and name of an XML file for reading in options values</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = none]</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * </tr>
 * <tr>
 * <td valign="top">-saveoptions</td>
 * <td>&nbsp;</td>
 * <td>path and name of an XML file for saving out options values</td>
 * </tr>
 * <tr>
 * <td valign="top"></td>
 * <td>&nbsp;</td>
 * <td>[default = none]</td>
 * </tr>
 * </table></p>
 */
public class DocumentComposer implements LicenseConstants, ParserConstants, ComposerConstants {
	/**
	 * When true, createImage prints the stack traces of failures.
	 */
	private static boolean DODEBUG = true;
	private File readOptionsFile = null;
	private File saveOptionsFile = null;
	/**
	 * Captured at construction so that SetLogFile and SetVerbosity can restore the streams that
	 * were current then.
	 */
	private PrintStream originalSystemErr = System.err;											// Saved as standard
	private PrintStream originalSystemOut = System.out;
    private String lastMessage = "";
    private boolean licenseSrcFound = false;
    private boolean inputFileFound = false;
    /**
     * Null until processCommandlineArgs runs; the option visitors treat null as nothing having
     * been given on the command line.
     */
    private Hashtable<String, String> existingOptionsHT;
    private static String errorString = "";
    
    private LicenseSource licenseSource;
    
    private ImageWriter myImageWriter;
	
	// Defaults
    private String license = "";
	private String inputdoc = "";
	private String outputdoc = "";
	private String outputtype = "mathml";
	private String imagefolder = "";
	private String imagename = "";
	private String imagetype = "gif";
	private int pointsize = 12;
	private int dpi = 96;
	private String bg = "white";
	private String fg = "black";
	private int breakwidth = 0;
	private int padding = 0;
	private boolean fontmetrics = true;
	private String fontmapping = "";
	private File logfile = null;
	private String verbosity = "normal";
	private String readoptions = "";
	private String saveoptions = "";


	/**
	 * Entry point for the stand-alone application.
	 *
	 * @param args The command line arguments
	 */
	public static void main(String[] args) {
		// With no arguments, only the usage text is printed.
		if (args.length < 1) {
			usage();
			System.exit(0);
		}
		
		DocumentComposer dc = new DocumentComposer();
		dc.processCommandlineArgs(args);
		// DocumentProcessor is an inner class and reads its options from this composer.
		DocumentProcessor docProcessor = dc.new DocumentProcessor();
		
		try {
			docProcessor.beginProcessing();
		}
		catch(LicenseException e) {
			dc.ShowError(dc.GetLastMessage());
			dc.ClearLastMessage();
		}
		catch(java.lang.StringIndexOutOfBoundsException e) {
			dc.ShowError(dc.GetLastMessage());
			dc.ClearLastMessage();
		}
		// Messages from a normal run, including the equation summary, are printed here. After a
		// caught exception the buffer has already been cleared, so an empty line is printed.
		dc.ShowError(dc.GetLastMessage());
		dc.ClearLastMessage();
		
		if (!dc.GetLogFile().equals("")) {
			dc.closeLogFile();
		}
		
		// The exit status is 0 here, even after a license failure. Status 1 is used only when
		// option parsing finds no license or no inputdoc.
		System.exit(0);
	}
	
	
	/**
	 * Parses the command line arguments and sets the options from them.
	 *
	 * @param args The command line arguments
	 */
	private void processCommandlineArgs(String[] args) {
		// Every loop below visits all arguments, so an option given twice takes its last value.
		// Each value is the argument immediately after the option name.
		LinkedList<String> argList = new LinkedList<String>(Arrays.asList(args));
		// An option given last without its value gets an empty one, which its setter reports.
		if (IsCmdLinePrefix(argList.getLast())) {
			argList.add("");
		}
		int totalElements = argList.size();
		String optionValue, element;
		String currentElement = "";
		String readOptionsFileName = "";
		// The first pass only records which options appear on the command line, keyed by the
		// lowercased name without its prefix and with the value "true". The readoptions visitors
		// skip any key found here, so a command-line value always wins over the options file. The
		// aliases -background, -foreground, -imgtype and -size are not recorded.
		existingOptionsHT = new Hashtable<String, String>();
		
		// Record which options were given on the command line
		for (int i = 0; i < totalElements; i++) {
			element = argList.get(i);
			if (!element.equals("")) {
				currentElement = element.substring(1).toLowerCase();
				if (	(IsCmdLinePrefix(element) && currentElement.equals("license")) ||
						(IsCmdLinePrefix(element) && currentElement.equals("inputdoc")) ||
						(IsCmdLinePrefix(element) && currentElement.equals("outputdoc")) ||
						(IsCmdLinePrefix(element) && currentElement.equals("outputtype")) ||
						(IsCmdLinePrefix(element) && currentElement.equals("imagefolder")) ||
						(IsCmdLinePrefix(element) && currentElement.equals("imagename")) ||
						(IsCmdLinePrefix(element) && currentElement.equals("imagetype")) ||
						(IsCmdLinePrefix(element) && currentElement.equals("pointsize")) ||
						(IsCmdLinePrefix(element) && currentElement.equals("dpi")) ||
						(IsCmdLinePrefix(element) && currentElement.equals("bg")) ||
						(IsCmdLinePrefix(element) && currentElement.equals("fg")) ||
						(IsCmdLinePrefix(element) && currentElement.equals("breakwidth")) ||
				        (IsCmdLinePrefix(element) && currentElement.equals("padding")) ||
				        (IsCmdLinePrefix(element) && currentElement.equals("fontmetrics")) ||
				        (IsCmdLinePrefix(element) && currentElement.equals("fontmapping")) ||
				        (IsCmdLinePrefix(element) && currentElement.equals("charmap")) ||
				        (IsCmdLinePrefix(element) && currentElement.equals("opdict")) ||
				        (IsCmdLinePrefix(element) && currentElement.equals("logfile")) ||
						(IsCmdLinePrefix(element) && currentElement.equals("verbosity"))
					)
				{
					existingOptionsHT.put(currentElement, "true");
				}
			}
		} // end for
		
		// Check for verbosity
		for (int i = 0; i < totalElements; i++) {
			// This early pass sets verbosity before anything else can print. Its errors are
			// dropped because the same option is applied again, and reported, in the main option
			// loop.
			element = argList.get(i);
			if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("verbosity")) {
				try {
					SetVerbosity(argList.get(i + 1));
				}
				catch(IllegalArgumentException e) {
					ClearLastMessage();
				}
			}
			else if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("readoptions")) {
				readOptionsFileName = argList.get(i + 1);
			}
		}
		
		//  If verbosity or logfile not explicitly set, look in inputted options file
		if (!readOptionsFileName.equals("")) {
			// The options file is consulted only for verbosity and logfile values not given on the
			// command line, so they are in place before the license and inputdoc messages.
			if ((existingOptionsHT.get("verbosity") == null) || (existingOptionsHT.get("logfile") == null)) {
				File optionsFile = new File(readOptionsFileName);
				if (optionsFile.exists()) {
					determineMessageOptions(optionsFile);
				}
			}
		}
		
		// Check for logfile
		for (int i = 0; i < totalElements; i++) {
			element = argList.get(i);
			if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("logfile")) {
				try {
					SetLogFile(argList.get(i + 1));
				}
				catch(IllegalArgumentException e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
			}
		}
		
		// Check for license argument
		for (int i = 0; i < totalElements; i++) {
			element = argList.get(i);
			if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("license")) {
				optionValue = argList.get(i + 1);
				try {
					// SetLicense checks the license out and straight back in, which leaves
					// licenseSrcFound false. This second checkout keeps the license held, so the
					// test after option parsing sees licenseSrcFound true. It is checked in again
					// once the defaults and saveoptions are handled.
					SetLicense(optionValue);
					checkOutLicense();
				}
				catch(LicenseException e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
				catch(java.lang.StringIndexOutOfBoundsException e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
			}
		}
	
		// Check for inputdoc argument
		for (int i = 0; i < totalElements; i++) {
			element = argList.get(i);
			if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("inputdoc")) {
				optionValue = argList.get(i + 1);
				try {
					SetInputDoc(optionValue);
				}
				catch(IllegalArgumentException e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
			}
		}

		// Check for inputted read options
		// If one exists, try to set the arguments
		for (int i = 0; i < totalElements; i++) {
			element = argList.get(i);
			if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("readoptions")) {
				optionValue = argList.get(i + 1);
				try {
					ReadOptions(optionValue);
				}
				catch(Exception e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
			}
		}
		
		// This loop accepts the aliases -imgtype, -background, -foreground and -size.
		// -antialiasingoff takes no value and switches anti-aliasing off process-wide through
		// FontBroker.
		for (int i = 0; i < totalElements; i++) {
			element = argList.get(i);
			try {
				if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("verbosity")) {
					SetVerbosity(argList.get(i + 1));
				}
				else if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("outputdoc")) {
					SetOutputDoc(argList.get(i + 1));
				}
				else if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("outputtype")) {
					SetOutputType(argList.get(i + 1));
				}
				else if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("imagefolder")) {
					SetImageFolder(argList.get(i + 1));
				}
				else if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("imagename")) {
					SetImageName(argList.get(i + 1));
				}
				else if ((IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("imagetype")) ||
						 (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("imgtype"))) {
					SetImageType(argList.get(i + 1));
				}
				else if ((IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("bg")) ||
						 (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("background"))) {
					SetBackground(argList.get(i + 1));
				}
				else if ((IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("fg")) ||
						 (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("foreground"))) {
					SetForeground(argList.get(i + 1));
				}
				else if ((IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("pointsize")) ||
						 (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("size"))) {
					SetPointSizeAsString(argList.get(i + 1));
				}
				else if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("dpi")) {
					SetDPIAsString(argList.get(i + 1));
				}
				else if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("breakwidth")) {
					SetBreakWidthAsString(argList.get(i + 1));
				}
				else if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("padding")) {
					SetPaddingAsString(argList.get(i + 1));
				}
				else if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("fontmapping")) {
					SetFontMapping(argList.get(i + 1));
				}
				else if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("charmap")) {
					SetCharMap(argList.get(i + 1));
				}
				else if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("opdict")) {
					SetOperatorDictionary(argList.get(i + 1));
				}
				else if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("antialiasingoff")) {
					FontBroker.setAntialiasingEnabled(false);
				}
			}
			catch(java.lang.NumberFormatException e) {
				ShowError(GetLastMessage());
				ClearLastMessage();
			}
			catch(IllegalArgumentException e) {
				ShowError(GetLastMessage());
				ClearLastMessage();
			}
		}
		
		// Check for FontMetrics boolean
		for (int i = 0; i < totalElements; i++) {
			// This is handled after the loop that sets outputtype because SetFontMetrics rejects
			// true when outputtype is "images". If it were processed earlier, an explicit
			// -fontmetrics true would be accepted and then silently cleared by SetOutputType.
			element = argList.get(i);
			if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("fontmetrics")) {
				optionValue = argList.get(i + 1);
				try {
					SetFontMetricsAsString(optionValue);
				}
				catch(IllegalArgumentException e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
			}
		} // end for
				
		// Parsing ends here. Without a license held from the -license or options-file checkout, or
		// without an existing inputdoc, the program exits with status 1 before any processing.
		if (licenseSrcFound && !license.equals("")) {
			if (!inputFileFound) {
				ShowError(Messages.getString("error: A valid {0} file is required", "inputdoc"));
				System.exit(1);
				return;
			}
			if (GetInputDocAsFile() != null) {
	 	 		// Set default outputdoc if needed
	 	 		if (GetOutputDocAsFile() == null) {
	 	 		    // Only the file name is kept, so the output lands in the working directory:
	 	 		    // "docs/paper.xml" gives "paper_out.xml".
	 	 		    SetOutputDoc(AppendToFileName(GetInputDocAsFile(), "_out", true, false).getName());
	 	 		}

	 	 		// Set default imagefolder if needed
	 	 		if (GetImageFolderAsFile() == null) {
		 	 		// "docs/paper.xml" gives the folder "paper_images", which is also relative to
		 	 		// the working directory.
		 	 		SetDefaultFolder(GetInputDocAsFile(), "_images", false, false);
	 	 		}
	 	 		
	 	 		// Set default imagename if needed
	 	 		if (GetImageName().equals("")) {
	 	 		    
	 	 		    String defaultName = GetInputDocAsFile().getName();
		            
		            int index = defaultName.lastIndexOf('.');
		            
					if (index >= 0) {
						defaultName = defaultName.substring(0, index);
					}
				    
					// One more extension is removed if the name still has a dot, so both
					// "paper.xml" and "paper.v2.xml" give "paper".
					defaultName = setExtension(defaultName, null);
				    
					try {
					    SetImageName(defaultName);
					}
					catch(IllegalArgumentException e) {
						ShowError(GetLastMessage());
						ClearLastMessage();
					}
		 	 	}
	 	 	}

			for (int i = 0; i < totalElements; i++) {
				element = argList.get(i);
				if (IsCmdLinePrefix(element) && element.substring(1).toLowerCase().equals("saveoptions")) {
					optionValue = argList.get(i + 1);
					try {
						saveoptions = optionValue;
					}
					catch(Exception e) {
						ShowError(GetLastMessage());
						ClearLastMessage();
					}
				}
			}
			
			// Options are saved after the defaults for outputdoc, imagefolder and imagename have
			// been filled in, so the options file records the derived values too.
			if (!saveoptions.equals("")) {
				try {
					SaveOptions(saveoptions);
				}
				catch(Exception e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
			}
			
			checkInLicense();
		}
		else {
			ShowError(Messages.getString("error: A valid license is required"));
			System.exit(1);
			return;
		}
	}
	
	
	/**
	 * Opens the logFile and sets the System.err and System.out to the logFile's file stream.
	 * @param logFile The File to open.
	 * @throws FileNotFoundException
	 */
	private void openLogFile(File logFile) throws FileNotFoundException
	{ 
		try
	    {	
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(logFile));
			PrintStream ps = new PrintStream(bos, true);

			// Under mute the streams stay on the discard buffer, but the file is still created,
			// truncated and closed. The PrintStream flushes on each println, so lines reach the file
			// before System.exit.
			if (!verbosity.equals("mute")) {
				System.setErr(ps);
				System.setOut(ps);
			}
			else {
				ps.close();
			}
			
			return;
	    }
	    catch(FileNotFoundException e)
	    {
	    	throw e;
	    }
	}
				
				
	/**
	 * Closes the logFile.
	 */
	private void closeLogFile()
	{
		// This closes whatever System.err currently is. main calls it only when a logfile was set,
		// and in that case it is the log stream.
		System.err.close();
	}
	
	
	/**
	 * Callback to append a message during processing.
	 * @param e The exception whose message to append.
	 */
	private void AppendToLastMessage(Exception e)
	{	
		// Under mute nothing is collected, so GetLastMessage stays empty.
		if (!verbosity.equals("mute")) {
			lastMessage += e.getMessage() + "\n";
		}
	}
	
	
	/**
	 * Callback to append a message during processing.
	 * @param message The message to append.
	 */
	private void AppendToLastMessage(String message)
	{	
		if (!verbosity.equals("mute")) {
			lastMessage += message + "\n";
		}
	}
	
	
	/**
	 * Returns the last message.
	 * @return The lastMessage.
	 */
	public String GetLastMessage()
	{
		return lastMessage;
	}
	
	
	/** 
	 * Clears the lastMessage.
	 */
	public void ClearLastMessage()
	{
		lastMessage = "";
	}
	
	
	/**
	 * Display an error to the console window.
	 * Depending on the current verbosity, it will or won't be stored in the logfile as well.
	 * @param errorMsg The error message to display.
	 */
	private void ShowError(String errorMsg)
	{
		if (!verbosity.equals("mute")) {
			System.err.println(errorMsg);
		}
	}
	
	
	/**
	 * Opens up the inputted XML file and finds the verbosity/logfile so processing messages can be sent correctly.
	 */
	private void determineMessageOptions(File xmlFile)
	{
		if (xmlFile != null) {
			CHTMLDocumentNode options = new CHTMLDocumentNode(parseXML, xmlFile);

			if (xmlFile.exists()) {
				// Read xml file into CHTMLDocNode
				if (options.Read(parseXML, xmlFile) == RStatus.Ok) {
				    if (existingOptionsHT.get("verbosity") == null) {
						// Process each verbosity option
						options.DoForAll(new VerbosityVisitor() , null);
				    }
					
					if (existingOptionsHT.get("logfile") == null) {
						// Process each logfile option
						options.DoForAll(new LogFileVisitor(), null);
					}
				}
			}
		}
	}
	
	
	/**
	 * Opens up the inputted XML file and sets options from it.
	 */
	private void readXML(File xmlFile)
	{
		if (xmlFile != null) {
			CHTMLDocumentNode options = new CHTMLDocumentNode(parseXML, xmlFile);
			
			if (xmlFile.exists()) {
				// Read xml file into CHTMLDocNode
				if (options.Read(parseXML, xmlFile) == RStatus.Ok) {
					// existingOptionsHT is null only when processCommandlineArgs never ran, as
					// when ReadOptions is called directly. In that case verbosity and logfile are
					// taken from the file here; on the command-line path, determineMessageOptions
					// has already applied them.
					if (existingOptionsHT == null) {
						// Process each verbosity option
						options.DoForAll(new VerbosityVisitor() , null);
					}
					
					if (existingOptionsHT == null) {
						// Process each logfile option
						options.DoForAll(new LogFileVisitor(), null);
					}					
					
					// Process each option for setting
					options.DoForAll(new OptionsVisitor(), null);
					
					ShowError(Messages.getString("Imported the readoptions file.") + "\n");
				}
				else {
					ShowError(Messages.getString("error: could not parse the options file") + "\n");
				}
			}
			else {
				ShowError(Messages.getString("error: could not find the options file") + "\n");
			}
		}
	}
	
	
	/**
	 * Writes an XML file of options.
	 * @param xmlFile The XML file to write.
	 */
	private void writeXML(File xmlFile)
	{
		if (xmlFile != null) {
			try {
			   	// This writes the same element names that OptionsVisitor reads, so a saved file
			   	// can be fed back with -readoptions. readoptions and saveoptions themselves are
			   	// not written.
			   	BufferedWriter bw = new BufferedWriter(new FileWriter(xmlFile));
			   	try {
			   		// Write out the options tag
			   		bw.write(ComposerUtils.makeTag("options", false));
					bw.newLine();
					
			   		// Write out license
			   		bw.write(ComposerUtils.wrapInTags("license", license));
					bw.newLine();
					
					// Write out inputdoc
					if (!GetInputDoc().equals("")) {
						bw.write(ComposerUtils.wrapInTags("inputdoc", inputdoc));
						bw.newLine();
					}
			
					// Write out outputdoc
					if (!GetOutputDoc().equals("")) {
						bw.write(ComposerUtils.wrapInTags("outputdoc", outputdoc));
						bw.newLine();
					}
					
					// Write out outputtype
					bw.write(ComposerUtils.wrapInTags("outputtype", outputtype));
					bw.newLine();
					
					// Write out imagefolder
					if (!GetImageFolder().equals("")) {
						bw.write(ComposerUtils.wrapInTags("imagefolder", imagefolder));
						bw.newLine();
					}
					
					// Write out imagename
					if (!GetImageName().equals("")) {
						bw.write(ComposerUtils.wrapInTags("imagename", imagename));
						bw.newLine();
					}
					
					// Write out imagetype
					bw.write(ComposerUtils.wrapInTags("imagetype", imagetype));
					bw.newLine();
					
					// Write out pointsize
					bw.write(ComposerUtils.wrapInTags("pointsize", pointsize));
					bw.newLine();
					
					// Write out dpi
					bw.write(ComposerUtils.wrapInTags("dpi", dpi));
					bw.newLine();

					// Write out bg
					bw.write(ComposerUtils.wrapInTags("bg", bg));
					bw.newLine();
					
					// Write out fg
					bw.write(ComposerUtils.wrapInTags("fg", fg));
					bw.newLine();
					
					// Write out breakwidth
					bw.write(ComposerUtils.wrapInTags("breakwidth", breakwidth));
					bw.newLine();
					
					// Write out padding
					bw.write(ComposerUtils.wrapInTags("padding", padding));
					bw.newLine();
					
					// Write out charmap
					if (!GetCharMap().equals("")) {
						bw.write(ComposerUtils.wrapInTags("charmap", GetCharMap()));
						bw.newLine();
					}
					
					// Write out opdict
					if ((GetOperatorDictionary() != null) && !GetOperatorDictionary().equals("")) {
						bw.write(ComposerUtils.wrapInTags("opdict", GetOperatorDictionary()));
						bw.newLine();
					}
					
					// Write out fontmetrics
					bw.write(ComposerUtils.wrapInTags("fontmetrics", Boolean.toString(fontmetrics)));
					bw.newLine();
					
					// Write out fontmapping
					if (!GetFontMapping().equals("")) {
						bw.write(ComposerUtils.wrapInTags("fontmapping", fontmapping));
						bw.newLine();
					}
					
					// Write out logfile
					if (!GetLogFile().equals("")) {
						bw.write(ComposerUtils.wrapInTags("logfile", logfile.toString()));
						bw.newLine();
					}
					
					// Write out verbosity
					bw.write(ComposerUtils.wrapInTags("verbosity", verbosity));
					bw.newLine();
			   		
					// Write out the matching options tag
			   		bw.write(ComposerUtils.makeTag("options", true));
					bw.flush();
			   	}
				finally {
					bw.close();
				}
			}
		    catch(IOException e) {
			    ShowError(Messages.getString("error: could not write the output options file"));
				AppendToLastMessage(e);
		    }
		}	
	}
	
	
	/**
	 * Determines whether a String is an option declaration.
	 * 
	 * @param arg	The String argument to be tested.
	 */
	protected boolean IsCmdLinePrefix(String arg) 
	{
		if (arg.length() == 0) {
			return false;
		}
		// Both '-' and '/' mark an option. A value that starts with '/', such as an absolute path,
		// is also tested against option names. Only an exact name after the first character
		// matches, so "/tmp/a.xml" matches nothing.
		return (arg.charAt(0) == '-') || (arg.charAt(0) == '/');
	}
	
	
	/**
	 * Print the current options.
	 */
	private void displayOptions()
	{
		// Called only in debug verbosity, at the start of processing.
		System.err.println(Messages.getString("Options Used:"));
		System.err.println(Messages.getString("============="));
		System.err.print("license = ");
		System.err.println(GetLicense());
		
		if (!GetInputDoc().equals("")) {
			System.err.print("inputdoc = ");
			System.err.println(GetInputDoc());
		}
		
		if (!GetOutputDoc().equals("")) {
			System.err.print("outputdoc = ");
			System.err.println(GetOutputDoc());
		}
		
		if (!GetOutputType().equals("")) {
			System.err.print("outputtype = ");
			System.err.println(GetOutputType());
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
		
		if (!GetCharMap().equals("")) {
			System.err.print("charmap = ");
			System.err.println(GetCharMap());
		}
		
		if (!GetOperatorDictionary().equals("")) {
			System.err.print("opdict = ");
			System.err.println(GetOperatorDictionary());
		}
		
		System.err.print("fontmetrics = ");
		System.err.println(IsFontMetricsEnabled());
		
		if (!GetFontMapping().equals("")) {
			System.err.print("fontmapping = ");
			System.err.println(GetFontMapping());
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
	
	
	/**
	 * Appends the specified suffix to the file name and returns a new file object.
	 */
	protected File AppendToFileName(File file, String suffix, boolean replaceExt, boolean gifExt) {
				
		// Figure out the file's name and extension
		String name = file.getName();
		String ext = "";
				
		// With replaceExt true, the original extension is kept, or the image type is used instead
		// when gifExt is also true. For example, "paper.xml" with the suffix "_out" gives
		// "paper_out.xml", or "paper_out.png" for png. With replaceExt false, the result has no
		// extension.
		int pos = name.lastIndexOf('.');
		if (pos >= 0) {
			ext = name.substring(pos + 1, name.length());
			name = name.substring(0, pos);
		}
				
		// Append the suffix
		name += suffix;
		
		if (replaceExt == true) {
			if (gifExt == true) {
				if ("png".equalsIgnoreCase(GetImageType())) {
					name = setExtension(name, "png");
				}
				else {
					name = setExtension(name, "gif");
				}
			}
			else {
				name = setExtension(name, ext);
			}
		}
		else {
			name = setExtension(name, null);	
		}
				
		return new File(name);
	}
	
	
	/**
	 * Sets a default image folder.  The folder name is the given file's name without its extension, with the suffix appended.
	 */
	protected void SetDefaultFolder(File file, String suffix, boolean replaceExt, boolean gifExt) {
		// Figure out the file's name and delete the extension
		String name = file.getName();
		
		int pos = name.lastIndexOf('.');
		if (pos >= 0) {
			name = name.substring(0, pos);
		}
		
		// Append the suffix
		imagefolder = name + suffix;
	}
	
	
	/**
	 * Sets the file's extension, or if none is specified, removes the existing extension altogether.
	 */
	private String setExtension(String name, String extension) {
		
		// Only the text after the last dot counts. setExtension("a.txt", "xml") and
		// setExtension("a", "xml") both give "a.xml", and with null, "a.txt" gives "a".
		int pos = name.lastIndexOf('.');
		
		// Remove the extension, or set the given one
		if (extension == null) {
			if (pos >= 0) {
				name = name.substring(0, pos);
			}
		}
		else {
			if (pos >= 0) {
				name = name.substring(0, pos) + "." + extension;
			}
			else {
				name += "." + extension;
			}
		}
		
		return name;
	}
	

	/**
	 * Main public method for running the DocumentComposer. 
	 * Valid entries should be set first with SetLicense, SetInputDoc, and optionally SetOutputDoc.
	 */
	public void ProcessDocument() throws LicenseException, 
										 java.lang.StringIndexOutOfBoundsException
	{
		// Process document
		DocumentProcessor docProcessor = new DocumentProcessor();
		
		// Unlike main, this path fills in no defaults for outputdoc, imagefolder or imagename, so
		// they must be set before calling. Exceptions are passed on after beginProcessing has
		// added them to lastMessage.
		try {
			docProcessor.beginProcessing();
		}
		catch(LicenseException e) {
			throw e;
		}
		catch(java.lang.StringIndexOutOfBoundsException e) {
			throw e;
		}
	}
	
	
	/**
	 * Display the application's instructions and options.
	 */
	private static void usage()
	{
		Messages.cprintln("");
		Messages.cprintln(Messages.getString("Usage:") + " DocumentComposer " + "-" + "license" + " <" + Messages.getString("filename") + " | " + Messages.getString("product_key") + ">" + " -" + "inputdoc" + " <" + Messages.getString("filename") + ">" + " [" + Messages.getString("options") + "]");
		Messages.cprintln("");
		
		Messages.cprintln("   ", "-license <" + Messages.getString("filename") + " | " + Messages.getString("product_key") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the path and filename for the license file or a product key"));
		Messages.cprintln("   ", "-inputdoc <" + Messages.getString("filename") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the path and file name for the document to be transformed"));
		Messages.cprintln("");
		Messages.cprintln(Messages.getString("options include:"));
		
		Messages.cprintln("   ", "-outputdoc <" + Messages.getString("filename") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the path and file name for the transformed document"));
		Messages.cprintln("   ", "-outputtype <mathml | images>");
		Messages.cprintln("      ", Messages.getString("specifies whether to write out MathML or image tags"));
		Messages.cprintln("   ", "-imagefolder <" + Messages.getString("dirpath") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the path to a directory that will contain the image files"));
		Messages.cprintln("   ", "-imagename <" + Messages.getString("filename") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the base file name for the resulting images (e.g. \"abc\" might result in \"abc1.gif\")"));
		Messages.cprintln("   ", "-imagetype <gif | png>");
		Messages.cprintln("      ", Messages.getString("specifies the format for the image"));
		Messages.cprintln("   ", "-antialiasingoff");
		Messages.cprintln("      ", Messages.getString("specifies whether we want to turn off the anti-aliasing for rendering"));
		Messages.cprintln("   ", "-pointsize <" + Messages.getString("int") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the base font point size for the equations"));
		Messages.cprintln("   ", "-dpi <" + Messages.getString("int") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the resolution of the resulting image in dots per inch"));
		Messages.cprintln("   ", "-bg <" + Messages.getString("CSS color name") + " | " + "transparent" + " | #rrggbb>");
		Messages.cprintln("      ", Messages.getString("specifies the background color for the equation"));
		Messages.cprintln("   ", "-fg <" + Messages.getString("CSS color name") + " | #rrggbb>");
		Messages.cprintln("      ", Messages.getString("specifies the foreground color for the equation"));
		Messages.cprintln("   ", "-breakwidth <" + Messages.getString("int") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the width for line wrapping long equations"));
		Messages.cprintln("   ", "-padding <" + Messages.getString("int") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the padding around the border of an equation image"));
		Messages.cprintln("   ", "-charmap <" + Messages.getString("filename") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the full path and file name for a character mapping file"));
		Messages.cprintln("   ", "-fontmetrics <true | false>");
		Messages.cprintln("      ", Messages.getString("specifies whether metrics data should be included in the transformed document (it is false when {0} is set to \"{1}\")", new String[] {"outputtype", "images"}));
		Messages.cprintln("   ", "-fontmapping <" + Messages.getString("filename") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the path and file name for the font mapping file"));
		Messages.cprintln("   ", "-logfile <" + Messages.getString("filename") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the path and file name for a log file"));
		Messages.cprintln("   ", "-opdict <" + Messages.getString("filename") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the path and file name for an operator dictionary file"));
		Messages.cprintln("   ", "-verbosity <mute | normal | debug>");
		Messages.cprintln("      ", Messages.getString("specifies what processing messages should be displayed"));
		Messages.cprintln("   ", "-readoptions <" + Messages.getString("filename") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the path and file name of an XML file for reading in options values"));
		Messages.cprintln("   ", "-saveoptions <" + Messages.getString("filename") + ">");
		Messages.cprintln("      ", Messages.getString("specifies the path and file name of an XML file for saving out options values"));
		Messages.cprintln("");
		Messages.cprintln("   ", Messages.getString("options default to:"));
		Messages.cprintln("      ", "outputdoc = <inputdoc " + Messages.getString("directory") + ">/<" + "inputdoc" + " " + Messages.getString("filename") + ">+\"" + "_out" + "\"+" + "inputdoc" + " " + Messages.getString("suffix"));
		Messages.cprintln("      ", "outputtype = mathml");
		Messages.cprintln("      ", "imagefolder = <inputdoc " + Messages.getString("directory") + ">/<" + "inputdoc" + " " + Messages.getString("filename") + ">+\"" + "_images" + "\"");
		Messages.cprintln("      ", "imagename = <inputdoc " + Messages.getString("filename") + ">+<" + Messages.getString("sequence number") + ">+\".\"+" + "imagetype");
		Messages.cprintln("      ", "imagetype = gif");
		Messages.cprintln("      ", "pointsize = 12");
		Messages.cprintln("      ", "dpi = 96");
		Messages.cprintln("      ", "bg = white");
		Messages.cprintln("      ", "fg = black");
		Messages.cprintln("      ", "breakwidth = 0");
		Messages.cprintln("      ", "padding = 0");
		Messages.cprintln("      ", "fontmetrics = true");
		Messages.cprintln("      ", "fontmapping = none");
		Messages.cprintln("      ", "charmap = none");
		Messages.cprintln("      ", "logfile = none");
		Messages.cprintln("      ", "opdict = none");
		Messages.cprintln("      ", "verbosity = normal");
		Messages.cprintln("      ", "readoptions = none");
		Messages.cprintln("      ", "saveoptions = none");
	}
	

	/**
	 * Check out a license for the DocumentComposer.
	 */
	private void checkOutLicense() throws LicenseException, java.lang.StringIndexOutOfBoundsException
	{
		if (!license.equals(null)) {
			int iType = 0;
			
			try {
				// A product key has dashes at positions 7 and 14
				if (license.length() > 7) {
					// A value longer than 7 characters with '-' at index 7 and at index 14 is
					// taken as a product key (type 1). Anything else, such as a file path, is type
					// 0. A value of 8 to 14 characters with '-' at index 7 makes charAt(14) throw
					// StringIndexOutOfBoundsException, which is why callers catch that type.
					if (license.charAt(7) == '-' && license.charAt(14) == '-') {
						iType = 1;
					}
					else {
						iType = 0;
					}
				}
			}
			catch (java.lang.StringIndexOutOfBoundsException e) {
				throw e;
			}
			
			// Register the product version if none is set
			if(DSIProductInfo.getProduct() == -1) {
				// Product info is registered only when none is set yet, so an existing
				// registration is kept.
				DSIProductInfo.setVersionInfo(6, 0);
			}
		
			licenseSource = new LicenseSource(license, iType);

	        // Check out a license for DocumentComposerForJava.
	        int licenseStatus = licenseSource.getLicenseInstance().getLicenseStatus("DocumentComposerForJava");
			
	        // Only status 3 counts as checked out. Status 0 and status 2 each throw with their own
	        // message, and every other value throws with the default one. All failures clear
	        // licenseSrcFound.
	        switch(licenseStatus)
	        {
	         	case 3:
	         	    licenseSrcFound = true;
	                break;

	         	case 0:
	         		licenseSrcFound = false;
	         		errorString = Messages.getString("The license for {0} is invalid", "Document Composer for Java");
	         		throw new LicenseException(errorString, 0);

	         	default:
	         		licenseSrcFound = false;
	         		errorString = Messages.getString("The license for {0} has expired", "Document Composer for Java");
	         		throw new LicenseException(errorString, 1);

	         	case 2:
	         		licenseSrcFound = false;
	         		errorString = Messages.getString("The license for {0} could not be checked out", "Document Composer for Java");
	         		throw new LicenseException(errorString, 2);
	        }
		}
	}
		
	
	/**
	 * Checkin the license for the DocumentComposer.
	 */
	private void checkInLicense()
	{
		// licenseSource is created by checkOutLicense, which must have run before this.
		// licenseSrcFound is cleared even when no instance is returned.
		LicenseInterface licenseSrc = licenseSource.getLicenseInstance();
		if (licenseSrc != null) {
	        licenseSrc.checkInLicense("DocumentComposerForJava");
		}
		
        licenseSrcFound = false;
	}
	
	
	/**
	 * Get the current background color.
	 * @return The current bg color.
	 */
	public String GetBackground()
	{
		return bg;
	}
	
	
	/**
	 * Set the background color for image output.
	 * @param _bg The background color.
	 */
	public void SetBackground(String _bg) throws IllegalArgumentException 
	{
		// As in every setter here, the fallback value is stored before throwing. The
		// IllegalArgumentException is therefore a notice of substitution rather than a rejection,
		// and callers show and clear lastMessage and carry on. "transparent" is accepted even
		// though ColorDictionary does not resolve it.
		if (_bg.trim().equals("")) {
			bg = "white";
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "bg") + " " + Messages.getString("Will use default value of {0}.", "white"));
			
			AppendToLastMessage(e);
			throw e;
		}
		else if (!_bg.equals("transparent") && ColorDictionary.resolveColor(_bg) == null) {
			bg = "white";
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] {_bg,"bg"}) + " " + Messages.getString("Will use default value of {0} instead.", "white"));
			
			AppendToLastMessage(e);
			throw e;
		}
		else {
			bg = _bg;
		}
	}
	
	
	/**
	 * Get the current breakwidth.
	 * @return The current breakwidth.
	 */
	public int GetBreakWidth()
	{
		return breakwidth;
	}
	

	/**
	 * Set the image breakwidth.
	 * @param _width The breakwidth.
	 */
	public void SetBreakWidth(int _width) throws IllegalArgumentException
	{
		// A negative breakwidth falls back to 0; 0 itself is accepted.
		if (_width < 0) {
			breakwidth = 0;
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] {_width + "","breakwidth"}) + " " + Messages.getString("Will use default value of {0} instead.", "0"));
			
			AppendToLastMessage(e);
			throw e;
		}
		else {
			breakwidth = _width;
		}
	}
	
	
	/**
	 * Set the image breakwidth.
	 * @param _width The breakwidth as a string.
	 */
	private void SetBreakWidthAsString(String _width) throws java.lang.NumberFormatException,
															 IllegalArgumentException
	{
		if (_width.trim().equals("")) {
			breakwidth = 0;
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "breakwidth") + " " + Messages.getString("Will use default value of {0}.", "0"));
			
			AppendToLastMessage(e);
			throw e;
		}
		else {
			try {
				// The value is not trimmed before parsing, so " 12 " throws NumberFormatException
				// and the default is used. The message is added here because the parser's own
				// message does not name the option.
				SetBreakWidth(Integer.parseInt(_width));
			}
			catch(java.lang.NumberFormatException e) {
				breakwidth = 0;
				AppendToLastMessage(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] {_width + "","breakwidth"}) + " " + Messages.getString("Will use default value of {0} instead.", "0"));
				throw e;
			}
			catch(IllegalArgumentException e) {
				throw e;
			}
		}
	}
	
	
	/**
	 * Get the current image DPI.
	 * @return The current image DPI.
	 */
	public int GetDPI()
	{
		return dpi;
	}
	
	
	/**
	 * Set the image DPI.
	 * @param _dpi The DPI.
	 */
	public void SetDPI(int _dpi) throws IllegalArgumentException
	{
		if (_dpi < 0) {
			dpi = 96;
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] {_dpi + "","dpi"}) + " " + Messages.getString("Will use default value of {0} instead.", "96"));
			
			AppendToLastMessage(e);
			throw e;
		}
		else if (_dpi == 0) {
			// A dpi of 0 is replaced by the screen resolution, or by 72 when headless, and still
			// throws so the substitution is reported. Negative values fall back to 96, and any
			// positive value is kept as is.
			Toolkit tk = Toolkit.getDefaultToolkit();
			
			if (GraphicsUtilities.isHeadless()) {
				dpi = 72;
			} else {
				dpi = tk.getScreenResolution();
			}
			
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] {_dpi + "","dpi"}) + " " + Messages.getString("Will use default value of {0} instead.", dpi + ""));
			
			AppendToLastMessage(e);
			throw e;			
		}
		else {
			dpi = _dpi;
		}
	}
	
	
	/**
	 * Set the image dpi.
	 * @param _dpi The dpi as a string.
	 */
	private void SetDPIAsString(String _dpi) throws java.lang.NumberFormatException,
													IllegalArgumentException
	{
		if (_dpi.trim().equals("")) {
			dpi = 96;
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "dpi") + " " + Messages.getString("Will use default value of {0}.", "96"));
			
			AppendToLastMessage(e);
			throw e;
		}
		else {
			try {
				SetDPI(Integer.parseInt(_dpi));
			}
			catch(java.lang.NumberFormatException e) {
			 	dpi = 96;
				AppendToLastMessage(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] {_dpi + "","dpi"}) + " " + Messages.getString("Will use default value of {0} instead.", "96"));
				throw e;
			}
			catch(IllegalArgumentException e) {
				throw e;
			}
		}
	}

	
	/**
	 * Get the current font mapping file.
	 * @return The current font mapping file.
	 */
	public String GetFontMapping()
	{
		return fontmapping;
	}


	/**
	 * Get the current font mapping file.
	 * @return The current font mapping file.
	 */
	private File GetFontMappingAsFile() throws NullPointerException
	{
		if (!fontmapping.equals("")) {
			return new File(fontmapping);
		}
		else {
			return null;
		}
	}
	

	/**
	 * Set the path and file name for the font mapping file.
	 * @param _fontmapping The path and file name for the mapping file.
	 */
	public void SetFontMapping(String _fontmapping) 
	{
		if (_fontmapping.trim().equals("")) {
			fontmapping = "";
			
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("The {0} value is empty.", "fontmapping") + " " + Messages.getString("Will not use a {0} file.", "fontmapping") + " " + Messages.getString("Will use last valid font settings."));
			AppendToLastMessage(e);
			throw e;
		}
		else if (_fontmapping.equals("FontMapping.opt")) {
			// FontMapping.opt is looked up in the working directory. If it is missing, fontmapping
			// keeps its previous value and the method throws.
			if (new File(_fontmapping).exists()) {
				fontmapping = _fontmapping;
			}
			else {
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" does not exist.", "FontMapping.opt") + " " + Messages.getString("Will not use a {0} file.", "fontmapping") + " " + Messages.getString("Will use last valid font settings."));
				AppendToLastMessage(e);
				throw e;
			}
		}
		else {
			File file = new File(_fontmapping);
			
			if (file.exists()) {
				fontmapping = _fontmapping;
			}
			else {
				// A path that does not exist falls back to FontMapping.opt in the working
				// directory, if that file is present. In every failing case except the blank one,
				// fontmapping keeps its previous value; the blank case clears it.
				File defaultFile = new File("FontMapping.opt");
				
				if (defaultFile.exists()) {
					fontmapping = "FontMapping.opt";
					
					IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" does not exist.", file.toString()) + " " + Messages.getString("Will use default value of {0} instead.", defaultFile.toString()));
					AppendToLastMessage(e);
					throw e;
				}
				else {
					IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file, and \"{1}\" does not exist to use as a default.", new String[] {file.toString(), "FontMapping.opt"}) + " " + Messages.getString("Will use last valid font settings."));
					AppendToLastMessage(e);
					throw e;						
				}
			}
		}
	}
	
	
	/**
	 * Get the current character map file.
	 * @return The current character map file.
	 */
	public String GetCharMap()
	{
		return DSIProductInfo.getCharMapFile();
	}


	/**
	 * Set the path and file name for the character map file.
	 * @param _charmap The path and file name for the character map file.
	 */
	public void SetCharMap(String _charmap) throws IllegalArgumentException
	{
		if (_charmap.trim().equals("")) {
			// The character map and the operator dictionary are set through static calls on
			// DSIProductInfo and OperatorDictionary, not stored in this object. They therefore
			// apply process-wide, and an invalid value clears them.
			DSIProductInfo.setCharMapFile("");
			
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("The {0} value is empty.", "charmap") + " " + Messages.getString("Will not use a {0} file.", "charmap") + " ");
			AppendToLastMessage(e);
			throw e;
		}
		else {
			File file = new File(_charmap);
			
			if (file.exists()) {
				DSIProductInfo.setCharMapFile(_charmap);
			}
			else {
				DSIProductInfo.setCharMapFile("");
				
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file.", _charmap) + " " + Messages.getString("Will not use a {0} file.", "charmap") + " ");
				AppendToLastMessage(e);
				throw e;
			}
		}
	}
	
	
	/**
	 * Get the current operator dictionary file.
	 * @return The current operator dictionary file.
	 */
	public String GetOperatorDictionary()
	{
		return OperatorDictionary.getOpDictFile();
	}


	/**
	 * Set the path and file name for the operator dictionary file.
	 * @param _opdict The path and file name for the operator dictionary file.
	 */
	public void SetOperatorDictionary(String _opdict) throws IllegalArgumentException
	{
		if (_opdict.trim().equals("")) {
			OperatorDictionary.setOpDictFile("");
			
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("The {0} value is empty.", "opdict") + " " + Messages.getString("Will not use a {0} file.", "opdict") + " ");
			AppendToLastMessage(e);
			throw e;
		}
		else {
			File file = new File(_opdict);
			
			if (file.exists()) {
				OperatorDictionary.setOpDictFile(_opdict);
			}
			else {
				OperatorDictionary.setOpDictFile("");
				
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file.", _opdict) + " " + Messages.getString("Will not use a {0} file.", "opdict") + " ");
				AppendToLastMessage(e);
				throw e;				
			}
		}
	}
	
	
	/**
	 * Get the current fontmetrics boolean.
	 * @return The current fontmetrics boolean.
	 */
	public boolean IsFontMetricsEnabled()
	{
		return fontmetrics;
	}
	
	
	/**
	 * Set the fontmetrics boolean.
	 * @param _fontmetrics The fontmetrics boolean.
	 */
	public void SetFontMetrics(boolean _fontmetrics) throws IllegalArgumentException
	{
		if (_fontmetrics == true) {
			if ("images".equalsIgnoreCase(outputtype)) {
				fontmetrics = false;
				
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("{0} is set to \"{1}\".", new String[] {"outputtype", "images"}) + " " + Messages.getString("Will use {0} as the {1} value.",new String[] {"false", "fontmetrics"}));
				AppendToLastMessage(e);
				throw e;
			}
			else {
				fontmetrics = true;
			}
		}
		else if (_fontmetrics == false) {
			fontmetrics = false;
		}
	}
	
	
	/**
	 * Set the fontmetrics boolean.
	 * @param _fontmetrics The fontmetrics boolean as a string.
	 */
	private void SetFontMetricsAsString(String _fontmetrics) throws IllegalArgumentException
	{
		if (_fontmetrics.equals("true")) {
			try {
				SetFontMetrics(true);
			}
			catch(IllegalArgumentException e) {
				throw e;
			}
		}
		else if (_fontmetrics.equals("false")) {
			fontmetrics = false;
		}
		else {
			// Any other string gives false when outputtype is "images" and true otherwise, and
			// then throws with that choice in the message. For example, "yes" under mathml output
			// leaves fontmetrics true. Only the exact lowercase "true" and "false" are recognized.
			if (outputtype.equalsIgnoreCase("images")) {
				fontmetrics = false;
			}
			else {
				fontmetrics = true;
			}
			
			// A blank value always ends as false, overriding the choice made just above.
			if (_fontmetrics.trim().equals("")) {
				fontmetrics = false;
				
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "fontmetrics") + " " + Messages.getString("Will use {0} as the {1} value.", new String[] {fontmetrics + "", "fontmetrics"}));
				AppendToLastMessage(e);
				throw e;
			}
			else {
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] {_fontmetrics,"fontmetrics"}) + " " + Messages.getString("Will use {0} as the {1} value.", new String[] {fontmetrics + "", "fontmetrics"}));
				AppendToLastMessage(e);
				throw e;
			}
		}
	}
	
	
	/**
	 * Get the current foreground color.
	 * @return The current fg color.
	 */
	public String GetForeground()
	{
		return fg;
	}
	
	
	/**
	 * Set the foreground color for image output.
	 * @param _fg The foreground color.
	 */
	public void SetForeground(String _fg) throws IllegalArgumentException
	{
		if (_fg.trim().equals("")) {
			fg = "black";
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "fg") + " " + Messages.getString("Will use default value of {0}.", "black"));
			
			AppendToLastMessage(e);
			throw e;
		}
		else if (ColorDictionary.resolveColor(_fg) == null) {
			fg = "black";
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] {_fg,"fg"}) + " " + Messages.getString("Will use default value of {0} instead.", "black"));
			
			AppendToLastMessage(e);
			throw e;
		}
		else {
			fg = _fg;
		}
	}
	
	
	/**
	 * Get the current image folder.
	 * @return The current image folder.
	 */
	public String GetImageFolder()
	{
		return imagefolder;
	}
	
	
	/**
	 * Get the current image folder as a File object, if one exists.
	 * @return The current image folder.
	 */
	private File GetImageFolderAsFile()
	{
		if (!imagefolder.equals("")) {
			return new File(imagefolder);
		}
		else {
			return null;
		}
	}


	/**
	 * Set the path to the image folder.
	 * @param _imagefolder The path to the image folder.
	 */
	public void SetImageFolder(String _imagefolder) throws IllegalArgumentException 
	{
		if (_imagefolder.trim().equals("")) {
			if (!inputdoc.equals("")) {
				SetDefaultFolder(GetInputDocAsFile(), "_images", false, false);
				
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "imagefolder") + " " + Messages.getString("Will use \"{0}\" as the name of the image folder.", imagefolder));
				AppendToLastMessage(e);
				throw e;
			}
			else {
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "imagefolder") + " " + Messages.getString("Cannot set default without a valid {0} value.", "inputdoc"));
				AppendToLastMessage(e);
				throw e;
			}	
		}
		else if ((_imagefolder.indexOf("*") >= 0) || (_imagefolder.indexOf("?") >= 0) || (_imagefolder.indexOf("\"") >= 0) || (_imagefolder.indexOf("<") >= 0) || (_imagefolder.indexOf(">") >= 0) || (_imagefolder.indexOf("|") >= 0)) {
			if (!inputdoc.equals("")) {
				SetDefaultFolder(GetInputDocAsFile(), "_images", false, false);
				
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("A directory path cannot contain any of the following characters:") + "\\n \\t * ? \" < > |" + "\n" + Messages.getString("Will use \"{0}\" as the name of the image folder.", imagefolder));
				AppendToLastMessage(e);
				throw e;
			}
			else {
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("A directory path cannot contain any of the following characters:") + "\\n \\t * ? \" < > |" + "\n" + Messages.getString("Cannot set default without a valid {0} value.", "inputdoc"));
				AppendToLastMessage(e);
				throw e;
			}	
		}
		else {
			imagefolder = _imagefolder;
		}
	}


	/**
	 * Get the current image name.
	 * @return The current image name.
	 */
	public String GetImageName()
	{
		return imagename;
	}
	
	
	/**
	 * Set the base name for image files.
	 * @param _imagename The base name for image files.
	 */
	public void SetImageName(String _imagename) throws IllegalArgumentException 
	{
		if (_imagename.trim().equals("")) {
			if (!inputdoc.equals("")) {
				String defaultName = GetInputDocAsFile().getName();
	            
	            int index = defaultName.lastIndexOf('.');
	            
				if (index >= 0) {
					defaultName = defaultName.substring(0, index);
				}
			    
				imagename = setExtension(defaultName, null);
				
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "imagename") + " " + Messages.getString("Will use \"{0}\" as the default image name.", imagename));
				AppendToLastMessage(e);
				throw e;
			}
			else {
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "imagename") + " " + Messages.getString("Cannot set default without a valid {0} value.", "inputdoc"));
				AppendToLastMessage(e);
				throw e;					
			}
		}
		else if ((_imagename.indexOf("?") >= 0) || (_imagename.indexOf("\\") >= 0) || (_imagename.indexOf("/") >= 0) || (_imagename.indexOf(":") >= 0) || (_imagename.indexOf("*") >= 0) || (_imagename.indexOf("?") >= 0) || (_imagename.indexOf("\"") >= 0) || (_imagename.indexOf("<") >= 0) || (_imagename.indexOf(">") >= 0) || (_imagename.indexOf("|") >= 0)) {
			if (!inputdoc.equals("")) {
				String defaultName = GetInputDocAsFile().getName();
	            
	            int index = defaultName.lastIndexOf('.');
	            
				if (index >= 0) {
					defaultName = defaultName.substring(0, index);
				}
			    
				imagename = setExtension(defaultName, null);

				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("A file name cannot contain any of the following characters:") + "\\n \\t \\ / : * ? \" < > |" + "\n" + Messages.getString("Will use \"{0}\" as the default image name.", imagename));
				AppendToLastMessage(e);
				throw e;
			}
			else {
				IllegalArgumentException e = new IllegalArgumentException("imagename: " + Messages.getString("A file name cannot contain any of the following characters:") + "\\n \\t \\ / : * ? \" < > |" + "\n" + Messages.getString("Cannot set default without a valid {0} value.", "inputdoc"));
				AppendToLastMessage(e);
				throw e;					
			}
		}
		else {
			// Unlike outputdoc and imagefolder, the image name may not contain '\', '/' or ':',
			// since it is a base name placed inside imagefolder.
			imagename = _imagename;
		}
	}
	
	
	/**
	 * Get the current image type.
	 * @return The current image type.
	 */
	public String GetImageType()
	{
		return imagetype;
	}
	

	/**
	 * Set the type for the image files.
	 * @param _imagetype The type for the image files.
	 */
	public void SetImageType(String _imagetype) throws IllegalArgumentException 
	{
		// The type is matched case-insensitively but stored as given, so "PNG" yields files ending
		// in ".PNG".
		if ("gif".equalsIgnoreCase(_imagetype) || "png".equalsIgnoreCase(_imagetype)) {
			imagetype = _imagetype;
		}
		else {
			if (_imagetype.trim().equals("")) {
				imagetype = "gif";
				
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "imagetype") + " " + Messages.getString("Will use default value of {0}.", "gif"));
				AppendToLastMessage(e);
				throw e;
			}
			else {
				imagetype = "gif";
				
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] {_imagetype,"imagetype"}) + " " + Messages.getString("Will use default value of {0} instead.", "gif"));
				AppendToLastMessage(e);
				throw e;
			}
		}
	}

	
	/**
	 * Get the current inputdoc document file name.
	 * @return The current inputdoc.
	 */
	public String GetInputDoc()
	{
		return inputdoc;
	}
	
	
	/**
	 * Get the current inputdoc as a File object.
	 * @return The current inputdoc.
	 */
	private File GetInputDocAsFile() throws IllegalArgumentException
	{
		if (!inputdoc.equals("")) {
			return new File(inputdoc);
		}
		else {
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "inputdoc"));
			AppendToLastMessage(e);
			throw e;
		}
	}
	

	/**
	 * Set the path and file name for the input document.
	 * @param _inputdoc The path and file name for the input document.
	 */
	public void SetInputDoc(String _inputdoc) throws IllegalArgumentException
	{
		// inputFileFound is cleared first, so a missing file or an empty value leaves it false,
		// and the command-line run then stops at the final check. An empty value changes nothing
		// else and throws nothing.
		inputFileFound = false;
		
		if (!_inputdoc.equals("")) {
			File file = new File(_inputdoc);
			
			if (file.exists()) {
				inputdoc = _inputdoc;
				inputFileFound = true;
			}
			else {
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file.", file.toString()));
				AppendToLastMessage(e);
				throw e;
			}
		}
	}
	
	
	/**
	 * Returns the license.
	 * @return The current license.
	 */
	public String GetLicense()
	{
		return license;
	}
	
	
	/**
	 * Sets the license file path or product key and validates it.
	 */
	public void SetLicense(String _license) throws LicenseException,
												   java.lang.StringIndexOutOfBoundsException
	{
		// The value is stored before validation, so a failed license still leaves it in place. On
		// success, the license is checked back in.
		license = _license;
		
		try {
			// Validate the license by checking it out and back in
			checkOutLicense();		
			checkInLicense();
		}
		catch(java.lang.StringIndexOutOfBoundsException e) {
			AppendToLastMessage(e);
			throw e;
		}
		catch(LicenseException e) {
			AppendToLastMessage(e);
			throw e;
		}
	}

	
	/**
	 * Get the current logfile name.
	 * @return The current logfile.
	 */
	public String GetLogFile()
	{
		if (logfile != null) {
			return logfile.getPath();
		}
		else {
			return "";
		}
	}
	
	
	/**
	 * Set the logfile name.
	 * @param _logfile The logfile name.
	 */
	public void SetLogFile(String _logfile) throws IllegalArgumentException
	{
		if (!_logfile.equals("")) {
			try {
				// The field is set before the file is opened, so it keeps the path even if
				// FileNotFoundException occurs. That failure is only added to lastMessage and is
				// not thrown.
				logfile = new File(_logfile);
				openLogFile(logfile);
			}
			catch(FileNotFoundException e) {
				AppendToLastMessage(e);
			}	
			
			return;
		}
		else {
			// An empty value drops the logfile and restores the streams saved at construction,
			// unless mute is active.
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
	
	
	/**
	 * Get the current outputdoc document file name.
	 * @return The current outputdoc.
	 */
	public String GetOutputDoc()
	{
		return outputdoc;
	}


	/**
	 * Get the current outputdoc as a File object.
	 * @return The current outputdoc.
	 */
	private File GetOutputDocAsFile()
	{
		if (!outputdoc.equals("")) {
			return new File(outputdoc);
		}
		else {
			return null;
		}
	}
	

	/**
	 * Set the path and file name for the output document.
	 * @param _outputdoc The path and file name for the output document.
	 */
	public void SetOutputDoc(String _outputdoc) throws IllegalArgumentException
	{
		if (_outputdoc.trim().equals("")) {
			if (!inputdoc.equals("")) {
				outputdoc = AppendToFileName(GetInputDocAsFile(), "_out", true, false).getName();
				
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "outputdoc") + " " + Messages.getString("Will use {0} as the {1} value.", new String[] {outputdoc, "outputdoc"}));
				AppendToLastMessage(e);
				throw e;
			}
			else {
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "outputdoc") + " " + Messages.getString("Cannot set default without a valid {0} value.", "inputdoc"));
				AppendToLastMessage(e);
				throw e;
			}	
		}
		else if ((_outputdoc.indexOf("*") >= 0) || (_outputdoc.indexOf("?") >= 0) || (_outputdoc.indexOf("\"") >= 0) || (_outputdoc.indexOf("<") >= 0) || (_outputdoc.indexOf(">") >= 0) || (_outputdoc.indexOf("|") >= 0)) { 
			if (!inputdoc.equals("")) {
				outputdoc = AppendToFileName(GetInputDocAsFile(), "_out", true, false).getName();

				IllegalArgumentException e = new IllegalArgumentException("outputdoc: " + Messages.getString("A file name cannot contain any of the following characters:") + "\\n \\t \\ / : * ? \" < > |" + "\n" + Messages.getString("Will use {0} as the {1} value.", new String[] {outputdoc, "outputdoc"}));
				AppendToLastMessage(e);
				throw e;
			}
			else {
				IllegalArgumentException e = new IllegalArgumentException("outputdoc: " + Messages.getString("A file name cannot contain any of the following characters:") + "\\n \\t \\ / : * ? \" < > |" + "\n" + Messages.getString("Cannot set default without a valid {0} value.", "inputdoc"));
				AppendToLastMessage(e);
				throw e;
			}	
		}
		else {
			// Path separators and ':' are allowed here, so outputdoc may point into another
			// directory.
			outputdoc = _outputdoc;
		}
	}
	
	
	/**
	 * Get the current output type.
	 * @return The current output type.
	 */
	public String GetOutputType()
	{
		return outputtype;
	}
	

	/**
	 * Set the type for the output files.
	 * @param _outputtype The type for the output files.
	 */
	public void SetOutputType(String _outputtype) throws IllegalArgumentException
	{
		if ("mathml".equalsIgnoreCase(_outputtype) || "images".equalsIgnoreCase(_outputtype)) {
			outputtype = _outputtype;
			
			// Choosing images turns fontmetrics off without a message, since the metrics
			// attributes are only written into MathML output.
			if ("images".equalsIgnoreCase(_outputtype) && fontmetrics == true) {
				fontmetrics = false;
			}
		}
		else {
			if (_outputtype.equals("")) {
				outputtype = "mathml";
				
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "outputtype") + " " + Messages.getString("Will use default value of {0}.", "mathml"));
				AppendToLastMessage(e);
				throw e;				
			}
			else {
				outputtype = "mathml";
				
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] {_outputtype,"outputtype"}) + " " + Messages.getString("Will use default value of {0} instead.", "mathml"));
				AppendToLastMessage(e);
				throw e;
			}
		}
	}
	

	/**
	 * Get the current image padding.
	 * @return The current image padding.
	 */
	public int GetPadding()
	{
		return padding;
	}


	/**
	 * Set the image padding.
	 * @param _padding The padding.
	 */
	public void SetPadding(int _padding) throws IllegalArgumentException
	{
		if (_padding < 0) {
			padding = 0;
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] {_padding + "","padding"}) + " " + Messages.getString("Will use default value of {0} instead.", "0"));
			
			AppendToLastMessage(e);
			throw e;
		}
		else {
			padding = _padding;
		}
	}
	
	
	/**
	 * Set the image padding.
	 * @param _padding The padding as a string.
	 */
	private void SetPaddingAsString(String _padding) throws java.lang.NumberFormatException,
															IllegalArgumentException
	{
		if (_padding.trim().equals("")) {
			padding = 0;
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "padding") + " " + Messages.getString("Will use default value of {0}.", "0"));
			
			AppendToLastMessage(e);
			throw e;
		}
		else {
			try {
				SetPadding(Integer.parseInt(_padding));
			}
			catch(java.lang.NumberFormatException e) {
			 	padding = 0;
			 	
				AppendToLastMessage(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] {_padding + "","padding"}) + " " + Messages.getString("Will use default value of {0} instead.", "0"));
				
				throw e;
			}
			catch(IllegalArgumentException e) {
				throw e;
			}
		}
	}
	
	
	/**
	 * Get the current image pointsize.
	 * @return The current image pointsize.
	 */
	public int GetPointSize()
	{
		return pointsize;
	}
	
	
	/**
	 * Set the image pointsize.
	 * @param _pointsize The pointsize.
	 */
	public void SetPointSize(int _pointsize) throws IllegalArgumentException
	{
		// Zero and negative sizes fall back to 12.
		if (_pointsize <= 0) {
			pointsize = 12;
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] {_pointsize + "","pointsize"}) + " " + Messages.getString("Will use default value of {0} instead.", "12"));
			
			AppendToLastMessage(e);
			throw e;
		}
		else {
			pointsize = _pointsize;
		}
	}
	
	
	/**
	 * Set the image pointsize.
	 * @param _pointsize The pointsize as a string.
	 */
	private void SetPointSizeAsString(String _pointsize) throws java.lang.NumberFormatException,
																IllegalArgumentException
	{
		if (!_pointsize.trim().equals("")) {
			try {
				SetPointSize(Integer.parseInt(_pointsize));
			}
			catch(java.lang.NumberFormatException e) {
			 	pointsize = 12;
			 	
				AppendToLastMessage(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] {_pointsize + "","pointsize"}) + " " + Messages.getString("Will use default value of {0} instead.", "12"));
				throw e;
			}
			catch(IllegalArgumentException e) {
				throw e;
			}	
		}
		else {
			pointsize = 12;
			IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "pointsize") + " " + Messages.getString("Will use default value of {0}.", "12"));
			
			AppendToLastMessage(e);
			throw e;
		}
	}
	
	
	/**
	 * Get the current verbosity.
	 * @return The current verbosity.
	 */
	public String GetVerbosity()
	{
		return verbosity;
	}
	
	
	/**
	 * Set the verbosity of processing notifications.
	 * @param _verbosity The verbosity of processing notifications.
	 */
	public void SetVerbosity(String _verbosity) throws IllegalArgumentException
	{
		// verbosity is reset first so that an invalid or blank value leaves it at "normal". The
		// comparisons below are case-sensitive.
		verbosity = "normal";
		
		if (_verbosity.equals("mute")) {
			// mute sends both streams into an in-memory buffer that is never read, so nothing is
			// shown or logged while it is in effect. The logfile is not reopened in this case.
			verbosity = _verbosity;
			
			// Discard all output
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos, true);
			
			System.setErr(ps);
			System.setOut(ps);
		}
		else if (_verbosity.equals("normal") || _verbosity.equals("debug")) {
			verbosity = _verbosity;
			
			if (logfile == null) {
				System.setErr(originalSystemErr);
				System.setOut(originalSystemOut);
			}
			else {
				try {
					// The file is reopened with append set because SetLogFile already truncated it
					// when it was first opened. Changing verbosity after that keeps what was
					// logged so far. The stream replaced here is closed unless it is the original.
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(logfile, true));
					PrintStream ps = new PrintStream(bos, true);
					
					if (System.err != originalSystemErr) {
						System.err.close();
					}
					System.setErr(ps);
					System.setOut(ps);
				}
				catch(FileNotFoundException e) {
					AppendToLastMessage(e);
				}
			}
			
		}
		else {
			if (_verbosity.trim().equals("")) {
				if (logfile == null) {
					System.setErr(originalSystemErr);
					System.setOut(originalSystemOut);
				}
				else {
					try {
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(logfile, true));
						PrintStream ps = new PrintStream(bos, true);
						
						System.setErr(ps);
						System.setOut(ps);
					}
					catch(FileNotFoundException e) {
						AppendToLastMessage(e);
					}
				}
				// verbosity is already "normal" here, so the message always names normal as the
				// value used.
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("No value provided for {0}.", "verbosity") + " " + Messages.getString("Will use default value of {0}.", verbosity));
				AppendToLastMessage(e);
				throw e;					
			}
			else {
				if (logfile == null) {
					System.setErr(originalSystemErr);
					System.setOut(originalSystemOut);
				}
				else {
					try {
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(logfile, true));
						PrintStream ps = new PrintStream(bos, true);
						
						System.setErr(ps);
						System.setOut(ps);
					}
					catch(FileNotFoundException e) {
						AppendToLastMessage(e);
					}
				}
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not a valid argument for {1}.", new String[] {_verbosity,"verbosity"}) + " " + Messages.getString("Will use default value of {0} instead.", verbosity));
				AppendToLastMessage(e);
				throw e;
			}
		}
	}
	
	
	/**
	 * Read options from the given options file.
	 * @param _readoptions The name of the read options file.
	 */
	public void ReadOptions(String _readoptions) throws Exception
	{
		if (!_readoptions.equals("")) {
			// A missing file throws, while an existing file that cannot be parsed is only
			// reported, by readXML.
			readOptionsFile = new File(_readoptions);
			
			if (readOptionsFile.exists()) {
				readoptions = _readoptions;
				readXML(readOptionsFile);
			}
			else {
				IllegalArgumentException e = new IllegalArgumentException(Messages.getString("\"{0}\" is not an existing file.", readOptionsFile.toString()));
				AppendToLastMessage(e);
				throw e;
			}
		}
	}


	/**
	 * Save the current options to the given options file.
	 * @param _saveoptions The name of the save options file.
	 */
	public void SaveOptions(String _saveoptions) throws Exception
	{
		if (!_saveoptions.equals("")) {
			try {
				// The name is recorded before writing. writeXML reports an IOException itself, so
				// only errors outside the write reach this catch.
				saveOptionsFile = new File(_saveoptions);
				saveoptions = _saveoptions;
				writeXML(saveOptionsFile);
			}
			catch(Exception e) {
				AppendToLastMessage(e);
				throw e;
			}
		}
	}

	
	/**
	 * Class for processing/composing 
	 */
	private class DocumentProcessor
	{
		// Private variables
		int mImageCounter;
		int totalEquationCount ;
		int successfulCount;
		

		/**
		 * beginProcessing processes the mathml in the inputdoc and writes the outputdoc.
		 */
		public void beginProcessing() throws LicenseException,
											 java.lang.StringIndexOutOfBoundsException
		{
			// License check
			try {
				checkOutLicense();
			}
			catch(java.lang.StringIndexOutOfBoundsException e) {
				AppendToLastMessage(e);
				throw e;
			}
			catch(LicenseException e) {
				AppendToLastMessage(e);
				throw e;
			}
			
			// DEBUG - Display the inputted options for reference
			if (verbosity.equals("debug")) {
				displayOptions();
			}

			// The counters are reset on each run, so ProcessDocument may be called again and image
			// numbering restarts at 1.
			mImageCounter = 0;
			totalEquationCount = 0;
			successfulCount = 0;
			File inputFile = GetInputDocAsFile();

		 	if (inputFile.exists()) {
		 		// Open the inputdoc
				CHTMLDocumentNode doc = new CHTMLDocumentNode();
				
				if (doc.Read(parseXML, inputFile) == RStatus.Ok) {
					// Create an image for each MathML node
					doc.DoForAll(new MathVisitor(), null);
	
					// Write out a log summary
					AppendToLastMessage("\n" + Messages.getString("Successfully processed {0} equations out of {1} equations encountered.", new String[] {"" + successfulCount, "" + totalEquationCount}) + "\n");
					
					// Resave the document as a new out file
					try {
						// outputdoc is opened as given, so an empty name fails here. Write
						// failures are reported, not thrown, and processing returns normally.
						BufferedWriter writer = new BufferedWriter(new FileWriter(outputdoc));	
						
						try {
							doc.Write(writer);
							writer.flush();
						}
						finally {
							writer.close();
						}
					}
					catch(IOException e) {
						ShowError(Messages.getString("error: could not write the {0} file", "outputdoc"));
					}
				}
				else {
					ShowError(Messages.getString("error: could not parse the {0} file", "inputdoc"));
				}
		 	}
		 	else {
		 		ShowError(Messages.getString("error: could not find the {0} file", "inputdoc"));
		 	}
			
			// License check
			checkInLicense();
		}
		
		
		/**
		 * Create an image for a MathML equation and update its node in the document.
		 *
		 * @param mathContent The MathML markup of the equation.
		 * @param mathNode The math element node.
		 */
		private void createImage(String mathContent, CHTMLElementNode mathNode)
		{
			try {
				// The equation is counted before anything can fail, so totalEquationCount includes
				// equations whose images could not be made.
				totalEquationCount++;
				
				boolean hasImageFolder = false;
				
				File imageFolder = GetImageFolderAsFile();
			    
			    if (imageFolder != null) {
			        hasImageFolder = imageFolder.exists();
			        if (!hasImageFolder) {
			            hasImageFolder = imageFolder.mkdirs();
			        }
			    }
				
				// Remove the gif/png extension from imagename if it exists because it will be added in automatically later
				String _imagename = imagename;
				// A trailing ".gif" or ".png" is removed from imagename, since the image type is
				// appended below. The test is case-sensitive and the extension must be exactly
				// four characters: "eq.gif" becomes "eq", while "eq.gifx" and "eq.GIF" stay as
				// they are. The field itself is rewritten, so the stripped name is used for all
				// later equations.
				int index = _imagename.lastIndexOf('.');
				
				if (index >= 0 && (_imagename.lastIndexOf(".gif") == index || _imagename.lastIndexOf(".png") == index)) {
					if (_imagename.substring(index, _imagename.length()).length() == 4) {
						imagename = _imagename.substring(0, index);
					}
				}
				
				// Build the image file name for the equation
				String imagefilename = imagename + ++mImageCounter + "." + imagetype;
			    // imagefilename is imagename, then the counter after pre-increment, then the type.
			    // With imagename "paper" and imagetype "gif" the equations become paper1.gif,
			    // paper2.gif and so on. The counter rises even when makeImage fails, so the
			    // numbers follow equation order.
			    File imagefile = null;
			    
				// Images go into imagefolder only if it already existed or mkdirs succeeded above.
				// Otherwise the bare file name is resolved against the working directory.
				if (hasImageFolder) {
					imagefile = new File(imagefolder, imagefilename);
				}
				else {
					imagefile = new File(imagefilename);
				}
				
				getImageWriter().setPointsize(pointsize);
				
				getImageWriter().setDPI(dpi);
				
				// Resolve colors
				Color clr = ColorDictionary.resolveColor(fg);
				if (clr == null) {
					getImageWriter().setFGColor(Color.BLACK.getRed(), Color.BLACK.getGreen(), Color.BLACK.getBlue());
				}
				else {
					getImageWriter().setFGColor(clr.getRed(), clr.getGreen(), clr.getBlue());
				}
				
				// "transparent" is not a dictionary color; it is handled here by giving the writer
				// a transparent key color. 245,245,245 is used unless the foreground is exactly
				// that, in which case 244,244,244 is used, so the key never equals the foreground.
				if (bg.equals("transparent")) {
					// Pick a transparent color that differs from the foreground
					if (clr.getRed() == 245 && clr.getGreen() == 245 && clr.getBlue() == 245) {
						getImageWriter().setTransparentBGColor(244, 244, 244);
					}
					else {
						getImageWriter().setTransparentBGColor(245, 245, 245);
					}
				}
				else {
					clr = ColorDictionary.resolveColor(bg);
					if (clr == null) {
						getImageWriter().setBGColor(Color.WHITE.getRed(), Color.WHITE.getGreen(), Color.WHITE.getBlue());
					}
					else {
						getImageWriter().setBGColor(clr.getRed(), clr.getGreen(), clr.getBlue());
					}	
				}
				
				getImageWriter().setPadding(padding);
				
				getImageWriter().setBreakWidth(breakwidth);
				
				// The image is written before the node is changed, and the node is updated even
				// when makeImage reports failure.
				boolean isImageCreated = getImageWriter().makeImage(mathContent, imagefile.getAbsolutePath(), imagetype);
				
				// images output replaces the math element with an img element pointing at the
				// file. mathml output keeps the equation and adds altimg, plus ascent and descent
				// when fontmetrics is on.
				if (outputtype.equalsIgnoreCase("images")) {
					if (mathNode != null && mathNode instanceof CHTMLElementNode) {
						// Replace the MathML node with an img node
						CHTMLElementNode imgNode = new CHTMLElementNode(htmlXMLEmpty, "img", false);
						// The src value is quoted and joins imagefolder and the file name with the
						// platform separator, for example "paper_images/paper1.gif" on Unix.
						imgNode.SetAttribute("src", "\"" + imagefolder + System.getProperty("file.separator") + imagefilename + "\"");
						mathNode.Replace(imgNode);
					}					
				}
				else {
					if (mathNode != null && mathNode instanceof CHTMLElementNode) {
						// Add the image reference and metrics to the MathML node
						mathNode.SetAttribute ("xmlns:dsi", "\"http://www.telberen.com/MathFlow/DocumentComposer\"");
						mathNode.SetAttribute ("altimg", "\"" + imagefolder + System.getProperty("file.separator") + imagefilename + "\"");
						
						if (fontmetrics == true) {
							mathNode.SetAttribute ("dsi:ascent", "\"" + getImageWriter().getEquationAscent() + "\"");
							// Descent is height minus ascent: a height of 30 with an ascent of 22
							// gives dsi:descent "8". Attribute values are passed with their
							// surrounding double quotes.
							mathNode.SetAttribute ("dsi:descent", "\"" + (getImageWriter().getEquationHeight() - getImageWriter().getEquationAscent()) + "\"");
						}
					}
				}
				
				if (isImageCreated) {
					successfulCount++;
				}
				else {
					ShowError(Messages.getString("error: Unable to create image for MathML:") + " " + mathContent);
				}
			}
			catch(OutOfMemoryError e) {
		 		// This is caught so that one oversized equation only loses its image; the walk
		 		// goes on with the next equation.
		 		ShowError(Messages.getString("The image is too large, please increase the Java heap size."));
			}
			catch(Exception e) {
				// Any other failure is shown and, with DODEBUG set, its stack trace is printed.
				// Processing continues.
				ShowError(e.getMessage());
	
		        if (DODEBUG) {
					e.printStackTrace();
		        }
			}
		}
		
		
		/**
		 * MathVisitor implements the code to be run for each <math> node.
		 */
		private class MathVisitor extends CVisitor
		{
			public boolean DoElementNode(CHTMLElementNode inElement, CHTMLNode next)
			{
				// Only process <math> elements
				String[] name = new String[]{""};
				inElement.GetNameWithoutNamespace(name);
				
				// The namespace prefix is dropped and case is ignored, so both "math" and "m:math"
				// elements count.
				if (name[0].equalsIgnoreCase("math")) {
				    StringWriter sw = new StringWriter();
					inElement.Write(sw);
					String mathContent = sw.toString();
					
					// An element that serializes to nothing is skipped and not counted.
					if (mathContent.length() > 0) {
						createImage(mathContent, inElement);
					}
	
					// This is the only place that returns false; the whole math subtree has
					// already been serialized into mathContent. Other elements return true so the
					// walk reaches math elements nested anywhere in the document.
					return false;
				}
				return true;	
			}
		}
	}

	
	/**
	 * VerbosityVisitor processes each element to see if a verbosity option has been set.
	 */
	private class VerbosityVisitor extends CVisitor
	{
		int optionsTagCount = 0;
		
		public boolean DoElementNode(CHTMLElementNode inElement, CHTMLNode next)
		{
			// Only process option nodes
			String[] name = new String[]{""};
			inElement.GetNameWithoutNamespace(name);
			
			// Options are read only until two options elements have been seen; any element met
			// after the second one is ignored. Returning true keeps the walk going into nested
			// elements.
			if (optionsTagCount < 2) {
				try {
					if (name[0].equalsIgnoreCase("options")) {
						optionsTagCount++;
					}
					else if (name[0].equalsIgnoreCase("verbosity")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("verbosity") == null) {
								SetVerbosity(getOptionContent(inElement));
							}
						}
						else {
							SetVerbosity(getOptionContent(inElement));
						}
					}
				}
				catch(IllegalArgumentException e) {
					ClearLastMessage();
				}
			}
	
			return true;	
		}
		
		
		/**
		 * Return the option content associated with an optionNode.
		 */
		private String getOptionContent(CHTMLElementNode optionNode)
		{
			String optionContent = "";
			
			// Only a text node as the first child counts. An empty element, or one starting with
			// markup, yields "", which the setters treat as a missing value and replace with their
			// default.
			CHTMLNode child = optionNode.GetFirst();
			
			if ((child != null) && (child instanceof CHTMLTextNode)) {
				optionContent = ((CHTMLTextNode)child).GetText();
			}	
			
			return optionContent;
		}
	}
	

	/**
	 * LogFileVisitor processes each element to see if a logfile option has been set.
	 */
	private class LogFileVisitor extends CVisitor
	{
		
		int optionsTagCount = 0;
		
		public boolean DoElementNode(CHTMLElementNode inElement, CHTMLNode next)
		{
			// Only process option nodes
			String[] name = new String[]{""};
			inElement.GetNameWithoutNamespace(name);
			
			if (optionsTagCount < 2) {
				try {
					if (name[0].equalsIgnoreCase("options")) {
						optionsTagCount++;
					}
					else if (name[0].equalsIgnoreCase("logfile")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("logfile") == null) {
								SetLogFile(getOptionContent(inElement));
							}
						}
						else {
							SetLogFile(getOptionContent(inElement));
						}
					}
				}
				catch(IllegalArgumentException e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
			}
	
			return true;	
		}
		
		
		/**
		 * Return the option content associated with an optionNode.
		 */
		private String getOptionContent(CHTMLElementNode optionNode)
		{
			String optionContent = "";
			
			CHTMLNode child = optionNode.GetFirst();
			
			if ((child != null) && (child instanceof CHTMLTextNode)) {
				optionContent = ((CHTMLTextNode)child).GetText();
			}	
			
			return optionContent;
		}
	}


	/**
	 * OptionsVisitor processes each element to see if an option has been set.
	 */
	private class OptionsVisitor extends CVisitor
	{
		int optionsTagCount = 0;
		
		public boolean DoElementNode(CHTMLElementNode inElement, CHTMLNode next)
		{
			// Only process option nodes
			String[] name = new String[]{""};
			inElement.GetNameWithoutNamespace(name);
			
			if (optionsTagCount < 2) {
				try {		
					if (name[0].equalsIgnoreCase("options")) {
						optionsTagCount++;
					}
					else if (name[0].equalsIgnoreCase("license")) {
						if (existingOptionsHT != null) {
							// This is the same double checkout as on the command line: SetLicense
							// checks the license back in after validating it, and the following
							// checkOutLicense keeps it held.
							if (existingOptionsHT.get("license") == null) {
								SetLicense(getOptionContent(inElement));
								checkOutLicense();
							}
						}
						else {
							SetLicense(getOptionContent(inElement));
							checkOutLicense();
						}		
					}
					else if (name[0].equalsIgnoreCase("inputdoc")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("inputdoc") == null) {
								SetInputDoc(getOptionContent(inElement));
							}
						}
						else {
							SetInputDoc(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("verbosity")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("verbosity") == null) {
								SetVerbosity(getOptionContent(inElement));
							}
						}
						else {
							SetVerbosity(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("outputdoc")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("outputdoc") == null) {
								SetOutputDoc(getOptionContent(inElement));
							}
						}
						else {
							SetOutputDoc(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("outputtype")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("outputtype") == null) {
								SetOutputType(getOptionContent(inElement));
							}
						}
						else {
							SetOutputType(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("imagefolder")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("imagefolder") == null) {
								SetImageFolder(getOptionContent(inElement));
							}
						}
						else {
							SetImageFolder(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("imagename")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("imagename") == null) {
								SetImageName(getOptionContent(inElement));
							}
						}
						else {
							SetImageName(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("imagetype")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("imagetype") == null) {
								SetImageType(getOptionContent(inElement));
							}
						}
						else {
							SetImageType(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("imgtype")) {
						if (existingOptionsHT != null) {
							// The alias is checked against the "imagetype" key, just as
							// "background" and "foreground" are checked against "bg" and "fg", so
							// a command-line -imagetype still wins.
							if (existingOptionsHT.get("imagetype") == null) {
								SetImageType(getOptionContent(inElement));
							}
						}
						else {
							SetImageType(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("background")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("bg") == null) {
								SetBackground(getOptionContent(inElement));
							}
						}
						else {
							SetBackground(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("bg")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("bg") == null) {
								SetBackground(getOptionContent(inElement));
							}
						}
						else {
							SetBackground(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("foreground")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("fg") == null) {
								SetForeground(getOptionContent(inElement));
							}
						}
						else {
							SetForeground(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("fg")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("fg") == null) {
								SetForeground(getOptionContent(inElement));
							}
						}
						else {
							SetForeground(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("pointsize")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("pointsize") == null) {
								SetPointSizeAsString(getOptionContent(inElement));
							}
						}
						else {
							SetPointSizeAsString(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("size")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("pointsize") == null) {
								SetPointSizeAsString(getOptionContent(inElement));
							}
						}
						else {
							SetPointSizeAsString(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("dpi")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("dpi") == null) {
								SetDPIAsString(getOptionContent(inElement));
							}
						}
						else {
							SetDPIAsString(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("breakwidth")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("breakwidth") == null) {
								SetBreakWidthAsString(getOptionContent(inElement));
							}
						}
						else {
							SetBreakWidthAsString(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("padding")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("padding") == null) {
								SetPaddingAsString(getOptionContent(inElement));
							}
						}
						else {
							SetPaddingAsString(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("fontmapping")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("fontmapping") == null) {
								SetFontMapping(getOptionContent(inElement));
							}
						}
						else {
							SetFontMapping(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("charmap")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("charmap") == null) {
								SetCharMap(getOptionContent(inElement));
							}
						}
						else {
							SetCharMap(getOptionContent(inElement));
						}		
					}
					else if (name[0].equalsIgnoreCase("opdict")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("opdict") == null) {
								SetOperatorDictionary(getOptionContent(inElement));
							}
						}
						else {
							SetOperatorDictionary(getOptionContent(inElement));
						}	
					}
					else if (name[0].equalsIgnoreCase("fontmetrics")) {
						if (existingOptionsHT != null) {
							if (existingOptionsHT.get("fontmetrics") == null) {
								SetFontMetricsAsString(getOptionContent(inElement));
							}
						}
						else {
							SetFontMetricsAsString(getOptionContent(inElement));
						}	
					}
				}
				catch(java.lang.NumberFormatException e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
				catch(IllegalArgumentException ie) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
				catch(LicenseException le) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
				catch(Exception e) {
					ShowError(GetLastMessage());
					ClearLastMessage();
				}
			}
			
			return true;	
		}
		
		
		/**
		 * Return the option content associated with an optionNode.
		 */
		private String getOptionContent(CHTMLElementNode optionNode)
		{
			String optionContent = "";
			
			CHTMLNode child = optionNode.GetFirst();
			
			if ((child != null) && (child instanceof CHTMLTextNode)) {
				optionContent = ((CHTMLTextNode)child).GetText();
			}	
			
			return optionContent;
		}
	}
	
	
	/**
	 * Get or create a new image writer instance for processing.
	 */
	private ImageWriter getImageWriter()
	{
		// One writer is created lazily and reused for every equation. createImage sets pointsize,
		// dpi, colors, padding and breakwidth before each image.
		if (myImageWriter == null)
		{			
			myImageWriter = new ImageWriter();	
		}
		
		if (fontmapping != "" && GetFontMappingAsFile().exists()) 
		{
			FontBroker.setFontMappingFile(fontmapping);
		}		
		
		// The font mapping and font model are static FontBroker settings applied on every call.
		// They take effect process-wide and reflect fontmapping as it is at the time of the call.
		FontBroker.setFontModel(2);	
		
		return myImageWriter;
	}
}

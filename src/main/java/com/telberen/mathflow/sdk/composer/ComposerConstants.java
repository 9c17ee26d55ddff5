package com.telberen.mathflow.sdk.composer;

/**
 * Strings used by the Composer class
 */
public interface ComposerConstants {

	/* strings used by Composer */

	public final static String IMG = "img",
							   _OUT = "_out",
							   _IMAGES = "_images",
							   TAB = "   ",

							   // Font mapping file name  
							   FONT_MAPPING_FILE = "FontMapping.opt",

							   // Autosubstitute Values
							   NONE = "none",
							   BLACK = "black",
							   WHITE = "white",
							   TRANSPARENT = "transparent",

							   // saveOptions attributes:
							   SAVEOPTIONS = "saveoptions",
							   ANTIALIASINGOFF = "antialiasingoff",
							   FOREGROUND = "foreground",
							   BACKGROUND = "background",

							   // readOptions attributes
							   READOPTIONS = "readoptions";

    /**
     * Part of readOptions - determines the level of diagnostic error messages.
     */
    public final static String VERBOSITY = "verbosity";
    /**
     * Part of readOptions - name and full path to file for error messages.
     */
    public final static String LOGFILE = "logfile";
    /**
     * Part of readOptions - the full path to the file used to generate font mapping table.
     */
    public final static String FONTMAPPING = "fontmapping";
    /**
     * Part of readOptions - the full path to the folder containing font metric information.
     */
    public final static String FONTMETRICS = "fontmetrics";
    /**
     * Part of readOptions - Three values: horizontal padding, vertical padding  and baseline shift (all floating point numbers
     * separated by spaces).
     */
    public final static String PADDING = "padding";
    /**
     * Part of readOptions - Used to free up space on right margin before pagination.
     */
    public final static String BREAKWIDTH = "breakwidth";
    /**
     * Part of readOptions - when Symbol font encounters a character not in its set, output this character
     * instead.
     */
    public final static String CHARMAP = "charmap";
    /**
     * Part of saveOptions - Foreground color ("black" or "white").
     */
    public final static String FG = "fg";
    /**
     * Part of saveOptions - Background color ("black", "white", or "transparent").
     */
    public final static String BG = "bg";
    /**
     * Part of saveOptions - Resolution in Dots Per Inch used for calculating width of generated images.
     */
    public final static String DPI = "dpi";
    /**
     * Part of saveOptions - Font size in points.
     */
    public final static String POINTSIZE = "pointsize";
    /**
     * Part of saveOptions - indicates the size of image required.
     */
    public final static String SIZE = "size";
    /**
     * Part of saveOptions - format of generated images.
     */
    public final static String IMAGETYPE = "imagetype";
    /**
     * saveOptions attribute IMGTYPE, synonymous with IMAGETYPE.
     */
    public final static String IMGTYPE = "imgtype";
    /**
     * Part of saveOptions - name to prepend to the sequentially numbered image filename.
     */
    public final static String IMAGENAME = "imagename";
    /**
     * Part of saveOptions - destination folder for generated images.
     */
    public final static String IMAGEFOLDER = "imagefolder";
    /**
     * Part of saveOptions - AUTOSUBSTITUTE or IMAGEONLY.
     */
    public final static String OUTPUTTYPE = "outputtype";
    /**
     * Part of saveOptions - full path to the output document file.
     */
    public final static String OUTPUTDOC = "outputdoc";

    /* Composer main() attributes: */
    public final static String INPUTDOC = "inputdoc",
							   LICENSE = "license",
							   MATHMLFILE = "mathmlfile",
							   OPDICT = "opdict",
							   OPTIONS = "options",
							   MUTE = "mute";

    /* Verbosity values: */
    public final static String NORMAL = "normal",
    						   DEBUG = "debug";

    /**
     * Generic option values: the text form of boolean flags, the output kinds MATHML and IMAGES,
     * and the image formats GIF and PNG.
     */
    public final static String TRUE = "true",
    						   FALSE = "false",
    						   MATHML = "mathml",
    						   IMAGES = "images",
    						   GIF = "gif",
    						   PNG = "png";

}

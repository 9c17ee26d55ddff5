/*
 * Static font settings shared by the whole process; each setter overwrites the value for every
 * later render.
 */
package welmefen.fonts;

/**
 * Process-wide font settings, kept for the renderer.
 */
public class FontBroker {

	/**
	 * Starts on; ImageWriter reads it to choose text antialiasing.
	 */
	private static boolean antialiasingEnabled = true;
	private static String fontMappingFile = "";
	private static int fontModel = 0;

	public static boolean isAntialiasingEnabled() {
		return antialiasingEnabled;
	}

	public static void setAntialiasingEnabled(boolean enabled) {
		antialiasingEnabled = enabled;
	}

	public static void setFontMappingFile(String file) {
		fontMappingFile = file;
	}

	public static void setFontModel(int model) {
		fontModel = model;
	}
}

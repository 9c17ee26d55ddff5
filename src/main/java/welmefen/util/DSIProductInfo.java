/*
 * Static product settings shared by the whole process: the registered major version and the
 * character map path.
 */
package welmefen.util;

/**
 * Process-wide product information: the registered product version and the character map file.
 */
public class DSIProductInfo {

	private static int product = -1;
	/**
	 * Empty until set; the options tests reset it to "" between composers.
	 */
	private static String charMapFile = "";

	/**
	 * @return the registered major version, or -1 until setVersionInfo has run
	 */
	public static int getProduct() {
		return product;
	}

	public static void setVersionInfo(int major, int minor) {
		product = major;
	}

	public static String getCharMapFile() {
		return charMapFile;
	}

	public static void setCharMapFile(String file) {
		charMapFile = file;
	}
}

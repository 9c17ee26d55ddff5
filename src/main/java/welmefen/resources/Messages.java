/*
 * Builds display text from keys that are the text itself, and prints usage lines to standard
 * output.
 */
package welmefen.resources;

/**
 * The texts the composers show. The key is the English text itself; {0}, {1}, ... in it are
 * replaced by the arguments.
 */
public class Messages {

	public static String getString(String key) {
		return key;
	}

	public static String getString(String key, String arg) {
		return getString(key, new String[] { arg });
	}

	/**
	 * Replaces {0}, {1}, ... in turn: key "{0} is bad" with args ["big"] gives "big is bad". A
	 * placeholder with no matching argument stays as written.
	 */
	public static String getString(String key, String[] args) {
		String text = key;
		for (int i = 0; i < args.length; i++) {
			text = text.replace("{" + i + "}", args[i]);
		}
		return text;
	}

	/**
	 * Prints one line of the usage text to standard output.
	 */
	public static void cprintln(String text) {
		System.out.println(text);
	}

	public static void cprintln(String indent, String text) {
		System.out.println(indent + text);
	}
}

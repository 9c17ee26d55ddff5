/*
 * Keeps one operator dictionary path in a static field, so every composer in the process shares
 * it.
 */
package welmefen.constants;

/**
 * Holds the operator dictionary file chosen for the whole process; "" until one is set.
 */
public class OperatorDictionary {

	private static String opDictFile = "";

	public static String getOpDictFile() {
		return opDictFile;
	}

	public static void setOpDictFile(String file) {
		opDictFile = file;
	}
}

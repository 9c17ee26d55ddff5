/*
 * Exposes AWT's headless check as a static call.
 */
package welmefen.util;

import java.awt.GraphicsEnvironment;

public class GraphicsUtilities {

	/**
	 * @return whether AWT runs without a display
	 */
	public static boolean isHeadless() {
		return GraphicsEnvironment.isHeadless();
	}
}

/*
 * Turns a colour value into an AWT Color, trying the #rrggbb form first and then a
 * case-insensitive lookup in a fixed keyword table.
 */
package welmefen.constants;

import java.awt.Color;
import java.util.Hashtable;

/**
 * Resolves the colour values the composers accept: the 16 CSS 2 colour keywords, in any case, and
 * #rrggbb. "transparent" is no colour here; the composers handle it themselves.
 */
public class ColorDictionary {

	/**
	 * Filled once by the static block. The keys are lowercase, so a lookup must lowercase the
	 * value first.
	 */
	private static final Hashtable<String, Color> cssColors = new Hashtable<String, Color>();

	static {
		cssColors.put("aqua", new Color(0x00ffff));
		cssColors.put("black", new Color(0x000000));
		cssColors.put("blue", new Color(0x0000ff));
		cssColors.put("fuchsia", new Color(0xff00ff));
		cssColors.put("gray", new Color(0x808080));
		cssColors.put("green", new Color(0x008000));
		cssColors.put("lime", new Color(0x00ff00));
		cssColors.put("maroon", new Color(0x800000));
		cssColors.put("navy", new Color(0x000080));
		cssColors.put("olive", new Color(0x808000));
		cssColors.put("purple", new Color(0x800080));
		cssColors.put("red", new Color(0xff0000));
		cssColors.put("silver", new Color(0xc0c0c0));
		cssColors.put("teal", new Color(0x008080));
		cssColors.put("white", new Color(0xffffff));
		cssColors.put("yellow", new Color(0xffff00));
	}

	/**
	 * @return the colour, or null when the value is neither a keyword nor #rrggbb
	 */
	public static Color resolveColor(String value) {
		// The value must be a hash and exactly six hex digits, in either case; "#112233" drops the
		// hash and parses 112233 in base 16. A null value throws NullPointerException here.
		if (value.matches("#[0-9a-fA-F]{6}")) {
			return new Color(Integer.parseInt(value.substring(1), 16));
		}
		// "Navy" becomes "navy" and is found; an unknown word such as "nocolor" or "transparent"
		// gives null.
		return cssColors.get(value.toLowerCase());
	}
}

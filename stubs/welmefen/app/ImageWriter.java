// STAND-IN for the MathML renderer, which is not rebuilt here. It draws the text of the MathML on
// one line with Java2D: no layout of fractions, scripts or roots, no line breaking (breakwidth is
// kept and not used), and no font mapping.
package welmefen.app;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import welmefen.fonts.FontBroker;
import welmefen.parser.html.CHTMLDocumentNode;
import welmefen.parser.html.CHTMLTextNode;
import welmefen.parser.html.CVisitor;
import welmefen.parser.html.CHTMLNode;
import welmefen.parser.html.ParserConstants;
import welmefen.parser.html.RStatus;

public class ImageWriter {

	private static final Pattern CHAR_REF = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);");

	private int pointsize = 12;
	private int dpi = 96;
	private Color fgColor = Color.BLACK;
	private Color bgColor = Color.WHITE;
	private boolean transparentBG = false;
	private int padding = 0;
	private int breakwidth = 0;

	private int equationWidth = 0;
	private int equationHeight = 0;
	private int equationAscent = 0;

	public void setPointsize(int size) {
		pointsize = size;
	}

	public void setDPI(int value) {
		dpi = value;
	}

	public void setFGColor(int r, int g, int b) {
		fgColor = new Color(r, g, b);
	}

	public void setBGColor(int r, int g, int b) {
		bgColor = new Color(r, g, b);
		transparentBG = false;
	}

	public void setTransparentBGColor(int r, int g, int b) {
		bgColor = new Color(r, g, b, 0);
		transparentBG = true;
	}

	public void setPadding(int value) {
		padding = value;
	}

	public void setBreakWidth(int width) {
		breakwidth = width;
	}

	public int getEquationWidth() {
		return equationWidth;
	}

	public int getEquationHeight() {
		return equationHeight;
	}

	public int getEquationAscent() {
		return equationAscent;
	}

	/**
	 * @return the rendered equation, or null when the MathML does not read or holds no text
	 */
	public BufferedImage getImage(String mathml) {
		String text = readText(mathml);
		if (text == null || text.length() == 0) {
			return null;
		}
		Font font = new Font(Font.SERIF, Font.PLAIN, pointsize * dpi / 72);
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D sg = scratch.createGraphics();
		FontMetrics fm = sg.getFontMetrics(font);
		sg.dispose();

		equationWidth = fm.stringWidth(text) + 2 * padding;
		equationHeight = fm.getAscent() + fm.getDescent() + 2 * padding;
		equationAscent = padding + fm.getAscent();

		BufferedImage image = new BufferedImage(equationWidth, equationHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		if (!transparentBG) {
			g.setColor(bgColor);
			g.fillRect(0, 0, equationWidth, equationHeight);
		}
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, FontBroker.isAntialiasingEnabled()
				? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(font);
		g.setColor(fgColor);
		g.drawString(text, padding, equationAscent);
		g.dispose();
		return image;
	}

	/**
	 * Draws the equation with its top left corner at x, y.
	 */
	public void paintEquation(String mathml, Graphics graphics, int x, int y) {
		BufferedImage image = getImage(mathml);
		if (image != null) {
			graphics.drawImage(image, x, y, null);
		}
	}

	/**
	 * Writes the equation to path as a "gif" or "png" file.
	 *
	 * @return false when the MathML does not read, holds no text, or the type has no writer
	 */
	public boolean makeImage(String mathml, String path, String type) throws AWTException {
		BufferedImage image = getImage(mathml);
		if (image == null) {
			return false;
		}
		try {
			return ImageIO.write(image, type, new File(path));
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @return the trimmed text of the MathML's text nodes joined together, or null when it does
	 *         not read
	 */
	private String readText(String mathml) {
		CHTMLDocumentNode doc = new CHTMLDocumentNode();
		if (doc.Read(ParserConstants.parseXML, mathml) != RStatus.Ok) {
			return null;
		}
		final StringBuilder text = new StringBuilder();
		doc.DoForAll(new CVisitor() {
			@Override
			public void DoTextNode(CHTMLTextNode node, CHTMLNode next) {
				text.append(node.GetText().trim());
			}
		}, null);

		Matcher ref = CHAR_REF.matcher(text);
		StringBuffer out = new StringBuffer();
		while (ref.find()) {
			String num = ref.group(1);
			int code = num.charAt(0) == 'x' ? Integer.parseInt(num.substring(1), 16) : Integer.parseInt(num);
			ref.appendReplacement(out, Matcher.quoteReplacement(new String(Character.toChars(code))));
		}
		ref.appendTail(out);
		return out.toString();
	}
}

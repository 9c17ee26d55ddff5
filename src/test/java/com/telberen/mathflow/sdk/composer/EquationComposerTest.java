/*
 * Checks that GenerateImageFile refuses to run without a licence, then renders through the
 * composer's private image writer to test that the colour, padding and size options reach the
 * image.
 */
package com.telberen.mathflow.sdk.composer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telberen.mathflow.sdk.license.LicenseException;

import welmefen.app.ImageWriter;

class EquationComposerTest {

	@TempDir
	Path dir;

	/** What GenerateImageFile does once its licence check has passed. */
	private static BufferedImage render(EquationComposer ec, File file) throws Exception {
		// getImageWriter is private, so it is reached through reflection.
		Method getImageWriter = EquationComposer.class.getDeclaredMethod("getImageWriter");
		getImageWriter.setAccessible(true);
		ImageWriter writer = (ImageWriter) getImageWriter.invoke(ec);
		assertTrue(writer.makeImage(ec.GetMathML(), file.getPath(), ec.GetImageType()));
		return ImageIO.read(file);
	}

	@Test
	void rendersAnEquationBehindTheLicenceCheck() throws Exception {
		EquationComposer ec = new EquationComposer();
		ec.SetMathML("<math><mi>x</mi><mo>+</mo><mn>1</mn></math>");
		assertThrows(LicenseException.class, ec::GenerateImageFile);
		assertTrue(ec.GetLastMessage().contains("The license for Equation Composer for Java is invalid"), ec.GetLastMessage());

		ec.SetPointSize(20);
		ec.SetDPI(120);
		ec.SetForeground("red");
		ec.SetBackground("#00ff00");
		ec.SetPadding(4);
		ec.SetImageType("png");
		BufferedImage image = render(ec, dir.resolve("eq.png").toFile());
		// With padding 4 the corner pixel is pure background: opaque green.
		assertEquals(0xff00ff00, image.getRGB(0, 0));
		boolean hasForeground = false;
		// At least one pixel must be exactly the red foreground; antialiased edges may blend, so
		// not every text pixel matches.
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				hasForeground |= image.getRGB(x, y) == 0xffff0000;
		assertTrue(hasForeground);
		assertEquals(ec.GetWidth(), image.getWidth());
		assertEquals(ec.GetHeight(), image.getHeight());
		// The baseline is measured up from the bottom: the height minus the ascent.
		assertEquals(ec.GetHeight() - ec.GetAscent(), ec.GetBaseline());

		ec.SetBackground("transparent");
		image = render(ec, dir.resolve("clear.png").toFile());
		// A transparent background leaves the corner pixel with alpha 0.
		assertEquals(0, image.getRGB(0, 0) >>> 24);
	}
}

/*
 * Checks that DocumentComposer refuses to run without a licence, then drives its processing
 * directly to test how each math element in a document is rewritten. The helper uses reflection to
 * build the composer's private DocumentProcessor and MathVisitor. It runs the visitor over the
 * parsed input and returns the written text along with the processor's two counters.
 */
package com.telberen.mathflow.sdk.composer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telberen.mathflow.sdk.license.LicenseException;

import welmefen.app.ImageWriter;
import welmefen.parser.html.CHTMLDocumentNode;
import welmefen.parser.html.CVisitor;
import welmefen.parser.html.RStatus;

class DocumentComposerTest {

	@TempDir
	Path dir;

	/**
	 * What beginProcessing does once its licence check has passed: read the input, run the
	 * MathVisitor over it and write the document. Gives the document and the two counts.
	 */
	private static Object[] transform(DocumentComposer dc) throws Exception {
		// Both nested classes are inner classes, so each constructor takes its enclosing instance:
		// the composer for the processor, then the processor for the visitor.
		Class<?> processorClass = Class.forName(DocumentComposer.class.getName() + "$DocumentProcessor");
		Constructor<?> newProcessor = processorClass.getDeclaredConstructor(DocumentComposer.class);
		newProcessor.setAccessible(true);
		Object processor = newProcessor.newInstance(dc);
		Constructor<?> newVisitor = Class.forName(processorClass.getName() + "$MathVisitor").getDeclaredConstructor(processorClass);
		newVisitor.setAccessible(true);

		CHTMLDocumentNode doc = new CHTMLDocumentNode();
		assertEquals(RStatus.Ok, doc.Read(0, new File(dc.GetInputDoc())));
		doc.DoForAll((CVisitor) newVisitor.newInstance(processor), null);
		StringWriter out = new StringWriter();
		doc.Write(out);
		return new Object[] { out.toString(), count(processor, "totalEquationCount"), count(processor, "successfulCount") };
	}

	private static int count(Object processor, String name) throws Exception {
		Field field = processor.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(processor);
	}

	@Test
	void transformsADocumentBehindTheLicenceCheck() throws Exception {
		// Three math elements: a plain one, one with an m: prefix, and one holding only a space.
		Path input = Files.writeString(dir.resolve("paper.xml"),
				"<doc><p>a <math><mi>x</mi></math></p><m:math><m:mn>2</m:mn></m:math><math> </math></doc>");
		String folder = dir.resolve("imgs").toString();
		DocumentComposer dc = new DocumentComposer();
		dc.SetInputDoc(input.toString());
		dc.SetImageFolder(folder);
		dc.SetImageName("eq");
		// The normal entry point stops at the licence check; the rest of the test goes around it
		// through transform.
		assertThrows(LicenseException.class, dc::ProcessDocument);
		assertTrue(dc.GetLastMessage().contains("The license for Document Composer for Java is invalid"), dc.GetLastMessage());

		Object[] result = transform(dc);
		Method getImageWriter = DocumentComposer.class.getDeclaredMethod("getImageWriter");
		getImageWriter.setAccessible(true);
		// The descent is eq1's image height minus the writer's ascent. Each rendered math element
		// gains an altimg plus these two metrics in the dsi namespace.
		int ascent = ((ImageWriter) getImageWriter.invoke(dc)).getEquationAscent();
		int descent = ImageIO.read(new File(folder, "eq1.gif")).getHeight() - ascent;
		String dsi = " xmlns:dsi=\"http://www.telberen.com/MathFlow/DocumentComposer\" altimg=\"" + folder + File.separator + "eq";
		String metrics = ".gif\" dsi:ascent=\"" + ascent + "\" dsi:descent=\"" + descent + "\">";
		assertTrue(((String) result[0]).startsWith("<doc><p>a <math" + dsi + 1 + metrics + "<mi>x</mi></math></p><m:math" + dsi + 2
				+ metrics + "<m:mn>2</m:mn></m:math><math" + dsi + "3.gif\""), (String) result[0]);
		assertTrue(new File(folder, "eq2.gif").exists());
		// The whitespace-only math gets an altimg but no image file, so 3 elements are counted and
		// only 2 succeed.
		assertFalse(new File(folder, "eq3.gif").exists());
		assertEquals(3, result[1]);
		assertEquals(2, result[2]);

		// "Images" is accepted in mixed case. With this output type every math element, the empty
		// one too, becomes an img pointing at its file.
		dc.SetOutputType("Images");
		dc.SetImageType("png");
		result = transform(dc);
		String img = "<img src=\"" + folder + File.separator + "eq";
		assertEquals("<doc><p>a " + img + "1.png\" /></p>" + img + "2.png\" />" + img + "3.png\" /></doc>", result[0]);
		assertTrue(new File(folder, "eq2.png").exists());
	}
}

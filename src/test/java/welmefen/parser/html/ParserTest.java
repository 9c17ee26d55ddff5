/*
 * Checks the document tree reader and writer: exact round trips, failure on broken input, tree
 * edits, visiting order and attribute handling. The first argument of Read selects a parse mode,
 * and each mode's text must come back unchanged from Write. The helpers read with a required Ok
 * status and write a node to a string.
 */
package welmefen.parser.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParserTest {

	@TempDir
	Path dir;

	private static String write(CHTMLNode node) throws IOException {
		StringWriter out = new StringWriter();
		node.Write(out);
		return out.toString();
	}

	private static CHTMLDocumentNode read(int mode, String text) {
		CHTMLDocumentNode doc = new CHTMLDocumentNode();
		assertSame(RStatus.Ok, doc.Read(mode, text), text);
		return doc;
	}

	@Test
	void documentsComeBackUnchanged() throws IOException {
		String xml = "<?xml version=\"1.0\"?>\n<!-- a note -->\n<a x=\"1\">t<b />u</a>";
		String html = "<p>a<br>b<img src=a.gif></p>";
		String badHtml = "<html><p>a<b>b</b></p></html>";
		// The declaration, the comment, the unquoted attribute and the unclosed br and img must
		// all survive unchanged.
		assertEquals(xml, write(read(0, xml)));
		assertEquals(html, write(read(1, html)));
		assertEquals(badHtml, write(read(2, badHtml)));

		// Bracketed DSTAG markup reads as an element foo flagged as a DSTAG, and is written back
		// in its bracket form.
		String ds = "<p>[!DSTAG foo a=\"1\"]x[!DSTAG /foo]</p>";
		CHTMLDocumentNode doc = read(0, ds);
		// With true as the first argument, the search reaches below direct children; foo sits
		// inside p.
		CHTMLElementNode foo = doc.FindChild(true, "foo", false);
		assertTrue(foo.IsDSTag());
		assertEquals(ds, write(doc));

		// A mismatched end tag fails both from a string and from a file.
		assertSame(RStatus.Failure, new CHTMLDocumentNode().Read(0, "<a></b></a>"));
		Path bad = Files.writeString(dir.resolve("bad.xml"), "<a></b></a>");
		assertSame(RStatus.Failure, new CHTMLDocumentNode().Read(0, bad.toFile()));
		// An unterminated end tag must fail, and the timeout turns a read that never returns into
		// a test failure.
		assertSame(RStatus.Failure, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new CHTMLDocumentNode().Read(0, "<p>x</p")));
	}

	@Test
	void editingTheTree() throws IOException {
		CHTMLDocumentNode doc = read(0, "<r><a>1</a><c>3</c></r>");
		CHTMLElementNode r = doc.FindChild(false, "r", false);
		CHTMLElementNode c = r.FindChild(false, "c", false);
		// InsertBefore puts the parsed markup ahead of c; InsertAfter with null puts it first.
		r.InsertBefore(0, "<b>2</b>", c);
		r.InsertAfter(0, "<z />", null);
		assertEquals("<r><z /><a>1</a><b>2</b><c>3</c></r>", write(doc));
		// Counts element children only, from 0: z, a, b gives b at index 2.
		assertEquals("b", r.GetIthElementNode(2).GetName());

		r.ReplaceChild(0, "<y>0</y>", r.GetIthElementNode(0));
		r.RemoveChild(c);
		// A removed child is detached from its parent.
		assertNull(c.GetParent());
		assertEquals("<r><y>0</y><a>1</a><b>2</b></r>", write(doc));

		CHTMLElementNode wrap = new CHTMLElementNode(1, "w", false);
		// Moves all of r's children into wrap, which takes their place.
		r.WrapChildren(wrap);
		assertEquals("<r><w><y>0</y><a>1</a><b>2</b></w></r>", write(doc));
		// With true as the last argument, the name matches regardless of case.
		assertSame(wrap, doc.FindChild(true, "W", true));
		// Merge moves w's children up into its place and leaves the empty w after them.
		wrap.Merge();
		assertEquals("<r><y>0</y><a>1</a><b>2</b><w></w></r>", write(doc));

		CHTMLDocumentNode src = read(0, "<b x=\"1\">B<i>c</i></b>");
		CHTMLNode b = src.FindChild(false, "b", false);
		assertEquals("<b></b>", write(b.CloneNode(false)));
		// A deep clone copies the children as new nodes and has no parent.
		CHTMLNode copy = b.CloneNode(true);
		assertEquals("<b>B<i>c</i></b>", write(copy));
		assertNotSame(b.GetFirst(), copy.GetFirst());
		assertNull(copy.GetParent());
	}

	@Test
	void visitingGoesInDocumentOrderAndSurvivesReplacement() throws IOException {
		CHTMLDocumentNode doc = read(0, "<a>x<m>y</m><b>z</b><m>w</m></a>");
		final StringBuilder seen = new StringBuilder();
		doc.DoForAll(new CVisitor() {
			public boolean DoElementNode(CHTMLElementNode elem, CHTMLNode next) {
				seen.append('<').append(elem.GetName()).append('>');
				if (elem.GetName().equals("m")) {
					// Returning false after replacing m skips its children, so y and w are never
					// seen and visiting carries on with b.
					elem.Replace(new CHTMLElementNode(5, "img", false));
					return false;
				}
				return true;
			}

			public void DoTextNode(CHTMLTextNode text, CHTMLNode next) {
				seen.append(text.GetText());
			}
		}, null);
		assertEquals("<a>x<m><b>z<m>", seen.toString());
		assertEquals("<a>x<img /><b>z</b><img /></a>", write(doc));
	}

	@Test
	void attributes() throws IOException {
		CHTMLDocumentNode doc = read(0, "<math xmlns=\"http://www.w3.org/1998/Math/MathML\" display=\"block\"><mi>x</mi></math>");
		CHTMLElementNode math = doc.FindChild(false, "math", false);
		String[] name = { "" }, value = { "" };
		// Attributes are indexed from 0 in document order; index 2 is past the end and gives
		// false.
		assertTrue(math.GetIthAttribute(0, name, value));
		assertEquals("xmlns", name[0]);
		assertTrue(math.GetIthAttribute(1, name, value));
		assertEquals("display", name[0]);
		assertEquals("block", value[0]);
		assertFalse(math.GetIthAttribute(2, name, value));
		// The value is stored with its quotes as given and written out verbatim.
		math.SetAttribute("altimg", "\"x.gif\"");
		assertEquals("<math xmlns=\"http://www.w3.org/1998/Math/MathML\" display=\"block\" altimg=\"x.gif\"><mi>x</mi></math>", write(doc));

		// Attribute names match regardless of case; values ignore case only with MatchAttributeI.
		assertTrue(math.MatchAttribute("DISPLAY", "block"));
		assertFalse(math.MatchAttribute("display", "BLOCK"));
		assertTrue(math.MatchAttributeI("display", "BLOCK"));
		math.SetAttribute("display", "inline");
		assertTrue(math.DeleteAttribute("xmlns"));
		assertFalse(math.DeleteAttribute("xmlns"));
		assertFalse(math.GetAttribute("xmlns", value));
		assertEquals("<math display=\"inline\" altimg=\"x.gif\"><mi>x</mi></math>", write(doc));

		String td = "<td width=5 nowrap>a</td>";
		doc = read(1, td);
		CHTMLElementNode cell = doc.FindChild(false, "td", false);
		assertTrue(cell.GetAttribute("width", value));
		assertEquals("5", value[0]);
		// Unquoted and bare attributes are written as read until XMLNormalize quotes them and
		// gives a bare attribute its own name as its value.
		assertEquals(td, write(doc));
		doc.XMLNormalize();
		assertEquals("<td width=\"5\" nowrap=\"nowrap\">a</td>", write(doc));

		String empty = "<p a= b=1 c=>x</p>";
		doc = read(0, empty);
		// Empty values leave their neighbours intact: b still reads as 1 and the tag writes back
		// unchanged.
		assertTrue(doc.FindChild(false, "p", false).GetAttribute("b", value));
		assertEquals("1", value[0]);
		assertEquals(empty, write(doc));
	}
}

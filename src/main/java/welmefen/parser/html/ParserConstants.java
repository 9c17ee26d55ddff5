/*
 * Constants CHTMLNode inherits by implementing this interface: tag kinds, parse modes, the DSTag
 * opener that ReadContent matches, and Reader's end-of-input value.
 */
package welmefen.parser.html;

public interface ParserConstants
{
  final static int htmlNone = 0;
  final static int htmlClosed = 1;
  final static int htmlUnclosed = 2;
  final static int htmlEmptyStart = 3;
  final static int htmlEmptyEnd = 4;
  final static int htmlXMLEmpty = 5;

  final static int parseXML = 0;
  final static int parseGOOD_HTML = 1;
  final static int parseBAD_HTML = 2;

  final static String DSTag = "[!DSTAG";
  final static String DSTagSp = "[!DSTAG ";
  
  final static int EOF = -1;
}

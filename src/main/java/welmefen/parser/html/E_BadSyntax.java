/*
 * Checked exception that ReadContent and ReadName throw on malformed tags.
 */
package welmefen.parser.html;

public class E_BadSyntax extends Exception
{
  public E_BadSyntax(String msg) { super(msg); }
}

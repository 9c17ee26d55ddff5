/*
 * Checked exception for an end tag that a node does not accept; its message quotes the tag name.
 */
package welmefen.parser.html;

public class E_HTMLUnexpectedEndTag extends Exception
{
  public E_HTMLUnexpectedEndTag(String msg)
  {
    super(msg);
  }
}

package welmefen.parser.html;

// *****************************************************************************
// CVisitor is an open base class; subclasses override the node callbacks.
public class CVisitor
{
  /**
   * The defaults do nothing, and the element callback returns true.
   */
  public boolean DoElementNode(CHTMLElementNode elem_p, CHTMLNode next_p) 
  { 
    return true; 
  }
  public void DoTextNode(CHTMLTextNode text_p, CHTMLNode next_p) {}
}

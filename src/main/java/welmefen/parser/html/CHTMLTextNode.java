/*
 * Holds a run of character data as one node. ReadContent grows it one character at a time through
 * AppendChar, Write emits the text unchanged, and DoForAll passes it to the visitor only when no
 * element name is given.
 */
package welmefen.parser.html;

import java.io.IOException;
import java.io.Writer;

// CHTMLTextNode - inherits CHTMLNode base class


public class CHTMLTextNode extends CHTMLNode
{
  /////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////
  // 
  // PUBLIC INTERFACE
  //
  /////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////
  
	CHTMLTextNode() { mText = null; }
  /**
   * A null argument leaves mText null, the same as the no-argument constructor.
   */
  CHTMLTextNode(String text_p)
  {
    if (text_p != null)
    {
      this.mText = text_p;
    }
  }

  // text accessor
  public String GetText() { return mText; }
  public void GetText(String tstr)
  {
  }
  public void SetText(String text_p) { this.mText = text_p; }
  /**
   * The first character turns a null mText into a one-character string. Every later character
   * rebuilds the string, so n characters cost n copies.
   */
  public void AppendChar(char ch) 
  { 
    if (mText == null) 
    {
      mText = ""+ch;
    }
    else
    {
      mText += ""+ch;
    }
  }  
  /**
   * Returns true when every character is whitespace, and also for empty text, since the loop then
   * ends with i == len == 0. " \n" gives true, " a" false.
   */
  public boolean IsWhiteSpace()
  {
    int i, len;

    i = -1;
    len = mText.length();
    for (i = 0; i < len && Character.isWhitespace(mText.charAt(i)); i++)
    {
    }
    return i == len;
  }
  public void Write(Writer out_p)  throws IOException { out_p.write(mText); }
  public CHTMLNode DoForAll(CVisitor visitor, String elementName)
  {
    // The next sibling is taken before the visitor runs, so the visitor may detach this node; text
    // is reported only when elementName is null.
    CHTMLNode next_p = GetNext();
    if (elementName == null)
    {
      visitor.DoTextNode(this, next_p);
    }
	  return next_p;
  }

  /////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////
  // 
  // PRIVATE INTERFACE
  //
  /////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////
  protected CHTMLNode CopyNode() { return new CHTMLTextNode(mText); }

  private String mText;
}

/*
 * Keeps a tree of nodes whose children form a doubly linked list, with parent, sibling and
 * first/last child links. InsertBefore and RemoveChild are the only code that rewrites these
 * links; append, insert-after, replace, merge, wrap and enclose are all built on them. Passing a
 * CHTMLDocumentNode to these calls splices in its children rather than the node itself, which is
 * how a string fragment parsed in a given parse mode gets inserted. ReadContent builds children
 * from a Reader one character at a time. It recognises tags opened by '<' or by the DSTag
 * sequence, gathers other characters into text nodes, and stops at EOF or at an end tag the node
 * accepts.
 */
package welmefen.parser.html;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

//
//	Base node of the HTML/XML parse tree.  Children are kept in a doubly linked list.
//


public class CHTMLNode implements ParserConstants
{       
  /////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////
  // 
  // PUBLIC INTERFACE
  //
  /////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////
  
  // HXML accessor functions
  public CHTMLNode GetParent() { return mParent; }
  public CHTMLNode GetPrevious() { return mPrev; }
  public CHTMLNode GetNext() { return mNext; }
  public CHTMLNode GetFirst() { return mFirst; }
  public CHTMLNode GetLast() { return mLast; }  
  public boolean HasChildren() { return (mFirst != null); }
  
  // Modification interface
  public void InsertBefore(int parseMode, String data, CHTMLNode ref_node_p)
  { 
    // The fragment is parsed into a document node, and InsertBefore then splices that node's
    // children, not the document node itself, in before ref_node_p.
    InsertBefore(new CHTMLDocumentNode(parseMode, data), ref_node_p); 
  }
  /**
   * A null ref_node_p appends at the end. For a document node the return value is the emptied
   * container, not any of the inserted children.
   */
  public CHTMLNode InsertBefore(CHTMLNode new_node_p, CHTMLNode ref_node_p)
  {
    CHTMLNode  prev_p;

    if (new_node_p instanceof CHTMLDocumentNode)
    {
        CHTMLDocumentNode doc_p = (CHTMLDocumentNode)new_node_p;
        CHTMLNode child_p;
        // Each pass moves the current first child out of doc_p, because the recursive call runs
        // Remove on it. The loop therefore ends once doc_p is empty, and order is kept: children
        // a,b inserted before r give a,b,r.
        while ((child_p = doc_p.GetFirst()) != null)
        {
          InsertBefore(child_p, ref_node_p);
        }
    }
    else
    {
      // Detaching first lets a node move within its own parent or between parents without leaving
      // stale links behind in its old list.
      new_node_p.Remove();
      new_node_p.mParent = this;
      // The new node goes between ref_node_p and its predecessor, or after the last child when
      // ref_node_p is null. ref_node_p must be a child of this node.
      prev_p = ref_node_p != null ? ref_node_p.mPrev : mLast;
      new_node_p.mNext = ref_node_p;
      new_node_p.mPrev = prev_p;
      // A null predecessor makes the new node the first child, and a null successor makes it the
      // last, so mFirst and mLast stay in step with the list.
      if (prev_p != null)
      {
        prev_p.mNext = new_node_p;
      }
      else
      {
        mFirst = new_node_p;
      }
      if (ref_node_p != null)
      {
        ref_node_p.mPrev = new_node_p;
      }
      else
      {
        mLast = new_node_p;
      }
    }
    return new_node_p;
  }
  public void InsertAfter(int parseMode, String data, CHTMLNode ref_node_p)
  {
    InsertAfter(new CHTMLDocumentNode(parseMode, data), ref_node_p);
  }
  public CHTMLNode InsertAfter(CHTMLNode new_node_p, CHTMLNode ref_node_p)
  {
    // Inserting after ref is done as inserting before ref's successor. With children a,b: ref a
    // gives a,x,b; ref b gives a null successor, so x is appended; ref null uses GetFirst, giving
    // x,a,b.
    ref_node_p = (ref_node_p != null ? ref_node_p.GetNext() : GetFirst());
    return InsertBefore(new_node_p, ref_node_p);
  }
  public CHTMLNode Append(CHTMLNode new_node_p) { return InsertBefore(new_node_p, null); }
  /**
   * node_p must be a child of this node, which is not checked. Only the links are rewritten, so
   * the removed node keeps its own children.
   */
  public CHTMLNode RemoveChild(CHTMLNode node_p)
  {
    CHTMLNode next_p, prev_p;
	
    // Clearing the node's own links leaves it fully detached, so a later Remove on it does
    // nothing.
    node_p.mParent = null;
    prev_p = node_p.mPrev;
    next_p = node_p.mNext;
    node_p.mNext = null;
    node_p.mPrev = null;
    if (prev_p != null)
    {
      prev_p.mNext = next_p;
    }
    else
    {
      mFirst = next_p;
    }
    if (next_p != null)
    {
      next_p.mPrev = prev_p;
    }
    else
    {
      mLast = prev_p;
    }
    return node_p;
  }
  public void Remove() { if (mParent != null) { mParent.RemoveChild(this); } }
  public CHTMLNode ReplaceChild(CHTMLNode new_node_p, CHTMLNode old_node_p)
  {
    CHTMLNode ref_node_p;

    // The successor is read before removal because RemoveChild clears old_node_p.mNext. Inserting
    // before it puts the new node, or a document node's children, exactly into the old slot.
    ref_node_p = old_node_p.mNext;
    RemoveChild(old_node_p);
    InsertBefore(new_node_p, ref_node_p);
    return old_node_p;
  }
  public CHTMLNode ReplaceChild(int parseMode, String data, CHTMLNode node_p)
  {
    return ReplaceChild(new CHTMLDocumentNode(parseMode, data), node_p); 
  }
  /**
   * node_p is detached before the slot is computed. If node_p were this node's next sibling,
   * ReplaceChild would otherwise use the node being moved as its reference. Both Replace forms
   * need a parent.
   */
  public void Replace(CHTMLNode node_p) { node_p.Remove(); GetParent().ReplaceChild(node_p, this); }
  public void Replace(int parseMode, String data) { GetParent().ReplaceChild(parseMode, data, this); }
  /**
   * Moves each child, in order, into the parent just before this node, leaving this node in place
   * with no children. It returns the former first child, or null if there were none, and needs a
   * parent whenever there are children.
   */
  public CHTMLNode Merge()
  {  
    CHTMLNode first_p, node_p, next_p;

    first_p = mFirst;
    for (node_p = mFirst; node_p != null; node_p = next_p)
    {
      // The next child is saved before the move because InsertBefore rewrites node_p.mNext.
      next_p = node_p.mNext;
      mParent.InsertBefore(node_p, this);
    }
    return first_p;
  }
  /**
   * Moves the children, in order, to the end of node_p's children. It then appends node_p, which
   * becomes the only child since the loop has emptied this node.
   */
  public CHTMLNode WrapChildren(CHTMLNode node_p)
  {
    CHTMLNode child_p;

    while ((child_p = GetFirst()) != null)
    {
      RemoveChild(child_p);
	    node_p.Append(child_p);
    }
	
    return Append(node_p);
  }
  public CHTMLNode Enclose(int parseMode, String data, String name, boolean is_case_insensitive)
  {
    CHTMLNode  parent_p, tag_p;
    CHTMLDocumentNode   doc_p;

    // The parent is read first because ReplaceChild detaches this node. The fragment must contain
    // an element named name.
    parent_p = GetParent();
    // generate HTML fragment from template
    doc_p = new CHTMLDocumentNode(parseMode, data);
    // find named tag
    tag_p = doc_p.FindChild(true, name, is_case_insensitive);

    // put this node in place of enclosed fragment
    parent_p.ReplaceChild(doc_p, this);
    // put enclosed fragment (including any siblings) in place of tag
    tag_p.Replace(this);
    // merge tag and descendants into parent (including any siblings)
    return Merge();
  }

  /**
   * Searches depth-first in document order, testing each element before its own subtree;
   * non-element children are neither matched nor searched. For children <a><b/></a><b/>, a
   * recursive search for b returns the b inside a.
   */
  public CHTMLElementNode FindChild(boolean is_recursive, String name, boolean is_case_insensitive)
  {
    CHTMLNode         node_p;
    CHTMLElementNode  elem_p, res_elem_p;

    for (node_p = mFirst; node_p != null; node_p = node_p.mNext)
    {
      if (node_p instanceof CHTMLElementNode)
      {
        elem_p = (CHTMLElementNode)node_p;
        if (elem_p.MatchName(name, is_case_insensitive))
        {
          return elem_p;
        }
        if (is_recursive && (res_elem_p = elem_p.FindChild(is_recursive, name, is_case_insensitive)) != null)
        {
          return res_elem_p;
        }
      }
    }
    return null;
  }
  /**
   * Scans only the later siblings, not their descendants, and returns the first element or null.
   */
  public CHTMLElementNode FindNextElement()
  {
    CHTMLNode node_p;

    for (node_p = mNext; node_p != null; node_p = node_p.mNext)
    {
      if (node_p instanceof CHTMLElementNode)
      {
	      return (CHTMLElementNode)node_p;
      }
    }
    return null;
  }
  public CHTMLElementNode FindNextElement(String name, boolean is_case_insensitive)
  {
    CHTMLNode         node_p;
    CHTMLElementNode  elem_p;

    for (node_p = mNext; node_p != null; node_p = node_p.mNext)
    {
      if (node_p instanceof CHTMLElementNode)
      {
        elem_p = (CHTMLElementNode)node_p;
	      if (name == null || elem_p.MatchName(name, false))
	      {
	        return elem_p;
	      }
      }
    }
    return null;
  }
  /**
   * The copy comes from CopyNode, which each node kind supplies. A deep clone copies the children
   * recursively and appends them in order to the detached copy.
   */
  public CHTMLNode CloneNode(boolean is_deep)
  {
    CHTMLNode node_p, res_node_p;

    res_node_p = CopyNode();
    if (is_deep)
    {
      for (node_p = mFirst; node_p != null; node_p = node_p.mNext)
      {
        res_node_p.Append(node_p.CloneNode(true));
      }
    }
    return res_node_p;
  }
  public int GetNodeCount()
  {
    int        count;
    CHTMLNode  node_p;

    count = 0;
    for (node_p = mFirst; node_p != null; node_p = node_p.mNext)
    {
      count++;
    }
    return count;
  }
  /**
   * Counting is zero-based over direct children, so i=2 gives the third child. A negative i, or
   * one at or past the count, gives null.
   */
  public CHTMLNode GetIthNode(int i)
  {
    CHTMLNode  node_p;

    for (node_p = mFirst; node_p != null; node_p = node_p.mNext)
    {
	    if (i-- == 0)
	    {
	      return node_p;
	    }
    }
    return null;
  }
  /**
   * Only element children are counted: with children text,<a>,text,<b>, i=1 gives <b>.
   */
  public CHTMLElementNode GetIthElementNode(int i)
  {
    CHTMLNode         node_p;
    CHTMLElementNode  elem_p;

    for (node_p = mFirst; node_p != null; node_p = node_p.mNext)
    {
      if (node_p instanceof CHTMLElementNode)
      {
        elem_p = (CHTMLElementNode)node_p;
	      if (i-- == 0)
	      {
	        return elem_p;
	      }
      }
    }
    return null;
  }
  /**
   * This base node writes nothing of its own, only its children's output in order.
   */
  public void Write(Writer out_p)  throws IOException
  {
    CHTMLNode node_p;

    for (node_p = mFirst; node_p != null; node_p = node_p.mNext)
    {
      node_p.Write(out_p);
    }
  }
  public void XMLNormalize()
  {
    CHTMLNode node_p;

    for (node_p = mFirst; node_p != null; node_p = node_p.mNext)
    {
      node_p.XMLNormalize();
    }
  }
  public CHTMLNode DoForAllChildren(CVisitor visitor, String elementName)
  {
    return DoForAll(visitor, elementName);
  }
  /**
   * Each child's DoForAll both visits that child and returns the node to continue from, so the
   * walk survives a visitor that detaches the current node. mNext is read after the walk.
   */
  public CHTMLNode DoForAll(CVisitor visitor, String elementName)
  {
    CHTMLNode node_p;

    for (node_p = mFirst; node_p != null; node_p = node_p.DoForAll(visitor, elementName))
    {
    }
    return mNext;
  }

  protected CHTMLNode() 
  {
    mParent = null;
    mPrev = null;
    mNext = null;
    mFirst = null;
    mLast = null;
  }

  /////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////
  // 
  // PROTECTED INTERFACE
  //
  /////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////

  protected void ReadContent(int parseMode, Reader in_p, String[] name_p) throws IOException, E_BadSyntax, E_HTMLUnexpectedEndTag
  {
    {
      // Before every read, mark(1) is set so that reset() can unread exactly one character, so
      // in_p must support mark. name_p is an output slot shared with child parsing and holds the
      // last end-tag name read.
      int len;
      int stag_index;
      char stag_char;
      int stag_end_char;
      // stag_index counts how many characters of stag in a row have matched so far.
      String stag = DSTag;
      // text_p is the text node being filled, so consecutive plain characters collect into one
      // node.
      CHTMLTextNode text_p = null;

      stag_index = 0;
      while (true)
      {
        in_p.mark(1);
        if ((len = in_p.read()) == EOF)
        {
          break;
        }
        stag_char = (char)len;
        if (stag_char == stag.charAt(stag_index))
        {
          if (++stag_index == stag.length())
          {
            stag_index = 0;
            SkipWhiteSpace(in_p);
            in_p.mark(1);
            stag_char = (char)in_p.read();
            // After the DSTag opener, '/' starts an end tag, which must close with ']'.
            if (stag_char == '/')
            {
              // read end tag
              stag_end_char = ']';
              ReadName(in_p, stag_end_char, name_p);
              SkipWhiteSpace(in_p);
              in_p.mark(1);
              stag_char = (char)in_p.read();
              if (stag_char != stag_end_char)
              {
                throw new E_BadSyntax("Expected > or ]");
              }
              // In this class both checks throw E_HTMLUnexpectedEndTag, so a bare CHTMLNode
              // accepts no end tag. Returning here ends this node's content.
              if (IsMatchingEndTag(name_p) || IsClosingEndTag(parseMode, name_p))
              {
                // reached end tag...
                return;
              }
            }
            else
            {
              // recursive
              // may terminate due to end tag
              in_p.reset();
              // The child is created with this node as its parent, and true selects the DSTag
              // form. A non-empty name left in name_p afterwards is checked against this node, and
              // a match ends this node's content too.
              new CHTMLElementNode(this, parseMode, in_p, name_p, true);
              if (name_p[0].length() > 0)
              {
                if (IsMatchingEndTag(name_p))
                {
                  return;
                }
              }
            }
      			// A tag ends the current text run, so text after it starts a new node.
      			text_p = null;
          }
        }
        else
        {
          // A partial DSTag match was broken by this character, so the matched prefix becomes
          // ordinary text. With "[!Dx", "[!D" is appended as text and reset unreads x, which is
          // then handled afresh.
          if (stag_index > 0)
          {
            for (len = 0; len < stag_index; len++)
            {
              if (text_p == null)
              {
                text_p = new CHTMLTextNode();
                Append(text_p);
              }
              text_p.AppendChar(stag.charAt(len));
            }
            // put last character back
            in_p.reset();
            stag_index = 0;
          }
          else if (stag_char == '<')
          {
            // may terminate due to end tag
            SkipWhiteSpace(in_p);
            in_p.mark(1);
            stag_char = (char)in_p.read();
            if (stag_char == '/')
            {
              // read end tag
              stag_end_char = ('<' == DSTag.charAt(0)) ? ']' : '>';
              // Since DSTag starts with '[', the end character here is '>'. Whitespace may follow
              // '<' and the name, so "< /p >" is an end tag, while "</ p>" gives an empty name.
              ReadName(in_p, stag_end_char, name_p);
              SkipWhiteSpace(in_p);
              in_p.mark(1);
              stag_char = (char)in_p.read();
              if (stag_char != stag_end_char)
              {
                throw new E_BadSyntax("Expected > or ]");
              }
              if (IsMatchingEndTag(name_p) || IsClosingEndTag(parseMode, name_p))
              {
                // reached end tag...
                return;
              }
            }
            else
            {
              // recursive
              // may terminate due to end tag
              in_p.reset();
              // false selects the '<' tag form.
              new CHTMLElementNode(this, parseMode, in_p, name_p, false);
              if (name_p[0].length() > 0)
              {
                if (IsMatchingEndTag(name_p))
                {
                  return;
                }
              }
            }
            text_p = null;
          }
          else
          {
            // Any other character extends the current text node, creating and appending one if the
            // last thing read was a tag.
            if (text_p == null)
            {
              text_p = new CHTMLTextNode();
              Append(text_p);
            }
            text_p.AppendChar(stag_char);
          }
          stag = DSTag;
        }
      }
    }
  }

  /**
   * Consumes whitespace and leaves the first other character unread; at EOF nothing is unread. An
   * IOException is caught and ignored.
   */
  private void SkipWhiteSpace(Reader in_p)
  {
  	try
  	{
  	  int len;
  	  do
  	  {
  		  in_p.mark(1);
  		  len = in_p.read();
  		  if (len == EOF) {return;}
  	  } while (Character.isWhitespace((char)len));
  	  in_p.reset();
  	}
  	catch(IOException e)
  	{
  	}
	}

  /**
   * Stops before whitespace, the end character, '/' or the end of input, leaving them unread.
   * After '!' it reads only "--", so a comment body is never taken as the name: "!--x" gives "!--"
   * and "!x" gives "!".
   */
  protected static void ReadName(Reader in_p, int stag_end_char, String[] name_p) throws IOException, E_BadSyntax
  {
    char stag_char;
    int len;

    len = 0;
    name_p[0] = "";
    while (true)
    {
      in_p.mark(1);
      stag_char = (char)(len = in_p.read());
      if (len == EOF || Character.isWhitespace(stag_char) || 
		      stag_char == stag_end_char || 
		      stag_char == '/')
      {
        in_p.reset();
        break;
      }
      name_p[0] += stag_char;
      // check for comment
      if (stag_char == '!')
      {
        in_p.mark(1);
        stag_char = (char)in_p.read();
        if (stag_char != '-')
        {
          in_p.reset();
          break;
        }
        name_p[0] += stag_char;
        in_p.mark(1);
        stag_char = (char)in_p.read();
        if (stag_char != '-')
        {
          in_p.reset();
          break;
        }
        name_p[0] += stag_char;
	     // already have comment, don't need the rest
	     break;
      }
    }
    
    // An empty name throws: in "</>" the read after '/' stops at once at '>'.
    if (name_p[0].length() == 0)
    {
      throw new E_BadSyntax("");
    }
  }
  
  /**
   * In this class it always throws, so the return is never reached.
   */
  protected boolean IsMatchingEndTag(String[] name_p) throws E_HTMLUnexpectedEndTag
  {
    ThrowUnexpectedEndTag(name_p);
    return false;
  }
  protected boolean IsClosingEndTag(int parseMode, String[] name_p) throws E_HTMLUnexpectedEndTag
  {
    ThrowUnexpectedEndTag(name_p);
    return false;
  }
  /**
   * Searches the ancestors upward, starting at the parent, for the nearest one whose
   * IsMatchingOpenTag is true, and returns null if there is none.
   */
  protected CHTMLNode FindMatchingOpenTag(String name_p)
  {
    CHTMLNode node_p = GetParent();

    while (node_p != null)
    {
      if (node_p.IsMatchingOpenTag(name_p))
      {
	      return node_p;
      }
      node_p = node_p.GetParent();
    }
    return null;
  }
  protected boolean IsMatchingOpenTag(String name_p) { return false; }

  protected static void ThrowUnexpectedEndTag(String[] name_p) throws E_HTMLUnexpectedEndTag
  {
    throw new E_HTMLUnexpectedEndTag("Unexpected end tag: '" + name_p[0] + "'");
  }

  /////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////
  // 
  // PRIVATE INTERFACE
  //
  /////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////

  protected CHTMLNode CopyNode() { return null; }

  /**
   * Children run from mFirst through mNext to mLast, each with mParent set to the owner. The first
   * child has a null mPrev and the last a null mNext, and mFirst and mLast are null together when
   * there are no children.
   */
  private CHTMLNode mParent, mPrev, mNext, mFirst, mLast;
}

package welmefen.parser.html;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Vector;

/**
 * class CHTMLElementNode
 * 	This class defines the elements of the dom.
 *
 */
public class CHTMLElementNode extends CHTMLNode
{
    /*
        -------------------------------------------------------------------------------------
        Construction/destruction interface
        -------------------------------------------------------------------------------------
    */
    public CHTMLElementNode( int type, String name, boolean isDSTag )
    {
        mType		= type;
        mName		= name;
        mIsDSTag	= isDSTag;
        mAttrsParsed= false;
    }

    /**
     * The node is appended to the parent before anything is read, so it stays in the tree even
     * when reading throws partway through.
     */
    public CHTMLElementNode( CHTMLNode parent,
                             int parseMode,
                             Reader contentReader,
                             String[] endTaglessHolder,
                             boolean isDSTag ) throws IOException, E_BadSyntax, E_HTMLUnexpectedEndTag
    {
        mType		= htmlNone;
        mIsDSTag	= isDSTag;
        mAttrsParsed= false;

        if ( parent != null ) {
            parent.Append( this );
        }

        ReadStartTag( parseMode, contentReader );

        // htmlUnclosed is a plain start tag ending in '>' (or ']'). Known empty tags get no
        // content, so text after them becomes their siblings. All other start tags read content
        // until the matching end tag, which turns them into htmlClosed.
        if ( mType == htmlUnclosed ) {
            if ( IsGoodHTMLEmptyTag( parseMode, mName ) ||
                    IsBadHTMLEmptyTag( parseMode, mName ) ) {
                mType = htmlEmptyStart;
            }
            else {
                ReadContent( parseMode, contentReader, endTaglessHolder );
            }
        }
    }

    /*
        -------------------------------------------------------------------------------------
        Public functions for I/O
        -------------------------------------------------------------------------------------
    */
    public int GetType()
    {
        return mType;
    }

    public boolean IsDSTag()
    {
        return mIsDSTag;
    }

    public boolean IsProcessingInstruction()
    {
        // True for names such as "?xml". An empty name gives false instead of throwing.
        return mName.length() > 0 &&
               mName.charAt( 0 ) == '?';
    }

    public boolean IsMetaInstruction()
    {
        return mName.length() > 0 &&
               mName.charAt( 0 ) == '!';
    }

    public boolean IsSpecial()
    {
        return IsProcessingInstruction() ||
               IsMetaInstruction();
    }

    public void Write( Writer out )
    {
        char endChar = GetEndChar();
        // A DS tag is written as "[!DSTAG name attrs]", and an ordinary tag as "<name attrs>".
        String startString = mIsDSTag ? "[!DSTAG " : "<";

        // Folds any parsed attribute edits back into the raw string, so the written text reflects
        // SetAttribute and DeleteAttribute calls.
        String allAttrs = GetAllAttributes();

        try {
            switch ( mType ) {
                // An undefined node, for example one cut off by end of input inside its start tag,
                // writes nothing, not even its children.
                case htmlNone: {
                    break;
                }

                case htmlClosed: {
                    // write a start tag, followed by contents, followed by an end tag
                    out.write( startString );
                    out.write( GetName() );
                    out.write( allAttrs );
                    out.write( endChar );

                    super.Write( out );

                    out.write( startString );
                    out.write( '/' );
                    out.write( mName );
                    out.write( endChar );
                    break;
                }

                // Open start tag with no end tag: the children are written after it and no closing
                // tag is added.
                case htmlUnclosed: {
                    out.write( startString );
                    out.write( GetName() );
                    out.write( allAttrs );
                    out.write( endChar );

                    super.Write( out );
                    break;
                }

                case htmlEmptyStart: {
                    out.write( startString );
                    out.write( GetName() );
                    out.write( allAttrs );
                    out.write( endChar );
                    break;
                }

                // A stray end tag keeps no attributes; only the name is written.
                case htmlEmptyEnd: {
                    out.write( startString );
                    out.write( '/' );
                    out.write( GetName() );
                    out.write( endChar );
                    break;
                }

                case htmlXMLEmpty: {
                    out.write( startString );
                    out.write( GetName() );
                    out.write( allAttrs );

                    if ( !IsSpecial() ) {
                        // add a space to separate "/>" from the name or an attribute
                        int length = allAttrs.length();
                        // For name "br" with no attributes the output is "<br />". When the
                        // attributes already end in whitespace, no extra space is added.
                        if ( length == 0 || !Character.isWhitespace( allAttrs.charAt( length - 1 ) ) ) {
                            out.write( ' ' );
                        }
                    }

                    out.write( '/' );
                    out.write( endChar );
                }
            }
        }
        catch ( IOException e ) {
        }
    }

    public void XMLNormalize()
    {
        // normalize attributes
        XMLNormalizeAttrs();

        // change an empty tag to an XML empty tag
        switch ( mType ) {
            case htmlEmptyStart: {
                // Processing and meta instructions keep their own closing form and stay
                // htmlEmptyStart.
                if ( !IsSpecial() ) {
                    mType = htmlXMLEmpty;
                }
                break;
            }

            default: {
                break;
            }
        }

        // Children are normalized after this element's own attributes and type.
        super.XMLNormalize();
    }


    public CHTMLNode DoForAll( CVisitor v, String elementName )
    {
        // The next sibling is taken before the visitor runs, so the visitor may remove or replace
        // this node and the walk still goes on. A false result from the visitor skips this
        // element's children.
        CHTMLNode nextPtr = GetNext();

        // A null name matches every element. Names are compared ignoring case.
        if ( elementName == null ||
                elementName.equalsIgnoreCase( mName ) ) {
            if ( v.DoElementNode( this, nextPtr ) ) {
                super.DoForAll( v, elementName );
            }
        }
        else {
            super.DoForAll( v, elementName );
        }

        return nextPtr;
    }


    /*
        -------------------------------------------------------------------------------------
        Accessor interface
        -------------------------------------------------------------------------------------
    */
    public String GetName()
    {
        return mName;
    }

    public boolean GetNamespace( String[] namespaceRef )
    {
        boolean gotNamespace = false;
        // Splits at the first colon: "m:math" gives namespace "m". With no colon the holder is
        // left untouched.
        int index = mName.indexOf( ':' );

        if ( index >= 0 ) {
            // there is a namespace
            gotNamespace = true;
            namespaceRef[0] = mName.substring( 0, index );
        }

        return gotNamespace;
    }

    public boolean GetNameWithoutNamespace( String[] nameRef )
    {
        boolean gotNamespace = false;
        int index = mName.indexOf( ':' );

        if ( index >= 0 ) {
            // there is a namespace
            gotNamespace = true;
            // "m:math" gives "math"; a name without a colon is returned whole.
            nameRef[0] = mName.substring( index + 1 );
        }
        else {
            // no namespace
            nameRef[0] = mName;
        }

        return gotNamespace;
    }

    public boolean MatchName( String name, boolean useNamespace )
    {
        // With useNamespace the prefix is ignored, so "math" matches "m:math". Both branches
        // ignore case.
        if ( useNamespace ) {
            String[] nameNoNSHolder = { "" };
            GetNameWithoutNamespace( nameNoNSHolder );
            return name.equalsIgnoreCase( nameNoNSHolder[0] );
        }
        else {
            return name.equalsIgnoreCase( GetName() );
        }
    }

    public String GetAllAttributes()
    {
        // After this the parsed list is empty, and the next attribute lookup parses the string
        // again.
        UnparseAttrs();
        return mAllAttrs;
    }

    public void SetAllAttributes( String allAttrs )
    {
        // The new string replaces everything, and any attribute edits that were not yet unparsed
        // are discarded.
        mAttrsParsed = false;
        mAttrList.clear();
        mAllAttrs = allAttrs;
    }

    public boolean GetAttribute( String attrName, String[] attrValueRef )
    {
        int index = FindAttr( attrName );

        if ( index >= 0 ) {
            // found the attribute
            attrValueRef[0] = mAttrList.get( index ).GetValue();
            return true;
        }
        else {
            attrValueRef[0] = "";
            return false;
        }
    }

    /**
     * i must not be negative; only the upper bound is checked.
     */
    public boolean GetIthAttribute( int i, String[] attrNameRef, String[] attrValueRef )
    {
        ParseAttrs();

        if ( i < mAttrList.size() ) {
            CAttr curAttr = mAttrList.get( i );
            attrNameRef[0] = curAttr.GetName();
            attrValueRef[0] = curAttr.GetValue();
            return true;
        }
        else {
            // the attribute doesn't exist
            return false;
        }
    }

    public void SetAttribute( String attrName, String attrValue )
    {
        // New attributes always go at the end. A value passed with quotes keeps that quote
        // character on output; an unquoted value is written bare.
        int index = FindAttr( attrName );

        if ( index < 0 ) {
            // the attribute doesn't exist, do our best to add it in an aesthetic way
            int lastIndex = mAttrList.size();
            mAttrList.add( new CAttr( attrName, attrValue, null ) );

            // With no parsed attributes a space is added to the raw string, so "<td>" becomes "<td
            // align=left>" and not "<tdalign=left>".
            if ( lastIndex == 0 ) {
                // add it at the end
                mAllAttrs = mAllAttrs + ' ';
            }
            else {
                mAttrList.get( lastIndex - 1 ).AppendSpace();
            }
        }
        else {
            // the attribute exists modify the value in place
            mAttrList.get( index ).SetValue( attrValue );
        }
    }

    public boolean DeleteAttribute( String attrName )
    {
        // The whitespace that followed the attribute is stored with it and goes away too.
        int index = FindAttr( attrName );
        if ( index >= 0 ) {
            // the attribute was found
            mAttrList.remove( index );
            return true;
        }
        else {
            // the attribute wasn't found
            return false;
        }
    }

    /**
     * The name match ignores case, while the value must match exactly. MatchAttributeI also
     * ignores case in the value.
     */
    public boolean MatchAttribute( String attrName, String valueString )
    {
        String[] attrValueRef = { "" };
        if ( !GetAttribute( attrName, attrValueRef ) ) {
            // the attribute doesn't exist
            return false;
        }

        return attrValueRef[0].equals( valueString );
    }

    public boolean MatchAttributeI( String attrName, String valueString )
    {
        String[] attrValueRef = { "" };
        if ( !GetAttribute( attrName, attrValueRef ) ) {
            // the attribute doesn't exist
            return false;
        }

        return attrValueRef[0].equalsIgnoreCase( valueString );
    }

    /*
        -------------------------------------------------------------------------------------
        Overrides
        -------------------------------------------------------------------------------------
    */
    protected boolean IsMatchingEndTag( String[] endTaglessRef )
    {
        // a matching end tag turns this element into a normal element with contents
        if ( mName.equals( endTaglessRef[0] ) ) {
            // Unlike the open tag match, this name comparison is case-sensitive. Clearing the
            // holder marks the end tag as used.
            mType = htmlClosed;
            endTaglessRef[0] = "";

            return true;
        }
        else {
            return false;
        }
    }

    protected boolean IsClosingEndTag( int parseMode, String[] endTaglessHolder ) throws E_HTMLUnexpectedEndTag
    {
        // Only parse mode parseBAD_HTML tolerates end tags that do not close this element. Any
        // other mode reports them as unexpected.
        if ( parseMode == parseBAD_HTML ) {
            if ( FindMatchingOpenTag( endTaglessHolder[0] ) != null ) {
                // we found a matching tag, it is ok to close several tags in a parser at once
                return true;
            }
            else if ( IsBadHTMLEmptyTag( parseMode, endTaglessHolder[0] ) ) {
                // we found a tag that ms is likely to drop
                // make a close tag so that it gets dropped
                Append( new CHTMLElementNode( htmlEmptyEnd, endTaglessHolder[0], false ) );

                endTaglessHolder[0] = "";

                return false;
            }
        }

        // if other cases there is an error
        ThrowUnexpectedEndTag( endTaglessHolder );
        return false;
    }

    /**
     * Only an htmlUnclosed element, whose end tag has not yet been seen, can be an open tag.
     */
    protected boolean IsMatchingOpenTag( String otherName )
    {
        // this is a match for an open tag if this is a start tag and the names match
        return GetType() == htmlUnclosed &&
               otherName.equalsIgnoreCase( GetName() );
    }

    /*
        -------------------------------------------------------------------------------------
        Static routines
        -------------------------------------------------------------------------------------
    */

    // check for tags that are always empty in HTML
    protected static boolean IsGoodHTMLEmptyTag( int parseMode, String name )
    {
        // "!" and "!--" are included so comments and declarations never wait for content. The list
        // is used only when parseMode is not parseXML.
        String[] goodHTMLEmptyTags = {
                                         "!",
                                         "!--",
                                         "AREA",
                                         "BASE",
                                         "BASEFONT",
                                         "BR",
                                         "COL",
                                         "FRAME",
                                         "HR",
                                         "IMG",
                                         "INPUT",
                                         "ISINDEX",
                                         "LINK",
                                         "META",
                                         "PARAM",
                                     };

        if ( parseMode != parseXML ) {
            for ( int i = 0; i < goodHTMLEmptyTags.length; i++ ) {
                if ( name.equalsIgnoreCase( goodHTMLEmptyTags[i] ) ) {
                    return true;
                }
            }
        }

        return false;
    }

    // check for some tags that MS might drop
    protected static boolean IsBadHTMLEmptyTag( int parseMode, String name )
    {
        // In parseBAD_HTML these tags are treated as empty, so their text becomes sibling content
        // and their end tags are handled in IsClosingEndTag.
        String[] badHTMLEmptyTags = {
                                        "A",
                                        "B",					// bold
                                        "I",					// italic
                                        "P",					// paragraph
                                        "U",					// underline
                                        "FONT",
                                        "STRIKE",
                                        "SUB",
                                        "SUP",
                                    };

        if ( parseMode == parseBAD_HTML ) {
            for ( int i = 0; i < badHTMLEmptyTags.length; i++ ) {
                if ( name.equalsIgnoreCase( badHTMLEmptyTags[i] ) ) {
                    return true;
                }
            }
        }

        return false;
    }

    /*
        -------------------------------------------------------------------------------------
        Private material
        -------------------------------------------------------------------------------------
    */

    protected void ReadStartTag( int parseMode, Reader contentReader ) throws IOException, E_BadSyntax
    {
        // read the attributes and return and end char if we find one
        char endChar = GetEndChar();

        // read the name
        String[] nameHolder = new String[1];
        // The name is read first; everything after it up to the end char is kept raw in mAllAttrs
        // and parsed only when needed.
        nameHolder[0] = mName;
        ReadName( contentReader, endChar, nameHolder );
        mName = nameHolder[0];

        // read the rest of the tag into mAllAttrs
        // parse it when we need to
        while ( true ) {
            // The reader must support mark(); Reader.mark throws IOException otherwise, which is
            // why file input goes through a BufferedReader.
            contentReader.mark( 1 );

            int curCode = contentReader.read();
            char curChar = ( char ) curCode;
            switch ( curCode ) {
                case '\'':
                case '"': {
                    // there is a quoted string make sure we don't count it as a close tag
                    mAllAttrs += curChar;
                    int nextCode = 0;
                    char nextChar = '\0';
                    do {
                        contentReader.mark( 1 );
                        nextCode = contentReader.read();
                        nextChar = ( char ) nextCode;
                        mAllAttrs += nextChar;
                    }
                    while ( nextChar != curChar &&
                            nextCode != EOF );
                    break;
                }

                case '/': {
                    // this might be a termination of one tag
                    contentReader.mark( 1 );
                    char nextChar = ( char ) contentReader.read();

                    if ( nextChar == endChar ) {
                        // if we have "/>" then we have a terminated tag
                        mType = htmlXMLEmpty;
                        return;
                    }
                    else {
                        mAllAttrs += curChar;
                        mAllAttrs += nextChar;
                    }
                    break;
                }

                // End of input inside a start tag leaves mType at htmlNone, so the node writes
                // nothing.
                case EOF: {
                    // since this isn't balanced let's bail
                    return;
                }

                default: {
                    if ( curChar == endChar ) {
                        // we are done. take a note of the end.  if we are an opt command, it will
                        // be "]"
                        if ( IsSpecial() ) {
                            mType = htmlEmptyStart;
                        }
                        else {
                            mType = htmlUnclosed;
                        }

                        // the tag has ended
                        return;
                    }
                    else {
                        // general case
                        mAllAttrs += curChar;
                    }
                }
            }
        }
    }

    protected char GetEndChar()
    {
        // DS tags use "]" where ordinary tags use ">".
        return mIsDSTag ? ']' : '>';
    }

    protected CHTMLNode CopyNode()
    {
        // Copies type, name and DS flag only; attributes and children are not copied.
        return new CHTMLElementNode( mType, mName, mIsDSTag );
    }

    private void ParseAttrs()
    {
        // Parsing is lazy and cached; SetAllAttributes and UnparseAttrs reset the flag.
        if ( mAttrsParsed ) {
            return;
        }

        // Names starting with "!" are never parsed, so their raw text is written back unchanged.
        if ( mName.charAt( 0 ) == '!' ) {
            // this is a metacommand, don't parse it
            mAttrsParsed = true;
            return;
        }

        mAttrList.clear();

        // Having got the string for all possible attributes (mAllAttrs attr)
        // We now parse it into sub-attributes (mAttrList)
        String attrStr = SkipWhite( mAllAttrs );
        // The text after leading whitespace must start with a letter. Otherwise the list stays
        // empty and mAllAttrs keeps the whole raw text, which Write outputs as is.
        if ( attrStr == null || attrStr.length() == 0 || !Character.isLetter( attrStr.charAt( 0 ) ) ) {
            // this is a badly formed tag, don't try parsing it, otherwise we end up with the
            // post text of each accidentally containing the rest of the attributes
            mAttrsParsed = true;
            return;
        }

        String curAttr;
        String curAttrVal;
        String curPostText;

        char delim;
        int len;
        char curChar;
        boolean expectText;
        CAttr newAttr;
        boolean done;

        int i = 0;
        while ( true ) {
            curAttr = "";
            curAttrVal = "";
            curPostText = "";

            // Get the attribute name.
            delim = '\0';
            curChar = attrStr.charAt( i );
            done = false;
            // The name ends at '=', at whitespace or at the end of the text; no '=' means an
            // attribute with no value.
            while ( !done ) {
                if ( i < attrStr.length() ) {
                    curChar = attrStr.charAt( i );
                }
                else {
                    done = true;
                }

                if ( done || curChar == '=' || Character.isWhitespace( curChar ) ) {
                    done = true;
                }
                else {
                    curAttr += curChar;
                    ++i;
                }
            }

            // Get the attribute value
            expectText = false;
            if ( curChar == '=' ) {
                expectText = true;
                ++i;
                curChar = i < attrStr.length() ? attrStr.charAt( i ) : '\0';

                if ( curChar != '\'' && curChar != '"' ) {
                    // still parsing out string
                    while ( curChar != '\0' &&
                            !Character.isWhitespace( curChar ) ) {
                        if ( i <= attrStr.length() - 1 && !Character.isWhitespace( attrStr.charAt( i ) ) ) { // add before increment!!!
                            curChar = attrStr.charAt( i );
                            curAttrVal += curChar;
                        }
                        else {
                            --i;
                            curChar = '\0';
                        }

                        ++i;
                    }
                }
                else {
                    // The quotes are kept in the collected value; CAttr.SetValue strips them and
                    // records the delimiter. title="x y" gives value "x y" with delimiter '"'.
                    delim = curChar;
                    ++i;
                    curChar = attrStr.charAt( i );
                    curAttrVal += delim;

                    done = false;
                    while ( !done ) {
                        if ( i < attrStr.length() ) {
                            curChar = attrStr.charAt( i );
                        }
                        else {
                            done = true;
                        }


                        if ( curChar == delim ) {
                            done = true;
                        }
                        else {
                            curAttrVal += curChar;
                            ++i;
                        }
                    }

                    curAttrVal += delim;
                    ++i;
                    if ( i < attrStr.length() ) {
                        curChar = attrStr.charAt( i );
                    }
                }
            }

            // Skip any white space to find next attribute-value pair.
            attrStr = attrStr.substring( i );
            curPostText = attrStr;
            len = curPostText.length();
            i = SkipWhiteIndex( curPostText );
            curPostText = curPostText.substring( 0, i );
            ++i;

            if ( expectText ) {
                newAttr = new CAttr( curAttr, curAttrVal, curPostText );
            }
            else {
                newAttr = new CAttr( curAttr, null, curPostText );
            }
            mAttrList.add( newAttr );

            // Done with the whole thing?
            if ( i >= len + 1 ) {
                break;
            }

            attrStr = attrStr.substring( i - 1 );
            i = 0;
        }

        // keep only the leading whitespace, the attributes are appended again when unparsed
        mAllAttrs = mAllAttrs.substring( 0, SkipWhiteIndex( mAllAttrs ) );
        mAttrsParsed = true;
    }

    private String SkipWhite( String s )
    {
        boolean done = false;
        // Returns "" for an empty or all-whitespace string, never null.
        for ( int i = 0; !done && i < s.length(); ++i ) {
            char c = s.charAt( i );

            if ( !Character.isWhitespace( c ) ) {
                // we found a non-white space charater
                return s.substring( i );
            }
        }

        // no non-whitespace characters were found
        return "";
    }

    // basically the same as SkipWhite, except it returns the position of the first non-whitespace
    // character, or the length of the string if there is none
    private int SkipWhiteIndex( String s )
    {
        boolean done = false;
        for ( int i = 0; !done && i < s.length(); ++i ) {
            char c = s.charAt( i );

            if ( !Character.isWhitespace( c ) ) {
                // "  x" gives 2 and "   " gives 3.
                return i;
            }
        }

        if ( s.length() == 0 ) {
            // avoid crashes
            return 0;
        }

        // the whole string is whitespace
        return s.length();
    }

    private void UnparseAttrs()
    {
        // Each attribute is appended after the leading whitespace kept in mAllAttrs. With an empty
        // list nothing changes, so repeated calls do not duplicate attributes.
        for ( int i = 0; i < mAttrList.size(); i++ ) {
            mAllAttrs = ( mAttrList.get( i ) ).Append( mAllAttrs );
        }

        mAttrList.clear();
        mAttrsParsed = false;
    }

    private int FindAttr( String attrName )
    {
        // Parses on demand. Names are compared ignoring case, and with duplicates the first one
        // wins.
        ParseAttrs();

        // return the index of the attribute found (0 based), or -1 if not found
        for ( int i = 0; i < mAttrList.size(); i++ ) {
            if ( attrName.equalsIgnoreCase( ( mAttrList.get( i ) ).GetName() ) ) {
                return i;
            }
        }

        return -1;
    }

    private void XMLNormalizeAttrs()
    {
        // Special tags are skipped because their text is not name=value pairs.
        if ( !IsSpecial() ) {
            ParseAttrs();

            for ( int i = 0; i < mAttrList.size(); i++ ) {
                ( mAttrList.get( i ) ).XMLNormalize();
            }

            // Rebuilds the raw string from the normalized list, so <td nowrap> becomes <td
            // nowrap="nowrap">.
            UnparseAttrs();
        }
    }

    /*
        -------------------------------------------------------------------------------------
        Attr class
        -------------------------------------------------------------------------------------
    */
    private class CAttr
    {
        public CAttr()
        {
            // name is ""
            mHasValue = false;
            mDelim = '\0';
        }

        /**
         * A null postText keeps the default "".
         */
        public CAttr( String name, String value, String postText )
        {
            mName = name;
            mHasValue = false;
            mDelim = '\0';

            SetValue( value );
            if ( postText != null ) {
                mPostText = postText;
            }
        }

        public CAttr( CAttr attrIn )
        {
            mName = attrIn.mName;
            mValue = attrIn.mValue;
            mHasValue = attrIn.mHasValue;
            mDelim = attrIn.mDelim;
            mPostText = attrIn.mPostText;
        }

        public String GetName()
        {
            return mName;
        }

        public String GetValue()
        {
            return mValue;
        }

        public void SetValue( String valueIn )
        {
            if ( valueIn != null ) {
                mHasValue = true;

                // A quoted value loses its first and last characters, and the first character
                // becomes the delimiter. An unquoted value leaves any earlier delimiter in place,
                // so title='a' set to b is written title='b'.
                if ( !valueIn.isEmpty() && ( valueIn.charAt( 0 ) == '\''  ||
                        valueIn.charAt( 0 ) == '"' ) ) {
                    mDelim = valueIn.charAt( 0 );
                    mValue = valueIn.substring( 1, valueIn.length() - 1 );
                }
                else {
                    mValue = valueIn;
                }
            }
            else {
                mHasValue = false;
                mValue = "";
            }
        }

        public String Append( String s )
        {
            // Name "id", value "x", delimiter '"' and post text " " give id="x" followed by a
            // space.
            s += mName;
            if ( mHasValue ) {
                s += '=';
                if ( mDelim != '\0' ) {
                    s += mDelim;
                }

                s += mValue;
                if ( mDelim != '\0' ) {
                    s += mDelim;
                }
            }

            s += mPostText;

            return s;
        }

        public void XMLNormalize()
        {
            if ( !mHasValue ) {
                // XML needs a value, so a bare attribute gets its own name as value.
                SetValue( mName );
            }

            if ( mDelim == '\0' ) {
                // Single quotes are chosen when the value contains a double quote, so say "hi" is
                // written as 'say "hi"'.
                if ( mValue.indexOf( '"' ) >= 0 ) {
                    mDelim = '\'';
                }
                else {
                    mDelim = '"';
                }
            }
        }

        // used when we add a new attribute to fix up whitespace after the last
        public void AppendSpace()
        {
            // A space is added only when the post text does not already start with whitespace.
            if ( mPostText.length() == 0 ||
                    !Character.isWhitespace( mPostText.charAt( 0 ) ) ) {
                mPostText += ' ';
            }
        }

        private String mName = "";
        private String mValue = "";
        private boolean mHasValue;
        private char mDelim;
        private String mPostText = "";
    }

    /*
        -------------------------------------------------------------------------------------
        Data
        -------------------------------------------------------------------------------------
    */
    private int mType;							// the type of the node: 0 undefined, 1 start tag with contents and end tag,
                                                // 2 start tag, 3 empty tag, 4 end tag, 5 XML empty tag "/>"
    private String mName;						// the name of the element
    private boolean mIsDSTag;					// true if we are a ds tag, that is of the form "[!DSTAG ...]"
    /**
     * While attributes are parsed, this holds only the leading whitespace; UnparseAttrs restores
     * the full text.
     */
    private String mAllAttrs = "";				// the attributes of the DOM node, this string is authorative
    private boolean mAttrsParsed;				// true if the attributes have been parsed into the mAttrList
    private Vector<CAttr> mAttrList = new Vector<CAttr>();	// list of attributes, this is parsed from the mAllAttrs string
    // the attributes are only valid if mAttrsParsed is true
}

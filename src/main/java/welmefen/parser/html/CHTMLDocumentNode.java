/*
 * Builds and saves a whole HTML or XML document tree, with this node as its root. A String, File
 * or Reader is turned into a Reader and handed to the inherited ReadContent, which appends the
 * parsed child nodes. Any parse or I/O error becomes an RStatus instead of an exception. Writing
 * only streams the children, since the document has no tag of its own.
 */
package welmefen.parser.html;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 * class CHTMLDocumentNode
 * 	This class defines an HTML document.  It contains several global functions
 * 	which operate on the entire HTML document.
 */
public class CHTMLDocumentNode extends CHTMLNode implements ParserConstants
{
    /*
        -------------------------------------------------------------------------------------
        Construction/destruction interface
        -------------------------------------------------------------------------------------
    */
    public CHTMLDocumentNode()
    {
    }

    /**
     * Each constructor discards the RStatus from Read, so use the no-argument constructor and call
     * Read when the result matters.
     */
    public CHTMLDocumentNode( int parseMode, String content )
    {
        Read( parseMode, content );
    }

    public CHTMLDocumentNode( int parseMode, Reader content )
    {
        Read( parseMode, content );
    }

    public CHTMLDocumentNode( int parseMode, File file )
    {
        Read( parseMode, file );
    }

    /*
        -------------------------------------------------------------------------------------
        Public functions for I/O
        -------------------------------------------------------------------------------------
    */
    public RStatus Read( int parseMode, String content )
    {
        return Read( parseMode, new StringReader( content ) );
    }

    public RStatus Read( int parseMode, Reader contentReader )
    {
        // Starting at Failure means exceptions swallowed by the general catch, such as
        // IOException, also give Failure.
        RStatus rv = RStatus.Failure;

        try {
            // The one-element array serves as an out parameter that ReadContent can leave holding
            // an end tag name.
            String[] endTaglessHolder = { "" };

            ReadContent( parseMode, contentReader, endTaglessHolder );

            // A name still held here means an end tag at document level was never matched, so it
            // is reported as an unexpected end tag.
            if ( endTaglessHolder[0].length() > 0 ) {
                throw new E_HTMLUnexpectedEndTag( endTaglessHolder[0] );
            }

            rv = RStatus.Ok;
        }
        catch ( E_HTMLUnexpectedEndTag e ) {
            rv = RStatus.Failure;
        }
        catch ( Exception e ) {
            // fatal errors like IO exception are silently ignored
        }

        return rv;
    }

    public RStatus Read( int parseMode, File file )
    {
        // A file that cannot be opened, or whose content fails to parse, gives Failure.
        RStatus rv = RStatus.Ok;

        try {
            FileReader fr = new FileReader( file );
            BufferedReader br = new BufferedReader( fr );

            // Read(int, Reader) catches every Exception, so it always returns and the close below
            // is reached.
            rv = Read( parseMode, br );

            try {
                // An error while closing is ignored and does not change the status already
                // returned by Read.
                br.close();
            }
            catch ( IOException e ) { }
        }
        catch ( FileNotFoundException e ) {
            rv = RStatus.Failure;
        }

        return rv;
    }

    public void Write( Writer out ) throws IOException
    {
        // a document is nothing but the content
        super.Write( out );
    }

    public CHTMLNode DoForAll( CVisitor v, String elementName )
    {
        // we just do everything on the document
        return super.DoForAll( v, elementName );
    }



    /*
        -------------------------------------------------------------------------------------
        Public function interface
        -------------------------------------------------------------------------------------
    */
    // File I/O
    public RStatus Write( File file )
    {
        RStatus rv = RStatus.Ok;
        FileWriter fw = null;

        try {
            fw = new FileWriter( file );

            try {
                Write( fw );
            }
            finally {
                // The finally block closes the writer even when writing throws. An IOException
                // from either step gives Failure.
                fw.close();
            }
        }
        catch ( FileNotFoundException e ) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first,
            // and it gives the same Failure.
            rv = RStatus.Failure;
        }
        catch ( IOException e ) {
            rv = RStatus.Failure;
        }

        return rv;
    }


    /*
        -------------------------------------------------------------------------------------
        Private material
        -------------------------------------------------------------------------------------
    */
    protected CHTMLNode CopyNode()
    {
        // Returns a new empty document node, with no children.
        return new CHTMLDocumentNode();
    }

}

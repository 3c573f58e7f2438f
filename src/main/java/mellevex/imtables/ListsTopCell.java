/*
 * Renders the top cell of a user-lists page, showing whose list is open and its name. In read-only
 * mode this is plain bold text. Otherwise it is a header followed by a drop-down for switching to
 * another saved list. printContent works out the displayed name and owner from the request's
 * ListDescriptor state and looks up the session user's access group in the database. It then fills
 * the drop-down from XML files in a user directory and a group directory. Picking an option calls
 * the page's jumpToList script with the primary page for the list type.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TopCell;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.Format;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class ListsTopCell extends TopCell
{
	/**
	 * Both labels also serve as marker values of typedName; printContent compares them with equals
	 * to decide which option is preselected.
	 */
	public static final String DEFAULT   		= LocalizedMessage.getSimpleMessage( "LISTSTOPCELL_DEFAULT" );
	public static final String UNNAMED   		= " --- " + LocalizedMessage.getSimpleMessage( "LISTSTOPCELL_UNNAMED" ) + " --- ";


    /**
     * Sets the width and alignment defaults, then lets the parent add its own.
     */
    @Override
    protected void setDefaultProps()
    {    	
        setDefaultProp("width", "30%");  
        setDefaultProp("align", "left");  
        
        super.setDefaultProps();
    }
	boolean m_isAdmin;
	String m_user;
	TableDescriptor m_descriptor;
	boolean 		m_readOnly;
	/**
	 * The list type selects the primary page, the filter directories and the cList_ parameter
	 * name.
	 */
	int				m_listType;

	public ListsTopCell( int listType, TableDescriptor descriptor, String user, boolean isAdmin )
	{
		this( listType, descriptor, user, isAdmin, false, null );
	}

	public ListsTopCell( int listType, TableDescriptor descriptor, String user, boolean isAdmin, boolean readOnly )
	{
		this( listType, descriptor, user, isAdmin, readOnly, null );
	}

	public ListsTopCell( int listType, TableDescriptor descriptor, String user, boolean isAdmin, boolean readOnly, Properties props )
	{
		super( descriptor.getTableProperties(), props );
		m_descriptor = descriptor;
		m_user = user;
		m_isAdmin = isAdmin;
		m_readOnly = readOnly;
		m_listType = listType;
	}

	public void printContent( IMSession s )
		throws IOException, IMException
	{
		JspWriter out = s.out;
		ListDescriptor ld = s.imRequest.getListDescriptor();
		String regID = s.regID;
		String typedName = "";

		// Custom and new compound lists show UNNAMED under the session's regID. Folders show their
		// name in angle brackets under the list owner; this name is already HTML-encoded, so the
		// read-only branch does not encode it again. Unsaved lists show DEFAULT, and saved lists
		// show their name under the owner.
		if ( ld.isStateCustom() || ld.isStateNewCompound() ) {
			typedName = UNNAMED;
		} else if ( ld.isStateFolder() ) {
			typedName = Helper.htmlEncode( "<" + ld.getListName() + ">" );
			regID = ld.getListOwner();
		} else if ( !ld.isStateSaved() ) {
			typedName = DEFAULT;
		} else {
			typedName = ld.getListName();
			regID = ld.getListOwner();
		}

		if ( m_readOnly ) {
			out.println( "<NOBR><FONT size=4>" );
			out.println( "<B>&nbsp; " + Helper.htmlEncode( regID ) + ": " );
			out.print    ( (ld.isStateFolder() ? typedName : Helper.htmlEncode( typedName )) + "</b></font></NOBR></td>" );
		} else {

			String page = GenericUserList.getPrimaryPage( m_listType );
			String group = "";

			try
			{
				// group stays empty when no row matches or the query throws; the error is only
				// logged.
				Connection con = IMEnv.getDB();
				PreparedStatement stmt = con.prepareStatement( "SELECT AGROUP FROM " + IMEnvBase.getEnv( "ACCESSTBL" ) + " WHERE ID=?" );
				stmt.setString( 1, m_user );
				ResultSet rs = stmt.executeQuery();
				if ( rs.next() )
					group = rs.getString( "AGROUP" );
				stmt.close();
			}
			catch ( Throwable ignore )
			{
				Helper.DEBUG( "ListsTopCell.printContent", Helper.throwable2String( ignore ) );
			}

			out.println( "<table cellspacing=0 cellpadding=0 height=100%><tr><td>" );
			out.println( "<NOBR><FONT size=4>" );
			String regIDName = regID;
			// A leading # marks a group owner; for example, "#staff" is shown as "staff group".
			if ( regIDName.startsWith( "#" ) )
				regIDName = regID.substring( 1 ) + " group";
			String contextParam = "";

			// When the owner is the session user or that user's group, the owner is printed as
			// plain text. Otherwise it becomes a link back to index.jsp that carries the current
			// context.
			if ( regID.equals( "#" + group ) || regID.equals( m_user ) ) {
				out.println( "<B>&nbsp; " + Helper.htmlEncode( regIDName ) + " :</b></font>" );
			} else {
				if ( s.imRequest.m_context != null && s.imRequest.m_context.length() > 0 )
					contextParam = "?cDisposableContext=" + Helper.URLEncode( s.imRequest.m_context );
                String message = "Back to " + Helper.htmlEncode( s.regID ) + "'s lists";
				out.println( "<B>&nbsp; " + "<a href=\"index.jsp" + contextParam + "\" alt=\"" + message + "\" title=\"" + message + "\">" + 
						Helper.htmlEncode( regIDName ) + "</a> :</b></font>" );
			}
			String prefix = "";
			String encPrefix = "";
			// Admins viewing another user's lists use that user as the prefix; everyone else uses
			// their own id. The prefix names the directory, and its URL-encoded form starts each
			// option value; for example, regID "ann" gives the encoded form of "ann/".
			if ( m_isAdmin && !regID.startsWith( "#" ) ) {
				prefix = regID + "/";
				encPrefix = Helper.URLEncode( regID + "/" );
			} else {
				prefix = m_user + "/";
				encPrefix = Helper.URLEncode( m_user + "/" );
			}

			// The context goes into a JavaScript string literal, so it is escaped by jsEscape
			// rather than HTML-encoded.
			String onchange = "\"\"";
			if ( s.imRequest != null && s.imRequest.m_context != null && s.imRequest.m_context.length() > 0 )
				onchange = "\"cDisposableContext=" + jsEscape( s.imRequest.m_context ) + "\"";

			String listParam = "\"cList_" + m_listType + "=\"";

			out.print( "<SELECT NAME=\"selOtherLists\" " );
			out.println( "onChange='jumpToList(\"" + page + "\", this, " + listParam + ", " + onchange + ");'>" );

			// For admins, every .xml file is listed except names starting with an underscore; for
			// other users, names starting with # are skipped.
			FilenameFilter ff = null;
			if ( m_isAdmin )
				ff = new FilenameFilter()
				{
					public boolean accept( File dir, String filename )
					{
						return !filename.startsWith( "_" ) && filename.toLowerCase().endsWith( ".xml" );
					}
				};
			else
				ff = new FilenameFilter()
				{
					public boolean accept( File dir, String filename )
					{
						return !filename.startsWith( "#" ) && filename.toLowerCase().endsWith( ".xml" );
					}
				};

			// No file matches an unnamed list or a folder, so an extra preselected option is added
			// for it.
			if ( UNNAMED.equals( typedName ) || ld.isStateFolder( ) )
				out.println( "<OPTION value=\"" + typedName + "\" selected> " + typedName + " " );
			String sel = "";
			if ( DEFAULT.equals( typedName ) )
				sel = " selected";
			out.println( "<OPTION value=\"\"" + sel + ">" + DEFAULT );

			// The user section is left out only when the owner is a group other than the session
			// user's group.
			if ( !regID.startsWith( "#" ) || regID.equals( "#" + group ) ) {
				out.println( "<optgroup label=\"" + LocalizedMessage.getCompoundMessage( "LISTSTOPCELL_USERS_LIST", new Format[]{ null }, new Object[]{ Helper.htmlEncode( prefix.substring( 0, prefix.length() - 1 ) ) }, false ) + ":\">" );

				try
				{
					File dir = new File( IMType.getFilterDirectoryName( m_listType, prefix.substring( 0, prefix.length() - 1 ) ) );
					ArrayList<String> arr = new ArrayList<String>();
					// Each file name loses its four-character ".xml" suffix; for example,
					// "Daily.xml" becomes "Daily". If dir.list returns null, reading its length
					// throws, and the empty catch ends the section with no entries.
					String[ ] tmpLists = dir.list( ff );
					for ( int i = 0; i < tmpLists.length; i++ )
						arr.add( tmpLists[ i ].substring( 0, tmpLists[ i ].length() - 4 ) );
					String[] lists = Helper.sortCaseInSensitive( arr.toArray( new String[ 0 ] ) );

					for ( int i = 0; i < lists.length; i++ ) {
						String encodedStrings = Helper.URLEncodeUTF8( lists[ i ]);
						String listItem = "".equals( lists[ i ] ) ? "&nbsp;" : Helper.htmlEncode( lists[ i ] );
						// Preselection in this section applies only when the owner is a user, not
						// a group.
						if ( lists[ i ].equals( typedName ) && !regID.startsWith( "#" ) )
							out.println( "<OPTION value=\"" + encPrefix + encodedStrings + "\" selected>" + listItem );
						else
							out.println( "<OPTION value=\"" + encPrefix + encodedStrings + "\">" + listItem );
					}
				}
				catch ( Throwable e )
				{}

				out.println( "</optgroup label=\"\">" );
			}
			// The group section appears when viewing the session user's own lists or any group's
			// lists.
			if ( m_user.equals( regID ) || m_user != regID && regID.startsWith( "#" ) ) {
				File dir;
				// The user's own lists and the user's own group both use the session user's group
				// directory; another group uses the directory for regID.
				if ( m_user.equals( regID ) || regID.substring( 1 ).equals( group ) ) {
					//to je konktekst vlasnika ili grupe u jednom te istom slucaju
					out.println( "<optgroup label=\"" + LocalizedMessage.getSimpleMessage( "LISTSTOPCELL_GROUPS_LISTS" ) + ":\">" );
					dir = new File( IMType.getFilterDirectoryName( m_listType, "#" + group ) );
				} else {
					out.println( "<optgroup label=\"" + Helper.htmlEncode( regID.substring( 1 ) ) + " " + LocalizedMessage.getSimpleMessage( "LISTSTOPCELL_GROUPS_LISTS" ).toLowerCase() + ":\">" );
					dir = new File( IMType.getFilterDirectoryName( m_listType, regID ) );
				}

				ArrayList<String> arr = new ArrayList<String>();
				// Unlike the user section, this is not wrapped in a try; an unreadable directory
				// lists no entries.
				String[ ] tmpLists = dir.list( ff );
				if ( tmpLists == null ) tmpLists = new String[ 0 ];
				for ( int i = 0; i < tmpLists.length; i++ )
					arr.add( tmpLists[ i ].substring( 0, tmpLists[ i ].length() - 4 ) );
				String[] lists = Helper.sortCaseInSensitive( arr.toArray( new String[ 0 ] ) );

				for ( int i = 0; i < lists.length; i++ ) {
					String encodedStrings = Helper.URLEncode( lists[ i ] );
					String listItem = "".equals( lists[ i ] ) ? "&nbsp" : Helper.htmlEncode( lists[ i ] );
					if ( lists[ i ].equals( typedName ) && regID.startsWith( "#" ) )
						out.println( "<OPTION value=\"%23" + Helper.htmlEncode( dir.getName().substring( 1 ) ) + "%2F" + encodedStrings + "\" selected>" + listItem );
					else
						out.println( "<OPTION value=\"%23" + Helper.htmlEncode( dir.getName().substring( 1 ) ) + "%2F" + encodedStrings + "\">" + listItem );
				}

				out.println( "</optgroup label=\"\">" );
			}

			out.println( "</select>&nbsp;" );
			// The button linking to the full lists page appears only for sessions that hold right
			// "I".
			if( s.hasRight( "I" ) ) {
				out.println( "</td><td>" );
				out.println( JSHelper.getJsButtonSLink( s, "/cases/lists.jsp?cListType=" + m_listType, "dotdotButton", 0, 0, LocalizedMessage.getSimpleMessage( "ALT_TEXT_SEE_LISTS" ) ) );
			}
			out.println( "</td></tr></table></nobr>" );

		}
	}

	private static String jsEscape( String value )
	{
		StringBuilder sb = new StringBuilder( value.length() );
		for ( char c : value.toCharArray() ) {
			if ( c < 128 && ( Character.isLetterOrDigit( c ) || "_-.=,".indexOf( c ) >= 0 ) )
				sb.append( c );
			else
				sb.append( String.format( "\\u%04x", (int) c ) );
		}
		return sb.toString();
	}
}

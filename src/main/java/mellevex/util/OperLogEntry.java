/*
 * Collects one operations-log record (a level, an action word and a sparse array of string fields
 * addressed through the FIELD enum) and writes it out in two forms. Callers build an entry with
 * the constructors and setField, then call log. log first emits a space-separated syslog line. For
 * levels other than OBJECT and SERIES, it then turns the entry into a Properties map holding a
 * readable sentence from handleSpecificMessages, the copied study fields and, for STUDY entries,
 * order data looked up by study UID, and hands that map to SchedulerInterface.logIntoTable. The
 * static helper makeLogFieldsFromStudyOrPACSOrder fills a similar map from a study data source
 * instead of from an entry.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.scheduler.SchedulerInterface;
import mellevex.types.IMType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * A container class for entries in the operations log.
 */
public class OperLogEntry
{
    public static final int TIME_LOGGING_EPSILON_SECONDS = 2;
    
    /**
     * Action word compared exactly and case-sensitively against the branch names in
     * handleSpecificMessages, so "userDELETE" has a branch of its own but "userdelete" falls
     * through to the default sentence.
     */
    String m_action;
    /**
     * Decides the path log takes: OBJECT and SERIES entries reach only syslog, STUDY entries also
     * get study columns and order data, and TIMESTAMP entries get the time-difference columns.
     */
    LEVEL m_level;
    /**
     * Indexed by FIELD ordinal and sized to one slot per constant before MAX (66 slots, indices 0
     * to 65); it only ever grows through setField, so every FIELD other than MAX stays a valid
     * index for notNull and getValue. A null slot means unset, and the string "-" also counts as
     * empty for notNull and setIfNotNull.
     */
    String[] m_fields = new String[FIELD.MAX.getIndex()];

    static final Set<String> m_actionsToDecode = new HashSet<String>();

    
    
    
    static
    {
    	m_actionsToDecode.add("quickview");
    	m_actionsToDecode.add("patientfolder");
    	m_actionsToDecode.add("unfinal");
    	m_actionsToDecode.add("edit");
    	m_actionsToDecode.add("fwd");
    	m_actionsToDecode.add("shortcut");
    	m_actionsToDecode.add("copy");
    	m_actionsToDecode.add("detach");
    	m_actionsToDecode.add("moveshortcut");
    	m_actionsToDecode.add("put_to_archive");
    	m_actionsToDecode.add("put_to_noarchive");
    	m_actionsToDecode.add("export");
    	m_actionsToDecode.add("merge");
    	m_actionsToDecode.add("delete");
    }

    /**
     * Initialize an entry with the defined level and action.
     */
    public  OperLogEntry(LEVEL level, String action)
    {
        // Neither argument is checked; a null level makes log fail when it reads the level name.
        m_level = level;
        m_action = action;
    }

    /**
     * Initialize an entry with the OTHER level and no action ("-").
     */
    public OperLogEntry()
    {
        // The "-" action matches no named branch in handleSpecificMessages, so its sentence is
        // just the MESSAGE field.
        this(LEVEL.OTHER, "-");
    }

    /** 
     * Set the level of this operation log entry 
     */
    public void setLevel(LEVEL level)
    {
        m_level = level;
    }
    
    /** 
     * Set the action for this operation log entry 
     */
    public void setAction(String action)
    {
        m_action = action;
    }
    
    /** 
     * Set the field value in this log entry to the given value.
     */
    public void setField(int index, String value)
    {
        // When the index is past the end, the array grows to index + 10 with the old slots copied;
        // e.g. with the initial 66 slots, setField(66, v) yields a 76-slot array with v at 66.
        // Slots past the FIELD range appear only as extra syslog columns, since the table path
        // reads FIELD indices alone. A negative index throws ArrayIndexOutOfBoundsException.
        if (index >= m_fields.length)
        {
            String[] tmp = new String[index + 10];
            for(int i = 0; i < m_fields.length; i++)
            {
                tmp[i] = m_fields[i];
            }
            m_fields = tmp;
        }
        
        m_fields[index] = value;
    }
    
    /** 
     * Set the field value in this log entry to the given value.
     */
    public void setField(FIELD field, String value)
    {
        // Passing MAX is accepted and grows the array, since its ordinal equals the initial
        // length.
        this.setField(field.getIndex(), value);
    }
    
    /**
     * Sets the given property to the field value, if the latter is neither null nor "-".
     */
    private void setIfNotNull(Properties shortProps, String prefixedType, int fieldID)
    {
        // The bounds check matters only for raw indexes; FIELD ordinals below MAX always fit. An
        // unset or "-" value leaves the key untouched rather than storing a placeholder, so a
        // value put earlier under the same key survives.
        if (fieldID < m_fields.length)
        {
        	String value = m_fields[fieldID];
            if (value != null && !"-".equals(value)) {
            	shortProps.setProperty(prefixedType, value);
            }
        }
    }
    
    /**
     * Same emptiness test as setIfNotNull but without a bounds check, relying on FIELD ordinals
     * below MAX being in range.
     */
    private boolean notNull(FIELD fieldID)
    {
    	final String value = m_fields[fieldID.getIndex()];
    	return (value != null) && !"-".equals(value);
    }
    
    /**
     * Returns the raw slot, which may be null or "-"; callers concatenating it must accept both,
     * as string concatenation prints null as "null".
     */
    private String getValue(FIELD fieldID)
    {
    	return m_fields[fieldID.getIndex()];
    }
    
    /**
     * Substitutes the default only for null; a stored "-" comes back as "-", which is why most
     * callers pass "-" as the default and then test for that one value.
     */
    private String getValue(FIELD fieldID, String defaultValue)
    {
    	if (m_fields[fieldID.getIndex()] == null)
    		return defaultValue;
    	else
    		return m_fields[fieldID.getIndex()];
    }
    
    /**
     * Fill shortProps turning syslog line to human readable message.
     */
    private void handleSpecificMessages(Properties shortProps)
    {
    	String prefix = "";
    	String actionStr;
    	boolean partial;

    	// modality, user and host normalise unset or "-" input in different ways: modality becomes
    	// "-", user becomes "Unknown user", and host becomes null so later branches can test it
    	// with a null check.
    	String modality = "-";
    	if (notNull(FIELD.MODALITY))
    		modality = getValue(FIELD.MODALITY);
    	
    	String user;
    	if (this.notNull(FIELD.USER))
    		user = this.getValue(FIELD.USER);
    	else
    		user = "Unknown user";
    	
    	// Unlike user, fname keeps a stored "-" and only turns null into "-"; the user branches
    	// call fname.toLowerCase() and rely on this default to avoid a null.
    	String fname  = this.getValue(FIELD.FNAME, "-");
    	String host = null;
    	if (this.notNull(FIELD.HOST))
    		host = this.getValue(FIELD.HOST);
    	
    	// An unset patient name becomes "-" before it goes through the display formatter for type
    	// "PN"; every sentence below uses that formatted text, never the raw name.
    	String pname = this.getValue(FIELD.PNAME);
    	if (pname == null)
    		pname = "-";
    	if ( !("ADMIN".equals(m_level)) && !("-".equals(pname)) ) {
    		this.setField(FIELD.PNAME, pname);
    	}
    	
    	/** 
    	 * If you use pname anywhere use fmt_pname. 
    	 */
    	String fmt_pname = IMType.getTypeFor("PN").displayText(pname);

       	// A "-" PARTIAL counts as absent; any other non-null value makes the delete, edit and fwd
       	// sentences say "partial".
       	String part = this.getValue(FIELD.PARTIAL);
    	if ( "-".equals(part) )
    		part = null;
    	
    	// Key under which many branches store a compact summary of the change, often a name=value
    	// list; a branch that never sets it leaves the key absent.
    	String clk = "0LCV";
    	// E.g. USER "u1" with PARTIAL "1" gives "u1 partial deleted " followed by the formatted
    	// name; delete does not append the modality.
    	if ("delete".equals(m_action)) {
    		partial = part != null;
    		String part_in = "";
    		if (partial)
    			part_in = " partial";
    		actionStr =
    			prefix + user +
    			part_in + " deleted " + fmt_pname ;
    	} else
    	if ("open".equals(m_action)) {
    		// With a usable HOST the sentence gains " redirected to " and the host.
    		String user_string =  ( prefix + user + " opened " + fmt_pname + " [" + modality + "]");
    		if (host != null)
    			user_string += (" redirected to " + host);
    		actionStr = user_string;
    	} else
    	if ("prefetch".equals(m_action)) {
    		// Same shape as open but without the host suffix.
    		actionStr = (prefix + user + " prefetched " + fmt_pname + " [" + modality + "]");
    	} else
    	if ("put_to_archive".equals(m_action)) {
    		// Uses no user name; every missing field prints as "-" through the getValue defaults.
    		actionStr =
    			prefix + 
    			"Archiving object. PID:" + getValue(FIELD.PID, "-") +", "	+
    			"AccNo:" + getValue(FIELD.ACCNO, "-") + ", " +
    			getValue(FIELD.STUDYDESCR, "-") + ", " +
    			"StyDateTime:" + getValue(FIELD.STUDYDATE, "-");
    	} else
    	if ("acquire".equals(m_action) ||
    			"retreive".equals(m_action) ||
    			"import".equals(m_action)
    			)
    	{
    		// Builds the verb from the action itself: "import" + "ed " gives "imported", "acquire"
    		// + "d " gives "acquired", and "retreive" + "d " gives "retreived".
    		actionStr = prefix + m_action +
    		(("import".equals(m_action))?"ed ":"d ") +  "study: " +	fmt_pname + " [" + modality + "]";
    	} else 
    	if ("mainst".equals(m_action)) {
    		// Prefers the text after the first "=" in CHANGES, e.g. "a=b=c" yields "b=c"; when
    		// CHANGES is null or has no "=", MESSAGE is used instead. Either value goes through
    		// the display formatter for type "st".
    		String chg = this.getValue(FIELD.CHANGES);
    		int eq_ndx = -1;
    		String str_val = null;
    		if ( null != chg ) {
    			eq_ndx = chg.indexOf("=");
    		}
    		if ( -1 != eq_ndx ) {
    			str_val = chg.substring(eq_ndx + 1);
    			str_val = IMType.getTypeFor("st").display(str_val);
    		}
    		if ( null == str_val ) {
    			str_val = this.getValue(FIELD.MESSAGE);
    			str_val = IMType.getTypeFor("st").display(str_val);
    		}
    		// The summary key records "mainst=" plus the formatted value; 0LST set here can be
    		// replaced later in log by a non-empty STATUS field for STUDY entries, because those
    		// copies run after this method.
    		shortProps.setProperty(clk, "mainst=" + str_val);
    		shortProps.setProperty("0LST", str_val);
    		
    		actionStr = 
    			prefix + user + 
    			" changed the status of " + fmt_pname +  " [" + modality + "]" +
    			" to " +  str_val;
    		
    	} else 
    	if ("status".equals(m_action)) {
    		// MESSAGE supplies the verb between the user and "the status of" and is inserted as
    		// is; STATUS is formatted as type "st" and also stored under the summary key as
    		// "status=" plus that text.
    		String msg = this.getValue(FIELD.MESSAGE);
    		String status = this.getValue(FIELD.STATUS);
    		status = IMType.getTypeFor("st").display(status);
    		actionStr =  
    			prefix + user + 
    			" " + msg + " the status of " + 
    			fmt_pname + " ["
    			+ modality + "]"
    			+ " to "
    			+ status;
    		shortProps.setProperty(clk, "status=" + status );
    	} else	
    	if ("unfinal".equals(m_action))
    	{    	    		
    		// MESSAGE appears in parentheses after "preliminary", with "-" when unset, and fname
    		// names what was set back.
    		actionStr =
    			prefix + user + " set the final report or addendum " +
    			"of " + fmt_pname +
    			" [" + modality + "]" +
    			" (" + fname + ")" + " to preliminary (" + 
    			this.getValue(FIELD.MESSAGE, "-") + ")";
    		// The summary key is filled from CHANGES only when it holds a real value.
    		this.setIfNotNull(shortProps, clk, FIELD.CHANGES.getIndex());
    	} else
    	if ("report".equals(m_action))
    	{    	    		
    		// MESSAGE passes through the "st" formatter here, while print below inserts MESSAGE
    		// raw.
    		final String message = this.getValue(FIELD.MESSAGE, "-");
    		String str_val = IMType.getTypeFor("st").display(message);
    		actionStr =  
    			prefix + user + " changed the report of " +
    			fmt_pname +
    			" [" + modality + "]"
    			+ " [" + str_val + "]"
    			;

    	} else 
    	if ("print".equals(m_action))
    	{
    		String message = this.getValue(FIELD.MESSAGE, "-");
    		actionStr =  
    			prefix + user + " print previewed the report of " +
    			fmt_pname +
    			" [" + modality + "]"
    			+ " [" + 
    			message
    			+ "]";
    	} else
    	if ("fax".equals(m_action))
    	{
    		// A MESSAGE other than "-" marks a failed fax: the sentence starts with "PROBLEM: ",
    		// names the STUDY field instead of the patient, and ends with ", BUT: " and the
    		// message. Otherwise the normal sentence carries the formatted name, modality and
    		// STUDYDATE.
    		String message = this.getValue(FIELD.MESSAGE, "-");
    		String studydate = this.getValue(FIELD.STUDYDATE, "-");
    		
    		if (!"-".equals(message)) {
        		final String study = this.getValue(FIELD.STUDY, "-");
        		String warningPrefix = prefix + "PROBLEM: ";
    			actionStr = warningPrefix 
    				+ user + " tried to fax the report of the study "
    				+ study
    				+ "]"
    				+ " to the fax number: "
    				+ this.getValue(FIELD.FAX_NUMBER, "-");
    			actionStr += ", BUT: " + message;
    		}
    		else
    		{
    			actionStr =  
    				prefix + user + " faxed the report of " +
    				fmt_pname +
    				" [" + modality + "]"
					+ " [" + studydate + "]"
    				+ " to the fax number: "
    				+ this.getValue(FIELD.FAX_NUMBER, "-");
    		}
    	} else 
    	if ("viewreport".equals(m_action)) {
    		// This and the next three branches differ only in the verb phrase; each appends
    		// modality and STUDYDATE in brackets, with "-" for an unset date.
    		String studydate = this.getValue(FIELD.STUDYDATE, "-");
    		actionStr =  
    			prefix + user + " accessed the report of " +
    			fmt_pname +
    			" [" + modality + "]"
    			+ " [" + studydate + "]";
    	} else 
    	if ("editreport".equals(m_action)) {
    		String studydate = this.getValue(FIELD.STUDYDATE, "-");
    		actionStr =  
    			prefix + user + " edited the report of " +
    			fmt_pname +
    			" [" + modality + "]" +
    			" [" + studydate + "]";
    	} else 
    	if ("quickview".equals(m_action)) {
    		String studydate = this.getValue(FIELD.STUDYDATE, "-");
    		actionStr =  
    			prefix + user + " opened a quickview of " +
    			fmt_pname +
    			" [" + modality + "]" +
    			" [" + studydate + "]";
    	} else
    	if ("patientfolder".equals(m_action)) {
    		String studydate = this.getValue(FIELD.STUDYDATE, "-");
    		actionStr =  
    			prefix + user + " opened a patientfolder of " +
    			fmt_pname +
    			" [" + modality + "]" +
    			" [" + studydate + "]";
    	} else
    	if ("order".equals(m_action)) {
    		// Like report, the MESSAGE text is formatted as type "st" before it is bracketed.
    		String message = this.getValue(FIELD.MESSAGE, "-");
    		String str_val = IMType.getTypeFor("st").display(message);
    		actionStr =  
    			prefix + user + " changed the order of " +
    			fmt_pname +
    			" [" + modality + "]"
    			+ " [" + str_val + "]";
    	} else
    	if ("edit".equals(m_action)) {
    		// Stores CHANGES, or "-" when unset, under the summary key unconditionally, unlike
    		// unfinal, which skips an empty CHANGES.
    		partial = part != null;
    		String part_in = "";
    		if (partial)
    			part_in = " partial";
    		shortProps.setProperty(clk, this.getValue(FIELD.CHANGES, "-"));
    		actionStr =
    			prefix + user + part_in + " edited " + fmt_pname + " [" + modality + "]";
    	} else
    	if ("fwd".equals(m_action)) {
    		// Same partial wording as edit but writes no summary key.
    		partial = part != null;
    		String part_in = "";
    		if (partial)
    			part_in = " partial";
    		actionStr =
    			prefix + user + part_in + " forwarded " + fmt_pname + " [" + modality + "]";
    	} else
    	if ("merge".equals(m_action)) {
    		// Names neither user nor modality, only the formatted patient name.
    		actionStr = prefix + "study of " + fmt_pname +
    		" has been corrected to order";
    	} else
    	if ("reportfwd".equals(m_action)) {
    		String host_server = null;
    		String host_port = null;
    		String host_aetitle = null;
    		String host_str = "";
    		String hold_str = host;
    		try
    		{
    			// Splits HOST at its last two dots into server, port and AE title; e.g.
    			// "alpha.104.AET1" gives pos_n_3 = 9, pos_n_2 = 5 and host_str "alpha:104
    			// [AEtitle: AET1]". A null host, or one with fewer than two dots such as "a.b"
    			// (pos_n_2 = -1), makes a dereference or substring call throw, which the catch
    			// absorbs, leaving all three parts null.
    			int pos_n_3 = hold_str.lastIndexOf("."); 
    			int pos_n_2 = hold_str.lastIndexOf("." , pos_n_3 - 1);
    			host_server = hold_str.substring(0, pos_n_2);
    			host_port = hold_str.substring(pos_n_2 + 1, pos_n_3);
    			host_aetitle = hold_str.substring(pos_n_3 + 1);

    		}
    		catch (Throwable thr)
    		{
    			/* host is missing or not of the form server.port.aetitle */
    		}
    		if (null != host_server)
    		{
    			host_str = host_server;
    		}
    		if (null != host_port)
    		{
    			// An empty port or AE title, e.g. "alpha..AET1" giving port "", is skipped so no
    			// bare ":" or empty AE title appears.
    			if ( !("".equals(host_port)) )
    				host_str = host_str + ":" + host_port;
    		}
    		if (null != host_aetitle)
    		{
    			if ( !("".equals(host_aetitle)) )
    				host_str = host_str +  " [AEtitle: " + host_aetitle + "]";
    		}
    		actionStr =
    			prefix + user + " forwarded the report of " + fmt_pname + " [" + modality + "]";
    		// Falls back to the raw host when nothing was parsed. Without a host, 0LHO stays unset.
    		if (host_str.length() > 0 || host != null)
    			shortProps.setProperty("0LHO", (host_str.length() > 0) ? host_str : host);
		} else
    	if (m_action.startsWith("sign"))
    	{
    		// Matches any action beginning with "sign"; only the exact "signon" reads "signed on",
    		// and every other such action reads "signed off" plus MESSAGE. Actions starting with
    		// "sign" therefore never reach the later branches or the default.
    		actionStr =
    			prefix + user + (("signon".equals(m_action))?
    				" signed on":(" signed off " + this.getValue(FIELD.MESSAGE, "-")));
    	} else
    	if ("copy".equals(m_action)) {
    		// RESERVED3 names the destination, and an unset or "-" value falls back to "the
    		// worklist"; shortcut falls back to "worklist", while detach and moveshortcut read "on
    		// the worklist" or "in" plus the destination.
    		String cpmsg = this.getValue(FIELD.MESSAGE, "-");
    		String cpwher = this.getValue(FIELD.RESERVED3, "-");
    		
    		if ("-".equals(cpwher))
    			cpwher = "the worklist";
    		
    		actionStr =
    			prefix + user + " created a copy of " + fmt_pname + " [" + modality + "]" +
    			" to " + cpwher + " [" + cpmsg + "]";    		
    	} else
    	if ("shortcut".equals(m_action)) {
    		String cpmsg = this.getValue(FIELD.MESSAGE, "-");
    		String cpwher = this.getValue(FIELD.RESERVED3, "-");
    		
    		if ("-".equals(cpwher))
    			cpwher = "worklist";

    		actionStr = 
    			prefix + user + " created a shortcut of " + fmt_pname + " [" + modality + "]" +
    			" to " + cpwher + " [" + cpmsg + "]";
    	} else
    	if ("detach".equals(m_action)) {
    		String cpmsg = this.getValue(FIELD.MESSAGE, "-");
    		String cpwher = this.getValue(FIELD.RESERVED3, "-");

    		if ("-".equals(cpwher))
    			cpwher = "on the worklist";
    		else
    			cpwher = "in " + cpwher;

    		actionStr = 
    			prefix + user + " detached shortcut of " + fmt_pname + " [" + modality + "]" +
    			" " + cpwher + " [" + cpmsg + "]";
    	} else
    	if ("moveshortcut".equals(m_action)) {
    		String cpmsg = this.getValue(FIELD.MESSAGE, "-");
    		String cpwher = this.getValue(FIELD.RESERVED3, "-");

    		if ("-".equals(cpwher))
    			cpwher = "on the worklist";
    		else
    			cpwher = "in " + cpwher;

    		actionStr = 
    			prefix + user + " moved shortcut of " + fmt_pname + " [" + modality + "]" +
    			" " + cpwher + " due to merge/split [" + cpmsg + "]";
    	} else
    	if ("start".equals(m_action)
    			|| "stop".equals(m_action)) {
    		// Start and stop are system events, so no user appears in the sentence.
    		actionStr = prefix + "System "
    			+ (("start".equals(m_action))?"started":"stopped");
    	} else
      	  if ("qrarmove".equals(m_action) ||
      			  "qrwlmove".equals(m_action))
      	  {
      		  // MESSAGE is split at its first "/" into requester and target; e.g. "WS1/ARCH2"
      		  // gives orderedfrom "WS1" and rettodev "ARCH2", stored under 0LHO as "ARCH2\WS1".
      		  // Without a "/", the whole message is the requester and the target stays "-", so
      		  // 0LHO becomes "-\" followed by the message.
      		  String orderedfrom = "-";
      		  String rettodev = "-";
      		  
      		  final String message = this.getValue(FIELD.MESSAGE, "-");
      		  if (!"-".equals(message))
      		  {
      			  int shcut = message.indexOf("/");
      			  if (-1 != shcut)
      			  {
      				  orderedfrom = message.substring(0, shcut); 
      				  rettodev = message.substring(shcut + 1);
      			  }
      			  else
      			  {
      				  orderedfrom = message;
      			  }
      		  }
      		  
      		  String listmoved = 
      			  ("qrarmove".equals(m_action))?
      					  "Archive":"Work List";
      		
      		actionStr = prefix + fmt_pname + " [" + modality + "]"
      			+ " " + " QR moved from " + listmoved + " to "
      			+ rettodev
      			+ " [requested from: " + orderedfrom + "]"
      			;
      		shortProps.setProperty("0LHO", rettodev + "\\" + orderedfrom);
      	  }
      	  else
      	  if  ("componentrestart".equals(m_action))
      	  {
      		// An unset MESSAGE means the restart worked; any other message reports a failure, and
      		// the message text itself is not shown.
      		String compname = this.getValue(FIELD.COMPONENT_RESTART, "-");
      		String message = this.getValue(FIELD.MESSAGE, "-");
      		if ("-".equals(message))
      			actionStr = prefix + user + " restarted: " + compname;
      		else
      			actionStr = prefix + "restarting " + compname + " failed";
      	  } else
      	  if  ("mergeautocorrectionchanged".equals(m_action)) {
      		// The three criteria branches put the new setting into the sentence itself rather than
      		// under the summary key.
      		actionStr = prefix + user + " has changed Autocorrection Matching Criteria: " 
      			+ this.getValue(FIELD.MERGE_AUTO_CORRECTION, "-");
      	  } else
      	  if  ("mergecorrectionchanged".equals(m_action)) {
      		actionStr = prefix + user + " has changed Correction List Criteria: "
      		  + this.getValue(FIELD.MERGE_CORRECTION, "-");
      	  } else
      	  if ("mergepatient".equals(m_action)) {
      		  actionStr = prefix + user + " has changed Patient Matching Criteria to: " +
      			this.getValue(FIELD.MERGE_PATIENT, "-");
      	  } else
      	  if (m_action.equals("mergesources")) {
      		actionStr = prefix + user + " has changed the Default Correction Sources";
      		// Only the modality list goes under the summary key; the sentence stays generic.
      		shortProps.setProperty(clk, this.getValue(FIELD.MERGE_SOURCES_MODALITY, "-"));
      	  }
      	  else
      	  if  (m_action.equals  ("serverdicom"))
      	  {
      		actionStr = prefix + user + " has changed the DICOM Server Settings";
      	  }
      	  else
      	  if  ("serverpriors".equals(m_action))
      	  {
      		  String nolocal = this.getValue(FIELD.CHANGES, "-");
      		  // Any CHANGES value other than unset or "-" counts as checked; the summary records
      		  // the same choice as "=true" or "=false".
      		  actionStr = prefix + user + (("-".equals(nolocal)) ?
      				  " not checked" : " checked") + " local-only version of priors page";
      		  shortProps.setProperty(clk, "enable localonly version of prior page" +
      				  "=" + (!("-".equals(nolocal))));
      	  } else
      	  if  ("serverhl7".equals(m_action))
      	  {
              // An unset error field means the change succeeded; serverdisk, serverregular,
              // servertimer, servercorrection and the device branches use the same success test on
              // their own error field.
              String err = this.getValue(FIELD.SERVER_ERROR_MESSAGE, "-");

      		if ("-".equals(err))
      			actionStr = prefix + user + " has changed HL7 server settings " +
      					"(" + this.getValue(FIELD.MESSAGE, "-") + " port:" +
      					this.getValue(FIELD.SERVER_HL7_PORT, "-") + " " +
      					"AppID/FacID: " + this.getValue(FIELD.SERVER_HL7_APPID, "-") +
      					"/" + this.getValue(FIELD.SERVER_HL7_FACID, "-") +
      					")"
      					;
      		else
      			actionStr = prefix + user + " tried to change HL7 server settings but an error occured:" + err;

      	  } 
      	  else
      	  if  ("serverinstiution".equals(m_action))
      	  {
      		actionStr = prefix + user + " has changed Institution Info";
      	  } 
      	  else
      	  if  ("serverlocalip".equals(m_action))
      	  {
      		actionStr = prefix + user + " has changed Local IP settings";
      	  }
      	  else
      	  if  ("serversecurity".equals(m_action))
      	  {
      		actionStr = prefix + user + " has changed Security Settings";
      		// Both settings print "-" when unset; there is no error variant for this branch.
      		shortProps.setProperty(clk, 
      				"secure connection" +
      				"=" + this.getValue(FIELD.SERVER_SECURITY_ONOFF, "-") +
      				", " +
      				"timeout" +
      				"=" + this.getValue(FIELD.SERVER_SECURITY_INACTIVITY_TIMEOUT, "-"));

      	  }
      	  else
      	  if  ("serverdisk".equals(m_action))
      	  {
              // Only the success path writes the summary key; the error path leaves it absent.
              String err = this.getValue(FIELD.SERVER_ERROR_MESSAGE, "-");
              if ("-".equals(err))
              {
            	  actionStr = prefix + user + " has set Disk Limit Settings";
            	  shortProps.setProperty(clk, 
      				"safety free limit" +	
    				"=" + this.getValue(FIELD.SERVER_DISK_SAFETY_FREE, "-") + 		
    				", " +																						
        			"min. cache size" +									    		
        			"=" + this.getValue(FIELD.SERVER_DISK_MINIMAL_CACHE, "-"));   	  		
              }
      		else
      			actionStr = prefix + user + " tried to change Disk Limit Settings but an error occured: " + err;      		
      	  }
      	  else
      	  if  ("serverproduct".equals(m_action))
      	  {
      		actionStr = prefix + user + " has changed Product Type Settings";
      		// Stores the product type, "-" when unset, under the summary key.
      		shortProps.setProperty(clk, 
      				"Product type=" + this.getValue(FIELD.SERVER_PRODUCT_TYPE, "-"));
      	  }
      	  else
      	  if  ("servernormality".equals(m_action))
      	  {
      		actionStr = prefix + user + " has changed Normality Settings";
      		// The two flags print true only for the exact string "true", so unset prints false,
      		// while the label field prints "-".
      		shortProps.setProperty(clk, 
      				"displayed label" +
      				"=" + this.getValue(FIELD.SERVER_NORMALITY_STATE, "-") +
      				", " +      				
      				"show normality status on report edit panel" +
      				"=" + ("true".equals(this.getValue(FIELD.SERVER_NORMALITY_REPORT, "-"))) 
      				+ ", " +
      				"default state of the normality field is Normal" +
      				"=" + ("true".equals(this.getValue(FIELD.SERVER_NORMALITY_DEFAULT, "-"))) 
      				);
      	  }
      	  else
      	  if  ("serverregular".equals(m_action))
      	  {
              String err = this.getValue(FIELD.SERVER_ERROR_MESSAGE, "-");
               if ("-".equals(err))
               {
               	actionStr = prefix + user + " has changed Regular Tasks settings";
               	shortProps.setProperty(clk, 	
     				"purge regular study" +																			
     				"=" + this.getValue(FIELD.SERVER_REGULAR_PURGE_STUDIES, "-") +
     				", " +      				
   				    "final" +
     				"=" + this.getValue(FIELD.SERVER_REGULAR_PURGE_FINALS, "-") +
     				", " +
     				"regular" +
     				"=" + this.getValue(FIELD.SERVER_REGULAR_PURGE_ORDERS, "-"));
               }
               else
               	actionStr = prefix + user + " tried to change Regular Tasks but an error occured:" + err;
      	  }
      	  else
      	  if  ("serverfiltered".equals(m_action))
      	  {
      		actionStr = prefix + user + " has changed Filtered List Settings";
      		// "-1" reads "full list", "0" reads "no list", and any other value, including the "-"
      		// default, is shown as is.
      		shortProps.setProperty(clk, 
      				"limit of options in Select box" +
      				"=" +
      				(("-1".equals(this.getValue(FIELD.SERVER_FILTERED_LIMIT, "-")))?
      						"full list":
                      ("0".equals(this.getValue(FIELD.SERVER_FILTERED_LIMIT, "-"))?
                       "no list":this.getValue(FIELD.SERVER_FILTERED_LIMIT, "-")))      						
      				);
      	  }
      	  else
      	  if  ("servertimer".equals(m_action))
      	  {
              String err = this.getValue(FIELD.SERVER_ERROR_MESSAGE, "-");
              if ("-".equals(err))
              {
              	actionStr = prefix + user + " has changed Timer Settings";
              	// Both timeouts print their raw values or "-"; on error the summary key stays
              	// unset.
              	shortProps.setProperty(clk,
      				"lock timeout" +
      				"=" + this.getValue(FIELD.SERVER_TIMER_LOCK_TIMEOUT, "-") + 
      				", " +	
      				"curl timeout" +
      				"=" + this.getValue(FIELD.SERVER_TIMER_CURL_TIMEOUT, "-"));
              }
              else
              	actionStr = prefix + user + " tried to change Timer Settings but an error occured:" + err;
      	  }
      	  else
      	  if  ("servercorrection".equals(m_action))
      	  {
              String err = this.getValue(FIELD.SERVER_ERROR_MESSAGE, "-");
               if ("-".equals(err))
               {
            	actionStr = prefix + user + " has changed Edit/Correction Settings";
              	// Note the spaces around "=" for the delete mode, unlike the other pairs in this
              	// summary.
              	shortProps.setProperty(clk,
    				"default edit mode" +
    				"=" + this.getValue(FIELD.SERVER_CORRECTION_EDIT_MODE, "-") + 
    				", " +
    				"correction mode" +
    				"=" + this.getValue(FIELD.SERVER_CORRECTION_CORRECTION_MODE, "-") + 
    				", " +
    				"study delete mode" +
    				" = " + this.getValue(FIELD.SERVER_STUDY_DELETE_MODE, "-"));
               }
               else
              	actionStr = prefix + user + " tried to change Edit/Correction Settings but an error occured:" + err;
      	  }
      	  else
      	  if  ( "devicedelete".equals(m_action) ||
      			"deviceadd".equals(m_action))
      	  {
      		// endsWith("delete") picks the wording, so "devicedelete" reads deleted and
      		// "deviceadd" reads added. FNAME goes under 0LHO on both the success and the error
      		// path, because that assignment follows the if/else.
      		String err = this.getValue(FIELD.DEVICE_ERROR_MESSAGE, "-");
      		
      		if ("-".equals(err))
      		{
      			actionStr = prefix + user +
      			(m_action.endsWith("delete")?" has deleted a device":" has added a new device");
      			shortProps.setProperty(clk, 
      				"ID" + "=" + this.getValue(FIELD.DEVICE_ID, "-") + "," +
      				"IP" + "=" + this.getValue(FIELD.DEVICE_HOST, "-") + 
      					", " +
      				"Port" + "=" + this.getValue(FIELD.DEVICE_PORT, "-") + 
      					", " +
      				"Protocol" + "=" + this.getValue(FIELD.DEVICE_PROTOCOL, "-") + 
      					", " +
      				"Type" + "=" + this.getValue(FIELD.DEVICE_TYPE, "-")
      					);
      		}
      		else
      			actionStr = prefix + user + " tried to " +
      		(m_action.endsWith("delete")?"delete a device ":"add a new device ") +
      		"but an error occured:" +  err;      					
      	    shortProps.setProperty("0LHO", fname);
      	  }
      	  else
      	  if  ("deviceservices".equals(m_action))
      	  {
      		actionStr = prefix + user + " has changed DICOM Services settings";
      		// Promiscuous mode shows "on" only for the exact string "true"; the MWL values print
      		// raw with "day" appended.
      		shortProps.setProperty(clk, 
      				"modality worklist check" +
      				"=" + this.getValue(FIELD.DEVICE_SERVICES_MWL_TO, "-") + 
      				" day (was " + this.getValue(FIELD.DEVICE_SERVICES_MWL_FROM, "-") +
      				" day), " +
      				"promiscuous mode" +
      				"=" + (("true").equals(this.getValue(FIELD.DEVICE_SERVICES_PROMISCUOUS, "-"))?"on":"off")
      		);
      	  }
      	  else
      	  if  ("deviceqrsettings".equals(m_action))
      	  {
      		// Here and in deviceedit, FNAME goes under 0LHO only on success.
      		String err = this.getValue(FIELD.DEVICE_ERROR_MESSAGE, "-");
      		
      		if ("-".equals(err))
      		{
      			actionStr = prefix + user + " has changed Query/Retrieve Settings";
      			shortProps.setProperty(clk,
      				"default QR device" + "=" +
      				this.getValue(FIELD.DEVICE_ID, "-") + ", " +
      				"limitation to QR queries" + "=" +
      				this.getValue(FIELD.DEVICE_QRSETTINGS_LIMIT, "-")
      			);
      			shortProps.setProperty("0LHO", fname);
      		}
      		else
      			actionStr = prefix + user + " tired to change Query/Retrieve Settings but an error occured:" + err;
      	  }        	  
      	  else
      	  if  ("devicehl7".equals(m_action))
      	  {
      		String err = this.getValue(FIELD.DEVICE_ERROR_MESSAGE, "-");
      		
      		if ("-".equals(err))
      		{
      			// The success sentence is fixed text and no summary key is written.
      			actionStr = prefix + user + " has changed  HL7 Messages (Sorter VDM has benn uploaded)";
      		}
      		else
      			actionStr = prefix + user + " tried to change  HL7 Messages settings but an error occured:" + err;
      	  }  
      	  else
      	  if  ("deviceprintercfg".equals(m_action))
      	  {
      		actionStr = prefix + user + " has changed  DICOM printer config file";
      	  }  
      	  else
      	  if  ("deviceedit".equals(m_action))
      	  {
      		// deviceedit reads its own error field, DEVICE_EDIT_ERROR_MESSAGE, not
      		// DEVICE_ERROR_MESSAGE.
      		String err = this.getValue(FIELD.DEVICE_EDIT_ERROR_MESSAGE, "-");
      		
      		if ("-".equals(err))
      		{
      			actionStr = prefix + user + " has edited a device";
    		    shortProps.setProperty("0LHO", fname);

    		    shortProps.setProperty(clk, 										
          			"IP" + "=" + 
          			this.getValue(FIELD.DEVICE_HOST, "-") +
        			", " +					       			
        			"Port" + "=" + 
        			this.getValue(FIELD.DEVICE_PORT, "-") +
        			", " +					       			
        			"Protocol" + "=" + 
        			this.getValue(FIELD.DEVICE_PROTOCOL, "-") +
        			", " +					       			
        			"Type" + "=" + 
        			this.getValue(FIELD.DEVICE_TYPE, "-")
      			  );
      		}
      		else
      			actionStr = prefix + user + " tried to edit " + fname +
      				" but an error occured: " + err;
      	  }
      	  else
      	  if  ("importusers".equals(m_action))
          {        		
          	// The substring offsets skip the prefix word and one following character: "Adding
          	// u1".substring(7) is "u1", and "Updating u1" and "Skipping u1" use 9. A value that is
          	// exactly the prefix word, shorter than its offset, throws
          	// StringIndexOutOfBoundsException. Any other value becomes the sentence unchanged, and
          	// only Adding and Updating set the summary key.
          	String usr = this.getValue(FIELD.USER_MODIFIED, "-");
          	if (usr.startsWith("Adding")) {
        		shortProps.setProperty(clk, "User added: " +
        				usr.substring(7));
        		actionStr = prefix + "Adding user " + usr.substring(7); 
          	}
          	else
          	if (usr.startsWith("Updating")) {
        		shortProps.setProperty(clk, "User updated: " +
        				usr.substring(9));
        		actionStr = prefix + "Updating user " + usr.substring(9);
          	}
          	else
          	if (usr.startsWith("Skipping")) {
          		actionStr = prefix + "Skipping existing user " + usr.substring(9);
          	}
          	else
          	actionStr = prefix + usr;
          }
          else
          if  ("userDELETE".equals(m_action))
          {
            // fname is lowercased into the sentence; its "-" default keeps toLowerCase off a null.
            actionStr = prefix + user + " has deleted the " + fname.toLowerCase() + " "
               + this.getValue(FIELD.USER_MODIFIED_USER, "-") + ".";  	         		
          }
          else
          if  ("userCREATE".equals(m_action))
          {
            actionStr = prefix + user + " has created the " + fname.toLowerCase() + " "
            + this.getValue(FIELD.USER_MODIFIED_USER, "-") + ".";			
          } 
          else
          if  ("userMODIFY".equals(m_action))
          {
        	actionStr = prefix + user + " has modified the " + fname.toLowerCase() + " "
        	+ this.getValue(FIELD.USER_MODIFIED_USER, "-") + "'s data.";
          	// The sentence stays generic and the detail goes under the summary key, built in two
          	// parts: USER_MODIFIED picks the subject (LIST, FILE, or for any other value a changed
          	// column with old and new values), then USER_SUBACTION adds the verb. E.g. FILE
          	// "a.txt" with RENAME and new name "b.txt" gives "A file named 'a.txt' was renamed to
          	// 'b.txt'."
          	String usr = this.getValue(FIELD.USER_MODIFIED, "-");
          	String msg = "";
          	if ("LIST".equals(usr)) {
          		msg+= "A " + this.getValue(FIELD.USER_LISTTYPE, "-").toLowerCase() + " named '" +
          		this.getValue(FIELD.USER_FILENAME, "-") + "' was ";
          	}
          	else
          	if ("FILE".equals(usr)) {
          		msg+="A file named '" +
          		this.getValue(FIELD.USER_FILENAME, "-") + "' was ";
          	}
          	else {
          		msg+=  "The field '" + usr +
          		"' in sql table was changed from '" +
          		this.getValue(FIELD.USER_OLDVALUE, "-") + "' to '" +
          		this.getValue(FIELD.USER_NEWVALUE, "-") + "'";
          	}
          	usr = this.getValue(FIELD.USER_SUBACTION, "-");
          	if ("COPY".equals(usr)) {
          		msg+= "copied from "  +
          		this.getValue(FIELD.USER_SOURCEUSER, "-");
          	}
          	else
          	if ("MODIFY".equals(usr)) {
          		msg+= "modified";
          	}
          	else
          	if ("-".equals(usr)) {
          		// nop
          	}
          	else
          	{
          		// Unknown subactions are lowercased and given a "d", so "DELETE" becomes
          		// "deleted"; COPY instead names the source user.
          		msg+= this.getValue(FIELD.USER_SUBACTION, "-").toLowerCase() + "d";
          		/* if RENAME */
          		if ("RENAME".equals(usr))
          			msg+= " to '" + this.getValue(FIELD.USER_NEWFILENAME, "-") + "'";
          	}
          	msg+=".";

      		shortProps.setProperty(clk,  msg);
          }
          else
          if  ("acknowledge".equals(m_action))
          {
            // Uses the normalised user, so an unset USER reads "The user Unknown user".
            actionStr = prefix + "The user " + user + " accepted the acknowledgment of the site.";
           }
          else
           if  ("endcdsession".equals(m_action))
          {
            // MESSAGE defaults to an empty string here, so an unset starter leaves the sentence
            // ending after "by ".
            actionStr = prefix + "The user " + user + " ended the dicom media export session started by " +
            	this.getValue(FIELD.MESSAGE, "");
          }
          else
          if ("timestamp".equals(m_action))	{
        	// The parent appears in parentheses only when it is neither null nor the literal text
        	// "null"; the seconds value defaults to "0" and goes through the "xi" display
        	// formatter.
        	String tpar = this.getValue(FIELD.TIMESTAMP_PARENT);
        	actionStr =
        		prefix + "Time difference to parent " +
        		((null != tpar && !"null".equals(tpar))? "(" + tpar + ")"  : "") +
        		" is " +
        		IMType.getTypeFor("xi").display(this.getValue(FIELD.TIMESTAMP_DIFFSECONDS, "0"));
          } else {
    		// Any action not matched above, including "-", uses MESSAGE alone, or "-" when unset.
    		actionStr = 
    			prefix + this.getValue(FIELD.MESSAGE, "-");
    	}

    	// Java's definite-assignment rule forces every branch to set actionStr, so 0LIN is set
    	// whenever this method returns normally.
    	shortProps.setProperty("0LIN", actionStr);
    }

    /**
     * Write the entry to the given syslog and, unless it is an object or series entry,
     * into the operations log table.
     * 
     * @param log syslog to write to
     * @param level syslog level; 3 marks an error
     */
    public void log(Syslog log, int level)
    {
      
        StringBuffer sb = new StringBuffer(128);
        // Only level 3 is labelled ERROR; every other level is labelled INFO, both here and under
        // 0LTY below.
        if (level == 3)
        {
            sb.append("ERROR ");
        }
        else
        {
            sb.append("INFO ");
        }
        
        sb.append(m_level.getName());
        
        sb.append(" ").append(m_action == null ? "-" : m_action);
        StringBuffer sb2 = new StringBuffer(64);
        
        // unset fields are written as "-" only when a set field follows them
        for(int i = 0; i < m_fields.length; i++)
        {
            // E.g. USER "u1", STUDY unset, PNAME "p" and nothing after gives "... u1 - p" with no
            // trailing dashes, and an entry with no fields ends right after the action. Columns
            // follow FIELD ordinal order, and set values go through Syslog.logValue.
            if (m_fields[i] == null)
            {
                sb2.append(" -");
            }
            else
            {
                sb.append(sb2);
                sb2.setLength(0);
                
                sb.append(" ").append(Syslog.logValue(m_fields[i]));
            }
        }
        // The syslog line is written before the table path, so it is emitted even if a later step
        // throws.
        log.syslog(level, sb.toString());

        Helper.DEBUG("StudyForwarder log runs (2)");
        
        // Object and series entries are not inserted into the DB
        if (!(LEVEL.OBJECT.equals(m_level) || LEVEL.SERIES.equals(m_level)))
        {
        	Properties shortProps = new Properties();
        	if (level == 3) {
        		shortProps.setProperty("0LTY", "ERROR");
        	}
        	else
        	{
        		shortProps.setProperty("0LTY", "INFO");
        	}
            // m_action is stored without a null check; the no-argument constructor sets "-".
            shortProps.setProperty("0LAC", m_action);
            // 0LUI holds the raw USER field, while the sentence may read "Unknown user".
            this.setIfNotNull(shortProps, "0LUI", FIELD.USER.getIndex());

            // Runs before the field copies below, so for STUDY entries a non-empty HOST or STATUS
            // field replaces 0LHO or 0LST values set by branches such as mainst, qrarmove or the
            // device branches.
            handleSpecificMessages(shortProps);
	            
	            
	            
            if (LEVEL.STUDY.equals(m_level)  || LEVEL.SERIES.equals(m_level))
            {
                setIfNotNull(shortProps, "SYUI", FIELD.STUDY.getIndex());
                setIfNotNull(shortProps, "0LLP", FIELD.PNAME.getIndex());
                setIfNotNull(shortProps, "0LLA", FIELD.ACCNO.getIndex());
                setIfNotNull(shortProps, "0LHO", FIELD.HOST.getIndex());
                setIfNotNull(shortProps, "0LST", FIELD.STATUS.getIndex());
                setIfNotNull(shortProps, "0LDE", FIELD.DERIVED.getIndex());
                setIfNotNull(shortProps, "0LPA", FIELD.PARTIAL.getIndex());
                setIfNotNull(shortProps, "0LPD", FIELD.PID.getIndex());
                setIfNotNull(shortProps, "0LMO", FIELD.MODALITY.getIndex());
                setIfNotNull(shortProps, "0LBP", FIELD.BODYPART.getIndex());
                setIfNotNull(shortProps, "0LDS", FIELD.STUDYDESCR.getIndex());
                setIfNotNull(shortProps, "0LSD", FIELD.STUDYDATE.getIndex());

                if (LEVEL.STUDY.equals(m_level))
                {
                	// Getting SONR
                    String studyUid = m_fields[FIELD.STUDY.getIndex()];
                    if (studyUid != null)
                    {
                    	// Looks up ORDERNUM of the study rows with this UID; each non-empty value
                    	// lets SchedulerInterface.makeLogFieldsFromOrder add order fields to the
                    	// same map. Try-with-resources closes the statement, which closes its
                    	// ResultSet too. An SQLException is logged, and the entry is still written
                    	// without those fields.
                    	try (PreparedStatement stm1 = IMEnv.getDB().prepareStatement("select " + "ORDERNUM" +
	                    			" from " + "Dcstudy" + " where " + "STYIUID" + "=?"))
                    	{
	                    	stm1.setString(1, studyUid);
	                    	ResultSet rs1 = stm1.executeQuery();
	                    	while (rs1.next())
	                    	{
	                    		String sonr = rs1.getString(1);
	                    		if (sonr != null && !"".equals(sonr))
	                    	        SchedulerInterface.makeLogFieldsFromOrder(null, sonr, shortProps);
	                    	}
                    	}
                    	catch (SQLException ex)
                    	{
                    		Helper.ERRORLOG("OperLogEntry", "Couldn't get SONR field: " + Helper.throwable2String(ex));	
                    	}
                    }
                }
            }
            
            // Only TIMESTAMP entries carry the difference and parent columns; both are skipped
            // when unset or "-".
            if (LEVEL.TIMESTAMP.equals(m_level)) {
                setIfNotNull(shortProps, "0LTD", FIELD.TIMESTAMP_DIFFSECONDS.getIndex());
                setIfNotNull(shortProps, "0LTP", FIELD.TIMESTAMP_PARENT.getIndex());
            }
            
            // Set last, so the stored level is this entry's own, whatever earlier steps placed
            // under 0LTA.
            shortProps.setProperty("0LTA", m_level.getName());
            
            // One map is handed over per log call, so logging the same entry twice hands over two
            // maps.
            SchedulerInterface.logIntoTable(null, shortProps);

        }
        
    }

    /**
     * Write a datagram to the syslog server determined by the given host and port.
     * 
     * @param syslogHost syslog server
     * @param syslogPort syslogger port
     * @param level syslog level; 3 marks an error
     */
    public void log(String syslogHost, int syslogPort, int level)
    {
        // Builds a new Syslog per call from host, port and the LOG_OPER_FACILITY environment
        // setting, then takes the same path as log(Syslog, int), table insert included.
        this.log(new Syslog(syslogHost, syslogPort, IMEnvBase.getEnv("LOG_OPER_FACILITY")), level);

    }
    
    /**
     * Fills the log fields from the study data source, creating one if none is given.
     */
    public static void makeLogFieldsFromStudyOrPACSOrder(IMSession imSession, String syuid, Properties fields,
    		DBLayoutDataSource dbLayoutDataSource)
    {
        // tableName is read from STUDYTBL even when a data source is given, because the fill call
        // needs it; only without a source is a new one built for the row whose SYUI equals syuid.
        // The level key is set to STUDY before the fill runs under the "pacsStudyEdit" name.
        String tableName =  IMEnvBase.getEnv("STUDYTBL");
        DBLayoutDataSource ds = null;
        if (dbLayoutDataSource != null)
        {
        	ds = dbLayoutDataSource;
        }
        else
        {
            ds = new DBLayoutDataSource(imSession, null, tableName, "SYUI", syuid);
        }

        fields.setProperty("0LTA", LEVEL.STUDY.getName());
        
        SchedulerInterface.fillLogFieldsWithSimpleData(ds, tableName, "pacsStudyEdit", fields);
    }

    /**
     * The level of an entry: what it is about.
     */
    public enum LEVEL
    {
        /**
         * getName returns the constant name, e.g. "STUDY", which is both the syslog column and the
         * 0LTA value, so renaming a constant changes what gets stored.
         */
        OTHER, STUDY, SERIES, OBJECT, TIMESTAMP;

        public String getName()
        {
            return name();
        }
    }

    /**
     * The fields of an entry, in the order of the syslog line; MAX counts them.
     */
    public enum FIELD
    {
        /**
         * Ordinals serve as array indices and as syslog column order, so inserting or reordering
         * constants shifts every later column. New fields belong before MAX, which is not a field
         * and only sizes m_fields (66).
         */
        USER, STUDY, PNAME, PID, ACCNO, MODALITY, BODYPART, STUDYDESCR, STUDYDATE, HOST, STATUS,
        DERIVED, PARTIAL, FNAME, CHANGES, MESSAGE, FAX_NUMBER, RESERVED3, TIMESTAMP_DIFFSECONDS,
        TIMESTAMP_PARENT, COMPONENT_RESTART, MERGE_AUTO_CORRECTION, MERGE_CORRECTION, MERGE_PATIENT,
        MERGE_SOURCES_MODALITY, SERVER_ERROR_MESSAGE, SERVER_HL7_PORT, SERVER_HL7_APPID,
        SERVER_HL7_FACID, SERVER_SECURITY_ONOFF, SERVER_SECURITY_INACTIVITY_TIMEOUT,
        SERVER_DISK_SAFETY_FREE, SERVER_DISK_MINIMAL_CACHE, SERVER_PRODUCT_TYPE,
        SERVER_NORMALITY_STATE, SERVER_NORMALITY_REPORT, SERVER_NORMALITY_DEFAULT,
        SERVER_REGULAR_PURGE_STUDIES, SERVER_REGULAR_PURGE_FINALS, SERVER_REGULAR_PURGE_ORDERS,
        SERVER_FILTERED_LIMIT, SERVER_TIMER_LOCK_TIMEOUT, SERVER_TIMER_CURL_TIMEOUT,
        SERVER_CORRECTION_EDIT_MODE, SERVER_CORRECTION_CORRECTION_MODE, SERVER_STUDY_DELETE_MODE,
        DEVICE_ERROR_MESSAGE, DEVICE_EDIT_ERROR_MESSAGE, DEVICE_ID, DEVICE_HOST, DEVICE_PORT,
        DEVICE_PROTOCOL, DEVICE_TYPE, DEVICE_QRSETTINGS_LIMIT, DEVICE_SERVICES_MWL_FROM,
        DEVICE_SERVICES_MWL_TO, DEVICE_SERVICES_PROMISCUOUS, USER_MODIFIED, USER_MODIFIED_USER,
        USER_LISTTYPE, USER_FILENAME, USER_NEWFILENAME, USER_OLDVALUE, USER_NEWVALUE,
        USER_SOURCEUSER, USER_SUBACTION, MAX;

        public int getIndex()
        {
            return ordinal();
        }
    }
}

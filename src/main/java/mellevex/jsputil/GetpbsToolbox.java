/*
 * Builds the plain-text reply that a viewer client reads to open one or more studies, as lines of
 * the form "# Name: value", or an HTML error page when rights or access fail. An instance is made
 * for each request: the constructor reads request flags and checks rights,
 * collectAndCheckStudiesToOpen fills m_studies with access-checked studies, and sendResponse
 * writes the session headers, per-study URLs and a view-session file. The access checks and the
 * previous/next navigation share one lazily built worklist result (m_wr), and a static field
 * manager is shared by all instances. Any non-null m_errorMessage set along the way turns
 * sendResponse into the error page.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.FieldManager;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.types.number.IMTypeATNM;
import mellevex.util.Button;
import mellevex.util.Check;
import mellevex.util.Helper;
import mellevex.util.IMKey;
import mellevex.util.IMProperties;
import mellevex.util.MessageBox;
import mellevex.util.OperLogEntry;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * Holds per-request state taken from the session at construction; only FIELD_MANAGER is static and
 * so shared between instances.
 */
public class GetpbsToolbox
{

/**
 * Created at most once by checkAndCreateFieldManager, under the class lock, and then reused by
 * every worklist this class builds.
 */
static FieldManager FIELD_MANAGER = null;


//====================++++==================================================================================
public static String getParGr(String[] gls)
{
  // Joins the lines with a leading "\n" on each, then drops the first character, turns "\n\n" into
  // "\n" and removes "\r"; e.g. {"a","","b"} gives "\na\n\nb", then "a\n\nb", then "a\nb". A null
  // array gives null and an empty array gives "".
  StringBuffer sb = new StringBuffer("");
  if (gls == null) return null;
  for (int i=0; i<gls.length; i++) sb.append("\n"+gls[i]);
  if (sb.length() == 0) return "";
  else
  {
    return Helper.replace(Helper.replace(sb.substring(1),"\n\n","\n"),"\r","");
  }
} // getParGr



/**
 * Session that supplies the request, response, output writer, user and rights used throughout.
 */
IMSession m_is;
/**
 * Each flag is true only when its request parameter is exactly "true"; any other value or absence
 * means false.
 */
boolean m_bPrevNext;
boolean m_bRedictateOnly;
boolean m_bDictateOnly;
boolean m_bEditReportOnly;
boolean m_bTranscribeOnly;

/**
 * Studies that passed the access check, in the order they were added; sendResponse writes them in
 * this order.
 */
Vector<Check> m_studies;
/**
 * True when the request named a base study through cExpMain.
 */
boolean m_isExpanded;
/**
 * Set only when an expanded study opens with all its priors; ThisURL then leaves out the cGr list.
 */
boolean m_openAllPriors;
String m_baseStudy;
String m_user;
/**
 * Null until checkAndCreateWorklistResult builds it; then reused for access checks and
 * previous/next navigation.
 */
WorklistResult m_wr;
/**
 * Context written into the cContext of generated URLs; the constructor may replace it with a
 * cloned copy.
 */
String m_context;

/**
 * Null while everything has succeeded; the first failure message stored here makes sendResponse
 * write the error page.
 */
String m_errorMessage;


//=====================================================================================================================
void printPrevNextPart(String study) throws IOException
{
  // Finds the neighbours of study in worklist order: in state 0 every row before the match is
  // remembered as previous; the match moves to state 1; the next row becomes next and state 2 ends
  // the loop. Rows with STAT starting with "-" are skipped. E.g. rows A, B, C and study B give
  // prev A and next C.
  String sNextURL = null, sPrevURL = null, sPrevStudy = null, sNextStudy = null;

  int state = 0;
  checkAndCreateWorklistResult();
  // The same worklist may already have been read while collecting studies, so it is reset before
  // scanning.
  m_wr.reset();
  while (state != 2 && m_wr.next())
  {
    String stat = m_wr.getValue("STAT", "");
    if (stat.startsWith("-")) continue;
    String syui = m_wr.getValue("SYUI","");
    if (state == 0) { if (!study.equals(syui)) sPrevStudy = syui; else state = 1; }
    else if (state == 1) { sNextStudy = syui; state = 2; }
  }

  // If the study never appears in the worklist, state stays 0 and no links are printed, even
  // though sPrevStudy holds the last row.
  if (state >= 1)
  {
    // cClone=false keeps the constructor from cloning the context again when the client follows
    // the link.
    if (sPrevStudy != null)
      sPrevURL = "/cases/getpbs.jsp?" +
        (m_isExpanded ? "cExpMain=" : "cGr=") + sPrevStudy + "&cContext="+ m_context +
        "&cPrevNext=true" +
        "&cClone=false";
    if (sNextStudy != null)
      sNextURL = "/cases/getpbs.jsp?" +
        (m_isExpanded ? "cExpMain=" : "cGr=") + sNextStudy + "&cContext="+ m_context +
        "&cPrevNext=true" +
        "&cClone=false";
  }
  if (sNextURL != null) m_is.out.println("# NextURL: "+sNextURL);
  if (sPrevURL != null) m_is.out.println("# PrevURL: "+sPrevURL);
} // printPrevNextPart



//=====================================================================================================================
private static long getLastTime(String study) throws SQLException
{
  // Returns the newest modification time among the study's object files that exist under its data
  // location, or 0 when none exist; rows whose file is missing are skipped.
  long lastTime = 0, l;
  String pathname;
  File f;

  pathname = RepositoryHandler.getLocation(RepositoryHandler.DATA, study)+"/";
  // Counts objects with non-zero image size, the report SOP class, the listed SOP classes, or PDF
  // attachments; getTimeCheckSum uses the same filter.
  String query = "select FNAME from Dcobject WHERE STYIUID=?" +
                 " AND ( (IROWS<>0 AND ICOLUMNS<>0 ) OR SOPCLUID='" + 
                 IMEnvBase.getEnv("PBREPORT_SOPCLASS") + "' OR SOPCLUID='1.2.840.10008.5.1.4.1.1.11.1' OR SOPCLUID='1.2.840.10008.5.1.4.1.1.88.50' OR "+ 
                 IMTypeATNM.isPDFAttachmentClause() + ")";
  PreparedStatement pStmt = IMEnv.getDB().prepareStatement(query);
  pStmt.setString(1, study);
  ResultSet rs = pStmt.executeQuery();
  while (rs.next())
  {
    String fname = rs.getString("FNAME");
    f = new File(pathname + fname);
    if (f.exists())
    {
      l = f.lastModified();
      if (l > lastTime) lastTime = l;
    }
  } // while rs.next()
  rs.close();

  return lastTime;
} // getLastTime



//=====================================================================================================================
public static String getTimeCheckSum(String study) throws SQLException
{
  MessageDigest md5Digest;
  // If MD5 is missing, the newest file time is returned instead, so the value still changes when
  // study files change.
  try { md5Digest = MessageDigest.getInstance("MD5"); }
  catch (NoSuchAlgorithmException e) { return Long.toString(getLastTime(study)); }

  // ORDER BY FNAME makes the digest independent of the order the database returns rows in.
  String query = "select FNAME, PBACQDATE, PBACQTIME, ICRDATE, ICRTIME from Dcobject WHERE STYIUID=?" +
                 " AND ( (IROWS<>0 AND ICOLUMNS<>0 ) OR SOPCLUID='" +
                 IMEnvBase.getEnv("PBREPORT_SOPCLASS") + "' OR SOPCLUID='1.2.840.10008.5.1.4.1.1.11.1' OR SOPCLUID='1.2.840.10008.5.1.4.1.1.88.50' OR "+ 
                 IMTypeATNM.isPDFAttachmentClause() +") ORDER BY FNAME";
  PreparedStatement pStmt = IMEnv.getDB().prepareStatement(query);
  pStmt.setString(1, study);
  ResultSet rs = pStmt.executeQuery();
  while (rs.next())
  {
    String fname = rs.getString("FNAME");
    if (fname != null) md5Digest.update(fname.getBytes());

    String sPBACQDATE = rs.getString("PBACQDATE");
    String sPBACQTIME = rs.getString("PBACQTIME");

    // Acquisition date and time are used when the date is set; otherwise creation date and time,
    // only if the creation date is set. With neither, only the file name enters the digest.
    if (sPBACQDATE == null || "".equals(sPBACQDATE))
    {
      String sICRDATE = rs.getString("ICRDATE");
      String sICRTIME = rs.getString("ICRTIME");
      if (sICRDATE != null && !"".equals(sICRDATE))
      {
        md5Digest.update(sICRDATE.getBytes());
        if (sICRTIME != null) md5Digest.update(sICRTIME.getBytes());
      }
    }
    else
    {
      md5Digest.update(sPBACQDATE.getBytes());
      if (sPBACQTIME != null) md5Digest.update(sPBACQTIME.getBytes());
    }
  } // while rs.next()
  rs.close();
  pStmt.close();

  // The digest goes into URLs as the t parameter, so '/' becomes '.' and '=' becomes '_'; a
  // 16-byte MD5 in standard Base64 is 24 characters ending in "==", which turns into "__".
  return IMKey.m_base64Encoder.encode(md5Digest.digest()).replace('/', '.').replace('=', '_');
} // getTimeCheckSum



//=====================================================================================================================
private static List<String> getGroupMembers(String sWhich, String sRights)
{
  // Returns the distinct user names in the configured access groups, sorted by name. Returns null
  // when no groups are configured for sWhich; on an SQL error it logs and returns the names read
  // so far, possibly none.
  List<String> lst = new Vector<String>();

  try
  {
    Connection db = IMEnv.getDB();
    String[] sGL = IMProperties.readValuesFromFile(IMEnv.GUI_CONF, sWhich, new String[] {sRights});
    // Callers treat null as "nothing configured" and then print no line at all.
    if (sGL == null || sGL.length == 0) return null;
    String query = "select distinct USERNAME from " + IMEnvBase.getEnv("ACCESSTBL") + " where AGROUP in ('" +
                    IMProperties.assemble(sGL, "', '") + "') order by USERNAME";

    PreparedStatement st = db.prepareStatement(query);
    ResultSet rs = st.executeQuery();
    while (rs.next()) lst.add(rs.getString("USERNAME"));
    st.close();
  }
  catch (SQLException sqle)
  {
    Helper.DEBUG("getpbs.jsp", Helper.throwable2String(sqle));
  }

  return lst;
} // getGroupMembers



//=====================================================================================================================
public static List<String> getRadiologists()
{
  return getGroupMembers("RadiologistGroups", "Radiologist");
} // getRadiologists



//=====================================================================================================================
public static void printRadiologistsPart(JspWriter out) throws IOException
{
  StringBuffer buf = new StringBuffer(256);

  List<String> lst = getRadiologists();
  // No configured groups means the header line is left out; an empty list still prints the header
  // with an empty value.
  if (lst == null) return;

  // Each name gets a leading "|" and the first one is cut off: ["a","b"] becomes "|a|b", printed
  // as "a|b".
  for (String s : lst) buf.append("|").append(s);
  out.print("# Radiologists: ");
  if (buf.length() > 0) out.print(buf.substring(1));
  out.println();
} // printRadiologistsPart



//=====================================================================================================================
public static List<String> getTranscriptionists()
{
  return getGroupMembers("TranscriptionistGroups", "Transcriptionist");
} // getTranscriptionists



//=====================================================================================================================
public static void printTranscriptionistsPart(JspWriter out) throws IOException
{
  // Same format and null handling as printRadiologistsPart, for the transcriptionist groups.
  StringBuffer buf = new StringBuffer();
  List<String> lst = getTranscriptionists();

  if (lst == null) return;

  for (String s : lst) buf.append("|").append(s);
  out.print("# Transcriptionists: ");
  if (buf.length() > 0) out.print(buf.substring(1));
  out.println();
} // printTranscriptionistsPart



//=====================================================================================================================
public static void printDocumentTypePart(IMSession is) throws IOException
{ 
  // Writes the attachment access information for the current user's document types in the
  // thumbnail panel.
  is.out.print("# Attachment Visibility: ");
  is.out.print(AttachmentManager.getAccessInfoForDoctypes(is.regID, AttachmentManager.LOCATION.THUMBNAILPANEL));
  is.out.println();
}


//=====================================================================================================================
public static void printServerLocal(IMSession is, String study, String serverPrefix, String context) throws IOException, IMException
{
  // Prints nothing when no redirect host is found for the study.
  String redirectHost = RedirectToolbox.getClosestRedirectHostForStudy(is, study);
  if (redirectHost != null)
  {
    boolean isLocal = RedirectToolbox.isRedirectLocalByDefault(is, redirectHost);
    // The line is printed only when the study has a server prefix; context is "SourceStudy" for a
    // source study and empty for the main study.
    if (serverPrefix != null) is.out.println("# "+ context +"ServerLocal: "+ isLocal);
  }
}


//=====================================================================================================================
public void printPerStudyPart(Check chk, ViewSessionProps vsp, String sourceStudy) throws SQLException, IOException, IMException
{
  // Prints the header lines for one study; sourceStudy is null for a main study and names the
  // referring study when this call prints that study's source.
  String study = chk.getStudy();
  String key = chk.getKey(); 

  String sTimeCheckSum = getTimeCheckSum(study);
  String query = "select * from Dcstudy WHERE STYIUID=?";
  String query2 = "select COUNT(*) as N from Dcobject WHERE STYIUID=? AND IROWS<>0 AND ICOLUMNS<>0";
  ResultSet rs = null;

  ResultSet rsCount = null;
  String sPackedNo = "0";
  boolean differentStudies = false;
  int index;
  // Base path is the request URI up to the page name, e.g. "/app/cases/getpbs.jsp" gives
  // "/app/cases/"; baseURL adds the host in front.
  String reqURI = m_is.request.getRequestURI();
  index = reqURI.indexOf("getpbs.jsp");
  if (index == -1)
    index = reqURI.indexOf("oper.jsp");
  String path = reqURI.substring(0, index);
  String baseURL = m_is.httpx_host + path;

  // The first query reads the study row; the second counts its objects with non-zero image size,
  // which becomes the nImgs value.
  PreparedStatement pStmt = IMEnv.getDB().prepareStatement(query);
  pStmt.setString(1, study);
  rs = pStmt.executeQuery();
  PreparedStatement pStmtCount = IMEnv.getDB().prepareStatement(query2);
  pStmtCount.setString(1, study);
  rsCount = pStmtCount.executeQuery();
  // Without a study row nothing is printed for this study, but both statements are still closed.
  if (rs.next())
  {
    String sPName = rs.getString("PNAME");
    String sSourceStudy = rs.getString("SRCSTUDY");
    // A null or different SRCSTUDY marks the study as having a separate source study, printed
    // further down.
    if (!study.equals(sSourceStudy)) differentStudies = true;
    if (rsCount.next()) sPackedNo = rsCount.getString("N");
    rsCount.close();

    String sServerPrefix = RedirectToolbox.getClosestRedirectForStudy(m_is, study);
    printServerLocal(m_is, study, sServerPrefix, sourceStudy != null ? "SourceStudy" : "");

    // Patient fields and the open log entry are written only for main studies, not for a source
    // study printed by recursion.
    if (sourceStudy == null)
    {
      String sModality = rs.getString("MODALITY");
      String sStudyDate = rs.getString("THEDATE");
      m_is.out.println("# Modality: "+ sModality);
      m_is.out.println("# PatientsName: "+ (sPName==null ? "" : sPName));
      m_is.out.println("# StudyDate: "+ (sStudyDate==null ? "" : sStudyDate));
      String sStudyTime = rs.getString("THETIME");
      m_is.out.println("# StudyTime: "+ (sStudyTime==null ? "" : sStudyTime));
      String sPID = rs.getString("PID");
      m_is.out.println("# PatientID: "+ (sPID==null ? "" : sPID));
      String sPSEX = rs.getString("PSEX");
      m_is.out.println("# PatientsSex: "+ (sPSEX==null ? "" : sPSEX));
      String sPBDATE = rs.getString("PBDATE");
      m_is.out.println("# BirthDate: "+ (sPBDATE==null ? "" : sPBDATE));
      String sAccNo = rs.getString("ACCNO");
      m_is.out.println("# OrderNr: "+ (sAccNo==null ? "" : sAccNo));
      String sReferrer = rs.getString("REFPHNAME");
      m_is.out.println("# Referrer: "+ (sReferrer==null ? "" : sReferrer));
      String sReason = rs.getString("STYDESCR");
      m_is.out.println("# Reason: " + (sReason==null ? "" : sReason));

      // A negative MAINST value adds the proposed study UID line.
      if (rs.getInt("MAINST") < 0)
      {
        String sPSYUI = rs.getString("PSTYIUID");
        m_is.out.println("# ProposedStudyIUID: "+ (sPSYUI==null ? "" : sPSYUI));
      }

      Syslog log = new Syslog("getpbs", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
      OperLogEntry ole = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "open");
      ole.setField(OperLogEntry.FIELD.USER, m_is.regID);
      ole.setField(OperLogEntry.FIELD.STUDY, study);
      ole.setField(OperLogEntry.FIELD.PNAME, sPName);
      ole.setField(OperLogEntry.FIELD.MODALITY, sModality);
      ole.setField(OperLogEntry.FIELD.HOST, sServerPrefix);
      ole.log(log, 6);
    }

    // Labels are chosen by later flags overriding earlier ones; with both dictate and transcribe
    // set, the result is "# Packed: " and "# TranscribeURL: ".
    String sPack = "# Packed: ";
    String sURL = "# StudyURL: ";
    if (sourceStudy != null) sURL = "# SourceStudyURL: ";
    else
    {
      if(m_bDictateOnly)
      {
        sPack = "# Dictate: ";
        sURL = "# DictationURL: ";
      }
      if(m_bEditReportOnly)
      {
        sPack = "# Packed: ";
        sURL = "# EditReportURL: ";
      }
      if(m_bTranscribeOnly)
      {
        sPack = "# Packed: ";
        sURL = "# TranscribeURL: ";
      }

      // The packed line always uses this server's base URL, while the study URL below switches to
      // the redirect prefix when one exists.
      m_is.out.print(sPack + baseURL + "herpa.jsp?f=" + study + "&nImgs=" + sPackedNo + "&t=" + sTimeCheckSum);
      if (key != null) m_is.out.print("&cKey="+ Helper.URLEncode(key));
      m_is.out.println();
      m_is.out.println("# MainStudy: "+ vsp.getMainStudy(sSourceStudy));
    }

    m_is.out.print(sURL);
    if (sServerPrefix != null) m_is.out.print(sServerPrefix + path);
    else m_is.out.print(baseURL);
    m_is.out.print("herpa.jsp?f=" + study + "&nImgs=" + sPackedNo + "&t=" + sTimeCheckSum);
    if (key != null) m_is.out.print("&cKey="+ Helper.URLEncode(key));
    if (m_bTranscribeOnly) m_is.out.print("&cTranscribe=true");
    if (m_bEditReportOnly) m_is.out.print("&cEditReport=true");
    // A redirected study URL carries this session's cookie as ParentSession.
    if (sServerPrefix != null) m_is.out.print("&ParentSession="+m_is.regCookie);
    m_is.out.println();

    if (differentStudies)
    {
      // The source study gets a key made for this session, once the user's access to it is
      // checked; without access it is left out.
      Check newChk = new Check(sSourceStudy, IMKey.genStudyKey(sSourceStudy, m_is._sid));
      if (new Check(sSourceStudy, null).hasAccess(m_is, m_wr) == null)
        printPerStudyPart(newChk, vsp, study);
    }

    // The label depends on whether this is the main study or its source.
    if (IMTypeCHGD.isIndicatedAsChanged(study))
    {
      if (sourceStudy != null) m_is.out.println("# SourceStudyChanged: true");
      else m_is.out.println("# Changed: true");
    }

    if (sourceStudy != null) m_is.out.println("# SourceStudyPackedNo: " + sPackedNo);
    else m_is.out.println("# PackedNo: " + sPackedNo);
  }
  pStmt.close();
  pStmtCount.close();
} // printPerStudyPart


/**
 * Synchronized so that requests arriving together create only one field manager.
 */
static synchronized void checkAndCreateFieldManager()
{
  if(FIELD_MANAGER == null)
    FIELD_MANAGER = new IMSQLFieldManager("Dcfields", "Dctypes", new String[]{ "Dcstudy", "Dcobject" });
}


//=====================================================================================================================
public GetpbsToolbox(IMSession is)
{
  // Order matters: flags and context come first, then the filter user, and rights are checked
  // last.
  m_is = is;

  m_bPrevNext = "true".equals(m_is.imRequest.getVal("cPrevNext"));
  m_bRedictateOnly = "true".equals(m_is.imRequest.getVal("cReDictate"));
  m_bDictateOnly = "true".equals(m_is.imRequest.getVal("cDictate"));
  m_bEditReportOnly = "true".equals(m_is.imRequest.getVal("cEditReport"));
  m_bTranscribeOnly = "true".equals(m_is.imRequest.getVal("cTranscribe"));
  m_context = m_is.imRequest.m_context;

  // Unless cClone is exactly "false", the request context is loaded into a new request and the
  // value from backupContext replaces m_context, so generated URLs point at that copy.
  if (!"false".equals(m_is.imRequest.getVal("cClone")))
  {
    IMRequest req = new IMRequest(m_is, false);
    req.loadContext(m_context);
    m_context = req.backupContext();
  }

  m_isExpanded = false;
  m_openAllPriors = false;
  m_baseStudy = null;
  m_studies = new Vector<Check>( );
  m_user = new Defs(m_is, null).getFilterUser();

  m_wr = null;

  // A non-null result here makes collectAndCheckStudiesToOpen return false at once and
  // sendResponse write the error page.
  m_errorMessage = Check.checkRights(m_is, m_bTranscribeOnly, m_bEditReportOnly);
} // GetpbsToolbox()


//=====================================================================================================================
void checkAndCreateWorklistResult()
{
  // Built once per instance; later calls return at once.
  if(m_wr != null) return;

  checkAndCreateFieldManager();
  TableDescriptor td = new TableDescriptor();
  td.setFieldManager(FIELD_MANAGER);
  // Users with right "A" get a worklist covering all studies; others get a worklist limited to the
  // filter user.
  boolean worklistWithAllStudies = m_is.hasRight("A");
  WorklistTableParams wptp = new WorklistTableParams(m_is, m_user, worklistWithAllStudies);
  td.setTableParams(wptp);
  m_wr = new WorklistResult(m_is, td, true, true);
}



//=====================================================================================================================
public boolean collectAndCheckStudiesToOpen()
{
  // Fills m_studies from the request and returns false with m_errorMessage set on the first access
  // failure. A base study in cExpMain takes priority over plain cGr handling.
  if (m_errorMessage != null) return false;

  String gl[] = m_is.imRequest.getVals("cGr");
  m_baseStudy = m_is.imRequest.getVal("cExpMain");

  checkAndCreateWorklistResult();

  if (m_baseStudy != null) // Expanded study
  {
    m_isExpanded = true;
    String sKey = m_is.imRequest.getVal("cKey_" + m_baseStudy);
    Check chk = new Check(m_baseStudy, sKey);
    m_errorMessage = chk.hasAccess(m_is, m_wr);
    if (m_errorMessage != null) return false;
    // Without explicit cGr values the expanded study opens with all its priors that the user may
    // open, each with a key made for this session.
    if (gl == null)
    {
      m_openAllPriors = true;
      m_studies.add(chk);
      // The result is advanced and positioned on the base study's row before expandRow reads its
      // priors.
      m_wr.next();
      m_wr.findRowByID(m_baseStudy);
      SingleRowResult[] pr = m_wr.expandRow(m_is, true);
      for (int i=0; i<pr.length; i++)
      {
        String priorStudy = pr[i].getRowID();
	String key = IMKey.genStudyKey(priorStudy, m_is._sid);
	chk = new Check(priorStudy, key);
	// A prior without access is skipped silently, whereas an explicit study without access aborts
	// the whole request.
	if (new Check(priorStudy, null).hasAccess(m_is, m_wr) == null)
          m_studies.add(chk);
      }
    }
    else
    {
      // Each cGr study needs its own cKey_<study>; the first failure stops the loop, and studies
      // already added are then ignored because the error page is sent.
      for (int i=0; i<gl.length; i++)
      {
        String sStudyKey = m_is.imRequest.getVal("cKey_" + gl[i]);
        chk = new Check(gl[i], sStudyKey);
        m_errorMessage = chk.hasAccess(m_is, m_wr);
        if (m_errorMessage != null) return false;
        m_studies.add(chk);
      }
    }
    return true;
  }
  else if (gl == null) { m_errorMessage = "No studies has been selected."; return false; }
  else if (gl.length == 1)
  {
    // A single study may use a plain cKey; if it is missing, the code falls through to the
    // cKey_<study> loop below. E.g. cGr=S1&cKey=k checks Check(S1, k).
    String sKey = m_is.imRequest.getVal("cKey");
    if (sKey != null)
    {
      Check chk = new Check(gl[0], sKey);
      m_errorMessage = chk.hasAccess(m_is, m_wr);
      if (m_errorMessage != null) return false;
      m_studies.add(chk);
      return true;
    }
  }

  for (int i=0; i<gl.length; i++)
  {
    String sKey = m_is.imRequest.getVal("cKey_" + gl[i]);
    Check chk = new Check(gl[i], sKey);
    m_errorMessage = chk.hasAccess(m_is, m_wr);
    if (m_errorMessage != null)
    {
      return false;
    }
    m_studies.add(chk);
  }

  return true;
} // collectAndCheckStudiesToOpen



//=====================================================================================================================
void sendErrorResponse() throws IOException
{
  // The error text goes both into an "Error" response header and into the red message of the page.
  HttpServletResponse response = m_is.response;
  JspWriter out = m_is.out;

  response.setContentType("text/html");
  response.setHeader("Error", m_errorMessage);
  response.setHeader("Cache-control", "must-revalidate");
  out.println("<HTML><HEAD><TITLE>eRAD PACS - Open study/studies</TITLE>");
  TabBean.writeStyleOnly(m_is);
  out.println("</HEAD><BODY><CENTER>");
  MessageBox mb1 = new MessageBox("Open Error", "50%");
  mb1.setMessage("<font color=\"red\">"+ m_errorMessage +"</font>");
  mb1.addButton(new Button("javascript:self.history.back();", "BUTTON_BACK", "BUTTON_BACK_TITLE"));
  mb1.print(out);
  out.println("</CENTER></BODY></HEAD>");
} // sendErrorResponse



//=====================================================================================================================
public void sendResponse() throws IOException, SQLException, IMException, ClassNotFoundException
{
  // Expects collectAndCheckStudiesToOpen to have run; m_studies is otherwise empty and only
  // session headers are written.
  if (m_errorMessage != null) { sendErrorResponse(); return; }

  String reqID = m_is.imRequest.getVal("ViewSessionID");
  // Appending needs both a non-empty ViewSessionID and Append=true; otherwise a new view session
  // is started.
  boolean isAppend = reqID != null && reqID.length() > 0 && "true".equals(m_is.imRequest.getVal("Append"));
  HttpServletResponse response = m_is.response;
  JspWriter out = m_is.out;

  response.setHeader("Content-type", "application/pb-study");
  response.setHeader("Cache-control", "must-revalidate");

  if (LocalIp.isLocal(m_is.regIP)) m_is.out.println("# Local: true");
  m_is.out.println("# Append: "+ isAppend);
  m_is.out.println("# Compression: cw1");
  m_is.out.println("# Host: "+ m_is.httpx_host);

  ViewSessionProps vsp = null;
  // LOGIN_TMP holds the .vid files; it is created if missing.
  File tmpFile = new File(IMEnvBase.getEnv("LOGIN_TMP"));
  tmpFile.mkdirs();

  File vid;
  String studyOwnerSid = reqID;
  if (isAppend)
  {
    // The requested session file must resolve directly inside LOGIN_TMP; an ID such as "../x"
    // resolves elsewhere and raises an IOException before anything is written.
    vid = new File(tmpFile, reqID +".vid");
    File vidParent = vid.getCanonicalFile().getParentFile();
    if (vidParent == null || !vidParent.equals(tmpFile.getCanonicalFile()))
      throw new IOException("Invalid view session ID: " + reqID);
  }
  else
  {
    // A new session file is named from the current milliseconds plus a random part; the session ID
    // is the name up to the first '.'.
    vid = File.createTempFile(System.currentTimeMillis()+"", ".vid", tmpFile);
    String vidName = vid.getName();
    studyOwnerSid = vidName.substring(0, vidName.indexOf('.'));
  }

  // Saved properties are read only when appending; when none are found, a fresh set is made with
  // the same ID.
  if (isAppend) vsp = ViewSessionProps.readVSP(studyOwnerSid);
  if (vsp == null) vsp = new ViewSessionProps(studyOwnerSid);

  StringBuffer sbThisURL = new StringBuffer(256);
  sbThisURL.append("/cases/getpbs.jsp?cContext="+ m_context);
  // When all priors were opened, ThisURL carries only cExpMain, so reloading it expands the base
  // study again instead of fixing the list.
  if (!m_openAllPriors)
  {
    for (Check chk : m_studies)
    {
      sbThisURL.append("&cGr="+chk.getStudy());
      if (chk.getKey() != null)
        sbThisURL.append("&cKey_"+chk.getStudy()+"="+Helper.URLEncode(chk.getKey()));
    }
  }
  if (m_isExpanded) sbThisURL.append("&cExpMain=").append(m_baseStudy);
  if (m_bPrevNext) sbThisURL.append("&cPrevNext=true");
  sbThisURL.append("&cClone=false");

  out.println("# FrameRequest: /cases/frame.jsp?f=");
  out.println("# DocumentRequest: /cases/document.jsp?f=");
  out.println("# SessionID: "+m_is.regCookie);
  if (m_is.regID != null) out.println("# UserName: "+m_is.regID);
  if (m_is.regRights != null) out.println("# UserRights: "+m_is.regRights);
  out.println("# ViewSessionID: "+studyOwnerSid);
  out.println("# ThisURL: "+sbThisURL);

  // Previous/next links are printed only for an expanded study or a single selected study.
  if (m_bPrevNext && (m_isExpanded || m_studies.size() == 1))
  {
    printPrevNextPart(m_isExpanded ? m_baseStudy : m_studies.firstElement().getStudy());
  }
  printRadiologistsPart(out);
  printTranscriptionistsPart(out);

  printDocumentTypePart(m_is);
  out.println("# MultiPart: Yes");

  // The file is opened in append mode when appending, so earlier study sections stay in place.
  try (BufferedWriter bw = new BufferedWriter(new FileWriter(vid, isAppend)))
  {
    for (Check chk : m_studies)
    {
      String study = chk.getStudy();
      // A study already in the session, whether repeated in the request or opened earlier, gets no
      // file section and no per-study headers.
      if (vsp.m_openStudies.contains(study)) continue;
      vsp.m_openStudies.add(study);
      // Each section is "[study]" followed by the study's current fingerprint lines, one per line.
      bw.write("["+study+"]\n");
      String[] acc = StudyToolbox.getCurrentFingerprint(study);
      for (int i=0; i<acc.length; i++) bw.write(acc[i]+"\n");

      printPerStudyPart(chk, vsp, null);

    }
  }

  // The study state map is filled only for a new session; an appended session keeps its saved map.
  if (!isAppend) vsp.fillStudyStatesMap(m_is);

  vsp.saveVSP();

} // sendResponse


} // class GetpbsToolbox


//=====================================================================================================================

/*
 * Renders the button block of a report page as an HTML table of three rows: print-friendly and
 * back-to-list, then open and edit, then dictate. Print-friendly, batch-approving and
 * viewer-editing modes get only a non-breaking space. Each button is either a link built from
 * session variables, request parameters and the user's regRights letters, or a button made with
 * the third argument true and no anchor when the mode or rights exclude it. init, checkProperties
 * and checkMandatory do nothing, so the output depends only on the session state at render time.
 */
package mellevex.layout.macro.complex;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.RedirectToolbox;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;

public class ReportButtonsMacro extends Macro {
    public ReportButtonsMacro(LayoutPart tlp) {
        super(tlp);
    }

    public void init() throws IMException {
        return ;
    }

    public void checkProperties() throws IMException {
        return ;
    }

    public void checkMandatory(Validator v) {
    }

    public String getHtml(String sIndent, OperatingMode ltOm,
                          LayoutDataSource ds, String idPrefix) {
        if (ltOm.equals(PRINTFRIENDLY) 
                || ltOm.equalsStrict(BATCHAPPROVING)
                || VIEWEREDITING.equalsStrict(ltOm))
            return sIndent + "&nbsp;";
        else {
            // A missing or empty ParentSession adds nothing. Otherwise it becomes an encoded query
            // fragment, e.g. abc gives "&ParentSession=abc", which is appended to the local links.
            String sParentSession = ds.getSession().imRequest.getVal("ParentSession");
            if (sParentSession == null || sParentSession.length() <= 0)
                sParentSession = "";
            else
                sParentSession = "&ParentSession=" + Helper.URLEncode(sParentSession);
            String refererHost = null;
            // links to the cases pages drop the parent session when a referer host is given that
            // redirect.conf names as a server
            String sCasesParentSession = sParentSession;
            String refererValue = ds.getSession().imRequest.getVal("RefererHost");
            // A recognised referer also replaces the cases base URL below with refererHost +
            // "/cases/".
            if (refererValue != null && refererValue.length() > 0 && RedirectToolbox.isRedirectServer(refererValue)) {
            	refererHost = refererValue;
    			sCasesParentSession = "";
            }
    		
            String sHTML = "";
            // In editing mode the print and back cells become unlinked buttons and the edit cell
            // switches to study editing.
            boolean bEdit = ltOm.equals(EDITING);
            boolean bReportRight = "true".equals(ds.getSession().sessionVariables.getProperty("bReportRight"));
            String urlName = ds.getSession().sessionVariables.getProperty("urlName");
            String sBack = ds.getSession().sessionVariables.getProperty("back");
            String sStudy = ds.getSession().sessionVariables.getProperty("study");
            // The E and O letters in regRights gate the edit-study and open buttons; R is checked
            // further down for the report and dictate links.
            boolean bEditRight = ds.getSession().regRights.indexOf('E') != -1;
            boolean bOpenRight = ds.getSession().regRights.indexOf('O') != -1;
            boolean bhasImages = "true".equals(ds.getSession().sessionVariables.getProperty("HasImages", "false"));
            // The URL built here has no query string; the query is carried separately in
            // sLoginReferer.
            String sThisUrl = ds.getSession().httpx_host + ds.getSession().request.getRequestURI();
            int i = sThisUrl.indexOf(urlName);
            String sCasesUrl = (refererHost == null ? sThisUrl.substring(0, i) : refererHost + "/cases/");
            String sLoginReferer = ds.getSession().request.getQueryString();
            // With no query string, the return target is rebuilt from the study, adding cOp=Edit
            // in editing mode, so the login-back link returns to the same view.
            if (sLoginReferer == null) {
            		sLoginReferer = "cGr=" + sStudy;
            		if (bEdit) sLoginReferer += "&cOp=Edit";
            }
            // Encoded because it is placed after "cLoginBack=...?" inside another link's query;
            // unencoded, its & characters would split into parameters of the outer link.
            sLoginReferer = Helper.URLEncode(sLoginReferer);
            // Echoes the computed flags in an HTML comment, so the page source shows which
            // branches were taken.
            sHTML += sIndent + "<!-- bEdit=" + bEdit + ", bReportRight=" + bReportRight + ", bEditRight=" + bEditRight;
            sHTML += ", bOpenRight=" + bOpenRight + ", bHasImages=" + bhasImages + " -->\n";
            sHTML += sIndent + "<TABLE border=0 cellpadding=0 cellspacing=0>\n";
            String sIndentInner = indent(sIndent);
            sHTML += sIndentInner + "<TR>\n";
            String sIndentInnerInner = indent(sIndentInner);
            sHTML += sIndentInnerInner + "<TD align=center>\n";
            String sIndentInnerInnerInner = indent(sIndentInnerInner);
            if (bEdit) {
                sHTML += JSHelper.getJsLocalizedButton("BUTTON_PRINT_FRIENDLY",
                                                       "BUTTON_PRINT_FRIENDLY",
                                                       true);
            } else {
                String imageSize =
                    ds.getSession().sessionVariables.getProperty("imageSize");
                // cSize is added only when the imageSize session variable is set; the print view
                // opens through the page's openPrintFriendly script.
                sHTML += sIndentInnerInnerInner + "<A HREF=\"javascript:openPrintFriendly('" +
                    urlName + "?cGr=" + sStudy + sParentSession + "&cPrintFriendly=true" + (imageSize == null ? "" : "&cSize=" + imageSize) +
                    "')\" onMouseOver=\"window.status='Print Friendly'; return true\">";
                sHTML += JSHelper.getJsLocalizedButton("BUTTON_PRINT_FRIENDLY",
                                                       "BUTTON_PRINT_FRIENDLY",
                                                       false);
                sHTML += "</a>\n";
            }
            sIndentInnerInnerInner = unIndent(sIndentInnerInnerInner);
            sHTML += sIndentInnerInnerInner + "</TD>\n";
            sHTML += sIndentInnerInnerInner + "<TD align=center>\n";
            sIndentInnerInnerInner = indent(sIndentInnerInnerInner);
            sHTML += sIndentInnerInnerInner;
            if (bEdit) {
                sHTML += JSHelper.getJsLocalizedButton("BUTTON_BACK_TO_LIST",
                                                       "BUTTON_NULL", true) + "\n";
            } else {
                // sBack comes from the session variables and is inserted into the link as given.
                sHTML += "<A href=\"" +  sBack + "\">";
                sHTML += JSHelper.getJsLocalizedButton("BUTTON_BACK_TO_LIST",
                                                       "BUTTON_NULL", false);
                sHTML += "</a>\n";
            }
            sIndentInnerInnerInner = unIndent(sIndentInnerInnerInner);
            sHTML += sIndentInnerInnerInner + "</TD>\n";
            sIndentInnerInner = unIndent(sIndentInnerInnerInner);
            sHTML += sIndentInnerInner + "</TR>\n";
            sHTML += sIndentInnerInner + "<TR>\n";
            sIndentInnerInner = indent(sIndentInnerInner);
            sHTML += sIndentInnerInner + "<TD align=center>\n";
            sIndentInnerInnerInner = indent(sIndentInnerInner);
            // Open needs the O right, non-editing mode and a HasImages value of "true" (default
            // "false"). The link goes to getpbs.jsp under the cases base, with cLoginBack pointing
            // back to this page.
            if (bOpenRight && !bEdit && bhasImages) {
	          sHTML += sIndentInnerInnerInner + "<A HREF=\"" + sCasesUrl + "getpbs.jsp?cGr=" + sStudy + sCasesParentSession +
	          		"&cLoginBack=" + sThisUrl + "?" + sLoginReferer +
	          		"\" onMouseOver=\"window.status='Open Study'; return true\">";
              sHTML += JSHelper.getJsLocalizedButton("BUTTON_OPEN",
                                                     "BUTTON_OPEN_TITLE", false);
              sHTML += "</a>\n";
            } else {
              sHTML += sIndentInnerInnerInner;
              sHTML += JSHelper.getJsLocalizedButton("BUTTON_OPEN",
                                                     "BUTTON_OPEN_DISABLED", true) + "\n";
            }
            sIndentInnerInnerInner = unIndent(sIndentInnerInnerInner);
            sHTML += sIndentInnerInnerInner + "</TD>\n";
            sHTML += sIndentInnerInnerInner + "<TD align=center>\n";
            sIndentInnerInnerInner = indent(sIndentInnerInnerInner);
            if (bReportRight && !bEdit) {
                String sKey = "BUTTON_EDIT_REPORT";
                // gui.conf is read on every render. reportEditor defaults to viewer, and only the
                // value server makes the button submit editForm with the Edit operation instead of
                // linking to getpbs.jsp.
                IMProperties gconf = new IMProperties();
                gconf.recRead(IMEnvBase.getEnv("CONF") + "/gui.conf");
                if (gconf.getProperty("reportEditor", "viewer").equals("server")) {
                		sHTML += sIndentInnerInnerInner + "<A HREF=\"javascript:doSubmit(self.document.editForm,'Edit');\" ";
                		sHTML += "onMouseOver=\"window.status='Edit Report'; return true\">";
                } else {
                		sKey = "BUTTON_DICTATE";
                		// Users without the R letter get cTranscribe instead of cEditReport; in
                		// both cases the button title key becomes BUTTON_DICTATE.
                		String sDictate = "cEditReport";
                		if (ds.getSession().regRights.indexOf('R') == -1)
                			sDictate = "cTranscribe";
          		  sHTML += sIndentInnerInnerInner + "<A HREF=\"" + sCasesUrl + "getpbs.jsp?" + sDictate + "=true&cGr=" + sStudy + sCasesParentSession +
          		  		"&cLoginBack=" + sThisUrl + "?" + sLoginReferer +
          		  		"\" onMouseOver=\"window.status='Dictate'; return true\">";
                }
                sHTML += JSHelper.getJsLocalizedButton("BUTTON_EDIT", sKey, false);
                sHTML += "</a>\n";
            } else if (bEdit && bEditRight) {
              // The edit-study link carries the lock ID that IMLock.getLockIDFromIS takes from the
              // current session.
              sHTML += sIndentInnerInnerInner + "<A HREF=\"edit.jsp?cStudy=" + sStudy + sParentSession +
                  "&cIMLockID=" + IMLock.getLockIDFromIS(ds.getSession()) + "\" " +
                  "onMouseOver=\"window.status='Edit Study'; return true\">";
              sHTML += JSHelper.getJsLocalizedButton("BUTTON_EDIT_STUDY",
                                                     "BUTTON_EDIT_STUDY", false);
              sHTML += "</a>\n";
            } else if (bEdit && !bEditRight) {
              sHTML += sIndentInnerInnerInner;
              sHTML += JSHelper.getJsLocalizedButton("BUTTON_EDIT_STUDY",
                                                     "BUTTON_EDIT_STUDY_DISABLED_TITLE", true) + "\n";
            } else {
              // Reached only outside editing mode when bReportRight is not "true", so the disabled
              // edit-report button is shown.
              sHTML += sIndentInnerInnerInner;
              sHTML += JSHelper.getJsLocalizedButton("BUTTON_EDIT_REPORT",
                                                     "BUTTON_EDIT_REPORT_DISABLED_TITLE", true) + "\n";
            }
            sIndentInnerInnerInner = unIndent(sIndentInnerInnerInner);
            sHTML += sIndentInnerInnerInner + "</TD>\n";
            sIndentInnerInner = unIndent(sIndentInnerInnerInner);
            sHTML += sIndentInnerInner + "</TR>\n";
            sHTML += sIndentInnerInner + "<TR>\n";
            sIndentInnerInner = indent(sIndentInnerInner);
            sHTML += sIndentInnerInner + "<TD align=center>\n";
            sIndentInnerInnerInner = indent(sIndentInnerInner);
            // Dictation needs both the bReportRight session flag and the R letter in regRights,
            // and is never linked in editing mode.
            if (bReportRight && !bEdit
            		&& ds.getSession().regRights.indexOf('R') != -1) {
              sHTML += sIndentInnerInnerInner + "<A HREF=\"" + sCasesUrl + "getpbs.jsp?cDictate=true&cGr=" + sStudy + sCasesParentSession +
              		"&cLoginBack=" + sThisUrl + "?" + sLoginReferer +
              		"\" onMouseOver=\"window.status='Dictate'; return true\">";
              sHTML += JSHelper.getJsLocalizedButton("BUTTON_DICTATE",
                                                     "BUTTON_DICTATE_TITLE", false);
              sHTML += "</a>\n";
            } else {
              sHTML += sIndentInnerInnerInner;
              sHTML += JSHelper.getJsLocalizedButton("BUTTON_DICTATE",
                                                     "BUTTON_DICTATE_DISABLED_TITLE", true) + "\n";
            }
            sIndentInnerInnerInner = unIndent(sIndentInnerInnerInner);
            sHTML += sIndentInnerInnerInner + "</TD>\n";
            sIndentInnerInner = unIndent(sIndentInnerInnerInner);
            sHTML += sIndentInnerInner + "</TR>\n";
            sIndentInner = unIndent(sIndentInnerInner);
            sHTML += sIndentInner + "</Table>\n";
            return sHTML;
        }
    }
}

package mellevex.http.tabs;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;

public class TabBean
{
	/**
	 * Writes one STYLE block with the row, error and button classes; IOExceptions from the writer
	 * pass through.
	 */
	public static void writeStyleOnly(IMSession is) throws IOException {
		is.out.println("<STYLE type=\"text/css\">");
		is.out.println(".HeaderRow { background-color: #c0c8d8; font-weight: bold; }");
		is.out.println(".DataRow { background-color: #ffffff; }");
		is.out.println(".BgShadow { background-color: #e8e8e8; }");
		is.out.println(".FontError { color: red; }");
		is.out.println(".Button { border: 1px outset #888; padding: 1px 6px; background-color: #dde; }");
		is.out.println(".ButtonDisabled { border: 1px solid #bbb; padding: 1px 6px; color: #999; }");
		is.out.println("</STYLE>");
	}

	/*
	 * LICENCE STAND-IN. The licence server cannot be had here, so no licence is ever granted:
	 * checkLicense always refuses and hasLicense is always false. No setting, file, date or key
	 * turns a licence on.
	 */
	public static void checkLicense(IMSession is, boolean dicomProcess) throws IMException {
		throw new IMException("No licence: the licence stand-in refuses every check.");
	}

	/** Licence stand-in: always false (see checkLicense). */
	public static boolean hasLicense(int feature) {
		return false;
	}
}

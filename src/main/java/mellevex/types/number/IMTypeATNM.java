package mellevex.types.number;

import mellevex.types.IMType;

/**
 * The attachments of a study.
 */
public class IMTypeATNM extends IMType
{
	/**
	 * The DICOM SOP class UID that isPDFAttachmentClause compares with.
	 */
	public static final String PDF_SOPCLASS = "1.2.840.10008.5.1.4.1.1.104.1";

	protected IMTypeATNM(String code) {
		super(code);
	}

	/** The SQL condition that an object is an encapsulated PDF. */
	public static String isPDFAttachmentClause() {
		// Quoted as an SQL string literal: SOPCLUID='1.2.840.10008.5.1.4.1.1.104.1'.
		return "SOPCLUID='" + PDF_SOPCLASS + "'";
	}
}

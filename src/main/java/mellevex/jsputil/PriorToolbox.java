package mellevex.jsputil;

import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

/**
 * The studies of a study's patient.
 */
public class PriorToolbox
{
	/**
	 * Unlike WorklistTableParams, reads no saved list and adds no RPHN filter.
	 */
	public static TableParams createTableParams(IMSession is) {
		TableParams tp = new TableParams(is);
		tp.setFields(WorklistTableParams.DEFAULT_FIELDS);
		return tp;
	}

	/** The patient's studies with the params' fields and filters, the study itself among them. */
	public static RelevantResult getPriorResult(IMSession is, String study, TableParams tp, int level, String host,
			boolean remote) {
		// The shared field manager must exist before the descriptor gets it; level, host and
		// remote play no part.
		GetpbsToolbox.checkAndCreateFieldManager();
		TableDescriptor td = new TableDescriptor();
		td.setFieldManager(GetpbsToolbox.FIELD_MANAGER);
		td.setTableParams(tp);
		return new RelevantResult(is, td, study);
	}
}

package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;

/**
 * The studies of the patient of a study, the study itself among them, with the params' fields
 * and filters.
 */
public class RelevantResult extends WorklistResult
{
	public RelevantResult(IMSession is, TableDescriptor td, String study) {
		// The study is bound twice: once for its own row, once to find its patient's PID.
		super(is, td, false, false, "(STYIUID=? or PID=(select PID from Dcstudy where STYIUID=?))", study, study);
	}
}

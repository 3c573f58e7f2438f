/*
 * Implements the minstatetime expression function, which gives the date and time of the earliest
 * log event with a given state. getResult checks the layout type and that there is exactly one
 * string parameter, and it reports a datetime result. getSQL and getValue both call getResult
 * first, so they apply the same checks. getSQL builds a correlated SQL subquery, while getValue
 * always throws, so the function can only be used through SQL.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.Helper;

/**
*  <b>minstatetime( state )</b> -
*   returns the date and time of the earliest log event with state <i>state</i>.<br><br>
* this function is usable only in layouts for dicom studies and scheduled/non-dicom studies
*/

public class IMExpressionFunctionMinStateTime
	extends IMExpressionFunction {

	public IMExpression getResult( IMExpressionContext context,
								   IMExpression[] params )
		throws IMException {

		// A null layout type passes this check; getSQL rejects a null layout separately.
		String layoutType = context.getLayoutType();
		if ( layoutType != null )
			if ( !"schOrder".equals( layoutType ) && !"pacsStudy".equals( layoutType ) )
				throw new IMException( "Function 'minstatetime' can only be used at SchedulerOrder or Study layouts." );

		int numParams = params.length;
		// Exactly one parameter is accepted; for example, calling it with zero or two parameters
		// throws, and the message includes the count.
		if ( numParams < 1 || numParams > 1 )
			throw new IMException( "Function 'minstatetime' called with " + numParams + " parameters" );
		String resultType = null;
		String paramType = params[0].getType();
		if ( paramType.equals( "string" ) ) {
			resultType = "datetime";
		}
		else {
			throw new IMException( "Function 'minstatetime' called with illegal type: " + paramType );
		}

		return new IMExpression( resultType );
	}

	public IMExpression getSQL( IMExpressionContext context, IMExpression[] params )
		throws IMException {

		// Called only for its checks; the returned expression is discarded.
		getResult( context, params );
		String strResult = "";

		String layoutType = context.getLayoutType();
		if ( layoutType == null )
			throw new IMException( "Function 'minstatetime.getSQL' called with no layout." );

		// Concatenating the date and time columns lets a single min() choose over both at once.
		String selectMin = "( select min( concat(LOGEVENTDATE,LOGEVENTTIME)) from ";
		// ifnull returns the minimum from LogArchiveView when there is one, and otherwise the
		// minimum from LogView. Each subquery is tied to the outer row by ORDERID for schOrder
		// layouts, and by STYIUID against Dcstudy for any other layout.
		String cmdLine = "ifnull( " + selectMin + "LogArchiveView where LOGSTATE=" + params[0].getSQL() + " && ";
		if ( "schOrder".equals( layoutType ) )
			cmdLine += "LogArchiveView.ORDERID=SchedulerOrder.ORDERID )," + selectMin;
		else
			cmdLine += "LogArchiveView.STYIUID=Dcstudy.STYIUID )," + selectMin;
		cmdLine += "LogView where LOGSTATE=" + params[0].getSQL() + " && ";
		if ( "schOrder".equals( layoutType ) )
			cmdLine += "LogView.ORDERID=SchedulerOrder.ORDERID ) )";
		else
			cmdLine += "LogView.STYIUID=Dcstudy.STYIUID ) )";
		strResult += "( select " + IMTypeDA_TM.getMySQLClause( cmdLine ) + " )";
		return new IMExpression( "datetime", strResult );
	}

	public IMExpression getValue( IMExpressionContext context, IMExpression[] params )
		throws IMException {

		getResult( context, params );
		throw new IMException( "Function 'getValue' is not implemented in 'minstatetime'" );
	}


	/**
	 * Adds one column id chosen by layout type: schOrder layouts get one id, and any other
	 * non-null layout gets the other. A null layout adds nothing.
	 */
	public void addInvolvedColids( IMExpressionContextLayout context )
		throws IMException {

		Helper.DEBUG( "addInvolvedColids called" );
		String layoutType = context.getLayoutType();
		if ( layoutType != null )
			if ( "schOrder".equals( layoutType ) )
				context.m_colids.add( "0ZID" );
			else
				context.m_colids.add( "SYUI" );
	}

}

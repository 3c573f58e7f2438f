/*
 * Provides a one-argument function whose result is a datetime: the latest concatenated
 * LOGEVENTDATE and LOGEVENTTIME among log rows with LOGSTATE at most the argument, for the
 * SchedulerOrder or Dcstudy row of the enclosing query. getResult validates the layout, exactly
 * one argument and its string type. getSQL and getValue call it before doing anything else. getSQL
 * emits nested MySQL subqueries, and getValue always ends in an exception. addInvolvedColids adds
 * a layout-dependent column id.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.Helper;

public class IMExpressionFunctionAtMostStateMaxTime
    extends IMExpressionFunction
{
  public IMExpressionFunctionAtMostStateMaxTime()
  {
    super();
  }

  public IMExpression getResult( IMExpressionContext cxt, IMExpression[] ps )
      throws IMException
  {
    String layoutType=cxt.getLayoutType();
    // Only no layout, 'schOrder' or 'pacsStudy' passes; other layout types throw before the
    // argument count is checked.
    if( layoutType==null || "schOrder".equals(layoutType) || "pacsStudy".equals(layoutType)) {
    	//no layout, order layout and study layout are allowed
    } else
     throw new IMException("Function 'atmoststatemaxtime' can only be used at SchedulerOrder or Study layouts.");
    int n=ps.length;
    // Rejects both zero and two or more arguments.
    if( n<1 || n>1 )
      throw new IMException( "Function 'atmoststatemaxtime' called with "+
                             n+" parameters" );
    String sType1=ps[ 0 ].getType();
    if( sType1.equals( "string" ) ) {
    	return new IMExpression("datetime");
    }
    throw new IMException( "Function 'atmoststatemaxtime' called with illegal type: "+sType1 );
  }

 
  public IMExpression getSQL( IMExpressionContext cxt, IMExpression[] ps )
      throws IMException
  {
    Helper.DEBUG("maxstate getsql called");
    // Rerun because in SQL mode the evaluator goes straight to getSQL.
    getResult( cxt, ps );
    String myQuery="";

    String layoutType=cxt.getLayoutType();
    // A null layout is accepted by getResult but not here, because both subqueries correlate with
    // an outer order or study table.
    if(layoutType==null)
      throw new IMException("Function 'atmoststatemaxtime.getSQL' called with no layout.");

    myQuery+="( select max( concat(LOGEVENTDATE,LOGEVENTTIME)) from ";
    //first sub-query for LogView
    myQuery="ifnull( "+myQuery;
    myQuery+="LogView";
    // The comparison is <=, and the argument SQL is inserted verbatim into both subqueries.
    myQuery+=" where LOGSTATE<="+ps[0].getSQL()+" && ";
    if("schOrder".equals(layoutType))
      myQuery+="LogView.ORDERID=SchedulerOrder.ORDERID ),";
    else
      myQuery+="LogView.STYIUID=Dcstudy.STYIUID ),";

    //second query for LogArchiveView
    myQuery+= "( select max( concat(LOGEVENTDATE,LOGEVENTTIME)) from ";
    myQuery+="LogArchiveView";
    myQuery+=" where LOGSTATE<="+ps[0].getSQL()+" && ";
    // A 'pacsStudy' layout, the only other one getResult lets through, joins on Dcstudy.STYIUID.
    if("schOrder".equals(layoutType))
      myQuery+="LogArchiveView.ORDERID=SchedulerOrder.ORDERID ) )";
    else
      myQuery+="LogArchiveView.STYIUID=Dcstudy.STYIUID ) )";
    // IMTypeDA_TM.getMySQLClause wraps the combined expression, and the outer select makes it a
    // scalar subquery.
    myQuery= "( select "+IMTypeDA_TM.getMySQLClause(myQuery)+" )";
    Helper.DEBUG("maxstateQuery:" +myQuery);

    return new IMExpression( "datetime", myQuery );
  }

  public IMExpression getValue( IMExpressionContext cxt, IMExpression[] ps )
      throws IMException
  {
    getResult( cxt, ps );
    throw new IMException( "Function 'getValue' is not implemented in 'atmoststatemaxtime'" );
  }

  public void addInvolvedColids(IMExpressionContextLayout cxt)
  throws IMException {
    Helper.DEBUG("addInvolvedColids called");
    String layoutType=cxt.getLayoutType();
    if(layoutType==null) {
      //no layout: nothing to add
    } else {
      // '0ZID' is added for 'schOrder' and 'SYUI' for any other non-null layout type.
      if("schOrder".equals(layoutType))
        cxt.m_colids.add("0ZID");
      else
        cxt.m_colids.add("SYUI");
    }
  }  
  
}

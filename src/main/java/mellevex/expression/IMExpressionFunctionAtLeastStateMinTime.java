/*
 * Provides a one-argument function whose result is a datetime: the earliest concatenated
 * LOGEVENTDATE and LOGEVENTTIME among log rows with LOGSTATE at least the argument, for the
 * SchedulerOrder or Dcstudy row of the enclosing query. getResult checks the layout, the arity and
 * a string argument type, and getSQL and getValue rerun it first. getSQL builds the MySQL
 * subquery, and getValue only throws. addInvolvedColids registers a column id for the layout.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.Helper;

public class IMExpressionFunctionAtLeastStateMinTime
    extends IMExpressionFunction
{
  public IMExpressionFunctionAtLeastStateMinTime()
  {
    super();
  }

  public IMExpression getResult( IMExpressionContext cxt, IMExpression[] ps )
      throws IMException
  {
    String layoutType=cxt.getLayoutType();
    // The allowed layouts are none, 'schOrder' and 'pacsStudy'; any other layout type is rejected
    // before the arguments are looked at.
    if( layoutType==null || "schOrder".equals(layoutType) || "pacsStudy".equals(layoutType)) {
    	//no layout, order layout and study layout are allowed
    } else
     throw new IMException("Function 'atleaststatemintime' can only be used at SchedulerOrder or Study layouts.");
    int n=ps.length;
    if( n<1 || n>1 )
      throw new IMException( "Function 'atleaststatemintime' called with "+
                             n+" parameters" );
    String sType1=ps[ 0 ].getType();
    if( sType1.equals( "string" ) ) {
    	return new IMExpression("datetime");
    }
    throw new IMException( "Function 'atleaststatemintime' called with illegal type: "+sType1 );
  }


  public IMExpression getSQL( IMExpressionContext cxt, IMExpression[] ps )
      throws IMException
  {
    // Validation is repeated because the evaluator calls getSQL directly in SQL mode, without a
    // prior getResult.
    getResult( cxt, ps );
    String myQuery="";
    
    String layoutType=cxt.getLayoutType(); 
    // No layout passes getResult but fails here, since each subquery joins to SchedulerOrder or
    // Dcstudy.
    if(layoutType==null)
      throw new IMException("Function 'atleaststatemintime.getSQL' called with no layout.");
   
    myQuery+="( select min( concat(LOGEVENTDATE,LOGEVENTTIME)) from ";
    //first sub-query for LogArchiveView
    myQuery="ifnull( "+myQuery;
    myQuery+="LogArchiveView";
    // The argument's SQL is spliced in unchanged, once in each subquery.
    myQuery+=" where LOGSTATE>="+ps[0].getSQL()+" && ";
    // Given the check in getResult, the only other layout reaching here is 'pacsStudy', which
    // correlates on Dcstudy.STYIUID.
    if("schOrder".equals(layoutType))
      myQuery+="LogArchiveView.ORDERID=SchedulerOrder.ORDERID ),";
    else
      myQuery+="LogArchiveView.STYIUID=Dcstudy.STYIUID ),";
      
    //second sub-query for LogView, since the order might be found in one or the other
    myQuery+="( select min( concat(LOGEVENTDATE,LOGEVENTTIME)) from ";      
    myQuery+="LogView";
    myQuery+=" where LOGSTATE>="+ps[0].getSQL()+" && ";
    if("schOrder".equals(layoutType))
      myQuery+="LogView.ORDERID=SchedulerOrder.ORDERID ) )";
    else
      myQuery+="LogView.STYIUID=Dcstudy.STYIUID ) )";
    // The ifnull expression is wrapped by IMTypeDA_TM.getMySQLClause inside a scalar select, and
    // the result is typed datetime.
    myQuery= "( select "+IMTypeDA_TM.getMySQLClause(myQuery)+" )";
    
    
    return new IMExpression( "datetime", myQuery );
  }

  public IMExpression getValue( IMExpressionContext cxt, IMExpression[] ps )
      throws IMException
  {
    getResult( cxt, ps );
    throw new IMException( "Function 'getValue' is not implemented in 'atleaststatemintime'" );
  }

  public void addInvolvedColids(IMExpressionContextLayout cxt)
  throws IMException {
    Helper.DEBUG("addInvolvedColids called");
    String layoutType=cxt.getLayoutType(); 
    if(layoutType==null) {
      //no layout: nothing to add
    } else {
      // The order layout adds '0ZID', and every other non-null layout adds 'SYUI'.
      if("schOrder".equals(layoutType))
        cxt.m_colids.add("0ZID");
      else
        cxt.m_colids.add("SYUI"); 
    }    
  }  
}

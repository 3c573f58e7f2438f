/*
 * Provides a one-argument function whose result is a datetime: the latest concatenated
 * LOGEVENTDATE and LOGEVENTTIME among log rows whose LOGSTATE equals the argument, for the
 * SchedulerOrder or Dcstudy row of the enclosing query. getResult checks the layout, a single
 * argument and a string type, and both getSQL and getValue begin by calling it. getSQL assembles
 * the MySQL text, and getValue only throws. addInvolvedColids adds one column id chosen by layout.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.Helper;

public class IMExpressionFunctionMaxStateTime
    extends IMExpressionFunction
{
  public IMExpressionFunctionMaxStateTime()
  {
    super();
  }

  public IMExpression getResult( IMExpressionContext cxt, IMExpression[] ps )
      throws IMException
  {
    String layoutType=cxt.getLayoutType();
    // No layout, 'schOrder' and 'pacsStudy' are accepted; every other layout type throws here.
    if( layoutType==null || "schOrder".equals(layoutType) || "pacsStudy".equals(layoutType)) {
    	//no layout, order layout and study layout are allowed
    } else
     throw new IMException("Function 'maxstatetime' can only be used at SchedulerOrder or Study layouts.");
    int n=ps.length;
    // The count must be exactly one.
    if( n<1 || n>1 )
      throw new IMException( "Function 'maxstatetime' called with "+
                             n+" parameters" );
    String sType1=ps[ 0 ].getType();
    if( sType1.equals( "string" ) ) {
    	return new IMExpression("datetime");
    }
    throw new IMException( "Function 'maxstatetime' called with illegal type: "+sType1 );
  }

 
  public IMExpression getSQL( IMExpressionContext cxt, IMExpression[] ps )
      throws IMException
  {
    Helper.DEBUG("maxstate getsql called");
    // Checked again since the evaluator's SQL mode calls getSQL without calling getResult.
    getResult( cxt, ps );
    String myQuery="";
    
    String layoutType=cxt.getLayoutType(); 
    // A null layout is rejected only at this point, because the generated SQL must join to
    // SchedulerOrder or Dcstudy.
    if(layoutType==null)
      throw new IMException("Function 'maxstatetime.getSQL' called with no layout.");
   
    myQuery+="( select max( concat(LOGEVENTDATE,LOGEVENTTIME)) from ";
    //first sub-query for LogView
    myQuery="ifnull( "+myQuery;
    myQuery+="LogView";
    // Unlike the at-most and at-least variants this matches the state exactly with '=', and the
    // argument SQL appears in both subqueries.
    myQuery+=" where LOGSTATE="+ps[0].getSQL()+" && ";
    if("schOrder".equals(layoutType))
      myQuery+="LogView.ORDERID=SchedulerOrder.ORDERID ),";
    else
      myQuery+="LogView.STYIUID=Dcstudy.STYIUID ),";
      
    //second query for LogArchiveView
    myQuery+= "( select max( concat(LOGEVENTDATE,LOGEVENTTIME)) from ";      
    myQuery+="LogArchiveView";
    myQuery+=" where LOGSTATE="+ps[0].getSQL()+" && ";
    // Any layout other than 'schOrder' that gets here is 'pacsStudy' and is joined through
    // Dcstudy.STYIUID.
    if("schOrder".equals(layoutType))
      myQuery+="LogArchiveView.ORDERID=SchedulerOrder.ORDERID ) )";
    else
      myQuery+="LogArchiveView.STYIUID=Dcstudy.STYIUID ) )";
    // The result is wrapped by IMTypeDA_TM.getMySQLClause in a scalar select and typed datetime.
    myQuery= "( select "+IMTypeDA_TM.getMySQLClause(myQuery)+" )";
    Helper.DEBUG("maxstateQuery:" +myQuery);
    
    
    return new IMExpression( "datetime", myQuery );
  }

  public IMExpression getValue( IMExpressionContext cxt, IMExpression[] ps )
      throws IMException
  {
    getResult( cxt, ps );
    throw new IMException( "Function 'getValue' is not implemented in 'maxstatetime'" );
  }

  public void addInvolvedColids(IMExpressionContextLayout cxt)
  throws IMException {
    Helper.DEBUG("addInvolvedColids called");
    String layoutType=cxt.getLayoutType(); 
    if(layoutType==null) {
      //no layout: nothing to add
    } else {
      // The order layout contributes '0ZID', and any other non-null layout contributes 'SYUI'.
      if("schOrder".equals(layoutType))
        cxt.m_colids.add("0ZID");
      else
        cxt.m_colids.add("SYUI"); 
    }    
  }  
  
}

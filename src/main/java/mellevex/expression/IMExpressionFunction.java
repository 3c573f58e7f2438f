package mellevex.expression;

import mellevex.exception.IMException;

/**
 * A function or operator implementation. It is instantiated by reflection, so every subclass needs
 * a public no-argument constructor.
 */
public abstract class IMExpressionFunction
{
  public IMExpressionFunction()
  {
        
  }
 
  public void addInvolvedColids(IMExpressionContextLayout cxt)
    throws IMException
  {
    //nothing is added, since there is no relation in general between the colid type and its arguments        
  }
  
  public abstract IMExpression getResult( IMExpressionContext cxt, IMExpression[] ps )
      throws IMException;

  public abstract IMExpression getSQL( IMExpressionContext cxt, IMExpression[] ps)
      throws IMException;

  public abstract IMExpression getValue( IMExpressionContext cxt, IMExpression[] ps )
      throws IMException;
}

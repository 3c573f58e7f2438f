/*
 * Turns a formula string into an IMExpression in one of three modes: a type-only syntax check, SQL
 * generation, or a computed value. parse works top-down and recursively. It first splits at the
 * loosest-binding infix operator found outside brackets and quotes. Otherwise it treats a trailing
 * bracket as a function call and splits the arguments on top-level commas, and otherwise it hands
 * the bare text to the IMExpressionContext as a leaf. Operators and functions are
 * IMExpressionFunction subclasses created by reflection from static name-to-class tables, which
 * the static initializer fills once. The public getters only choose the mode and unwrap the
 * result.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class IMExpressionEvaluator
{
  /**
   * parse compares its mode argument with equals against these three strings; a different string
   * is handled by none of its branches.
   */
  public static final String MODE_SYNTAX= "syntax";
  public static final String MODE_SQL="sql";
  public static final String MODE_VALUE="value";
  
  /**
   * The scanners compare one character at a time against these, and parse skips a delimiter with
   * +1, so each bracket, delimiter, quote and escape must stay a single character.
   */
  public static final String CONSTANT_OPENBRACKET="(";
  public static final String CONSTANT_CLOSEBRACKET=")";
  public static final String CONSTANT_PARAMETER_DELIMITER=",";
  public static final String CONSTANT_QUOTE="\"";
  // escape character inside quoted strings
  public static final String CONSTANT_PROTECTOR="\\";

  /**
   * FUNCTIONS maps a function name to its class name; OPERATORS maps an infix operator to its
   * class; PRIORITIES maps the same operator to its binding priority as a decimal string.
   */
  static Properties FUNCTIONS=new Properties();
  /**
   * parse iterates these keys and runs Integer.parseInt on each key's PRIORITIES entry, so an
   * operator registered without a numeric priority fails with NumberFormatException.
   */
  static Properties OPERATORS=new Properties();
  /**
   * A lower number binds more loosely: parse splits first at the operator with the lowest number,
   * so that operator is applied last.
   */
  static Properties PRIORITIES=new Properties();

  /**
   * Registers a class under a function name, an infix operator, or both; a null name or operator
   * skips that table, and sPriority must parse as an int whenever sOperator is given.
   */
  private static void sign(String sFuncName, String sOperator, String sClassName, String sPriority)
  {
    if( sFuncName!=null )
      FUNCTIONS.setProperty( sFuncName, sClassName );
    if( sOperator!=null )
    {
      // An operator shares its class with its function name, so 'a+b' and 'add(a,b)' build the
      // same function class.
      OPERATORS.setProperty( sOperator, sClassName );
      PRIORITIES.setProperty( sOperator, sPriority );
    }
  }

  /**
   * Priorities are 3 for & | ^, 5 for > < =, 10 for + - and 20 for * /. So 'a>b&c<d' splits at '&'
   * into (a>b)&(c<d), and 'a+b*c' splits at '+' into a+(b*c). Every operator is one character,
   * which parse relies on when it starts the right operand at posReverse+1.
   */
  static
  {
    String sPkg="mellevex.expression.";
    // empty function name, used for plain brackets
    sign( "", null, sPkg+"IMExpressionFunctionEmpty", null );
    sign( "add", "+", sPkg+"IMExpressionFunctionAdd", "10" );
    sign( "sub", "-", sPkg+"IMExpressionFunctionSub", "10" );
    sign( "curdatetime", null, sPkg+"IMExpressionFunctionCurrentDateTime", null );
    sign( "mul", "*", sPkg+"IMExpressionFunctionMul", "20" );
    sign( "div", "/", sPkg+"IMExpressionFunctionDiv", "20" );
    sign( "age", null, sPkg+"IMExpressionFunctionAge", null );
    sign( "minstatetime", null, sPkg+"IMExpressionFunctionMinStateTime", null );
    sign( "maxstatetime", null, sPkg+"IMExpressionFunctionMaxStateTime", null );
    sign( "min", null, sPkg+"IMExpressionFunctionMin", null );
    sign( "max", null, sPkg+"IMExpressionFunctionMax", null );
    sign( "count", null, sPkg+"IMExpressionFunctionCount", null );
    sign( "avg", null, sPkg+"IMExpressionFunctionAvg", null );
    sign( "countif", null, sPkg+"IMExpressionFunctionCountIf", null );
    sign( "sum", null, sPkg+"IMExpressionFunctionSum", null );
    sign( "hasvalue", null, sPkg+"IMExpressionFunctionHasValue", null );
    sign( "or", "|", sPkg+"IMExpressionFunctionOr", "3" );
    sign( "and", "&", sPkg+"IMExpressionFunctionAnd", "3" );
    sign( "not", null, sPkg+"IMExpressionFunctionNot", null );
    sign( "xor", "^", sPkg+"IMExpressionFunctionXor", "3" );
    sign( "greater", ">", sPkg+"IMExpressionFunctionGreater", "5" );
    sign( "less", "<", sPkg+"IMExpressionFunctionLess", "5" );
    sign( "equals", "=", sPkg+"IMExpressionFunctionEquals", "5" );
    sign( "if", null, sPkg+"IMExpressionFunctionIf", null );
    sign( "atmoststatemaxtime", null, sPkg+"IMExpressionFunctionAtMostStateMaxTime", null );
    sign( "atleaststatemintime", null, sPkg+"IMExpressionFunctionAtLeastStateMinTime", null );
  }

  /**
   * Instances hold no fields; all parsing state lives in locals and the shared static tables.
   */
  public IMExpressionEvaluator()
  {
        
  }

  /**
   * In syntax mode each function contributes through getResult, so only the type name of the whole
   * formula comes back.
   */
  public String checkSyntax( String sFormula, IMExpressionContext cxt )
      throws IMException
  {
    IMExpression expr=parse( sFormula, cxt, MODE_SYNTAX );
    return( expr==null ? null : expr.getType() );
  }

  public IMExpression getExpressionSQL( String sFormula, IMExpressionContext cxt )
    throws IMException
  {
    // While parsing in SQL mode, a context that is an IMExpressionContextLayout collects column
    // ids from every operator and function applied.
    IMExpression myres = parse( sFormula, cxt, MODE_SQL );
    Helper.DEBUG("getExpressionSQL","result type: " + myres.getType());
    if(myres!=null) {
      if(myres.getSQL()!=null) {
        // A datetime result has its SQL text passed through IMTypeDA_TM.convertFromMySQL before it
        // is returned; other types keep the SQL as built.
        if(myres.getType().equals("datetime")) {
          Helper.DEBUG("getExpressionSQL","converted: " + IMTypeDA_TM.convertFromMySQL(myres.getSQL()));
          myres.setSQL(IMTypeDA_TM.convertFromMySQL(myres.getSQL()));
        }
      }
    }
    return myres;
  }

  public String getSQL( String sFormula, IMExpressionContext cxt)
    throws IMException
  {
    IMExpression expr=getExpressionSQL( sFormula, cxt );
    return(expr==null?null:expr.getSQL());
  }

  public IMExpression getExpressionValue( String sFormula, IMExpressionContext cxt )
      throws IMException
  {
    // In value mode functions are evaluated through getValue, and a leaf whose context value is
    // null makes parse throw instead of returning.
    return parse( sFormula, cxt, MODE_VALUE );
  }

  public String getValue( String sFormula, IMExpressionContext cxt )
      throws IMException
  {
    IMExpression expr=getExpressionValue( sFormula, cxt );
    return( expr==null ? null : expr.getValue() );
  }

  /**
   * Returns the index where sFind first starts outside quotes at bracket depth zero, or -1. The
   * match is tested before the current character changes the depth, so a search for '(' finds the
   * opening bracket itself. Example: in 'max(a,b)' a search for '(' returns 3; in 'a,(b,c)' a
   * search for ',' returns 1 because the second comma is at depth one. A stray ')' throws as soon
   * as the depth goes negative, while unclosed brackets or quotes throw only if no match was found
   * first.
   */
  protected int findOnTopLevel( String sFormula, String sFind )
    throws IMException
  {
    int openbrackets=0;
    boolean inquote=false;
    int j=0;
    // The formula is consumed one character per pass while j counts positions, so the returned
    // index refers to the caller's string.
    while( !"".equals( sFormula ) )
    {
      if( !inquote && openbrackets==0 && sFormula.startsWith( sFind ) ) {
        return j;
      }
      String last=sFormula.substring( 0, 1 );
      if( !inquote && last.equals( CONSTANT_OPENBRACKET ) ) {
        openbrackets++;
      }
      else
        if( !inquote && last.equals( CONSTANT_CLOSEBRACKET ) )
        {
          openbrackets--;
          if( openbrackets<0 ) {
            throw new IMException( "Bracket mismatch!" );
          }
        }
        else
          if( last.equals( CONSTANT_QUOTE ) )
          {
            inquote=!inquote;
          } else if(last.equals( CONSTANT_PROTECTOR )) {	
            if(inquote && sFormula.length()>1) {
              // skip the escaped character
              j++;
              sFormula=sFormula.substring( 1 );
            }
          }
      j++;
      sFormula=sFormula.substring( 1 );
    }
    if( openbrackets!=0 ) {
      throw new IMException( "Bracket mismatch!" );
    }
    if(inquote ) {
        throw new IMException( "Quote mismatch!" );
    }
    return -1;
  }



  /**
   * Mirror of findOnTopLevel scanning from the end: it returns the index of the last character of
   * the rightmost top-level occurrence of sFind, which for a one-character operator is the
   * operator itself. Example: for 'a-(b-c)' and '-', the scan passes ')' to depth one, skips the
   * inner '-', returns to depth zero at '(' and returns 1.
   */
  protected int findOnTopLevelReverse( String sFormula, String sFind )
      throws IMException
  {
    int openbrackets=0;
    boolean inquote=false;
    int j=sFormula.length()-1;
    while( !"".equals( sFormula ) )
    {
      if( !inquote && openbrackets==0 && sFormula.endsWith( sFind ) ) {
        return j;
      }
      String last=sFormula.substring( sFormula.length()-1 );
      if( !inquote && last.equals( CONSTANT_CLOSEBRACKET ) ) {
        openbrackets++;
      }
      else
        if( !inquote && last.equals( CONSTANT_OPENBRACKET ) )
        {
          openbrackets--;
          if( openbrackets<0 ) {
            throw new IMException( "Bracket mismatch!" );
          }
        }
        else
          if( last.equals( CONSTANT_QUOTE ) ) {
            //check if preceeded by Protector
            if(!inquote ||	
              sFormula.length()<=1 ||
              !sFormula.substring(sFormula.length()-2,sFormula.length()-1).equals( CONSTANT_PROTECTOR )) {
              inquote=!inquote;
            } else {
	            // Inside quotes, a quote preceded by a backslash is escaped: the quote is dropped
	            // here and the backslash by the common step below, so the quote state stays
	            // unchanged.
	            j--;
	            sFormula=sFormula.substring( 0, sFormula.length()-1 );
            }
	
          }
      j--;
      sFormula=sFormula.substring( 0, sFormula.length()-1 );
    }
    if( openbrackets!=0 ) {
      throw new IMException( "Bracket mismatch!" );
    }
    if( inquote ) {
        throw new IMException( "Quote mismatch!" );
    }
    return -1;
  }

  protected IMExpression parse( String sFormula, IMExpressionContext cxt, String sMode )
      throws IMException
  {
    Helper.DEBUG( "IMExpression", "Parser, Formula: " + sFormula + " Mode: " + sMode );
    sFormula=sFormula.trim();
    // Reached for a blank formula or a whitespace-only argument such as the inside of '( )'. The
    // context still resolves it under the key "".
    if(sFormula.length()==0) {
      if( sMode.equals( MODE_SYNTAX ) ) {
        return new IMExpression( cxt.getType( "" ) );
      } else if(sMode.equals( MODE_SQL ) ) {
        return new IMExpression( cxt.getType( "" ), cxt.getSQL( "" ), "" );
      } else if( sMode.equals( MODE_VALUE ) ) {
        String myval=cxt.getValue("");
        if(myval==null) {
          throw new IMException( "Value from context is null, formula is empty string" );  
        }
        return new IMExpression( cxt.getType( "" ), "", "", myval );
      }
    }
    String sOperator=null;
    // nPriorityMax holds the lowest priority found so far and posReverse holds its position;
    // operators with a higher number are skipped without scanning.
    int nPriorityMax=Integer.MAX_VALUE;
    String key;
    int posReverse=-1;
    for( Iterator i=OPERATORS.keySet().iterator(); i.hasNext();)
    {
      key=(String)i.next();
      int nPriority=Integer.parseInt( PRIORITIES.getProperty( key ) );

      // Example: in 'a-b-c' the '-' is found at index 3, so the split is 'a-b' and 'c', giving
      // (a-b)-c. In 'a+b-c' both operators have priority 10 and '-' at 3 beats '+' at 1, so the
      // result does not depend on the unordered key iteration of Properties.
      if( nPriority<=nPriorityMax ) {
        // The scan throws on unbalanced brackets or quotes when no match turns up first, so
        // malformed input can fail here.
        int posUsual=findOnTopLevelReverse(sFormula,key);
        // lowest priority wins; on equal priority the rightmost operator wins, so evaluation runs left to right
        if(posUsual!=-1 && 
                (nPriority<nPriorityMax ||
                 posUsual>posReverse))
        { 
          Helper.DEBUG( "IMExpression", "Operand found: " + key );
          sOperator=key;
          posReverse=posUsual;
          nPriorityMax=nPriority;
        }
      }
    }
    if( sOperator!=null )
    {
      String sFormula1=sFormula.substring( 0, posReverse );
      String sFormula2;
      if(posReverse==sFormula.length()) {
        sFormula2="";
      } else {
        sFormula2=sFormula.substring( posReverse+1 );
      }
      // A missing operand is an error, so a leading sign such as '-5' is rejected as a missing
      // left parameter instead of being read as a negative number.
      if( "".equals( sFormula1 ) ) {
        throw new IMException( "Left parameter of operator '"+sOperator+"' is missing (right parameter is"+sFormula2+") !" );    
      }
      if( "".equals( sFormula2 ) ) {
        throw new IMException( "Right parameter of operator '"+sOperator+"' is missing (left parameter is"+sFormula1+") !" );    
      }
      
      // Both operands are parsed in the same mode before the operator class is loaded, so operand
      // errors surface first.
      IMExpression p1=parse( sFormula1, cxt, sMode );
      IMExpression p2=parse( sFormula2, cxt, sMode );
      Class cl;
      IMExpressionFunction f;
      try {
        // The class is loaded and instantiated by reflection on every use. Any failure, including
        // a class that is not an IMExpressionFunction, becomes an IMException.
        cl=Class.forName( OPERATORS.getProperty( sOperator ) );
        f=(IMExpressionFunction)cl.newInstance();
      } catch(Exception ex) {
        throw new IMException( "Cannot assign class to operator: " + sOperator );
      }
      if( sMode.equals( MODE_SYNTAX ) ) {
        return f.getResult( cxt, new IMExpression[] {p1, p2} );
      } else if( sMode.equals( MODE_VALUE ) ) {
        return f.getValue( cxt, new IMExpression[] {p1, p2} );
      } else if( sMode.equals( MODE_SQL ) ) {
        // A layout context collects the function's column ids before the SQL is built.
        if(cxt instanceof IMExpressionContextLayout) {
          f.addInvolvedColids((IMExpressionContextLayout)cxt);
        }
        return f.getSQL( cxt, new IMExpression[] {p1, p2} );
      }
    }

    // Function-call form: the text ends with ')' and has a top-level '('. The name is everything
    // before the first such bracket, and an empty name maps to the plain-bracket function, so
    // '(a+b)' is a call of "" with one argument.
    if(sFormula.substring( sFormula.length()-1 ).equals( CONSTANT_CLOSEBRACKET )) {
      int pos1=findOnTopLevel( sFormula, CONSTANT_OPENBRACKET );
      if( pos1!=-1 )
      {
        // setzt voraus das function Name nicht aufgelöst wird
        String sFunction=sFormula.substring( 0, pos1 );
        Helper.DEBUG( "IMExpression", "Function found: " + sFunction );
        // Names are looked up exactly and case-sensitively, so 'Max(a)' or 'max (a)' is an
        // undefined function.
        String sClassName=FUNCTIONS.getProperty( sFunction );
        if( sClassName==null ) {
          throw new IMException( "Undefined function: "+sFunction );
        }
        Class cl=null;
        IMExpressionFunction f=null;
        try {
          cl=Class.forName( sClassName );
          f=(IMExpressionFunction)cl.newInstance();
        } catch(Exception ex) {
          throw new IMException( "Cannot assign class to function: " + sClassName );
        }
        if( f==null ) {
          throw new IMException( "Cannot assign class to function (2): " + sClassName );
        }
        List ps=new ArrayList();
        boolean finished=false;
        // Strips the name and the outer brackets. For example, 'max(a,(b,c))' leaves 'a,(b,c)',
        // which is split only at the first comma because the second sits at depth one.
        sFormula=sFormula.substring( pos1+1, sFormula.length()-1 );
        int nPos;
        while( !finished )
        {
          String last;
          nPos=findOnTopLevel( sFormula, CONSTANT_PARAMETER_DELIMITER );
          if( nPos!=-1 )
          {
            last=sFormula.substring( 0, nPos );
            sFormula=sFormula.substring( nPos+1 );
          }
          else
          {
            last=sFormula;
            finished=true;
          }
          // Empty arguments are dropped, so 'curdatetime()' passes zero parameters and 'max(a,,b)'
          // passes two.
          if( !"".equals( last ) )
            ps.add( parse( last, cxt, sMode ) );
        }
        if( sMode.equals( MODE_SYNTAX ) ) {
          return f.getResult( cxt, (IMExpression[])ps.toArray( new IMExpression[0] ) );
        } else if( sMode.equals( MODE_SQL ) ) {
          if(cxt instanceof IMExpressionContextLayout) {
            f.addInvolvedColids((IMExpressionContextLayout)cxt);
          }
          return f.getSQL( cxt, (IMExpression[])ps.toArray( new IMExpression[0] ) );
        } else if( sMode.equals( MODE_VALUE ) ) {
          return f.getValue( cxt, (IMExpression[])ps.toArray( new IMExpression[0] ) );
        }
      }
    }
    // Leaf: text that is neither an operator expression nor a call goes whole to the context for
    // its type, SQL or value.
    if( sMode.equals( MODE_SYNTAX ) ) {
      return new IMExpression( cxt.getType( sFormula ) );
    } else if( sMode.equals( MODE_SQL ) ) {
      return new IMExpression( cxt.getType( sFormula ), cxt.getSQL( sFormula ), sFormula );
    } else if( sMode.equals( MODE_VALUE ) ) {
    		String myval=cxt.getValue(sFormula);
    		if(myval==null) {
            throw new IMException( "Value from context is null, formula: '"+sFormula+"'" );    		
    		}
        return new IMExpression( cxt.getType( sFormula ), "", sFormula, myval );
    }
    // Reached only when sMode matches none of the three mode constants.
    return null;
  }
}

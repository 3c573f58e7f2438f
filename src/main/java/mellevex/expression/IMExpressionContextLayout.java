package mellevex.expression;

import mellevex.exception.IMException;

import java.util.LinkedHashSet;
import java.util.Set;

public class IMExpressionContextLayout extends IMExpressionContext
{
	/** The colids a query must select. */
	public Set<String> m_colids = new LinkedHashSet<String>();

	public String getLayoutType() {
		throw new UnsupportedOperationException("issue 6");
	}

	public String getType(String leaf) throws IMException {
		throw new UnsupportedOperationException("issue 6");
	}

	public String getSQL(String leaf) throws IMException {
		throw new UnsupportedOperationException("issue 6");
	}

	public String getValue(String leaf) throws IMException {
		throw new UnsupportedOperationException("issue 6");
	}
}

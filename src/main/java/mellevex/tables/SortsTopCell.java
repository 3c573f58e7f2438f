package mellevex.tables;

import java.util.Properties;

/**
 * A top cell that offers the sort window.
 */
public abstract class SortsTopCell extends TopCell
{
	/**
	 * Adds nothing to how TopCell is built.
	 */
	public SortsTopCell(TableProperties tp, Properties props) {
		super(tp, props);
	}
}

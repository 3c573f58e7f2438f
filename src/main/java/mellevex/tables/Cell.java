package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * One cell of every row of a column.
 */
public abstract class Cell
{
	/**
	 * Bit flags, each a distinct power of two, so getStyle can combine them.
	 */
	public static final int STYLE_EXPANDABLE = 1;
	public static final int STYLE_CHILD = 2;
	public static final int STYLE_SELECTED = 4;
	public static final int STYLE_LAST = 8;

	/**
	 * One column unless a subclass spans more.
	 */
	public int getColspan() {
		return 1;
	}

	/** The style flags of a row. */
	public static int getStyle(boolean expandable, boolean child, boolean selected, boolean last) {
		// Expandable and last gives 1 | 8 = 9.
		return (expandable ? STYLE_EXPANDABLE : 0) | (child ? STYLE_CHILD : 0) | (selected ? STYLE_SELECTED : 0)
				| (last ? STYLE_LAST : 0);
	}

	public abstract void print(IMSession ses, Result result, Result parent, int rowType, int offset, int row)
			throws IOException;

	/** One line "ROW_OFFSET TAB html" for the row refresh; a null result empties the cell. */
	public abstract void printAJAX(IMSession ses, Result result, Result parent, int offset, int row)
			throws IOException;
}

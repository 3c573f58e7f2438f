package mellevex.lists;

public class GenericUserList
{
	public static final int TYPE_WORKLIST = 0;

	/** The page that shows lists of the type. */
	public static String getPrimaryPage(int type) {
		// Only the worklist type has a page; any other type gives null.
		return type == TYPE_WORKLIST ? "/cases/index.jsp" : null;
	}
}

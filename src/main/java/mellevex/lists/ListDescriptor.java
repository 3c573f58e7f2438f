package mellevex.lists;

/**
 * The list a page shows, from its parameter: none (the default list), "owner/name" (a saved list,
 * the owner a user or "#group"), or a name without owner (an unsaved list).
 */
public class ListDescriptor
{
	String m_owner;
	String m_name;

	public ListDescriptor(String param) {
		if (param == null || param.length() == 0)
			return;
		// Splits at the last slash: "u/a/b" gives owner "u/a" and name "b".
		int slash = param.lastIndexOf('/');
		m_name = param.substring(slash + 1);
		// A leading slash ("/x") leaves no owner, so the list counts as unsaved.
		if (slash > 0)
			m_owner = param.substring(0, slash);
	}

	/**
	 * A trailing slash ("u/") leaves an empty name, so the list is custom, not saved.
	 */
	public boolean isStateSaved() { return m_owner != null && m_name.length() > 0; }
	public boolean isStateCustom() { return m_name != null && !isStateSaved(); }
	/** Compound lists are not kept here. */
	public boolean isStateNewCompound() { return false; }
	/** Folders of lists are not kept here. */
	public boolean isStateFolder() { return false; }
	public String getListName() { return m_name; }
	public String getListOwner() { return m_owner; }
}

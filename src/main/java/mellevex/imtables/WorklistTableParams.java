package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The worklist's params: the fields and filters of the selected list (cList_0, a NAME.xml file
 * with the key "fields" and one key per filtered colid), the page (cPage) and page size
 * (cPageSize) from the request or its context. Without all studies, only the user's studies.
 */
public class WorklistTableParams extends TableParams
{
	public static final String[] DEFAULT_FIELDS = { "PNAM", "PAID", "STDA", "MODA", "ACCN", "SDES", "RPHN", "STAT", "RPST" };

	ListDescriptor m_list;

	public WorklistTableParams(IMSession is, String user, boolean allStudies) {
		super(is);
		// The default columns stay when no list is saved, its file can't be read, or it has no
		// "fields" key.
		m_fields = DEFAULT_FIELDS;
		m_list = is.imRequest.getListDescriptor();
		if (m_list.isStateSaved()) {
			Properties list = new Properties();
			String file = IMType.getFilterDirectoryName(GenericUserList.TYPE_WORKLIST, m_list.getListOwner()) + "/" + m_list.getListName() + ".xml";
			try (InputStream in = new FileInputStream(file)) {
				list.loadFromXML(in);
				// "fields" is taken out first, so every key left in the file becomes a filter on
				// that colid.
				String fields = (String)list.remove("fields");
				if (fields != null)
					m_fields = fields.trim().split("\\s*,\\s*");
				m_filters.putAll(list);
			} catch (IOException e) {
				Helper.ERRORLOG("WorklistTableParams", file + ": " + e);
			}
		}
		// Set after the saved filters, so it replaces any RPHN filter the file held; the value is
		// the user in double quotes.
		if (!allStudies)
			m_filters.setProperty("RPHN", "\"" + user + "\"");
		m_page = getInt(is, "cPage", m_page);
		m_pageSize = getInt(is, "cPageSize", m_pageSize);
	}

	/**
	 * A missing value fails at trim and a non-number fails at parseInt; both give def.
	 */
	static int getInt(IMSession is, String name, int def) {
		try {
			return Integer.parseInt(is.imRequest.getVal(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** The saved list shown, if any. */
	public List<ListDescriptor> getCompoundLists() {
		List<ListDescriptor> lists = new ArrayList<ListDescriptor>();
		if (m_list.isStateSaved())
			lists.add(m_list);
		return lists;
	}
}

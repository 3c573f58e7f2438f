package mellevex.http;

import mellevex.imsession.IMSession;
import mellevex.lists.ListDescriptor;
import mellevex.util.Lock;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a request. A context (cContext) is a set of parameters backed up in the HTTP
 * session; the request's own parameters are laid over the context's.
 */
public class IMRequest
{
	public String m_context;

	IMSession m_is;
	Map<String, String[]> m_params = new LinkedHashMap<String, String[]>();
	Map<String, Map<String, String[]>> m_contexts;

	@SuppressWarnings("unchecked")
	public IMRequest(IMSession is, boolean fromRequest) {
		m_is = is;
		if (is.request != null) {
			// IMContexts holds every context of the HTTP session and is created on first use.
			m_contexts = (Map<String, Map<String, String[]>>)is.request.getSession(true).getAttribute("IMContexts");
			if (m_contexts == null) {
				m_contexts = new HashMap<String, Map<String, String[]>>();
				is.request.getSession().setAttribute("IMContexts", m_contexts);
			}
		} else
			m_contexts = new HashMap<String, Map<String, String[]>>();
		if (fromRequest && is.request != null) {
			m_context = is.request.getParameter("cContext");
			// The context goes in first, so the request's own parameters win for names in both.
			loadContext(m_context);
			m_params.putAll(is.request.getParameterMap());
		}
	}

	public String getVal(String name) {
		String[] values = m_params.get(name);
		// Null for a missing name or an empty array; only the first of several values.
		return values == null || values.length == 0 ? null : values[0];
	}

	public String[] getVals(String name) {
		return m_params.get(name);
	}

	/** Stores the parameters under a new context id, which becomes this request's context. */
	public String backupContext() {
		String id = m_context = Lock.generateID();
		// The map is copied, so later changes to m_params leave the stored context alone; the
		// value arrays are shared.
		Map<String, String[]> copy = new LinkedHashMap<String, String[]>(m_params);
		// Dropped so that loading this context does not bring back an earlier context id.
		copy.remove("cContext");
		m_contexts.put(id, copy);
		return id;
	}

	/** Adds the parameters of the context id; an unknown id adds none. */
	public void loadContext(String id) {
		Map<String, String[]> saved = id == null ? null : m_contexts.get(id);
		// Saved values replace current values of the same name.
		if (saved != null)
			m_params.putAll(saved);
	}

	public ListDescriptor getListDescriptor() {
		return new ListDescriptor(getVal("cList_0"));
	}
}

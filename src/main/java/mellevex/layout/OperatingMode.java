package mellevex.layout;

/**
 * The mode a layout is drawn in. A mode may be a kind of another (viewer editing is a kind of
 * editing): equals compares the kind, equalsStrict the mode itself.
 */
public class OperatingMode
{
	String m_name;
	OperatingMode m_kind;

	public OperatingMode(String name, OperatingMode kind) {
		m_name = name;
		// A mode with no kind is its own kind, so m_kind is never null.
		m_kind = kind == null ? this : kind;
	}

	public boolean equals(Object o) {
		// Compares kinds by identity: VIEWEREDITING equals EDITING but not VIEWING.
		return o instanceof OperatingMode && ((OperatingMode)o).m_kind == m_kind;
	}

	public int hashCode() {
		// Hashes the kind's name, so modes of one kind hash alike.
		return m_kind.m_name.hashCode();
	}

	public boolean equalsStrict(OperatingMode om) {
		return this == om;
	}
}

package mellevex.layout.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the messages of the mandatory fields a layout misses.
 */
public class Validator
{
	public List<String> m_messages = new ArrayList<String>();
}

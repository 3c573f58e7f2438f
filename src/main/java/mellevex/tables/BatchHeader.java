package mellevex.tables;

/**
 * The header of a column of check boxes that select rows for a batch action.
 */
public class BatchHeader extends DataHeader
{
	/**
	 * No printing of its own: it prints as the field's DataHeader.
	 */
	public BatchHeader(TableDescriptor descriptor, String field) {
		super(descriptor, field);
	}
}

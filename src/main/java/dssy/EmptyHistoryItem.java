package dssy;

/** The one row of an empty share history: its text. */
public final class EmptyHistoryItem {
	public final String text;

	public EmptyHistoryItem(final String text) {
		this.text = text;
	}
}

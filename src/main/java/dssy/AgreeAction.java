package dssy;

/** A login that waits for the user to agree to the agreement and the privacy policy first. */
public interface AgreeAction {
	void perform();
}

package orchestra2.kernel;

/** Thrown when a calculation is stopped through its StopFlag. */
public class ExitException extends OrchestraException {
	/**
	 * As an OrchestraException, it is also caught by a catch of that type, so it must be caught
	 * first.
	 */
	public ExitException(String message) {
		super(message);
	}
}

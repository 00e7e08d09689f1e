package orchestra2.kernel;

/** Thrown when an input file, model or concert cannot be read. */
public class ReadException extends OrchestraException {
	public ReadException(String message) {
		// Also caught as an IOException.
		super(message);
	}
}

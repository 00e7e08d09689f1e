package orchestra2.kernel;

import java.io.IOException;

/** Base of the program's own checked exceptions. */
public class OrchestraException extends IOException {
	/**
	 * Being an IOException, it is also caught wherever IOException is.
	 */
	public OrchestraException(String message) {
		super(message);
	}
}

package orchestra2.parser;

import orchestra2.kernel.OrchestraException;

/** Thrown for an expression that cannot be parsed. */
public class ParserException extends OrchestraException {
	/**
	 * Parser builds the message with the position and the whole expression.
	 */
	public ParserException(String message) {
		super(message);
	}
}

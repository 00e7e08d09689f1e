package orchestra2.kernel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/** A reader of model and concert files that reads them word by word. */
public class OrchestraReader extends BufferedReader {

	public OrchestraReader(BufferedReader in) {
		super(in);
	}

	/** opens a file through the FileBasket, with every line "@include: file" replaced by that file's text */
	public static OrchestraReader getExpandingFileReader(FileID file) throws IOException {
		return new OrchestraReader(new BufferedReader(new StringReader(expand(file))));
	}

	private static String expand(FileID file) throws IOException {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader in = new BufferedReader(FileBasket.getFileReader(file.fileBasket, file.name))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().startsWith("@include:")) {
					// The include line itself is dropped. Its file is opened through the same
					// basket and expanded recursively.
					sb.append(expand(new FileID(file.fileBasket, line.trim().substring(9).trim())));
				} else {
					sb.append(line).append('\n');
				}
			}
		}
		return sb.toString();
	}

	/** @return the next white-space-delimited word, or null at the end */
	public String readWord() throws IOException {
		StringBuilder sb = new StringBuilder();
		while (true) {
			// mark(1) lets reset push back the single white-space character.
			mark(1);
			int c = read();
			if (c < 0) {
				// At the end of input the last word is still returned; null comes only when no
				// characters are left.
				return sb.length() > 0 ? sb.toString() : null;
			}
			if (Character.isWhitespace(c)) {
				if (sb.length() > 0) {
					// leave the white space, so a following readLine ends at this line's end
					reset();
					return sb.toString();
				}
			} else {
				sb.append((char) c);
			}
		}
	}

	/** @return the next word as a number */
	public double readDouble() throws IOException {
		String word = readWord();
		try {
			// At the end of input word is null, which becomes "null" and is reported as a
			// ReadException.
			return Double.parseDouble(String.valueOf(word));
		} catch (NumberFormatException e) {
			throw new ReadException("Expected a number but read: " + word);
		}
	}
}

package orchestra2.node;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import orchestra2.calculator.Calculator;
import orchestra2.kernel.FileBasket;
import orchestra2.kernel.ReadException;
import orchestra2.parser.Var;

/** An ordered list of the variable names that the nodes of a concert hold. */
public class NodeType {
	private final ArrayList<String> names = new ArrayList<>();
	/**
	 * Maps each name to its position in names; add keeps both in step, so index(name(i)) == i.
	 */
	private final HashMap<String, Integer> indexes = new HashMap<>();
	/** the names on the first lines of the output files */
	public ArrayList<String> tmpOutputVariables = new ArrayList<>();

	/** @return the index of the name, or -1 when this type lacks it */
	public int index(String name) {
		Integer i = indexes.get(name);
		return i == null ? -1 : i;
	}

	/** adds the name when this type lacks it */
	public void add(String name) {
		if (index(name) < 0) {
			indexes.put(name, names.size());
			names.add(name);
		}
	}

	public int size() {
		return names.size();
	}

	public String name(int i) {
		return names.get(i);
	}

	/** @return the names on the first line of a file */
	public static String[] readNames(FileBasket fb, String file) throws ReadException {
		try (BufferedReader in = new BufferedReader(FileBasket.getFileReader(fb, file))) {
			String line = in.readLine();
			if (line == null || line.isBlank()) {
				throw new ReadException("File " + file + " has no names of variables on its first line");
			}
			// Trimmed first, so leading spaces give no empty first name; any run of spaces or tabs
			// separates names.
			return line.trim().split("\\s+");
		} catch (ReadException e) {
			throw e;
		} catch (IOException e) {
			throw new ReadException(e.getMessage());
		}
	}

	/**
	 * Adds every name on the first line of each file; with output set, also records each name
	 * once, in first-seen order, as an output variable.
	 */
	public void readGlobalFileVariables(ArrayList<String> files, FileBasket fb, boolean output) throws ReadException {
		for (String file : files) {
			for (String name : readNames(fb, file)) {
				add(name);
				if (output && !tmpOutputVariables.contains(name)) {
					tmpOutputVariables.add(name);
				}
			}
		}
	}

	public void useGlobalVariablesFromCalculator(Calculator c) {
		for (Var v : c.vars.getGlobalVariables()) {
			add(v.name);
		}
	}
}

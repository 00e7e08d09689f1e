/*
 * Splits text on the commas that lie outside double quotes, after removing one pair of enclosing
 * parentheses. Quote characters are dropped and each item is trimmed. For example, (a, "b, c", d)
 * gives a, then b, c, then d.
 */
package orchestra2.kernel;

import java.util.ArrayList;

/**
 * A comma-separated list of parameters, written as (a, "b, c", d) or a, b: a quoted item keeps its
 * commas.
 */
public class ParameterList {
	private final ArrayList<String> items = new ArrayList<>();

	public ParameterList(String text) {
		String s = text.trim();
		if (s.startsWith("(") && s.endsWith(")")) {
			s = s.substring(1, s.length() - 1);
		}
		// Blank text, or "()", gives no items.
		if (s.isBlank()) {
			return;
		}
		StringBuilder item = new StringBuilder();
		boolean quoted = false;
		for (char c : s.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				items.add(item.toString().trim());
				item.setLength(0);
			} else {
				item.append(c);
			}
		}
		// The last item is added after the loop, so "a," gives "a" and "".
		items.add(item.toString().trim());
	}

	public String get(int i) {
		return items.get(i);
	}

	public int size() {
		return items.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < items.size(); i++) {
			String item = items.get(i);
			// Only items with commas are quoted again, so parsing the output gives the same items
			// back.
			sb.append(i > 0 ? ", " : "").append(item.contains(",") ? "\"" + item + "\"" : item);
		}
		return sb.append(")").toString();
	}
}

package orchestra2.gui;

import java.io.IOException;
import java.io.Writer;

import orchestra2.kernel.ParameterList;

class Species extends Entity {
	int charge;

	ParameterList parameters;

	Species(String name, int charge, PhaseStructure ps, ParameterList parameters) {
		this(name, charge, ps);
		this.parameters = parameters;
	}

	Species(String name, int c, PhaseStructure ps) {
		// Every species goes into the "diss" phase and starts excluded.
		super(name, ps.getPhaseOrCreate("diss"));
		this.excluded = true;
		charge = c;
	}

	void write(Writer out, boolean relative, boolean evaluate, String dir) throws IOException {
		if (parameters == null)
			out.write("@species(" + name + ", " + charge + ")\n");
		else
			out.write("@species" + parameters.toString() + "\n");
		if (formationReaction != null)
			writeFormationReaction(out, relative, evaluate, dir);
	}

	static boolean isDigit(char c) {
		return (c >= '0' && c <= '9');
	}

	/** determines charge from a possible string of '+' or '-' signs or digits at the end of the name */
	public static int charge(String name) {
		return Integer.parseInt(nameAndCharge(name)[1]);
	}

	/** constructs a new species name, and determines charge from a possible string of '+' or '-' signs or digits at the end of the name */
	static String[] nameAndCharge(String name) {
		// Trailing '+' signs count up, trailing '-' signs count down, and trailing digits after a
		// sign give the charge directly. So "Fe+++" gives Fe and 3, "SO4-2" gives SO4 and -2, and
		// "Ca2+" gives Ca2 and 1. Digits without a sign stay in the name, so "CO3" has charge 0.
		// An empty name gives "" and 0.
		String[] nam = new String[2];
		int chrg = 0, mlen = name.length();
		for (int i = name.length() - 1; i >= 0; i--) {
			if (name.charAt(i) == '+') {
				chrg++;
				mlen--;
			} else {
				break;
			}
		}
		for (int i = name.length() - 1; i >= 0; i--) {
			if (name.charAt(i) == '-') {
				chrg--;
				mlen--;
			} else {
				break;
			}
		}
		for (int i = name.length() - 1; i >= 0; i--) {
			if (isDigit(name.charAt(i))) {
				if (!isDigit(name.charAt(i - 1))) {
					mlen = i - 1;
					switch (name.charAt(i - 1)) {
					case '+': {
						chrg = Integer.parseInt(name.substring(i, name.length()));
						break;
					}
					case '-': {
						chrg = -Integer.parseInt(name.substring(i, name.length()));
						break;
					}
					default:
						mlen = name.length();
					}
				}
			} else {
				break;
			}
		}
		nam[0] = name.substring(0, mlen);
		nam[1] = "" + chrg;
		return nam;
	}
}

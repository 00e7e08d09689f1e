package orchestra2.calculator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import orchestra2.kernel.ExitException;
import orchestra2.kernel.FileBasket;
import orchestra2.kernel.FileID;
import orchestra2.kernel.OrchestraReader;
import orchestra2.kernel.ReadException;
import orchestra2.kernel.StopFlag;
import orchestra2.node.Node;
import orchestra2.node.NodeType;
import orchestra2.parser.Parser;
import orchestra2.parser.ParserException;
import orchestra2.parser.Var;
import orchestra2.parser.VarGroup;

/**
 * Solves the model of one file for a node: @var inputs, @calc calculated variables (each after the
 * calcs that it reads), @unknown variables changed by Newton's method until their equations are
 * within tolerance.
 */
public class Calculator implements Cloneable {
	public boolean switchOnIIA = false;
	public final String name;
	private final String text;
	public VarGroup vars;
	ArrayList<Var> calcs;
	private ArrayList<Var> unknowns;
	private ArrayList<Parser.Expr> equations;
	private ArrayList<Double> tolerances;
	private ArrayList<Double> starts;

	public Calculator(FileBasket fb, String file) throws ReadException {
		name = file;
		StringBuilder sb = new StringBuilder();
		// The text is read once, with @include lines expanded, and kept so that read() can rebuild
		// the model for a clone without opening the file again.
		try (OrchestraReader in = OrchestraReader.getExpandingFileReader(new FileID(fb, file))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			throw new ReadException(e.getMessage());
		}
		text = sb.toString();
		read();
	}

	/** builds the variables, calcs and unknowns from the model text */
	private void read() throws ReadException {
		vars = new VarGroup();
		calcs = new ArrayList<>();
		unknowns = new ArrayList<>();
		equations = new ArrayList<>();
		tolerances = new ArrayList<>();
		starts = new ArrayList<>();
		ArrayList<String[]> calcTexts = new ArrayList<>();
		ArrayList<String[]> unknownTexts = new ArrayList<>();
		ArrayList<String> globals = new ArrayList<>();
		try (OrchestraReader in = new OrchestraReader(new BufferedReader(new StringReader(text)))) {
			for (String word = in.readWord(); word != null; word = in.readWord()) {
				if (word.startsWith("//")) {
					// A word starting with "//" drops the rest of its line as a comment.
					in.readLine();
				} else if (word.equals("@var:")) {
					vars.readOne(in);
				} else if (word.equals("@synonym:")) {
					vars.createSynonym(in);
				} else if (word.equals("@calc:")) {
					String var = in.readWord();
					if (!"=".equals(in.readWord())) {
						throw new ReadException("Expected '=' after @calc: " + var + " in " + name);
					}
					// readWord leaves the white space after '=', so readLine returns the rest of
					// this line. Anything after "//" is dropped: "@calc: a = b + 1 // note" gives
					// the expression " b + 1 ".
					calcTexts.add(new String[] {var, in.readLine().split("//")[0]});
				} else if (word.equals("@unknown:")) {
					// The name, then the equation as a single word, then its tolerance.
					unknownTexts.add(new String[] {in.readWord(), in.readWord()});
					tolerances.add(in.readDouble());
				} else if (word.equals("@global:")) {
					globals.add(in.readWord());
				} else {
					throw new ReadException("Unknown keyword " + word + " in " + name);
				}
			}
			// Every calc is declared, with NaN if it has no @var, before any calc is parsed. This
			// lets a calc read one defined further down the file.
			for (String[] calc : calcTexts) {
				if (vars.get(calc[0]) == null) {
					vars.readOne(new OrchestraReader(new BufferedReader(new StringReader(calc[0] + " NaN"))));
				}
			}
			for (String[] calc : calcTexts) {
				vars.get(calc[0]).memory = Parser.parse(calc[1], vars);
			}
			// Calcs are placed in an order where each one comes after the calcs it reads.
			Set<Var> ordered = new HashSet<>();
			for (String[] calc : calcTexts) {
				addCalc(vars.get(calc[0]), ordered);
			}
			for (String[] unknown : unknownTexts) {
				Var u = vars.get(unknown[0]);
				if (u == null) {
					throw new ReadException("Unknown " + unknown[0] + " is no variable of " + name);
				}
				unknowns.add(u);
				// The value at read time is the model's start estimate, which calculate restores
				// for every node.
				starts.add(u.getValue());
				equations.add(Parser.parse(unknown[1], vars));
				vars.addToGlobalVariables(u);
			}
		} catch (ParserException e) {
			throw new ReadException(name + ": " + e.getMessage());
		} catch (IOException e) {
			throw new ReadException(e.getMessage());
		}
		vars.optimizeExpressions();
		for (String global : globals) {
			vars.addToGlobalVariables(global);
		}
	}

	/** adds a calc after the calcs that it reads */
	private void addCalc(Var v, Set<Var> ordered) {
		// Inputs have no memory and are skipped. Adding to ordered before recursing stops a cycle
		// from recursing forever.
		if (v.memory != null && ordered.add(v)) {
			Set<Var> read = new HashSet<>();
			v.memory.readVariables(read);
			for (Var r : read) {
				addCalc(r, ordered);
			}
			// calculationOrder is this calc's index in calcs.
			v.calculationOrder = calcs.size();
			calcs.add(v);
		}
	}

	/**
	 * Takes the node's values of the model's inputs and unknowns (NaN leaves the model's value),
	 * solves the model and writes every variable that the node type names back to the node.
	 *
	 * @return true when all equations are within their tolerances
	 */
	public boolean calculate(Node node, StopFlag stop) throws ReadException, ParserException, ExitException {
		for (int j = 0; j < unknowns.size(); j++) {
			// a node without an estimate starts from the model's, not from the node before it
			unknowns.get(j).setValue(starts.get(j));
		}
		NodeType nt = node.nodeType;
		Var[] nodeVars = new Var[nt.size()];
		for (int i = 0; i < nodeVars.length; i++) {
			nodeVars[i] = vars.get(nt.name(i));
			// Only constant variables take the node's value, and NaN keeps the model's value;
			// calcs would be overwritten by solve anyway.
			if (nodeVars[i] != null && nodeVars[i].constant() && !Double.isNaN(node.values[i])) {
				nodeVars[i].setValue(node.values[i]);
			}
		}
		boolean ok = solve(stop);
		for (int i = 0; i < nodeVars.length; i++) {
			if (nodeVars[i] != null) {
				node.values[i] = nodeVars[i].getValue();
			}
		}
		// A node type with a "failed" column gets 0 on success and 1 on failure.
		int failed = nt.index("failed");
		if (failed >= 0) {
			node.values[failed] = ok ? 0 : 1;
		}
		return ok;
	}

	/** Newton's method with a finite-difference Jacobian, each step limited to 1 per unknown */
	private boolean solve(StopFlag stop) throws ExitException {
		// All calcs are evaluated once here; after that, set() recalculates only the dependents of
		// the unknown it changes.
		for (Var c : calcs) {
			c.calculate();
		}
		// With no unknowns the residuals are empty, so the first check succeeds and only the calcs
		// are evaluated.
		int n = unknowns.size();
		for (int iteration = 0;; iteration++) {
			double[] f = residuals();
			boolean done = true;
			for (int i = 0; i < n; i++) {
				// A NaN or infinite residual ends the solve as failed at once.
				if (!Double.isFinite(f[i])) {
					return false;
				}
				done &= Math.abs(f[i]) <= tolerances.get(i);
			}
			if (done) {
				return true;
			}
			// At most 100 Newton steps; the residuals are checked 101 times.
			if (iteration == 100) {
				return false;
			}
			if (stop != null && stop.isCancelled()) {
				throw new ExitException("Calculation with " + name + " was stopped");
			}
			double[][] jacobian = new double[n][n];
			for (int j = 0; j < n; j++) {
				Var u = unknowns.get(j);
				double x = u.getValue();
				// h is multiplied by 10 before its first use. For x = 250 the first step is 1e-7 *
				// 250 = 2.5e-5. If the residuals never change, the column is zero and solveLinear
				// returns null.
				double h = 1e-8 * Math.max(1, Math.abs(x));
				double[] fh;
				do { // a step lost in rounding is widened, up to 1
					h *= 10;
					set(u, x + h);
					fh = residuals();
				} while (Arrays.equals(fh, f) && h < 1);
				for (int i = 0; i < n; i++) {
					jacobian[i][j] = (fh[i] - f[i]) / h;
				}
				set(u, x);
			}
			// solveLinear changes the rows of jacobian, which is built anew for each iteration.
			double[] dx = solveLinear(jacobian, f);
			if (dx == null) {
				return false;
			}
			// Each unknown moves by at most 1 per step: dx = -3.7 moves it by -1.
			for (int j = 0; j < n; j++) {
				Var u = unknowns.get(j);
				set(u, u.getValue() + Math.max(-1, Math.min(1, dx[j])));
			}
		}
	}

	/** sets an unknown and recalculates only the variables that depend on it */
	private static void set(Var u, double x) {
		u.setValue(x);
		for (Var v : u.dependentMemoryNodes) {
			v.calculate();
		}
	}

	private double[] residuals() {
		double[] f = new double[equations.size()];
		for (int i = 0; i < f.length; i++) {
			f[i] = equations.get(i).value();
		}
		return f;
	}

	/** Gaussian elimination with partial pivoting: solves a dx = -f, null when a is singular */
	static double[] solveLinear(double[][] a, double[] f) {
		int n = f.length;
		double[] b = new double[n];
		for (int i = 0; i < n; i++) {
			b[i] = -f[i];
		}
		for (int k = 0; k < n; k++) {
			int pivot = k;
			for (int i = k + 1; i < n; i++) {
				if (Math.abs(a[i][k]) > Math.abs(a[pivot][k])) {
					pivot = i;
				}
			}
			if (!(Math.abs(a[pivot][k]) > 0) || !Double.isFinite(a[pivot][k])) {
				return null;
			}
			double[] row = a[k];
			a[k] = a[pivot];
			a[pivot] = row;
			double bk = b[k];
			b[k] = b[pivot];
			b[pivot] = bk;
			// Eliminates column k below the pivot row, applying the same changes to b.
			for (int i = k + 1; i < n; i++) {
				double m = a[i][k] / a[k][k];
				for (int j = k; j < n; j++) {
					a[i][j] -= m * a[k][j];
				}
				b[i] -= m * b[k];
			}
		}
		double[] x = new double[n];
		// Back substitution on the upper triangle.
		for (int k = n - 1; k >= 0; k--) {
			double s = b[k];
			for (int j = k + 1; j < n; j++) {
				s -= a[k][j] * x[j];
			}
			x[k] = s / a[k][k];
		}
		return x;
	}

	public void copyUnknowns(Node from, Node to) {
		for (Var u : unknowns) {
			// The index from the from node's type is used for to as well, so both nodes must share
			// a node type.
			int i = from.nodeType.index(u.name);
			if (i >= 0) {
				to.values[i] = from.values[i];
			}
		}
	}

	/** @return a calculator of its own variables, for another thread */
	@Override
	public Calculator clone() {
		try {
			// super.clone shares the lists and Vars. read() replaces them with new ones parsed
			// from text, so the clone shares no Var with this calculator.
			Calculator c = (Calculator) super.clone();
			c.read();
			return c;
		} catch (CloneNotSupportedException | ReadException e) {
			throw new IllegalStateException(e);
		}
	}
}

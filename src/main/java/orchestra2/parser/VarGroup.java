package orchestra2.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import orchestra2.kernel.IO;
import orchestra2.kernel.OrchestraReader;
import orchestra2.kernel.ReadException;

/**
 * Contains all variables of a model and its synonyms
 *
 */
public class VarGroup {

  /**
   * Each Var appears here once. Synonyms only add keys to variableIndx, so getNrVariables and the
   * output lines count and show original variables only.
   */
  private final Set<Var> variables;
  /** Map of all variables, Key is name of variable.
   * Multiple keys may point to the same {@link Var}, e.g. synonyms,
   * so the name of a Var may differ from its key in this map
   */
  private final Map<String, Var> variableIndx;
  /**
   * List of variables that should be exported after a Node has calculated
   */
  private final ArrayList<Var> globalVariables;
  /**
   * Synonyms, mapping the synonym to the original variable name
   */
  private final Map<String, String> synonyms;

  public VarGroup() {
    variables = new HashSet<>();
    // A TreeMap keeps the keys sorted, so getVariableNames returns names, synonyms included, in
    // alphabetical order.
    variableIndx = new TreeMap<>();
    globalVariables = new ArrayList<>();
    synonyms = new TreeMap<>();
  }

  /**
   * Adds a Var to this VarGroup,
   * in case one is already present its value will be overwritten
   *
   * @param f
   * @return variable
   * @throws ReadException
   * @throws IOException
   */
  public Var readOne(OrchestraReader f)
      throws ReadException, IOException {
    // The name is read before the value. If the name is a synonym, get returns the original Var
    // and only its value is updated.
    final String name = f.readWord();
    final double value = f.readDouble();
    Var varptr = get(name);
    if (varptr == null) {
      varptr = new Var(name, value);
      variables.add(varptr);
      variableIndx.put(varptr.name, varptr);
    } else {
      varptr.setValue(value);
    }
    return varptr;
  }

  public void createSynonym(OrchestraReader f)
      throws ReadException, IOException {
    final String newName = f.readWord();
    final String originalName = f.readWord();
    Var varptr = get(originalName);
    if (varptr == null) {
      IO.println("Could not find variable: " + originalName + " to create synonym!");
      return;
    }
    // The synonym points at the same Var object, so setting a value through either name changes
    // both. A Var already stored under newName stays in variables but can no longer be found by
    // that name.
    variableIndx.put(newName, varptr);
    synonyms.put(newName, originalName);
  }

  /**
   * @param name
   * @return variable with name or null
   */
  public Var get(String name) {
    return variableIndx.get(name);
  }

  /**
   * @return Set of variable names
   */
  public Set<String> getVariableNames() {
    // This is a live view of the index, so it changes as variables or synonyms are added.
    return variableIndx.keySet();
  }

  public synchronized void optimizeExpressions() {
    for (Var v : variables) {
      v.optimizeExpression();
    }
    setDependentMemoryNodes();
  }

  /**
   * Finds dependencies between memorynodes to reduce time in recalculate function
   */
  void setDependentMemoryNodes() {
    // The second loop starts only after the first has run for every Var, so no array is built
    // while dependencies are still being collected.
    for (Var v : variables) {
      if (!v.constant() && v.memory != null) {
        v.setDependentMemoryNodes();
      }
    }
    for (Var v : variables) {
      v.initializeDependentMemoryNodesArray();
    }
  }

  /**
   * @return number of variables in this set
   */
  public int getNrVariables() {
    return variables.size();
  }

  public void addToGlobalVariables(Var v) {
    globalVariables.add(v);
  }

  public void addToGlobalVariables(String name) {
    // Unknown names are ignored without a message.
    Var v = get(name);
    if (v != null) {
      globalVariables.add(v);
    }
  }

  public ArrayList<Var> getGlobalVariables() {
    return (globalVariables);
  }

  public Map<String, String> getSynonyms() {
    return (synonyms);
  }

  public String getVariableNamesLine() {
    StringBuilder s = new StringBuilder();
    // Both line methods walk the same HashSet. As long as it is not changed between the two calls,
    // names and values come out in matching column order.
    for (Var variable : variables) {
      s.append(IO.format(variable.name, 20));
      s.append('\t');
    }
    return s.toString();
  }

  public String getVariableValuesLine() {
    StringBuilder s = new StringBuilder();
    for (Var variable : variables) {
      s.append(IO.format(variable.getValue(), 20, 5));
      s.append('\t');
    }
    return s.toString();
  }
}

package orchestra2.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import orchestra2.calculator.Calculator;
import orchestra2.kernel.ReadException;

/** The calculators of a concert, one per model file. */
class CalculatorPool {
  final ConcertBase concert;
  private final Map<String, Calculator> calculators = new LinkedHashMap<>();

  CalculatorPool(ConcertBase concert) {
    this.concert = concert;
  }

  /** asks for a calculator of this file, made in initialise */
  void add(String file) {
    // putIfAbsent keeps one entry per file and LinkedHashMap keeps first-asked order; get returns
    // null until initialise.
    calculators.putIfAbsent(file, null);
  }

  Calculator get(String file) {
    return calculators.get(file);
  }

  void initialise() throws ReadException {
    for (Map.Entry<String, Calculator> entry : calculators.entrySet()) {
      // setValue changes only the value, so replacing while iterating is allowed.
      entry.setValue(create(entry.getKey()));
    }
  }

  /**
   * TCalculatorPool overrides this to make transport calculators.
   */
  Calculator create(String file) throws ReadException {
    return new Calculator(concert.fileBasket, file);
  }

  /** makes the named variables global in every calculator that has them */
  void addGlobalVariables(ArrayList<String> names) {
    for (Calculator c : calculators.values()) {
      names.forEach(c.vars::addToGlobalVariables);
    }
  }

  Collection<Calculator> getAllCalculators() {
    return calculators.values();
  }
}

package orchestra2.tasks;

import orchestra2.calculator.Calculator;
import orchestra2.calculator.TransportCalculator;
import orchestra2.kernel.ReadException;

/** The transport calculators of a concert, one per model file. */
class TCalculatorPool extends CalculatorPool {

  TCalculatorPool(ConcertBase concert) {
    super(concert);
  }

  @Override
  Calculator create(String file) throws ReadException {
    return new TransportCalculator(concert.fileBasket, file);
  }
}

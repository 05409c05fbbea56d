package calc;

/**
 * Marks an object that evaluates formulas; formula2.FormulaEvaluator is the one.
 */
public interface Calculator {
}

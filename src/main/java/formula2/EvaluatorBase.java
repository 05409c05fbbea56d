package formula2;

import com.mirafen.util.BaseValue;

/**
 * Common base of the formula engine's objects: formulas, tokens, functions, the evaluator and the
 * recalculation engine. Being a BaseValue, each can stand where the util classes hold values.
 */
public class EvaluatorBase extends BaseValue {
}

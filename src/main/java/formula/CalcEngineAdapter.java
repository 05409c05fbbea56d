package formula;

/**
 * The calc engine CellList falls back on when formula.ops.OpFactory cannot be made: the plain
 * RecalcEngine, which builds formulas from the general tokens without fusing operators with their
 * operands.
 */
public class CalcEngineAdapter extends formula2.RecalcEngine
{
}

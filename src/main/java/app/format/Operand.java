package app.format;

/**
 * A chart series operand; the operands are told apart by identity.
 */
public final class Operand {
}

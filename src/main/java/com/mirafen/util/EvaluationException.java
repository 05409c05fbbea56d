package com.mirafen.util;

/**
 * Exception carrying an error code.
 */
public class EvaluationException extends CodeException {
	/**
	 * Default error code.
	 */
	public final static ErrorCode EVALUATION_ERROR_CODE =
			new ErrorCode(
				1
				);

	/**
	 * Construct exception.
	 * @param code Error code.
	 */
	public EvaluationException(ErrorCode code) {
		super(code);
	}

	/**
	 * Construct exception.
	 */
	public EvaluationException() {
		// Without a code, the default with value 1 is used.
		this(EVALUATION_ERROR_CODE);
	}
}

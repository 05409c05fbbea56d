package com.mirafen.util;

/**
 * Indicates an expression parsing failure.
 */
public class ParseException extends CodeException {
	/**
	 * Error code of parsing failures.
	 */
	public final static ErrorCode PARSE_ERROR_CODE = new ErrorCode(
			1073741829,
			(short) 12
		);

	/**
	 * Error code of parsing failures; used by the constructors.
	 */
	public final static ErrorCode SYNTAX_ERROR_CODE = new ErrorCode(
			1073741829,
			(short) 12
		);

	/**
	 * Construct exception.
	 */
	public ParseException() {
		// PARSE_ERROR_CODE and SYNTAX_ERROR_CODE are distinct objects built from equal arguments,
		// so a reference comparison tells them apart.
		this(SYNTAX_ERROR_CODE);
	}

	/**
	 * Construct exception.
	 * @param code Error code.
	 */
	public ParseException(ErrorCode code) {
		super(code);
	}

	/**
	 * Construct exception for a caught failure; the cause is not kept.
	 * @param source Caught failure.
	 */
	public ParseException(Throwable source) {
		super(SYNTAX_ERROR_CODE);
	}
}

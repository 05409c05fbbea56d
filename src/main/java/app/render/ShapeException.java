/*
 * Exception built from an ErrorCode; its three shared constants mark an invalid argument, an
 * unsupported operation and an out-of-range value.
 */
package app.render;

import com.mirafen.util.CodeException;
import com.mirafen.util.ErrorCode;

public class ShapeException extends CodeException {
    public static final ErrorCode ERROR_INVALID_ARG = new ErrorCode(0x4000000B);
    public static final ErrorCode ERROR_NOT_SUPPORTED = new ErrorCode(0x4000000D);
    public static final ErrorCode ERROR_OUT_OF_RANGE = new ErrorCode(0x4000000C);

    public ShapeException(ErrorCode errorcode) {
        super(errorcode);
    }
}

/*
 * A sized buffer that can be built around a com.mirafen.util.ErrorCode key. It also exposes seven
 * shared ErrorCode constants, named for the hidden, font, border, fill, horizontal alignment,
 * vertical alignment and wrap settings. The keyed constructor passes its key on to
 * DefaultSizedBuffer, and the default constructor relies on that base class's own setup.
 */
package com.mirafen;

public class CellStyleKeys extends com.mirafen.util.DefaultSizedBuffer {

	 public static final com.mirafen.util.ErrorCode KEY_HIDDEN = new com.mirafen.util.ErrorCode(53);
	 public static final com.mirafen.util.ErrorCode KEY_FONT = new com.mirafen.util.ErrorCode(13);
	 public static final com.mirafen.util.ErrorCode KEY_BORDER = new com.mirafen.util.ErrorCode(49);
	 public static final com.mirafen.util.ErrorCode KEY_FILL = new com.mirafen.util.ErrorCode(28);
	 public static final com.mirafen.util.ErrorCode KEY_ALIGN_H = new com.mirafen.util.ErrorCode(1073741845);
	 public static final com.mirafen.util.ErrorCode KEY_ALIGN_V = new com.mirafen.util.ErrorCode(1073741835);
	 public static final com.mirafen.util.ErrorCode KEY_WRAP = new com.mirafen.util.ErrorCode(37);

	 public CellStyleKeys() {
	 }

	 public CellStyleKeys(com.mirafen.util.ErrorCode key) {
		super(key);
	}

	
}

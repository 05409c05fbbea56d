package com.mirafen;

public class CellStyleKeys extends com.mirafen.util.DefaultSizedBuffer {

	 /**
	  * Keys that name style parts in a sized buffer.
	  */
	 public static final com.mirafen.util.IntKey KEY_HIDDEN = new com.mirafen.util.IntKey(53);
	 public static final com.mirafen.util.IntKey KEY_FONT = new com.mirafen.util.IntKey(13);
	 public static final com.mirafen.util.IntKey KEY_BORDER = new com.mirafen.util.IntKey(49);
	 public static final com.mirafen.util.IntKey KEY_FILL = new com.mirafen.util.IntKey(28);
	 public static final com.mirafen.util.IntKey KEY_ALIGN_H = new com.mirafen.util.IntKey(1073741845);
	 public static final com.mirafen.util.IntKey KEY_ALIGN_V = new com.mirafen.util.IntKey(1073741835);
	 public static final com.mirafen.util.IntKey KEY_WRAP = new com.mirafen.util.IntKey(37);

	 public CellStyleKeys() {
	 }

	 public CellStyleKeys(com.mirafen.util.IntKey key) {
		super(key);
	}

	
}

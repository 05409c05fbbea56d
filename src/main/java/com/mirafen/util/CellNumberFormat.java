package com.mirafen.util;

///////////////////////////////////////////////////////////////////////////////
// cell number format class - represents a parsed spreadsheet number format

public class CellNumberFormat extends CharBuffer implements Copyable2 {
	// the formatting state
	short kind;
		static final short general = 0;
		static final short literal = 2;
		static final short numeric = 1;
		static final short boolean2 = 3;
		static final short date	   = 4;
		static final short percent = 5;
		static final short fraction = 6;
		static final short exponential = 7;
		static final short text	   = 8;
		static final short none	   = 9;
	short timeMode;
	short conditionOp;
	double conditionValue;
	boolean hasFraction;
	boolean hasFill;
	boolean hasColor;
	boolean hasDateToken;
	boolean hasTimeToken;
	boolean hasCondition;
	short colorIndex;
	int colorNumber;
	int scaleShift;
	int fillDigits;
	ParseState[] digitSlots;

	static final String [] compareOps = { // token image
		"<=", ">=", "<>", "<", "=", ">"
	};
	static final String [] dateTokens = { // token image
		"mmmmm", "mmmm", "mmm", "mm", "m",
		"dddd", "ddd", "dd", "d", "yyyy", "yyy", "yy", "y"
	};
	static final String [] timeTokens = { // token image
		"hh", "h", "mm", "m", "ss", "s", "AM/PM", "A/P", sheet.format.ParserBase.current().ampmToken()
	};
	String[] colorNames = {
	    "Black", "Blue", "Cyan", "Green", "Magenta",
		"Red", "White", "Yellow", "Color"
	};
	static public String generalText = "General";
	static CharBuffer reservedChars;
	static char escapeChar = '\\';

	static {
		char c = sheet.format.ParserBase.current().currencySymbol.charAt2(0);
		if (c == escapeChar) {
			escapeChar = '!';
		}
		reservedChars = new CharBuffer("DEHMSY0#?%/[]\"@*_;");
		reservedChars.appendChar(escapeChar);
		reservedChars.appendChar(c);
	}

	CellNumberFormat() {
		digitSlots = new ParseState[3];
		for (int j=0; j<3; j++) {
			digitSlots[j] = new ParseState();
		}
		flush2();
	}

	public final void flush2() {
		super.flush2();
		kind = none;
		timeMode = 0;
		conditionOp = 7;		// no condition
		conditionValue = 0.0;
		hasFraction = false;
		hasFill = false;
		hasColor = false;
		hasDateToken = false;
		hasTimeToken = false;
		hasCondition = false;
		colorIndex = none;
		colorNumber = 0;
		scaleShift = 0;
		fillDigits = 0;
		for (int j=0; j<3; j++) {
			digitSlots[j].flush2();
		}
	}

	final void copy (CellNumberFormat copy2) {
		flush2();
		kind = copy2.kind;
		timeMode = copy2.timeMode;
		conditionOp = copy2.conditionOp;
		conditionValue = copy2.conditionValue;
		hasFraction = copy2.hasFraction;
		hasFill = copy2.hasFill;
		hasColor = copy2.hasColor;
		hasDateToken = copy2.hasDateToken;
		hasTimeToken = copy2.hasTimeToken;
		hasCondition = copy2.hasCondition;
		colorIndex = copy2.colorIndex;
		colorNumber = copy2.colorNumber;
		scaleShift = copy2.scaleShift;
		fillDigits = copy2.fillDigits;
		for (int j=0; j<3; j++) {
			digitSlots[j].copy(copy2.digitSlots[j]);
		}
		super.copy(copy2);
	}

	final boolean matchesFormat (CellNumberFormat format) {
		boolean sameFormat = 
			kind == format.kind &&
			timeMode == format.timeMode &&
			conditionOp == format.conditionOp &&
			conditionValue == format.conditionValue &&
			hasFraction == format.hasFraction &&
			hasFill == format.hasFill &&
			hasColor == format.hasColor &&
			hasDateToken == format.hasDateToken &&
			hasTimeToken == format.hasTimeToken &&
			hasCondition == format.hasCondition &&
			colorIndex == format.colorIndex &&
			colorNumber == format.colorNumber &&
			scaleShift == format.scaleShift &&
			fillDigits == format.fillDigits &&
			super.copyFrom(format);
		for (int j = 0; j < 3; j++) {
			if (!digitSlots[j].sameAs(format.digitSlots[j])) {
				sameFormat = false;
			}
		}
		return sameFormat;
	}

	// apply this number format to a cell value and write the result to a FormulaWriter
	// return true if ok and return false for an error
	final boolean format(ThreadContext context, CellContext cell, CellRecord record, FormulaWriter out) {
		sheet.format.ParserBase symbols = sheet.format.ParserBase.current();	// locale specific symbols
		RoundedValue rounded = context.rounded;		// formatted value
		DateTimeValue dateTime = context.dateTime;		// formatted date/time part values
		FormatFlags[] slots = context.spare;		// formatted digit slot areas
		boolean negative = false;				// true if negative value
		int fractionMode = 0;					// set when the whole part of a fraction is hidden
		CharScanner scanner = context.obtainFrom(this);		// bytecode reader

		out.reset();
		if (hasColor) {
			out.escaped = true;
			switch (colorIndex) {
				case 0: out.mark = 4; break;
				case 1: out.mark = 64; break;
				case 2: out.mark = 69; break;
				case 3: out.mark = 7; break;
				case 4: out.mark = 70; break;
				case 5: out.mark = 6; break;
				case 6: out.mark = 5; break;
				case 7: out.mark = 68; break;
				case 8: out.mark = colorNumber+8; break;
				default: out.escaped = false;
			}
		}

		if (kind == date || kind == boolean2) {
			boolean ok = false;
			if (hasDateToken) {
				if (hasTimeToken) {
					ok = dateTime.setSerialAndDateTime(cell.number, scaleShift);
				} else {
					ok = dateTime.setSerialAndDate(cell.number, scaleShift);
				}
			} else {
				ok = dateTime.setSerialAndTime(cell.number, scaleShift);
			}
			if (!ok) {
				out.pad = '#'; out.insertPos = out.length;		// date/time out of range
				context.release(scanner);
				return false;
			}
		} else if (kind != text && (kind != general || cell.type == 1) && kind != 0) {
			// numeric formatting
			double value = cell.number;
			if (scaleShift != 0) {
				value = math.MathUtil.scaleByPowerOfTen(value, -scaleShift);
			}
			for (int b=0; b<3; b++) {
				slots[b].count = digitSlots[b].index;
				slots[b].fractional = digitSlots[b].pending;
				slots[b].grouping = digitSlots[b].done;
				slots[b].prepare();
			}

			// exponential or fraction or general
			if (kind == exponential) {
				rounded.format(value, slots[0].count + slots[1].count, 0, true, slots[0].count);		// exponential format
				negative = rounded.negative;
				slots[0].setDigits(rounded.intDigits);
				slots[1].setDigits(rounded.fracDigits);
				slots[2].setDigits(rounded.expDigits);
			} else if (kind == fraction) {
				rounded.formatFraction(value, digitSlots[0].index, digitSlots[2].index, fillDigits);
				negative = rounded.negative;
				if (slots[0].count != 0 && (rounded.wholePart != 0.0 || rounded.numerator == 0.0)) {
					context.formatValueClean(rounded.wholePart, rounded.intDigits, 1);
					slots[0].setDigits(rounded.intDigits);
				}
				if (rounded.numerator == 0.0 && slots[2].fractional) {
					fractionMode = 1;
					if (slots[0].isZero()) {
						negative = false;
					}
				}
				if (fractionMode == 0) {
					context.formatValueClean(rounded.numerator, rounded.fracDigits, 1);
					slots[1].setDigits(rounded.fracDigits);
					context.formatValueClean(rounded.denominator, rounded.expDigits, 1);
					slots[2].setDigits(rounded.expDigits);
				}
			} else {
				rounded.format(value, slots[1].count, -1, true, 0);
				negative = rounded.negative;
				slots[0].setDigits(rounded.intDigits);
				slots[1].setDigits(rounded.fracDigits);
				slots[2].setDigits(rounded.expDigits);
			}
		}

		// a "[<0]" condition section prints no minus sign
		if (negative && (conditionOp != 3 || conditionValue != 0.0)) {
			out.appendChar('-');
		}
		do {
			short code = scanner.atEnd() ? -1 : (short)scanner.next();

			switch (code) {
			case -1:		// end
				context.release(scanner);
				return true;

			case 0:		// general
				if (cell.type != 1) {
					cell.writeText(out, context, 1);
				} else {
					out.key = cell.number;
					if (out.key < 0.0) {
						out.key = -out.key;
						if (conditionOp != 3 || conditionValue != 0.0) {
							out.appendChar('-');
						}
					}
					out.bracketed = true;
					out.remaining = 10;
					out.startPos = out.length;
					rounded.format(out.key, 10, 10, true, 0);
					rounded.writeTo(out, 1);
					out.endPos = out.length;
				}
				break;

			case 1:
			case 2:
			case 3: {		// digit
				char slotIndex = scanner.next();
				FormatFlags slot = slots[slotIndex];
				// for fraction with fixed precision
				boolean fixedFraction = (kind == fraction && slotIndex == 2 && code == 3);
				int remaining = slot.remaining();
				while (remaining > slot.count) {
					out.appendChar(slot.nextDigit());
					remaining--;
					if (slot.grouping && remaining > 0 && remaining%3 == 0) {
						out.appendChar(symbols.thousandsSeparator);
					}
				}
				char digit = (char)0;
				if ((slot.fractional || fixedFraction) ? remaining > 0 : remaining == slot.count) {
					digit = slot.nextDigit();
				} else if (code == 1 || (slotIndex == 0 && kind == fraction && fractionMode != 0)) {
					// 0 or hidden whole part of a fraction
					digit = (char)'0';
				} else if (code == 3) {
					digit = (char)' ';
				}
				if (digit != 0) {
					if (digit == ' ') {
						out.addEntry('0', out.length);
					} else {
						out.appendChar(digit);
					}
					remaining = slot.remaining();
					if (slot.grouping && remaining > 0 && remaining%3 == 0) {
						out.appendChar(symbols.thousandsSeparator);
					}
				}
				slot.count--;
			} break;

			case 4: {		// decimal point
				FormatFlags slot = slots[0];
				int remaining = slot.remaining();
				while (remaining > 0) {
					out.appendChar(slot.nextDigit());
					remaining--;
				}
				out.appendChar(symbols.decimalSeparator);
			} break;

			case 5:		// literal string
				out.appendBuffer(symbols.currencySymbol);
				break;

			case 6: {		// exponent
				char flags = scanner.next();
				out.appendChar((flags&1)==0?'E':'e');
				if (rounded.negativeExponent) {
					out.appendChar('-');
				} else if ((flags&2)!=0) {
					out.appendChar('+');
				}
			} break;

			case 7:		// percent
				out.appendChar('%');
				break;

			case 8:		// fraction bar
				if (fractionMode != 0) {
					out.addEntry('/',out.length);
				} else {
					out.appendChar('/');
				}
				break;

			case 9:		// month/day/year
				out.appendSubstring(symbols.monthName(dateTime.month), 0, 1);
				break;

			case 10:
				out.appendString(symbols.monthName(dateTime.month));
				break;

			case 11:
				out.appendString(symbols.shortMonthName(dateTime.month));
				break;

			case 12:
			case 13:
				out.appendPaddedInt(dateTime.month, code==12?2:1);
				break;

			case 14:
				out.appendString(symbols.dayName(dateTime.weekday-1));
				break;

			case 15:
				out.appendString(symbols.shortDayName(dateTime.weekday-1));
				break;

			case 16:
			case 17:
				out.appendPaddedInt(dateTime.day, code==16?2:1);
				break;

			case 18:
				out.appendPaddedInt(dateTime.year, 4);
				break;

			case 19:
				if (out.finished) {
					out.appendPaddedInt(dateTime.year, 4);
				} else {
					out.appendPaddedInt(dateTime.year%100, 2);
				}
				break;

			case 20:
			case 21: {		// hours
				char hourKind = scanner.next();
				int hours;
				if (timeMode == 1) {
					hours = dateTime.totalHours();
				} else if (hourKind == 0) {
					hours = dateTime.hour;
				} else {
					hours = dateTime.hour12;
				}
				out.appendPaddedInt(hours, code==20?2:1);
			} break;

			case 22:
			case 23:		// minutes
				out.appendPaddedInt(timeMode == 2?dateTime.totalMinutes():dateTime.minute, code==22?2:1);
				break;

			case 24:
			case 25:		// seconds
				if (timeMode == 3) {
					int start = out.length;
					rounded.formatTo(dateTime.totalSeconds(),out, 1);
					if (out.length - start < 2) {
						out.insertChar('0',start);
					}
				} else {
					out.appendPaddedInt(dateTime.second, code==24?2:1);
				}
				if (scaleShift != 0) {
					out.appendChar(sheet.format.ParserBase.current().decimalSeparator);
					out.appendPaddedInt(dateTime.millisecond, scaleShift);
				}
				break;

			case 26:		// AM/PM
			case 27:		// A/P
			case 28: {
				char tokenLength = scanner.next();
				int start = 0;
				int end = 0;
				for (int pos=0; pos<tokenLength; pos++) {
					if (scanner.peekAt(pos) == '/') {
						if (dateTime.hour < 12) {
							end = pos;
						} else {
							start = pos + 1;
							end = tokenLength;
						}
						break;
					}
				}
				while (start < end) {
					out.appendChar(scanner.peekAt(start++));
				}
				scanner.skip(tokenLength);
			} break;

			case 29:		// escaped char
				out.appendChar(scanner.next());
				break;

			case 30:		// double-quoted literal
				out.appendFrom(scanner, scanner.next());
				break;

			case 31:		// @
				cell.writeText(out,context,1);
				break;

			case 32:		// format and fill with * char
				out.insertPos = out.length;
				out.pad = scanner.next();
				break;

			case 33:		// space as wide as the next char
				out.addEntry(scanner.next(), out.length);
				break;

			case 34:		// date separator
				out.appendChar(symbols.dateSeparator);
				break;

			case 35:		// time separator
				out.appendChar(symbols.timeSeparator);
				break;

			case 36:		// currency string
				out.appendFrom(scanner,scanner.next());
				scanner.advance();
				break;

			case 37:		// end section
				context.release(scanner);
				return true;
			}
		} while (true);
	}

	private final boolean isDigitKind() {
		return kind == numeric || kind == literal || kind == percent || kind == exponential || kind == fraction;
	}

	final boolean matchesCondition(CellContext cell) {
		boolean ok = true;
		switch (conditionOp) {
		case 0:		// <=
			if (cell.number > conditionValue)	ok = false;
			break;
		case 1:		// >=
			if (cell.number < conditionValue)	ok = false;
			break;
		case 2:		// <>
			if (cell.number == conditionValue)  ok = false;
			break;
		case 3:		// <
			if (cell.number >= conditionValue)  ok = false;
			break;
		case 4:		// =
			if (cell.number != conditionValue)  ok = false;
			break;
		case 5:		// >
			if (cell.number <= conditionValue)  ok = false;
			break;
		default:
			break;
		}
		return ok;
	}

	final boolean parsePattern(CharScanner scanner, int formatType) {
		sheet.format.ParserBase symbols = sheet.format.ParserBase.current();

		// scan and parse a number format pattern
		int questionSeen = 0;
		int sectionStart = scanner.pos;
		int kindPos = -1;
		int fracMode = 0;
		short lastToken = 37;
		char decimalPoint = symbols.decimalSeparator;
		char thousand = symbols.thousandsSeparator;
		char dateSep = symbols.dateSeparator;
		char timeSep = symbols.timeSeparator;
		if ((formatType & 0xff00) != 0) {
			// US or ISO format
			decimalPoint = '.';
			thousand = ',';
			dateSep = '/';
			timeSep = ':';
		}
		fillDigits = 0;
		sections:
		while (true) {
			char d = scanner.next();
			switch(d) {
			case 0:
			case ';':		// end section
				if (kind == fraction && digitSlots[2].index == 0) {
					return false;
				}
				if (size() == 0 && (hasCondition || hasColor)) {
					kind = general;
					appendChar('\0');
				}
				appendChar('%');
				if (kind == fraction || kind == exponential) {
					scaleShift = 0;
				}
				if (d == ';') {
					// back up to reparse end of section after each section
					scanner.retreat();
				}
				return true;

			case '"': {			// double quoted string
				if (scanner.matchWord(symbols.currencySymbol)) {
					if (scanner.next() == '"') {
						if (kind != none && !isDigitKind()) {
							return false;
						}
						kind = literal;
						appendChar('\u0005');
						continue;
					}
					scanner.restoreMark();
				}
				appendChar('\u001e');
				int end = scanner.indexOf('"');
				if (end < 0) { return false; }
				int count = end - scanner.pos;
				appendChar((char)count);
				appendChars(scanner.chars, scanner.pos, count);
				scanner.pos = end + 1;
				continue;
			}

			case '#':
			case '0':
			case '?':		// numeric digits
				if (fillDigits == 0) {
					if (kind == none) {
						kind = numeric;
					}
					if (!isDigitKind()) { return false; }
					appendChar((char)(d=='0'?1:(d=='#'?2:3)));

					if (kind == fraction) {
						if (fillDigits != 0) { return false; }

						if (d == '?') {
							if (digitSlots[2].index == 0) {
								digitSlots[2].pending = true;
							}
							questionSeen = 1;
						} else if (questionSeen != 0) {
							return false;  // ? must be after #, 0
						}
					}
					appendChar((char)fracMode);
					digitSlots[fracMode].index++;
					continue;
				}
				break;

			case '%':		// percent
				if (kind == numeric || kind == none) {
					kind = percent;
				} else if (!isDigitKind()) {
					return false;
				}
				scaleShift -= 2;
				appendChar('\u0007');
				continue;

			case '*': {		// format and fill with next char
				if (hasFill)  { return false; }
				hasFill = true;
				appendChar(' ');
				char fill;
				if ((fill = scanner.next()) == 0) { return false; }
				appendChar(fill);
				continue;
			}

			case '/':		// fraction
				if (kind == numeric && fracMode <= 0) {
					appendChar('\b');
					kind = fraction;
					// digits just before the bar belong to the numerator
					for (int back = 2; scanner.pos - back >= sectionStart; back++) {
						char prev = scanner.chars[scanner.pos-back];
						if (prev != '0' && prev != '#' && prev != '?') {
							break;
						}
						buffer[length-(back-1)*2]++;
						digitSlots[0].index--;
						digitSlots[1].index++;
					}
					fracMode = 2;
					continue;
				}
				break;

			case '@':
				if (kind == none) {
					kind = text;
				}
				if (kind == text && (conditionOp == 7 || conditionOp == 6)) {
					appendChar('\u001f');
					continue;
				}
				return false;

			case 'E':		// exponents
			case 'e': {
				if (kind != none && !isDigitKind()) { return false; }
				kind = exponential;
				appendChar('\u0006');
				char flags = d!='e'?'\0':'\u0001';
				switch(scanner.next()) {
				case '+': flags |= 2; break;
				case '-': break;
				default: return false;
				}
				appendChar(flags);
				fracMode = 2;			// signifies non-fraction integral
				continue;
			}

			case '[': {		// [$] currency, condition, color, elapsed time
				bracket: {
				    if (!scanner.matchChar('$')) {
						for (int op=0; op<6; op++) {
				            if (scanner.matchKeywordText(compareOps[op])) {
								if (conditionOp != 7) { return false; } // already has condition
								hasCondition = true;
				                conditionOp = (short)op;
				                if (scanner.matchDecimal(formatType)) {
				                    conditionValue = scanner.number;	// scan for condition value
				                }
								break bracket;
				            }
				        }
						for (int color=0; color<9; color++) {
				            if (scanner.matchKeywordText(colorNames[color])) {
								if (hasColor)  {
									return false;	// already has color
								}
								hasColor = true;
				                colorIndex = (short)color;
				                if (colorIndex == 8 && scanner.matchInt()) {	// scan for color number
				                    if (scanner.intValue < 1 || scanner.intValue > 56) {
				                        return false;
				                    }
				                    colorNumber = scanner.intValue - 1;	// save color number
				                }
				                break bracket;
				            }
						}
						for (int token=0; token<6; token++) {
							if (scanner.matchIgnoreCase(timeTokens[token])) {
								if (kind != none && kind != boolean2) {
									return false;
								}
								kind = date;
								short code = (short)(20 + token);
					            lastToken = code;
								appendChar((char)code);
								if (code != 20 && code != 21) {
									if (code != 23 && code != 22) {
										timeMode = 3;
									} else {
										timeMode = 2;
									}
								} else {
					                timeMode = 1;
									kindPos = length;
									appendChar('\0');
								}
								hasTimeToken = true;
								break bracket;
							}
						}
				        return false;
				    }
					if (kind != none && !isDigitKind()) {
						return false;
					}
					kind = literal;
					appendChar('$');
				    int end = scanner.indexOf('-');
					int close = scanner.indexOf(']');
					if (close < end || end < 0) { end = close; }
					if (end < 0) { return false; }	// no closing ]
					int count = end - scanner.pos;
					appendChar((char)count);
					appendChars(scanner.chars, scanner.pos, count);
					scanner.pos = end;
				    short locale = 0;
				    if (scanner.matchChar('-') && scanner.matchIntRange(0,0xffff)) {
				        locale = (short)scanner.intValue;
				    }
					appendChar((char)locale);
				}
				int bracketEnd = scanner.indexOf(']');
				if (bracketEnd < 0) { return false; }
				scanner.pos = bracketEnd + 1;
				continue;
			}

			case '_': {		// space as wide as the next char
				appendChar('!');
				char skipped;
				if ((skipped = scanner.next()) == 0) { return false; }
				appendChar(skipped);
				continue;
			}

			// all other characters are handled below
			default:
				break;
			}

			// check for a fixed fraction denominator
			if (kind == fraction && fillDigits == 0 && d >= '0' && d <= '9') {
				if (fracMode == 2 && digitSlots[2].index == 0) {
					digitSlots[2].pending = true;
					scanner.retreat();
					int digitsStart = scanner.pos;
					scanner.matchInt();
					fillDigits = scanner.intValue;
					digitSlots[2].index = scanner.pos - digitsStart;
					while (digitsStart++ < scanner.pos) {
						appendChar('\u0003');
						appendChar('\u0002');
					}
					continue;
				}
				return false;	// all other digits not allowed
			}

			if (d == escapeChar) {	// escaped character
				if (scanner.atEnd()) {	// format has trailing escape char
					return false;
				}
				appendChar('\u001d');
				appendChar(scanner.next());
				continue;
			}
			if (d == dateSep && hasDateToken) {
				appendChar('"');
				continue;
			}
			if (d == timeSep && hasTimeToken) {
				appendChar('#');
				continue;
			}
			if (d == decimalPoint) {		// decimal point
				appendChar('\u0004');
				if (fracMode == 0) {
					fracMode = 1;
					digitSlots[1].pending = true;
				}
				continue;
			}
			if (d == thousand) {		// thousands separator
				char prev = scanner.peekRelative(-2);
				if (prev != '0' && prev != '#') {
					// not used for thousands separator so treat as a literal
					appendChar('\u001d');
					appendChar(d);
					continue;
				}
				char next = scanner.peek();
				if (next != '0' && next != '#') {
					// right most thousand separator scales the value
					do {
						scaleShift += 3;
					} while (scanner.matchChar(thousand));
					continue;
				}
				digitSlots[0].done = true;
				continue;
			}

			scanner.retreat();
			if (scanner.matchWord(symbols.currencySymbol)) {
				if (kind != none && !isDigitKind()) {
					return false;
				}
				kind = literal;
				appendChar('\u0005');
				continue;
			}
			if (scanner.matchIgnoreCase(generalText)) {
				if (kind != none) {
					return false;
				}
				kind = general;
				appendChar('\0');
				continue;
			}

			// month/day/year tokens
			int token = 0;
			dateMatch: {
				while (token < 13 && !scanner.matchIgnoreCase(dateTokens[token])) {
					token++;
				}
				if (token >= 13) {
					break dateMatch;
				}
				if (token == 10) {
					token = 9;
				} else if (token > 10) {
					token = 10;
				} else if ((token == 3 || token == 4) && (lastToken == 21 || lastToken == 20 || scanner.peekIs(timeSep))) {
					// minutes rather than months
					scanner.restoreMark();
					break dateMatch;
				}
				if (kind == none) {
					kind = boolean2;
				}
				if (kind != boolean2 && kind != date) {
					return false;
				}
				lastToken = (short)(9 + token);
				appendChar((char)lastToken);
				hasDateToken = true;
				continue;
			}

			// hour/minute/second tokens
			for (int timeToken=0; timeToken<9; timeToken++) {
				if (!scanner.matchIgnoreCase(timeTokens[timeToken])) {
					continue;
				}
				if (kind == none || kind == boolean2) {
					kind = date;
					timeMode = 0;
				}
				if (kind != date) {
					return false;
				}
				short code = lastToken = (short)(20 + timeToken);
				appendChar((char)code);
				if (code != 20 && code != 21) {
					if (code != 25 && code != 24) {
						if (code >= 26 && code <= 28) {
							appendChar((char)timeTokens[timeToken].length());
							appendString(timeTokens[timeToken]);
							if (kindPos >= 0) {
								// hours are shown in 12 hour form
								buffer[kindPos] = '\u0001';
							}
						}
					} else if (scanner.peek() == decimalPoint && scanner.peekRelative(1) == '0') {
						// fractional seconds
						scanner.pos += 2;
						scaleShift = 1;
						for (int extra = 0; extra < 2 && scanner.peek() == '0'; extra++) {
							scanner.advance();
							scaleShift++;
						}
					}
				} else {
					kindPos = length;
					appendChar('\0');
				}
				hasTimeToken = true;
				continue sections;
			}

			// all other characters are formatted literally
			scanner.advance();
			appendChar('\u001d');
			appendChar(d);
		}
	}

	final void roundValue(ThreadContext context, CellContext cell) {
		RoundedValue rounded = context.rounded;			// formatted value
		int magnitude = scaleShift;
		int digits;
		switch (kind) {
		case general: {
			digits = 15;
			double value = cell.number;
			magnitude = math.MathUtil.digitCount(value >= 0.0 ? value : -value);
		} break;
		case numeric:
		case literal:
		case percent:
			digits = digitSlots[1].index;
			break;
		case fraction:
			rounded.formatFraction(cell.number, digitSlots[0].index, digitSlots[2].index, fillDigits);
			cell.number = rounded.wholePart + rounded.numerator/rounded.denominator;
			if (rounded.negative) { cell.number = -cell.number; }
			return;
		case exponential: {
			digits = digitSlots[0].index + digitSlots[1].index;
			double value = cell.number;
			magnitude = math.MathUtil.digitCount(value >= 0.0 ? value : -value);
		} break;
		default:
			return;
		}
		cell.number = math.MathUtil.roundToDecimals(cell.number, digits-magnitude);
	}

	// Write the current format pattern to a buffer with locale specific symbols
	final void writePattern(ThreadContext context, CharBuffer out, int formatType) {
		sheet.format.ParserBase symbols = sheet.format.ParserBase.current();
		CharScanner scanner = context.obtainFrom(this);		// bytecode reader
		char decimalPoint = symbols.decimalSeparator;
		char thousand = symbols.thousandsSeparator;
		char dateSep = symbols.dateSeparator;
		char timeSep = symbols.timeSeparator;
		int remainingDigits = 0;
		if ((formatType & 0xff00) != 0) {
			// US or ISO format
			decimalPoint = '.';
			thousand = ',';
			dateSep = '/';
			timeSep = ':';
		}

	    boolean britdateSep = dateSep=='/';
		int[] counts = new int[3];
		for (char i = 0; i<3; i++) {
			counts[i] = digitSlots[i].index;
			remainingDigits += counts[i];
		}
		if (hasColor) {
			out.appendChar('[');
			out.appendString(colorNames[colorIndex]);
			if (colorIndex == 8) {
                out.appendInt(colorNumber+1);	// color number
			}
			out.appendChar(']');
		}
		if (hasCondition) {
			out.appendChar('[');
			out.appendString(compareOps[conditionOp]);
			context.formatValue(conditionValue, out, formatType);
			out.appendChar(']');
		}

		do {
			short code = scanner.atEnd() ? -1 : (short)scanner.next();
			switch (code) {
			case 0:		// general
				out.appendString(generalText);
				break;

			case 1:
			case 2:
			case 3: {		// digit
				char slotIndex = scanner.next();
				boolean fixedDenominator = (slotIndex == 2 && fillDigits != 0);
				if (!fixedDenominator) {
					out.appendChar(code==3?'?':(code==2?'#':'0'));
				}
				if (counts[slotIndex] == 0 && slotIndex == 0) {
					slotIndex++;
				}
				counts[slotIndex]--;
				if (fixedDenominator) {
					if (counts[slotIndex] == 0) {
						out.appendInt(fillDigits);
					}
				} else if (digitSlots[slotIndex].done && counts[slotIndex] != 0 && counts[slotIndex]%3==0) {
					out.appendChar(thousand);
				}
				remainingDigits--;
				if (remainingDigits == 0) {
					int shift = scaleShift;
					if (kind == percent) {
						shift += 2;
					}
					while (shift > 0) {
						out.appendChar(thousand);
						shift -= 3;
					}
				}
			} break;

			case 4:		// decimal point
				out.appendChar(decimalPoint);
				break;

			case 6: {		// exponent
				short flags = (short)scanner.next();
				out.appendChar((flags&1)==0?'E':'e');
				out.appendChar((flags&2)==0?'-':'+');
			} break;

			case 5:		// literal string
				if (formatType == 0x300 || formatType == 0x200) {
					out.appendChar('"');
				}
				out.appendBuffer(symbols.currencySymbol);
				if (formatType == 0x300 || formatType == 0x200) {
					out.appendChar('"');
				}
				break;

			case 7:		// percent
				out.appendChar('%');
				break;

			case 8:		// fraction bar
				out.appendChar('/');
			    britdateSep = true;
				break;

			case 9:		// month/day/year
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19: {
			    britdateSep = false;
				if (code==19) {
					code++;
				}
				out.appendString(dateTokens[code-9]);
			} break;

			case 20:
			case 21:		// hours
				if (timeMode == 1) {
					out.appendChar('[');
			    }
				out.appendString(timeTokens[(code-20)]);
				if (timeMode == 1) {
					out.appendChar(']');
				}
				scanner.advance();	// skip the 12 hour flag
				break;
			case 22:
			case 23:		// minutes
				if (timeMode == 2) {
					out.appendChar('[');
			    }
				out.appendString(timeTokens[(code-20)]);
				if (timeMode == 2) {
					out.appendChar(']');
				}
				break;

			case 24:
			case 25:		// seconds
				if (timeMode == 3) {
					out.appendChar('[');
			    }
				out.appendString(timeTokens[(code-20)]);
				for (int place=0; place<scaleShift; place++) {
					if (place == 0) {
						out.appendChar(decimalPoint);
					}
					out.appendChar('0');
				}
				if (timeMode == 3) {
					out.appendChar(']');
				}
				break;

			case 34:		// date separator
				out.appendChar(dateSep);
				break;

			case 35:		// time separator
				out.appendChar(timeSep);
				break;

			case 26:		// AM/PM
			case 27:		// A/P
			case 28:
				out.appendFrom(scanner,scanner.next());
				break;

			case 29: {		// escaped char
				char escaped = scanner.next();
				boolean needsEscape = (formatType == 0x300);
				if (formatType != 0x300 && (escaped != '/' || britdateSep) && reservedChars.indexOf(0, Character.toUpperCase(escaped)) >= 0) {
					needsEscape = true;
				}
				if (needsEscape) {
					out.appendChar(escapeChar);
				}
				out.appendChar(escaped);
			} break;

			case 30:		// double-quoted literal
				out.appendChar('"');
				out.appendFrom(scanner,scanner.next());
				out.appendChar('"');
				break;

			case 31:		// @
				out.appendChar('@');
				break;

			case 32:		// format and fill with * char
				out.appendChar('*');
				out.appendChar(scanner.next());
				break;

			case 33:		// space as wide as the next char
				out.appendChar('_');
				out.appendChar(scanner.next());
				break;

			case 36:		// currency string
				out.appendString("[$");
				out.appendFrom(scanner,scanner.next());
				char c = scanner.next();
				if (c != 0) {
					out.appendChar('-');
					out.appendInt(c);
				}
				out.appendChar(']');
				break;

			default:
				context.release(scanner);
				return;
			}
		} while (true);
	}
}

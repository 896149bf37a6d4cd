/*
 * Represents a CSS-style length as a short value plus a unit, with em, rem and ex stored in
 * hundredths. parse reads a suffixed string and toString writes a form that parse accepts;
 * TextStyle relies on this pair to serialize its lengths.
 */
package app.textcache;

import java.util.Locale;

public final class Length {
	public final short value;
	public final LengthUnit unit;

	public Length(short value, LengthUnit unit) {
		this.value = value;
		this.unit = unit;
	}

	public static Length parse(String s) {
		if (s == null || s.length() == 0) {
			return null;
		}
		// A bare zero has no unit suffix, so it is special-cased as 0px; other unitless numbers
		// fall through to null.
		if ("0".equals(s)){
			return new Length((short) 0, LengthUnit.PIXEL);
		}
		try {
			if (s.endsWith("%")) {
				return new Length(parseRounded(s, 1), LengthUnit.PERCENT);
			} else if (s.endsWith("rem")) {
				return new Length(parseHundredths(s, 3), LengthUnit.REM_100);
			} else if (s.endsWith("em")) {
				return new Length(parseHundredths(s, 2), LengthUnit.EM_100);
			} else if (s.endsWith("ex")) {
				return new Length(parseHundredths(s, 2), LengthUnit.EX_100);
			} else if (s.endsWith("px")) {
				return new Length(parseRounded(s, 2), LengthUnit.PIXEL);
			} else if (s.endsWith("pt")) {
				return new Length(parseRounded(s, 2), LengthUnit.POINT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString() {
		switch (unit) {
			case PIXEL:
				return value + "px";
			case POINT:
				return value + "pt";
			case EM_100:
				// Two decimals restore the hundredths, e.g. 150 EM_100 prints "1.50em"; the null
				// locale applies no localization, so parse can read the result back.
				return String.format((Locale) null, "%.2fem", value / 100.0);
			case REM_100:
				return String.format((Locale) null, "%.2frem", value / 100.0);
			case EX_100:
				return String.format((Locale) null, "%.2fex", value / 100.0);
			case PERCENT:
				return value + "%";
			default:
				return value + "px";
		}
	}

	/**
	 * Strips cutoff suffix characters and rounds to whole units, e.g. "12.6px" with cutoff 2 gives
	 * 13.
	 */
	public static short parseRounded(String s, int cutoff) {
		return (short) Math.round(
				Double.valueOf(
						s.substring(0, s.length() - cutoff)
				)
		);
	}

	/**
	 * Scales by 100 before rounding, e.g. "0.333em" gives 33.
	 */
	public static short parseHundredths(String s, int cutoff) {
		return (short) Math.round(
				100 * Double.valueOf(
						s.substring(0, s.length() - cutoff)
				)
		);
	}

	public enum LengthUnit {
		PIXEL,
		POINT,
		EM_100,
		REM_100,
		EX_100,
		PERCENT;

		/**
		 * Codes 1..6 follow declaration order; 0 and any other code give null.
		 */
		public static LengthUnit fromCode(byte code) {
			switch (code) {
				case 1:
					return PIXEL;
				case 2:
					return POINT;
				case 3:
					return EM_100;
				case 4:
					return REM_100;
				case 5:
					return EX_100;
				case 6:
					return PERCENT;
				default:
					return null;
			}
		}
	}
}

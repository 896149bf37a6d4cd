/*
 * Holds one style row, with up to nine lengths plus alignment, font family keys, a bit mask with
 * values, vertical align, direction and color. Each setter stores its value and sets a bit in
 * flags. toJson writes only flagged fields under short keys, and fromJson feeds those keys back
 * through the same setters, so a round trip restores both values and flags. TextCursor returns
 * this JSON as the text of row type 9.
 */
package app.textcache;

import app.common.json.Json;
import app.reader.style.FontFamily;
import app.reader.style.StyleBool;
import app.textcache.TextStorage.ParagraphElement;
import app.reader.style.FontFamilyLookup;
import app.reader.textcache.sets.FontFamilySets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TextStyle implements ParagraphElement {
	// bits of flags; bits 0..8 mark the lengths that are set
	private static final short ALIGNMENT = 0x0200;
	private static final short FONT_FAMILIES = 0x0400;
	private static final short MASK = 0x0800;
	private static final short VERTICAL_ALIGN = 0x1000;
	private static final short DIRECTION = 0x2000;
	private static final short COLOR = 0x4000;
	public final boolean topLevel;
	public final short depth;
	/**
	 * Indexed by length key 0..8; a slot means something only when the matching bit in flags is
	 * set.
	 */
	public Length[] lengths = new Length[9];
	public Alignment alignment;
	/**
	 * Resolved lazily from familyNames; volatile, so a list assigned by one thread is seen in full
	 * by other threads.
	 */
	public volatile List<FontFamily> fontFamilies;
	public List<String> familyNames;
	/**
	 * mask marks which bits are defined, and maskValue holds their values; see getMaskState.
	 */
	public byte mask;
	public byte maskValue;
	public byte verticalAlign;
	/**
	 * -1 until a direction is set; the DIRECTION flag, not this value, records whether it was set.
	 */
	public byte direction = -1;
	public long color;

	public short flags;

	public TextStyle(boolean topLevel, short depth) {
		this.topLevel = topLevel;
		this.depth = depth;
	}

	/**
	 * Numbers are read as Long, as the casts expect. "t" and "d" are required, because a missing
	 * one fails the unboxing; any failure prints the trace and yields null. The other keys are
	 * optional, and absent or unparsable lengths are skipped by setLength.
	 */
	public static TextStyle fromJson(String json) {
		try {
			final Map data = (Map) Json.parse(json);
			final TextStyle style = new TextStyle((Boolean) data.get("t"), (short) (long) (Long) data.get("d"));
			for (int i = 0; i < 9; ++i) {
				style.setLength(i, Length.parse((String) data.get("l" + i)));
			}
			final Long a = (Long) data.get("a");
			if (a != null) {
				// Unknown codes become UNDEFINED but still set the alignment flag.
				style.setAlignment(Alignment.fromCode((byte) (int) (long) a));
			}
			@SuppressWarnings("unchecked")
			final List<String> f = (List<String>) data.get("f");
			style.setFontFamilies(f);
			final Long mm = (Long) data.get("mm");
			final Long mv = (Long) data.get("mv");
			// Mask bits and values are restored together or not at all.
			if (mm != null && mv != null) {
				style.setMaskValues((byte) (int) (long) mm, (byte) (int) (long) mv);
			}
			final Long v = (Long) data.get("v");
			if (v != null) {
				style.setVerticalAlign((byte) (int) (long) v);
			}
			final Long dir = (Long) data.get("y");
			if (dir != null) {
				style.setDirection((byte) (int) (long) dir);
			}
			final Long c = (Long) data.get("c");
			if (c != null) {
				style.setColor(c);
			}
			return style;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isFlagSet(short flags, int flag) {
		// flag is a bit index, not a mask: isFlagSet(flags, 9) tests 0x0200.
		return (flags & (1 << flag)) != 0;
	}

	@Override
	public int getType() {
		return 9;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public long getColor() {
		return color;
	}

	public byte getDirection() {
		return direction;
	}

	/**
	 * Resolves keys to font families on the first call and caches the list; keys with no family are
	 * dropped. The list is published only once filled.
	 */
	public List<FontFamily> getFontFamilies() {
		// Stays null while no family names have been set, since there is nothing to resolve.
		if (fontFamilies == null && familyNames != null) {
			synchronized (this) {
				final List<FontFamily> resolved = new ArrayList<FontFamily>(familyNames.size());
				for (String key : familyNames) {
					FontFamily family = FontFamilyLookup.find(key);
					if (family != null) {
						resolved.add(family);
					}
				}
				fontFamilies = resolved;
			}
		}
		return fontFamilies;
	}

	public StyleBool getMaskState(byte mask) {
		// E.g. with mask 0b01 and maskValue 0b01, asking for bit 1 gives TRUE and bit 2 gives
		// UNDEFINED; a cleared value bit gives FALSE.
		if ((this.mask & mask) == 0) {
			return StyleBool.UNDEFINED;
		}
		return ((this.maskValue & mask) == 0) ? StyleBool.FALSE : StyleBool.TRUE;
	}

	public Length getLength(int key) {
		// key must be 0..8; an unset slot returns null.
		return lengths[key];
	}

	public byte getVerticalAlign() {
		return verticalAlign;
	}

	public boolean hasFlag(int flag) {
		return isFlagSet(flags, flag);
	}

	public String toJson() {
		final HashMap<String, Object> r = new HashMap<String, Object>();

		r.put("t", topLevel);
		r.put("d", depth);

		for (int i = 0; i < 9; i++) {
			if (hasFlag(i)) {
				// Only flagged slots are written, so a slot never serializes as null; e.g. key 2
				// holding 150 EM_100 becomes "l2": "1.50em".
				r.put("l" + i, lengths[i].toString());
			}
		}

		if (hasFlag(9)) {
			r.put("a", alignment.code);
		}
		if (hasFlag(10)) {
			r.put("f", familyNames);
		}
		if (hasFlag(11)) {
			// Written as unsigned 0..255 so the byte survives the trip: mask 0x80 becomes 128, and
			// fromJson's byte cast restores 0x80.
			r.put("mm", (int) mask & 0xff);
			r.put("mv", (int) maskValue & 0xff);
		}
		if (hasFlag(12)) {
			r.put("v", verticalAlign);
		}
		if (hasFlag(13)) {
			r.put("y", direction);
		}
		if (hasFlag(14)) {
			r.put("c", color);
		}

		return Json.serialize(r);
	}

	public void setAlignment(Alignment value) {
		flags |= ALIGNMENT;
		alignment = value;
	}

	public void setColor(long value) {
		flags |= COLOR;
		color = value;
	}

	public void setDirection(byte value) {
		flags |= DIRECTION;
		direction = value;
	}

	public final void setFontFamilies(List<String> value) {
		// A null or empty list is ignored, leaving the flag and any previous names as they were.
		if (value != null && !value.isEmpty()) {
			flags |= FONT_FAMILIES;
			familyNames = value;
		}
	}

	public void setFontFamiliesFromSet(FontFamilySets set, int setId) {
		setFontFamilies(set.getFamilyNames(setId));
	}

	/**
	 * Adds the bits to the defined set and sets or clears their values, leaving other bits alone;
	 * e.g. setMask(1, true) after setMask(2, false) gives mask 3 and maskValue 1.
	 */
	public void setMask(byte mask, boolean value) {
		flags |= MASK;
		this.mask |= mask;
		if (value) {
			maskValue |= mask;
		} else {
			maskValue &= ~mask;
		}
	}

	/**
	 * Unlike setMask, this replaces both bytes outright.
	 */
	public void setMaskValues(byte mask, byte values) {
		flags |= MASK;
		this.mask = mask;
		maskValue = values;
	}

	public final void setLength(int key, Length value) {
		// A null value leaves the slot and its flag untouched; key must be 0..8 to fit in lengths.
		if (value != null) {
			flags |= (1 << key);
			lengths[key] = value;
		}
	}

	@Override
	public String toString() {
		return toJson();
	}


	public void setLengthWithUnit(int key, short value, byte unit) {
		// Unit codes 1..6 map to a LengthUnit; any other code makes this a no-op.
		final Length.LengthUnit lu = Length.LengthUnit.fromCode(unit);
		if (lu != null) {
			setLength(key, new Length(value, lu));
		}
	}

	public void setVerticalAlign(byte verticalAlign) {
		flags |= VERTICAL_ALIGN;
		this.verticalAlign = verticalAlign;
	}
}

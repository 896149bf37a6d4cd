/*
 * Flattens an element sequence into an Android cursor with one row per word, space, style or other
 * element, read through type, text and number columns. The constructor runs load once, and load
 * walks the sequence: most elements pass straight through, text paragraphs are split into word and
 * space rows by breakAndAddWords, and some custom ids insert localized texts. The getters then
 * read the row at the cursor's current position and unpack that element's fields by its type code.
 */
package app.textcache;

import android.content.Context;
import android.database.AbstractCursor;

import app.common.json.Json;
import app.social.SocialSettings;
import app.textcache.TextStorage.BoundaryMark;
import app.textcache.TextStorage.ImageElement;
import app.textcache.TextStorage.IntValue;
import app.textcache.TextStorage.MapParagraph;
import app.textcache.TextStorage.ParagraphElement;
import app.textcache.TextStorage.ShortValue;
import app.textcache.TextStorage.StyledText;
import app.textcache.TextStorage.TextElement;
import app.reader.textcache.link.LinkType;
import app.reader.textcache.model.ElementSequence;

import java.util.ArrayList;

import org.zenvovel.text.provider.R;
import org.vimgadgets.linebreak.LineBreaker;

public class TextCursor extends AbstractCursor {
	/**
	 * Rows in cursor order; the cursor position indexes this list directly, and load and the add
	 * helpers append to it.
	 */
	public final ArrayList<ParagraphElement> rows = new ArrayList<ParagraphElement>();
	public final Context context;
	public final LineBreaker lineBreaker;

	public TextCursor(Context context, ElementSequence elements, String lang) {
		this.context = context;
		// The line breaker must exist before load runs, because load splits every text paragraph
		// with it.
		lineBreaker = new LineBreaker(lang);
		load(elements);
	}


	public void load(ElementSequence elements) {
		final ElementSequence.ElementIterator it = elements.iterator();

		// Running character offset across the text paragraphs seen so far; each word's number is
		// this base plus its offset within the paragraph, e.g. after a 120-character paragraph the
		// next one's first word is 120. Inserted custom texts use the current offset but do not
		// advance it.
		int number = 0;

		while (it.next()) {
			switch (it.getType()) {
				// These element kinds are passed through unchanged; 14 is an image, whose row type is 1.
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 14:
					rows.add(it.getElement());
					break;

				// text paragraph
				case 1:
					breakAndAddWords(it.getTextData(), it.getTextOffset(), it.getTextLength(), number);
					number += it.getTextLength();
					break;

				// custom element
				case 13:
					String id = it.getCustomId();
					if (id.equals("twitter")) {
						// A fresh settings object is built for each such element; if the option is
						// off, the element adds no rows at all.
						SocialSettings socialSettings = new SocialSettings(context);
						if (socialSettings.twitterEnabled.getValue()) {
							// The link-type row is added before the words of the link text it
							// applies to.
							rows.add(new IntValue(LinkType.TWITTER));
							addText(context.getString(R.string.fbreader_text_twitter_link), number);
						}
					} else if (id.equals("goodreads")) {
						SocialSettings socialSettings = new SocialSettings(context);
						if (socialSettings.goodreadsEnabled.getValue()) {
							rows.add(new IntValue(LinkType.GOODREADS));
							addText(context.getString(R.string.fbreader_text_goodreads_link), number);
						}
					} else if (id.equals("encrypted")) {
						// A style row with mask bit 1 set to true goes in before the prompt, so
						// the prompt's words follow that style row.
						final TextStyle bold = new TextStyle(false, (short) 0);
						bold.setMask((byte) 1, true);
						rows.add(bold);
						final String prompt =
								context.getString(R.string.fbreader_text_encrypted_section);
						addText(prompt, number);
					}
					// Custom ids other than the three tested add nothing, and element types
					// missing from the switch are skipped entirely.
					break;
			}
		}
	}

	/**
	 * Splits len characters of cs from start into word rows, with SPACE and NON_BREAKABLE_SPACE
	 * rows between them, numbering each word by base plus its offset. A run of ordinary whitespace
	 * collapses into one SPACE row, emitted when the next word starts or at the end; e.g. "ab  c"
	 * gives "ab", SPACE, "c", numbered base and base+4. Inside a run of non-space characters, a
	 * new word starts wherever the break code after the previous character is not 2 and that
	 * character is not a hyphen.
	 */
	public final void breakAndAddWords(char[] cs, int start, int len, int base) {
		// Empty text adds no rows, not even a space.
		if (len == 0) {
			return;
		}

		// One break code per character, filled by the line breaker for exactly this slice.
		final byte[] breaks = new byte[len];
		lineBreaker.setLineBreaks(cs, start, len, breaks);

		// 0: inside a word, 1: after whitespace, 2: after a non-breaking space
		int state = 0;

		// Offset of the pending word relative to start, not to the array.
		int wordStart = 0;

		// Previous character, kept so that a word is not split right after a hyphen.
		char oc = 0;
		for (int i = 0; i < len; ++i) {
			final char c = cs[start + i];
			if (Character.isWhitespace(c)) {
				// The i > 0 guard avoids flushing at the very beginning, where state is 0 but no
				// word has started yet.
				if (i > 0 && state == 0) {
					addWord(cs, start + wordStart, i - wordStart, base + wordStart);
				}
				state = 1;
			} else if (Character.isSpaceChar(c)) {
				if (i > 0 && state == 0) {
					addWord(cs, start + wordStart, i - wordStart, base + wordStart);
				}
				rows.add(ParagraphElement.NON_BREAKABLE_SPACE);
				// A non-breaking space after ordinary whitespace keeps state 1, so the next word
				// still gets its own SPACE row.
				if (state != 1) {
					state = 2;
				}
			} else {
				switch (state) {
					default:
						if (i > 0 && breaks[i - 1] != 2 && oc != '-' && i != wordStart) {
							// Emits the characters from wordStart up to i as one word and starts
							// the next at i, with no space row between them.
							addWord(cs, start + wordStart, i - wordStart, base + wordStart);
							wordStart = i;
						}
						break;
					case 1:
						// The word starts here, and the whitespace before it becomes a single
						// SPACE row.
						wordStart = i;
						rows.add(ParagraphElement.SPACE);
						break;
					case 2:
						// The non-breaking space row was already added when that character was
						// seen, so only the word start moves.
						wordStart = i;
						break;
				}
				state = 0;
			}
			oc = c;
		}

		// Flushes what is pending: a final word, or a space row for trailing space characters.
		switch (state) {
			default:
				addWord(cs, start + wordStart, len - wordStart, base + wordStart);
				break;
			case 1:
				rows.add(ParagraphElement.SPACE);
				break;
			case 2:
				rows.add(ParagraphElement.NON_BREAKABLE_SPACE);
				break;
		}
	}

	@Override
	public String[] getColumnNames() {
		// Column 0 is the element type, 1 its text, path or JSON, and 2 a packed integer; getType
		// reports these kinds.
		return new String[]{"type", "text", "number"};
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public double getDouble(int column) {
		return 0;
	}

	@Override
	public float getFloat(int column) {
		return 0;
	}

	@Override
	public int getInt(int column) {
		// Reads the row at the current cursor position; the cursor must be on a valid row, or the
		// list lookup throws.
		ParagraphElement element = rows.get(getPosition());
		switch (column) {
			case 0:
				return element.getType();
			case 2:
				switch (element.getType()) {
					case 0:
						return ((TextElement) element).number;
					case 1:
						final ImageElement ie = (ImageElement) element;
						// Size and scaled flag share one int: 0x10000 is added when scaled, e.g.
						// size 300 scaled gives 65836.
						return ie.size + (ie.scaled ? 0x10000 : 0);
					case 4:
						return ((ShortValue) element).value;
					case 6:
					case 8:
						return ((BoundaryMark) element).value;
					case 7:
						final StyledText text = (StyledText) element;
						// Style flags sit above the low byte and the level fills it, e.g. flags 3
						// and level 2 give 0x302 = 770; the mask keeps only the level's low 8
						// bits.
						return (text.styleFlags << 8) | (text.styleLevel & 0xFF);
					case 11:
						return ((IntValue) element).value;
				}
			// Row types with no inner case fall through here and give 0, as does any column other
			// than 0 and 2.
			default:
				return 0;
		}
	}

	@Override
	public long getLong(int column) {
		return getInt(column);
	}

	@Override
	public short getShort(int column) {
		// Truncates to 16 bits, so a packed value above 0xFFFF, such as a scaled image's, loses
		// its high part here.
		return (short) getInt(column);
	}

	@Override
	public String getString(int column) {
		// Only column 1 carries text; the type and number columns read as null here.
		if (column != 1) {
			return null;
		}
		final ParagraphElement element = rows.get(getPosition());
		switch (element.getType()) {
			case 0:
				return ((TextElement) element).text;
			case 1:
				return ((ImageElement) element).path;
			case 9:
				return ((TextStyle) element).toJson();
			case 7:
				return ((StyledText) element).text;
			case 12:
				return Json.serialize(((MapParagraph) element).values);
			default:
				return null;
		}
	}

	@Override
	public int getType(int column) {
		switch (column) {
			case 0:
				return FIELD_TYPE_INTEGER;
			case 1:
				return FIELD_TYPE_STRING;
			case 2:
				return FIELD_TYPE_INTEGER;
			default:
				return FIELD_TYPE_NULL;
		}
	}

	@Override
	public boolean isNull(int column) {
		// Every column reports non-null, even where getString returns null or a numeric getter
		// returns 0.
		return false;
	}

	// Auxiliary

	public final void addText(String text, int base) {
		// The string's own array starts at offset 0, so its words are numbered from base.
		breakAndAddWords(text.toCharArray(), 0, text.length(), base);
	}

	public final void addWord(char[] cs, int start, int len, int number) {
		// Copies the slice into a new String, so a row stays unchanged if the source array is
		// reused.
		rows.add(new TextElement(new String(cs, start, len), number));
	}
}

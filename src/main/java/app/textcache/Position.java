/*
 * Abstract text location as paragraph, word and character indices, with ordering, equality and
 * hashing built only on the three getters. Positions of different subclasses therefore compare and
 * test equal by coordinates alone.
 */
package app.textcache;

public abstract class Position implements Comparable<Position> {
	public abstract int getParagraph();

	public abstract int getWord();

	public abstract int getCharacter();

	/**
	 * Ignores the character index; within one paragraph the result is the word difference, e.g.
	 * words 7 and 3 give 4.
	 */
	public int compareByParagraphAndWord(Position another) {
		int p0 = getParagraph();
		int p1 = another.getParagraph();
		if (p0 != p1) {
			return (p0 < p1) ? -1 : 1;
		}
		int w0 = getWord();
		int w1 = another.getWord();
		return w0 - w1;
	}

	@Override
	public int compareTo(Position another) {
		int p0 = getParagraph();
		int p1 = another.getParagraph();
		if (p0 != p1) {
			return (p0 < p1) ? -1 : 1;
		}
		int w0 = getWord();
		int w1 = another.getWord();
		if (w0 != w1) {
			return (w0 < w1) ? -1 : 1;
		}
		return getCharacter() - another.getCharacter();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Position)) {
			return false;
		}
		Position another = (Position) o;
		return
				getParagraph() != another.getParagraph() ||
						getWord() != another.getWord() ||
						getCharacter() != another.getCharacter() ? false : true;
	}

	public boolean isSamePosition(Position another) {
		return
				getParagraph() == another.getParagraph() &&
						getWord() == another.getWord() &&
						getCharacter() == another.getCharacter();
	}

	@Override
	public int hashCode() {
		// E.g. [1,2,3] gives 65536 + 512 + 3 = 66051; equal positions hash alike because both
		// sides use the same getters.
		return (getParagraph() << 16) + (getWord() << 8) + getCharacter();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" +
				getParagraph() + "," +
				getWord() + "," +
				getCharacter() + "]";
	}
}

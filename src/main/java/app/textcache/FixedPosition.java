/*
 * A position whose indices are fixed at construction, either given directly or read once from
 * another position's getters; Range uses it to snapshot its endpoints.
 */
package app.textcache;

public class FixedPosition extends Position {
	public final int paragraph;
	public final int word;
	public final int character;

	public FixedPosition(Position position) {
		paragraph = position.getParagraph();
		word = position.getWord();
		character = position.getCharacter();
	}

	public FixedPosition(int paragraph, int word, int character) {
		this.paragraph = paragraph;
		this.word = word;
		this.character = character;
	}

	@Override
	public final int getParagraph() {
		return paragraph;
	}

	@Override
	public final int getWord() {
		return word;
	}

	@Override
	public final int getCharacter() {
		return character;
	}
}

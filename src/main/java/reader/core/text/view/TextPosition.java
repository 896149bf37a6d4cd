/*
 * Value object for one reading position. It extends Position with the index it was read through,
 * the element's paragraph, word and character numbers, and whether that word ends its paragraph.
 * The getters return the same fields. isEmpty lets callers see that there is no text to place the
 * position in.
 */
package reader.core.text.view;

import app.textcache.Position;
import app.textcache.TextStorage;

/** A place in a model read through index: paragraph, element of the paragraph, character. */
public final class TextPosition extends Position {
    public final TextStorage.BookIndex index;
    public final int paragraph;
    public final int word;
    public final int character;
    /** Whether the element is the paragraph's last word. */
    public final boolean lastWord;

    public TextPosition(TextStorage.BookIndex index, int paragraph, int word, int character, boolean lastWord) {
        this.index = index;
        this.paragraph = paragraph;
        this.word = word;
        this.character = character;
        this.lastWord = lastWord;
    }

    @Override
    public int getParagraph() {
        return paragraph;
    }

    @Override
    public int getWord() {
        return word;
    }

    @Override
    public int getCharacter() {
        return character;
    }

    /** No model, or one without text. */
    public boolean isEmpty() {
        // A null index counts as empty, so callers need no null check of their own; an index of
        // size 0 is empty too.
        return index == null || index.size == 0;
    }

    public boolean isLastWord() {
        return lastWord;
    }
}

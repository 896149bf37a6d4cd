/*
 * One text item taken from a page, either a single character or a whole word, with its bounds,
 * group number and a selection flag.
 */
package ru.quavilio.pdfium.common;

import android.graphics.RectF;

public class DocLetter {
    private boolean select;
    private char symbol;
    private String word;
    private RectF bounds;
    private int group;

    public DocLetter(char symbol, RectF bounds, int group) {
        this.symbol = symbol;
        if (bounds != null) {
            // sort reorders the given rectangle in place so that left <= right and top <= bottom,
            // which changes the caller's RectF too.
            bounds.sort();
        }
        this.bounds = bounds;
        this.group = group;
    }

    public RectF getBounds() {
        return this.bounds;
    }

    public int getGroup() {
        return this.group;
    }

    public char getSymbol() {
        return this.symbol;
    }

    public String getWord() {
        return this.word;
    }

    public boolean isSelected() {
        return this.select;
    }

    public boolean isWord() {
        // Letters built with the char constructor have a null word, so they always report false.
        return word != null && !word.isEmpty();
    }

    public boolean isWordSymbol() {
        // True for digits and for any char at or above 'A', which includes '[' and '_' as well as
        // non-Latin letters; space and '.' give false.
        return (symbol >= '0' && symbol <= '9') || (symbol >= 'A');
    }

    public void setSelected(boolean selected) {
        this.select = selected;
    }

    public DocLetter(String word, RectF bounds, int group) {
        this.word = word;
        if (bounds != null) {
            bounds.sort();
        }
        this.bounds = bounds;
        this.group = group;
    }
}

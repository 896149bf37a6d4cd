package ru.quavilio.pdfium.common;

import android.graphics.RectF;

public class DocLetter {
    private boolean select;
    private char symbol;
    private String word;
    private RectF bounds;
    private int group;

    /**
     * sort() reorders the passed RectF in place so left <= right and top <= bottom. Null bounds
     * are kept as null.
     */
    public DocLetter(char symbol, RectF strr, int group) {
        this.symbol = symbol;
        if (strr != null) {
            strr.sort();
        }
        this.bounds = strr;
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

    /**
     * Letters built from a single char have a null word, so this is false for them.
     */
    public boolean isWord() {
        String str = this.word;
        return str != null && !str.isEmpty();
    }

    public boolean isWordSymbol() {
        char symbol = this.symbol;

        // Counts digits and every char from 'A' upward, which takes in letters, '[', '_' and all
        // non-ASCII characters.
        return (symbol >= '0' && symbol <= '9') || (symbol >= 'A');
    }

    public void setSelected(boolean z) {
        this.select = z;
    }

    public DocLetter(String str, RectF strr, int group) {
        this.word = str;
        if (strr != null) {
            strr.sort();
        }
        this.bounds = strr;
        this.group = group;
    }
}

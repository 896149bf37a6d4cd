/*
 * Immutable pair of a model id and a paragraph number, built by TextStorage.readLabel.
 */
package app.textcache;

public final class ModelLabel {
    public final String model;
    public final int paragraph;

    public ModelLabel(String model, int paragraph) {
        this.model = model;
        this.paragraph = paragraph;
    }
}

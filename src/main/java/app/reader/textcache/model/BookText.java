/*
 * Collects a parsed book: paragraphs go into the current model, labels record positions by model
 * id and paragraph index, and a table of contents sits beside them. The constructor starts the
 * main model, so a parser may add paragraphs at once; startModel switches where later ones go.
 */
package app.reader.textcache.model;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.book.Book;
import app.textcache.ModelLabel;
import app.toc.TableOfContents;

/**
 * A parsed book, the same for every format: its models (the main text under the id null, each
 * body of notes under its own id), the labels links point to, and the table of contents of the
 * main text. A parser fills it in reading order through the methods below.
 */
public final class BookText {
    public final Book book;
    /** Where a parser keeps the book's images as files. */
    public final File imageDir;
    public final Map<String, List<ElementSequence>> models = new HashMap<>();
    public final Map<String, ModelLabel> labels = new HashMap<>();
    public final TableOfContents toc = new TableOfContents(null);
    public String modelId;
    public List<ElementSequence> model;

    public BookText(Book book, File imageDir) {
        this.book = book;
        this.imageDir = imageDir;
        startModel(null);
    }

    /** Paragraphs added from now on go to the model with this id. */
    public void startModel(String id) {
        modelId = id;
        // An id already seen reuses its list, so new paragraphs are appended after those added
        // earlier under it.
        model = models.computeIfAbsent(id, key -> new ArrayList<>());
    }

    public ElementSequence addParagraph(byte kind) {
        final ElementSequence paragraph = new ElementSequence(kind);
        model.add(paragraph);
        return paragraph;
    }

    /** Labels the given paragraph of the current model; the first of two equal ids stays. */
    public void addLabel(String id, int paragraph) {
        // paragraph is taken as given: after addLabel("n", 5), a later addLabel("n", 9) is
        // ignored.
        labels.putIfAbsent(id, new ModelLabel(modelId, paragraph));
    }
}

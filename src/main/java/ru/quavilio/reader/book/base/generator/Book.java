/*
 * Holds one parsed book in memory: its sha1, file path, title, authors and language tag, plus a
 * Content object that owns the page list and the table of contents. Book never hands out the
 * Content object; its fill methods replace those lists and its getters forward to Content, which
 * works because an outer class may call the private members of its nested classes. Page, TocItem
 * and Annotation are value types whose equals and hashCode use every field. getPages and getToc
 * return the live internal lists, so changes made by a caller show up in the book.
 */
package ru.quavilio.reader.book.base.generator;

import android.text.Spannable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

import unnamed.Base;
import unnamed.Strings;

public final class Book {

    /**
     * Stays null until setLanguageTag is called, which is why its getter is marked nullable.
     */
    private String languageTag;
    private String title = "";
    /**
     * Final and only ever appended to, so the list object a caller passes to init is never stored
     * here.
     */
    private final List<String> authors = new ArrayList<>();
    private final String sha1;
    /**
     * Created empty through the private Content constructor and never replaced; the fill methods
     * only change its two lists.
     */
    private final Content content = new Content();
    private final String filepath;

    public Book(@NonNull final String sha1,
                @NonNull final String filepath) {
        this.sha1 = sha1;
        this.filepath = filepath;
    }

    /**
     * Copies the pages and table of contents of the given Content into this book's own Content,
     * clearing each list first; only the elements are kept, not the argument.
     */
    public void fillContent(@NonNull final Content content) {
        this.content.fill(content);
    }

    public void fillPages(@NonNull final List<Page> pages) {
        this.content.fillPages(pages);
    }

    public void fillToc(@NonNull final List<TocItem> toc) {
        this.content.fillToc(toc);
    }

    public String getAuthorsFlatten() {
        return Strings.join(authors);
    }

    public String getFilepath() {
        return filepath;
    }

    @Nullable
    public String getLanguageTag() {
        return languageTag;
    }

    public Page getPage(final int pageIndex) {
        return content.getPage(pageIndex);
    }

    public List<Page> getPages() {
        return content.getPages();
    }

    public int getPagesCount() {
        return content.getPagesCount();
    }

    public String getSha1() {
        return sha1;
    }

    public String getTitle() {
        return title;
    }

    public List<TocItem> getToc() {
        return content.getToc();
    }

    public List<TocItem> getTocFlatten() {
        return content.getTocFlatten();
    }

    /**
     * Replaces the title but appends the authors, so init("A", [x]) followed by init("B", [y])
     * leaves title "B" and authors [x, y].
     */
    public void init(@NonNull final String title,
                     @NonNull final List<String> authors) {
        this.title = title;
        this.authors.addAll(authors);
    }

    public void setLanguageTag(@Nullable final String languageTag) {
        this.languageTag = languageTag;
    }

    /**
     * The page index, label and children list are stored as passed and not copied, so later
     * changes to that children list also change this item's equality and hash.
     */
    public static final class TocItem extends Base {

        private final int pageIndex;
        private final String label;
        private final List<TocItem> children;

        public TocItem(final int pageIndex,
                       @NonNull final String label,
                       @NonNull final List<TocItem> children) {
            super(0);
            this.pageIndex = pageIndex;
            this.label = label;
            this.children = children;
        }

        @NonNull
        public List<TocItem> children() {
            return children;
        }

        @Override
        public final boolean equals(@Nullable final Object object) {
            if (object instanceof TocItem) {
                final TocItem item = (TocItem) object;
                // Children are compared with List.equals, which compares nested items one by one
                // in order, so two entries are equal only if their whole subtrees match.
                return pageIndex == item.pageIndex
                        && Objects.equals(label, item.label)
                        && Objects.equals(children, item.children);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Uses the same three fields as equals, folded with the multiply-by-31 scheme; for
            // example, pageIndex 2 with a label and children that both hash to 0 gives
            // (2*31+0)*31+0 = 1922.
            return (pageIndex * 31 + Objects.hashCode(label)) * 31 + Objects.hashCode(children);
        }

        @NonNull
        public String label() {
            return label;
        }

        public int pageIndex() {
            return pageIndex;
        }

        @NonNull
        @Override
        public final String toString() {
            return TocItem.class.getSimpleName() + "[pageIndex=" + pageIndex
                    + ", label=" + label
                    + ", children=" + children + "]";
        }
    }

    /**
     * One rendered page: its position in the page list, the styled text, the annotations on it,
     * and the source file with start and end offsets into that file.
     */
    public static final class Page extends Base {

        private final int index;
        private final String sourceFile;
        private final Spannable content;
        private final Annotation[] annotations;
        private final int startOffset;
        private final int endOffset;

        public Page(final int index,
                    @NonNull final Spannable content,
                    @NonNull final Annotation[] annotations,
                    @NonNull final String sourceFile,
                    final int startOffset,
                    final int endOffset) {
            super(0);
            this.index = index;
            this.content = content;
            this.annotations = annotations;
            this.sourceFile = sourceFile;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
        }

        @NonNull
        public Annotation[] annotations() {
            return annotations;
        }

        @NonNull
        public Spannable content() {
            return content;
        }

        public int endOffset() {
            return endOffset;
        }

        // Arrays are compared and hashed by reference
        @Override
        public final boolean equals(@Nullable final Object object) {
            if (object instanceof Page) {
                final Page page = (Page) object;
                return index == page.index
                        && startOffset == page.startOffset
                        && endOffset == page.endOffset
                        && Objects.equals(content, page.content)
                        && Objects.equals(annotations, page.annotations)
                        && Objects.equals(sourceFile, page.sourceFile);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Starts from the three ints, so index 1, startOffset 0 and endOffset 500 give
            // (1*31+0)*31+500 = 1461, then folds in content, annotations and sourceFile in the
            // same order that equals compares them.
            int result = (index * 31 + startOffset) * 31 + endOffset;
            result = result * 31 + Objects.hashCode(content);
            result = result * 31 + Objects.hashCode(annotations);
            return result * 31 + Objects.hashCode(sourceFile);
        }

        public int index() {
            return index;
        }

        @NonNull
        public String sourceFile() {
            return sourceFile;
        }

        public int startOffset() {
            return startOffset;
        }

        @NonNull
        @Override
        public final String toString() {
            return Page.class.getSimpleName() + "[index=" + index
                    + ", content=" + content
                    + ", annotations=" + annotations
                    + ", sourceFile=" + sourceFile
                    + ", startOffset=" + startOffset
                    + ", endOffset=" + endOffset + "]";
        }
    }

    /**
     * Immutable id, title and text; two annotations are equal only when all three strings match.
     */
    public static final class Annotation extends Base {

        private final String id;
        private final String title;
        private final String text;

        public Annotation(@NonNull final String id,
                          @NonNull final String title,
                          @NonNull final String text) {
            super(0);
            this.id = id;
            this.title = title;
            this.text = text;
        }

        @Override
        public final boolean equals(@Nullable final Object object) {
            if (object instanceof Annotation) {
                final Annotation annotation = (Annotation) object;
                return Objects.equals(id, annotation.id)
                        && Objects.equals(title, annotation.title)
                        && Objects.equals(text, annotation.text);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            return (Objects.hashCode(id) * 31 + Objects.hashCode(title)) * 31 + Objects.hashCode(text);
        }

        @NonNull
        public String id() {
            return id;
        }

        @NonNull
        public String text() {
            return text;
        }

        @NonNull
        public String title() {
            return title;
        }

        @NonNull
        @Override
        public final String toString() {
            return Annotation.class.getSimpleName() + "[id=" + id
                    + ", title=" + title
                    + ", text=" + text + "]";
        }
    }

    /**
     * Only the constructor that takes lists is public; every other member is private and is
     * reached through Book.
     */
    public static class Content {

        private final List<TocItem> toc = new ArrayList<>();
        private final List<Page> pages = new ArrayList<>();

        private Content() {
        }

        /**
         * Fills both lists through the same clear-and-add path that the fill methods use, so the
         * passed lists themselves are not kept.
         */
        public Content(@NonNull final List<Page> pages,
                       @NonNull final List<TocItem> toc) {
            fillPages(pages);
            fillToc(toc);
        }

        private void fill(@NonNull final Content content) {
            fillPages(content.getPages());
            fillToc(content.getToc());
        }

        /**
         * Clears before adding, so each call replaces the pages instead of appending to them;
         * passing an empty list leaves the book with no pages.
         */
        private void fillPages(@NonNull final List<Page> pages) {
            this.pages.clear();
            this.pages.addAll(pages);
        }

        private void fillToc(@NonNull final List<TocItem> toc) {
            this.toc.clear();
            this.toc.addAll(toc);
        }

        /**
         * Returns null only when the list is empty; on a non-empty list, an index below 0 or at or
         * past the size throws IndexOutOfBoundsException from List.get.
         */
        private Page getPage(final int pageIndex) {
            if (pages.isEmpty()) return null;
            return pages.get(pageIndex);
        }

        @NonNull
        private List<Page> getPages() {
            return pages;
        }

        private int getPagesCount() {
            return pages.size();
        }

        @NonNull
        private List<TocItem> getToc() {
            return toc;
        }

        /**
         * Flattens a single level: each top-level item followed by its direct children, so
         * [A(children B, C), D] gives [A, B, C, D], and children of B or C are not added. The
         * result is a new list, so changing it leaves the stored table of contents untouched.
         */
        @NonNull
        private List<TocItem> getTocFlatten() {
            final List<TocItem> temp = new ArrayList<>();
            for (final TocItem item : toc) {
                temp.add(item);
                temp.addAll(item.children());
            }
            return temp;
        }
    }
}

package qa;

/** Told when a book card's content has loaded; AboutBook only holds one. */
public interface LoadCallback {
}

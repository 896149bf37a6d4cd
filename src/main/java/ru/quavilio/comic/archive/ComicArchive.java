/*
 * Contract for comic archive readers: initialize first, then count and extract pages.
 */
package ru.quavilio.comic.archive;

import java.io.InputStream;

public interface ComicArchive
{
	public void close();
    public int countPages();
	public InputStream extractImage(int page);
    public boolean initialize(String filename);
}

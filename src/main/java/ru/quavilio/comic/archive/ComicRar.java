/*
 * Reads comic pages from a RAR file through the native unrar bindings. initialize asks unrar for
 * the entries that match the image extensions and stores their names as pages. extractImage
 * unpacks one entry fully into a byte array on each call, so close has nothing to release.
 */
package ru.quavilio.comic.archive;

import com.sketchpunk.jniunrar.unrar;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ComicRar implements ComicArchive 
{
	private String mFileName;
    private final List<String> mPages;

    public ComicRar()
    {
		mPages = new ArrayList<String>();
	}
	
	public void close()
	{
	}

    @Override
    public int countPages()
    {
        return mPages.size();
    }

	public InputStream extractImage(int page)
	{
		InputStream is = null;
		String image = mPages.get(page);
		if (image != null)
		{
			byte[] buf = unrar.extractEntryToArray(mFileName, image);
			is = new ByteArrayInputStream(buf);
		}
		return is;
	}

    @Override
    public boolean initialize(String filename)
    {
        mPages.clear();
        mFileName = filename;

        String formats = ".jpg,.png,.jpeg,.gif";
		String[] images = unrar.getEntries(mFileName, formats);
		// A null result from getEntries counts as a failure, just like an empty list.
		if (images == null)
		{
		    return false;
		}
		
		mPages.addAll(Arrays.asList(images));
			
		if (mPages.isEmpty()) {
			return false;
		} else {
		    return true;
		}
    }
}

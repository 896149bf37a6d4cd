/*
 * Reads comic pages out of a 7z file through the SevenZFile entry iterator. initialize must be
 * called first: it scans all entries, keeps the names of image entries in archive order and
 * remembers the path. extractImage then reopens the file on each call, walks the entries again
 * until the stored name matches, and returns that entry's bytes from memory. No handle stays open
 * between calls, so close has nothing to release.
 */
package ru.quavilio.comic.archive;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import sevenzip.SevenZEntry;
import sevenzip.SevenZFile;

public class Comic7z implements ComicArchive
{
	private String mFileName;
    private final List<String> mPages;
    
    public Comic7z()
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
		File f = new File(mFileName);
		// A page outside 0 to countPages()-1 throws here, before the archive is opened.
		String image = mPages.get(page);

		SevenZFile sevenZFile = null;
		try {
			sevenZFile = new SevenZFile(f);
			SevenZEntry entry = sevenZFile.getNextEntry();
			
			while (entry != null)
			{
				if (entry.name.equals(image))
				{
					int size = (int) entry.size;

					byte[] buf = new byte[size];
					sevenZFile.read(buf, size);
					
					sevenZFile.close();
					return new ByteArrayInputStream(buf);
				}
				entry = sevenZFile.getNextEntry();
			}
			sevenZFile.close();
		} catch (Exception e) {
			e.printStackTrace();
			try { if (sevenZFile != null) sevenZFile.close(); } catch (Exception ignored) {}
		}
	
		// Null means the stored name was not found or reading failed.
		return null;
	}

    @Override
    public boolean initialize(String filename)
    {
        mPages.clear();
        File f = new File(filename);
        mFileName = filename;
		
		SevenZFile sevenZFile = null;
		try {
			sevenZFile = new SevenZFile(f);
			SevenZEntry entry = sevenZFile.getNextEntry();
			
			while (entry != null)
			{
				final String n = entry.name;
				// The check ignores case, so PAGE01.JPG and page01.jpg both count as pages.
				if (n.toUpperCase().endsWith(".JPG") ||
					n.toUpperCase().endsWith(".PNG") ||
					n.toUpperCase().endsWith(".JPEG") ||
					n.toUpperCase().endsWith(".GIF"))
				{
					mPages.add(entry.name);
				}
				entry = sevenZFile.getNextEntry();
			}
			sevenZFile.close();
		} catch (Exception e) {
			try { if (sevenZFile != null) sevenZFile.close(); } catch (Exception ignored) {}
            return false;
        }
		if (mPages.isEmpty())
		{
            return false;
		} else {
            return true;
        }
    }
}

/*
 * Reads comic pages from a tar file by streaming through TarInputStream. initialize walks every
 * entry once and records the image names in archive order. extractImage reopens the file and walks
 * the entries again until the name matches, then copies that entry into memory. The
 * try-with-resources closes the file stream on every path, so close has nothing to do.
 */
package ru.quavilio.comic.archive;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import tar.TarEntry;
import tar.TarInputStream;

public class ComicTar implements ComicArchive
{
	private String mFileName;
    private final List<String> mPages;

    public ComicTar()
    {
		mPages = new ArrayList<String>();
	}
	
	public void close()
	{
	}
	
	public int countPages()
	{
        return mPages.size();
	}
	
	public InputStream extractImage(int page)
	{
		File f = new File(mFileName);
		// Out-of-range pages throw here, outside the try, so the exception reaches the caller.
		String image = mPages.get(page);

		try (FileInputStream fis = new FileInputStream(f)) {
			TarInputStream tis = new TarInputStream(fis);
			TarEntry entry = tis.getNextEntry();
			
			while (entry != null)
			{
				if (entry.name.equals(image))
				{
					int size = (int) entry.size;

					byte[] buf = new byte[size];
					int n, read = 0;
					// read may return fewer bytes than asked, so the loop repeats until size is
					// filled; if the stream ends early, the rest of buf stays zero. Example: with
					// size 10, reads of 6 then 4 stop at read 10.
					while (read < size && (n = tis.read(buf, read, size - read)) > 0)
						read += n;
					
					tis.close();
					return new ByteArrayInputStream(buf);
				}
				entry = tis.getNextEntry();
			}
			tis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return null;
	}

    @Override
    public boolean initialize(String filename)
    {
        mPages.clear();
		File f = new File(filename);
        mFileName = filename;

		try (FileInputStream fis = new FileInputStream(f)) {
			TarInputStream tis = new TarInputStream(fis);
			TarEntry entry = tis.getNextEntry();
			
			while (entry != null)
			{
				final String n = entry.name;
				if (n.toUpperCase().endsWith(".JPG") ||
					n.toUpperCase().endsWith(".PNG") ||
					n.toUpperCase().endsWith(".JPEG") ||
					n.toUpperCase().endsWith(".GIF"))
				{
					mPages.add(entry.name);
				}
				entry = tis.getNextEntry();
			}
			tis.close();
		} catch (Exception e) {
            return false;
        }
		if (mPages.isEmpty()) {
            return false;
		} else {
            return true;
        }
    }
}

/*
 * Identifies a comic archive format either from the file name's extension or from signature bytes
 * read from the file itself. Both paths give the extension string that ComicDocument maps to an
 * archive reader.
 */
package ru.quavilio.comic;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Utils {

	public static final String FILE_EXTENSION_CBZ = ".cbz";
	public static final String FILE_EXTENSION_CBR = ".cbr";
	public static final String FILE_EXTENSION_CB7 = ".cb7";
	public static final String FILE_EXTENSION_CBT = ".cbt";

	//Empty ZIP example: 50 4B 05 06
	//Spanned ZIP example: 50 4B 07 08
	public static final int FILE_SIGNATURE_ZIP_EMPTY = 0x504B0506;
	public static final int FILE_SIGNATURE_ZIP_SPANNED = 0x504B0708;
	public static final int FILE_SIGNATURE_ZIP = 0x504B0304;
	public static final int FILE_SIGNATURE_RAR = 0x52617221;
	public static final int FILE_SIGNATURE_7ZIP = 0x377ABCAF;
	public static final int FILE_SIGNATURE_TAR = 0x75737461;

	public static String getExt(String file) {
		int dot = file.lastIndexOf(".");
		// The result keeps the dot and is lowercased, so "Book.CBZ" gives ".cbz"; a name with no
		// dot, or whose only dot is its first character, gives "".
		return (dot > 0) ? file.substring(dot).toLowerCase() : "";
	}

	public static String getExtByMagicBytes(String filename) {
		int hex = getFileSignature(filename);
		String fileExtension = "";
		// Unknown signatures, including -1 from a failed read, give an empty extension.
		switch (hex) {
			case FILE_SIGNATURE_ZIP_EMPTY:
			case FILE_SIGNATURE_ZIP_SPANNED:
			case FILE_SIGNATURE_ZIP:
				fileExtension = FILE_EXTENSION_CBZ;
				break;

			case FILE_SIGNATURE_RAR:
				fileExtension = FILE_EXTENSION_CBR;
				break;

			case FILE_SIGNATURE_7ZIP:
				fileExtension = FILE_EXTENSION_CB7;
				break;

			case FILE_SIGNATURE_TAR:
				fileExtension = FILE_EXTENSION_CBT;
				break;
		}
		return fileExtension;
	}

	public static int getFileSignature(String filename) {
		int hex = -1;
		try (RandomAccessFile raf = new RandomAccessFile(filename, "r")) {
			// readInt is big-endian, so the first four bytes compare directly with the constants
			// as written.
			hex = raf.readInt();
			// A tar file keeps its magic "ustar" at offset 257, not at the start.
			if (raf.length() >= 261) {
				// The length check leaves room for all four bytes read from 257 to 260.
				raf.seek(257);
				if (raf.readInt() == FILE_SIGNATURE_TAR) hex = FILE_SIGNATURE_TAR;
			}
		}catch (IOException e){
			// Shorter files and unreadable paths land here: a file under four bytes makes readInt
			// throw EOFException, and the result is -1.
			hex = -1;
		}
		return hex;
	}
}

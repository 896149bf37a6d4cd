/*
 * Opens a comic archive file, picking the archive reader from the path's extension first and, if
 * that fails, from signature bytes read out of the file itself. `open` drives the flow:
 * `getFileExtension` chooses the detection method, `getMagicBytes` matches `FileSignature` entries
 * against the file's contents, and `openComicArchiveByExt` builds and initializes the matching
 * `ComicArchive`. Progress messages are logged only when a listener is passed in. Failures are
 * turned into a null result plus an error log line.
 */
package ru.quavilio.comic

import ru.quavilio.comic.archive.Comic7z
import ru.quavilio.comic.archive.ComicArchive
import ru.quavilio.comic.archive.ComicArchiveException
import ru.quavilio.comic.archive.ComicRar
import ru.quavilio.comic.archive.ComicTar
import ru.quavilio.comic.archive.ComicZip

import unnamed.DebugLog
import unnamed.DefaultGeneratorListener
import unnamed.ErrorLog
import unnamed.FileExtension
import unnamed.GeneratorListener

class ComicsOpener {
    /**
     * When `useSignature` is set, the file is opened and read; otherwise only the path string is
     * examined.
     */
    private fun getFileExtension(
        path: String,
        useSignature: Boolean,
    ): FileExtension {
        if (useSignature) {
            val signature = getMagicBytes(path)
            return FileSignature.toFileExtension(signature)
        }

        return FileExtension.fromPath(path)
    }

    /**
     * Tries the signatures in declaration order and returns the first one whose bytes are found at
     * its offset. If the file cannot be opened, `UNKNOWN` is returned.
     */
    private fun getMagicBytes(path: String): FileSignature {
        val file =
            try {
                java.io.RandomAccessFile(path, "r")
            } catch (e: java.io.IOException) {
                return FileSignature.UNKNOWN
            }

        try {
            // `use` closes the file on every return path, including the early return from inside
            // the lambda.
            file.use {
                return FileSignature.entries.firstOrNull { signature ->
                    val firstBytes =
                        ByteArray(signature.bytes.size).apply {
                            // A failed or short read is swallowed, so the buffer is compared as it
                            // stands and the search continues with the next signature.
                            try {
                                it.seek(signature.offset)
                                it.readFully(this)
                            } catch (ignored: java.io.IOException) {
                            }
                        }

                    // `UNKNOWN` has an empty byte array, which always equals the empty buffer, so
                    // it acts as the final catch-all.
                    firstBytes.contentEquals(signature.bytes)
                } ?: FileSignature.UNKNOWN
            }
        } catch (e: java.io.IOException) {
            return FileSignature.UNKNOWN
        }
    }

    /**
     * Only the four listed extensions have readers; any other value, including `UNKNOWN`, throws.
     */
    private fun openComicArchiveByExt(
        path: String,
        ext: FileExtension,
    ): ComicArchive {
        val result =
            when (ext) {
                FileExtension.CBR -> ComicRar()
                FileExtension.CBZ -> ComicZip()
                FileExtension.CB7 -> Comic7z()
                FileExtension.TAR -> ComicTar()
                else -> throw ComicArchiveException("Unknown file extension $ext")
            }

        // `initialize` returning false is treated as a failed open, so the caller's fallback sees
        // it as a `ComicArchiveException`.
        if (!result.initialize(path)) throw ComicArchiveException("No pages read from $path as $ext")
        return result
    }

    @JvmOverloads
    fun open(
        path: String,
        openingType: OpeningType,
        gen: GeneratorListener? = null,
    ): ComicArchive? {
        val openedFor =
            when (openingType) {
                OpeningType.SCANNING -> ""
                OpeningType.READING -> ""
            }

        if (gen != null) DebugLog.log("$path | Открытие файла для $openedFor")

        if (gen != null) DebugLog.log("$path | Поиск расширения через путь файла")

        val fileExtension = this.getFileExtension(path, false)
        if (gen != null) DebugLog.log("$path | Найдено расширение='$fileExtension' через путь файла")

        // Only `ComicArchiveException` triggers the signature fallback; any other exception from a
        // reader propagates to the caller.
        try {
            return openComicArchiveByExt(path, fileExtension).apply {
                if (gen != null) DebugLog.log("$path | Открыт успешно")
            }
        } catch (e1: ComicArchiveException) {
            if (gen != null) DebugLog.log("$path | Не удалось открыть по причине: ${e1.message}")

            // Fall back to detecting the format by the file's leading bytes
            if (gen != null) DebugLog.log("$path | Поиск расширения через магические байты")
            val fileExtensionFromBytes = getFileExtension(path, true)

            if (gen != null) {
                DebugLog.log(
                    "$path | Найдено расширение='$fileExtensionFromBytes' через магические байты",
                )
            }

            // A retry is skipped when the signature gives no format, or the same format that
            // already failed. For example, a `.cbz` file whose bytes match `ZIP` maps back to
            // `CBZ` and returns null at once.
            if (fileExtensionFromBytes == FileExtension.UNKNOWN || fileExtensionFromBytes == fileExtension) {
                if (gen != null) (gen as DefaultGeneratorListener).reportIssue("ISSUE-OPEN-FILE", e1)
                ErrorLog.log("Failed to open comic archive")
                return null
            }

            // The second attempt uses the detected format. Its failure is reported with its own
            // exception rather than the first one.
            try {
                return openComicArchiveByExt(path, fileExtensionFromBytes).apply {
                    if (gen != null) DebugLog.log("$path | Открыт успешно")
                }
            } catch (e2: ComicArchiveException) {
                if (gen != null) (gen as DefaultGeneratorListener).reportIssue("ISSUE-OPEN-FILE", e2)
                ErrorLog.log("Failed to open comic archive")
                return null
            }
        }
    }

    enum class OpeningType {
        SCANNING,
        READING,
    }

    /**
     * `offset` is the file position where `bytes` must appear. `TAR` is the only entry not checked
     * at the start of the file.
     */
    enum class FileSignature(
        val offset: Long,
        val bytes: ByteArray,
    ) {
        RAR(
            DEFAULT_OFFSET,
            byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00),
        ),
        RAR5(
            DEFAULT_OFFSET,
            byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00),
        ),
        ZIP(
            DEFAULT_OFFSET,
            byteArrayOf(0x50, 0x4B, 0x03, 0x04),
        ),
        ZIP_EMPTY(
            DEFAULT_OFFSET,
            byteArrayOf(0x50, 0x4B, 0x05, 0x06),
        ),
        ZIP_SPANNED(
            DEFAULT_OFFSET,
            byteArrayOf(0x50, 0x4B, 0x07, 0x08),
        ),
        SEVEN_ZIP(
            DEFAULT_OFFSET,
            byteArrayOf(0x37, 0x7A, 0xBC.toByte(), 0xAF.toByte(), 0x27, 0x1C),
        ),
        TAR(
            POSIX_USTAR_OFFSET,
            byteArrayOf(0x75, 0x73, 0x74, 0x61, 0x72),
        ),
        UNKNOWN(
            DEFAULT_OFFSET,
            ByteArray(0),
        ),
        ;

        companion object {
            /**
             * Several signatures map to one extension: both RAR variants give `CBR`, and all three
             * ZIP variants give `CBZ`.
             */
            fun toFileExtension(signature: FileSignature): FileExtension {
                return when (signature) {
                    RAR -> FileExtension.CBR
                    RAR5 -> FileExtension.CBR
                    ZIP -> FileExtension.CBZ
                    ZIP_EMPTY -> FileExtension.CBZ
                    ZIP_SPANNED -> FileExtension.CBZ
                    SEVEN_ZIP -> FileExtension.CB7
                    TAR -> FileExtension.TAR
                    UNKNOWN -> FileExtension.UNKNOWN
                }
            }
        }
    }

    private companion object {
        private const val DEFAULT_OFFSET: Long = 0

        private const val POSIX_USTAR_OFFSET: Long = 257
    }
}

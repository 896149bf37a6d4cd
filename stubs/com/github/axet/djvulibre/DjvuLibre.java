package com.github.axet.djvulibre;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native DjvuLibre binding (its native library cannot be had here): the work is
 * handed to Debian's djvulibre-bin tools. The constructor copies the document out of the
 * descriptor (the caller closes it right after) and reads the page sizes with djvused; djvused
 * gives the text zones, ddjvu renders pages. Each call runs its own tool process, so several
 * worker threads may call at once. After close() the calls throw RuntimeException (getText gives
 * null). Pages are numbered from 0; boxes are page pixels with the origin at the bottom left, as
 * DjVu stores them (left, top, right, bottom hold xmin, ymin, xmax, ymax).
 */
public class DjvuLibre {

    public static final String[] ZONES = {"", "page", "column", "region", "para", "line", "word", "char"};
    public static final Pattern SIZE = Pattern.compile("width=(\\d+) height=(\\d+)");

    public volatile File file;
    public final List<Page> pages = new ArrayList<>();

    public DjvuLibre(FileDescriptor fd) {
        try {
            file = File.createTempFile("djvu", ".djvu");
            file.deleteOnExit();
            Files.copy(new FileInputStream(fd), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Matcher m = SIZE.matcher(new String(run("djvused", file.getPath(), "-e", "size"), StandardCharsets.US_ASCII));
            while (m.find()) {
                Page page = new Page();
                page.width = Integer.parseInt(m.group(1));
                page.height = Integer.parseInt(m.group(2));
                pages.add(page);
            }
        } catch (IOException e) {
            file.delete();
            throw new RuntimeException(e);
        }
    }

    public int getPagesCount() {
        return pages.size();
    }

    public Page getPageInfo(int page) {
        open();
        return pages.get(page);
    }

    /** The text of each zone of the given type (6: word) on the page, with its box. */
    public Text getText(int page, int type) {
        try {
            String out = new String(run("djvused", open().getPath(), "-e", "select " + (page + 1) + "; print-txt"), StandardCharsets.US_ASCII);
            Matcher m = Pattern.compile("\\(" + ZONES[type] + " (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) \"((?:[^\"\\\\]|\\\\.)*)\"").matcher(out);
            List<String> words = new ArrayList<>();
            List<Rect> bounds = new ArrayList<>();
            while (m.find()) {
                bounds.add(new Rect(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))));
                words.add(unescape(m.group(5)));
            }
            Text text = new Text();
            text.text = words.toArray(new String[0]);
            text.bounds = bounds.toArray(new Rect[0]);
            return text;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Draws the page, scaled to w x h and placed at (x, y), into the bitmap, which stands for the
     * area (cx, cy, cw, ch) of that picture.
     */
    public void renderPage(Bitmap bitmap, int page, int x, int y, int w, int h, int cx, int cy, int cw, int ch) {
        int left = cx - x;
        int top = cy - y;
        byte[] ppm;
        try {
            // ddjvu counts the segment's offset from the bottom of the page.
            ppm = run("ddjvu", "-format=ppm", "-page=" + (page + 1), "-size=" + w + "x" + h, "-aspect=no",
                    "-segment=" + cw + "x" + ch + "+" + left + "+" + (h - top - ch), open().getPath(), "-");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        int[] header = new int[3];
        int at = 2;
        for (int i = 0; i < 3; i++) {
            while (Character.isWhitespace(ppm[at])) at++;
            while (!Character.isWhitespace(ppm[at])) header[i] = header[i] * 10 + ppm[at++] - '0';
        }
        at++;
        int width = header[0], height = header[1];
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++, at += 3) {
            pixels[i] = 0xFF000000 | (ppm[at] & 0xFF) << 16 | (ppm[at + 1] & 0xFF) << 8 | (ppm[at + 2] & 0xFF);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, Math.min(width, bitmap.getWidth()), Math.min(height, bitmap.getHeight()));
    }

    public void close() {
        File closed = file;
        file = null;
        if (closed != null) {
            closed.delete();
        }
    }

    public final File open() {
        File open = file;
        if (open == null) {
            throw new RuntimeException("document closed");
        }
        return open;
    }

    /** Runs a djvulibre tool and gives its output; a failed run or an empty output is an IOException. */
    public static byte[] run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
            if (process.waitFor() != 0 || out.size() == 0) {
                throw new IOException(command[0] + " failed");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return out.toByteArray();
    }

    /** djvused writes bytes past ASCII and quotes as backslash escapes (octal or C-style). */
    public static String unescape(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c >= '0' && c <= '7' && i + 2 < s.length()) {
                    c = (char) Integer.parseInt(s.substring(i, i + 3), 8);
                    i += 2;
                } else if (c == 'n') {
                    c = '\n';
                } else if (c == 't') {
                    c = '\t';
                }
            }
            bytes.write(c);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public static class Page {
        public int width;
        public int height;
    }

    public static class Text {
        public String[] text;
        public Rect[] bounds;
    }
}

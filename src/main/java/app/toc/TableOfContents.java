package app.toc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.common.json.Json;
import reader.core.pages.PageNumber;
import reader.core.pages.PageNumbers;

/**
 * The table of contents of the book the text provider serves, kept as JSON in one file:
 * {"title": ..., "items": [{"label": ..., "index": paragraph, "children": [...]}]}.
 */
public class TableOfContents extends PageNumbers {
    public TableOfContents(String title) {
        super(title);
    }

    public static TableOfContents open(String path) throws Exception {
        final Map<?, ?> data = (Map<?, ?>) Json.parse(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        final TableOfContents toc = new TableOfContents((String) data.get("title"));
        toc.read(null, (List<?>) data.get("items"));
        return toc;
    }

    private void read(PageNumber parent, List<?> list) {
        for (Object item : list) {
            final Map<?, ?> map = (Map<?, ?>) item;
            final Long index = (Long) map.get("index");
            final PageNumber entry = new PageNumber((String) map.get("label"), index != null ? index.intValue() : null);
            add(parent, entry);
            read(entry, (List<?>) map.get("children"));
        }
    }

    public void write(String path) throws Exception {
        final Map<String, Object> data = new HashMap<>();
        data.put("title", title);
        data.put("items", toJson(items));
        Files.write(new File(path).toPath(), Json.serialize(data).getBytes(StandardCharsets.UTF_8));
    }

    private static List<Object> toJson(List<PageNumber> list) {
        final List<Object> result = new ArrayList<>();
        for (PageNumber entry : list) {
            final Map<String, Object> map = new HashMap<>();
            map.put("label", entry.label);
            map.put("index", entry.index);
            map.put("children", toJson(entry.children));
            result.add(map);
        }
        return result;
    }
}

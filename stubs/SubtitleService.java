/*
 * Stand-in for the subtitle search the app calls (core/Subtitles.kt): the search proxy
 * https://subs-api.example/api/subs.php (title, type=movie with optional year, or type=tv with
 * season and episode) and the file host https://dl.subdl.com, which serves each found subtitle as a
 * zip of .srt files (a whole-season pack holds one per episode) or as a bare .srt. Answers from
 * stubs/data/subtitles.txt and the .srt texts of stubs/data/subtitles/; a title or a file marked
 * with a status answers with that HTTP status (429 or 503: the service is saturated; 429 on a
 * download: today's limit is reached).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SubtitleService {
    private final List<ExtrasKit.Block> titles;
    private final Path texts;

    private SubtitleService(List<ExtrasKit.Block> titles, Path texts) {
        this.titles = titles;
        this.texts = texts;
    }

    public static void register(Path data, Path work) throws IOException {
        SubtitleService s = new SubtitleService(ExtrasKit.read(data.resolve("subtitles.txt")), data.resolve("subtitles"));
        Stubs.host(s::search, "subs-api.example");
        Stubs.host(s::download, "dl.subdl.com");
    }

    /** A "sub" line: its id and release, then its options ("files a b", "hi", "season 1"...). */
    private record Sub(String titleId, String id, String release, Map<String, String> options) {
        static Sub of(String titleId, String line) {
            List<String> f = ExtrasKit.fields(line);
            String[] idRelease = f.get(0).split(" ", 2);
            Map<String, String> options = new java.util.LinkedHashMap<>();
            for (String o : f.subList(1, f.size())) {
                String[] kv = o.split(" ", 2);
                options.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            return new Sub(titleId, idRelease[0], idRelease[1], options);
        }

        String path() { return "/subtitle/" + titleId + "-" + id + (options.containsKey("bare") ? ".srt" : ".zip"); }

        int number(String key) { return ExtrasKit.number(options.get(key), 0); }
    }

    private List<Sub> subs(ExtrasKit.Block title) {
        List<Sub> out = new ArrayList<>();
        for (String line : title.all("sub")) out.add(Sub.of(title.arg().split(" ")[0], line));
        return out;
    }

    private void search(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/api/subs.php")) { Stubs.send(ex, 404, "text/plain", "Not Found"); return; }
        Map<String, String> p = Stubs.query(ex);
        String name = p.get("title");
        if (name == null || name.isBlank()) { ExtrasKit.sendJson(ex, 400, ExtrasKit.obj("status", false, "error", "title is required")); return; }
        String type = p.getOrDefault("type", "movie");
        int year = ExtrasKit.number(p.get("year"), 0), season = ExtrasKit.number(p.get("season"), 0), episode = ExtrasKit.number(p.get("episode"), 0);
        if (type.equals("tv") && (season == 0 || episode == 0)) {
            ExtrasKit.sendJson(ex, 400, ExtrasKit.obj("status", false, "error", "season and episode are required for tv"));
            return;
        }
        String wanted = ExtrasKit.fold(name);
        ExtrasKit.Block title = null;
        for (ExtrasKit.Block t : titles) {
            String[] head = t.arg().split(" ", 4);
            if (!head[1].equals(type) || (year != 0 && Math.abs(Integer.parseInt(head[2]) - year) > 1)) continue;
            if (ExtrasKit.fields(head[3]).stream().anyMatch(n -> ExtrasKit.fold(n).equals(wanted))) { title = t; break; }
        }
        if (title == null) { ExtrasKit.sendJson(ex, 200, ExtrasKit.obj("status", false, "error", "Can't find movie or tv")); return; }
        if (title.has("status")) {
            int code = Integer.parseInt(title.get("status"));
            ex.getResponseHeaders().set("Retry-After", "30");
            ExtrasKit.sendJson(ex, code, ExtrasKit.obj("status", false, "error", code == 429 ? "Too many requests" : "Service unavailable"));
            return;
        }
        String[] head = title.arg().split(" ", 4);
        List<Object> found = new ArrayList<>();
        for (Sub s : subs(title)) {
            boolean full = s.options().containsKey("full");
            if (type.equals("tv") && (s.number("season") != season || (!full && s.number("episode") != episode))) continue;
            String file = s.path().substring(s.path().lastIndexOf('/') + 1);
            found.add(ExtrasKit.obj("release_name", s.release(), "release", s.release(), "name", s.release() + file.substring(file.lastIndexOf('.')),
                "lang", "french", "language", "FR", "author", "stand-in", "url", s.path(),
                "subtitlePage", "/s/info/" + head[0] + "/" + s.id(),
                "season", type.equals("tv") ? s.number("season") : null, "episode", type.equals("tv") && !full ? s.number("episode") : null,
                "hi", s.options().containsKey("hi"), "full_season", full,
                "episode_from", null, "episode_end", 0));
        }
        ExtrasKit.sendJson(ex, 200, ExtrasKit.obj("status", true,
            "results", List.of(ExtrasKit.obj("sd_id", Integer.parseInt(head[0]), "type", head[1], "name", ExtrasKit.fields(head[3]).get(0),
                "year", Integer.parseInt(head[2]))),
            "subtitles", found));
    }

    /** /subtitle/<title id>-<sub id>.zip (or .srt for a bare one). */
    private void download(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Sub sub = null;
        for (ExtrasKit.Block t : titles) for (Sub s : subs(t)) if (s.path().equals(path)) sub = s;
        if (sub == null) { Stubs.send(ex, 404, "text/html; charset=utf-8", "<html><body>Not Found</body></html>"); return; }
        if (sub.options().containsKey("status")) {
            Stubs.send(ex, sub.number("status"), "application/json", ExtrasKit.json(ExtrasKit.obj("status", false, "error", "Download limit reached")));
            return;
        }
        Charset charset = sub.options().containsKey("cp1252") ? Charset.forName("windows-1252") : StandardCharsets.UTF_8;
        String[] files = sub.options().getOrDefault("files", "").split("\\s+");
        if (sub.options().containsKey("bare")) {
            Stubs.send(ex, 200, "application/x-subrip", Files.readString(texts.resolve(files[0])).getBytes(charset));
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String f : files) {
                zip.putNextEntry(new ZipEntry(f));
                zip.write(Files.readString(texts.resolve(f)).getBytes(charset));
                zip.closeEntry();
            }
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + sub.titleId() + "-" + sub.id() + ".zip\"");
        Stubs.send(ex, 200, "application/zip", bytes.toByteArray());
    }
}

/*
 * Stand-in for the public reference services behind the app's title and people metadata
 * (core/Metadata.kt): the Wikidata API (www.wikidata.org/w/api.php: wbsearchentities,
 * wbgetentities, list=search) and its SPARQL endpoint (query.wikidata.org/sparql, the filmography
 * query shape only), Wikipedia's REST page summary and page images API (fr. and en.wikipedia.org),
 * the Commons API image info and Special:FilePath (commons.wikimedia.org) with the image files
 * (upload.wikimedia.org), TVMaze's show search with cast (api.tvmaze.com, images on
 * static.tvmaze.com), and the app's trailer service (media-app.example/api/trailer.php).
 * Everything is answered from stubs/data/wikimedia.txt; images are solid-colour placeholders.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Wikimedia {
    private static final String ENTITY = "http://www.wikidata.org/entity/";
    private static final String UPLOAD = "https://upload.wikimedia.org/wikipedia/commons/";
    private static final Set<String> ITEM = Set.of("P31", "P106", "P161", "P407", "P3831", "P447", "P21", "P27", "P495");
    private static final Set<String> TIME = Set.of("P577", "P580", "P582", "P569", "P570");
    private static final Map<String, String> STRING_TYPE = Map.of("P18", "commonsMedia", "P1651", "external-id");

    private final Map<String, ExtrasKit.Block> entities = new LinkedHashMap<>();
    /** Wikipedia pages and Commons files, keyed "fr|Title", "en|Title", "commons|File:Name". */
    private final Map<String, ExtrasKit.Block> pages = new LinkedHashMap<>();
    private final Map<String, Integer> pageIds = new HashMap<>();
    private final List<ExtrasKit.Block> shows = new ArrayList<>();
    private final Map<String, String> tvImages = new HashMap<>();
    private final List<ExtrasKit.Block> trailers = new ArrayList<>();
    private final Map<String, byte[]> rendered = new ConcurrentHashMap<>();

    private Wikimedia(List<ExtrasKit.Block> blocks) {
        for (ExtrasKit.Block b : blocks) {
            switch (b.kind()) {
                case "entity" -> entities.put(b.arg(), b);
                case "page" -> {
                    String[] lt = b.arg().split(" ", 2);
                    addPage(lt[0] + "|" + lt[1], b);
                }
                case "file" -> addPage("commons|File:" + b.arg(), b);
                case "show" -> {
                    shows.add(b);
                    String image = b.get("image");
                    if (image != null) tvImages.put(image.split(" ")[0], image.split(" ")[1]);
                    for (String c : b.all("cast")) tvImages.put(c.split(" ")[0], ExtrasKit.fields(c).get(2));
                }
                case "trailer" -> trailers.add(b);
                default -> throw new IllegalArgumentException("wikimedia.txt: unknown block " + b.kind());
            }
        }
    }

    private void addPage(String key, ExtrasKit.Block b) {
        pages.put(key, b);
        pageIds.put(key, 1_000_000 + pageIds.size() * 7 + 3);
    }

    public static void register(Path data, Path work) throws IOException {
        Wikimedia w = new Wikimedia(ExtrasKit.read(data.resolve("wikimedia.txt")));
        Stubs.host(w::wikidata, "www.wikidata.org");
        Stubs.host(w::sparql, "query.wikidata.org");
        Stubs.host(w::wikipedia, "fr.wikipedia.org", "en.wikipedia.org");
        Stubs.host(w::commons, "commons.wikimedia.org");
        Stubs.host(w::upload, "upload.wikimedia.org");
        Stubs.host(w::tvmaze, "api.tvmaze.com");
        Stubs.host(w::tvmazeImages, "static.tvmaze.com");
        Stubs.host(w::trailer, "media-app.example");
    }

    // ---------------------------------------------------------------- Wikidata API

    private void wikidata(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/w/api.php")) { Stubs.send(ex, 404, "text/plain", "Not Found"); return; }
        Map<String, String> p = ExtrasKit.params(ex);
        String action = p.getOrDefault("action", "");
        Object out = switch (action) {
            case "wbsearchentities" -> searchEntities(p);
            case "wbgetentities" -> getEntities(p);
            case "query" -> "search".equals(p.get("list")) ? searchItems(p) : ExtrasKit.obj("batchcomplete", "");
            default -> apiError("badvalue", "Unrecognized value for parameter \"action\": " + action + ".");
        };
        ExtrasKit.sendJson(ex, 200, out);
    }

    private static Map<String, Object> apiError(String code, String info) {
        return ExtrasKit.obj("error", ExtrasKit.obj("code", code, "info", info), "servedby", "stand-in");
    }

    /** action=wbsearchentities: label or alias starting with the search text, exact matches first. */
    private Object searchEntities(Map<String, String> p) {
        String search = p.getOrDefault("search", "");
        if (search.isBlank()) return apiError("missingparam", "The \"search\" parameter must be set.");
        String lang = p.getOrDefault("language", "en");
        int limit = ExtrasKit.number(p.get("limit"), 7), from = ExtrasKit.number(p.get("continue"), 0);
        String wanted = ExtrasKit.fold(search);
        List<Map<String, Object>> exact = new ArrayList<>(), prefix = new ArrayList<>();
        for (ExtrasKit.Block e : entities.values()) {
            String[] hit = null;
            boolean same = false;
            for (String key : List.of("label", "alias")) for (String v : e.all(key)) {
                String[] lt = v.split(" ", 2);
                String f = ExtrasKit.fold(lt[1]);
                if (f.startsWith(wanted) && (hit == null || (!same && f.equals(wanted)))) {
                    hit = new String[] {key, lt[0], lt[1]};
                    same = f.equals(wanted);
                }
            }
            if (hit == null) continue;
            String id = e.arg();
            String label = text(e, "label", lang), description = text(e, "description", lang);
            Map<String, Object> r = ExtrasKit.obj("id", id, "title", id, "pageid", numeric(id), "concepturi", ENTITY + id,
                "repository", "wikidata", "url", "//www.wikidata.org/wiki/" + id,
                "display", ExtrasKit.obj("label", label == null ? null : ExtrasKit.obj("value", label, "language", lang),
                    "description", description == null ? null : ExtrasKit.obj("value", description, "language", lang)),
                "label", label == null ? hit[2] : label, "description", description,
                "match", ExtrasKit.obj("type", hit[0], "language", hit[1], "text", hit[2]));
            if (description == null) { r.remove("description"); ((Map<?, ?>) r.get("display")).remove("description"); }
            (same ? exact : prefix).add(r);
        }
        exact.addAll(prefix);
        List<Map<String, Object>> page = exact.subList(Math.min(from, exact.size()), Math.min(from + limit, exact.size()));
        Map<String, Object> out = ExtrasKit.obj("searchinfo", ExtrasKit.obj("search", search), "search", page);
        if (from + limit < exact.size()) out.put("search-continue", from + limit);
        out.put("success", 1);
        return out;
    }

    /** The entity's text in the language, else English, else any (labels and descriptions). */
    private static String text(ExtrasKit.Block e, String key, String lang) {
        String any = null, en = null;
        for (String v : e.all(key)) {
            String[] lt = v.split(" ", 2);
            if (lt[0].equals(lang)) return lt[1];
            if (lt[0].equals("en")) en = lt[1];
            if (any == null) any = lt[1];
        }
        return en != null ? en : any;
    }

    /**
     * Here an entity's number serves as its page id, and below as the base of its revision id. On
     * Wikidata an item's page id and revision id are separate counters, unrelated to its Q or P
     * number.
     */
    private static long numeric(String id) { return Long.parseLong(id.substring(1)); }

    /** action=wbgetentities: ids, props (labels|descriptions|aliases|claims|sitelinks|info), languages. */
    private Object getEntities(Map<String, String> p) {
        String ids = p.get("ids");
        if (ids == null || ids.isBlank())
            return apiError("param-missing", "Either provide the item \"ids\" or pairs of \"sites\" and \"titles\" for corresponding pages.");
        Set<String> props = split(p.getOrDefault("props", "info|sitelinks|aliases|labels|descriptions|claims|datatype"));
        Set<String> langs = p.containsKey("languages") ? split(p.get("languages")) : null;
        Map<String, Object> out = new LinkedHashMap<>();
        for (String raw : ids.split("\\|")) {
            String id = raw.strip().toUpperCase();
            if (!id.matches("[QP][1-9]\\d*")) {
                Map<String, Object> err = apiError("no-such-entity", "Could not find an entity with the ID \"" + raw + "\".");
                ((Map<String, Object>) err.get("error")).put("id", raw);
                return err;
            }
            ExtrasKit.Block e = entities.get(id);
            out.put(id, e == null ? ExtrasKit.obj("id", id, "missing", "") : entity(e, props, langs));
        }
        return ExtrasKit.obj("entities", out, "success", 1);
    }

    private static Set<String> split(String s) {
        return s == null || s.isEmpty() ? Set.of() : new LinkedHashSet<>(Arrays.asList(s.split("\\|")));
    }

    private Map<String, Object> entity(ExtrasKit.Block e, Set<String> props, Set<String> langs) {
        String id = e.arg();
        Map<String, Object> o = ExtrasKit.obj("type", "item", "id", id);
        if (props.contains("info")) {
            o.put("pageid", numeric(id)); o.put("ns", 0); o.put("title", id);
            // lastrevid and modified are fixed values, the first derived from the id. Wikidata
            // reports the item's actual last revision and edit time.
            o.put("lastrevid", 2_000_000_000L + numeric(id)); o.put("modified", "2024-01-01T00:00:00Z");
        }
        for (String[] kp : new String[][] {{"labels", "label"}, {"descriptions", "description"}}) {
            if (!props.contains(kp[0])) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            for (String v : e.all(kp[1])) {
                String[] lt = v.split(" ", 2);
                if ((langs == null || langs.contains(lt[0])) && !m.containsKey(lt[0]))
                    m.put(lt[0], ExtrasKit.obj("language", lt[0], "value", lt[1]));
            }
            o.put(kp[0], m);
        }
        if (props.contains("aliases")) {
            Map<String, List<Object>> m = new LinkedHashMap<>();
            for (String v : e.all("alias")) {
                String[] lt = v.split(" ", 2);
                if (langs == null || langs.contains(lt[0]))
                    m.computeIfAbsent(lt[0], k -> new ArrayList<>()).add(ExtrasKit.obj("language", lt[0], "value", lt[1]));
            }
            o.put("aliases", m);
        }
        if (props.contains("claims")) {
            Map<String, List<Object>> claims = new LinkedHashMap<>();
            for (String c : e.all("claim")) {
                String[] parts = c.split(" ; ");
                String[] pv = parts[0].split(" ", 2);
                List<Object> list = claims.computeIfAbsent(pv[0], k -> new ArrayList<>());
                Map<String, Object> st = ExtrasKit.obj("mainsnak", snak(pv[0], pv[1]), "type", "statement");
                if (parts.length > 1) {
                    Map<String, List<Object>> q = new LinkedHashMap<>();
                    for (int i = 1; i < parts.length; i++) {
                        String[] qv = parts[i].split(" ", 2);
                        q.computeIfAbsent(qv[0], k -> new ArrayList<>()).add(snak(qv[0], qv[1]));
                    }
                    st.put("qualifiers", q);
                    st.put("qualifiers-order", new ArrayList<>(q.keySet()));
                }
                String guid = UUID.nameUUIDFromBytes((id + c).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
                st.put("id", id + "$" + guid);
                // Every statement gets normal rank and no references here. Wikidata statements can
                // also be preferred or deprecated, and they carry their references.
                st.put("rank", "normal");
                list.add(st);
            }
            o.put("claims", claims);
        }
        if (props.contains("sitelinks")) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String v : e.all("sitelink")) {
                String[] st = v.split(" ", 2);
                m.put(st[0], ExtrasKit.obj("site", st[0], "title", st[1], "badges", List.of()));
            }
            o.put("sitelinks", m);
        }
        return o;
    }

    /** A snak in the Wikibase JSON shape; the value's type follows the property. */
    private static Map<String, Object> snak(String prop, String raw) {
        Object value;
        String type, datatype;
        if (ITEM.contains(prop)) {
            value = ExtrasKit.obj("entity-type", "item", "numeric-id", numeric(raw), "id", raw);
            type = "wikibase-entityid"; datatype = "wikibase-item";
        } else if (TIME.contains(prop)) {
            // Only year precision (9, for four-character values) and day precision (11) are
            // produced, always with the same calendar model. Wikidata values may also use other
            // precisions and calendar models.
            boolean year = raw.length() == 4;
            value = ExtrasKit.obj("time", "+" + (year ? raw + "-00-00" : raw) + "T00:00:00Z", "timezone", 0, "before", 0,
                "after", 0, "precision", year ? 9 : 11, "calendarmodel", ENTITY + "Q1985727");
            type = "time"; datatype = "time";
        } else if (prop.equals("P2047")) {
            String[] au = raw.split(" ");
            value = ExtrasKit.obj("amount", "+" + au[0], "unit", ENTITY + au[1]);
            type = "quantity"; datatype = "quantity";
        } else if (prop.equals("P1476")) {
            String[] lt = raw.split(" ", 2);
            value = ExtrasKit.obj("text", lt[1], "language", lt[0]);
            type = "monolingualtext"; datatype = "monolingualtext";
        } else {
            // Any property not in the fixed sets above answers as a plain string value. Wikidata
            // types each value by the property's declared datatype, so an unlisted item-valued or
            // date-valued property would come back here as a string.
            value = raw; type = "string"; datatype = STRING_TYPE.getOrDefault(prop, "string");
        }
        return ExtrasKit.obj("snaktype", "value", "property", prop,
            "datavalue", ExtrasKit.obj("value", value, "type", type), "datatype", datatype);
    }

    /** The first token of each claim value of the property, e.g. the item id. */
    private static List<String> values(ExtrasKit.Block e, String prop) {
        List<String> out = new ArrayList<>();
        for (String c : e.all("claim")) {
            String[] pv = c.split(" ; ")[0].split(" ", 3);
            if (pv[0].equals(prop)) out.add(pv[1]);
        }
        return out;
    }

    /** action=query&list=search: every word in a label or alias, "haswbstatement:P31=Q1|P31=Q2" filters. */
    private Object searchItems(Map<String, String> p) {
        String q = p.get("srsearch");
        if (q == null || q.isBlank()) return apiError("missingparam", "The \"srsearch\" parameter must be set.");
        int limit = ExtrasKit.number(p.get("srlimit"), 10), from = ExtrasKit.number(p.get("sroffset"), 0);
        List<String[]> statements = new ArrayList<>();
        StringBuilder words = new StringBuilder();
        for (String token : q.strip().split("\\s+")) {
            if (token.startsWith("haswbstatement:")) {
                for (String alt : token.substring(15).split("\\|")) statements.add(alt.split("=", 2));
            } else words.append(' ').append(token);
        }
        String wanted = ExtrasKit.fold(words.toString());
        List<String> exact = new ArrayList<>(), other = new ArrayList<>();
        for (ExtrasKit.Block e : entities.values()) {
            boolean holds = statements.isEmpty() || statements.stream().anyMatch(s ->
                s.length == 1 ? !values(e, s[0]).isEmpty() : values(e, s[0]).contains(s[1]));
            if (!holds) continue;
            StringBuilder all = new StringBuilder(" ");
            boolean same = false;
            for (String key : List.of("label", "alias")) for (String v : e.all(key)) {
                String f = ExtrasKit.fold(v.split(" ", 2)[1]);
                all.append(f).append(" | ");
                same |= f.equals(wanted);
            }
            // A hit needs every search word as a whole word of the folded labels and aliases.
            // Wikidata's search also looks at descriptions and statements and stems words, so it
            // can find items this stub does not.
            if (Arrays.stream(wanted.split(" ")).allMatch(w -> w.isEmpty() || all.indexOf(" " + w + " ") >= 0))
                (same ? exact : other).add(e.arg());
        }
        exact.addAll(other);
        List<Object> hits = new ArrayList<>();
        for (String id : exact.subList(Math.min(from, exact.size()), Math.min(from + limit, exact.size())))
            hits.add(ExtrasKit.obj("ns", 0, "title", id, "pageid", numeric(id)));
        Map<String, Object> out = ExtrasKit.obj("batchcomplete", "");
        if (from + limit < exact.size()) out.put("continue", ExtrasKit.obj("sroffset", from + limit, "continue", "-||"));
        out.put("query", ExtrasKit.obj("searchinfo", ExtrasKit.obj("totalhits", exact.size()), "search", hits));
        return out;
    }

    // ---------------------------------------------------------------- Wikidata SPARQL

    private static final Pattern LABEL = Pattern.compile("rdfs:label\\s+\"((?:[^\"\\\\]|\\\\.)*)\"@([\\w-]+)");
    private static final Pattern PERSON_CLASS = Pattern.compile("\\?(\\w+)\\s+wdt:(P\\d+)\\s+wd:(Q\\d+)\\s*\\.");
    private static final Pattern LINK = Pattern.compile("\\?(\\w+)\\s+wdt:(P\\d+)\\s+\\?(\\w+)\\s*;\\s*wdt:(P\\d+)\\s+\\?(\\w+)");
    private static final Pattern VALUES = Pattern.compile("VALUES\\s+\\?(\\w+)\\s*\\{([^}]*)\\}");
    private static final Pattern DATE = Pattern.compile("OPTIONAL\\s*\\{\\s*\\?(\\w+)\\s+wdt:(P\\d+)\\s+\\?(\\w+)\\s*\\}");
    private static final Pattern MIN = Pattern.compile("\\(\\s*MIN\\s*\\(\\s*\\?(\\w+)\\s*\\)\\s+AS\\s+\\?(\\w+)\\s*\\)");

    /**
     * Answers the filmography shape of core/Metadata.kt: people with one of the label literals and
     * the class (?p wdt:P31 wd:Q5), works linking to them (?work wdt:P161 ?p ; wdt:P31 ?c) whose class
     * is in VALUES ?c, grouped by work and class with MIN of the OPTIONAL date property.
     */
    private void sparql(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.equals("/sparql") && !path.equals("/bigdata/namespace/wdq/sparql")) { Stubs.send(ex, 404, "text/plain", "Not Found"); return; }
        String q = ExtrasKit.params(ex).get("query");
        if (q == null) { Stubs.send(ex, 400, "text/plain", "Missing query"); return; }
        Map<String, String> labels = new LinkedHashMap<>();
        for (Matcher m = LABEL.matcher(q); m.find(); ) labels.put(m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") + "@" + m.group(2), "");
        Matcher cls = PERSON_CLASS.matcher(q), link = LINK.matcher(q), values = VALUES.matcher(q), date = DATE.matcher(q), min = MIN.matcher(q);
        // Only the one filmography query shape is understood, and any other query gets 400 here.
        // The Wikidata Query Service evaluates arbitrary SPARQL.
        if (labels.isEmpty() || !link.find() || !values.find()) {
            Stubs.send(ex, 400, "text/plain", "stand-in: unsupported query shape\n" + q);
            return;
        }
        String workVar = link.group(1), linkProp = link.group(2), personVar = link.group(3), classProp = link.group(4), classVar = link.group(5);
        String[] personClass = null;
        while (cls.find()) if (cls.group(1).equals(personVar)) personClass = new String[] {cls.group(2), cls.group(3)};
        Set<String> classes = new LinkedHashSet<>();
        for (String v : values.group(2).strip().split("\\s+")) if (v.startsWith("wd:")) classes.add(v.substring(3));
        String dateProp = date.find() ? date.group(2) : null;
        String dateVar = min.find() ? min.group(2) : "date";

        Set<String> people = new LinkedHashSet<>();
        for (ExtrasKit.Block e : entities.values()) {
            boolean named = e.all("label").stream().anyMatch(v -> {
                String[] lt = v.split(" ", 2);
                return labels.containsKey(lt[1] + "@" + lt[0]);
            });
            if (named && (personClass == null || values(e, personClass[0]).contains(personClass[1]))) people.add(e.arg());
        }
        List<Object> rows = new ArrayList<>();
        for (ExtrasKit.Block w : entities.values()) {
            if (values(w, linkProp).stream().noneMatch(people::contains)) continue;
            String first = null;
            if (dateProp != null) for (String d : values(w, dateProp)) {
                String full = d.length() == 4 ? d + "-01-01" : d;
                if (first == null || full.compareTo(first) < 0) first = full;
            }
            for (String c : new LinkedHashSet<>(values(w, classProp))) {
                if (!classes.contains(c)) continue;
                Map<String, Object> row = ExtrasKit.obj(workVar, ExtrasKit.obj("type", "uri", "value", ENTITY + w.arg()),
                    classVar, ExtrasKit.obj("type", "uri", "value", ENTITY + c));
                if (first != null) row.put(dateVar, ExtrasKit.obj("datatype", "http://www.w3.org/2001/XMLSchema#dateTime",
                    "type", "literal", "value", first + "T00:00:00Z"));
                rows.add(row);
            }
        }
        Object out = ExtrasKit.obj("head", ExtrasKit.obj("vars", List.of(workVar, classVar, dateVar)),
            "results", ExtrasKit.obj("bindings", rows));
        Stubs.send(ex, 200, "application/sparql-results+json; charset=utf-8", ExtrasKit.json(out));
    }

    // ---------------------------------------------------------------- Wikipedia

    private void wikipedia(HttpExchange ex) throws IOException {
        String lang = String.valueOf(ex.getRequestHeaders().getFirst("Host")).split("\\.")[0];
        String path = ex.getRequestURI().getPath();
        String summary = "/api/rest_v1/page/summary/";
        if (path.startsWith(summary)) summary(ex, lang, path.substring(summary.length()));
        else if (path.equals("/w/api.php")) ExtrasKit.sendJson(ex, 200, apiQuery(lang, ExtrasKit.params(ex)));
        else if (path.startsWith("/wiki/")) {
            ExtrasKit.Block page = pages.get(lang + "|" + normalize(path.substring(6)));
            if (page == null) Stubs.send(ex, 404, "text/html; charset=utf-8", "<html><body>Page not found</body></html>");
            else {
                String title = html(normalize(path.substring(6))), extract = html(String.valueOf(page.get("extract")));
                // A /wiki/ page is only the title and the extract. Wikipedia answers with the full
                // rendered article.
                Stubs.send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>"
                    + title + "</h1><p>" + extract + "</p></body></html>");
            }
        } else Stubs.send(ex, 404, "text/plain", "Not Found");
    }

    private static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    /** Title as the wikis store it: spaces for underscores, first letter upper case. */
    private static String normalize(String t) {
        String s = t.replace('_', ' ').strip();
        int colon = s.indexOf(':');
        if (colon > 0 && s.substring(0, colon).equalsIgnoreCase("file")) return "File:" + normalize(s.substring(colon + 1));
        return s.isEmpty() ? s : s.substring(0, s.offsetByCodePoints(0, 1)).toUpperCase() + s.substring(s.offsetByCodePoints(0, 1));
    }

    /** A path segment the way the wikis write them: %-encoded, with ( ) , ' : ! kept. */
    private static String segment(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("%28", "(").replace("%29", ")")
            .replace("%2C", ",").replace("%27", "'").replace("%3A", ":").replace("%21", "!");
    }

    /** REST page summary; a redirect page answers 302 to its target's summary, an unknown page 404. */
    private void summary(HttpExchange ex, String lang, String raw) throws IOException {
        String title = normalize(raw);
        ExtrasKit.Block page = pages.get(lang + "|" + title);
        if (page == null) {
            ExtrasKit.sendJson(ex, 404, ExtrasKit.obj("type", "https://mediawiki.org/wiki/HyperSwitch/errors/not_found",
                "title", "Not found.", "method", "get", "detail", "Page or revision not found.",
                "uri", "/" + lang + ".wikipedia.org/v1/page/summary/" + segment(title.replace(' ', '_'))));
            return;
        }
        if (page.has("redirect")) {
            ex.getResponseHeaders().set("Location", segment(page.get("redirect").replace(' ', '_')));
            Stubs.send(ex, 302, "text/plain", "");
            return;
        }
        String canonical = title.replace(' ', '_');
        String site = "https://" + lang + ".wikipedia.org/wiki/", mobile = "https://" + lang + ".m.wikipedia.org/wiki/";
        // The real REST summary also carries revision, tid and wikibase_item fields, which are
        // left out here.
        Map<String, Object> o = ExtrasKit.obj("type", page.has("disambiguation") ? "disambiguation" : "standard",
            "title", canonical, "displaytitle", title, "namespace", ExtrasKit.obj("id", 0, "text", ""),
            "titles", ExtrasKit.obj("canonical", canonical, "normalized", title, "display", title),
            "pageid", pageIds.get(lang + "|" + title));
        String image = page.get("image");
        ExtrasKit.Block file = image == null ? null : pages.get("commons|File:" + image);
        if (file != null) {
            int[] size = size(file);
            int tw = Math.min(320, size[0]);
            o.put("thumbnail", ExtrasKit.obj("source", thumbUrl(image, tw), "width", tw, "height", Math.round(size[1] * (float) tw / size[0])));
            o.put("originalimage", ExtrasKit.obj("source", fileUrl(image), "width", size[0], "height", size[1]));
        }
        o.put("lang", lang);
        o.put("dir", "ltr");
        // The timestamp is the same fixed value for every page. The REST API gives the time of the
        // page's latest revision.
        o.put("timestamp", "2024-01-01T00:00:00Z");
        if (page.has("description")) { o.put("description", page.get("description")); o.put("description_source", "central"); }
        o.put("content_urls", ExtrasKit.obj(
            "desktop", ExtrasKit.obj("page", site + segment(canonical), "revisions", site + segment(canonical) + "?action=history"),
            "mobile", ExtrasKit.obj("page", mobile + segment(canonical), "revisions", mobile + "Special:History/" + segment(canonical))));
        String extract = page.has("extract") ? page.get("extract") : "";
        o.put("extract", extract);
        o.put("extract_html", "<p>" + html(extract) + "</p>");
        ExtrasKit.sendJson(ex, 200, o);
    }

    /**
     * action=query on a wiki ("fr", "en") or "commons": titles= (normalized, redirects followed with
     * redirects=1) or generator=search; prop=pageimages, pageprops (disambiguation), imageinfo.
     * formatversion=2 lists pages in an array, else in an object keyed by page id.
     */
    private Object apiQuery(String site, Map<String, String> p) {
        if (!"query".equals(p.get("action")))
            return apiError("badvalue", "Unrecognized value for parameter \"action\": " + p.getOrDefault("action", "") + ".");
        boolean v2 = "2".equals(p.get("formatversion"));
        Set<String> props = split(p.get("prop"));
        Map<String, Object> query = new LinkedHashMap<>();
        List<String> titles = new ArrayList<>();
        boolean generated = "search".equals(p.get("generator"));
        if (generated) {
            titles = searchFiles(site, p.getOrDefault("gsrsearch", ""), p.getOrDefault("gsrnamespace", "0"),
                ExtrasKit.number(p.get("gsrlimit"), 10), ExtrasKit.number(p.get("gsroffset"), 0));
            if (titles.isEmpty()) return ExtrasKit.obj("batchcomplete", v2 ? (Object) true : "");
        } else if (p.containsKey("titles")) {
            List<Object> normalized = new ArrayList<>(), redirects = new ArrayList<>();
            for (String t : p.get("titles").split("\\|")) {
                String n = normalize(t);
                if (!n.equals(t)) normalized.add(ExtrasKit.obj("fromencoded", false, "from", t, "to", n));
                ExtrasKit.Block page = pages.get(site + "|" + n);
                if (p.containsKey("redirects") && page != null && page.has("redirect")) {
                    String to = normalize(page.get("redirect"));
                    redirects.add(ExtrasKit.obj("from", n, "to", to));
                    n = to;
                }
                if (!titles.contains(n)) titles.add(n);
            }
            if (!normalized.isEmpty()) query.put("normalized", normalized);
            if (!redirects.isEmpty()) query.put("redirects", redirects);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        int missing = 0;
        for (String t : titles) {
            ExtrasKit.Block page = pages.get(site + "|" + t);
            int ns = t.startsWith("File:") ? 6 : 0;
            if (page == null) {
                Map<String, Object> o = ExtrasKit.obj("ns", ns, "title", t, "missing", v2 ? (Object) true : "");
                if (!v2) o.put("pageid", --missing);
                list.add(o);
                continue;
            }
            Map<String, Object> o = ExtrasKit.obj("pageid", pageIds.get(site + "|" + t), "ns", ns, "title", t);
            if (generated) o.put("index", list.size() + 1 + ExtrasKit.number(p.get("gsroffset"), 0));
            String image = page.get("image");
            ExtrasKit.Block file = image == null ? null : pages.get("commons|File:" + image);
            String piprop = p.getOrDefault("piprop", "thumbnail|name");
            if (props.contains("pageimages") && file != null) {
                if (piprop.contains("thumbnail")) {
                    int[] size = size(file);
                    int max = ExtrasKit.number(p.get("pithumbsize"), 50);
                    float scale = Math.min(1f, max / (float) Math.max(size[0], size[1]));
                    int tw = Math.round(size[0] * scale);
                    o.put("thumbnail", ExtrasKit.obj("source", thumbUrl(image, tw), "width", tw, "height", Math.round(size[1] * scale)));
                }
                if (piprop.contains("name")) o.put("pageimage", image.replace(' ', '_'));
            }
            if (props.contains("pageprops") && page.has("disambiguation")
                && (!p.containsKey("ppprop") || split(p.get("ppprop")).contains("disambiguation")))
                o.put("pageprops", ExtrasKit.obj("disambiguation", ""));
            if (props.contains("imageinfo") && ns == 6) {
                o.put("imagerepository", "local");
                o.put("imageinfo", List.of(imageInfo(t.substring(5), page, p)));
            }
            list.add(o);
        }
        if (v2) query.put("pages", list);
        else {
            Map<String, Object> byId = new LinkedHashMap<>();
            for (Map<String, Object> o : list) byId.put(String.valueOf(o.get("pageid")), o);
            query.put("pages", byId);
        }
        return ExtrasKit.obj("batchcomplete", v2 ? (Object) true : "", "query", query);
    }

    private Map<String, Object> imageInfo(String name, ExtrasKit.Block file, Map<String, String> p) {
        Set<String> ii = split(p.getOrDefault("iiprop", "timestamp|user"));
        int[] size = size(file);
        Map<String, Object> o = new LinkedHashMap<>();
        // Every file reports the same timestamp and uploader. Commons gives each file's own upload
        // time and user.
        if (ii.contains("timestamp")) o.put("timestamp", "2024-01-01T00:00:00Z");
        if (ii.contains("user")) o.put("user", "Stand-in uploader");
        if (ii.contains("size")) {
            // size is the byte length of the rendered placeholder, which matches what upload
            // serves. Commons reports the stored file's own byte size.
            o.put("size", render(name, size[0]).length);
            o.put("width", size[0]);
            o.put("height", size[1]);
        }
        if (ii.contains("url")) {
            int asked = ExtrasKit.number(p.get("iiurlwidth"), 0);
            if (asked > 0) {
                int tw = Math.min(asked, size[0]);
                o.put("thumburl", thumbUrl(name, tw));
                o.put("thumbwidth", tw);
                o.put("thumbheight", Math.round(size[1] * (float) tw / size[0]));
            }
            o.put("url", fileUrl(name));
            o.put("descriptionurl", "https://commons.wikimedia.org/wiki/File:" + segment(name.replace(' ', '_')));
            o.put("descriptionshorturl", "https://commons.wikimedia.org/w/index.php?curid=" + pageIds.get("commons|File:" + name));
        }
        return o;
    }

    /** Full-text search of one site's pages: "quoted phrases", bare words and filetype:bitmap|drawing. */
    private List<String> searchFiles(String site, String search, String namespaces, int limit, int offset) {
        List<String> phrases = new ArrayList<>();
        Matcher quoted = Pattern.compile("\"([^\"]*)\"").matcher(search);
        while (quoted.find()) phrases.add(ExtrasKit.fold(quoted.group(1)));
        String filetype = null;
        for (String token : quoted.replaceAll(" ").strip().split("\\s+")) {
            if (token.startsWith("filetype:")) filetype = token.substring(9).toLowerCase();
            else if (!token.isEmpty()) phrases.add(ExtrasKit.fold(token));
        }
        Set<String> ns = split(namespaces);
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, ExtrasKit.Block> e : pages.entrySet()) {
            if (!e.getKey().startsWith(site + "|")) continue;
            String title = e.getKey().substring(site.length() + 1);
            if (!ns.contains(title.startsWith("File:") ? "6" : "0")) continue;
            String ext = title.substring(title.lastIndexOf('.') + 1).toLowerCase();
            if ("bitmap".equals(filetype) && !Set.of("jpg", "jpeg", "png", "gif", "tif", "tiff", "webp").contains(ext)) continue;
            if ("drawing".equals(filetype) && !ext.equals("svg")) continue;
            // Only the title and the file's text lines are searched, as whole words after folding.
            // Results keep the data file's order, while Commons' search stems words and ranks
            // results by relevance.
            String text = " " + ExtrasKit.fold(title + " " + String.join(" ", e.getValue().all("text"))) + " ";
            if (phrases.stream().allMatch(ph -> ph.isEmpty() || text.contains(" " + ph + " "))) out.add(title);
        }
        return out.subList(Math.min(offset, out.size()), Math.min(offset + limit, out.size()));
    }

    // ---------------------------------------------------------------- Commons and its files

    private void commons(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String filePath = "/wiki/Special:FilePath/";
        if (path.equals("/w/api.php")) ExtrasKit.sendJson(ex, 200, apiQuery("commons", ExtrasKit.params(ex)));
        else if (path.startsWith(filePath)) {
            String name = normalize(path.substring(filePath.length()));
            ExtrasKit.Block file = pages.get("commons|File:" + name);
            if (file == null) { Stubs.send(ex, 404, "text/html; charset=utf-8", "<html><body>No file by this name exists.</body></html>"); return; }
            int width = ExtrasKit.number(Stubs.query(ex).get("width"), 0);
            ex.getResponseHeaders().set("Location", width > 0 && width < size(file)[0] ? thumbUrl(name, width) : fileUrl(name));
            Stubs.send(ex, 302, "text/plain", "");
        } else Stubs.send(ex, 404, "text/plain", "Not Found");
    }

    private static int[] size(ExtrasKit.Block file) {
        String[] wh = file.get("size").split("x");
        return new int[] {Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
    }

    /** "a/ab/" from the MD5 of the underscored file name, as upload.wikimedia.org files are laid out. */
    private static String hashPath(String name) {
        try {
            String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(name.replace(' ', '_').getBytes(StandardCharsets.UTF_8)));
            return md5.charAt(0) + "/" + md5.substring(0, 2) + "/";
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String fileUrl(String name) {
        return UPLOAD + hashPath(name) + segment(name.replace(' ', '_'));
    }

    private String thumbUrl(String name, int width) {
        ExtrasKit.Block file = pages.get("commons|File:" + name);
        if (file != null && width >= size(file)[0]) return fileUrl(name);
        String u = segment(name.replace(' ', '_'));
        return UPLOAD + "thumb/" + hashPath(name) + u + "/" + width + "px-" + u;
    }

    /** The file at the width (its own height follows), rendered once. */
    private byte[] render(String name, int width) {
        return rendered.computeIfAbsent(name + "|" + width, k -> {
            ExtrasKit.Block file = pages.get("commons|File:" + name);
            int[] size = size(file);
            int w = Math.min(width, size[0]);
            try {
                return ExtrasKit.image(w, Math.max(1, Math.round(size[1] * (float) w / size[0])), file.get("colour"), jpeg(name) ? "jpg" : "png");
            } catch (IOException e) { throw new IllegalStateException(e); }
        });
    }

    private static boolean jpeg(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".jpg") || n.endsWith(".jpeg");
    }

    /** /wikipedia/commons/a/ab/Name and /wikipedia/commons/thumb/a/ab/Name/300px-Name. */
    private void upload(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("/wikipedia/commons/(thumb/)?([0-9a-f])/([0-9a-f]{2})/([^/]+)(?:/(\\d+)px-([^/]+))?")
            .matcher(ex.getRequestURI().getPath());
        String name = m.matches() ? normalize(m.group(4)) : null;
        ExtrasKit.Block file = name == null ? null : pages.get("commons|File:" + name);
        boolean thumb = name != null && m.group(1) != null;
        if (file == null || !hashPath(name).equals(m.group(2) + "/" + m.group(3) + "/") || thumb != (m.group(5) != null)
            || (thumb && !normalize(m.group(6)).equals(name))) {
            Stubs.send(ex, 404, "text/html; charset=utf-8", "<html><body>404 Not Found</body></html>");
            return;
        }
        int width = thumb ? Integer.parseInt(m.group(5)) : size(file)[0];
        // A .svg name is served as PNG here even for the original path without thumb/.
        // upload.wikimedia.org serves the SVG itself as the original and PNG only for thumbnails.
        Stubs.send(ex, 200, jpeg(name) ? "image/jpeg" : "image/png", render(name, width));
    }

    // ---------------------------------------------------------------- TVMaze

    private void tvmaze(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = Stubs.query(ex);
        if (!path.equals("/singlesearch/shows") && !path.equals("/search/shows")) {
            ExtrasKit.sendJson(ex, 404, ExtrasKit.obj("name", "Not Found", "message", "Page not found.", "code", 0, "status", 404));
            return;
        }
        String q = p.get("q");
        if (q == null || q.isBlank()) {
            ExtrasKit.sendJson(ex, 400, ExtrasKit.obj("name", "Bad Request", "message", "Missing required parameters: q", "code", 0, "status", 400));
            return;
        }
        boolean cast = "cast".equals(p.get("embed")) || "cast".equals(p.get("embed[]"));
        String wanted = ExtrasKit.fold(q);
        List<Map<String, Object>> exact = new ArrayList<>(), other = new ArrayList<>();
        for (ExtrasKit.Block s : shows) {
            String name = " " + ExtrasKit.fold(s.arg().split(" ", 2)[1]) + " ";
            // Scores are fixed: 0.9 for an exact folded name and 0.6 for any name holding every
            // word. TVMaze computes a relevance score for each result.
            if (name.equals(" " + wanted + " ")) exact.add(ExtrasKit.obj("score", 0.9, "show", show(s, cast)));
            else if (Arrays.stream(wanted.split(" ")).allMatch(w -> name.contains(" " + w + " ")))
                other.add(ExtrasKit.obj("score", 0.6, "show", show(s, cast)));
        }
        exact.addAll(other);
        if (path.equals("/search/shows")) ExtrasKit.sendJson(ex, 200, exact);
        else if (exact.isEmpty()) ExtrasKit.sendJson(ex, 404, ExtrasKit.obj("name", "Not Found", "message", "", "code", 0, "status", 404));
        else ExtrasKit.sendJson(ex, 200, exact.get(0).get("show"));
    }

    private static Map<String, Object> tvImage(String id, String colour, String kind) {
        if (colour == null || colour.equals("-")) return null;
        String dir = "https://static.tvmaze.com/uploads/images/";
        String rel = (Integer.parseInt(id) / 1000) + "/" + id + ".jpg";
        return ExtrasKit.obj("medium", dir + "medium_" + kind + "/" + rel, "original", dir + "original_untouched/" + rel);
    }

    private static String slug(String name) { return ExtrasKit.fold(name).replace(' ', '-'); }

    private Map<String, Object> show(ExtrasKit.Block s, boolean withCast) {
        String[] idName = s.arg().split(" ", 2);
        int id = Integer.parseInt(idName[0]);
        String image = s.get("image"), rating = s.get("rating"), runtime = s.get("runtime");
        // network, webChannel, officialSite, the externals ids and the schedule are always empty
        // here, and weight and updated are fixed. TVMaze fills these from the show's own record.
        Map<String, Object> o = ExtrasKit.obj("id", id, "url", "https://www.tvmaze.com/shows/" + id + "/" + slug(idName[1]),
            "name", idName[1], "type", s.get("type"), "language", s.get("language"),
            "genres", s.has("genres") ? List.of(s.get("genres").split(" ")) : List.of(), "status", s.get("status"),
            "runtime", runtime == null ? null : Integer.parseInt(runtime), "averageRuntime", runtime == null ? null : Integer.parseInt(runtime),
            "premiered", s.get("premiered"), "ended", s.get("ended"), "officialSite", null,
            "schedule", ExtrasKit.obj("time", "", "days", List.of()),
            "rating", ExtrasKit.obj("average", rating == null ? null : Double.parseDouble(rating)),
            "weight", 50, "network", null, "webChannel", null, "dvdCountry", null,
            "externals", ExtrasKit.obj("tvrage", null, "thetvdb", null, "imdb", null),
            "image", image == null ? null : tvImage(image.split(" ")[0], image.split(" ")[1], "portrait"),
            "summary", s.has("summary") ? "<p>" + s.get("summary") + "</p>" : null, "updated", 1_700_000_000,
            "_links", ExtrasKit.obj("self", ExtrasKit.obj("href", "https://api.tvmaze.com/shows/" + id)));
        if (withCast) {
            List<Object> cast = new ArrayList<>();
            for (String c : s.all("cast")) {
                List<String> f = ExtrasKit.fields(c);
                String[] pidName = f.get(0).split(" ", 2);
                int pid = Integer.parseInt(pidName[0]), cid = pid + 500_000;
                // Person country, birthday, deathday and gender, and character images, are always
                // null here, even where TVMaze has values for them.
                cast.add(ExtrasKit.obj(
                    "person", ExtrasKit.obj("id", pid, "url", "https://www.tvmaze.com/people/" + pid + "/" + slug(pidName[1]),
                        "name", pidName[1], "country", null, "birthday", null, "deathday", null, "gender", null,
                        "image", tvImage(pidName[0], f.get(2), "portrait"), "updated", 1_700_000_000,
                        "_links", ExtrasKit.obj("self", ExtrasKit.obj("href", "https://api.tvmaze.com/people/" + pid))),
                    "character", ExtrasKit.obj("id", cid, "url", "https://www.tvmaze.com/characters/" + cid + "/" + slug(f.get(1)),
                        "name", f.get(1), "image", null,
                        "_links", ExtrasKit.obj("self", ExtrasKit.obj("href", "https://api.tvmaze.com/characters/" + cid))),
                    "self", false, "voice", false));
            }
            o.put("_embedded", ExtrasKit.obj("cast", cast));
        }
        return o;
    }

    /** static.tvmaze.com/uploads/images/{medium_portrait|original_untouched}/{dir}/{id}.jpg */
    private void tvmazeImages(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("/uploads/images/(medium_portrait|original_untouched)/(\\d+)/(\\d+)\\.jpg").matcher(ex.getRequestURI().getPath());
        String colour = m.matches() ? tvImages.get(m.group(3)) : null;
        if (colour == null || colour.equals("-") || !m.group(2).equals(String.valueOf(Integer.parseInt(m.group(3)) / 1000))) {
            Stubs.send(ex, 404, "text/plain", "Not Found");
            return;
        }
        boolean medium = m.group(1).startsWith("medium");
        byte[] img = rendered.computeIfAbsent("tvmaze|" + m.group(1) + "|" + m.group(3), k -> {
            // Images have one fixed size per kind: 210×295 for medium and 680×1000 for original.
            // TVMaze's originals keep each upload's own size.
            try { return ExtrasKit.image(medium ? 210 : 680, medium ? 295 : 1000, colour, "jpg"); }
            catch (IOException e) { throw new IllegalStateException(e); }
        });
        Stubs.send(ex, 200, "image/jpeg", img);
    }

    // ---------------------------------------------------------------- the app's trailer service

    /**
     * /api/trailer.php?title=&year=&kind=movie|series[&q=teaser...]: {"id": video id}, the official
     * trailer without q, else the video of that type; {"id": null} when the service has none.
     */
    private void trailer(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/api/trailer.php")) { Stubs.send(ex, 404, "text/plain", "Not Found"); return; }
        Map<String, String> p = Stubs.query(ex);
        String title = p.get("title");
        if (title == null || title.isBlank()) { ExtrasKit.sendJson(ex, 400, ExtrasKit.obj("error", "title is required")); return; }
        String kind = p.getOrDefault("kind", "movie"), wanted = ExtrasKit.fold(title);
        String type = p.containsKey("q") ? ExtrasKit.fold(p.get("q")) : "";
        int year = ExtrasKit.number(p.get("year") == null ? null : p.get("year").substring(0, Math.min(4, p.get("year").length())), 0);
        String found = null;
        for (ExtrasKit.Block t : trailers) {
            String[] head = t.arg().split(" ", 3);
            if (!head[0].equals(kind) || (year != 0 && Math.abs(Integer.parseInt(head[1]) - year) > 1)) continue;
            if (ExtrasKit.fields(head[2]).stream().noneMatch(n -> ExtrasKit.fold(n).equals(wanted))) continue;
            for (String v : t.all("video")) {
                String[] idType = v.split(" ", 2);
                if (ExtrasKit.fold(idType.length > 1 ? idType[1] : "").equals(type)) { found = idType[0]; break; }
            }
            if (found != null) break;
        }
        ExtrasKit.sendJson(ex, 200, found == null ? ExtrasKit.obj("id", null) : ExtrasKit.obj("id", found, "title", title, "kind", kind));
    }
}

/*
 * Stand-in for the app's sports proxy https://sports-proxy.example/api/sports.php (core/Sports.kt,
 * core/TheSportsDBProvider*.kt), which relays a sports database in its JSON shapes. ?op= selects:
 *   day (d or date = yyyy-MM-dd, s or sport = sport name)   -> {"events": [...]}
 *   live                                                  -> {"livescores": [...]}
 *   search (h and a = home and away team, or q = "Home vs Away"; s = sport) -> {"event": [...]}
 *   event, stats, timeline, lineup, media (id = event id) -> "events", "eventstats", "timeline",
 *                                                            "lineup", "tvevent"
 *   team (id = team id)                                   -> {"teams": [...]}
 * An empty answer holds null, as the database does. Team badges and broadcast pictures are served
 * at /badge/<team id>.png and /thumb/<event id>.jpg. Answers from stubs/data/sports.txt, whose
 * start times are relative to when the stand-in starts; a match's status, minute, visible moments
 * and score follow the clock.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SportsProxy {
    private static final String SITE = "https://sports-proxy.example";
    private final Map<String, ExtrasKit.Block> teams = new LinkedHashMap<>();
    private final List<ExtrasKit.Block> matches = new ArrayList<>();
    private final Map<String, Long> starts = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private SportsProxy(List<ExtrasKit.Block> blocks, long now) {
        for (ExtrasKit.Block b : blocks) {
            if (b.kind().equals("team")) teams.put(b.arg().split(" ", 2)[0], b);
            else if (b.kind().equals("match")) {
                matches.add(b);
                starts.put(b.arg(), start(b.get("start"), now));
            } else throw new IllegalArgumentException("sports.txt: unknown block " + b.kind());
        }
    }

    public static void register(Path data, Path work) throws IOException {
        SportsProxy s = new SportsProxy(ExtrasKit.read(data.resolve("sports.txt")), System.currentTimeMillis());
        Stubs.host(s::handle, "sports-proxy.example");
    }

    /** "now-67m", "now-1d-3h", "today+20h45m": epoch milliseconds, whole minutes. */
    static long start(String spec, long now) {
        long t = spec.startsWith("today") ? now - now % 86_400_000L : now - now % 60_000L;
        int sign = 1;
        Matcher m = Pattern.compile("([+-])?(\\d+)([dhm])").matcher(spec);
        while (m.find()) {
            if (m.group(1) != null) sign = m.group(1).equals("-") ? -1 : 1;
            long unit = switch (m.group(3)) { case "d" -> 86_400_000L; case "h" -> 3_600_000L; default -> 60_000L; };
            t += sign * Long.parseLong(m.group(2)) * unit;
        }
        return t;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Matcher image = Pattern.compile("/(badge|thumb)/(\\d+)\\.(png|jpg)").matcher(path);
        if (image.matches()) { image(ex, image.group(1), image.group(2)); return; }
        if (!path.equals("/api/sports.php")) { Stubs.send(ex, 404, "text/plain", "Not Found"); return; }
        Map<String, String> p = Stubs.query(ex);
        long now = System.currentTimeMillis();
        String op = p.getOrDefault("op", ""), id = p.getOrDefault("id", "");
        ExtrasKit.Block match = matches.stream().filter(m -> m.arg().equals(id)).findFirst().orElse(null);
        Object out = switch (op) {
            case "day" -> {
                String day = p.getOrDefault("d", p.getOrDefault("date", ""));
                yield answer("events", events(now, m -> day(starts.get(m.arg())).equals(day) && sport(m, p)));
            }
            case "live" -> answer("livescores", events(now, m -> state(m, now)[0].equals("in")));
            case "search" -> answer("event", events(now, m -> sport(m, p) && teams(m, p)));
            case "event" -> answer("events", events(now, m -> m == match));
            case "stats" -> answer("eventstats", match == null ? List.of() : stats(match));
            case "timeline" -> answer("timeline", match == null ? List.of() : timeline(match, now));
            case "lineup" -> answer("lineup", match == null ? List.of() : lineup(match));
            case "media" -> answer("tvevent", match == null ? List.of() : broadcasts(match));
            case "team" -> answer("teams", teams.containsKey(id) ? List.of(team(teams.get(id))) : List.of());
            default -> null;
        };
        if (out == null) ExtrasKit.sendJson(ex, 400, ExtrasKit.obj("error", "unknown op: " + op));
        else ExtrasKit.sendJson(ex, 200, out);
    }

    private static Map<String, Object> answer(String key, List<?> rows) {
        return ExtrasKit.obj(key, rows.isEmpty() ? null : rows);
    }

    private List<Object> events(long now, Predicate<ExtrasKit.Block> which) {
        List<Object> out = new ArrayList<>();
        matches.stream().filter(which).sorted(Comparator.comparing(m -> starts.get(m.arg())))
            .forEach(m -> out.add(event(m, now)));
        return out;
    }

    private static String day(long ms) { return LocalDate.ofInstant(Instant.ofEpochMilli(ms), ZoneOffset.UTC).toString(); }

    private static boolean sport(ExtrasKit.Block m, Map<String, String> p) {
        String s = p.getOrDefault("s", p.getOrDefault("sport", ""));
        return s.isBlank() || s.equalsIgnoreCase(m.get("sport"));
    }

    /** h and a (or q = "X vs Y") name the home and away teams: every word of each is in the name. */
    private boolean teams(ExtrasKit.Block m, Map<String, String> p) {
        String h = p.get("h"), a = p.get("a");
        if (p.containsKey("q")) {
            String[] two = p.get("q").split("(?i)\\s+vs\\.?\\s+", 2);
            if (two.length < 2) return names(m.get("home"), two[0]) || names(m.get("away"), two[0]);
            h = two[0]; a = two[1];
        }
        return h != null && a != null && names(m.get("home"), h) && names(m.get("away"), a);
    }

    private boolean names(String teamId, String query) {
        String name = " " + ExtrasKit.fold(teamName(teamId)) + " ", q = ExtrasKit.fold(query);
        return !q.isEmpty() && (Arrays.stream(q.split(" ")).allMatch(w -> name.contains(" " + w + " ")) || (" " + q + " ").contains(name));
    }

    private String teamName(String teamId) { return teams.get(teamId).arg().split(" ", 2)[1]; }

    /** {phase, status, progress, minute played}: phase pre/in/post as the app reads the status. */
    private String[] state(ExtrasKit.Block m, long now) {
        // Here a match's status, progress and minute are worked out from the clock rather than
        // reported by a live feed. Soccer runs 45 minutes of first half, a 15-minute break shown
        // as HT, then a second half whose minute is the elapsed minutes less 14, capped at 90. For
        // example, 70 minutes after kickoff gives 2H and minute 56, and from 110 minutes on (the
        // default length) it gives FT.
        boolean soccer = "Soccer".equals(m.get("sport"));
        long mins = Math.floorDiv(now - starts.get(m.arg()), 60_000L);
        int length = ExtrasKit.number(m.get("length"), soccer ? 110 : 150);
        if (m.has("status")) return new String[] {"fixed", m.get("status"), null, "999"};
        if (mins < 0) return new String[] {"pre", "NS", null, "-1"};
        if (mins >= length) return new String[] {"post", "FT", null, "999"};
        if (!soccer) return new String[] {"in", m.has("live") ? m.get("live") : "LIVE", null, "999"};
        if (mins < 45) return new String[] {"in", "1H", String.valueOf(mins + 1), String.valueOf(mins + 1)};
        if (mins < 60) return new String[] {"in", "HT", null, "45"};
        String minute = String.valueOf(Math.min(90, mins - 14));
        return new String[] {"in", "2H", minute, minute};
    }

    /** Timeline rows already played, by minute. */
    private List<String[]> moments(ExtrasKit.Block m, long now) {
        int played = Integer.parseInt(state(m, now)[3]);
        List<String[]> out = new ArrayList<>();
        for (String line : m.all("moment")) {
            List<String> f = ExtrasKit.fields(line);
            String[] head = f.get(0).split(" ");
            if (Integer.parseInt(head[0]) > played) continue;
            out.add(new String[] {head[0], head[1], head[2], f.get(1), f.get(2), f.size() > 3 ? f.get(3) : null});
        }
        out.sort(Comparator.comparingInt(r -> Integer.parseInt(r[0])));
        return out;
    }

    private String[] score(ExtrasKit.Block m, long now) {
        if (state(m, now)[0].equals("pre")) return new String[] {null, null};
        if (m.has("score")) return m.get("score").split(" ");
        int home = 0, away = 0;
        for (String[] r : moments(m, now)) if (r[2].equalsIgnoreCase("goal")) { if (r[1].equals("home")) home++; else away++; }
        return new String[] {String.valueOf(home), String.valueOf(away)};
    }

    private Map<String, Object> event(ExtrasKit.Block m, long now) {
        String id = m.arg(), home = teamName(m.get("home")), away = teamName(m.get("away"));
        Instant start = Instant.ofEpochMilli(starts.get(id));
        String date = day(start.toEpochMilli()), time = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC).format(start);
        String[] state = state(m, now), score = score(m, now);
        String league = m.get("league");
        // Unlike the database's records, many fields here are fixed empty strings or nulls, such
        // as the description, spectators, venue id and artwork. dateEventLocal and strTimeLocal
        // simply repeat the UTC date and time rather than the venue's local ones.
        return ExtrasKit.obj("idEvent", id, "idAPIfootball", null, "strEvent", home + " vs " + away,
            "strEventAlternate", away + " @ " + home, "strFilename", league.split(" ", 2)[1] + " " + date + " " + home + " vs " + away,
            "strSport", m.get("sport"), "idLeague", league.split(" ", 2)[0], "strLeague", league.split(" ", 2)[1],
            "strSeason", m.get("season"), "strDescriptionEN", "", "strHomeTeam", home, "strAwayTeam", away,
            "intHomeScore", score[0], "intRound", m.get("round"), "intAwayScore", score[1], "intSpectators", null,
            "strOfficial", "", "strTimestamp", date + "T" + time, "dateEvent", date, "dateEventLocal", date,
            "strTime", time, "strTimeLocal", time, "strGroup", "",
            "idHomeTeam", m.get("home"), "strHomeTeamBadge", SITE + "/badge/" + m.get("home") + ".png",
            "idAwayTeam", m.get("away"), "strAwayTeamBadge", SITE + "/badge/" + m.get("away") + ".png",
            "intScore", null, "intScoreVotes", null, "strResult", "", "idVenue", null, "strVenue", m.get("venue"),
            "strCountry", m.get("country"), "strCity", m.get("city"), "strPoster", "", "strSquare", "", "strFanart", null,
            "strThumb", m.has("tv") ? SITE + "/thumb/" + id + ".jpg" : null, "strBanner", "", "strMap", null, "strVideo", "",
            "strStatus", state[1], "strProgress", state[2], "strPostponed", "PST".equals(state[1]) ? "yes" : "no",
            "strLocked", "unlocked");
    }

    private List<Object> stats(ExtrasKit.Block m) {
        List<Object> out = new ArrayList<>();
        int i = 0;
        for (String line : m.all("stat")) {
            List<String> f = ExtrasKit.fields(line);
            out.add(ExtrasKit.obj("idStatistic", m.arg() + String.format("%02d", ++i), "idEvent", m.arg(), "idApiFootball", null,
                "strEvent", teamName(m.get("home")) + " vs " + teamName(m.get("away")), "strStat", f.get(0),
                "intHome", f.get(1), "intAway", f.get(2)));
        }
        return out;
    }

    private List<Object> timeline(ExtrasKit.Block m, long now) {
        List<Object> out = new ArrayList<>();
        int i = 0;
        for (String[] r : moments(m, now)) {
            String team = r[1].equals("home") ? m.get("home") : m.get("away");
            out.add(ExtrasKit.obj("idTimeline", m.arg() + String.format("%02d", ++i), "idEvent", m.arg(),
                "strTimeline", r[2], "strTimelineDetail", r[3], "strHome", r[1].equals("home") ? "Yes" : "No",
                "strEvent", teamName(m.get("home")) + " vs " + teamName(m.get("away")), "idAPIfootball", null,
                "idPlayer", null, "strPlayer", r[4], "strCutout", null, "idAssist", null, "strAssist", r[5],
                "intTime", r[0], "strPeriod", null, "idTeam", team, "strTeam", teamName(team), "strComment", "",
                "dateEvent", day(starts.get(m.arg())), "strSeason", m.get("season")));
        }
        return out;
    }

    private List<Object> lineup(ExtrasKit.Block m) {
        List<Object> out = new ArrayList<>();
        int i = 0;
        for (String[] kl : m.lines()) {
            if (!kl[0].equals("player") && !kl[0].equals("bench")) continue;
            List<String> f = ExtrasKit.fields(kl[1]);
            String[] head = f.get(0).split(" ", 3);
            String team = head[0].equals("home") ? m.get("home") : m.get("away");
            out.add(ExtrasKit.obj("idLineup", m.arg() + String.format("%02d", ++i), "idEvent", m.arg(),
                "strEvent", teamName(m.get("home")) + " vs " + teamName(m.get("away")), "strPosition", head[2],
                "strHome", head[0].equals("home") ? "Yes" : "No", "strSubstitute", kl[0].equals("bench") ? "Yes" : "No",
                "intSquadNumber", head[1], "strCutout", null, "idPlayer", null, "strPlayer", f.get(1),
                "idTeam", team, "strTeam", teamName(team), "strCountry", null, "strSeason", m.get("season")));
        }
        return out;
    }

    private List<Object> broadcasts(ExtrasKit.Block m) {
        List<Object> out = new ArrayList<>();
        int i = 0;
        for (String line : m.all("tv")) {
            String channel = ExtrasKit.fields(line).get(0);
            Instant start = Instant.ofEpochMilli(starts.get(m.arg()));
            out.add(ExtrasKit.obj("id", m.arg() + String.format("%02d", ++i), "idEvent", m.arg(), "strSport", m.get("sport"),
                "strEvent", teamName(m.get("home")) + " vs " + teamName(m.get("away")), "idChannel", null,
                "strCountry", m.get("country"), "strLogo", null, "strChannel", channel, "strSeason", m.get("season"),
                "strTime", DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC).format(start),
                "dateEvent", day(start.toEpochMilli()), "strTimeStamp", start.truncatedTo(ChronoUnit.SECONDS).toString().replace("Z", "+00:00"),
                "strThumb", SITE + "/thumb/" + m.arg() + ".jpg"));
        }
        return out;
    }

    private Map<String, Object> team(ExtrasKit.Block t) {
        String id = t.arg().split(" ", 2)[0], name = t.arg().split(" ", 2)[1];
        ExtrasKit.Block played = matches.stream().filter(m -> id.equals(m.get("home")) || id.equals(m.get("away"))).findFirst().orElse(null);
        String[] colours = t.has("colours") ? t.get("colours").split("\\s+") : new String[0];
        String[] league = played == null ? new String[] {null, null} : played.get("league").split(" ", 2);
        return ExtrasKit.obj("idTeam", id, "strTeam", name, "strTeamShort", null, "strAlternate", "",
            "strSport", played == null ? null : played.get("sport"), "idLeague", league[0], "strLeague", league[1],
            "strStadium", played != null && id.equals(played.get("home")) ? played.get("venue") : null,
            "strColour1", colours.length > 0 ? colours[0] : "", "strColour2", colours.length > 1 ? colours[1] : "",
            "strColour3", colours.length > 2 ? colours[2] : "", "strBadge", SITE + "/badge/" + id + ".png",
            "strCountry", played == null ? null : played.get("country"));
    }

    private void image(HttpExchange ex, String kind, String id) throws IOException {
        String colour = null;
        if (kind.equals("badge") && teams.containsKey(id)) {
            String c = teams.get(id).get("colours");
            colour = c == null ? "#808080" : c.split("\\s+")[0];
        }
        if (kind.equals("thumb")) for (ExtrasKit.Block m : matches)
            if (m.arg().equals(id) && m.has("tv")) colour = ExtrasKit.fields(m.get("tv")).get(1);
        if (colour == null) { Stubs.send(ex, 404, "text/plain", "Not Found"); return; }
        String c = colour;
        boolean badge = kind.equals("badge");
        // Badges and broadcast pictures are drawn here from a single colour at a fixed size (256
        // by 256 PNG or 1280 by 720 JPEG) instead of being the database's artwork. Each is made
        // once per kind and id and then reused from the images map.
        byte[] bytes = images.computeIfAbsent(kind + id, k -> {
            try { return ExtrasKit.image(badge ? 256 : 1280, badge ? 256 : 720, c, badge ? "png" : "jpg"); }
            catch (IOException e) { throw new IllegalStateException(e); }
        });
        Stubs.send(ex, 200, badge ? "image/png" : "image/jpeg", bytes);
    }
}

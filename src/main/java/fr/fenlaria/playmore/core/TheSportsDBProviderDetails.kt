/*
 * Builds a detailed view of one match in stages, each stage replacing cur with a new copy. The
 * event is re-fetched first, then statistics and timeline rows are requested concurrently, then
 * both teams' colors concurrently, and the lineup last. Colors are requested only after the home
 * id is restored, so colors sees that id. Everything runs inside coroutineScope, so a failure in
 * any child cancels the others and is rethrown from details.
 */
package fr.fenlaria.playmore.core

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Enriches a match with a fresh score/state, statistics, moments, team colors
 * and, for soccer, a lineup.
 */
internal suspend fun TheSportsDBProvider.details(m: SportMatch): SportMatch =
    coroutineScope {
        // Fresh score, state, clock and logos for this event; logos fall back
        // to the ones already known.
        var cur = events("event", mapOf("id" to m.id)).firstOrNull()?.let { fresh ->
            m.copy(
                state = fresh.state, clock = fresh.clock,
                home = m.home.copy(
                    logo = fresh.home.logo ?: m.home.logo,
                    score = fresh.home.score,
                ),
                away = m.away.copy(
                    logo = fresh.away.logo ?: m.away.logo,
                    score = fresh.away.score,
                ),
            )
        } ?: m

        // Both requests start before either is awaited, so they run side by side.
        val statsAsync = async { rows("stats", m.id, "eventstats") }
        val timelineAsync = async { rows("timeline", m.id, "timeline") }
        cur = cur.copy(
            stats = statsAsync.await().mapNotNull { o ->
                // Keeps only digits and dots before parsing
                fun number(s: String) = s.filter { it.isDigit() || it == '.' }.toDoubleOrNull()

                // Rows without a string stat name are dropped.
                val name = o.opt("strStat") as? String ?: return@mapNotNull null
                // A row missing either side's value is dropped too.
                TheSportsDBProvider.run { o.text("intHome") }?.let { home ->
                    TheSportsDBProvider.run { o.text("intAway") }?.let { away ->
                        // Possession rides as a percentage, everything else as a count
                        val suffix = if (name.lowercase().contains("possession")) "%" else ""
                        // share is the home fraction of the combined number: "6" and "4" give
                        // 0.6, "0" and "0" give 0.5, and a value with no parseable number gives
                        // null.
                        SportMatch.Stat(
                            label = TheSportsDBProvider.statLabel(name), home = home + suffix, away = away + suffix,
                            share = number(home)?.let { h ->
                                number(away)?.let { a -> if (h + a > 0) h / (h + a) else 0.5 }
                            },
                        )
                    }
                }
            },
            moments = timelineAsync.await().mapNotNull { TheSportsDBProvider.moment(it) },
        )
        // Safety net: if the home team id got lost, restore it from the
        // original match.
        if (cur.home.id == null) cur = cur.copy(home = cur.home.copy(id = m.home.id))
        val homeColorsAsync = async { colors(cur.home) }
        val awayColorsAsync = async { colors(cur.away) }
        cur = cur.copy(
            home = cur.home.copy(colors = homeColorsAsync.await()),
            away = cur.away.copy(colors = awayColorsAsync.await()),
        )
        // Soccer only: fetch the lineup while it is still missing.
        if (m.league.startsWith("soccer/") && cur.lineup == null) {
            // Every copy of the match starts from m, so this lineup check sees m's own lineup.
            cur = cur.copy(lineup = lineup(m.id))
        }
        cur
    }

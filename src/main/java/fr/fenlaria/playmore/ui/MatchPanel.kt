/*
 * Shows the sports match behind a programme. Sports.find links the programme to a match of the
 * scores provider, then Sports.details fills in its statistics, moments and line-up. The panel
 * draws the teams and the score, then each part the provider gave. While the lookup runs a spinner
 * shows, and a programme with no match gets a short message.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import fr.fenlaria.playmore.core.Programme
import fr.fenlaria.playmore.core.SportMatch
import fr.fenlaria.playmore.core.Sports

/**
 * The match of [programme]: teams, score, statistics, moments and line-up. With [sheet] it opens
 * in a sheet whose "Fermer" calls [close]; otherwise it is drawn in place with a close button.
 */
@Composable
fun MatchPanel(programme: Programme, close: () -> Unit, sheet: Boolean = false) {
    // The match shown. It is keyed on the programme, so a new programme resets it to null. It
    // first holds the bare result of Sports.find and is then replaced by the detailed match.
    var match by remember(programme) { mutableStateOf<SportMatch?>(null) }
    // Separates "still looking" from "looked and found nothing". While false the spinner shows;
    // once true, a null match shows the message. It is keyed on the programme like match, so each
    // new programme starts again at the spinner.
    var looked by remember(programme) { mutableStateOf(false) }
    // Keyed on the programme, so a new programme cancels the running lookup and starts another. A
    // late answer for the old programme therefore cannot overwrite the new one's state.
    LaunchedEffect(programme) {
        // An exception from the lookup becomes null, the same as no match, so a failed lookup ends
        // on the "no match" message.
        val found = runCatching { Sports.find(programme) }.getOrNull()
        match = found
        // Set only after find has returned, whether or not it found a match. If details later
        // throws or returns null, the bare match simply stays on screen.
        looked = true
        // The details replace the bare match once the provider answers.
        found?.let { runCatching { Sports.details(it) }.getOrNull() }?.let { match = it }
    }
    // The scrolling content is built once as a lambda so the same column can go inside the sheet
    // or inside the inline card.
    val body: @Composable () -> Unit = {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Copied to a local because match is a delegated state property, which cannot be
            // smart-cast to non-null inside the when.
            val m = match
            // Cases in order: any match is drawn; otherwise the spinner shows until looked flips;
            // otherwise a programme with no match (match null, looked true) gets the message.
            when {
                m != null -> MatchBody(m)
                !looked -> Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                }
                else -> Text("Aucun match trouvé pour ce programme.", Modifier.fillMaxWidth().padding(top = 40.dp),
                    style = pm(PmText.subheadline, color = Pm.secondary), textAlign = TextAlign.Center)
            }
        }
    }
    if (sheet) {
        // The sheet title uses the match's title once one is known, and the programme's title
        // until then.
        PmSheet(title = match?.title ?: programme.title, onClose = close) { body() }
    } else {
        // Inline variant: a rounded dark card. The close button is placed after body, so it is
        // drawn above the content in the top-end corner.
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(M.corner)).background(Color(0xFF1C1C1E))) {
            body()
            RoundButton("x", close, Modifier.align(Alignment.TopEnd).padding(8.dp))
        }
    }
}

/**
 * Emits straight into MatchPanel's column, so its 24 dp spacing separates the header, the score
 * row and each section. Every section after the score row is drawn only when the provider gave
 * data for it.
 */
@Composable
private fun MatchBody(m: SportMatch) {
    // En-tête : compétition, lieu et état (heure, minute de jeu ou « Terminé »).
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(m.leagueName, style = pm(PmText.footnote, FontWeight.SemiBold, Pm.secondary), textAlign = TextAlign.Center)
        // An empty place is skipped so it leaves no blank line under the league name.
        if (m.place.isNotEmpty()) Text(m.place, style = pm(PmText.caption, color = Pm.secondary), textAlign = TextAlign.Center)
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Both team columns have weight 1. They split the width left by the score column equally,
        // which keeps the score centred.
        TeamColumn(m.home, Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A missing score counts as zero once either side has one: home 2 with away null shows
            // "2 – 0". With no score on either side, a single dash shows.
            Text(if (m.home.score != null || m.away.score != null) "${m.home.score ?: "0"} – ${m.away.score ?: "0"}" else "–",
                style = pm(PmText.largeTitle, FontWeight.Bold))
            // The clock is red while the match is live and grey otherwise.
            Text(m.clock, style = pm(PmText.footnote, FontWeight.SemiBold, if (m.isLive) Color(0xFFFF453A) else Pm.secondary))
        }
        TeamColumn(m.away, Modifier.weight(1f))
    }
    if (m.stats.isNotEmpty()) Section("Statistiques") {
        m.stats.forEach { s ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(Modifier.fillMaxWidth()) {
                    Text(s.home, style = pm(PmText.subheadline, FontWeight.SemiBold))
                    // The label takes the remaining width between the two values and is centred in
                    // it.
                    Text(s.label, Modifier.weight(1f), style = pm(PmText.footnote, color = Pm.secondary), textAlign = TextAlign.Center)
                    Text(s.away, style = pm(PmText.subheadline, FontWeight.SemiBold))
                }
                // The bar shows the home side's share when the provider gives one.
                s.share?.let { share ->
                    Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color.White.copy(0.2f))) {
                        // The share is the filled fraction of the bar, clamped to 0..1 so an
                        // out-of-range value cannot overflow or go negative. For example, 0.62
                        // fills 62 % of the width.
                        Box(Modifier.fillMaxHeight().fillMaxWidth(share.toFloat().coerceIn(0f, 1f)).background(Color.White))
                    }
                }
            }
        }
    }
    if (m.moments.isNotEmpty()) Section("Temps forts") {
        m.moments.forEach { mo ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The fixed 44 dp width keeps the moment texts aligned whatever the clock string's
                // length.
                Text(mo.clock, Modifier.width(44.dp), style = pm(PmText.footnote, FontWeight.SemiBold, Pm.secondary))
                when (mo.kind) {
                    SportMatch.Kind.GOAL -> Lucide("goal", size = 16.dp)
                    // Cards are drawn as small rounded rectangles: yellow here, red on the next
                    // line.
                    SportMatch.Kind.YELLOW -> Box(Modifier.size(10.dp, 14.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFFFFD60A)))
                    SportMatch.Kind.RED -> Box(Modifier.size(10.dp, 14.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFFFF453A)))
                    SportMatch.Kind.SUBSTITUTION -> Lucide("arrow-left-right", size = 16.dp, tint = Pm.secondary)
                    SportMatch.Kind.PERIOD -> Lucide("clock", size = 16.dp, tint = Pm.secondary)
                }
                // Un remplacement : sortant ⇄ entrant.
                val text = if (mo.kind == SportMatch.Kind.SUBSTITUTION && mo.off != null && mo.on != null) "${mo.off} ⇄ ${mo.on}" else mo.text
                Text(text, style = pm(PmText.subheadline), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
    // The line-up section needs starters on at least one side. Substitutes alone do not count, so
    // lists holding only subs show nothing.
    m.lineup?.takeIf { it.home.isNotEmpty() || it.away.isNotEmpty() }?.let { l ->
        Section("Compositions") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The column headings come from the match's team names, not from the line-up.
                Players(m.home.name, l.home, l.homeSubs, Modifier.weight(1f))
                Players(m.away.name, l.away, l.awaySubs, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun TeamColumn(t: SportMatch.Team, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
            // Shows the team logo when there is one, fitted inside the 56 dp box. Otherwise it
            // shows the text from initials(t.name) in the same box.
            if (t.logo != null) AsyncImage(t.logo, t.name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            else Text(initials(t.name), style = pm(PmText.title3, FontWeight.Bold, Pm.secondary))
        }
        Text(t.name, style = pm(PmText.subheadline, FontWeight.SemiBold), textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A titled block whose content is spaced 12 dp apart. It is used for each optional part of the
 * match.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, style = pm(PmText.headline, FontWeight.Bold))
        content()
    }
}

@Composable
private fun Players(team: String, starters: List<SportMatch.Lineup.Player>, subs: List<SportMatch.Lineup.Player>, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(team, style = pm(PmText.footnote, FontWeight.SemiBold, Pm.secondary), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Starters are drawn in white and substitutes in grey. The "Remplaçants" heading is
        // omitted when a side has no substitutes.
        starters.forEach { PlayerLine(it, Color.White) }
        if (subs.isNotEmpty()) {
            Text("Remplaçants", Modifier.padding(top = 6.dp), style = pm(PmText.caption, FontWeight.SemiBold, Pm.secondary))
            subs.forEach { PlayerLine(it, Pm.secondary) }
        }
    }
}

@Composable
private fun PlayerLine(p: SportMatch.Lineup.Player, color: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The shirt number sits in a fixed 22 dp column so the player names line up.
        Text(p.number, Modifier.width(22.dp), style = pm(PmText.footnote, FontWeight.SemiBold, Pm.secondary))
        Text(p.name, style = pm(PmText.footnote, color = color), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

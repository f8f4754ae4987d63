/*
 * Draws one channel column: a clickable card with the channel logo, name and first remaining
 * programme title, then that channel's remaining schedule. As a composable LazyItemScope function
 * of an index, it lets a lazy list call it once per position in items. Programmes come from guide
 * for src and the channel, are laid out, then are filtered against the clock in epoch seconds. The
 * same list feeds both the card subtitle and the schedule. Only column zero attaches the first
 * focus requester.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.ui.Gold
import fr.fenlaria.playmore.ui.LiveButton
import fr.fenlaria.playmore.ui.Lucide
import fr.fenlaria.playmore.ui.clock
import fr.fenlaria.playmore.ui.guide
import fr.fenlaria.playmore.ui.laidOut
import fr.fenlaria.playmore.ui.length
import fr.fenlaria.playmore.ui.pm

// Une colonne : la carte de la chaîne puis ses programmes encore à venir,
// empilés verticalement.
class LiveColumnItem(
    private val items: List<LiveItem>,
    private val src: Source,
    private val width: Dp,
    private val favorites: List<String>,
    private val onToggleFavorite: (LiveItem) -> Unit,
    private val onPlay: (LiveItem) -> Unit,
    private val first: FocusRequester,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val ch = items[i]
        // Keeps programmes whose stop is strictly after now in seconds, so one ending exactly now
        // is dropped; this is recomputed on every recomposition.
        val progs = guide(src, ch).laidOut().filter { (it.stop > System.currentTimeMillis() / 1000) }
        Column(Modifier.width(width)) {
            // Column zero alone gets the focus requester, so initial focus lands on the first
            // channel.
            LiveButton(
                ch,
                favorites,
                onToggleFavorite,
                onPlay,
                if (i == 0) Modifier.focusRequester(first) else Modifier,
                content = {
                    Column(Modifier.padding(20.dp)) {
                        // The logo box is 16:9 of the column width, e.g. 320dp wide gives 180dp
                        // high; the logo is fitted inside 22dp padding.
                        Box(
                            Modifier.fillMaxWidth().height((width * 9f / 16f)).background(Color.White.copy(alpha = 0.05f)),
                            Alignment.Center
                        ) {
                            AsyncImage(
                                ch.logo,
                                ch.name,
                                contentScale = ContentScale.Fit,
                                modifier = Modifier.padding(22.dp).fillMaxSize()
                            )
                        }
                        Spacer(Modifier.height(20.dp))
                        Text(ch.name, style = pm(44f, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Shows the first programme left after filtering; there is no subtitle
                        // when none remain.
                        progs.firstOrNull()?.let { p ->
                            Text(p.title, style = pm(26f, color = Color.White.copy(alpha = 0.6f)), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            )
            Spacer(Modifier.height(16.dp))
            if (progs.isEmpty()) Text("Pas de programme", style = pm(24f, color = Color.White.copy(alpha = 0.3f)), modifier = Modifier.padding(top = 8.dp))
            // Read again after filtering, so it can be slightly later than the clock the filter
            // used.
            val now = System.currentTimeMillis() / 1000
            progs.forEach { p ->
                val cur = p.start <= now
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (cur) Lucide("radio", size = 13.dp, tint = Gold)
                        Text(p.start.clock() + " · " + length(p.start, p.stop), style = pm(24f, if (cur) FontWeight.SemiBold else FontWeight.Normal, if (cur) Gold else Color.White.copy(alpha = 0.6f)))
                    }
                    Text(p.title, style = pm(28f, if (cur) FontWeight.Medium else FontWeight.Normal), maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // A 1dp divider follows every programme, including the last.
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.08f)))
            }
        }
    }
}

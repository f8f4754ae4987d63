/*
 * Renders one live channel as a fixed-width tappable card: a rounded 16:9 tile holding the channel
 * logo, with the cleaned channel name under it. The class is built once with the whole channel
 * list and a play callback. It is then invoked once per lazy-list index, so the caller's item
 * count must not exceed channels.size. A tap anywhere on the card, whether on the tile or the
 * label, passes that channel to onPlay.
 */
package fr.fenlaria.playmore.ui.pad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Titles
import fr.fenlaria.playmore.ui.Artwork
import fr.fenlaria.playmore.ui.M
import fr.fenlaria.playmore.ui.Pm
import fr.fenlaria.playmore.ui.PmText
import fr.fenlaria.playmore.ui.pm
import fr.fenlaria.playmore.ui.pressable

/** One tappable channel card (lazy item). */
internal class PadChannelItem(
    private val channels: List<LiveItem>,
    private val onPlay: (LiveItem) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Indexes straight into channels, so any index outside 0 until channels.size throws.
        val item = channels[i]
        // pressable sits on the outer column, so the whole card is the tap target, and the lambda
        // captures the item read for this index.
        Column(
            Modifier
                .width(M.channel)
                .pressable { onPlay(item) },
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The tile's height follows from the card width: a 160dp card would give a 90dp-tall
            // tile. Clipping comes before background so the fill stays inside the rounded corners.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(M.corner))
                    .background(Pm.card),
                contentAlignment = Alignment.TopStart,
            ) {
                // Each side is inset by 16% of the card width. A 160dp card gets 25.6dp of padding
                // per side, leaving about 108.8dp for the logo.
                Artwork(
                    item.logo,
                    Titles.clean(item.name),
                    Modifier.fillMaxSize().padding(M.channel * 0.16f),
                    fit = true,
                )
            }
            // The label is held to one line so cards keep the same height whatever the channel
            // name's length.
            Text(
                Titles.clean(item.name),
                maxLines = 1,
                style = pm(PmText.footnote, FontWeight.SemiBold),
            )
        }
    }
}

/*
 * Draws one grid-layout channel tile as a Compose function of the selection flag. TilePicture
 * gets the flag, a 12 dp shape value and a 4:3 size. Its content emits three boxes in order: a
 * faintly white-tinted logo layer, a black-to-transparent strip across the top, and the padded
 * channel badge.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Programme
import fr.fenlaria.playmore.core.Titles
import fr.fenlaria.playmore.ui.Artwork
import fr.fenlaria.playmore.ui.nowOn
import fr.fenlaria.playmore.ui.progress

// Channel tile of the grid layout: logo on a tinted background, a top gradient and the channel badge.
class LiveGridTile(
    private val width: Dp,
    private val item: LiveItem,
    private val programmes: List<Programme>,
) : @Composable (Boolean) -> Unit {
    @Composable
    override fun invoke(selected: Boolean) {
        // Height is three quarters of width, so a 200 dp width gives a 200 x 150 dp tile.
        TilePicture(
            selected = selected,
            shape = 12.dp,
            modifier = Modifier.size(width, width * 3f / 4f),
        ) {
            Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.08f))) {
                // The logo is inset by 50 dp on every side, so on a 200 x 150 dp tile it has 100 x
                // 50 dp. The title passed along is the channel name after Titles.clean.
                Artwork(
                    url = item.logo,
                    title = Titles.clean(item.name),
                    modifier = Modifier.fillMaxSize().padding(50.dp),
                )
            }
            // The strip covers the top 90 dp and fades from half-opaque black to fully
            // transparent.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(90.dp)
                    .background(
                        Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.5f), Color.Transparent)),
                    ),
            )
            Box(Modifier.padding(10.dp)) {
                // If nowOn finds no programme in the list, the badge gets null instead of a
                // progress value. Otherwise it gets progress of that programme, with 66 dp as the
                // third argument.
                ChannelBadge(item, nowOn(programmes)?.let { progress(it) }, 66.dp)
            }
        }
    }
}

/*
 * Draws a media item's best available image full-size, enlarged, faded, blurred and slightly
 * oversaturated as a backdrop; null media draws nothing. Cached details are checked before the
 * item's own images.
 */
package fr.fenlaria.playmore.ui.pad

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.SeriesItem
import fr.fenlaria.playmore.ui.Artwork
import fr.fenlaria.playmore.ui.DetailsCache

// Blurred, enlarged backdrop drawn behind the hero content.
internal val PadHero: @Composable (Media?) -> Unit = { media ->
    if (media != null) {
        val details = DetailsCache.cached(media)
        // Fallback order: cached backdrop, then a series item's own backdrop, then cached poster,
        // then the item's poster.
        val backdrop = details?.backdrop
            ?: (media as? SeriesItem)?.backdrop ?: details?.poster ?: media.poster
        Artwork(
            backdrop, media.title,
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Enlarges the image by 40% on each axis and draws it at 60% opacity.
                    scaleX = 1.4f; scaleY = 1.4f; alpha = 0.6f
                }
                .blur(90.dp),
            showPlaceholder = false,
            colorFilter = ColorFilter.colorMatrix(
                ColorMatrix().apply { setToSaturation(1.2f) }
            ),
        )
    }
}

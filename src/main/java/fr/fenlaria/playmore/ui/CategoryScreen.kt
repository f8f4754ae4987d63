/*
 * Shows a full-screen grid of poster tiles for one catalog category, or for the recent items of a
 * kind when the route has no category id. The grid is drawn first and the gradient bar with the
 * back button and title after it, so the bar sits on top while posters scroll beneath. Tapping a
 * tile passes its media to onOpen.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.Titles

@Composable
fun CategoryScreen(
    catalog: Catalog,
    route: Route.Category,
    onBack: () -> Unit,
    onOpen: (Media) -> Unit,
) {
    // Only the fallback title depends on the kind.
    val isMovie = route.kind == Kind.MOVIE
    // The fallback applies both when the id is null and when the catalog has no category for it,
    // so an unknown id still gets the kind's default title.
    val title = route.id?.let { catalog.category(it)?.name }?.let { Titles.category(it, true) }
        ?: if (isMovie) "Nouveautés" else "Nouvelles séries"
    // A category lookup passes Int.MAX_VALUE where the recent list passes 300.
    val items = route.id?.let { catalog.inCategory(it, Int.MAX_VALUE) } ?: catalog.recent(route.kind, 300)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The top padding is the inset plus 64dp, which clears the 60dp bar drawn over the grid.
        LazyVerticalGrid(
            columns = if (M.compact) GridCells.Fixed(3) else GridCells.Adaptive(M.poster),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = M.gutter, end = M.gutter, top = topInset() + 64.dp,
                // Leaves room for the tab bar at the bottom
                bottom = 20.dp + tabBarSpace + 20.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(M.spacing),
            verticalArrangement = Arrangement.spacedBy(if (M.compact) 16.dp else 36.dp),
        ) {
            // Keys must be unique within the list, since Compose lazy grids throw on duplicate
            // keys.
            items(items.size, key = { items[it].key }) { i ->
                val media = items[i]
                // Tiles take the cell width and a 2:3 height; for example, a 100dp cell gives a
                // 150dp tile.
                val tile = Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(M.corner))
                Artwork(media.poster, media.title, tile.pressable { onOpen(media) })
            }
        }
        // Fading top bar behind the back button and the title
        Box(
            Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Black,
                        0.7f to Color.Black.copy(alpha = 0.85f),
                        1f to Color.Transparent,
                    )
                )
                .padding(top = topInset()).height(60.dp),
        ) {
            BackCircle(onBack, Modifier.align(Alignment.CenterStart).padding(start = 16.dp))
            // The 76dp side padding keeps the centred title clear of the back button, and long
            // titles end in an ellipsis on one line.
            Text(title, style = pm(PmText.headline + 1, FontWeight.SemiBold), maxLines = 1, softWrap = false,
                overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 76.dp))
        }
    }
}

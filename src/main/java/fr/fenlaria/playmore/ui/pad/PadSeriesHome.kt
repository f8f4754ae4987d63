/*
 * Mirrors the movie home for series: the catalog, the source and the model's my-list, recents and
 * storage go to HomeScreen with Kind.SERIES fixed, and every callback is passed through unchanged.
 */
package fr.fenlaria.playmore.ui.pad

import androidx.compose.runtime.Composable

import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.PlayRequest
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.ui.AppModel
import fr.fenlaria.playmore.ui.HomeScreen

/**
 * Pad · Series Home — the shared [HomeScreen] for series.
 * See [PadMovieHome].
 */
internal class PadSeriesHome(
    private val catalog: Catalog,
    private val source: Source,
    private val model: AppModel,
    private val open: (Media) -> Unit,
    private val play: (PlayRequest) -> Unit,
    private val category: (Kind, String?) -> Unit,
) {

    @Composable
    operator fun invoke() {
        // Wrapping category with Kind.SERIES means every chosen category id (or null) arrives
        // tagged as series. The positional arguments must stay in HomeScreen's parameter order.
        HomeScreen(
            catalog, Kind.SERIES, source, model.myList, model.recents, model.storage,
            open, { c -> category(Kind.SERIES, c) }, play, model::toggleMyList,
        )
    }
}

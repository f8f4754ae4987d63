/*
 * Shows the movie home by passing the catalog, the source and the model's my-list, recents and
 * storage to HomeScreen, with the kind fixed to MOVIE.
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
 * Pad · Movie Home — the shared [HomeScreen] for movies.
 */
internal class PadMovieHome(
    private val catalog: Catalog,
    private val source: Source,
    private val model: AppModel,
    private val open: (Media) -> Unit,
    private val play: (PlayRequest) -> Unit,
    private val category: (Kind, String?) -> Unit,
) {

    @Composable
    operator fun invoke() {
        // The category lambda binds Kind.MOVIE, so HomeScreen only reports the category id (null for the whole kind).
        // My-list toggles go straight to the model.
        HomeScreen(
            catalog, Kind.MOVIE, source, model.myList, model.recents, model.storage,
            open, { c -> category(Kind.MOVIE, c) }, play, model::toggleMyList,
        )
    }
}

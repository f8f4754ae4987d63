/*
 * Renders the continue-watching shelf as wide cards that show a backdrop, poster, title and stored
 * progress. Selecting a card opens the media, and removing a card clears every recent entry of the
 * same title.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.SeriesItem
import fr.fenlaria.playmore.core.Storage
import fr.fenlaria.playmore.core.Versions
import fr.fenlaria.playmore.ui.DetailsCache

internal class TvHomeContinueItem(
    private val continuing: List<Media>,
    private val storage: Storage,
    private val actions: TvActions,
    private val recents: List<String>,
    private val catalog: Catalog
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TvShelf(title = "Continuer à regarder") {
            // Prefixing the media key with c keeps each card's item key stable when the list
            // reorders. The banner prefers a cached details backdrop, falls back to a series
            // backdrop, and is otherwise null.
            items(continuing, key = { "c${it.key}" }) { resume ->
                val banner = DetailsCache.cached(resume)?.backdrop
                    ?: (resume as? SeriesItem)?.backdrop
                // The progress value comes from Storage, looked up by the media key.
                val progress = storage.fraction(resume.key)
                // Match by normalized identity (Versions.key) rather than id, so
                // every recent entry of the same title counts as removed.
                TvWideCard(banner = banner, image = resume.poster,
                    title = resume.title, progress = progress, scale = 0.8f,
                    onRemove = {
                        val key = Versions.key(resume.title, resume.kind)
                        actions.removeRecents(recents.filter {
                            // Each recent id is looked up in the catalog and compared by the
                            // title-and-kind key. An id the catalog cannot find gives null in that
                            // comparison.
                            catalog.find(it)?.let { media -> Versions.key(media.title, media.kind) } == key
                        })
                    }) { actions.open(resume) }
            }
        }
    }
}

/*
 * Fills PersonData for one person. The bio request starts in parallel, the filmography is filtered
 * to titles present in catalog, and then the bio is awaited.
 */
package fr.fenlaria.playmore.ui

import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Metadata
import fr.fenlaria.playmore.core.available
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Fiche : bio et filmographie chargées en parallèle, filmographie filtrée sur le catalogue. */
internal suspend fun CoroutineScope.loadPerson(
    name: String,
    data: PersonData,
    catalog: Catalog,
) {
    // Started before the filmography call so both run at once; await rethrows any failure of the
    // bio request.
    val bio = async { Metadata.bio(name) }
    data.found = catalog.available(Metadata.filmography(name))
    data.bio = bio.await()
}

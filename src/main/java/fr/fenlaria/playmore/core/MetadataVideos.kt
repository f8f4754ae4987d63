/*
 * Builds a title's video list: the given trailers first, labelled by position, then at most one
 * found extra per query type, skipping ids already present.
 */
package fr.fenlaria.playmore.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.videos(
    trailers: List<String>,
    title: String,
    year: String?,
    kind: Kind,
): List<DetailVideo> {
    // Index 0 gets the plain label and later ones are numbered from two, so the second trailer
    // becomes "Bande-annonce 2".
    val result = trailers.mapIndexed { i, id ->
        DetailVideo(id, if (i == 0) "Bande-annonce" else "Bande-annonce ${i + 1}")
    }.toMutableList()

    val queries = listOf(
        "teaser" to "Teaser",
        "bande-annonce" to "Bande-annonce",
        "behind the scenes" to "Coulisses",
        "featurette" to "Featurette",
        "making of" to "Making of",
    )

    // Look up every extra video type in parallel; results keep the order of the queries.
    val extra = queries
        .map { (q, label) ->
            async { findVideo(title, q, year, kind)?.let { DetailVideo(it, label) } }
        }
        .awaitAll()
        .filterNotNull()

    for (v in extra) {
        // Deduplicates by id, so a search hit that repeats a trailer or an earlier extra is
        // dropped and the first entry wins.
        if (result.none { it.id == v.id }) result.add(v)
    }

    return result
}

/** The id of one video of the [query] type for the title, from the app's trailer service. */
suspend fun findVideo(title: String, query: String, year: String?, kind: Kind): String? =
    Metadata.officialTrailer(title, year, kind, query)

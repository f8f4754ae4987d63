/*
 * Session cache of media details keyed by media key, held in a Compose state map so readers
 * recompose when an entry lands. get returns a hit directly, otherwise loads under a three-permit
 * semaphore, applies any Metadata rating, then stores the result.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.mutableStateMapOf
import fr.fenlaria.playmore.core.Details
import fr.fenlaria.playmore.core.Loader
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.Metadata
import fr.fenlaria.playmore.core.Source
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Cache de session des fiches détaillées, indexé par la clé du média.
object DetailsCache {
    private val map = mutableStateMapOf<String, Details>()
    private val asked = HashSet<String>()
    private val gate = Semaphore(3) // limite la concurrence des chargements de fiches

    fun cached(m: Media): Details? = map[m.key]

    // Suspend jusqu’à la fiche (charge à la demande si absente)
    suspend fun get(src: Source, m: Media): Details? {
        map[m.key]?.let { return it }
        // A thrown load yields null and nothing is stored, so a later get retries.
        val d = gate.withPermit { runCatching { Loader.details(src, m) }.getOrNull() } ?: return null
        val rated = Metadata.info(m.title, m.year, m.kind).rating?.let { d.copy(rating = it) } ?: d
        map[m.key] = rated
        return rated
    }

    // Charge une seule fois par titre (sans dupliquer)
    suspend fun prefetch(src: Source, m: Media) {
        // Keys stay marked even after a failed load, so prefetch never asks for them again.
        if (!asked.add(m.key)) return
        get(src, m)
    }
}

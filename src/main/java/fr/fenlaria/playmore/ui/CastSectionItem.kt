/*
 * Draws one cast card in a lazy list. It reads the name at index, looks up a photo under
 * Metadata.fold(name), and passes the name, the full cast list, that photo and onPerson to
 * CastCard. Before drawing, it records whether scope and index changed, so the composer can skip
 * the card when neither did.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import fr.fenlaria.playmore.core.Metadata

/**
 * Une carte de la distribution : le nom, et la photo tirée de la map
 * `photos` sous le nom replié.
 */
class CastSectionItem(
    private val items: List<*>,
    private val cast: List<*>,
    private val photos: Map<String, String>,
    private val onPerson: Function2<*, *, *>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(
        composer,
        "C188@8866L26:LazyDsl.kt#428nma"
        )
        // Scope and index are compared only when the caller's flags leave their state unknown.
        if ((dirty and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((dirty and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
            -1091073711,
            dirty,
            -1,
            "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)",
            )
        }
        // Every element of items must be a String; any other element throws a ClassCastException
        // here.
        val name = this.items[index] as String
        composer.startReplaceGroup(134053981)
        // A name with no entry in photos gives null, and CastCard receives that null as it is.
        CastCard(
                name,
                this.cast,
                this.photos[Metadata.fold(name)],
                this.onPerson,
                composer,
                0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

/*
 * Keeps one shared map of product-tour element bounds, keyed by id.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

/**
 * Registre des rects des éléments du guide produit, indexés par id (état Compose).
 */
object TourFrames {
    /**
     * The map is backed by snapshot state, so composables that read an entry recompose when its
     * Rect changes.
     */
    val frames: SnapshotStateMap<String, Rect> = mutableStateMapOf()
}

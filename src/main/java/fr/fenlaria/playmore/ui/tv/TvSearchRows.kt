/*
 * Wraps the thirteen values a TV page needs into one function object. When it is given a
 * LazyListScope, it passes all of them, plus that scope, to tvSearchContent, so the whole page
 * content can travel as a single (LazyListScope) -> Unit.
 */
package fr.fenlaria.playmore.ui.tv

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.MovieItem
import fr.fenlaria.playmore.core.SeriesItem

class TvSearchRows(val movies: List<MovieItem>, val series: List<SeriesItem>, val channels: List<LiveItem>, val items: List<Media>, val query: MutableState<String>, val firstFocus: FocusRequester, val fieldFocused: MutableState<Boolean>, val recents: MutableState<List<String>>, val preferences: SharedPreferences, val onOpen: (Media) -> Unit, val debounced: MutableState<String>, val extras: List<Media>, val onPlay: (LiveItem) -> Unit) : (LazyListScope) -> Unit {
  override fun invoke(scope: LazyListScope) {
    // The argument order must match tvSearchContent's parameter list, with the receiving scope
    // passed last.
    return tvSearchContent(movies, series, channels, items, query, firstFocus, fieldFocused, recents, preferences, onOpen, debounced, extras, onPlay, scope)
  }
}

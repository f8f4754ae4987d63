/*
 * Mirrors TV focus into the menu-open flag and shows the player chrome whenever focus is gained.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import fr.fenlaria.playmore.ui.tv.TvFocus

// Reporte le focus dans l’état du menu et fait apparaître la barre quand le focus est pris.
@Composable
internal fun playerScreenFocusEffect(
    focus: TvFocus,
    menuOpen: MutableState<Boolean>,
    chrome: MutableState<Boolean>,
    poke: MutableIntState,
) {
    // Reruns only when focus.focused changes; losing focus closes the menu but leaves the chrome
    // as it is.
    LaunchedEffect(focus.focused) {
        menuOpen.value = focus.focused
        if (focus.focused) chrome.showChrome(poke)
    }
}

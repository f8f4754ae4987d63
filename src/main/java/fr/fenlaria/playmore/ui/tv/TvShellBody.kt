/*
 * Renders the TV shell's main area: the route on top of the navigation stack if there is one,
 * otherwise the selected tab, then an overlay hint on top. The caller owns the stack and the tab
 * state. This code pushes Person routes, pops the top route on "Retour", and changes the tab from
 * the hint. The scroll offset reported by the movie and series homes drives the root hint's fade
 * and lift, while the menu flag hides either overlay.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.ui.AppModel
import fr.fenlaria.playmore.ui.PremiumGate
import fr.fenlaria.playmore.ui.Route
import fr.fenlaria.playmore.ui.liveKey

@Composable
internal fun TvShellBody(
    stack: SnapshotStateList<Route>,
    src: Source,
    catalog: Catalog,
    model: AppModel,
    act: TvActions,
    playLive: (LiveItem) -> Unit,
    hintFocus: FocusRequester,
    homeTab: TvTab,
    tabState: MutableState<TvTab>,
    scrolled: MutableIntState,
    menuState: MutableState<Boolean>,
) {
    // Contenu principal, selon l'empilement (modales) au-dessus de l'onglet.
    when (val r = stack.lastOrNull()) {
        is Route.Detail -> key(r.media.key, stack.size) {
            // Keying on stack size as well as the route gives each stack level its own state, so
            // the same media opened at depth 1 and again at depth 3 does not share remembered
            // state.
            val m = r.media
            // Choosing a person pushes a Person route on top, which this when then shows in place
            // of the detail.
            TvDetail(
                src, m, catalog, model.storage,
                inList = model.myList.contains(m.key),
                onToggleList = { model.toggleMyList(m.key) },
                onPlay = act.play,
                onOpen = act.open,
                onPerson = { name, photo -> stack.add(Route.Person(name, photo)) },
            )
        }

        is Route.Category -> key(r, stack.size) { TvCategory(catalog, r, act.open) }
        is Route.Person -> key(r, stack.size) {
            TvPerson(r.name, r.photo, catalog, act.open)
        }

        // An empty stack falls through to the tab chosen in tabState.
        null -> when (tabState.value) {
            // Movies and series run the same TvHome behind the premium gate. The distinct keys
            // keep each home's remembered state apart, and both homes report their scroll offset
            // into scrolled.
            TvTab.MOVIES -> key("movies") {
                PremiumGate(model) {
                    TvHome(
                        catalog,
                        Kind.MOVIE,
                        src,
                        model.myList,
                        model.recents,
                        model.storage,
                        act,
                        onScrolledOffset = { scrolled.intValue = it })
                }
            }

            TvTab.SERIES -> key("series") {
                PremiumGate(model) {
                    TvHome(
                        catalog,
                        Kind.SERIES,
                        src,
                        model.myList,
                        model.recents,
                        model.storage,
                        act,
                        onScrolledOffset = { scrolled.intValue = it })
                }
            }

            // Live items are stored in my list under liveKey(item), not under a media key.
            TvTab.LIVE -> TvLive(
                catalog, src, model.myList, { item -> model.toggleMyList(liveKey(item)) }, playLive
            )

            TvTab.SEARCH -> TvSearch(catalog, act.open, playLive)
            TvTab.MY_LIST -> TvMyList(catalog, model.myList, act.open, playLive)
            TvTab.SETTINGS -> TvSettings(model, src, catalog)
        }
    }

    // Racine = indice du menu (fondu sous le menu). Détail = bordure + "Retour".
    if (stack.isEmpty()) {
        // Le titre s'efface à mesure que le contenu défile (scrollAlpha) et remonte avec lui.
        val scrollAlpha = (1f - scrolled.intValue / 90f).coerceIn(0f, 1f)
        // scrollAlpha is 1 at offset 0, 0.5 at 45 and 0 from 90 up. The hint also rises with the
        // content, capped at 300 px, so an offset of 500 lifts it by 300. Only this root hint
        // takes hintFocus.
        MenuHint(
            text = tabState.value.title,
            modifier = Modifier
                .graphicsLayer {
                    // An open menu hides the hint entirely, whatever the scroll.
                    alpha = if (menuState.value) 0f else scrollAlpha
                    translationY = -scrolled.intValue.toFloat().coerceAtMost(300f)
                }
                .focusRequester(hintFocus),
            // Hors de l'onglet d'accueil : y revenir ; sinon ouvrir le menu.
            onSelect = {
                if (tabState.value != homeTab) tabState.value = homeTab else openMenu(menuState)
            },
        )
    } else {
        // Bandeau supérieur : dégradé du noir vers le transparent, masqué quand le menu est ouvert.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(170.dp)
                .graphicsLayer { alpha = if (menuState.value) 0f else 1f }
                .background(
                    Brush.verticalGradient(
                        0f to Color.Black,
                        0.5f to Color.Black.copy(alpha = 0.92f),
                        1f to Color.Transparent,
                    )
                ),
        )
        // Only reached with a non-empty stack, so removing lastIndex always pops the top route and
        // never runs on an empty list. This hint has no focus requester.
        MenuHint(
            text = "Retour",
            modifier = Modifier.graphicsLayer { alpha = if (menuState.value) 0f else 1f },
            onSelect = { stack.removeAt(stack.lastIndex) },
        )
    }
}

/*
 * Builds the TV home screen: full-screen content with a side menu that slides over it, and
 * full-screen takeovers for multiview, the player and the Premium offer. The shell's remembered
 * state is the tab, a stack of Route entries, the menu flag and the scroll offset. TvActions and
 * playLive change that state or set model.playing, and on the next recomposition the player
 * replaces the whole shell.
 * The canFocus flags and LocalTvFocusable make content and menu take focus by turns. Effects keyed
 * on menuOpen move focus between them after short delays, and Back unwinds menu, stack and tab in
 * a fixed order.
 */
package fr.fenlaria.playmore.ui.tv

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.PlayRequest
import fr.fenlaria.playmore.core.Titles
import fr.fenlaria.playmore.ui.AppModel
import fr.fenlaria.playmore.ui.Lucide
import fr.fenlaria.playmore.ui.MultiviewScreen
import fr.fenlaria.playmore.ui.Page
import fr.fenlaria.playmore.ui.PlayerScreen
import fr.fenlaria.playmore.ui.PlaymoreLogotype
import fr.fenlaria.playmore.ui.Route
import fr.fenlaria.playmore.ui.TutorialTour
import fr.fenlaria.playmore.ui.hue
import fr.fenlaria.playmore.ui.pm
import kotlinx.coroutines.delay

/**
 * Shell TV : contenu plein écran et menu latéral qui se déplie par-dessus.
 * Par défaut, le menu est fermé et le focus est sur le contenu ; une flèche gauche à la
 * racine du contenu ouvre le menu et place le focus sur l'onglet sélectionné. Choisir un
 * onglet ferme le menu. Back : ferme le menu, puis remonte la pile de détail, puis revient
 * à l'onglet d'accueil, puis ouvre le menu.
 */
/** Premium with movies gives MOVIES, premium with series only gives SERIES, anything else LIVE. */
private fun homeTab(model: AppModel, catalog: Catalog): TvTab = when {
    model.premiumActive && catalog.hasMovies -> TvTab.MOVIES
    model.premiumActive && catalog.hasSeries -> TvTab.SERIES
    else -> TvTab.LIVE
}

@Composable
fun TvShell(model: AppModel, catalog: Catalog) {
    // Par défaut on affiche sur premium le contenu média, sinon le live TV
    val tabState = remember {
        // Picked once, because remember has no key: premium with movies gives MOVIES, premium with
        // series only gives SERIES, and anything else gives LIVE. A later change to premium status
        // does not move the tab.
        mutableStateOf(homeTab(model, catalog))
    }
    var tab by tabState
    // Pile de détail/catégorie au-dessus de l'accueil à onglets : on la remonte avant de changer d'onglet.
    val stack = remember { mutableStateListOf<Route>() }
    // This one flag drives the slide animation, the focus eligibility of both layers, the focus
    // effect below and the Back order.
    val menuState = remember { mutableStateOf(false) }
    var menuOpen by menuState

    // Défilement du contenu, remis à zéro à chaque changement d'onglet.
    val scrolledState = remember { mutableIntStateOf(0) }
    var scrolled by scrolledState

    // The shell asserts a source is present, so composing it while model.source is null throws.
    val source = model.source!!
    val focusManager = LocalFocusManager.current
    // contentFocus and menuFocus are requested by the menu effect below. requester is only handed
    // down to TvShellBody, where the root menu hint takes it.
    val contentFocus = remember { FocusRequester() } // cible du focus contenu
    val requester = remember { FocusRequester() }
    val menuFocus = remember { FocusRequester() }   // cible du focus menu (onglet courant)
    // Actions de navigation, recréées quand la source change.
    val actions = remember(source) {
        TvActions(
            open = { m ->
                // Le direct s'ouvre toujours ; le VOD seulement si model.requireVod() l'autorise.
                if (m.kind == Kind.LIVE || model.requireVod()) stack.add(Route.Detail(m))
            },
            category = { k, item -> stack.add(Route.Category(k, item)) },
            play = { pr ->
                pr.mediaKey?.let(model::touch)
                model.playing = pr
            },
            toggleList = { m -> model.toggleMyList(m) },
            removeRecents = { m -> model.removeRecents(m) },
        )
    }
    // Consumes a one-shot open request. An id the catalog cannot find is dropped silently.
    // Clearing openMedia restarts this effect with a null key, which does nothing.
    LaunchedEffect(model.openMedia) {
        model.openMedia?.let { id -> catalog.find(id)?.let { actions.open(it) }; model.openMedia = null }
    }
    // The media key is "live:" followed by the item id, and the title is cleaned before display.
    // Setting model.playing swaps the shell for the player.
    val playLive: (LiveItem) -> Unit = { item ->
        model.playing = PlayRequest(
            "live:${item.id}",
            item.url,
            Titles.clean(item.name, false),
            live = true,
            channel = item,
        )
    }

    // La visite guidée demande un onglet : on quitte l'éventuel détail ouvert, on ferme le menu
    // et on change d'onglet.
    LaunchedEffect(model.tourTab) {
        // The requested name is compared with lowercased enum names, so "my_list" selects MY_LIST.
        // An unknown name leaves the stack, menu and tab untouched.
        model.tourTab?.let { tourTab ->
            val t = TvTab.entries.find { it.name.lowercase() == tourTab }
            if (t != null) { stack.clear(); menuOpen = false; tab = t }
        }
        // The tour request is kept while the tutorial is open and cleared once it is closed.
        if (!model.tutorialOpen) model.tourTab = null
    }

    // Multiview plein écran : plus de chrome (pas de gouttière ni de menu)
    if (model.multiview.open) { MultiviewScreen(model, catalog); return }

    // Le lecteur s'ouvre par-dessus le shell plein écran
    model.playing?.let { pr ->
        PlayerScreen(
            request = pr, source = source, catalog = catalog, model = model,
            onClose = { model.playing = null },
        )
        // Returning here skips the menu, the Back handler and the content until the player is
        // closed by setting model.playing back to null.
        return
    }

    // Une offre Premium demandée (requireVod, bouton de PremiumGate) ouvre la page Premium des
    // réglages en plein écran, avec son message ; Back la referme.
    model.offer?.let { offer ->
        BackHandler { model.offer = null }
        TvSettings(model, source, catalog, Page.PAYWALL, offer)
        return
    }

    // Onglet d'accueil vers lequel Back revient
    val initialTab = homeTab(model, catalog)

    // Le menu a déjà été ouvert au moins une fois.
    var menuWasOpen by remember { mutableStateOf(false) }
    // Un choix dans le menu a changé de page : le focus n'est pas rendu au contenu.
    var pageChanged by remember { mutableStateOf(false) }

    // Ouverture du menu : focus sur l'onglet sélectionné. Fermeture sans changement de
    // page : focus rendu au contenu.
    LaunchedEffect(menuOpen) {
        // Opening records that the menu has been shown and resets pageChanged. The 60 ms delay
        // leaves time for the menu's canFocus to take the new value before focus is requested on
        // the selected row. runCatching swallows a request on a FocusRequester that is not
        // attached.
        if (menuOpen) {
            menuWasOpen = true; pageChanged = false
            delay(60)
            runCatching { menuFocus.requestFocus() }
        } else if (menuWasOpen && !pageChanged) {
            delay(200)
            runCatching { contentFocus.requestFocus() }
        }
    }

    // Changement d'onglet : le contenu repart en haut.
    LaunchedEffect(tab) { scrolled = 0 }

    // Back : ferme d'abord le menu, puis remonte la pile, puis revient à l'onglet d'accueil, sinon ouvre le menu.
    BackHandler {
        // Example: the menu is closed, the stack holds two routes, the tab is SERIES and the home
        // tab is MOVIES. Back pops twice, then switches to MOVIES, and the next Back opens the
        // menu.
        when {
            menuOpen -> menuOpen = false
            stack.isNotEmpty() -> stack.removeAt(stack.lastIndex)
            tab != initialTab -> tab = initialTab
            else -> menuOpen = true
        }
    }

    // Layers are drawn in order: content, then the dimming scrim, the side menu and the tutorial
    // on top.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Contenu plein écran ; le menu flotte par-dessus.
        Box(Modifier.fillMaxSize().focusRequester(contentFocus).focusGroup()
            // Seulement false : un true rendrait focalisables les listes défilantes du contenu, où la
            // flèche gauche se perdrait au lieu d'ouvrir le menu.
            .focusProperties { if (menuOpen || model.tutorialOpen) canFocus = false }
            .onKeyEvent { e ->
                // Flèche gauche à la racine du contenu : ouvre le menu si le focus ne peut plus aller à gauche
                if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionLeft && stack.isEmpty() && !menuOpen) {
                    // moveFocus returns false when nothing focusable lies to the left, and only
                    // then does the menu open. The key is consumed either way, so no outer handler
                    // also acts on it. This applies only on key down, with an empty stack and a
                    // closed menu.
                    if (!focusManager.moveFocus(FocusDirection.Left)) menuOpen = true
                    true
                } else false
            }) {
            // Content items are told they are not focusable while the menu or the tutorial covers
            // them, matching the canFocus rule above.
            CompositionLocalProvider(LocalTvFocusable provides (!menuOpen && !model.tutorialOpen)) {
                // Élément au sommet de la pile, sinon l'onglet courant avec l'invite d'ouverture du menu.
                // The top route always wins, and tab content comes back only once Back or a menu
                // choice has emptied the stack. The LaunchedEffect keyed on tab resets scrolled to
                // 0, so the root hint shows again in full after every tab change.
                TvShellBody(stack, source, catalog, model, actions, playLive, requester, initialTab,
                    tabState, scrolledState, menuState)
            }
        }

        // Progression du menu replié (0) / déplié (1), ressort doux.
        val shown by animateFloatAsState(
            targetValue = if (menuOpen) 1f else 0f,
            animationSpec = spring(dampingRatio = 0.9f, stiffness = 160f), label = "menu")

        // The scrim darkens in step with the menu, for example to 0.175 alpha at shown = 0.5. It
        // is skipped below 0.001 so a closed menu adds no layer.
        if (shown > 0.001f)
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = shown * 0.35f)))
        // In onTab, pageChanged becomes true when another tab is picked or a detail was open.
        // Picking the current tab from its root therefore sends focus back to the content.
        CompositionLocalProvider(LocalTvFocusable provides menuOpen) {
            SideMenu(tab, profileName(model), model.avatar(model.activeProfileId), menuOpen, menuFocus,
                Modifier.graphicsLayer {
                    // At shown = 0 the panel sits 520 dp to the left, past its 20 dp margin plus
                    // 460 dp width. At 0.5 it is offset 260 dp with a 10 dp blur, and at 1 it is
                    // in place and sharp.
                    translationX = -520.dp.toPx() * (1f - shown)
                    alpha = shown
                }.blur(20.dp * (1f - shown)),   // flou pendant le dépliage, nul une fois déplié
                onClose = TvShellCloseMenu(menuState),
                onTab = { t -> pageChanged = t != tab || stack.isNotEmpty(); stack.clear(); tab = t; menuOpen = false })
        }

        // Tutoriel
        if (model.tutorialOpen) TutorialTour(model, true)
    }
}

/** Ouvre le menu latéral. */
internal fun openMenu(menu: MutableState<Boolean>) { menu.value = true }

/** Referme le menu latéral. */
internal fun closeMenu(menu: MutableState<Boolean>) { menu.value = false }

/**
 * Invite d'ouverture du menu : chevron et libellé, agrandis au focus.
 * Un clic exécute [onSelect].
 */
@Composable
internal fun MenuHint(text: String, modifier: Modifier, onSelect: () -> Unit) {
    // Focus state comes from rememberTvFocus and drives the scale, the circle's opacity and the
    // text colour together.
    val focus = rememberTvFocus()
    val scale by animateFloatAsState(if (focus.focused) 1.06f else 1f, tween(150), label = "hint")

    // The scale pivots on the left edge at mid-height, so the hint grows to the right and stays
    // aligned with the safe margin.
    Row(modifier.padding(start = TvM.safeX + 14.dp, top = 44.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale; transformOrigin = TransformOrigin(0f, 0.5f) }
            .tvClick(focus, onSelect),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(58.dp).clip(CircleShape).background(Color.White.copy(alpha = if (focus.focused) 0.32f else 0.2f)),
            contentAlignment = Alignment.Center) {
            Lucide("chevron-left", size = 30.dp, tint = if (focus.focused) Color.White else Color.White.copy(alpha = 0.75f))
        }
        Text(text, style = pm(32f, FontWeight.SemiBold,
            if (focus.focused) Color.White else Color.White.copy(alpha = 0.75f)))
    }
}

/**
 * Dimensions are written as base values times 1.7, for example 10 × 1.7 = 17 dp of inner padding.
 * A right arrow closes the menu and is consumed, while canFocus keeps the rows out of focus search
 * while the menu is closed.
 */
@Composable
private fun SideMenu(tab: TvTab, name: String, avatar: ByteArray?, open: Boolean,
                     requester: FocusRequester, modifier: Modifier, onClose: () -> Unit, onTab: (TvTab) -> Unit) {
    Column(modifier.padding(start = 20.dp, top = 24.dp, bottom = 24.dp).width(460.dp).fillMaxHeight()
            .clip(RoundedCornerShape(36.dp)).background(Color(0xE0161618))  // 0xE0 = opacité 88%
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(36.dp))
            // Les lignes du menu ne prennent le focus que lorsqu'il est ouvert.
            .focusProperties { canFocus = open }.focusGroup()
            // Droite = revenir au contenu ; consommé
            .onKeyEvent { e -> if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionRight) { onClose(); true } else false }
            .padding((10 * 1.7f).dp),
        verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        PlaymoreLogotype(1.53f, Modifier.padding(start = (18 * 1.7f).dp, top = (22 * 1.7f).dp))
        Row(Modifier.padding(start = (14 * 1.7f).dp, top = (18 * 1.7f).dp, end = (14 * 1.7f).dp, bottom = (14 * 1.7f).dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ProfileBubble(36f * 1.7f, name, avatar)   // avatar + nom du profil dans le menu ouvert
            Text(name, maxLines = 1, style = pm(23f, FontWeight.SemiBold))
        }
        // Only the row for the current tab receives the shared requester, so the opening effect
        // puts focus on the selected tab.
        for (menuTab in listOf(TvTab.MOVIES, TvTab.SERIES, TvTab.LIVE, TvTab.SEARCH)) SideRow(
            menuTab, menuTab == tab, if (menuTab == tab) requester else null) { onTab(menuTab) }
        // Séparateur entre les onglets de contenu et les onglets personnels
        Box(Modifier.padding(vertical = 8.dp).fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.15f)))
        // The personal tabs come after the separator and use the same rule for the focus
        // requester.
        for (menuTab in listOf(TvTab.MY_LIST, TvTab.SETTINGS)) SideRow(
            menuTab, menuTab == tab, if (menuTab == tab) requester else null) { onTab(menuTab) }
    }
}

/**
 * Focus outranks selection for the pill background: 0.30 alpha when focused, 0.12 when only
 * selected, and none otherwise. RoundedCornerShape(50) is a percentage, which gives fully round
 * ends.
 */
@Composable
private fun SideRow(t: TvTab, sel: Boolean, req: FocusRequester?, onClick: () -> Unit) {
    val f = rememberTvFocus()
    val c = if (f.focused || sel) Color.White else Color.White.copy(alpha = 0.7f)
    // Pilule : fond plus marqué au focus, discret pour l'onglet sélectionné.
    Row(Modifier.fillMaxWidth().height(68.dp).then(if (req != null) Modifier.focusRequester(req) else Modifier)
            .clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = if (f.focused) 0.30f else if (sel) 0.12f else 0f))
            .tvClick(f, onClick).padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 37 dp icon slot keeps every label starting at the same x whatever the glyph
        // width.
        Box(Modifier.width(37.dp), contentAlignment = Alignment.Center) { Lucide(t.icon, size = 25.dp, tint = c) }
        Text(t.menu, style = pm(23f, FontWeight.SemiBold, c))
    }
}

/**
 * Avatar de profil : image décodée depuis les octets,
 * sinon cercle coloré d'après le nom avec l'initiale.
 */
@Composable
fun ProfileBubble(size: Float, name: String, avatar: ByteArray? = null) {
    // Decoding is cached per byte array. A null array, data that decodeByteArray cannot read (null
    // result) or a thrown error all leave bmp null and fall back to the coloured circle.
    val bmp = remember(avatar) { avatar?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }.getOrNull() } }
    if (bmp != null) Image(bmp, null, Modifier.size(size.dp).clip(CircleShape), contentScale = ContentScale.Crop)
    else Box(Modifier.size(size.dp).clip(CircleShape).background(Color.hsv(hue(name) * 360f, 0.45f, 0.42f)), contentAlignment = Alignment.Center) {
        // The initial's text size is 45% of the bubble size, for example 27.5 for a 61.2 bubble.
        Text(name.take(1).uppercase(), style = pm(size * 0.45f, FontWeight.Bold))
    }
}

/** Nom du profil actif à l'écran, fourni par le modèle. */
private fun profileName(model: AppModel): String = model.displayName()

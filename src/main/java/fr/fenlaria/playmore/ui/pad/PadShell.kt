/*
 * Builds the tablet shell, shown when the smallest width is 600 dp or more. Like MainShell it keeps
 * the current tab, a stack of pushed routes and the settings sheet, and reacts to the requests the
 * AppModel exposes (openMedia, tourTab, tutorialOpen, offer, playing); multiview and the player take
 * over the whole shell. The top bar holds the menu button and logo, the tabs and the profile, and
 * darkens as the screen below publishes its scroll through LocalTopScroll. The side menu, behind
 * its scrim, lists every tab with Ma liste, the downloads and the settings.
 */
package fr.fenlaria.playmore.ui.pad

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.PlayRequest
import fr.fenlaria.playmore.core.Titles
import fr.fenlaria.playmore.ui.AppModel
import fr.fenlaria.playmore.ui.CategoryScreen
import fr.fenlaria.playmore.ui.DetailScreen
import fr.fenlaria.playmore.ui.LiveScreen
import fr.fenlaria.playmore.ui.Lucide
import fr.fenlaria.playmore.ui.M
import fr.fenlaria.playmore.ui.MultiviewScreen
import fr.fenlaria.playmore.ui.Page
import fr.fenlaria.playmore.ui.PersonScreen
import fr.fenlaria.playmore.ui.PlayerScreen
import fr.fenlaria.playmore.ui.PlaymoreLogotype
import fr.fenlaria.playmore.ui.PmText
import fr.fenlaria.playmore.ui.PosterShelf
import fr.fenlaria.playmore.ui.PremiumGate
import fr.fenlaria.playmore.ui.Route
import fr.fenlaria.playmore.ui.SearchScreen
import fr.fenlaria.playmore.ui.SettingsSheet
import fr.fenlaria.playmore.ui.Shelf
import fr.fenlaria.playmore.ui.TutorialTour
import fr.fenlaria.playmore.ui.liveKey
import fr.fenlaria.playmore.ui.pm
import fr.fenlaria.playmore.ui.pressable
import fr.fenlaria.playmore.ui.tourTarget
import fr.fenlaria.playmore.ui.tv.ProfileBubble

/**
 * Space the pad leaves under scrolling content: no tab bar at the bottom, only the navigation bar,
 * whose gradient PlaymoreAppContent draws 40 dp taller.
 */
val padBarSpace: Dp
    @Composable get() = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

// Height of the top bar's row, under the status bar.
private val PadBarHeight = 64.dp

/** Shell tablette : barre du haut à onglets, menu latéral, et les mêmes pages que MainShell. */
@Composable
fun PadShell(model: AppModel, catalog: Catalog) {
    // Premium with films opens on Films, Premium with series on Séries, anything else on the live
    // tab; picked once, like MainShell.
    var tab by remember {
        mutableStateOf(
            when {
                model.premiumActive && catalog.hasMovies -> PadTab.MOVIES
                model.premiumActive && catalog.hasSeries -> PadTab.SERIES
                else -> PadTab.LIVE
            }
        )
    }
    // The tab's screen at the bottom, pushed page(s) on top.
    val stack = remember { mutableStateListOf<Route>() }
    // Shared with PadShellScrim, which closes the menu.
    val menu = remember { mutableStateOf(false) }
    // The settings sheet's opening page, or null while it is closed.
    var settings by remember { mutableStateOf<Page?>(null) }
    // Published by HomeScreen and PersonScreen, read by the top bar.
    val topScroll = remember { TopBarScroll() }

    val src = model.source!!
    // Live media always open their detail page; films and series only when requireVod allows.
    val open: (Media) -> Unit = { if (it.kind == Kind.LIVE || model.requireVod()) stack.add(Route.Detail(it)) }
    // A category (or, with a null id, the kind's new titles) opens its own screen on the stack.
    val category: (Kind, String?) -> Unit = { k, id -> stack.add(Route.Category(k, id)) }
    // The media key is recorded through touch, then the player takes over.
    val play: (PlayRequest) -> Unit = { r -> r.mediaKey?.let(model::touch); model.playing = r }
    val playLive: (LiveItem) -> Unit = {
        model.playing = PlayRequest(
            key = "live:${it.id}",
            url = it.url,
            title = Titles.clean(it.name, false),
            live = true,
            channel = it,
        )
    }
    // Choosing a tab, even the current one, closes the menu and returns to that tab's root.
    val select: (PadTab) -> Unit = { stack.clear(); menu.value = false; tab = it }
    val back: () -> Unit = { stack.removeAt(stack.lastIndex) }

    // Open the media the model was asked to show, then clear the request.
    LaunchedEffect(model.openMedia) {
        val id = model.openMedia
        if (id != null) {
            catalog.find(id)?.let(open)
            model.openMedia = null
        }
    }
    // The tutorial closes the settings and the menu.
    LaunchedEffect(model.tutorialOpen) {
        if (model.tutorialOpen) { settings = null; menu.value = false }
    }
    // The tour names a tab ("movies", "live"…): switch to it with the stack and settings closed.
    LaunchedEffect(model.tourTab) {
        val named = model.tourTab
        if (named != null) {
            PadTab.entries.firstOrNull { it.name.lowercase() == named }?.let { settings = null; select(it) }
        }
        if (!model.tutorialOpen) model.tourTab = null
    }
    // A new page starts with a clear bar; screens that publish no scroll leave it so.
    LaunchedEffect(tab, stack.size) { topScroll.offset = 0f }

    // Multiview and the player each replace the whole shell.
    if (model.multiview.open) {
        MultiviewScreen(model, catalog)
        return
    }
    model.playing?.let { request ->
        PlayerScreen(
            request = request,
            source = src,
            catalog = catalog,
            model = model,
            onClose = { model.playing = null }
        )
        return
    }

    // Back closes the menu first, then pops the top route.
    BackHandler(enabled = menu.value || stack.isNotEmpty()) {
        if (menu.value) menu.value = false else back()
    }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        CompositionLocalProvider(LocalTopScroll provides topScroll) {
            when (val top = stack.lastOrNull()) {
                is Route.Detail -> key(top.media.key, stack.size) {
                    val media = top.media
                    DetailScreen(
                        source = src,
                        media = media,
                        catalog = catalog,
                        storage = model.storage,
                        isSaved = model.myList.contains(media.key),
                        onToggleList = { model.toggleMyList(media.key) },
                        onBack = back,
                        play = play,
                        open = open,
                        openCategory = { category(media.kind, it) },
                        openPerson = { n, photo -> stack.add(Route.Person(n, photo)) }
                    )
                }
                is Route.Category -> key(top, stack.size) {
                    CategoryScreen(catalog = catalog, route = top, onBack = back, onOpen = open)
                }
                is Route.Person -> key(top, stack.size) {
                    PersonScreen(name = top.name, photo = top.photo, catalog = catalog, onBack = back, onOpen = open)
                }
                // With nothing pushed, the selected tab decides the screen. The home screens run
                // under the bar (the hero leaves room for it); the others start below it.
                null -> when (tab) {
                    PadTab.MOVIES -> PremiumGate(model) { PadMovieHome(catalog, src, model, open, play, category)() }
                    PadTab.SERIES -> PremiumGate(model) { PadSeriesHome(catalog, src, model, open, play, category)() }
                    PadTab.LIVE -> Box(Modifier.padding(top = PadBarHeight)) {
                        LiveScreen(
                            catalog = catalog,
                            source = src,
                            myList = model.myList,
                            onToggleFavorite = { model.toggleMyList(liveKey(it)) },
                            onPlay = playLive
                        )
                    }
                    PadTab.SEARCH -> Box(Modifier.padding(top = PadBarHeight)) {
                        SearchScreen(catalog = catalog, source = src, open = open, onPlayChannel = playLive)
                    }
                    PadTab.MY_LIST -> PadMyList(catalog, model.myList, open, playLive)
                }
            }
        }

        // The bar floats over the tab screens; pushed pages have their own back button.
        if (stack.isEmpty()) PadTopBar(tab, model, topScroll, menu, select) { settings = Page.ROOT }

        AnimatedVisibility(menu.value, enter = fadeIn(), exit = fadeOut()) { PadShellScrim(menu)(this) }
        AnimatedVisibility(
            menu.value,
            enter = slideInHorizontally { -it } + fadeIn(),
            exit = slideOutHorizontally { -it } + fadeOut(),
        ) {
            PadMenu(tab, model, select) { page -> menu.value = false; settings = page }
        }

        settings?.let { page ->
            SettingsSheet(model = model, source = src, catalog = catalog, initialPage = page, onDismiss = { settings = null })
        }
        // The paywall, opened with the offer's message.
        model.offer?.let { offer ->
            SettingsSheet(
                model = model,
                source = src,
                catalog = catalog,
                initialPage = Page.PAYWALL,
                paywallTitle = offer,
                onDismiss = { model.offer = null }
            )
        }

        // The wide tour points at the "pad:" targets of the bar.
        if (model.tutorialOpen && settings == null) TutorialTour(model, true)
    }
}

/** Barre du haut : menu et logo, onglets au centre, profil à droite. */
@Composable
private fun PadTopBar(
    tab: PadTab,
    model: AppModel,
    scroll: TopBarScroll,
    menu: MutableState<Boolean>,
    onSelect: (PadTab) -> Unit,
    onProfile: () -> Unit,
) {
    // Clear over the top of the page, darkest once it has scrolled 120 dp.
    val shade = (scroll.offset / 120f).coerceIn(0f, 1f)
    val name = model.displayName()
    Box(
        Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.85f * shade))
            .statusBarsPadding()
            .height(PadBarHeight)
            .padding(horizontal = M.gutter),
    ) {
        Row(
            Modifier.align(Alignment.CenterStart),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .tourTarget("pad:menu")
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.12f))
                    .pressable { menu.value = true },
                contentAlignment = Alignment.Center,
            ) { Lucide("menu", size = 22.dp) }
            PlaymoreLogotype(1f)
        }
        // Ma liste lives in the menu; the bar holds the four other tabs.
        Row(
            Modifier
                .align(Alignment.Center)
                .clip(RoundedCornerShape(50))
                .background(Color(0xFF202020).copy(alpha = 0.86f))
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (t in listOf(PadTab.MOVIES, PadTab.SERIES, PadTab.LIVE, PadTab.SEARCH)) {
                val c = if (t == tab) Color.Black else Color.White
                Row(
                    Modifier
                        .tourTarget("pad:${t.name.lowercase()}")
                        .clip(RoundedCornerShape(50))
                        .background(if (t == tab) Color.White else Color.Transparent)
                        .pressable { onSelect(t) }
                        .padding(horizontal = 18.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Lucide(t.icon, size = 18.dp, tint = c)
                    Text(t.bar, style = pm(PmText.subheadline, FontWeight.SemiBold, c), maxLines = 1)
                }
            }
        }
        // The profile opens the settings.
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .tourTarget("pad:profile")
                .clip(CircleShape)
                .pressable(onProfile),
        ) { ProfileBubble(40f, name, model.avatar(model.activeProfileId)) }
    }
}

/** Menu latéral : logo et profil, les onglets, puis Ma liste, les téléchargements et les réglages. */
@Composable
private fun PadMenu(tab: PadTab, model: AppModel, onSelect: (PadTab) -> Unit, onPage: (Page) -> Unit) {
    val name = model.displayName()
    Column(
        Modifier
            .statusBarsPadding()
            .padding(start = 16.dp, top = 12.dp, bottom = 16.dp)
            .width(320.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(28.dp))
            .background(Color(0xF0161618))
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(28.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        PlaymoreLogotype(1.2f, Modifier.padding(start = 12.dp, top = 14.dp))
        Row(
            Modifier.padding(start = 12.dp, top = 16.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProfileBubble(36f, name, model.avatar(model.activeProfileId))
            Text(name, maxLines = 1, style = pm(PmText.headline, FontWeight.SemiBold))
        }
        for (t in listOf(PadTab.MOVIES, PadTab.SERIES, PadTab.LIVE, PadTab.SEARCH)) {
            MenuRow(t.icon, t.menu, t == tab) { onSelect(t) }
        }
        // Séparateur entre les onglets de contenu et les pages personnelles.
        Box(Modifier.padding(vertical = 8.dp).fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.15f)))
        MenuRow(PadTab.MY_LIST.icon, PadTab.MY_LIST.menu, tab == PadTab.MY_LIST) { onSelect(PadTab.MY_LIST) }
        MenuRow("download", Page.DOWNLOADS.title, false) { onPage(Page.DOWNLOADS) }
        MenuRow("settings", Page.ROOT.title, false) { onPage(Page.ROOT) }
    }
}

@Composable
private fun MenuRow(icon: String, label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = if (selected) 0.12f else 0f))
            .pressable(onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Lucide(icon, size = 20.dp, tint = if (selected) Color.White else Color.White.copy(alpha = 0.7f))
        Text(label, style = pm(PmText.callout, FontWeight.SemiBold, if (selected) Color.White else Color.White.copy(alpha = 0.7f)))
    }
}

/** Ma liste : films, séries, puis chaînes favorites, dans l'ordre de la liste. */
@Composable
private fun PadMyList(catalog: Catalog, myList: List<String>, onOpen: (Media) -> Unit, onPlay: (LiveItem) -> Unit) {
    // A key that is neither a title nor a channel of this catalog is dropped.
    val media = myList.mapNotNull { catalog.find(it) }
    val movies = media.filter { it.kind == Kind.MOVIE }
    val series = media.filter { it.kind == Kind.SERIES }
    val live = myList.mapNotNull { key -> catalog.live.firstOrNull { liveKey(it) == key } }

    if (movies.isEmpty() && series.isEmpty() && live.isEmpty()) {
        Column(
            Modifier.fillMaxSize().padding(40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Lucide("bookmark", size = 40.dp, tint = Color.White.copy(alpha = 0.6f))
            Text("Ma liste est vide", style = pm(PmText.title3, FontWeight.SemiBold))
            Text(
                "Ajoutez des films et des séries avec le bouton +.",
                style = pm(PmText.body, color = Color.White.copy(alpha = 0.6f)),
                textAlign = TextAlign.Center,
            )
        }
        return
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = PadHeroTop, bottom = 40.dp + padBarSpace),
        verticalArrangement = Arrangement.spacedBy(44.dp),
    ) {
        if (movies.isNotEmpty()) item(key = "movies") { PosterShelf("Films", movies, onOpen) }
        if (series.isNotEmpty()) item(key = "series") { PosterShelf("Séries", series, onOpen) }
        if (live.isNotEmpty()) item(key = "live") {
            Shelf("Chaînes TV") {
                items(live.size, key = { live[it].id }) { i -> PadChannelItem(live, onPlay)(this, i) }
            }
        }
    }
}

/*
 * Builds the TV home screen for one kind of media, either films or series, using a Catalog. TvHome
 * derives its shelves from the catalog and remembers them against their keys. It shows TvEmpty
 * when that kind has no media; otherwise it lays out a vertical LazyColumn with the hero, then
 * optional "Continuer à regarder" and "Ma liste" shelves, the top-rated and new shelves, and one
 * shelf per category (TvHomeRows). It reports its scroll position through onScrolledOffset. TvHero rotates through up to eight
 * featured titles: focus inside the hero pauses the rotation, the left and right keys on the end
 * buttons change slides, and focusing a dot selects that dot's slide. The shelf, poster, card and
 * tile composables below are shared building blocks, all made from TvCard, rememberTvFocus and
 * tvClick.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.MovieItem
import fr.fenlaria.playmore.core.PlayRequest
import fr.fenlaria.playmore.core.SeriesItem
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.Storage
import fr.fenlaria.playmore.core.Titles
import fr.fenlaria.playmore.core.Versions
import fr.fenlaria.playmore.ui.Artwork
import fr.fenlaria.playmore.ui.DetailsCache
import fr.fenlaria.playmore.ui.Lucide
import fr.fenlaria.playmore.ui.pm
import kotlinx.coroutines.delay

/**
 * Fixed height of the hero box. The text column is placed 126 dp above its bottom edge and the dot
 * row 30 dp above it, so changing this height moves their distance from the top, not from the
 * bottom.
 */
private val HeroHeight = 840.dp

/** Accueil TV films ou séries : hero puis étagères horizontales dans une colonne à scroll vertical. */
@Composable
internal fun TvHome(
    catalog: Catalog,
    kind: Kind,
    src: Source,
    myList: List<String>,
    recents: List<String>,
    storage: Storage,
    act: TvActions,
    onScrolledOffset: (Int) -> Unit,
) {
    // Only picks the French labels and the empty-state icon; shelf contents are filtered by kind
    // itself.
    val movie = kind == Kind.MOVIE
    // Étagères dérivées du catalogue, recalculées seulement quand leurs clés changent.
    val top = remember(catalog, kind) { catalog.topRated(kind, 10) }
    // TvPosterShelf shows at most 20 items; the 21st makes it add the « Voir tout » tile, which
    // opens the grid of new titles.
    val fresh = remember(catalog, kind) { catalog.recent(kind, 21) }
    // The key copies recents so an in-place change to the caller's list still differs from the
    // stored key. Order follows recents: unknown keys and other kinds are dropped, and entries
    // sharing a Versions.key keep only their first occurrence, capped at 20.
    val continueItems = remember(catalog, kind, recents.toList()) {
        recents.mapNotNull { catalog.find(it) }.filter { it.kind == kind }
            .distinctBy { Versions.key(it.title, it.kind) }.take(20)
    }
    // Keeps the order of myList, silently skips keys the catalog cannot find, and has no cap of
    // its own; the shelf caps the display at 20.
    val mine = remember(catalog, kind, myList.toList()) { myList.mapNotNull { catalog.find(it) }.filter { it.kind == kind } }
    // Each Triple holds the category id, its display name and its items. Categories with no items
    // are removed, so no shelf is ever rendered empty.
    val categories = remember(catalog, kind) {
        catalog.categories(kind)
            .map { Triple(it.id, Titles.category(it.name), catalog.inCategory(it.id)) }
            .filter { it.third.isNotEmpty() }
    }

    // All the remember calls above run before this early return, so their slots stay in the same
    // order whether or not the empty state is shown.
    if (catalog.media(kind).isEmpty()) {
        TvEmpty(
            if (movie) "film" else "clapperboard",
            if (movie) "Aucun film" else "Aucune série",
            if (movie) "Cette playlist ne contient pas de films." else "Cette playlist ne contient pas de séries.",
        )
        return
    }

    // This LazyListState is used both by the LazyColumn and by the scroll effect below.
    val scroll = rememberLazyListState()
    // Position de scroll remontée à l'appelant ; au-delà du premier élément, valeur plafond.
    LaunchedEffect(scroll) {
        // While the hero is the first visible item, the raw pixel offset is emitted (for example
        // 300). From index 1 onward the constant 10_000 is emitted, and because snapshotFlow only
        // emits changed values, deeper scrolling sends nothing further.
        snapshotFlow { if (scroll.firstVisibleItemIndex > 0) 10_000 else scroll.firstVisibleItemScrollOffset }
            .collect(TvHomeCollector(onScrolledOffset))
    }
    // The 44 dp spacing sits between every item, hero included.
    LazyColumn(
        Modifier.fillMaxSize().background(Color.Black), scroll,
        // Marge basse : la dernière étagère remonte au-dessus de la zone sûre.
        contentPadding = PaddingValues(bottom = 40.dp + TvM.safeY),
        verticalArrangement = Arrangement.spacedBy(44.dp),
    ) {
        // The rows are added by TvHomeRows (tvHomeContent): the hero, the continue-watching,
        // my-list and top shelves when they have entries, the new titles, then one shelf per
        // category, whose « Voir tout » opens the category grid.
        TvHomeRows(continueItems, mine, top, catalog, kind, src, recents, act, storage, myList, movie, fresh, categories)(this)
    }
}

// Hero TV : backdrop en fondu, dégradés gauche/bas, kicker, titre, métadonnées, synopsis,
// ligne d'actions (Regarder · + · i) et rangée d'indicateurs de slide.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun TvHero(catalog: Catalog, kind: Kind, source: Source, myList: List<String>, actions: TvActions) {
    // Vedettes : parmi les 16 plus récents, les titres notés au moins 6.5 passent en tête.
    val featured = remember(catalog, kind) {
        // Example: if 5 of the 16 are rated 6.5 or more, those 5 come first in their recent order,
        // followed by the first 3 of the others. A null rating counts as 0.0 and always falls into
        // the second group.
        val pool = catalog.recent(kind, 16)
        (pool.filter { (it.rating ?: 0.0) >= 6.5 } + pool.filter { (it.rating ?: 0.0) < 6.5 }).take(8)
    }
    // Keyed on featured, so a new featured list starts again at slide 0.
    var index by remember(featured) { mutableIntStateOf(0) }
    // Focus dans le hero : tant qu'il y est, le slider n'avance pas.
    var focused by remember { mutableStateOf(false) }
    // Focus dans la rangée d'indicateurs : éclaire son fond.
    var dotsFocused by remember { mutableStateOf(false) }

    // Attached to the main action button; the delayed effect requests it once featured titles
    // exist.
    val playFocus = remember { FocusRequester() }
    // Every slide, key and dot calculation below relies on this count.
    val n = featured.size
    // Le bouton principal prend le focus dès qu'il y a au moins une vedette.
    LaunchedEffect(n > 0) { if (n > 0) { delay(150); runCatching { playFocus.requestFocus() } } }
    // Pré-chargement des détails des vedettes.
    LaunchedEffect(featured) { featured.forEach { m -> DetailsCache.prefetch(source, m) } }
    // Avance automatique toutes les 9 s, sauf si le focus est dans le hero.
    LaunchedEffect(index, focused, n) {
        // Because index is a key, any change of slide, whether manual or automatic, cancels the
        // pending delay and starts a fresh 9 s. Gaining focus cancels it outright. Example with n
        // = 8: after index 7 comes 0.
        if (n > 1 && !focused) {
            delay(9000)
            index = (index + 1) % n
        }
    }

    // hasFocus is true while any descendant is focused, including the dots, so navigating the dots
    // also keeps the slider still.
    Box(
        Modifier
            .fillMaxWidth()
            .height(HeroHeight)
            .onFocusChanged { focused = it.hasFocus },
    ) {
        // With no featured titles, only a faint placeholder fills the hero; no buttons are shown,
        // so the requested focus has no target.
        if (n == 0) {
            Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.04f)))
        } else {
            // coerceIn keeps the lookup within 0..n-1 whatever value index holds.
            val item = featured[index.coerceIn(0, n - 1)]
            // Fondu de 0.6 s entre les backdrops.
            Crossfade(targetState = item, animationSpec = tween(600), label = "hero") { media ->
                Artwork(DetailsCache.cached(media)?.backdrop ?: media.poster, media.title, Modifier.fillMaxSize())
            }
            // softFade(0.12f, 1f) keeps the top 12 % clear and darkens to fully opaque black at
            // the bottom edge, so the hero blends into the black list below it.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(*softFade(0.12f, 1f))))
            // Darkens the left side behind the text: 45 % black at the edge, 20 % at 30 % of the
            // width, and clear from 60 % onward.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(0f to Color.Black.copy(alpha = 0.45f), 0.3f to Color.Black.copy(alpha = 0.2f), 0.6f to Color.Transparent),
                ),
            )
            // Voile sombre en haut du hero, sur 180 dp.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.6f), Color.Transparent))),
            )

            // Détails en cache pour l'œuvre affichée ; le genre des détails prime sur celui du média.
            val detail = DetailsCache.cached(item)
            // The 126 dp bottom padding leaves room under the text for the dot row, which sits 30
            // dp from the bottom.
            Column(
                Modifier.align(Alignment.BottomStart).padding(start = TvM.gutter, end = TvM.gutter, bottom = 126.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The kicker, title and metadata all follow the item's own kind rather than the
                // screen's kind.
                Text(
                    if (item.kind == Kind.MOVIE) "FILM À LA UNE" else "SÉRIE À LA UNE",
                    style = pm(24f, FontWeight.Bold, Color.White.copy(alpha = 0.75f)),
                )
                // Titre en capitales, deux lignes au plus.
                Text(
                    item.title.uppercase(),
                    style = pm(64f).copy(lineHeight = 78.sp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Métadonnées : type · genres · année.
                Text(
                    (listOf(if (item.kind == Kind.MOVIE) "Film" else "Série TV") + Titles.genres(detail?.genre ?: item.genre, 2) + listOfNotNull(item.year)).joinToString(" · "),
                    style = pm(28f, color = Color.White.copy(alpha = 0.8f)),
                )
                (detail?.plot ?: (item as? SeriesItem)?.plot)?.let { plot ->
                    Text(plot, maxLines = 3, overflow = TextOverflow.Ellipsis, style = pm(28f, color = Color.White.copy(alpha = 0.85f)).copy(lineHeight = 34.sp), modifier = Modifier.widthIn(max = 560.dp))
                }
                // Les 3 boutons d'action.
                Row(Modifier.offset(y = (-3).dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The label is chosen from the kind, while the click below branches on the
                    // item's type.
                    val movie = item.kind == Kind.MOVIE
                    // The icon reflects the list passed in by the caller, so it only flips once
                    // the caller supplies an updated list after toggleList.
                    val listed = myList.contains(item.key)
                    // Film : lecture directe ; série : ouverture de la fiche.
                    TvPlayPill(
                        if (movie) "Regarder" else "Voir les épisodes",
                        Modifier
                            .focusRequester(playFocus)
                            // Flèche gauche : slide précédente.
                            .onKeyEvent { e ->
                                if (e.type != KeyEventType.KeyDown || e.key != Key.DirectionLeft) false
                                else if (n > 1 && index > 0) {
                                    // Returns true to consume the key. On the first slide, or with
                                    // a single slide, it returns false so normal focus movement
                                    // handles the left arrow.
                                    index--
                                    true
                                } else false
                            },
                    ) {
                        // Movies play directly with the id "movie:<id>", using the cached backdrop
                        // or else the poster. Every other type opens its details instead.
                        if (item is MovieItem) {
                            actions.play(
                                PlayRequest(
                                    "movie:${item.id}",
                                    item.url,
                                    item.title,
                                    mediaKey = item.key,
                                    image = detail?.backdrop ?: item.poster,
                                    year = item.year,
                                ),
                            )
                        } else {
                            // Series, and any other non-movie type, go through act.open.
                            actions.open(item)
                        }
                    }
                    // Toggles by media key, the same key that the listed check uses.
                    TvCircleButton(if (listed) "check" else "plus") { actions.toggleList(item.key) }
                    // Flèche droite sur le dernier bouton : slide suivante.
                    TvCircleButton("info", Modifier.onKeyEvent { e ->
                        if (e.type != KeyEventType.KeyDown || e.key != Key.DirectionRight) false
                        else {
                            // Wraps around: with n = 3, index 2 becomes 0. The event is consumed
                            // only when n > 1; otherwise the key passes on to default focus
                            // navigation.
                            if (n > 1) index = (index + 1) % n
                            n > 1
                        }
                    }) { actions.open(item) }
                }
            }
            // Indicateurs de slide : le focus sur un point sélectionne sa slide ;
            // l'entrée dans la rangée vise le point courant.
            val dotRequesters = remember(n) { List(n) { FocusRequester() } }
            // The enter property sends focus that arrives from elsewhere to the dot of the current
            // slide. getOrNull falls back to default entry if index has no matching requester.
            Row(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = TvM.gutter - 12.dp, bottom = 30.dp)
                    .onFocusChanged { dotsFocused = it.hasFocus }
                    .focusProperties { enter = { dotRequesters.getOrNull(index) ?: FocusRequester.Default } }
                    .focusGroup()
                    .clip(RoundedCornerShape(50))
                    .background(if (dotsFocused) Color.White.copy(alpha = 0.14f) else Color.Transparent)
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Focusing a dot sets index, so the item in the click lambda is already that dot's
                // slide when it is clicked.
                featured.forEachIndexed { i, _ ->
                    HeroDot(
                        selected = i == index,
                        requester = dotRequesters[i],
                        onFocus = { index = i },
                    ) { actions.open(item) }
                }
            }
        }
    }
}

// Point indicateur du hero : s'élargit quand il est sélectionné, davantage au focus.
@Composable
private fun HeroDot(
    selected: Boolean,
    requester: FocusRequester,
    onFocus: () -> Unit,
    onClick: () -> Unit,
) {
    // Shared with tvClick below, so focus.focused is the focus state of the clickable box.
    val focus = rememberTvFocus()
    // Fires only when focus is gained; losing focus does not change the slide.
    LaunchedEffect(focus.focused) { if (focus.focused) onFocus() }
    // Example: a focused dot is 42 dp wide, the selected but unfocused dot 28 dp, and the others
    // 14 dp. The spring animates between these widths.
    val width by animateDpAsState(
        targetValue = when {
            focus.focused -> 42f
            selected -> 28f
            else -> 14f
        }.dp,
        animationSpec = spring(dampingRatio = 0.9f, stiffness = 500f),
        label = "dot",
    )
    // Cible focalisable plus haute que la barre visible, centrée.
    Box(
        Modifier.height(50.dp).padding(horizontal = 6.dp).focusRequester(requester).tvClick(focus, onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Only this 14 dp bar is visible; the 50 dp box around it is the focus and click target.
        Box(
            Modifier
                .width(width)
                .height(14.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.White.copy(alpha = if (selected || focus.focused) 0.95f else 0.35f)),
        )
    }
}

// Arrêts de dégradé noir sur 17 points : opacité en smoothstep pondéré plus une part linéaire.
fun softFade(start: Float, end: Float): Array<Pair<Float, Color>> = Array(17) { i ->
    val t = i / 16f
    // Smoothstep s, blended 70/30 with linear t. At i = 8, t = 0.5 and s = 0.5, so alpha is 0.5;
    // with (0.12f, 1f) that stop sits at 0.56. The first stop has alpha 0 and the last alpha 1,
    // and the gradient stays transparent above start.
    val s = t * t * (3 - 2 * t)
    (start + (end - start) * t) to Color.Black.copy(alpha = 0.7f * s + 0.3f * t)
}

/** Étagère TV : titre avec flèche optionnelle ([arrow]), rangée horizontale espacée de
 *  [spacing], et tuile « Voir tout » en fin de rangée quand [onMore] est fourni. [topPadding]
 *  éloigne l'étagère de ce qui la précède. */
@Composable
fun TvShelf(
    title: String,
    arrow: (() -> Unit)? = null,
    onMore: (() -> Unit)? = null,
    titleSp: Float = 30f,
    spacing: Dp = TvM.spacing,
    topPadding: Dp = 0.dp,
    itemContent: androidx.compose.foundation.lazy.LazyListScope.() -> Unit,
) {
    // When the title is empty, only the row remains inside this column.
    Column(Modifier.padding(top = topPadding), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // An empty title drops the whole header, arrow included, even when arrow is provided.
        if (title.isNotEmpty()) {
            Row(
                Modifier.padding(horizontal = TvM.gutter),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // weight(1f, fill = false) lets a long title shrink and end in an ellipsis while
                // the arrow stays visible just after it.
                Text(title, style = pm(titleSp, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                if (arrow != null) ShelfArrow(arrow)
            }
        }
        // Padding vertical pour que les posters agrandis au focus ne soient pas rognés.
        LazyRow(
            contentPadding = PaddingValues(horizontal = TvM.gutter, vertical = 30.dp),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top,
        ) {
            itemContent()
            // The tile is always appended after the caller's items and has no key.
            if (onMore != null) item { TvShelfMoreItem(onMore)(this) }
        }
    }
}

/** Flèche « › » d'en-tête d'étagère : s'agrandit et s'éclaire au focus. */
@Composable
private fun ShelfArrow(onClick: () -> Unit) {
    // Its focus state drives the scale, background and icon colour together.
    val focus = rememberTvFocus()
    // Scaling in graphicsLayer enlarges the drawing without changing the space the arrow takes in
    // the header row.
    Box(
        Modifier
            .graphicsLayer { val s = if (focus.focused) 1.15f else 1f; scaleX = s; scaleY = s }
            .clip(CircleShape)
            .background(if (focus.focused) Color.White else Color.Transparent)
            .tvClick(focus, onClick)
            .padding(8.dp),
    ) {
        // The colours invert on focus: a black chevron on a white circle, or a dimmed white
        // chevron on transparent.
        Lucide(
            "chevron-right",
            null,
            22.dp,
            if (focus.focused) Color.Black else Color.White.copy(alpha = 0.6f),
        )
    }
}

/** Étagère de posters TV, limitée à 20 éléments. [ranked] affiche le rang derrière chaque
 *  carte ; au-delà de 20 éléments, [onMore] ajoute aussi la tuile « Voir tout ». */
@Composable
internal fun TvPosterShelf(title: String, items: List<Media>, onOpen: (Media) -> Unit, ranked: Boolean = false, onMore: (() -> Unit)? = null, titleSp: Float = 30f, topPadding: Dp = 0.dp) {
    // An empty list renders nothing, not even the title.
    if (items.isEmpty()) return
    // Posters beyond the 20th are never shown.
    val visible = items.take(20)
    // The arrow appears whenever onMore is given; the tile needs more than 20 items as well.
    // Example: 35 items give 20 posters plus the tile, while 20 items give only the posters and
    // the arrow.
    TvShelf(title, arrow = onMore, onMore = if (items.size > 20) onMore else null, titleSp = titleSp, topPadding = topPadding) {
        // Media keys serve as LazyRow keys, so they must be unique within one shelf. Ranks start
        // at 1 and follow the order of the list.
        items(visible.size, key = { visible[it].key }) { i -> TvPosterShelfItem(visible, ranked, onOpen)(this, i) }
    }
}

/** Poster TV focalisable. [rank] = chiffre évidé dessiné derrière la carte. */
@Composable
fun TvPoster(
    media: Media,
    modifier: Modifier = Modifier,
    width: Dp = TvM.poster,
    rank: Int? = null,
    onClick: () -> Unit,
) {
    // A plain Box lets the rank text overlap the card.
    Box(modifier) {
        // With a rank, 34 % of the width is reserved on the left for the digit. The card itself
        // keeps a 2:3 ratio, for example a 200 dp wide card is 300 dp high.
        TvCard(
            RoundedCornerShape(14.dp),
            Modifier.padding(start = if (rank != null) width * 0.34f else 0.dp).width(width).height(width * 1.5f),
            onClick = onClick,
        ) {
            // Fills the whole card.
            Artwork(media.poster, media.title, Modifier.fillMaxSize())
        }
        // Chiffre évidé : opaque à 45 % de sa hauteur, presque transparent en bas.
        if (rank != null) Text(
            rank.toString(),
            Modifier
                .align(Alignment.BottomStart)
                .offset(x = if (rank >= 10) -(width * 0.22f) else -(width * 0.04f), y = width * 0.12f)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // Offscreen compositing is required so that the DstIn rectangle masks only the
                    // digit's own layer, not whatever was drawn behind it.
                    drawContent()
                    // DstIn keeps the glyph only where the gradient has alpha: fully opaque down
                    // to 45 % of the height, fading to 8 % at 95 %.
                    drawRect(Brush.verticalGradient(0.45f to Color.White, 0.95f to Color.White.copy(alpha = 0.08f)), blendMode = BlendMode.DstIn)
                },
            style = pm((0.78f * width.value), FontWeight.Light).copy(lineHeight = (0.78f * width.value * 1.22f).sp),
        )
    }
}

/** Tuile « Voir tout » de fin de rangée. */
@Composable
fun TvMoreTile(onClick: () -> Unit) {
    // Narrower than a poster but just as tall, so it lines up with the posters in the row.
    TvCard(
        RoundedCornerShape(14.dp),
        Modifier.width(TvM.poster * 0.8f).height(TvM.poster * 1.5f),
        onClick = onClick,
    ) {
        // The chevron and label are centred in the tile.
        Column(
            Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The same chevron icon as the shelf arrow, at 40 dp.
            Lucide("chevron-right", null, 40.dp, Color.White)
            // The tile's only label.
            Text("Voir tout", style = pm(24f, FontWeight.SemiBold))
        }
    }
}

/** Carte large TV. Sans [banner], l'[image] sert de fond atténué et d'inscrit à droite.
 *  [progress] non nul affiche une barre d'avancement ; [onRemove] répond à l'appui long. */
@Composable
fun TvWideCard(
    banner: String?,
    image: String?,
    title: String,
    subtitle: String? = null,
    progress: Float? = null,
    scale: Float = 1f,
    onRemove: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The height is 9/16 of the scaled width, for example 400 dp wide gives 225 dp.
    TvCard(
        RoundedCornerShape(14.dp),
        Modifier.width(TvM.wide * scale).height(TvM.wide * scale * 9f / 16f),
        onClick = onClick,
        onLong = onRemove,
    ) {
        // When a banner is given, it replaces both image layers.
        if (banner != null) {
            Artwork(banner, title, Modifier.fillMaxSize(), showTitle = false)
        } else {
            // The image fills the card at 80 % opacity as a backdrop.
            Artwork(image, title, Modifier.fillMaxSize().graphicsLayer { this.alpha = 0.8f }, showTitle = false)
            // The same image is drawn again as a 2:3 inset on the right. Its padding uses
            // TvM.wide without scale, so it does not scale with the card.
            Artwork(image, title, Modifier.align(Alignment.CenterEnd).padding(end = TvM.wide * 0.060f).padding(vertical = TvM.wide * 0.050f).fillMaxHeight().aspectRatio(2f / 3f).clip(RoundedCornerShape(6.dp)), showTitle = false)
        }
        // Dégradé du bas pour la lisibilité du titre.
        Box(Modifier.matchParentSize().background(Brush.verticalGradient(0.5f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.85f))))
        // Pinned bottom-left over the gradient.
        Column(
            Modifier.align(Alignment.BottomStart).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A single line; long titles end in an ellipsis.
            Text(title.uppercase(), style = pm(28f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // This row lays out the icon, progress bar and subtitle, each of them optional.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Icône lecture puis barre d'avancement.
                if (progress != null) Lucide("play-fill", null, 12.dp)
                // A 44 dp track. The fill is clamped to 0..1, so a progress of 0.25 fills 11 dp,
                // while -1 or 2 give an empty or full bar.
                if (progress != null) Box(Modifier.width(44.dp).height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color.White.copy(alpha = 0.30f))) {
                    Box(Modifier.fillMaxHeight().fillMaxWidth(progress.coerceIn(0f, 1f)).background(Color.White))
                }
                // Limited to one line.
                if (subtitle != null) Text(subtitle, style = pm(24f, color = Color.White.copy(alpha = 0.75f)), maxLines = 1)
            }
        }
    }
}

/** État vide TV : pictogramme, titre et sous-titre centrés. */
@Composable
fun TvEmpty(icon: String, title: String, subtitle: String?) {
    // The 90 dp top padding pushes the centred group below the true centre of the screen.
    Column(
        Modifier.fillMaxSize().padding(top = 90.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon name is passed through to Lucide.
        Lucide(icon, null, 40.dp, Color.White.copy(alpha = 0.6f))
        Spacer(Modifier.height(34.dp))
        Text(title, style = pm(36f, FontWeight.Bold))
        // A null subtitle also drops its spacer.
        if (subtitle != null) {
            Spacer(Modifier.height(6.dp))
            Text(subtitle, style = pm(28f, color = Color.White.copy(alpha = 0.55f)))
        }
    }
}

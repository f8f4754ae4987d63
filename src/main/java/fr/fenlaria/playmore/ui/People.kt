/*
 * Shows a title's cast as a horizontal row of portrait cards and gives one person a full page with
 * a hero photo, a bio and their media from the catalog. CastSection turns the comma-separated cast
 * into at most twelve names. Each CastCard resolves its photo through rememberCastPhoto, then
 * hands the name and that photo to onPerson. PersonScreen receives that photo, loads PersonData
 * through rememberPerson and builds the hero URL with personHeroUrl. It then splits the found
 * media into film and series grids laid out by PersonSection. Portrait and PersonPortrait share
 * one pattern: a placeholder is drawn under the image until a load succeeds, and the loaded flag
 * is reset whenever the URL changes.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.Metadata
import fr.fenlaria.playmore.ui.pad.LocalTopScroll
import fr.fenlaria.playmore.ui.pad.padBarSpace
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

// People : distribution d'un titre et page dédiée à une personne.

internal fun initials(name: String): String =
    name.split(' ').filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.take(1) }.uppercase()

/**
 * Both colours use the same hue, derived from the name, so a given name always gets the same
 * gradient; Color.hsv requires the hue to lie within 0..360, so hue(name) times 360 must stay in
 * that range.
 */
internal fun nameGradient(name: String): Brush {
    val h = hue(name) * 360f
    return Brush.linearGradient(
        listOf(
            Color.hsv(h, 0.35f, 0.42f),
            Color.hsv(h, 0.45f, 0.18f),
        ),
    )
}

/** Résout le portrait d'un nom cliquable : `known` d'abord, Metadata en secours, null = initiales.
 *  Se recale sur `known` quand il change. */
@Composable
internal fun rememberCastPhoto(name: String, cast: List<String>, known: String?): String? {
    // Keyed on name only, so a new name starts again from its own `known` value instead of showing
    // the previous person's photo.
    var photo by remember(name) { mutableStateOf(known) }
    // Reruns when `known` changes, so a photo that arrives later replaces the Metadata lookup;
    // while `known` is null, the result of Metadata.photo is used as is, null included, and null
    // means initials.
    LaunchedEffect(name, known) {
        photo = known ?: Metadata.photo(name, cast)
    }
    return photo
}

/** Largeur demandée pour la photo large de la page personne. */
private const val WIDE_PHOTO_WIDTH = 2000

/** Rangée horizontale de la distribution (12 noms au plus, séparés par des virgules). */
@Composable
internal fun CastSection(
    cast: String?,
    photos: Map<String, String>,
    width: Dp,
    onPerson: (String, String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered per cast string; for example "A, B,, C " becomes [A, B, C] because blank pieces
    // are dropped after trimming.
    val names = remember(cast) {
        (cast ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.take(12)
    }
    // A null or blank cast renders nothing, not even the heading or the credit line.
    if (names.isEmpty()) return

    val gutter = M.gutter
    Column(modifier, verticalArrangement = Arrangement.spacedBy(width)) {
        Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Distribution", style = pm(PmText.title3, FontWeight.Bold))
            LazyRow(
                // La rangée déborde de la gouttière des deux côtés pour aller jusqu'au bord de
                // l'écran ; le titre reste aligné sur la marge.
                modifier = Modifier.layout { measurable, constraints ->
                    val gutterPx = gutter.roundToPx()
                    // The row is measured 2 × gutter wider than allowed but reports the allowed
                    // width and is shifted left by one gutter. With maxWidth 360 px and gutter 16
                    // px, it is measured at 392 px, reports 360 px and is placed at x = -16, so it
                    // spans -16 to 376. contentPadding then puts the first card back on the
                    // margin.
                    val placeable = measurable.measure(
                        constraints.copy(maxWidth = constraints.maxWidth + 2 * gutterPx),
                    )
                    layout(placeable.width - 2 * gutterPx, placeable.height) {
                        placeable.place(-gutterPx, 0)
                    }
                },
                contentPadding = PaddingValues(horizontal = gutter),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Every card receives the full list of names, which rememberCastPhoto passes on to
                // Metadata.photo; photos are keyed by the folded name (CastSectionItem).
                items(
                    names.size,
                    key = CastSectionKey({ i, n -> "$i:$n" }, names),
                    contentType = CastSectionContentType(names),
                ) { i -> CastSectionItem(names, names, photos, onPerson)(this, i) }
            }
        }
        Text(
            "Photos : Wikimedia Commons, TVmaze",
            style = pm(PmText.caption2, color = Color.White.copy(alpha = 0.3f)),
        )
    }
}

/**
 * One cast member's card; tapping it reports the photo resolved so far, which may be null, so the
 * person page can reuse it.
 */
@Composable
internal fun CastCard(
    name: String,
    cast: List<String>,
    known: String?,
    onPerson: (String, String?) -> Unit,
) {
    val photo = rememberCastPhoto(name, cast, known)
    Column(
        Modifier.width(104.dp).pressable { onPerson(name, photo) },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // 30f is the size given to the initials shown before the image loads.
        Portrait(photo, name, Modifier.size(104.dp, 112.dp).clip(RoundedCornerShape(20.dp)), 30f)
        Text(
            name,
            style = pm(PmText.footnote, FontWeight.SemiBold, Color.White.copy(alpha = 0.85f)),
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Portrait générique : dégradé + initiales sous l'image (reste visible si l'URL échoue). */
@Composable
internal fun Portrait(url: String?, name: String, modifier: Modifier, initialsSize: Float) {
    // Reset to false whenever the URL changes, so the initials show again until the new image
    // succeeds.
    val loaded = remember(url) { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The initials stay drawn only until a load succeeds; onError sets the flag back to false,
        // so a broken URL keeps them visible.
        if (!loaded.value) {
            Box(Modifier.matchParentSize().background(nameGradient(name)), contentAlignment = Alignment.Center) {
                Text(initials(name), style = pm(initialsSize, FontWeight.Bold, Color.White.copy(alpha = 0.9f)))
            }
        }
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = name,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
                onSuccess = { loaded.value = true },
                onError = { loaded.value = false },
            )
        }
    }
}

// MARK: - Page personne

/** Données de la page personne : la photo large d'abord (si `wideWidth` est donné), puis le reste. */
@Composable
internal fun rememberPerson(name: String, catalog: Catalog, wideWidth: Int?): PersonData {
    // Remembered per name, and the effect below is also keyed on name only, so the same PersonData
    // is filled once per person.
    val data = remember(name) { PersonData() }
    LaunchedEffect(name) {
        // When a width is given, the wide photo lookup is awaited before loadPerson starts.
        if (wideWidth != null) {
            data.wide = Metadata.widePhoto(name, wideWidth)
            // Set after the lookup even when it returned null, which lets PersonHero tell "no wide
            // photo" apart from "still looking".
            data.wideLooked = true
        }
        // coroutineScope waits for the launched load, so the effect ends only after loadPerson
        // returns or is cancelled when the name changes.
        coroutineScope {
            launch { loadPerson(name, data, catalog) }
        }
    }
    return data
}

/** URL du portrait pleine page : la photo de carte agrandie d'abord, l'image de la bio ensuite. */
internal fun personHeroUrl(photo: String?, bio: Metadata.Bio?, size: String): String? =
    photo?.replace("width=300", size) ?: bio?.image

/**
 * Person page: a black full-screen box holding a scrolling column, with the back control drawn on
 * top of it.
 */
@Composable
fun PersonScreen(
    name: String,
    photo: String?,
    catalog: Catalog,
    onBack: () -> Unit,
    onOpen: (Media) -> Unit,
) {
    val compact = M.compact
    // Compact layouts pass no width, so data.wide is never fetched there and PersonHero always uses
    // the portrait.
    val data = rememberPerson(name, catalog, if (compact) null else WIDE_PHOTO_WIDTH)
    val scroll = rememberScrollState()
    val topScroll = LocalTopScroll.current
    val density = LocalDensity.current
    // Hors compact, la barre du haut suit le défilement, converti en dp.
    LaunchedEffect(scroll.value) {
        // Converts pixels to dp; for example 300 px at density 2.5 gives an offset of 120.
        if (!compact) topScroll?.offset = scroll.value / density.density
    }
    // While data.found is null, orEmpty gives empty lists, so no section is built during loading.
    val films = data.found.orEmpty().filter { it.kind == Kind.MOVIE }
    val series = data.found.orEmpty().filter { it.kind == Kind.SERIES }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
        // Read here, since the scopes below hide the BoxWithConstraints receiver.
        val maxWidth = maxWidth
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(bottom = if (compact) tabBarSpace else padBarSpace),
        ) {
            // The card photo URL has "width=300" replaced by "width=1100"; if that text is absent,
            // the URL is used unchanged. Without a photo, the bio image is used, and without
            // either the URL is null.
            PersonHero(name, personHeroUrl(photo, data.bio, "width=1100"), data, maxWidth, compact)

            Column(
                Modifier.fillMaxWidth().padding(horizontal = M.gutter).padding(top = 28.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(28.dp),
            ) {
                // A loaded but empty result shows this message; the when below then takes its else
                // branch and adds no section.
                if (data.found != null && data.found!!.isEmpty()) {
                    Text(
                        "Rien dans votre playlist",
                        style = pm(PmText.footnote, color = Pm.secondary),
                    )
                }
                when {
                    // Chargement en cours.
                    data.found == null -> Box(
                        Modifier.fillMaxWidth().padding(top = 40.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            Modifier.size(22.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    }
                    else -> {
                        if (films.isNotEmpty()) PersonSection("Films", films, maxWidth, onOpen)
                        if (series.isNotEmpty()) PersonSection("Séries", series, maxWidth, onOpen)
                    }
                }
            }
        }
        }

        // The back control is placed after the scrolling column, so it is drawn above the content.
        if (compact) BackCircle(onBack, Modifier.padding(start = 16.dp, top = topInset() + 3.dp))
        else PadBack(onBack)
    }
}

/** En-tête : portrait sur toute la largeur, nom posé dessus, puis bio et lien Wikipédia. */
@Composable
private fun PersonHero(person: String, wideUrl: String?, data: PersonData, width: Dp, compact: Boolean) {
    // Hauteur du portrait selon la largeur disponible.
    val heroHeight = if (compact) max(360f, width.value * 1.08f).dp
    else min(760f, max(560f, width.value * 0.42f)).dp
    val uri = LocalUriHandler.current
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 16.dp)) {
        // heroHeight example: in compact a width of 400 dp gives 432 dp and 300 dp gives the
        // minimum of 360 dp. Otherwise the height is 0.42 × width clamped to 560..760, so 1600 dp
        // gives 672 dp and 2000 dp gives 760 dp.
        Box(Modifier.fillMaxWidth().height(heroHeight).clipToBounds(), contentAlignment = Alignment.BottomCenter) {
            // In non-compact layouts, before the wide lookup finishes, neither branch below
            // matches, and only the gradient and the name are drawn.
            when {
                compact -> PersonPortrait(wideUrl, person, Modifier.fillMaxSize())
                // Photo large : toute la largeur, ancrée en haut.
                data.wide != null -> AsyncImage(
                    model = data.wide,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().wrapContentHeight(Alignment.Top, unbounded = true).align(Alignment.TopCenter),
                    contentScale = ContentScale.FillWidth,
                )
                // Pas de photo large : fond flou, portrait net au centre fondu sur les côtés.
                data.wideLooked -> {
                    AsyncImage(
                        model = wideUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().blur(60.dp).graphicsLayer { alpha = 0.45f },
                        contentScale = ContentScale.Crop,
                    )
                    // The portrait is 1.1 times as wide as it is tall. Offscreen compositing makes
                    // the DstIn mask act only on the portrait's own pixels, not on the blurred
                    // backdrop beneath it.
                    PersonPortrait(
                        wideUrl,
                        person,
                        Modifier
                            .align(Alignment.Center)
                            .size(heroHeight * 1.1f, heroHeight)
                            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                            .drawWithContent {
                                drawContent()
                                // DstIn keeps the portrait only where the brush is opaque, so the
                                // outer 22% on each side fades to transparent.
                                drawRect(
                                    Brush.horizontalGradient(
                                        0f to Color.Transparent,
                                        0.22f to Color.White,
                                        0.78f to Color.White,
                                        1f to Color.Transparent,
                                    ),
                                    blendMode = BlendMode.DstIn,
                                )
                            },
                    )
                }
            }
            // Dégradé vers le noir sous le nom.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0.35f to Color.Transparent,
                        0.68f to Color.Black.copy(alpha = 0.55f),
                        1f to Color.Black,
                    ),
                ),
            )

            // The line height is 1.2 × the size, giving 38.4 sp in compact and 55.2 sp otherwise.
            val nameSize = if (compact) 32f else 46f
            Text(
                person,
                modifier = Modifier.padding(horizontal = M.gutter).padding(bottom = 4.dp),
                textAlign = TextAlign.Center,
                style = pm(nameSize, FontWeight.Bold).copy(
                    lineHeight = (nameSize * 1.2f).sp,
                    shadow = Shadow(color = Color.Black.copy(alpha = 0.5f), blurRadius = 24f),
                ),
            )
        }
        // No bio means no text and no link; the header ends with the portrait.
        data.bio?.let { b ->
            Column(
                if (compact) Modifier.fillMaxWidth().padding(horizontal = M.gutter)
                else Modifier.widthIn(max = 820.dp).padding(horizontal = M.gutter),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val bioStyle = if (compact) PmText.subheadline else PmText.body
                Text(
                    b.text,
                    style = pm(bioStyle, color = Color.White.copy(alpha = 0.85f)).copy(lineHeight = (bioStyle * 1.3f).sp),
                    textAlign = TextAlign.Center,
                    maxLines = if (compact) 6 else 4,
                    overflow = TextOverflow.Ellipsis,
                )
                val linkStyle = if (compact) PmText.footnote else PmText.subheadline
                // runCatching swallows any exception from openUri, so a link that cannot be opened
                // does nothing.
                Row(
                    Modifier.pressable { runCatching { uri.openUri(b.page) } },
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Voir sur Wikipédia",
                        style = pm(linkStyle, FontWeight.SemiBold, Color.White.copy(alpha = 0.9f)),
                    )
                    // The icon is one unit larger than the link's text size.
                    Lucide("arrow-up-right", size = (linkStyle + 1).dp, tint = Color.White.copy(alpha = 0.9f))
                }
            }
        }
    }
}

/** Portrait de la page personne : aplat teinté + glyphe tant que l'image n'est pas chargée. */
@Composable
internal fun PersonPortrait(url: String?, name: String, modifier: Modifier) {
    // Only onSuccess sets the flag, so a failed load leaves the tinted panel and the glyph in
    // place.
    val loaded = remember(url) { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        if (!loaded.value) {
            Box(
                Modifier.matchParentSize().background(Color.hsv(hue(name) * 360f, 0.35f, 0.25f)),
                contentAlignment = Alignment.Center,
            ) {
                Lucide("user-round", size = 80.dp, tint = Color.White.copy(alpha = 0.3f))
            }
        }
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = name,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
                onSuccess = { loaded.value = true },
            )
        }
    }
}

/**
 * Grid of one media kind under a title that shows how many items it holds.
 */
@Composable
private fun PersonSection(title: String, list: List<Media>, width: Dp, onOpen: (Media) -> Unit) {
    // Nombre de colonnes et largeur des posters selon la largeur disponible.
    val ui = M
    val gutter = ui.gutter
    // contentW is the width inside the gutters that the posters and the gaps between them must fit
    // into.
    val contentW = width - gutter * 2
    val columns: Int
    val poster: Dp
    if (ui.compact) {
        // Compact always uses three columns; for example contentW 360 dp with spacing 12 dp gives
        // posters of 112 dp.
        columns = 3; poster = (contentW - ui.spacing * 2) / 3
    } else {
        // Dp divided by Dp gives a Float that toInt truncates. With contentW 1000, spacing 20 and
        // poster 160: (1020) / (180) = 5.67, so 5 columns, never fewer than 1.
        columns = max(1, ((ui.spacing + contentW) / (ui.poster + ui.spacing)).toInt())
        // The posters stretch to fill the row but are capped at 1.25 × the base width; in the
        // example, (1000 − 80) / 5 = 184, which is below the cap of 200.
        poster = minOf((contentW - ui.spacing * (columns - 1)) / columns, ui.poster * 1.25f)
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, style = pm(PmText.title3, FontWeight.Bold), modifier = Modifier.alignByBaseline())
            Text("${list.size} dans votre playlist", style = pm(PmText.footnote, color = Pm.secondary),
                modifier = Modifier.alignByBaseline())
        }
        Column(verticalArrangement = Arrangement.spacedBy(if (ui.compact) 16.dp else 36.dp)) {
            // The last chunk may be shorter than `columns`; its cards keep the same width and stay
            // aligned to the left.
            list.chunked(columns).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(ui.spacing), verticalAlignment = Alignment.Top) {
                    row.forEach { media -> PosterCard(media, { onOpen(media) }, width = poster) }
                }
            }
        }
    }
}

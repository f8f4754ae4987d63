/*
 * Builds the TV page for one person: a tall hero image with the name over it, an optional bio,
 * then the person's playlist items split into movie and series poster grids. TvPerson reads the
 * state from rememberPerson (found, wide, wideLooked, bio) and recomposes as each part arrives;
 * while found is null a spinner stands in for the sections. One FocusRequester per name is handed
 * to the first non-empty Section, which attaches it to its top-left poster, and an effect requests
 * focus once the list is non-empty. Section works out how many columns fit its width and chunks
 * the items into rows.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.ui.PersonPortrait
import fr.fenlaria.playmore.ui.personHeroUrl
import fr.fenlaria.playmore.ui.pm
import fr.fenlaria.playmore.ui.rememberPerson
import kotlinx.coroutines.delay

/** Page d'une personne sur la TV : en haut une grande image (large si disponible, sinon l'image
 *  floutée en fond et le portrait estompé sur les bords), le nom et la bio ; en dessous
 *  (fond noir, défilable) les éléments de la playlist répartis en "Films" / "Séries". */
@Composable
fun TvPerson(name: String, imagePath: String?, catalog: Catalog, onOpen: (Media) -> Unit) {
    val person = rememberPerson(name, catalog, wideWidth = 2400)
    val found = person.found
    // A null found counts as empty here, so both lists are empty while loading; the playlist area
    // below tells loading from empty by checking found itself.
    val movies = (found ?: emptyList()).filter { it.kind == Kind.MOVIE }
    val series = (found ?: emptyList()).filter { it.kind == Kind.SERIES }
    // Keyed on name, so each person gets a fresh requester, and the same one survives
    // recompositions of the page.
    val firstFocus = remember(name) { FocusRequester() }
    // Donne le focus à l'1ère vidéo dès que la playlist est trouvée.
    LaunchedEffect(person.found) {
        // The effect restarts whenever found changes, which cancels any pending delay from the
        // previous run.
        val list = person.found
        if (list == null || list.isEmpty()) return@LaunchedEffect
        // The short wait lets the sections compose and attach the requester first. runCatching
        // absorbs the exception requestFocus throws when no composable holds the requester.
        delay(120)
        runCatching { firstFocus.requestFocus() }
    }
    // The hero height sets both the box height and the fallback portrait size, 836 x 760 dp.
    val hero = 760.dp
    val heroUrl = personHeroUrl(imagePath, person.bio, "width=1400")
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).verticalScroll(rememberScrollState()),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── Hero : pleine largeur, le portrait s'estompe vers le fond noir ──
            Box(
                Modifier.fillMaxWidth().height(hero).clipToBounds(),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // There are three cases. With a wide image, it fills the width. With none but the
                // lookup done (wideLooked), a blurred backdrop and a faded portrait are drawn.
                // Otherwise only the gradient and the name show.
                val wide = person.wide
                if (wide != null) {
                    // The unbounded wrapContentHeight keeps the image's aspect at full width even
                    // when it is taller than the hero; clipToBounds on the box cuts off what hangs
                    // below.
                    AsyncImage(
                        model = wide, contentDescription = null,
                        modifier = Modifier.fillMaxWidth()
                            .wrapContentHeight(align = Alignment.Top, unbounded = true)
                            .align(Alignment.TopCenter),
                        contentScale = ContentScale.FillWidth,
                    )
                } else if (person.wideLooked) {
                    // The same picture, blurred and at 45% opacity, fills the whole box as a
                    // backdrop behind the portrait.
                    AsyncImage(
                        model = heroUrl, contentDescription = null,
                        modifier = Modifier.fillMaxSize().blur(60.dp).graphicsLayer { alpha = 0.45f },
                        contentScale = ContentScale.Crop,
                    )
                    // Offscreen compositing makes the DstIn mask below act only on the portrait's
                    // own layer; without it the mask would also erase the blurred backdrop drawn
                    // under it.
                    PersonPortrait(
                        heroUrl, name,
                        modifier = Modifier.align(Alignment.Center)
                            .size(hero * 1.1f, hero)
                            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                            .drawWithContent {
                                drawContent()
                                // DstIn keeps the portrait where the gradient is opaque. It is
                                // fully visible from 22% to 78% of its width and fades to nothing
                                // at both edges, about 184 dp each on the 836 dp portrait.
                                drawRect(
                                    brush = Brush.horizontalGradient(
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
                // Drawn over the image, this overlay is clear down to 266 dp, 55% black at about
                // 517 dp and solid black at 760 dp, so the name stays readable and the hero blends
                // into the black page.
                Box(
                    Modifier.fillMaxSize().background(Brush.verticalGradient(
                        0.35f to Color.Transparent,
                        0.68f to Color.Black.copy(alpha = 0.55f),
                        1f to Color.Black,
                    )),
                )
                // The box's BottomCenter alignment places the name at the foot of the hero, over
                // the darkest part of the overlay.
                Text(
                    name,
                    modifier = Modifier.padding(horizontal = TvM.gutter).padding(bottom = 4.dp),
                    style = pm(64f, weight = FontWeight.Bold).copy(
                        lineHeight = 76.sp,
                        shadow = Shadow(Color.Black.copy(alpha = 0.5f), blurRadius = 24f),
                    ),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
            // ── Bio ──
            person.bio?.let { bio ->
                Text(
                    bio.text,
                    style = pm(28f, color = Color.White.copy(alpha = 0.85f)).copy(lineHeight = 38.sp),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 820.dp).padding(horizontal = TvM.gutter),
                )
            }
        }
        // ── Playlist ──
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = TvM.gutter + TvM.safeX).padding(top = 28.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
        ) {
            // An empty list shows this message. The else branch below still runs, but both
            // sections stay hidden because movies and series are empty.
            if (found != null && found.isEmpty())
                Text("Rien dans votre playlist", style = pm(22f, color = Color.White.copy(alpha = 0.6f)))
            if (found == null) {
                Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(34.dp), color = Color.White, strokeWidth = 3.dp)
                }
            } else {
                if (movies.isNotEmpty()) {
                    Section("Films", movies, firstFocus, onOpen)
                }
                // Items whose kind is neither MOVIE nor SERIES appear in no section.
                if (series.isNotEmpty()) {
                    // L'1ère section prend le focus ; si elle est vide (films à 0), c'est hérité par les séries.
                    Section("Séries", series, if (movies.isEmpty()) firstFocus else null, onOpen)
                }
            }
        }
    }
}

/** Une section de la filmo : titre + rangée/grille des [items]. Le [firstFocus] (si non-null) est
 *  attaché au 1er poster pour le focus initial. */
@Composable
private fun Section(
    title: String,
    items: List<Media>,
    firstFocus: FocusRequester?,
    onOpen: (Media) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Adding one spacing to the width accounts for n posters having only n-1 gaps. With 1000
        // dp of width, 150 dp posters and 20 dp spacing, this gives 1020 / 170 = 6 columns, never
        // fewer than 1.
        val cols = kotlin.math.max(1, ((maxWidth + TvM.spacing) / (TvM.poster + TvM.spacing)).toInt())
        // The width left after the gaps is shared evenly: (1000 - 5 × 20) / 6 = 150 dp per column
        // in the example above.
        val colWidth = (maxWidth - TvM.spacing * (cols - 1)) / cols
        // This caps a column at 1.25 poster widths, for instance when the width is narrower than
        // one poster plus spacing and cols is forced to 1.
        val capped = colWidth.coerceAtMost(TvM.poster * 1.25f)
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Text(title, style = pm(36f, weight = FontWeight.Bold), modifier = Modifier.alignByBaseline())
                Text("${items.size} dans votre playlist", style = pm(22f, color = Color.White.copy(alpha = 0.6f)), modifier = Modifier.alignByBaseline())
            }
            Column(Modifier.padding(vertical = 30.dp), verticalArrangement = Arrangement.spacedBy(36.dp)) {
                // chunked leaves the last row shorter when the count doesn't divide evenly; its
                // posters keep the same width and line up from the start.
                items.chunked(cols).forEachIndexed { r, row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(TvM.spacing)) {
                        row.forEachIndexed { i, m ->
                            val priority = if (r == 0 && i == 0 && firstFocus != null) Modifier.focusRequester(firstFocus) else Modifier
                            TvPoster(m, priority, capped) { onOpen(m) }
                        }
                    }
                }
            }
        }
    }
}

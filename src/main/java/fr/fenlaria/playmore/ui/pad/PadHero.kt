/*
 * Builds the featured carousel at the top of the pad screen, plus buttons reused elsewhere.
 * padFeatured chooses up to eight recent titles. PadHero shows them but does not own the current
 * index: auto-advance, swipes and arrows all report a new index through onIndex, and the caller
 * passes it back in. Each slide crossfades artwork and text taken from DetailsCache, falling back
 * to the Media fields. HeroText's buttons hand movies to onPlay and send everything else to
 * onOpen. The AmbientBackdrop value draws a media item's best available image full-size, enlarged,
 * faded, blurred and slightly oversaturated as a backdrop (AmbientGlow's picture); null media
 * draws nothing. Cached details are checked before the item's own images.
 */
package fr.fenlaria.playmore.ui.pad

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.MovieItem
import fr.fenlaria.playmore.core.PlayRequest
import fr.fenlaria.playmore.core.SeriesItem
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.Titles
import fr.fenlaria.playmore.ui.Artwork
import fr.fenlaria.playmore.ui.DetailsCache
import fr.fenlaria.playmore.ui.Lucide
import fr.fenlaria.playmore.ui.M
import fr.fenlaria.playmore.ui.PmText
import fr.fenlaria.playmore.ui.pm
import fr.fenlaria.playmore.ui.pressable
import fr.fenlaria.playmore.ui.tv.softFade
import kotlinx.coroutines.delay

/**
 * With PadHeroTop applied as top padding before this height, the hero takes 736 dp of vertical
 * space in total.
 */
val PadHeroHeight = 640.dp
val PadHeroTop = 96.dp

// Blurred, enlarged backdrop drawn behind the hero content.
internal val AmbientBackdrop: @Composable (Media?) -> Unit = { media ->
    if (media != null) {
        val details = DetailsCache.cached(media)
        // Fallback order: cached backdrop, then a series item's own backdrop, then cached poster,
        // then the item's poster.
        val backdrop = details?.backdrop
            ?: (media as? SeriesItem)?.backdrop ?: details?.poster ?: media.poster
        Artwork(
            backdrop, media.title,
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Enlarges the image by 40% on each axis and draws it at 60% opacity.
                    scaleX = 1.4f; scaleY = 1.4f; alpha = 0.6f
                }
                .blur(90.dp),
            showPlaceholder = false,
            colorFilter = ColorFilter.colorMatrix(
                ColorMatrix().apply { setToSaturation(1.2f) }
            ),
        )
    }
}

/** Featured picks: recent entries rated 6.5 or more first, then the rest, at most 8. */
fun padFeatured(catalog: Catalog, kind: Kind): List<Media> {
    // Strong entries keep their recent order and come first. A null rating counts as 0.0, so it
    // always lands in the second group. For example, ratings [5.0, 7.2, null, 6.5] become [7.2,
    // 6.5, 5.0, null]. Fewer than eight items come back when recent returns fewer.
    val recent = catalog.recent(kind, 16)
    val strong = recent.filter { (it.rating ?: 0.0) >= 6.5 }
    val ranked = strong + recent.filter { (it.rating ?: 0.0) < 6.5 }
    return ranked.take(8)
}

@Composable
fun PadHero(
    featured: List<Media>,
    src: Source,
    myList: List<String>,
    index: Int,
    onIndex: (Int) -> Unit,
    onOpen: (Media) -> Unit,
    onPlay: (PlayRequest) -> Unit,
    onToggleList: (String) -> Unit
) {
    val size = featured.size
    // Restarts whenever the featured list changes, so details such as backdrops and plots can be
    // cached before their slide appears.
    LaunchedEffect(featured) { featured.forEach { DetailsCache.prefetch(src, it) } }
    // Keyed on index, so any index change (timer, swipe or arrow) cancels and restarts the
    // 9-second countdown. With size 5 and index 4 it calls onIndex(0). With zero or one item it
    // never advances.
    LaunchedEffect(index, size) {
        if (size > 1) {
            delay(9000)
            onIndex((index + 1) % size)
        }
    }
    // Adding size before the modulo lets a negative step wrap around: index 0, d = -1, size 5
    // gives (0 - 1 + 5) % 5 = 4. The size guard avoids a modulo by zero.
    val step = { d: Int -> if (size > 0) onIndex((index + d + size) % size) }

    Box(
        Modifier
            .padding(top = PadHeroTop)
            .padding(horizontal = M.gutter)
            .fillMaxWidth()
            .height(PadHeroHeight)
            .clip(RoundedCornerShape(36.dp))
            .background(Color.White.copy(alpha = 0.04f))
            .pointerInput(size) {
                // The accumulated horizontal drag is reset at each gesture start. On release, more
                // than 50 dp to the left moves forward and more than 50 dp to the right moves
                // back. Shorter drags change nothing.
                var drag = 0f
                detectHorizontalDragGestures(
                    onDragStart = { drag = 0f },
                    onDragEnd = { if (drag < -50.dp.toPx()) step(1) else if (drag > 50.dp.toPx()) step(-1) }
                ) { _, d -> drag += d }
            }
    ) {
        // An empty list draws only the translucent rounded background, with no slide, arrows or
        // dots.
        if (size == 0) return@Box
        // The index is clamped so an out-of-range value from the caller still shows a slide. The
        // crossfade is keyed on the Media item itself and lasts 600 ms.
        Crossfade(featured[index.coerceIn(0, size - 1)], animationSpec = tween(600), label = "hero") { m ->
            val det = DetailsCache.cached(m)
            // The backdrop comes from cached details first, then from a series' own backdrop. A
            // movie without cached details falls through to the poster chain below.
            val bg = det?.backdrop ?: (m as? SeriesItem)?.backdrop
            Box(
                Modifier.fillMaxSize().clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { onOpen(m) }
            ) {
                Artwork(bg ?: det?.poster ?: m.poster, m.title, Modifier.fillMaxSize(), showTitle = false)
                // soft vertical fade to the background + left-to-right shade behind the text
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(*softFade(0.35f, 1f))
                    )
                )
                // This shade is darkest at the left edge and clear from 60% of the width onward.
                // That darkens the area behind the bottom-start text block.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.horizontalGradient(
                            0f to Color.Black.copy(alpha = 0.45f),
                            0.3f to Color.Black.copy(alpha = 0.2f),
                            0.6f to Color.Transparent
                        )
                    )
                )
                HeroText(m, myList, onOpen, onPlay, onToggleList)
            }
        }
        // side arrows
        if (size > 1) {
            // The arrows appear only when there is something to switch to. The weighted spacer
            // pushes them to the two sides.
            Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                HeroArrow("chevron-left") { step(-1) }
                Spacer(Modifier.weight(1f))
                HeroArrow("chevron-right") { step(1) }
            }
        }
        // page dots, the current one brighter
        Row(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(7.7.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One dot per item. Brightness compares against the raw index, not the clamped one
            // used for the slide.
            repeat(size) { i ->
                Box(
                    Modifier.size(7.dp).clip(CircleShape)
                        .background(Color.White.copy(alpha = if (i == index) 0.95f else 0.35f))
                )
            }
        }
    }
}

/**
 * Lays out the slide's caption, title, metadata line, plot and action buttons in the bottom-start
 * corner of the slide box.
 */
@Composable
private fun BoxScope.HeroText(
    m: Media,
    myList: List<String>,
    onOpen: (Media) -> Unit,
    onPlay: (PlayRequest) -> Unit,
    onToggleList: (String) -> Unit
) {
    // This may still be null if the prefetch has not finished. Every use below therefore falls
    // back to the Media fields.
    val det = DetailsCache.cached(m)
    Column(
        Modifier.align(Alignment.BottomStart).padding(start = M.gutter, end = M.gutter, bottom = 44.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("${if (m.kind == Kind.MOVIE) "FILM À LA UNE" else "SÉRIE À LA UNE"}",
            style = pm(PmText.caption, FontWeight.Bold, Color.White.copy(alpha = 0.75f)))
        Text(m.title.uppercase(),
            style = pm(size = 50f).copy(lineHeight = 60.sp),
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The metadata line holds the type label, the genres returned by Titles.genres with a
        // limit argument of 2, and the year only when it is non-null, all joined with " · ".
        val meta = buildList {
            add(if (m.kind == Kind.MOVIE) "Film" else "Série TV")
            addAll(Titles.genres(det?.genre ?: m.genre, 2))
            m.year?.let { add(it) }
        }
        Text(meta.joinToString(" · "), style = pm(PmText.subheadline, color = Color.White.copy(alpha = 0.8f)))
        // Only details or a SeriesItem supply a plot. A movie without cached details shows no plot
        // line.
        val plot = det?.plot ?: (m as? SeriesItem)?.plot
        if (plot != null) {
            Text(plot, maxLines = 3, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 560.dp),
                style = pm(PmText.body, color = Color.White.copy(alpha = 0.85f)).copy(lineHeight = 22.sp))
        }
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only a MovieItem starts playback directly, with an id of the form "movie:" plus its
            // id. Any other item opens its detail view instead.
            PlayPill(if (m.kind == Kind.MOVIE) "Regarder" else "Voir les épisodes") {
                if (m is MovieItem) {
                    // The artwork sent with the play request prefers the cached backdrop over the
                    // poster.
                    val head = det?.backdrop ?: m.poster
                    onPlay(PlayRequest("movie:${m.id}", m.url, m.title, image = head, mediaKey = m.key, year = m.year))
                } else onOpen(m)
            }
            // The icon shows whether the key is in the caller-owned list. Toggling passes only the
            // key, and the caller updates myList.
            CircleButton(if (m.key in myList) "check" else "plus") { onToggleList(m.key) }
            CircleButton("info") { onOpen(m) }
        }
    }
}

@Composable
private fun HeroArrow(icon: String, onClick: () -> Unit) {
    Box(
        Modifier.size(44.dp, 64.dp).pressable(onClick),
        contentAlignment = Alignment.Center
    ) { Lucide(icon, size = 24.dp, tint = Color.White.copy(alpha = 0.8f)) }
}

@Composable
fun PlayPill(label: String, progress: Float? = null, onClick: () -> Unit) {
    Row(
        Modifier.height(48.dp).clip(RoundedCornerShape(50)).background(Color.White)
            .pressable(onClick).padding(horizontal = 26.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Lucide("play-fill", size = 16.dp, tint = Color.Black)
        if (progress != null) {
            Box(Modifier.width(46.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color.Black.copy(alpha = 0.2f))) {
                Box(Modifier.fillMaxHeight().fillMaxWidth(progress.coerceIn(0f, 1f)).background(Color.Black))
            }
        }
        Text(label, style = pm(PmText.headline, FontWeight.SemiBold, Color.Black), maxLines = 1)
    }
}

@Composable
fun CircleButton(icon: String, onClick: () -> Unit) {
    Box(
        Modifier.size(48.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.16f)).pressable(onClick),
        contentAlignment = Alignment.Center
    ) { Lucide(icon, size = 22.dp) }
}

/** Tall crossfading blurred backdrop (AmbientBackdrop) that fades to black at the bottom. */
@Composable
fun AmbientGlow(tint: Media?, modifier: Modifier = Modifier) {
    // A fixed 900 dp tall box whose clipToBounds keeps the full-size artwork inside it. The
    // crossfade lasts 800 ms. A null media shows only the gradient.
    Box(modifier.fillMaxWidth().height(900.dp).clipToBounds(), contentAlignment = Alignment.TopStart) {
        Crossfade(tint, animationSpec = tween(800), label = "glow") { media ->
            AmbientBackdrop(media)
        }
        // The overlay is clear at the top, half black at 45% of the height, and solid black at the
        // bottom edge.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Transparent, 0.45f to Color.Black.copy(alpha = 0.5f), 1f to Color.Black)))
    }
}

/*
 * Shared Compose building blocks for the app's screens: icons, buttons, chips, artwork with a
 * generated placeholder, poster and wide cards, and horizontal shelves. Sizes come from the
 * `Metrics` in `LocalMetrics`, read through `M`, so one provided value rescales every card and
 * shelf. Icons are SVG assets decoded by one process-wide Coil loader that is built on first use.
 * Cards draw their pictures through `Artwork`, which keeps a hue gradient and an optional title
 * underneath until a remote image loads or fails. Shelves lay out `PosterCard`, `RankedPoster` and
 * `MoreTile` items in a `LazyRow`, and all of them share the `pressable` scale feedback.
 */
package fr.fenlaria.playmore.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import fr.fenlaria.playmore.core.Media

/** Layout metrics for the current window; phone metrics unless provided. */
val LocalMetrics = staticCompositionLocalOf { Metrics.phone }

/**
 * Reads the nearest provided `Metrics`, so it can only be read during composition; outside any
 * provider it yields `Metrics.phone`.
 */
val M: Metrics @Composable get() = LocalMetrics.current

// Shared image loader able to decode SVG (used for the Lucide icons).
private var svgLoader: ImageLoader? = null
/**
 * Built lazily on the first call and reused after that. It uses the application context, so the
 * cached loader does not keep the calling Activity alive.
 */
private fun svg(context: Context) = svgLoader ?: ImageLoader.Builder(context.applicationContext)
    .components { add(SvgDecoder.Factory()) }
    .build().also { svgLoader = it }

/** Lucide icon loaded from the bundled SVG assets and tinted; `color` is another name for `tint`. */
@Composable
fun Lucide(name: String, modifier: Modifier? = Modifier, size: Dp = 24.dp, tint: Color = Color.White, color: Color = tint) {
    val context = LocalContext.current
    // The asset file is resolved as `lucide/<name>.svg`. The null content description marks the
    // icon as decorative. The tint filter recolours every drawn pixel of the SVG, whatever colours
    // it declares.
    AsyncImage(
        model = "file:///android_asset/lucide/$name.svg",
        contentDescription = null,
        imageLoader = svg(context),
        modifier = (modifier ?: Modifier).size(size),
        colorFilter = ColorFilter.tint(color),
    )
}

/**
 * Screen header whose text is always shown uppercased, with an optional trailing slot for action
 * buttons.
 */
@Composable
fun PageTitle(text: String, modifier: Modifier = Modifier, actions: @Composable () -> Unit = {}) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 12.dp, end = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The 1f weight makes the title take all width the actions leave, which pushes `actions`
        // to the end of the row.
        Text(
            text = text.uppercase(),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.headlineLarge,
        )
        actions()
    }
}

/** Circular icon button on a translucent dark background. */
@Composable
fun RoundButton(icon: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Fixed 40dp circle; the clip comes before the background and the click, so both the fill and
    // the ripple stay inside the circle.
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(Color(0x66000000))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Lucide(icon, size = 20.dp) }
}

/** Stable pseudo-random hue (0..1) from a title, for the local placeholder. */
fun hue(s: String): Float {
    // `h` stays in 0..359 after each step, so `h * 31 + codePoint` never exceeds the Int range.
    // For "AB": 65 after 'A', then (65*31+66)%360 = 281, giving 281/360 ≈ 0.78; an empty title
    // gives 0.
    var h = 0
    s.codePoints().forEach { h = (h * 31 + it) % 360 }
    return (h / 360f)
}

/**
 * Image slot with a hue placeholder. Only URLs starting with "http" are loaded; null or other
 * strings show the placeholder and the title. `padded` fits a logo inside a 4dp inset, `dim`
 * darkens the picture, and `showPlaceholder = false` leaves the slot clear until the image loads.
 */
@Composable
fun Artwork(
    url: String?,
    title: String,
    modifier: Modifier = Modifier,
    fit: Boolean = false,
    showTitle: Boolean = true,
    colorFilter: ColorFilter? = null,
    padded: Boolean = false,
    dim: Boolean = false,
    showPlaceholder: Boolean = true,
) {
    // A padded logo is always fitted.
    val contain = fit || padded
    // Keyed on `url`, so both flags reset when a different image is passed. Otherwise a failure
    // on an earlier URL would keep the new one from loading.
    var showFallback by remember(url) { mutableStateOf(url == null || !url.startsWith("http")) }
    // Set only by a successful load; it matters only for fitted images, whose letterboxed area
    // would otherwise show the placeholder.
    var loaded by remember(url) { mutableStateOf(false) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Hue gradient placeholder, hidden only once a fitted image has loaded.
        if (showPlaceholder && (!contain || !loaded)) {
            // The hue is scaled back to degrees for `Color.hsv`. The same title always yields the
            // same gradient, lighter at the start and darker at the end.
            val h = hue(title) * 360f
            Box(Modifier
                .matchParentSize()
                .background(Brush.linearGradient(listOf(
                    Color.hsv(h, 0.35f, 0.32f), Color.hsv(h, 0.45f, 0.14f))
                ))
            )
            // The title is shown only while no remote image is being loaded or shown, so it never
            // appears under a picture.
            if (showTitle && showFallback) {
                Text(
                    text = title.uppercase(),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(10.dp),
                    style = pm(PmText.headline, FontWeight.SemiBold, Color.White.copy(alpha = 0.85f)),
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                )
            }
        }
        if (!showFallback) {
            // In crop mode the placeholder stays underneath the image, so it shows through while
            // loading and through transparent pixels. `colorFilter` tints only the image, never the
            // placeholder.
            AsyncImage(
                model = url,
                contentDescription = title,
                modifier = Modifier.matchParentSize().then(if (padded) Modifier.padding(4.dp) else Modifier),
                onSuccess = { loaded = true },
                onError = { showFallback = true }, // fall back to the placeholder
                contentScale = if (contain) ContentScale.Fit else ContentScale.Crop,
                colorFilter = colorFilter,
            )
            if (dim) Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.25f)))
        }
    }
}

/** Selectable pill; the selected one is drawn white with black text. */
@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // `RoundedCornerShape(50)` is 50 percent of the height, so both ends are fully rounded
    // whatever the text length.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) Color.White else Pm.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            color = if (selected) Color.Black else Color.White,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
        )
    }
}

/** White rounded call-to-action button; card-coloured when disabled. */
@Composable
fun PrimaryButton(
    text: String,
    action: () -> Unit,
    modifier: Modifier = Modifier,
    systemImage: String? = "play-fill",
    enabled: Boolean = true,
) {
    // With `enabled` false, `clickable` ignores taps, and the background and text switch to the
    // card and secondary colours.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) Color.White else Pm.card)
            .clickable(enabled = enabled, onClick = action)
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Passing a null icon drops both the icon and its 8dp gap, so the text stays centred on
        // its own.
        if (systemImage != null) {
            Lucide(systemImage, size = 18.dp, tint = Color.Black)
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = text,
            color = if (enabled) Color.Black else Pm.secondary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** A 160dp full-width fade from transparent to black. */
@Composable
fun BottomFade(modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, then full width and the 160dp height.
    Box(
        modifier
            .fillMaxWidth()
            .height(160.dp)
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black))),
    )
}

/** Top inset: the status bar height, but never less than 59dp. */
@Composable
fun topInset(): Dp =
    maxOf(
        WindowInsets.statusBars
            .asPaddingValues()
            .calculateTopPadding(),
        59.dp,
    )

/**
 * Portrait poster at a 2:3 ratio: a 100dp width gives 150dp height. A non-null `rank` hands the
 * whole drawing to `RankedPoster` and returns early.
 */
@Composable
fun PosterCard(media: Media, onClick: () -> Unit, modifier: Modifier = Modifier,
               rank: Int? = null, width: Dp = M.poster) {
    if (rank != null) { RankedPoster(media, rank, onClick, width); return }
    Artwork(
        url = media.poster, title = media.title,
        modifier = modifier
            .width(width)
            .height(width * 1.5f)
            .clip(RoundedCornerShape(M.corner))
            .pressable(onClick),
    )
}

/** Press feedback: scales to 0.96 while pressed and springs back on release. */
fun Modifier.pressable(onClick: () -> Unit): Modifier = composed {
    // `composed` gives each use site its own remembered interaction source. Without it, one source
    // would be shared by every element using the modifier.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Spring toward 0.96 while pressed and back to 1 on release. Stiffness 600 keeps the bounce
    // short.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = spring(stiffness = 600f),
        label = "press",
    )
    // The scale is applied in the graphics layer, so it does not change layout size. `indication =
    // null` removes the ripple, leaving the scale as the only feedback.
    this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(interactionSource = source, indication = null, onClick = onClick)
}

/**
 * A poster with a large rank numeral anchored at the bottom-start corner, to
 * the left of the inset card. Geometry scales with the width. The numeral is
 * drawn white and a DstIn gradient fades it from opaque in its upper part to
 * 8% at the bottom.
 */
@Composable
fun RankedPoster(media: Media, rank: Int, onClick: () -> Unit, width: Dp = M.poster) {
    // Every offset is a fraction of the width, read as a plain number. For 100dp: 34dp start
    // inset, a 78-unit numeral, 12dp downward shift.
    val w = width.value
    // The outer box grows to the inset card plus its start padding, and the numeral is aligned to
    // that box's bottom-start corner.
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        // Inset the card so the numeral sits to its left.
        Box(modifier = Modifier.padding(start = (0.34f * w).dp), contentAlignment = Alignment.TopStart) {
            Artwork(
                url = media.poster, title = media.title,
                modifier = Modifier
                    .width(width)
                    .height(width * 1.5f)
                    .clip(RoundedCornerShape(M.corner))
                    .pressable(onClick),
            )
        }
        // The line height is 1.22 times the size (78 → 95.16sp) so the glyph is not clipped at the
        // top.
        val numeralSize = 0.78f * w
        // Ranks of 10 or more shift 22% of the width to the left instead of 4%, so the second
        // digit does not cover more of the card.
        Text(
            text = "$rank",
            modifier = Modifier
                .align(Alignment.BottomStart)
                .offset(x = if (rank >= 10) (-0.22f * w).dp else (-0.04f * w).dp, y = (0.12f * w).dp)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // The offscreen layer makes `DstIn` mask only the numeral's own pixels.
                    // Without it, the gradient would also cut into the poster behind the text.
                    drawContent()
                    // `DstIn` keeps the text's pixels scaled by the gradient's alpha: fully opaque
                    // down to 45% of the height, fading to 8% at 95%, and 8% below that.
                    drawRect(
                        brush = Brush.verticalGradient(
                            0.45f to Color.White,
                            0.95f to Color.White.copy(alpha = 0.08f),
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                },
            // Light numeral at 78% of the poster width.
            style = pm(numeralSize, FontWeight.Light).copy(lineHeight = (numeralSize * 1.22f).sp),
        )
    }
}


/**
 * Titled horizontal row. `onClick` makes the title tappable and adds a chevron; `onMore` appends a
 * trailing `MoreTile` after the caller's items.
 */
@Composable
fun Shelf(title: String, onClick: (() -> Unit)? = null, onMore: (() -> Unit)? = null,
          shelf: LazyListScope.() -> Unit) {
    // Compact metrics tighten the gap between header and row from 16dp to 10dp and use a smaller
    // title style.
    Column(verticalArrangement = Arrangement.spacedBy(if (M.compact) 10.dp else 16.dp), horizontalAlignment = Alignment.Start) {
        // An empty title omits the header row entirely, leaving just the items.
        if (title.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .padding(horizontal = M.gutter)
                    .then(if (onClick != null) Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() }, indication = null,
                        onClick = onClick) else Modifier),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // `fill = false` lets the title shrink to its text so the chevron sits right after
                // it, while long titles still get ellipsized.
                Text(title, modifier = Modifier.weight(1f, fill = false),
                    style = pm(if (M.compact) PmText.headline else PmText.title3, FontWeight.SemiBold),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
                // Chevron marks a title that can be opened.
                if (onClick != null) Lucide("chevron-right", size = 16.dp, tint = Pm.secondary)
            }
        }
        // The gutter is content padding, not outer padding, so items scroll to the screen edges
        // but start and end aligned with the header.
        LazyRow(contentPadding = PaddingValues(horizontal = M.gutter), horizontalArrangement = Arrangement.spacedBy(M.spacing), verticalAlignment = Alignment.Top) {
            shelf()
            if (onMore != null) item { ShelfMoreItem(onMore) }
        }
    }
}

/**
 * Poster row capped at 20 items. Nothing is drawn for an empty list, not even the title.
 */
@Composable
fun PosterShelf(title: String, items: List<Media>, onOpen: (Media) -> Unit,
                ranked: Boolean = false, onMore: (() -> Unit)? = null) {
    if (items.isEmpty()) return
    val shown = items.take(20)
    // Given `onMore`, the header always opens it, but the trailing tile only appears when there
    // are more than 20 items.
    Shelf(title = title, onClick = onMore, onMore = if (items.size > 20) onMore else null) {
        // For key "abc" at index 3 the key becomes "abc#3". The index suffix keeps keys unique
        // when the same media appears twice, which `LazyRow` requires.
        items(shown.size, key = { shown[it].key + "#$it" }) { i ->  // index disambiguates duplicate keys
            PosterShelfItem(shown, ranked, onOpen, i)
        }
    }
}

/** The trailing "see more" tile: a ghost card with a big chevron. */
@Composable
fun MoreTile(onClick: () -> Unit) {
    // Same 1.5×poster height as a `PosterCard` and 80% of its width, so the tile lines up with the
    // posters in a row.
    Column(
        modifier = Modifier
            .width(M.poster * 0.8f)
            .height(M.poster * 1.5f)
            .pressable(onClick),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(56.dp).clip(CircleShape)
                .background(Color.White.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) { Lucide("chevron-right", size = 22.dp) }
        Spacer(Modifier.height(10.dp))
        Text("Voir plus", style = pm(PmText.caption))
    }
}

/** Landscape 16:9 tile with the title, an optional progress bar and caption. */
@Composable
fun WideCard(image: String?, backdrop: String?, title: String, caption: String? = null,
             progress: Float? = null, onClick: () -> Unit) {
    // The height is 9/16 of the width: a 240dp width gives 135dp. The corner clip and press scale
    // apply to all the layers inside.
    Box(modifier = Modifier.width(M.wide).height(M.wide * 9f / 16f)
        .clip(RoundedCornerShape(M.corner))
        .pressable(onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // A wide image fills the tile cropped. With no image, both layers below load `backdrop`
        // instead.
        if (image != null) {
            Artwork(url = image, title = title, modifier = Modifier.matchParentSize(), fit = false, showTitle = false)
        } else {
            // No image: a stretched, blurred backdrop behind the same
            // artwork pinned to the right.
            Artwork(
                url = backdrop, title = title,
                modifier = Modifier
                    .matchParentSize()
                    .blur(30.dp)
                    .graphicsLayer { alpha = 0.8f },
                fit = false,
                showTitle = false,
            )
            // The pinned copy takes the full height minus the vertical inset, at a 2:3 ratio. With
            // a 240dp width: 14.4dp end and 12dp top and bottom padding, so it is 111dp tall and
            // 74dp wide.
            Artwork(
                url = backdrop, title = title,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    // Inset the poster from the end, top and bottom edges.
                    .padding(end = M.wide * 0.06f).padding(vertical = M.wide * 0.05f)
                    .fillMaxHeight()
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(6.dp)),
                fit = false,
                showTitle = false,
            )

        }
        // Scrim over the picture: clear for the upper half, then up to 85% black at the bottom,
        // behind the title and caption.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(0.5f to Color.Transparent, 1.0f to Color.Black.copy(alpha = 0.85f))
                )
        )
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title.uppercase(),
                style = pm(PmText.subheadline),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The row takes space only when `progress` or `caption` is set; both may appear side
            // by side.
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Progress bar in the caption row when progress is known
                progress?.let {
                    Lucide("play-fill", size = 12.dp)
                    Box(modifier = Modifier.width(44.dp).height(4.dp)
                        .clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.3f))
                    ) {
                        // Progress is clamped to 0..1 before sizing the fill, so 0.5 fills 22dp of
                        // the 44dp track, and out-of-range values fill none or all of it.
                        Box(Modifier.fillMaxHeight().fillMaxWidth(progress.coerceIn(0f, 1f)).background(Color.White))
                    }
                }
                caption?.let {
                    Text(text = it, style = pm(PmText.caption, color = Color.White.copy(alpha = 0.75f)), maxLines = 1 )
                }
            }
        }
    }

}

/** Round back button with a left chevron, drawn over the content. */
@Composable
fun BackCircle(onBack: () -> Unit, modifier: Modifier = Modifier) = RoundButton("chevron-left", onBack, modifier)

/** Tablet back control: a left chevron and "Retour" in a translucent pill, under the top inset. */
@Composable
fun PadBack(onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(start = M.gutter, top = topInset() + 8.dp)
            .clip(RoundedCornerShape(50))
            .background(Color(0x66000000))
            .pressable(onBack)
            .padding(start = 10.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Lucide("chevron-left", size = 20.dp)
        Text("Retour", style = pm(PmText.callout, FontWeight.SemiBold))
    }
}

/** Centred message for an empty list: a large dim icon, a title and an explanation. */
@Composable
fun EmptyState(icon: String, title: String, text: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Lucide(icon, size = 44.dp, tint = Pm.secondary)
        Text(title, style = pm(PmText.headline + 1, FontWeight.SemiBold), textAlign = TextAlign.Center)
        Text(text, style = pm(PmText.subheadline, color = Pm.secondary), textAlign = TextAlign.Center)
    }
}

/** On/off switch: a green track when on, the white knob sliding from one end to the other. */
@Composable
fun IosSwitch(isOn: Boolean, onChange: (Boolean) -> Unit) {
    val x by animateDpAsState(if (isOn) 22.dp else 2.dp, label = "switch")
    Box(
        Modifier.size(51.dp, 31.dp).clip(RoundedCornerShape(50))
            .background(if (isOn) Color(0xFF30D158) else Color(0xFF39393D))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onChange(!isOn) },
    ) {
        Box(Modifier.offset(x = x, y = 2.dp).size(27.dp).clip(CircleShape).background(Color.White))
    }
}

/**
 * Settings row with a switch. `detail` (or `info`) is shown under the title; a disabled row keeps
 * its value but fades and ignores taps. On TV it is a plate with the TV switch.
 */
@Composable
fun ToggleRow(
    title: String,
    checked: Boolean,
    enabled: Boolean = true,
    detail: String? = null,
    info: String? = null,
    onToggle: (Boolean) -> Unit,
) {
    val note = detail ?: info
    if (LocalTvForm.current) {
        TvPlate(enabled = enabled, onClick = { onToggle(!checked) }) { fg, accent ->
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, style = pm(29f, FontWeight.Medium, fg), maxLines = 1, overflow = TextOverflow.Ellipsis)
                note?.let { Text(it, style = pm(22f, color = accent)) }
            }
            TvSwitch(checked)
        }
        return
    }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 46.dp).graphicsLayer { alpha = if (enabled) 1f else 0.35f }
            .padding(start = 16.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = pm(PmText.callout))
            note?.let { Text(it, style = pm(PmText.caption, color = Pm.secondary)) }
        }
        IosSwitch(checked) { if (enabled) onToggle(it) }
    }
}

/** A profile's round avatar: its photo, or the first letter of its name on the name's gradient. */
@Composable
fun ProfileDot(name: String, photoBytes: ByteArray?, size: Int = 36) {
    // Decoded once per byte array; bytes that do not decode fall back to the letter.
    val photo = remember(photoBytes) {
        photoBytes?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }.getOrNull() }
    }
    Box(Modifier.size(size.dp).clip(CircleShape).background(nameGradient(name)), contentAlignment = Alignment.Center) {
        if (photo != null) Image(photo, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(name.take(1).uppercase(), style = pm(size * 0.45f, FontWeight.SemiBold))
    }
}

/** Rounds the corners by `n` dp and clips the content to them. */
fun Modifier.pmRadius(n: Int): Modifier = clip(RoundedCornerShape(n.dp))

/*
 * Builds a black section header with the logo and a "Films"/"Séries" label, set above a looping
 * stack of featured cards that the user swipes sideways. FeaturedDeck picks up to 12 recent titles
 * and stores a fractional deck position in an Animatable. Drags move that position and a spring
 * settles it on a whole card. The current card comes from wrapping the rounded position by the
 * card count, and it drives haptics, detail prefetching, the tap target and the ambient crossfade.
 * DeckCard draws each card, whose chips use compactDuration.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.zIndex
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.Titles
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * En-tête de section : panneaux noirs avec logo et libellé
 * "Films"/"Séries", au-dessus d'une pile de cartes mises en avant
 * que l'on fait défiler latéralement.
 */
@Composable
fun FeaturedDeck(kind: Kind, catalog: Catalog, src: Source, onOpen: (Media) -> Unit) {
    val density = LocalDensity.current
    var widthPx by remember { mutableStateOf(0) }
    // Once measured, the real width replaces the 402dp fallback, and every size below follows it
    // on the next composition.
    val width = if (widthPx == 0) 402.dp else with(density) { widthPx.toDp() } // 0 tant que non mesuré (1ère composition)
    // Dimensions de référence pour une largeur de 402 ; tout est décalé
    // de `iH` vers le bas.
    val iH = topInset() - 59.dp
    // At 402dp wide the card is 322dp, so fH = round(1.565 × 322) = 504dp and fY = iH + 140dp.
    val fW = width - 80.dp
    // Hauteur de carte proportionnelle à sa largeur, arrondie à l'entier.
    val fH = (1.565f * fW.value).roundToInt().dp
    // Haut de la carte.
    val fY = iH + 140.dp
    // Scale factor passed to DeckPanel, e.g. 1.0 at 402dp and 0.5 at 201dp.
    val s = width.value / 402f // facteur de redimensionnement par rapport à la maquette
    // Cartes récentes, les mieux notées (≥ 6) d'abord ; on garde celles
    // avec affiche s'il y en a au moins 3.
    val cards = remember(kind, catalog) {
        val recent = catalog.recent(kind, 24)
        // A missing rating counts as 0, so unrated titles join the second group; both groups keep
        // the order returned by recent().
        val ranked = recent.filter { (it.rating ?: 0.0) >= 6 } + recent.filter { (it.rating ?: 0.0) < 6 }
        // With fewer than 3 posters the whole ranked list is kept, so cards may lack artwork
        // rather than the deck showing one or two cards.
        val withPoster = ranked.filter { it.poster != null }
        (if (withPoster.size >= 3) withPoster else ranked).take(12)
    }
    // Position flottante : 0 = première carte, ±1 = voisines latérales.
    val index = remember(cards) { Animatable(0f) }
    // Drag callbacks launch the Animatable updates in this scope, since snapTo and animateTo are
    // suspend functions.
    val scope = rememberCoroutineScope()
    // One card step is 42% of the card width, e.g. 135.24dp at 322dp; a drag of one step moves the
    // position by exactly 1.
    val stepDp = 0.42f * fW
    val stepPx = with(density) { stepDp.toPx() }
    // Retour haptique au passage sur une nouvelle carte.
    val haptics = LocalHapticFeedback.current
    val n = cards.size
    // Double modulo keeps the index in 0..n-1 for negative positions, e.g. n = 12 and position
    // -1.4 → round -1 → (-1 % 12 + 12) % 12 = 11.
    val cur = if (n == 0) 0 else ((index.value.roundToInt() % n) + n) % n
    // Keyed on cur, so the haptic fires only when the rounded card changes, not on every drag
    // frame.
    LaunchedEffect(cur) { if (n > 0) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove) }
    // Préchargement des détails de la carte courante et de ses voisines.
    LaunchedEffect(cur, cards) {
        // Covers the current card, the next two and the previous one; with cur = 0 and n = 12 that
        // is cards 0, 1, 2 and 11.
        for (o in listOf(0, 1, 2, -1)) {
            if (n > 0) DetailsCache.prefetch(src, cards[(((cur + o) % n) + n) % n])
        }
    }
    // Total height is fY + fH + 40dp, e.g. 684dp at 402dp wide with iH = 0.
    Box(
        Modifier
            .fillMaxWidth()
            .height(fY + fH + 40.dp)   // marge sous la carte
            .background(Color.Black)
            .clipToBounds()
            .onSizeChanged { widthPx = it.width },
        contentAlignment = Alignment.TopStart,
    ) {
        // Ambiance : fondu sur la carte courante, puis voilage noir.
        Box(Modifier.fillMaxWidth().height(iH + 200.dp).clipToBounds(), contentAlignment = Alignment.TopStart) {
            Box(Modifier.matchParentSize().background(Color.Black))
            // Keyed on the current card, so a 500ms crossfade runs each time cur changes, between
            // the plain black base and the 28% black veil above it.
            Crossfade(targetState = cards.getOrNull(cur), animationSpec = tween(500), label = "ambient") { _ ->
                Box(Modifier.fillMaxSize().background(Color.Black))
            }
            Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.28f)))
        }
        // Panneau noir derrière la carte.
        Box(Modifier.fillMaxSize().background(Color.Black, DeckPanel((iH + 118.5f.dp).value, (iH + 61.dp).value, s)))
        // Zone du logo + du sélecteur Films/Séries.
        Box(
            Modifier
                .fillMaxWidth()
                .height(41.dp)
                .offset(y = iH + 73.5f.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // At scale 0.68 the logo is about 82.5 × 16.1dp, so it is centred on x = 64dp, y =
            // 15dp by subtracting half of each size.
            val lw = logotypeWidth(0.68f); val lh = logotypeHeight(0.68f)
            PlaymoreLogotype(0.68f, Modifier.offset(x = 64.dp - lw / 2f, y = 15.dp - lh / 2f))
            // Libellé de la section.
            Text(if (kind == Kind.MOVIE) "Films" else "Séries",
                 style = pm(15f, FontWeight.Medium),
                 modifier = Modifier.align(Alignment.TopCenter).offset(y = 20.5f.dp - 9.dp))
        }
        // La carte flottante : pile de cartes centrée sous les panneaux.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .offset(y = fY)
                .size(fW, fH)
                // Geste latéral (suivi du doigt + snap spring).
                .pointerInput(cards) {
                    // Gesture state lives inside pointerInput and is rebuilt when cards changes;
                    // start is the position at touch-down, and dx is the total horizontal travel
                    // in pixels.
                    val velocity = VelocityTracker()
                    var start = 0f
                    var dx = 0f
                    // Drag follows the finger: dx = -stepPx gives start + 1, so dragging left
                    // advances to the next card.
                    detectHorizontalDragGestures(
                        onDragStart = { start = index.value; dx = 0f; velocity.resetTracking() },
                        onHorizontalDrag = { change, amount ->
                            dx += amount
                            velocity.addPosition(change.uptimeMillis, change.position)
                            scope.launch { index.snapTo(start - dx / stepPx) }
                        },
                        onDragEnd = {
                            val velocityDp = with(density) { velocity.calculateVelocity().x.toDp() }
                            val flick = (-(dx / density.density) / (stepDp.value * 1.2f) - velocityDp.value / 900f)
                                .coerceIn(-3f, 3f)
                                .roundToInt()
                            scope.launch {
                                // The flick adds distance and speed in card steps. Example: dx =
                                // -72.7dp over a 162.3dp threshold (1.2 × step) gives 0.45, and
                                // -450dp/s ÷ 900 gives 0.5, so 0.95 rounds to 1. Clamped to ±3
                                // cards, the target is a whole number from round(start) + flick.
                                index.animateTo((start.roundToInt() + flick).toFloat(),
                                    spring(dampingRatio = 0.82f, stiffness = 158f))
                            }
                        },
                        onDragCancel = {
                            scope.launch {
                                // A cancelled drag springs back to the card nearest its starting
                                // position, with the same spring as a normal release.
                                index.animateTo(start.roundToInt().toFloat(),
                                    spring(dampingRatio = 0.82f, stiffness = 158f))
                            }
                        }
                    )
                }
                // Appui : ouvre la carte courante.
                .pointerInput(cards, cur) {
                    // Keyed on cur as well as cards, so the restarted detector's onTap lambda
                    // always opens the card currently in front.
                    detectTapGestures(onTap = {
                        cards.getOrNull(cur)?.let(onOpen)
                    })
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Keeps the card's size and corner radius even without data, so the header height
            // stays the same.
            if (cards.isEmpty()) {
                // Liste vide : même silhouette, sans contenu.
                Box(Modifier.fillMaxSize().clip(RoundedCornerShape(22.dp)).background(Color.White.copy(alpha = 0.06f)))
            } else {
                // Kotlin's float % keeps the sign of the dividend. With n = 12, card 0 at position
                // 11 gives (0 - 11) % 12 = -11, which the next line moves to +1: the first card
                // appears as the right neighbour, so the deck loops.
                cards.forEachIndexed { i, card ->
                    var offset = (i - index.value) % n
                    if (offset > n / 2f) offset -= n
                    // After both corrections the offset lies within ±n/2, giving each card its
                    // shortest signed distance to the front.
                    if (offset < -n / 2f) offset += n
                    val distance = abs(offset)
                    // Only cards within 2.6 steps are drawn, so at most about five are composed on
                    // screen.
                    if (distance >= 2.6f) return@forEachIndexed // hors scène
                    // zIndex gives 100 at the front and 90 for a neighbour at distance 1, so
                    // nearer cards stack above farther ones.
                    Box(
                        Modifier
                            .zIndex(100f - 10f * distance)
                            .fillMaxSize()
                            .graphicsLayer {
                                val neighbour = min(distance, 3f)
                                // A neighbour at distance 1 is scaled to 0.93, tilted by ±8°,
                                // moved sideways by one stepPx and moved 22dp down.
                                val k = 1f - neighbour * 0.07f
                                scaleX = k; scaleY = k
                                rotationZ = offset * 8f
                                translationX = offset * stepPx
                                translationY = (distance * 22f).dp.toPx()
                            }
                            .shadow(22.dp, RoundedCornerShape(22.dp),
                                ambientColor = Color.Black, spotColor = Color.Black),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The veil alpha is 0.32 at distance 1 and reaches its 0.55 cap from about
                        // 1.72 onward.
                        DeckCard(card, src)
                        // Voilage des voisines : elles s'effacent
                        // derrière la carte principale.
                        Box(Modifier.matchParentSize().clip(RoundedCornerShape(22.dp))
                            .background(Color.Black.copy(alpha = min(0.55f, distance * 0.32f))))
                    }
                }
            }
        }
    }
}

/** Carte du deck : affiche et puces de méta en haut à gauche. */
@Composable
private fun DeckCard(card: Media, source: Source) {
    // Affiche des détails si disponibles, sinon celle du catalogue.
    val details = DetailsCache.cached(card)
    // Details come from DetailsCache when cached(card) is non-null, which the prefetch in
    // FeaturedDeck requests for the cards around cur; otherwise the catalogue fields are used.
    val poster = details?.poster ?: card.poster
    Box(Modifier.fillMaxSize().clip(RoundedCornerShape(22.dp)), contentAlignment = Alignment.TopStart) {
        Artwork(poster, card.title, Modifier.fillMaxSize())
        Column(
            Modifier.padding(start = 19.dp, top = 18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Durée des détails si disponibles, sinon l'année ; puis le
            // premier genre.
            (details?.duration?.let(::compactDuration) ?: card.year)?.let { DeckChip(it) }
            // Only the first entry of the list from Titles.genres becomes a chip, and no chip is
            // shown when that list is empty.
            Titles.genres(details?.genre ?: card.genre, 1).firstOrNull()?.let { DeckChip(it) }
        }
    }
}

/**
 * Black pill chip: RoundedCornerShape(50) rounds its 23dp height into fully round ends.
 */
@Composable
private fun DeckChip(text: String) {
    Box(
        Modifier.height(23.dp).clip(RoundedCornerShape(50)).background(Color.Black).padding(horizontal = 11.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, style = pm(12f)) }
}

/** "1:56:00" → "1h56m", "0:42:00" → "42m" ; sinon "min" → "m", sans espaces. */
fun compactDuration(d: String): String {
    // Parts that are not integers are dropped, so "1:xx:00" yields only two parts and falls
    // through to the text replacement below.
    val parts = d.split(":").mapNotNull { it.trim().toIntOrNull() }
    if (parts.size == 3) {
        val h = parts[0]; val m = parts[1]
        // Minutes are padded to two digits only when hours are shown: "1:05:00" → "1h05m",
        // "0:07:00" → "7m".
        return if (h > 0) "${h}h${String.format("%02d", m)}m" else "${m}m"
    }
    // Any other input, such as "95 min" → "95m", is shortened by text replacement; a two-part
    // "1:56" is returned unchanged.
    return d.replace("min", "m").replace(" ", "")
}

// ══════════════════════════════════════════════════════════════════
// Dimensions du logotype à l'échelle `scale`.
// ══════════════════════════════════════════════════════════════════

fun logotypeWidth(scale: Float) = (46098f * scale / 380f).dp
/**
 * Both sizes share the 380 divisor, so the logo keeps its width-to-height ratio at every scale; at
 * 0.68 this gives about 82.5dp by 16.1dp.
 */
fun logotypeHeight(scale: Float) = (9000f * scale / 380f).dp

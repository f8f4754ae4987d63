/*
 * Draws a guided tour overlay: a dimmed veil with a rounded cutout over the element that the
 * current step describes, plus a card with that step's title, text, Skip and Next. Elements report
 * their root-relative bounds through tourTarget into TourFrames.frames under a target id.
 * TutorialTour looks up the current step's id there, pads the bounds by 6dp and clears them out of
 * the veil. Each step also sets model.tourTab so that the page holding its target is the one
 * shown. Next moves the index forward, and Skip, Back or Next on the last step all run markSeen,
 * which stores the seen flag and clears tutorialOpen and tourTab.
 */
package fr.fenlaria.playmore.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Entries are read as target, tab, title, text, in that order. A null target gives a centred card
 * with no cutout, and the "dock:" ids must match the ids passed to tourTarget.
 */
private val phoneSteps = listOf(
    TourStep(null, "live", "Bienvenue sur Playmore",
        "Un tour rapide de l'app, en une minute. Touchez Suivant, ou Passer à tout moment. Playmore ne fournit aucun contenu : il lit celui de votre playlist."),
    TourStep("dock:live", "live", "TV en direct",
        "Toutes vos chaînes avec le programme en cours. Le guide français est inclus, rien à configurer."),
    TourStep("chips", "live", "Les catégories",
        "Balayez pour changer de catégorie. Appui long sur une chaîne : favoris et rappels avant vos émissions."),
    TourStep("layout", "live", "Chaînes ou guide TV",
        "Passez de la liste au guide en colonnes ou en grille. L'icône de droite ouvre plusieurs chaînes à la fois."),
    TourStep(null, "live", "Zapper en un geste",
        "Pendant un direct : balayez la moitié gauche pour changer de chaîne, la moitié droite pour le volume. Appui long pour taper un numéro, balayez vers le haut pour l'image dans l'image."),
    TourStep("dock:movies", "movies", "Films",
        "Affiches, synopsis, distribution et bande-annonce. Plusieurs versions d'un titre (VF, VOSTFR…) : vous choisissez. Inclus avec Premium."),
    TourStep("dock:series", "series", "Séries",
        "Par saison, avec épisode suivant automatique et reprise là où vous en étiez, sur tous vos appareils."),
    TourStep("dock:search", "search", "Recherche",
        "Une seule recherche dans les chaînes, les films et les séries."),
    TourStep("dock:profile", "live", "Profil et réglages",
        "Vos playlists, profils familiaux, contrôle parental, téléchargements et sous-titres français. « Revoir la présentation » est aussi ici."),
    TourStep(null, "live", "Gratuit ou Premium",
        "Le direct, le guide et une playlist sont gratuits. Premium ouvre films, séries, plusieurs playlists, synchronisation et profils. Votre compte démarre avec 7 jours de Premium offerts. Pensez aux raccourcis : appui long sur l'icône de Playmore !"),
)

/** Connecte une cible du tour à sa position réelle dans le contenu. */
fun Modifier.tourTarget(id: String): Modifier = onGloballyPositioned { coords ->
    val bounds = coords.boundsInRoot()
    // The map is written only when the bounds differ from the stored ones, so layout passes that
    // leave the element in place change nothing. Two elements tagged with the same id overwrite
    // each other, and the last one positioned wins.
    if (TourFrames.frames[id] != bounds) TourFrames.frames[id] = bounds
}

// Variante écran large : les cibles « pad: » remplacent celles du dock.
private fun wideSteps(tv: Boolean) = listOf(
    TourStep(null, "live", "Bienvenue sur Playmore",
        if (tv) "Un tour rapide de l'app, en une minute. Choisissez Suivant, ou Passer à tout moment. Playmore ne fournit aucun contenu : il lit celui de votre playlist."
        else "Un tour rapide de l'app, en une minute. Touchez Suivant, ou Passer à tout moment. Playmore ne fournit aucun contenu : il lit celui de votre playlist."),
    TourStep("pad:live", "live", "TV en direct",
        "Toutes vos chaînes avec le programme en cours. Le guide français est inclus, rien à configurer."),
    TourStep("pad:movies", "movies", "Films",
        "Affiches, synopsis, distribution et bande-annonce. Plusieurs versions d'un titre (VF, VOSTFR…) : vous choisissez. Inclus avec Premium."),
    TourStep("pad:series", "series", "Séries",
        "Par saison, avec épisode suivant automatique et reprise là où vous en étiez, sur tous vos appareils."),
    TourStep("pad:search", "search", "Recherche",
        "Une seule recherche dans les chaînes, les films et les séries."),
    TourStep("pad:menu", "live", "Le menu",
        if (tv) "Flèche gauche de la télécommande : toutes les pages, Ma liste et les réglages, sous votre profil."
        else "Ma liste, téléchargements et réglages se trouvent ici, sous le logo et votre profil."),
    TourStep("pad:profile", "live", "Profil et réglages",
        if (tv) "Vos playlists, profils familiaux, contrôle parental et sous-titres français. « Revoir la présentation » est dans les réglages."
        else "Vos playlists, profils familiaux, contrôle parental, téléchargements et sous-titres français. « Revoir la présentation » est dans Interface."),
    TourStep(null, "live", "Gratuit ou Premium",
        "Le direct, le guide et une playlist sont gratuits. Premium ouvre films, séries, plusieurs playlists, synchronisation et profils. Votre compte démarre avec 7 jours de Premium offerts."),
)

/**
 * Tour guidé : un cadre (trou dans un voile) qui se pose sur la zone
 * décrite, et une carte avec la consigne. Les étapes sans cible affichent
 * la carte au centre.
 */
@Composable
fun TutorialTour(model: AppModel, wide: Boolean) {
    // The list is keyed on wide alone. A change of model.tv without a change of wide keeps the
    // list that was already built.
    val steps = remember(wide) { if (wide) wideSteps(model.tv) else phoneSteps }
    // The index into steps starts at 0 and is only moved forward, by onNext.
    var index by remember { mutableIntStateOf(0) }
    // Skip, Back and the final Next all share this action. It stores the flag in the "playmore"
    // preferences with apply(), then closes the tour and clears tourTab so the tour no longer
    // picks the page.
    val markSeen = {
        model.application.getSharedPreferences("playmore", android.content.Context.MODE_PRIVATE)
            .edit().putBoolean(Tutorial.KEY, true).apply()
        model.tutorialOpen = false
        model.tourTab = null
    }
    // Chaque étape ouvre sa page : la cible est mesurée là où elle s'affiche.
    LaunchedEffect(index) { model.tourTab = steps[index].tab }
    // Retour ferme le tour comme Passer.
    BackHandler(onBack = markSeen)

    val step = steps[index]
    val density = LocalDensity.current
    // The margin added around each target on every side. At density 3 it is 18px.
    val pad = with(density) { 6.dp.toPx() }
    // The hole is null when the step has no target, when the target was never measured, or when
    // its bounds are 1px or less in either direction. A null hole falls back to the centred card.
    // Example: bounds (100, 200, 300, 260) with an 18px pad become (82, 182, 318, 278).
    val hole = step.target?.let { TourFrames.frames[it] }
        ?.takeIf { it.width > 1f && it.height > 1f }
        ?.let { Rect(it.left - pad, it.top - pad, it.right + pad, it.bottom + pad) }

    // Voile + trou, dessinés à la main.
    // Voile : plus sombre sur téléphone, plus doux sur écran large.
    val veil by animateFloatAsState(if (wide) 0.45f else 0.7f, label = "dim")
    // The clickable uses a null indication with this source, so touches on the overlay are taken
    // without a ripple.
    val interactions = remember { MutableInteractionSource() }
    // The overlay fills the screen and takes every click, including taps inside the cutout, so the
    // page behind it cannot be operated while the tour runs.
    BoxWithConstraints(
        Modifier.fillMaxSize().clickable(interactions, null) { /* bloque la scène */ },
    ) {
        // The overlay height in px, used below to place the card relative to the hole.
        val roomHeight = with(density) { maxHeight.toPx() }
        // Offscreen compositing keeps the veil in its own layer. BlendMode.Clear then erases only
        // the veil pixels, and the cutout shows the page beneath.
        Box(
            Modifier.fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawBehind {
                    // The veil alpha is animated from the value chosen above: 0.7 on phone, 0.45
                    // on wide.
                    drawRect(Color.Black.copy(veil))
                    // On phone the radius is min(22dp, height / 2). Example: a 40px-high hole at
                    // density 3 gives min(66, 20) = 20px, which is a full pill.
                    hole?.let { r ->
                        // Écran large : extrémités en demi-cercle.
                        val radius = if (wide) CornerRadius(r.height / 2, r.height / 2)
                            else CornerRadius(minOf(with(density) { 22.dp.toPx() }, r.height / 2))
                        // Draws transparency over the padded target, which cuts the hole in the
                        // veil.
                        drawRoundRect(
                            Color.Black, topLeft = Offset(r.left, r.top), size = r.size,
                            cornerRadius = radius, blendMode = BlendMode.Clear,
                        )
                        // The 2dp white outline is drawn after clearing and sits on the hole's
                        // edge.
                        drawRoundRect(
                            Color.White, topLeft = Offset(r.left, r.top), size = r.size,
                            cornerRadius = radius, style = Stroke(with(density) { 2.dp.toPx() }),
                        )
                    }
                },
        )

        // Sur TV, la carte est agrandie par une densité locale.
        val tourScale = if (model.tv) 1.8f else 1f

        // La carte se dépose hors du champ éclairé : jamais dessus.
        val cardAlign = when {
            // The cases are checked in order. With no hole the card is centred. On wide screens it
            // is placed above the hole. On phone it goes at the top when the hole's centre is in
            // the lower half, and below the hole otherwise.
            hole == null -> Modifier.align(Alignment.Center)
            // The bottom padding is the distance from the hole's top to the bottom of the room,
            // plus 18dp. Example: roomHeight 1080px, hole.top 900px and density 2 give 90dp + 18dp
            // = 108dp. The padding applies under the card's scaled density, so the distance is
            // divided by tourScale to stay the same in pixels.
            wide -> Modifier.align(Alignment.BottomCenter)
                // Juste au-dessus de la zone éclairée, 18dp d'écart.
                .padding(bottom = with(density) { (roomHeight - hole.top).toDp() } / tourScale + 18.dp)
            // Example: roomHeight 2000px with the hole's centre at y 1500 puts the card at the
            // top. Otherwise the else branch places it 16dp under the hole's bottom edge.
            hole.center.y > roomHeight / 2 ->
                // Cible dans la moitié basse : carte en haut (à mi-hauteur
                // pour la recherche).
                Modifier.align(Alignment.TopCenter).padding(top = if (step.tab == "search") maxHeight * 0.5f else topInset() + 24.dp)
            else ->
                Modifier.align(Alignment.TopCenter)
                    .padding(top = with(density) { hole.bottom.toDp() } + 16.dp)
        }

        // On TV every dp and sp inside is scaled by 1.8, so the card, its padding, its width cap
        // and its text all grow. Density 2 becomes 3.6, and fontScale is kept as is.
        CompositionLocalProvider(LocalDensity provides Density(density.density * tourScale, density.fontScale)) {
        // The transition is keyed on index. The content uses i, the state being shown, so an
        // outgoing card keeps its own step and buttons while it fades out over 200ms.
        AnimatedContent(
            index, cardAlign
                .widthIn(max = if (wide) 440.dp else 420.dp)
                .padding(horizontal = 20.dp),
            transitionSpec = { fadeIn(tween(250)) togetherWith fadeOut(tween(200)) },
            label = "tour",
        ) { i ->
            TourCard(
                steps[i], index = i, count = steps.size, isLast = i == steps.lastIndex,
                tv = model.tv,
                onSkip = markSeen,
                onNext = { if (i == steps.lastIndex) markSeen() else index = i + 1 },
            )
        }
        }
    }
}

/**
 * Renders one step's card: the uppercase title, the text, and a row with Skip (not on the last
 * step), an i/n counter and a Next or Finish pill. On TV the pill takes focus each time the step
 * changes and grows slightly while focused. Clicks only call onSkip and onNext, and the caller
 * decides what advancing means.
 */
@Composable
private fun TourCard(
    step: TourStep, index: Int, count: Int, isLast: Boolean, tv: Boolean,
    onSkip: () -> Unit, onNext: () -> Unit,
) {
    val nextFocus = remember { FocusRequester() }
    // Runs again for each new index. Any failure of requestFocus, such as the requester not yet
    // being attached, is ignored.
    LaunchedEffect(index) { if (tv) runCatching { nextFocus.requestFocus() } }
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF1F1F1F))
            .border(1.dp, Color.White.copy(0.12f), RoundedCornerShape(24.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(step.title.uppercase(), style = pm(PmText.headline, FontWeight.Bold))
        Text(step.text, style = pm(PmText.subheadline, color = Color.White.copy(0.85f)))
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Skip is omitted on the last card, so that card offers only Terminer.
            if (!isLast) {
                // Focus state drives the faint background that shows which button a remote is on.
                var skipFocused by remember { mutableStateOf(false) }
                Text(
                    "Passer",
                    Modifier
                        .clip(RoundedCornerShape(50))
                        // Fond léger quand Passer a le focus.
                        .background(if (skipFocused) Color.White.copy(0.15f) else Color.Transparent)
                        .onFocusChanged { skipFocused = it.isFocused }
                        .clickable(onClick = onSkip)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    style = pm(PmText.subheadline, FontWeight.SemiBold, Color.White.copy(0.65f)),
                )
            }
            // Pushes the counter and the Next pill to the row's right edge.
            Spacer(Modifier.weight(1f))
            // The counter is 1-based. Example: index 2 with count 10 shows "3/10".
            Text(
                "${index + 1}/$count",
                Modifier.padding(end = 6.dp),
                style = pm(PmText.caption, color = Color.White.copy(0.5f)),
            )
            // Le bouton porte le focus TV au passage d'étape.
            var nextFocused by remember { mutableStateOf(false) }
            // The focused pill springs to 1.08 times its size with medium stiffness, and back to 1
            // when it loses focus.
            val nextScale by animateFloatAsState(
                if (nextFocused) 1.08f else 1f,
                animationSpec = spring(stiffness = Spring.StiffnessMedium),
                label = "next",
            )
            // graphicsLayer comes first so the scale covers the whole pill, background included.
            // The click target and focus requester both sit on this element, so the TV focus
            // request lands on the button that advances.
            Text(
                if (isLast) "Terminer" else "Suivant",
                Modifier
                    .graphicsLayer { scaleX = nextScale; scaleY = nextScale }
                    .focusRequester(nextFocus)
                    .onFocusChanged { nextFocused = it.isFocused }
                    .clip(RoundedCornerShape(50))
                    .background(Color.White)
                    .clickable(onClick = onNext)
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                style = pm(PmText.subheadline, FontWeight.Bold, Color.Black),
            )
        }
    }
}

/*
 * Draws the profile picker ("who is watching") over a black full-screen column. WhoIsWatching owns
 * the dialog state and the choose routine; ProfileFan draws a swipeable carousel of profiles and
 * calls choose through its pick callback when the centred card is tapped; FanCard draws one card.
 * Two code sheets block paths that need a four-digit code: leaving the active child profile for
 * another one, and creating a child profile. Both store or compare the code only as Parental.hash
 * output.
 */
package fr.fenlaria.playmore.ui

import android.graphics.BitmapFactory
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import fr.fenlaria.playmore.core.Parental
import fr.fenlaria.playmore.core.Profile
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

// Couleurs de repli quand un profil n'a pas de photo.
private val cardColors = listOf(
    Color(0.30f, 0.17f, 1.00f), // violet
    Color(1.00f, 0.62f, 0.32f), // orange
    Color(0.55f, 0.78f, 0.30f),
    Color(0.20f, 0.66f, 0.95f),
)

@Composable
fun WhoIsWatching(model: AppModel) {
    // Local to this screen and false on each new composition, never read back from the model; "on"
    // means stop asking, so the model receives the negated value.
    var stopAsking by remember { mutableStateOf(false) }
    var showNewProfile by remember { mutableStateOf(false) }
    var newProfileName by remember { mutableStateOf("") }
    // Quitter le profil enfant actif pour un autre demande d'abord son code.
    var pendingProfile by remember { mutableStateOf<Profile?>(null) }
    // Prénom du profil enfant en attente de création : on demande d'abord son code.
    var pendingChildName by remember { mutableStateOf<String?>(null) }
    // Picking another profile while a child profile is active only stores it in pendingProfile,
    // which opens the code sheet below. Re-picking the active profile, or any pick from an adult
    // profile, selects it right away, turns off the ask-on-start setting if the switch is on,
    // marks a profile as chosen and ends switching.
    fun choose(profile: Profile) {
        if (model.activeIsChild && profile.id != model.activeProfileId) {
            pendingProfile = profile
            return
        }
        model.selectProfile(profile.id)
        if (stopAsking) {
            model.changeAsksProfile(false)
        }
        model.profileChosen = true
        model.switching = false
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(36.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.padding(top = 4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            PlaymoreLogotype(0.8f, restartKey = model.switching)
        }
        Spacer(Modifier.weight(1f))
        Text(
            text = "QUI REGARDE ?",
            style = pm(17f, FontWeight.SemiBold).copy(letterSpacing = 1.sp)
        )
        // choose is handed to the carousel as its pick callback, so a tap on the centred card goes
        // through the child-code check above.
        ProfileFan(model, ::choose)
        // Au plus quatre profils, et pas en mode restreint.
        if (model.profiles.size < Profile.MAX && !model.restricted) {
            Text(
                text = "Ajouter un profil",
                style = pm(14f, FontWeight.SemiBold),
                modifier = Modifier.pressable {
                    // The dialog opens only when model.require returns true, and the name field is
                    // cleared first so an earlier entry does not reappear.
                    if (model.require("Les profils multiples sont réservés à Premium : chacun garde sa liste et sa progression.")) {
                        newProfileName = ""; showNewProfile = true
                    }
                }
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "Ne plus demander", style = pm(11.05f))
            Box(
                modifier = Modifier.graphicsLayer { scaleX = 0.85f; scaleY = 0.85f }
            ) {
                // The switch shows the local flag; each flip stores it and writes its negation to
                // the model.
                IosSwitch(
                    isOn = stopAsking,
                    onChange = { stopAsking = it; model.changeAsksProfile(!it) }
                )
            }
        }
        Spacer(Modifier.weight(1f))
    }
    if (showNewProfile) {
        IosAlert(
            title = "Nouveau profil",
            message = "Un profil enfant ne montre que les films et séries pour enfants, dessins animés et ados. Pour en sortir, il faudra son code à 4 chiffres.",
            field = "Prénom",
            value = newProfileName,
            onValue = { newProfileName = it },
            onDismiss = { showNewProfile = false },
            buttons = listOf(
                AlertButton("Annuler", onClick = {}),
                AlertButton("Ajouter", primary = true, onClick = {
                    if (model.addProfile(newProfileName) != null) {
                        // Runs only when addProfile returns non-null; the profile-chosen flag is
                        // then set to false.
                        model.profileChosen = false
                    }
                }),
                AlertButton(
                    "Profil enfant",
                    enabled = newProfileName.isNotBlank(),
                    onClick = { pendingChildName = newProfileName.trim() }
                )
            )
        )
    }
    // A non-null pendingChildName shows the code-creation sheet; the confirmed code is stored only
    // as its Parental.hash value in the new child profile's pin.
    pendingChildName?.let { name ->
        NewCodeSheet(
            title = "Code du profil enfant",
            footer = "Quatre chiffres. Il est demandé pour changer de profil depuis le profil enfant.",
            onDismiss = { pendingChildName = null },
            done = { code ->
                model.addProfile(name, child = true, pin = Parental.hash(code))
                model.profileChosen = false
            }
        )
    }
    // The entered code is hashed and compared with the pin of the currently active child profile,
    // not the target profile. The sheet gets true on a match, after the switch is applied, and
    // false otherwise.
    pendingProfile?.let { profile ->
        CodeSheet(
            title = "Changer de profil",
            message = "Saisissez le code de ce profil enfant.",
            onDismiss = { pendingProfile = null },
            check = { entered ->
                if (Parental.hash(entered) == model.activeProfile.pin) {
                    model.selectProfile(profile.id)
                    model.profileChosen = true
                    model.switching = false
                    true
                } else {
                    false
                }
            }
        )
    }
}

/** Les profils sur un éventail: le centre devant, les autres en retrait de
 *  chaque côté, presque disparaissants aux extrémités, et se balayant
 *  d'un glissement doigt collé (l'état vit dans l'interface, pas dans le
 *  modèle). */
@Composable
private fun ProfileFan(model: AppModel, pick: (Profile) -> Unit) {
    val profiles = model.profiles
    val count = profiles.size
    val scope = rememberCoroutineScope()
    // indexOfFirst returns -1 when the active id is missing, so it is raised to 0.
    val activeIndex = profiles.indexOfFirst { it.id == model.activeProfileId }.coerceAtLeast(0)
    // Carousel position in card units, fractional while dragging and unbounded in both directions.
    // It is remembered without a key, so it starts at the active index only on first composition.
    val center = remember { Animatable(activeIndex.toFloat()) }
    val density = LocalDensity.current
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Card width is the available width minus 130dp, capped at 270dp. For example a 360dp
        // width gives 230dp wide cards, 322dp tall, spaced 115dp apart.
        val cardW = minOf(maxWidth - 130.dp, 270.dp)
        val cardH = cardW * 1.4f
        val spacingPx = with(density) { (cardW * 0.5f).toPx() } // écart entre deux cartes : la moitié de la largeur
        // Wraps the rounded position into 0 until count, negatives included. With 4 profiles, a
        // position of -1.3 rounds to -1, and ((-1 % 4) + 4) % 4 gives 3.
        val current = if (count == 0) 0 else {
            val rounded = center.value.roundToInt()
            ((rounded % count) + count) % count
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp + cardH)
                    .pointerInput(count) {
                        // Dragging by one spacing in pixels moves the position by exactly one
                        // card; dragging left (negative amount) raises it and brings the next card
                        // forward. On release it animates to the nearest whole card.
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                scope.launch { center.animateTo(center.value.roundToInt().toFloat()) }
                            }
                        ) { change, dragAmount ->
                            change.consume()
                            scope.launch { center.snapTo(center.value - dragAmount / spacingPx) }
                        }
                    }
                    .pointerInput(count, current) {
                        // A tap anywhere in the fan picks the centred profile; the pointer block
                        // is keyed on current so it restarts with the up-to-date index, and
                        // detectCardTap ignores an index outside the list (an empty one too).
                        detectCardTap(current, profiles, pick)
                    },
                contentAlignment = Alignment.TopCenter
            ) {
                // Each card's signed distance from the centre, folded into the range -count/2 to
                // count/2 so the ring wraps around. With 4 profiles, a position of 0.2 and index
                // 3, the raw 2.8 exceeds 2 and becomes -1.2, which places it just left of centre.
                profiles.forEachIndexed { index, profile ->
                    val signed = (index - center.value).let { raw ->
                        var rel = raw % count
                        if (rel > count / 2f) rel -= count
                        if (rel < -count / 2f) rel += count
                        rel
                    }
                    val d = abs(signed)
                    // Cards nearer the centre get a higher z-index and draw on top of their
                    // neighbours.
                    Box(
                        modifier = Modifier
                            .zIndex(100f - 10f * d)
                            .graphicsLayer {
                                // Shrinks 7% per card step, stopping after three steps: a distance
                                // of 1 gives 0.93, and 3 or more gives 0.79.
                                val s = 1f - min(d, 3f) * 0.07f
                                scaleX = s
                                scaleY = s
                                // Each step away tilts the card 8 degrees, shifts it one spacing
                                // sideways and lowers it 20dp, which is why the fan box is 30dp
                                // taller than a card.
                                rotationZ = signed * 8f
                                translationX = signed * spacingPx
                                translationY = 20.dp.toPx() * d
                                // Cards 2.6 steps or more from the centre are hidden completely,
                                // not faded.
                                alpha = if (d < 2.6f) 1f else 0f
                            },
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Dark overlay of 0.32 per step, capped at 0.55: a neighbour at distance 1
                        // gets 0.32, and the centred card gets none.
                        FanCard(model, profile, index, cardW, cardH, min(0.55f, d * 0.32f))
                    }
                }
            }
            // Un point par profil, celui du centre plus marqué.
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                // One dot per profile; the dot at the wrapped centre index is brighter.
                repeat(count) { i ->
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(RoundedCornerShape(50))
                            .background(
                                Color.White.copy(alpha = if (i == current) 0.95f else 0.28f)
                            )
                    )
                }
            }
        }
    }
}

/** Carte de profil de l'éventail: portrait remplissant la tuile, pseudo en
 *  bas à gauche, discret sur les bords, net au centre. */
@Composable
private fun FanCard(
    model: AppModel,
    profile: Profile,
    index: Int,
    width: Dp,
    height: Dp,
    fade: Float
) {
    // Corner radius is 12% of the card width, and the same shape is used for the shadow and the
    // clip.
    val corner = RoundedCornerShape(width * 0.12f)
    Box(
        modifier = Modifier
            .size(width, height)
            .shadow(20.dp, corner, false, Color.Black, Color.Black)
            .clip(corner),
        contentAlignment = Alignment.TopStart
    ) {
        // La photo, si elle existe et se décode, remplace le dégradé.
        val name = model.displayName(profile)
        val bytes = model.avatar(profile.id)
        // Decoding is cached per byte array, so it reruns only when the avatar bytes change.
        val avatar = remember(bytes) {
            bytes?.let {
                // Bytes that fail to decode or throw give null, which falls back to the coloured
                // card.
                runCatching { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }.getOrNull()
            }
        }
        if (avatar != null) {
            Image(
                bitmap = avatar,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Fallback colour cycles through the four entries by carousel index, so a fifth
            // profile would reuse the first colour.
            val color = cardColors[index % 4]
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(color, color.copy(alpha = 0.55f))
                        )
                    )
            )
            // Shows the first character of the display name, uppercased and raised 8% of the card
            // height; an empty name leaves it blank.
            Text(
                text = name.take(1).uppercase(),
                style = pm(width.value * 0.5f, FontWeight.Bold, Color.White.copy(alpha = 0.9f)),
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = -height * 0.08f)
            )
        }
        // Un voile de bas pour lire le pseudo sur la photo.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height * 0.38f)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.45f))
                    )
                )
        )
        // Pseudo et légende en bas à gauche.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Kept to a single line so long names do not push the caption off the card.
            Text(text = name, maxLines = 1, style = pm(24f, FontWeight.SemiBold))
            model.caption(profile)?.let {
                Text(text = it, style = pm(13f, color = Color.White.copy(alpha = 0.75f)))
            }
        }
        // Only off-centre cards get the overlay, because the fade is zero at the centre.
        if (fade > 0f) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = fade))
            )
        }
    }
}

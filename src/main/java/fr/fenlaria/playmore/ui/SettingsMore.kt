/*
 * Builds the player, multi-screen, interface and advanced playlist settings pages from shared form
 * rows. Each control reads its current value from AppModel, either from a typed property or from
 * boolSetting/intSetting with a default. Each change is written back through setSetting under a
 * string key. PickerRow and SecondsSlider check LocalTvForm and draw a focusable TvPlate layout on
 * TV, returning before the touch layout. The slider and the user agent field hold edits in local
 * state and only write to the model when the drag ends or the page is disposed.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Pairs are (code, label), the reverse of PickerRow's (label, value) order, so PlayerSettingsPage
 * swaps them before use. "off" is stored like any other code.
 */
val SubtitleChoices = listOf(
    "fr" to "Français", "en" to "Anglais", "es" to "Espagnol",
    "de" to "Allemand", "it" to "Italien", "pt" to "Portugais",
    "ar" to "Arabe", "off" to "Aucun",
)
/**
 * Pairs are already in PickerRow's (label, value) order. The integer is what gets stored under
 * "subtitleSize".
 */
val SubtitleSizes = listOf("Petits" to 75, "Normaux" to 100, "Grands" to 140, "Très grands" to 190)

/** Sélecteur à menu déroulant ; sur TV, les options passent par TvChoiceDialog. */
@Composable
fun <T> PickerRow(
    title: String,
    options: List<Pair<String, T>>,
    selected: T,
    onSelect: (T) -> Unit,
) {
    // This state is shared by both layouts and remembered across recompositions. A click sets it
    // to true. Dismissing or picking an option resets it to false.
    val open = remember { mutableStateOf(false) }
    val tv = LocalTvForm.current
    if (tv) {
        TvPlate(onClick = { open.value = true }) { c, v ->
            Text(title, modifier = Modifier.weight(1f), style = pm(29f, weight = FontWeight.Medium, color = c), overflow = TextOverflow.Ellipsis, maxLines = 2)
            // The shown label comes from the first option whose value equals selected. If the
            // stored value matches no option, for example a number missing from the list, an empty
            // label is shown.
            Text(
                options.firstOrNull { it.second == selected }?.first ?: "",
                style = pm(29f, color = v),
                modifier = Modifier.widthIn(max = 760.dp),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            Lucide("chevron-right", size = 24.dp, color = v)
        }
        // The dialog receives onSelect plus a dismiss lambda that closes it. The return keeps the
        // touch layout below from also being drawn on TV.
        if (open.value) TvChoiceDialog(title, options, selected, onSelect) { open.value = false }
        return
    }
    Box(Modifier) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable { open.value = true }.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, modifier = Modifier.weight(1f), style = pm(PmText.body + 1), overflow = TextOverflow.Ellipsis, maxLines = 2)
            Spacer(Modifier.width(8.dp))
            Text(
                options.firstOrNull { it.second == selected }?.first ?: "",
                style = pm(PmText.body + 1, color = Pm.secondary),
                modifier = Modifier.widthIn(max = 200.dp),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            Spacer(Modifier.width(4.dp))
            Lucide("chevrons-up-down", size = 15.dp, color = Pm.secondary)
        }
        // Both surface and surfaceContainerHigh are overridden so the menu container takes the
        // same dark grey as its background modifier, instead of the theme's colours.
        MaterialTheme(
            colorScheme = MaterialTheme.colorScheme.copy(
                surface = Color(0xFF2C2C2E),
                surfaceContainerHigh = Color(0xFF2C2C2E),
            ),
        ) {
            // The menu stays attached to the Box around the row. The large horizontal offset asks
            // the popup to move as far right as its positioning allows.
            DropdownMenu(
                expanded = open.value,
                onDismissRequest = { open.value = false },
                modifier = Modifier.background(Color(0xFF2C2C2E)),
                offset = DpOffset(1000.dp, 0.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                // The currently selected option is drawn in white and the others in the secondary
                // colour. A click reports the value first and then closes the menu.
                options.forEach { (label, value) ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                label,
                                style = pm(PmText.body + 1, color = if (value == selected) Color.White else Pm.secondary),
                            )
                        },
                        onClick = {
                            onSelect(value)
                            open.value = false
                        },
                    )
                }
            }
        }
    }
}

/**
 * Edits a whole number of seconds within range, reporting through onChange only on commit. The TV
 * branch steps through values by taps. The touch branch uses a slider snapped to every integer.
 */
@Composable
private fun SecondsSlider(
    title: String,
    note: String,
    range: IntRange,
    value: Int,
    onChange: (Int) -> Unit,
) {
    // Worked trace for 1..30: 1 or 3 jumps to 5, then 10, …, 30, then back to 1. An off-grid value
    // keeps its offset, so 12 becomes 17, and 27 is capped to 30 by minOf. For 10..120 the
    // sequence is 10, 15, …, 120, then back to 10.
    if (LocalTvForm.current) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Sur TV, chaque appui avance de 5 secondes et revient au minimum une fois le maximum atteint.
            TvPlate(onClick = {
                onChange(if (value >= range.last) range.first else minOf(range.last, if (value >= 5) value + 5 else 5))
            }) { c, _ ->
                Text(title, modifier = Modifier.weight(1f), style = pm(29f, weight = FontWeight.SemiBold, color = c))
                Text("$value secondes", style = pm(29f, weight = FontWeight.SemiBold, color = c))
            }
            Note(note)
        }
        return
    }
    // Keyed on value, so a new model value re-seeds the local float. Dragging only changes this
    // local copy, and the model is written once in onValueChangeFinished rather than on every
    // frame.
    val current = remember(value) { mutableFloatStateOf(value.toFloat()) }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row {
            Text(title, modifier = Modifier.weight(1f), style = pm(PmText.headline, weight = FontWeight.SemiBold))
            Text("${current.floatValue.roundToInt()} secondes", style = pm(PmText.headline, weight = FontWeight.SemiBold))
        }
        Text(note, style = pm(PmText.caption, color = Pm.secondary))
        // steps counts the stops between the ends, so last − first − 1 gives one stop per integer.
        // For 1..30 that is 28 steps and 30 positions; roundToInt gives each position its integer
        // even when the snapped float comes out just below it.
        Slider(
            value = current.floatValue,
            onValueChange = { current.floatValue = it },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            steps = range.last - range.first - 1,
            onValueChangeFinished = { onChange(current.floatValue.roundToInt()) },
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = Color(0xFF0A84FF),
                activeTickColor = Color.Transparent,
                inactiveTrackColor = Color(0xFF39393D),
                inactiveTickColor = Color.Transparent,
            ),
        )
    }
}

/**
 * Lays out independent groups, each followed by an explanatory Note and separated by 36 dp
 * spacers. Chain mode is stored as 0–3. push is only used to open the multi-screen page.
 */
@Composable
fun PlayerSettingsPage(model: AppModel, push: (Page) -> Unit) {
    FormGroup {
        PickerRow(
            "Enchaînement des épisodes",
            listOf("Jamais" to 0, "Un seul épisode" to 1, "Jusqu'à la fin de la saison" to 2, "Sans limite" to 3),
            model.chainMode,
        ) { model.setSetting("episodeChain", it) }
    }
    Note("Choisissez jusqu'où le lecteur enchaîne automatiquement les épisodes suivants.")

    Spacer(Modifier.height(36.dp))
    FormGroup {
        // The swap turns ("fr", "Français") into ("Français", "fr"), so the label is displayed and
        // the code is stored under "subtitleLanguage".
        PickerRow("Sous-titres automatiques", SubtitleChoices.map { it.second to it.first }, model.subtitleLanguage) {
            model.setSetting("subtitleLanguage", it)
        }
    }
    Note("Si le fichier contient des sous-titres dans cette langue, le lecteur les active tout seul.")

    Spacer(Modifier.height(36.dp))
    FormGroup {
        // The two sliders write separate keys, "bufferSeconds" over 1..30 and "bufferMax" over
        // 10..120. Neither value is compared with the other here.
        SecondsSlider("Durée du tampon",
            "Choisissez la durée (en secondes) que le lecteur doit précharger avant la lecture. Une valeur plus élevée réduit les coupures de chargement, mais ajoute un délai au lancement et un retard lors de visionnage TV en direct.",
            1..30, model.bufferSeconds) { model.setSetting("bufferSeconds", it) }
        Divider(16.dp)
        SecondsSlider("Durée max du tampon",
            "Choisissez la durée maximale de contenu (en secondes) que le lecteur peut pré-charger. Des valeurs plus faibles évitent les problèmes de mémoire sur les appareils peu puissants, tandis que des valeurs plus élevées réduisent les pauses de chargement.",
            10..120, model.bufferMax) { model.setSetting("bufferMax", it) }
    }
    Note("Les changements s'appliquent à la prochaine lecture.")

    // The multi-screen entry is only offered when model.tv is false.
    if (!model.tv) {
        Spacer(Modifier.height(36.dp))
        FormGroup {
            NavRow("monitor-smartphone", "Protection multi-écran") { push(Page.MULTISCREEN) }
        }
    }

    Spacer(Modifier.height(36.dp))
    FormGroup {
        ToggleRow("Sous-titres français automatiques",
            model.frenchSubtitles, onToggle = { model.setSetting("frenchSubtitles", it) })
    }
    Note("Un film dans une autre langue s'affiche avec ses sous-titres français, ou avec des sous-titres trouvés sur Internet s'il n'en a pas.")

    Spacer(Modifier.height(36.dp))
    FormGroup {
        PickerRow("Taille des sous-titres", SubtitleSizes, model.subtitleSize) {
            model.setSetting("subtitleSize", it)
        }
    }
    Note("S'applique à la prochaine lecture, ou tout de suite via le menu Audio et sous-titres du lecteur Playmore.")

    Spacer(Modifier.height(36.dp))
    FormGroup {
        ToggleRow("Préférer le format TS pour le direct",
            model.preferTs, onToggle = { model.setSetting("preferTs", it) })
    }
    Note("À activer si certaines chaînes coupent ou ne démarrent pas.")
}

/**
 * Both flags default to false. The second toggle is disabled while the guard is off, but its
 * stored value is left as it is, so it takes effect again when the guard is re-enabled.
 */
@Composable
fun MultiScreenPage(model: AppModel) {
    val on = model.boolSetting("multiScreenGuard", false)
    FormGroup {
        ToggleRow("État", on,
            detail = if (on) "La protection multi-écran est activée sur cet appareil." else "La protection multi-écran est désactivée sur cet appareil.",
            onToggle = { model.setSetting("multiScreenGuard", it) })
        Divider(16.dp)
        val detect = model.boolSetting("detectOtherApps", false)
        ToggleRow("Détection des autres applications", detect,
            enabled = on,
            detail = "Protège des visionnages sur d'autres applications que Playmore. Vérifie les connexions à chaque lecture, pas seulement à la première.",
            onToggle = { model.setSetting("detectOtherApps", it) })
    }
    Note("Avant de lancer un film, une série ou une chaîne, Playmore demande à votre fournisseur combien de connexions sont déjà utilisées et vous prévient quand elles le sont toutes.")
}

/**
 * The tutorial row only sets model.tutorialOpen to true. The trailer autoplay and "spotlight"
 * toggles both default to true and are hidden on TV.
 */
@Composable
fun InterfaceSettingsPage(model: AppModel) {
    FormGroup {
        ActionRow("info", "Revoir la présentation") { model.tutorialOpen = true }
    }
    Note("Reprend le tour de l'application, étape par étape.")

    if (!model.tv) {
        Spacer(Modifier.height(36.dp))
        FormGroup {
            val on = model.boolSetting("trailerAutoplay", true)
            ToggleRow("Lecture automatique des bandes-annonces", on,
                onToggle = { model.setSetting("trailerAutoplay", it) })
        }
        Note("Les bandes-annonces démarrent d'elles-mêmes sur la fiche d'un titre. Jamais sur un profil enfant.")

        Spacer(Modifier.height(36.dp))
        FormGroup {
            val on = model.boolSetting("spotlight", true)
            ToggleRow("Recherche de l'appareil", on,
                onToggle = { model.setSetting("spotlight", it) })
        }
        Note("Retrouvez les titres de Ma liste et ceux que vous avez regardés depuis les raccourcis de Playmore sur l'écran d'accueil. Les catégories verrouillées n'y figurent jamais.")
    }
}

/**
 * Refresh days default to 1 and offer 0, 1, 3 or 7. Any other stored number shows an empty label
 * in the picker. The preload toggle is disabled while the guide is off, without clearing its
 * stored value.
 */
@Composable
fun PlaylistAdvancedPage(model: AppModel) {
    FormGroup {
        PickerRow("Mise à jour du contenu",
            listOf("Jamais" to 0, "Tous les jours" to 1, "Tous les 3 jours" to 3, "Tous les 7 jours" to 7),
            model.intSetting("refreshDays", 1)) { model.setSetting("refreshDays", it) }
    }

    Spacer(Modifier.height(36.dp))
    val epg = model.boolSetting("epgEnabled", true)
    FormGroup {
        ToggleRow("Activer le guide des programmes",
            epg,
            detail = if (epg) "Le guide est activé" else "Le guide est désactivé",
            onToggle = { model.setSetting("epgEnabled", it) })
        Divider(16.dp)
        val preload = model.boolSetting("epgPreload", true)
        ToggleRow("Précharger le guide",
            preload,
            enabled = epg,
            detail = "Le préchargement permet de gagner du temps en lançant le chargement du guide dès l'ouverture de l'application.",
            onToggle = { model.setSetting("epgPreload", it) })
    }

    Spacer(Modifier.height(36.dp))
    FormGroup {
        val merge = model.boolSetting("mergeCategories", false)
        ToggleRow("Fusion des catégories similaires",
            merge,
            detail = "Exemple : FR TV (SD) | FR TV (HD) | FR TV (4K) seraient regroupées en : FR TV",
            onToggle = { model.setSetting("mergeCategories", it) })
    }

    Spacer(Modifier.height(36.dp))
    // Seeded once from settings.optString, which gives an empty string for a missing key. It is
    // remembered without a key, so typing is not overwritten by recomposition. On disposal the
    // text is trimmed before saving, so whitespace-only input is stored as empty and the default
    // applies.
    val ua = remember { mutableStateOf(model.settings.optString("userAgent")) }
    FormGroup {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("User Agent", style = pm(PmText.headline, weight = FontWeight.SemiBold))
            Text(
                "Le User Agent identifie votre appareil auprès des serveurs de la playlist. " +
                    "Laissez vide pour le réglage par défaut.",
                style = pm(PmText.caption, color = Pm.secondary),
            )
            Box(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                // The grey hint is drawn underneath the text field in the same Box and only while
                // the field is empty. The hint is never saved as a value.
                if (ua.value.isEmpty()) {
                    Text(
                        "VLC/3.0.20 LibVLC/3.0.20",
                        style = pm(PmText.body + 1, color = Color.White.copy(alpha = 0.3f)),
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                }
                BasicTextField(
                    value = ua.value,
                    onValueChange = { ua.value = it },
                    singleLine = true,
                    textStyle = pm(PmText.body + 1),
                    cursorBrush = SolidColor(Color.White),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
    // The explanation that playlist loads pick the value up at the next launch is the only place
    // on this page that states when a change applies.
    Note("S'applique aux lectures suivantes ; les chargements de la playlist le prennent au prochain lancement.")
    // Le User Agent saisi n'est enregistré qu'en quittant la page.
    DisposableEffect(Unit) { onDispose { model.setSetting("userAgent", ua.value.trim()) } }
}

package fr.fenlaria.playmore.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.SourceType
import fr.fenlaria.playmore.ui.tv.TvText
import kotlinx.coroutines.launch

/**
 * The alpha byte FF makes this gray fully opaque.
 */
val Group = Color(0xFF2C2C2E)
/**
 * At 12% alpha this white takes its shade from whatever lies beneath, rather than being a fixed
 * gray.
 */
val Separator = Color.White.copy(alpha = 0.12f)
/**
 * copy changes only alpha, leaving white at 90% opacity.
 */
val IconTint = Color.White.copy(alpha = 0.9f)

/**
 * Entries keep list order, and each link is a label-first Pair built with `to`, so an entry can
 * hold several links (Media3 has two, Coil has one).
 */
internal val libs = listOf(
    Lib("AndroidX Media3 (ExoPlayer)", "Lecture vidéo", "Apache 2.0, © The Android Open Source Project",
        listOf("Code source" to "https://github.com/androidx/media",
               "Licence Apache 2.0" to "https://www.apache.org/licenses/LICENSE-2.0")),
    Lib("Jetpack Compose", "Interface", "Apache 2.0, © The Android Open Source Project",
        listOf("developer.android.com" to "https://developer.android.com/jetpack/compose")),
    Lib("Coil", "Chargement des images", "Apache 2.0, © Coil Contributors",
        listOf("coil-kt.github.io" to "https://coil-kt.github.io/coil/")),
    Lib("OkHttp", "Réseau", "Apache 2.0, © Square, Inc.",
        listOf("square.github.io/okhttp" to "https://square.github.io/okhttp/")),
    Lib("ZXing", "Codes QR", "Apache 2.0, © ZXing authors",
        listOf("github.com/zxing/zxing" to "https://github.com/zxing/zxing",
               "Licence Apache 2.0" to "https://www.apache.org/licenses/LICENSE-2.0")),
    Lib("Bouncy Castle", "Chiffrement du compte", "Licence MIT, © The Legion of the Bouncy Castle",
        listOf("bouncycastle.org" to "https://www.bouncycastle.org/licence.html")),
    Lib("Lucide", "Icônes", "ISC, © les contributeurs de Lucide",
        listOf("lucide.dev" to "https://lucide.dev",
               "Licence" to "https://lucide.dev/license")),
    Lib("Montserrat", "Police de caractères", "SIL Open Font License 1.1, © The Montserrat Project Authors",
        listOf("Licence" to "https://openfontlicense.org",
               "Projet" to "https://github.com/JulietaUla/Montserrat")),
)

/*
 * Builds the root settings list: a profile photo section, then two grouped blocks of navigation
 * rows, each calling push with a Page to open a sub-page. Each conditional row brings its own
 * leading Divider, so a hidden row leaves no stray separator. Which rows appear depends on the
 * model's restricted and tv flags, and trailing values come from the model and src.
 */
// Root of the settings screen: lays out the settings sections and their navigation rows.
@Composable
internal fun Root(model: AppModel, src: Source, push: (Page) -> Unit) {
    // The callback opens the same ACCOUNT page as the Compte row below.
    ProfilePhotoSection(model, { push(Page.ACCOUNT) })
    FormGroup {
        NavRow("list-video", "Vos playlists", src.name) { push(Page.PLAYLISTS) }
        Divider()
        NavRow("layout-dashboard", "Interface") { push(Page.INTERFACE) }
        Divider()
        NavRow("sliders-horizontal", "Lecteur vidéo") { push(Page.PLAYER) }
        Divider()
        NavRow("users", "Profils familiaux", model.activeProfile.name) { push(Page.PROFILES) }
        // Hidden when model.restricted is true; otherwise the trailing text is "Activé" when
        // enabled and absent when not.
        if (!model.restricted) {
            Divider()
            NavRow("lock", "Contrôle parental", if (model.parentalEnabled) "Activé" else null) {
                push(Page.PARENTAL)
            }
        }
        // When model.tv is true, the reminders, notifications and downloads rows are all left out.
        if (!model.tv) {
            Divider()
            // Counts are shown only when there is at least one item.
            NavRow("bell", "Rappels", model.reminders.items.size.takeIf { it > 0 }?.toString()) {
                push(Page.REMINDERS)
            }
            Divider()
            NavRow("bell-ring", "Notifications") { push(Page.ALERTS) }
            Divider()
            // With 3 downloads the row shows "3"; with 0 takeIf yields null and nothing is shown.
            NavRow("download", "Téléchargements", model.downloads.items.size.takeIf { it > 0 }?.toString()) {
                push(Page.DOWNLOADS)
            }
        }
    }
    Spacer(Modifier.height(36.dp))
    FormGroup {
        // Unlike the other rows, this one always shows a value.
        NavRow("crown", "Abonnement Playmore", if (model.premiumActive) "Premium" else "Free") {
            push(Page.SUBSCRIPTION)
        }
        Divider()
        // With no account, email is null and the row has no trailing text.
        NavRow("user-round", "Compte", model.account?.email) { push(Page.ACCOUNT) }
        Divider()
        NavRow("hard-drive-download", "Sauvegarde") { push(Page.BACKUP) }
        if (!model.tv) {
            Divider()
            NavRow("shield-check", "Mes données") { push(Page.MY_DATA) }
        }
        Divider()
        NavRow("file-text", "Licences") { push(Page.LICENCES) }
        Divider()
        NavRow("file-text", "Conditions et confidentialité") { push(Page.TERMS) }
    }
    // Placed 30 dp below the second group.
    Note("Playmore 1.0.7 est un lecteur vidéo et ne fournit aucun contenu.", Modifier.padding(top = 30.dp))
}

/**
 * Head of the settings root: the active profile's photo (or its initial), its name and the account
 * e-mail when there is one. A tap anywhere on it calls onClick.
 */
@Composable
fun ProfilePhotoSection(model: AppModel, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(bottom = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ProfileDot(model.displayName(), model.avatar(model.activeProfileId), 84)
        Text(model.displayName(), style = pm(PmText.title2, FontWeight.SemiBold))
        model.account?.email?.let { Text(it, style = pm(PmText.subheadline, color = Pm.secondary)) }
    }
}

/*
 * Two Compose settings screens that read state from AppModel and render it with the shared row,
 * group and note helpers. Playlists summarises the active Source and its Catalog, then offers
 * hidden categories, playlist settings and a playlist change. It navigates only through the push
 * callback with a Page value, so the caller owns the page stack. AccountPage wraps AccountForm in
 * a rounded card.
 */
@Composable
fun Playlists(model: AppModel, src: Source, catalog: Catalog, push: (Page) -> Unit) {
    Header("Playlist active")
    FormGroup {
        ValueRow("Nom", src.name)
        Divider()
        // Every type other than XTREAM is labelled as an M3U link.
        ValueRow("Type", if (src.type == SourceType.XTREAM) "Xtream Codes" else "Lien M3U")
        Divider()
        ValueRow("Contenu", "${catalog.live.size} chaînes · ${catalog.movies.size} films · ${catalog.series.size} séries")
    }
    Spacer(Modifier.height(36.dp))
    FormGroup {
        val n = model.hiddenCategories.size
        // Null drops the trailing value when nothing is hidden; for example 1 gives "1 masquée"
        // and 3 gives "3 masquées".
        NavRow("eye-off", "Masquer des catégories", if (n == 0) null else if (n > 1) "$n masquées" else "1 masquée") { push(Page.HIDDEN) }
    }
    Note("Les catégories masquées disparaissent du direct, des films et des séries, sur tous vos appareils.")
    Spacer(Modifier.height(36.dp))
    FormGroup {
        NavRow("settings", "Réglages de la playlist", onClick = { push(Page.PLAYLIST_ADVANCED) })
    }
    Spacer(Modifier.height(36.dp))
    FormGroup {
        // Changing playlist calls signOut on the model and pushes no page.
        ActionRow("plus", "Changer de playlist", onClick = { model.signOut() })
    }
    Note("La playlist actuelle est retirée de cet appareil ; vous pourrez en ajouter une autre ou retrouver celles de votre compte.")
}

@Composable
fun AccountPage(model: AppModel) {
    Header("Compte")
    // The clip comes before the background so that the fill follows the 26dp rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(Group)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { AccountForm(model) }
    Note("Vos playlists sont enregistrées dans votre compte et chiffrées sur l'appareil avec votre mot de passe : nous ne pouvons pas les lire, ni les récupérer si vous l'oubliez. Le même compte fonctionne sur iPhone, iPad, Apple TV et Mac.")
}

/*
 * Renders a Compose page that exports the app's data to a user-chosen file and imports it back,
 * both protected by a passphrase. For export, BackupPageColumn draws the phrase fields, and when
 * the system "create document" picker returns, saveBackup seals the storage with the typed phrase
 * (core Backup) and writes the bytes to the chosen file. Import takes two steps: the picked file is
 * first read whole into `pendingBytes` (onBackupPicked), which switches the form to a phrase field
 * and a replace button that passes bytes and phrase to restoreBackup. A shared `busy` flag disables
 * the actions while a coroutine runs, and every outcome is stored in `message`, shown as a footnote
 * at the bottom.
 */
// ─ Page Sauvegarde : export et import chiffrés ─

@Composable
internal fun BackupPage(model: AppModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // ── Export
    val exportPhrase = remember { mutableStateOf("") }
    val exportConfirm = remember { mutableStateOf("") }
    // ── Import
    val importPhrase = remember { mutableStateOf("") }
    val pendingBytes = remember { mutableStateOf<ByteArray?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val saver = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The phrase is read when the picker returns, and the fields are cleared only after a
        // successful write, so a failed export keeps what was typed for a retry.
        val phrase = exportPhrase.value
        busy.value = true
        // saveBackup resets `busy` after both success and failure.
        scope.launch { saveBackup(model, phrase, context, uri, exportPhrase, exportConfirm, message, busy) }
    }
    val opener = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
        BackupPickedCallback(scope, pendingBytes, importPhrase, model, context, message, busy),
    )
    // ── Export
    Header("Exporter")
    FormGroup { with(BackupPageColumn(saver, exportPhrase, exportConfirm, busy)) { Content() } }
    Note("Le fichier contient votre playlist (identifiants compris), Ma liste et votre progression, chiffrés par la phrase secrète (10 caractères minimum). Sans elle, il est illisible : notez-la, elle ne peut pas être retrouvée.")
    Spacer(Modifier.height(28.dp))
    // ── Import
    Header("Importer")
    FormGroup {
        // A non-null `pendingBytes` means a file has been read, and the form then asks for that
        // file's phrase instead of offering the picker.
        if (pendingBytes.value == null) {
            ActionRow("folder-open", "Importer une sauvegarde", enabled = !busy.value) {
                opener.launch(arrayOf("*/*"))
            }
        } else {
            SecureRow("Phrase de ce fichier", importPhrase.value) { importPhrase.value = it }
            Divider()
            ActionRow(
                "folder-open", "Remplacer par ce fichier",
                enabled = importPhrase.value.isNotEmpty() && !busy.value,
                color = Color(0xFFFF453A)
            ) {
                // The `!!` holds because this row is only composed in the branch where
                // `pendingBytes` is non-null.
                val target = pendingBytes.value!!
                val phrase = importPhrase.value
                busy.value = true
                // restoreBackup drops the bytes only on success. On failure they are kept, so
                // another phrase can be tried without picking the file again.
                scope.launch { restoreBackup(model, target, phrase, pendingBytes, importPhrase, message, busy) }
            }
        }
    }
    Note("Remplace la playlist, Ma liste et la progression de cet appareil par celles du fichier.")
    // Every assignment to `message` is a non-null string, so once set, the last result stays on
    // screen until the next operation replaces it.
    message.value?.let {
        Spacer(Modifier.height(20.dp))
        FormGroup { Text(it, style = pm(PmText.footnote + 1), modifier = Modifier.padding(16.dp, 14.dp)) }
    }
}

/*
 * Builds two settings screens from shared row groups. Licences walks the libs list and gives each
 * entry a header, then a group holding its role and licence and one link row per link. It ends
 * with the terms and privacy links. Terms shows the same two links as action rows, plus a note
 * pointing to the Licences screen. Every group goes through FormGroup, which changes its look
 * depending on LocalTvForm.
 */
@Composable
fun Licences() {
    // CompositionLocal values can only be read during composition, so the handler is captured here
    // for use inside the click lambdas.
    val uri = LocalUriHandler.current
    libs.forEachIndexed { index, lib ->
        if (index > 0) {
            Spacer(Modifier.height(28.dp))
        }
        Header(lib.name)
        FormGroup {
            Text(
                "${lib.role} \u00b7 ${lib.licence}",
                Modifier.padding(horizontal = 16.dp, vertical = 13.dp),
                style = pm(PmText.footnote + 1)
            )
            // Each link row is preceded by a divider that separates it from the line above; an
            // entry with no links shows only its role line.
            lib.links.forEach { (label, url) ->
                Divider()
                LinkRow(label) { uri.openUri(url) }
            }
        }
    }
    // This gap is always added, even when libs is empty.
    Spacer(Modifier.height(28.dp))
    FormGroup {
        LinkRow("Conditions générales") { uri.openUri("https://app-legal.example/terms") }
        Divider()
        LinkRow("Politique de confidentialité") { uri.openUri("https://app-legal.example/privacy") }
    }
}

@Composable
fun Terms() {
    val uri = LocalUriHandler.current
    FormGroup {
        ActionRow("file-text", "Conditions générales") { uri.openUri("https://app-legal.example/terms") }
        Divider()
        ActionRow("shield-check", "Politique de confidentialité") { uri.openUri("https://app-legal.example/privacy") }
    }
    Note("Les licences et crédits des composants et des sources figurent dans Réglages › Licences.")
}

/** Groupe de lignes : colonne espacée sur TV, carte arrondie sur fond [Group] ailleurs. */
@Composable
fun FormGroup(content: @Composable ColumnScope.() -> Unit) {
    // The flag is read on every recomposition, so a change in LocalTvForm switches between the two
    // layouts.
    if (LocalTvForm.current) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    } else {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(Group),
            content = content
        )
    }
}

/*
 * Provides the settings-list building blocks (divider, section header, footnote and navigation
 * row), each drawing one of two layouts depending on whether LocalTvForm.current is true. The TV
 * branch uses larger fixed text sizes and draws nothing for dividers, while the mobile branch uses
 * the PmText scale with Pm.secondary for muted text. Separator and IconTint are shared translucent
 * whites for the mobile branch.
 */
// Pas de séparateur en mode TV.
@Composable
fun Divider(startInset: Dp = 64.dp) {
    // On mobile the line is indented by startInset, 64dp unless the caller passes another value,
    // and 16dp from the end.
    if (!LocalTvForm.current) HorizontalDivider(
        modifier = Modifier.padding(start = startInset, end = 16.dp),
        thickness = 0.5.dp,
        color = Separator,
    )
}

@Composable
fun Header(text: String) {
    // The TV header is uppercased at a fixed size of 22, while the mobile header keeps the
    // caller's casing at footnote size.
    if (LocalTvForm.current) {
        Text(
            text.uppercase(),
            modifier = Modifier.padding(start = 24.dp, bottom = 4.dp),
            style = pm(TvText.footnote, FontWeight.SemiBold, Color.White.copy(alpha = 0.55f)),
        )
    } else {
        Text(
            text,
            modifier = Modifier.padding(start = 20.dp, bottom = 8.dp),
            style = pm(PmText.footnote, FontWeight.SemiBold, Pm.secondary),
        )
    }
}

@Composable
fun Note(text: String, modifier: Modifier = Modifier) {
    if (LocalTvForm.current) {
        // The caller's modifier comes first and the padding is added after it; the TV note's width
        // is capped at 1300dp so long text wraps.
        Text(
            text,
            modifier = modifier
                .padding(horizontal = 24.dp, vertical = 4.dp)
                .widthIn(max = 1300.dp),
            style = pm(TvText.caption, color = Color.White.copy(alpha = 0.55f)),
        )
    } else {
        // Caption style, but its font size is overridden to 14sp.
        Text(
            text,
            modifier = modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp),
            style = pm(PmText.caption, color = Pm.secondary).copy(fontSize = 14.sp),
        )
    }
}

/**
 * Ligne de navigation : icône Lucide + titre + valeur optionnelle + chevron. TV : plaque
 * (titre à gauche, valeur + chevron alignés à droite) ; mobile : ligne d'au moins 46 de hauteur.
 */
@Composable
fun NavRow(
    icon: String,
    title: String,
    detail: String? = null,
    onClick: () -> Unit,
) {
    if (LocalTvForm.current) {
        // TvPlate hands the content two colours. The title takes weight 1f, so it fills the free
        // width and pushes the detail and chevron to the right.
        TvPlate(onClick = onClick) { main, secondary ->
            Lucide(icon, color = main, size = 28.dp)
            Text(
                title,
                style = pm(TvText.callout, FontWeight.Medium, main),
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null detail is skipped; otherwise it is capped at 760dp and ellipsized on one
            // line.
            detail?.let {
                Text(
                    it,
                    style = pm(TvText.callout, color = secondary),
                    modifier = Modifier.widthIn(max = 760.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Lucide("chevron-right", color = secondary, size = 24.dp)
        }
        // Returning here keeps the mobile row from also being drawn.
        return
    }
    // clickable comes before padding, so the touch area spans the full row including its padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .clickable(onClick = onClick)
            .padding(start = 18.dp, end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Lucide(icon, color = IconTint, size = 18.dp)
        Spacer(Modifier.width(20.dp))
        // With weight 1f a long title ellipsizes first, while the detail keeps up to 170dp.
        Text(title, style = pm(PmText.callout), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (detail != null) {
            Text(
                detail,
                style = pm(PmText.callout, color = Pm.secondary),
                modifier = Modifier.padding(start = 8.dp).widthIn(max = 170.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This gap exists only with a detail; without one the chevron sits directly after the
            // title.
            Spacer(Modifier.width(6.dp))
        }
        Lucide("chevron-right", color = Color.White.copy(alpha = 0.3f), size = 18.dp)
    }
}

/*
 * Settings rows that draw in one of two layouts depending on LocalTvForm. On TV, each row hands
 * its content to TvPlate or TvLink, and TvPlate passes the title and value ink colors into a
 * content lambda. Otherwise the row is a plain full-width Compose Row, at least 46 dp tall, with
 * the shared pm text styles, Pm colors and Lucide icons. Every composable checks the flag first
 * and returns early, so only one layout is ever composed.
 */
// ---------- Rows de réglages ----------

@Composable
fun ValueRow(title: String, value: String) {
    if (LocalTvForm.current) {
        // Télé : titre et valeur courante sur une plaque sans action ;
        // la valeur peut s'élargir jusqu'à 760 dp avant d'être ellipsée.
        TvPlate(onClick = {}) { textColor, valueColor ->
            Text(
                title,
                style = pm(TvText.callout, FontWeight.Medium, textColor),
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                value,
                style = pm(TvText.callout, color = valueColor),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 760.dp)
            )
        }
        // Without this return, the phone Row below would also be composed under the TV plate.
        return
    }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(title, style = pm(PmText.callout))
        // The weighted spacer takes the leftover width and pushes the value to the trailing edge,
        // while the title keeps its natural width.
        Spacer(Modifier.width(16.dp).weight(1f))
        Text(
            value,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = pm(PmText.callout, color = Pm.secondary)
        )
    }
}

@Composable
fun ActionRow(
    icon: String,
    title: String,
    enabled: Boolean = true,
    color: Color = Color.White,
    onClick: () -> Unit
) {
    if (LocalTvForm.current) {
        // Télé : plaque cliquable ; la couleur sémantique remplace l'encre
        // blanche (ou rougeâtre translucide) fournie par la plaque, en gardant
        // son alpha.
        TvPlate(onClick = onClick, enabled = enabled) { textColor, _ ->
            val tint = if (textColor == Color.White || (textColor.alpha < 1f && textColor.red > 0.5f)) color.copy(alpha = textColor.alpha) else textColor
            Lucide(icon, size = 28.dp, tint = tint)
            Text(title, style = pm(TvText.callout, FontWeight.Medium, tint), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        return
    }
    // Disabled rows fade both icon and text to 35% alpha, and clickable(enabled = false) ignores
    // taps.
    val tint = if (enabled) color else color.copy(alpha = 0.35f)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Lucide(icon, size = 18.dp, tint = tint)
        Spacer(Modifier.width(20.dp))
        Text(title, style = pm(PmText.callout, color = tint))
    }
}

@Composable
// Lien : libellé souligné + chevron. Sur télé, délégué à `TvLink` ;
// sinon une ligne cliquable.
fun NavLink(modifier: Modifier = Modifier, label: String, onClick: () -> Unit) {
    if (LocalTvForm.current) {
        TvLink(modifier, label, onClick)
        return
    }
    // The padding comes after clickable in the chain, so the 6 by 4 dp padding also counts as part
    // of the tap area.
    Row(
        modifier.clickable(onClick = onClick).pmRadius(10).padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(label, style = pmInk(PmText.callout, color = Pm.secondary), textDecoration = TextDecoration.Underline)
        Lucide("lucide-chevron-right", size = 12.dp, tint = Pm.secondary)
    }
}

/*
 * Settings form rows that pick a phone or TV layout from LocalTvForm.current, read at composition,
 * so the same call renders either look depending on what an ancestor provides. LinkRow draws a
 * tappable link line, and SecureRow draws a masked single-line password field. Text styles come
 * from pm.
 */
/**
 * Clicking the row, on either layout, calls onClick directly; the row keeps no state of its own.
 */
@Composable
fun LinkRow(title: String, onClick: () -> Unit) {
    if (LocalTvForm.current) {
        // TV : la ligne devient une plate focusable, le texte prend sa couleur.
        TvPlate(onClick = onClick) { textColor, _ ->
            Text(
                title,
                Modifier.weight(1f),
                style = pm(TvText.callout, FontWeight.Medium, textColor),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Without this return, the TV layout would also emit the phone Text below it.
        return
    }
    Text(
        title,
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 15.dp),
        style = pm(PmText.callout, color = Blue),
    )
}

/** Password field: shows the placeholder while empty and masks the typed text. */
@Composable
fun SecureRow(placeholder: String, value: String, onChange: (String) -> Unit) {
    // TV : rangée plus haute et police plus grande, sur une pastille claire.
    val tv = LocalTvForm.current
    // A floor of 78dp on TV and 46dp on phone, so the row can still grow if the text style needs
    // more room.
    val base = Modifier.fillMaxWidth().heightIn(min = if (tv) 78.dp else 46.dp)
    val shape = RoundedCornerShape(14.dp)
    // Clipping comes before the background, so the tint follows the rounded corners; the padding
    // comes after it, so the tint also covers the padded area.
    Box(
        (if (tv) base.clip(shape).background(Color.White.copy(alpha = 0.07f)) else base)
            .padding(horizontal = if (tv) 24.dp else 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder sits under the field in the same Box and is only drawn while value is
        // empty.
        if (value.isEmpty()) {
            Text(placeholder, style = if (tv) pm(TvText.callout, color = Color.White.copy(alpha = 0.3f)) else pm(PmText.callout, color = Color.White.copy(alpha = 0.3f)))
        }
        // The field is controlled by the caller: it shows only value, and onChange gets the whole
        // new string. The masking is visual only, so value stays plain text.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = if (tv) pm(TvText.callout) else pm(PmText.callout),
            cursorBrush = SolidColor(Color.White),
            visualTransformation = PasswordVisualTransformation(),
        )
    }
}

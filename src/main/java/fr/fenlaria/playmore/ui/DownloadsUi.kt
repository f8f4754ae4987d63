/*
 * Renders the download controls and the downloads, reminders, alerts and personal-data pages in
 * Compose. Every composable reads state through the AppModel, taken from LocalModel or passed in:
 * model.downloads, looked up with model.downloads.key(request), and model.reminders, model.alerts
 * and model.storage. They change it only through calls such as model.download, downloads.remove,
 * downloads.retry and model.play. The download controls map the four Download.State values onto
 * icons. Tapping an existing entry that has not failed opens the shared DownloadConfirm dialog
 * instead of acting at once. Every size shown on screen goes through bytes, which uses decimal
 * units.
 */
package fr.fenlaria.playmore.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.AlertKind
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Download
import fr.fenlaria.playmore.core.Notifier
import fr.fenlaria.playmore.core.PlayRequest
import fr.fenlaria.playmore.core.Reminder
import fr.fenlaria.playmore.core.Source
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceIn

/**
 * Green marks finished entries and episode progress bars, and Red marks failed entries, across the
 * download controls and the list.
 */
private val Green = Color(0xFF30D158)
private val Red = Color(0xFFFF453A)

/** Human-readable size : "450 Mo", "2,7 Go". */
fun bytes(n: Long): String = when {
    // The thresholds are decimal powers of ten, checked from the largest down so the first match
    // wins. Only the gigabyte branch keeps a fraction, and it is formatted with a French decimal
    // comma.
    n >= 1_000_000_000L -> String.format(Locale.FRANCE, "%.1f Go", n / 1_000_000_000.0)
    // Integer division truncates, so 1_999_999 gives "1 Mo". 999_999_999 also lands here as "999
    // Mo", because it is just under the gigabyte threshold.
    n >= 1_000_000L -> String.format("%d Mo", n / 1_000_000)
    // Values under 1000, including zero and negatives, fall through to the raw count in octets, so
    // 999 gives "999 octets".
    n >= 1_000L -> String.format("%d Ko", n / 1_000)
    else -> "$n octets"
}

/**
 * The circle that queues the current film/episode for download, or shows its
 * progress ring while it is queued/running, with a small ✕ to cancel.
 */
@Composable fun DownloadButton(request: PlayRequest, dark: Boolean = true) {
    // Without a model in composition nothing is drawn, and the next check hides the control
    // entirely on TV.
    val model = LocalModel.current ?: return
    if (model.tv) return
    // The entry is looked up by the key derived from the request, so the same film or episode
    // always resolves to the same download. Null means it was never queued.
    val existing = model.downloads.item(model.downloads.key(request))
    // confirm is local UI state: it only opens the dialog, and the dialog's dismiss callback
    // resets it.
    var confirm by remember { mutableStateOf(false) }
    Box(
        Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(if (dark) Color.Black.copy(alpha = 0.85f) else Color.White.copy(alpha = 0.14f))
            .pressable {
                // A missing or failed entry is queued again at once. Running, scheduled or done
                // entries need confirmation first, because that tap leads to removal.
                if (existing == null || existing.state == Download.State.FAILED) {
                    model.download(request)
                } else {
                    confirm = true
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // existing?.state is null only when there is no entry, which shows the plain download
        // icon.
        when (existing?.state) {
            null -> Lucide("download", size = 20.dp)
            Download.State.DONE -> Lucide("circle-check", size = 20.dp)
            Download.State.FAILED -> Lucide("circle-alert", size = 20.dp, color = Red)
            Download.State.RUNNING, Download.State.SCHEDULED -> {
                // Progress is floored at 0.03 so that a just-queued download with progress 0 still
                // shows a sliver of ring rather than an empty track.
                CircularProgressIndicator(
                    progress = { kotlin.math.max(0.03f, existing.progress) },
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.5.dp,
                    trackColor = Color.White.copy(alpha = 0.25f),
                )
                // The small cross drawn over the ring signals that tapping offers to stop the
                // download.
                Lucide("x", size = 12.dp)
            }
        }
    }
    // If the entry disappears while confirm is true, for example because it was removed elsewhere,
    // existing becomes null and the dialog is no longer drawn. Removal targets the id captured at
    // this composition.
    if (confirm && existing != null) {
        DownloadConfirm(existing, { confirm = false }) { model.downloads.remove(existing.id) }
    }
}

/**
 * Shared by both buttons and the downloads list. A DONE entry gets delete wording, and any other
 * state gets stop wording. Only the destructive button calls remove, while Annuler has an empty
 * action and dismissal goes through dismiss.
 */
@Composable private fun DownloadConfirm(existing: Download, dismiss: () -> Unit, remove: () -> Unit) {
    val finished = existing.state == Download.State.DONE
    val title = if (finished) "Supprimer le téléchargement ?" else "Arrêter le téléchargement ?"
    IosAlert(title, onDismiss = dismiss, buttons = listOf(
        AlertButton(text = if (finished) "Supprimer" else "Arrêter", destructive = true) { remove() },
        AlertButton(text = "Annuler", cancel = true) {},
    ))
}

/**
 * The small download control on an episode row : it queues the episode, then
 * shows a ✕, a check or an alert once it is queued/running, done or failed;
 * tapping a queued or done one asks to remove it. Same logic as
 * [DownloadButton], compact.
 */
@Composable fun EpisodeDownloadButton(request: PlayRequest) {
    // Same early exits as DownloadButton: no model, or a TV layout, means no control.
    val model = LocalModel.current ?: return
    if (model.tv) return
    val existing = model.downloads.item(model.downloads.key(request))
    var confirm by remember { mutableStateOf(false) }
    Box(
        Modifier
            .size(30.dp)
            .clickable {
                // Same tap rule as DownloadButton: a missing or failed entry is queued again, and
                // any other state asks before removing.
                if (existing == null || existing.state == Download.State.FAILED) {
                    model.download(request)
                } else {
                    confirm = true
                }
            },
        contentAlignment = Alignment.Center
    ) {
        when (existing?.state) {
            null -> Lucide("download", size = 16.dp)
            // Unlike the round button, a done entry shows a Green check here. Running or scheduled
            // entries get only a cross with no progress ring, and EpisodeDownloadProgress draws
            // their progress separately.
            Download.State.DONE -> Lucide("circle-check", size = 16.dp, color = Green)
            Download.State.FAILED -> Lucide("circle-alert", size = 16.dp, color = Red)
            Download.State.RUNNING, Download.State.SCHEDULED -> Lucide("x", size = 14.dp)
        }
    }
    // Removal goes through the shared dialog, whose wording follows the entry's current state.
    if (confirm && existing != null) {
        DownloadConfirm(existing, { confirm = false }) { model.downloads.remove(existing.id) }
    }
}

/**
 * A thin progress bar with the percent for a queued/running episode download.
 * Renders nothing in any other state.
 */
@Composable fun EpisodeDownloadProgress(request: PlayRequest) {
    // Unlike the buttons, this has no TV check. It returns early when no entry exists or when the
    // entry is neither running nor scheduled, so done and failed episodes show nothing here.
    val model = LocalModel.current ?: return
    val existing = model.downloads.item(model.downloads.key(request)) ?: return
    if (existing.state != Download.State.RUNNING && existing.state != Download.State.SCHEDULED) return
    Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The bar clamps progress into 0..1, while the percent text uses the raw value. A progress
        // of 0.456 shows "45 %" because toInt truncates.
        LinearProgressIndicator(
            progress = { existing.progress.coerceIn(0f, 1f) },
            modifier = Modifier.weight(1f),
            color = Green,
            trackColor = Color.White.copy(alpha = 0.15f),
        )
        Text(
            "${(existing.progress * 100).toInt()} %",
            style = pm(PmText.caption2, FontWeight.SemiBold, Green).copy(fontFeatureSettings = "tnum"),
        )
    }
}

// -- Downloads pane ----------------------------------------------------------

@OptIn(ExperimentalFoundationApi::class)
@Composable fun DownloadsPage(model: AppModel) {
    // items is read straight from the downloads store, so rows appear in the store's own order.
    val items = model.downloads.items
    if (items.isEmpty()) {
        // Empty page : the message sits at the top of a fixed-height box.
        Box(Modifier.fillMaxWidth().height(420.dp), contentAlignment = Alignment.TopStart) {
            EmptyState(
                "download", "Aucun téléchargement",
                "Téléchargez un film ou un épisode depuis sa fiche, ou téléchargez un replay depuis le guide TV, pour le regarder sans connexion.",
            )
        }
        return
    }
    // Holds the entry whose long press asked for deletion; null means no dialog is shown.
    var pendingRemove by remember { mutableStateOf<Download?>(null) }

    FormGroup {
        items.forEachIndexed { i, item ->
            if (i > 0) Divider(16.dp)
            // A tap goes through open, which plays or retries the entry. A long press only records
            // the entry in pendingRemove, which draws the confirm dialog after the list.
            Row(
                Modifier
                    .fillMaxWidth()
                    .combinedClickable(onClick = { open(model, item) }, onLongClick = { pendingRemove = item })
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Recordings get a 96×54 landscape thumbnail and other downloads a 48×72 portrait
                // one. Both are clipped to rounded corners over a faint backdrop.
                Box(
                    Modifier.size(if (item.isRecording) 96.dp else 48.dp, if (item.isRecording) 54.dp else 72.dp)
                        .clip(RoundedCornerShape(6.dp)).background(Color.White.copy(alpha = 0.08f)),
                    contentAlignment = Alignment.Center
                ) {
                    val image = item.image
                    if (image != null) {
                        Artwork(image, item.title, Modifier.fillMaxSize())
                    } else {
                        // Without artwork an icon is drawn instead: a tv glyph for recordings and
                        // a film glyph otherwise.
                        Lucide(
                            if (item.isRecording) "tv" else "film",
                            size = 18.dp, color = Pm.secondary
                        )
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(item.title, style = pm(PmText.body + 1), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    item.subtitle?.let {
                        Text(it, style = pm(PmText.caption, color = Pm.secondary), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Each state gets its own status line under the title: a scheduled note, a
                    // live progress block, the final size, or a failure prompt.
                    when (item.state) {
                        Download.State.SCHEDULED -> Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Lucide("circle-dot", size = 11.dp, color = Pm.secondary)
                            Text(
                                "Programmé · téléchargé depuis le replay après la diffusion",
                                maxLines = 2,
                                style = pm(PmText.caption2, color = Pm.secondary)
                            )
                        }
                        Download.State.RUNNING -> {
                            // The bar clamps progress, but the percent text beside it truncates
                            // the raw value, so 0.999 still reads "99 %".
                            LinearProgressIndicator(
                                progress = { item.progress.coerceIn(0f, 1f) },
                                modifier = Modifier.fillMaxWidth(),
                                color = Blue,
                                trackColor = Color.White.copy(alpha = 0.15f),
                            )
                            Row(verticalAlignment = Alignment.Top) {
                                // Tabular figures keep every digit the same width, so the numbers
                                // don't shift sideways as they update.
                                val mono = pm(PmText.caption2, color = Pm.secondary).copy(fontFeatureSettings = "tnum")
                                Text("${(item.progress * 100).toInt()} %",
                                    style = mono.copy(color = Color.White, fontWeight = FontWeight.SemiBold))
                                // Speed is shown only once it is positive, converted to Long and
                                // labelled per second. For example, 2_500_000 gives " · 2 Mo/s".
                                if (item.speed > 0) Text(
                                    " · ${bytes(item.speed.toLong())}/s",
                                    style = mono
                                )
                                Spacer(Modifier.weight(1f))
                                Text(
                                    when {
                                        item.total > 0 -> "${bytes(item.written)} sur ${bytes(item.total)}"
                                        item.written > 0 -> bytes(item.written)
                                        else -> "En attente…"
                                    },
                                    style = mono
                                )
                            }
                        }
                        // Finished entries show their stored size rather than the written/total
                        // pair.
                        Download.State.DONE -> Text(
                            bytes(item.bytes), style = pm(PmText.caption, color = Pm.secondary)
                        )
                        Download.State.FAILED -> Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Lucide("circle-alert", size = 12.dp, color = Red)
                            Text("Échec · touchez pour réessayer", style = pm(PmText.caption, color = Red))
                        }
                    }
                }
                // The play glyph appears only on finished rows, matching open, which plays only
                // DONE entries.
                if (item.state == Download.State.DONE) {
                    Lucide("play-fill", size = 16.dp, color = Pm.secondary)
                }
            }
        }
    }
    // The footer total comes from the store's totalBytes, not from summing the rows shown here.
    Note("${bytes(model.downloads.totalBytes)} sur cet appareil. Les téléchargements continuent quand l'app est fermée. Maintenez un téléchargement pour le supprimer.")

    // The entry is copied with state DONE so the dialog always uses the delete wording, even for a
    // running or failed entry. Removal still targets the original id.
    pendingRemove?.let { item ->
        DownloadConfirm(item.copy(state = Download.State.DONE), { pendingRemove = null }) {
            model.downloads.remove(item.id)
        }
    }
}

/**
 * Routes a tapped download by state: finished files play from local storage, failed ones are
 * retried, and queued or running ones are ignored.
 */
private fun open(model: AppModel, item: Download) {
    // The local file URI is built before the state check, so it is computed on every tap but used
    // only for DONE.
    val uri = Uri.fromFile(model.downloads.file(item)).toString()
    when (item.state) {
        Download.State.DONE -> model.play(
            PlayRequest(
                when {
                    item.isRecording -> "dl:${item.id}"
                    item.mediaKey == null -> item.id
                    item.episode != null -> item.id.substringAfter('|')
                    else -> item.mediaKey
                },
                uri,
                item.title,
                item.subtitle,
                mediaKey = item.mediaKey,
                season = item.season,
                episode = item.episode,
                image = item.image,
                year = item.year,
            )
        )
        // Failed recordings go back through downloads.retry. Other failures are queued again as a
        // new request built from the remote address, with the same key, season and episode, so it
        // replaces the failed entry.
        Download.State.FAILED -> if (item.isRecording) model.downloads.retry(item) else model.download(
            PlayRequest(
                if (item.episode != null) item.id.substringAfter('|') else item.mediaKey ?: item.id,
                item.remote, item.title, item.subtitle, mediaKey = item.mediaKey,
                season = item.season, episode = item.episode, image = item.image, year = item.year,
            )
        )
        // A queued or running download has no finished file to open yet.
        else -> Unit
    }
}

// -- Reminders pane ----------------------------------------------------------

private val reminderDate = SimpleDateFormat("d MMM yyyy à HH:mm", Locale.FRANCE)

/**
 * Lists reminders with their channel and start time. An empty list shows a placeholder inside the
 * form group and stops there.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable fun RemindersPage(model: AppModel) {
    val items = model.reminders.items
    if (items.isEmpty()) {
        FormGroup { EmptyState("bell", "Aucun rappel", "Appuyez sur une émission à venir ou sur une affiche de match pour être prévenu au moment où elle commence.") }
        return
    }
    var pendingRemove by remember { mutableStateOf<Reminder?>(null) }
    FormGroup {
        items.forEachIndexed { i, reminder ->
            if (i > 0) Divider(16.dp)
            // A tap does nothing; only a long press selects the reminder for the delete dialog.
            Column(
                Modifier.fillMaxWidth()
                    .combinedClickable(onClick = {}, onLongClick = { pendingRemove = reminder })
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(reminder.title, style = pm(PmText.body + 1, FontWeight.Medium), maxLines = 2, overflow = TextOverflow.Ellipsis)
                // start is in seconds, so it is multiplied by 1000 to get Date's milliseconds,
                // then formatted with the French pattern defined above.
                Text(
                    "${reminder.channelName} · ${reminderDate.format(Date(reminder.start * 1000))}",
                    style = pm(PmText.caption, color = Pm.secondary)
                )
            }
        }
    }
    // Reminders cannot show while Android's notification permission is refused.
    if (model.reminders.refused) {
        Note("Les notifications de Playmore sont désactivées : autorisez-les dans les réglages d'Android pour recevoir les rappels.")
    }
    // The dialog shows the reminder's title as its message. Supprimer removes the reminder by id,
    // and Annuler has an empty action.
    pendingRemove?.let { reminder ->
        IosAlert("Supprimer ce rappel ?", reminder.title, onDismiss = { pendingRemove = null }, buttons = listOf(
            AlertButton(text = "Supprimer", destructive = true) { model.reminders.remove(reminder.id) },
            AlertButton(text = "Annuler", cancel = true) {},
        ))
    }
}

// -- Alerts pane -------------------------------------------------------------

@Composable fun AlertsPage(model: AppModel) {
    // Each alert kind becomes a toggle backed by model.alerts, with its title and detail text.
    FormGroup {
        // The JOINED kind is dropped when the model is restricted, and every other kind always
        // appears, in enum order.
        val kinds = AlertKind.entries.filter { it != AlertKind.JOINED || !model.restricted }
        kinds.forEachIndexed { i, kind ->
            if (i > 0) Divider(16.dp)
            ToggleRow(kind.title, checked = model.alerts.isOn(kind), info = kind.detail) {
                // The preference is saved first, so it is kept even if the permission is then
                // refused.
                model.alerts.set(kind, it)
                // Only switching an alert on checks the permission. When notifications are not
                // allowed, the reminders store's askPermission callback runs if one is set, and
                // nothing happens if it is null.
                if (it && !Notifier.allowed(model.application)) {
                    model.reminders.askPermission?.invoke()
                }
            }
        }
    }
    Note("Les rappels de programmes et de matchs se règlent dans Rappels. Si rien n'arrive, autorisez les notifications de Playmore dans les réglages de l'appareil.")
}

// -- My data pane ------------------------------------------------------------

// Who receives what, listed under "CE QUI EST ENVOYÉ, ET À QUI".
private val services = listOf(
    "serveur.example (compte)" to "Votre compte, chiffré sur l'appareil : playlists, Ma liste, progression, profils. Playmore n'a pas la clé.",
    "Votre fournisseur de playlist" to "Les identifiants que vous avez saisis, pour lire vos chaînes et vos films.",
    "Wikidata, Wikimedia, TVmaze" to "Le titre cherché, pour afficher résumé, durée, distribution et photos.",
    "fanart.tv (via serveur.example)" to "Le numéro TMDB du film, pour afficher ses images.",
    "SubDL (via serveur.example)" to "Le titre et la langue, pour trouver des sous-titres français.",
    "xmltvfr.fr" to "Une requête de téléchargement du guide des programmes.",
    "TheSportsDB (via serveur.example)" to "Le championnat ou le match consulté, pour la rubrique sport. Texte seulement, aucune image.",
    "serveur.example" to "Le titre et l'année d'un film, pour trouver sa bande-annonce ; un lien d'invitation quand vous l'ouvrez.",
    "Google Play" to "Vos achats Playmore Premium, gérés par Google Play.",
    "YouTube" to "La bande-annonce d'un film, lue sans le son quand vous ouvrez sa fiche (réglable, et jamais sur un profil enfant ni avec le contrôle parental) : le lecteur est chargé depuis youtube.com, la vidéo depuis youtube-nocookie.com. Rien n'est envoyé à YouTube avant, rien n'est conservé sur l'appareil.",
)

/**
 * Shows the account summary, the list of outside services and a JSON export. status holds the
 * outcome of the last export and appears under the export row.
 */
@Composable fun MyDataPage(model: AppModel, src: Source, catalog: Catalog) {
    val context = LocalContext.current
    var status by remember { mutableStateOf<String?>(null) }

    // The launcher is registered during composition. The system file picker returns a URI, or null
    // when the user cancels, in which case nothing changes.
    val exporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Serialising and writing can both raise; neither must crash the
        // screen the user just tapped.
        runCatching {
            // A null output stream throws inside runCatching, so it ends in the failure message
            // like any other write or serialisation error.
            context.contentResolver.openOutputStream(uri)!!.use { stream ->
                stream.write(model.storage.export().toString(2).toByteArray())
            }
            // The success message is set only after the stream has been written and closed by use.
            status = "Fichier enregistré."
        }.onFailure {
            status = "Impossible de préparer le fichier."
        }
    }

    Text("SUR CET APPAREIL", Modifier.padding(start = 20.dp, bottom = 6.dp),
        style = pm(PmText.footnote, color = Pm.secondary))
    FormGroup {
        // A local composable that draws one label/value row with a 48dp minimum height.
        @Composable fun line(label: String, value: String) {
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f), style = pm(PmText.body + 1))
                Text(value, maxLines = 1, style = pm(PmText.body + 1, color = Pm.secondary))
            }
        }
        // A missing account shows a dash instead of an email.
        line("Compte", model.account?.email ?: "—")
        Divider(16.dp); line("Playlists", "1")
        Divider(16.dp); line("Profils", model.profiles.size.toString())
    }
    Note("Responsable du traitement : Société Exemple. Aucun outil de mesure d'audience ni de plantage n'est intégré à l'app.")

    Spacer(Modifier.height(30.dp))
    Text("CE QUI EST ENVOYÉ, ET À QUI", Modifier.padding(start = 20.dp, bottom = 6.dp),
        style = pm(PmText.footnote, color = Pm.secondary))
    FormGroup {
        // Each pair is destructured into the service name and a description of what it receives.
        services.forEachIndexed { i, (host, why) ->
            if (i > 0) Divider(16.dp)
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(host, style = pm(PmText.body + 1, FontWeight.Medium))
                Text(why, style = pm(PmText.caption, color = Pm.secondary))
            }
        }
    }
    Note("Ces services reçoivent aussi l'adresse IP de votre appareil, comme tout site que l'on consulte.")

    Spacer(Modifier.height(30.dp))
    Text("EXPORTER", Modifier.padding(start = 20.dp, bottom = 6.dp),
        style = pm(PmText.footnote, color = Pm.secondary))
    FormGroup {
        ActionRow("download", "Préparer mes données") {
            // The string is only the suggested file name. The user picks the final location in the
            // picker, and the result handler above writes the file.
            exporter.launch("playmore-mes-donnees.json")
        }
    }
    // This note appears only after an export attempt, showing whichever message that attempt left.
    status?.let { Note(it) }
    Note("Un fichier lisible (JSON) avec tout ce que contient votre compte. Il contient vos identifiants de playlist en clair : ne le partagez qu'avec vous-même. Pour une copie chiffrée, utilisez Sauvegarde.")
}

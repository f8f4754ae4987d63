/*
 * Shows a dialog that creates a pairing offer, draws its URL as a QR code and waits until
 * Pairing.wait returns credentials, which go to onPaired before the sheet closes itself. A
 * LaunchedEffect keyed on attempt drives the flow: each increment resets state, builds a fresh
 * Pairing.Offer and waits again. The UI reads three values that the coroutine writes (offer,
 * waiting and errorMessage) and picks an error, loading or QR view from them. Expired codes
 * restart without showing anything, and other failures show a message with a retry button.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import fr.fenlaria.playmore.core.Credentials
import fr.fenlaria.playmore.core.Pairing
import fr.fenlaria.playmore.core.PlaymoreError
import fr.fenlaria.playmore.ui.tv.TvBordered
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/// Jumelage : l'app crée une offre, l'affiche en QR code, et attend qu'un
/// iPhone la réclame.
@Composable
fun PairSheet(onDismiss: () -> Unit, onPaired: (Credentials) -> Unit) {
    // Null before the first offer is built and after a non-expiry failure; while it is null and no
    // error is set, only a spinner is shown.
    var offer by remember { mutableStateOf<Pairing.Offer?>(null) }
    // Stays false until Pairing.wait invokes its callback, and the QR image and waiting row appear
    // only once it is true, so each new offer starts behind a spinner.
    var waiting by remember { mutableStateOf(false) }
    // Erreur terminale : remplace le QR code et le statut « en attente ».
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Incrémenter relance le LaunchedEffect ci-dessous : une nouvelle offre sans
    // avoir à rouvrir la fiche.
    var attempt by remember { mutableIntStateOf(0) }
    // Garde le callback du caller à jour sans relancer la coroutine quand il change.
    val currentOnPaired = rememberUpdatedState(onPaired)
    // The coroutine closes the sheet with whichever onDismiss is current when pairing succeeds, not
    // the one captured at launch.
    val currentOnClose = rememberUpdatedState(onDismiss)
    // Attached to the Cancel button and requested once after the dialog opens, so focus starts
    // there.
    val closeFocus = remember { FocusRequester() }

    // Changing attempt cancels the running wait and restarts this block: after an expiry, attempt
    // goes from 0 to 1 and the block runs again with a new offer.
    LaunchedEffect(attempt) {
        // Reset first so a retry after an error or expiry does not keep the previous message or
        // waiting state.
        waiting = false
        errorMessage = null
        val newOffer = Pairing.Offer()
        offer = newOffer
        try {
            // Suspends until credentials arrive or an exception is thrown; the lambda sets waiting
            // to true, which unlocks the QR image.
            val credentials = Pairing.wait(newOffer) { waiting = true }
            // Credentials reach the caller before the close request, in that order.
            currentOnPaired.value(credentials)
            currentOnClose.value()
        } catch (e: CancellationException) {
            // Propage l'annulation du scope Compose, ne la traite pas comme une erreur.
            throw e
        } catch (e: Exception) {
            // Expiry is recognised only by this exact message text, and any other wording lands in
            // the error branch below; incrementing attempt relaunches the effect with a new offer.
            if (e.message == "Le code a expir\u00e9. Un nouveau code va s'afficher.") {
                // Code expiré : on relance avec une nouvelle offre.
                attempt += 1
            } else {
                // Clearing offer alongside setting errorMessage leaves the error branch as the
                // only view shown.
                offer = null
                // A PlaymoreError's own message is shown; other exceptions, or a PlaymoreError
                // with a null message, fall back to the fixed connection text.
                errorMessage = (e as? PlaymoreError)?.message
                    ?: "Impossible de joindre relay.example. Vérifiez votre connexion."
            }
        }
    }

    // Back or an outside tap calls onDismiss directly; the pairing coroutine ends only when the
    // caller removes PairSheet from composition.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // With the platform default width turned off, this box fills the window as a dimmed
        // backdrop and centres the card.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
            // The card takes 90% of the width, capped at 760 dp, and 90% of the height, and it
            // scrolls when its content is taller.
            Column(
                Modifier
                    .widthIn(max = 760.dp)
                    .fillMaxWidth(0.9f)
                    .fillMaxHeight(0.9f)
                    .clip(RoundedCornerShape(38.dp))
                    .background(Color(0xFF1C1C1E))
                    .verticalScroll(rememberScrollState())
                    .padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Connexion par QR code", style = PmText.title.pm(FontWeight.SemiBold),
                    textAlign = TextAlign.Center,
                )
                Text(
                    "Sur votre iPhone, ouvrez Playmore, puis Profil › Connecter un appareil, et scannez ce code. L'appareil photo de l'iPhone fonctionne aussi. Votre compte arrive chiffré, avec votre abonnement Premium s'il y en a un : rien à taper à la télécommande.",
                    style = PmText.subheadline.pm(color = Pm.secondary),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.widthIn(max = 560.dp),
                )
                // A local copy lets the when smart-cast offer to non-null, because offer is a
                // delegated state property.
                val current = offer
                when {
                    // An error outranks any offer. Retry increments attempt, which restarts the
                    // effect and clears the error.
                    errorMessage != null -> {
                        Text(
                            errorMessage!!,
                            style = PmText.footnote.pm(color = Color(0xFFFF453A)),
                            textAlign = TextAlign.Center,
                        )
                        TvBordered(
                            onClick = { attempt += 1 },
                            modifier = Modifier.height(52.dp),
                        ) { Text("Réessayer", style = PmText.body.pm(FontWeight.SemiBold)) }
                    }
                    current == null -> {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(28.dp), color = Pm.secondary)
                    }
                    else -> {
                        // Rebuilt only when the URL changes; if qrCode returns null, the spinner
                        // below stays in place of the code.
                        val bitmap = remember(current.url) { qrCode(current.url) }
                        // A bitmap alone is not enough: while waiting is still false, a spinner
                        // shows instead of the code.
                        if (bitmap != null && waiting) {
                            // The white padding leaves a 16 dp light margin on every side of the
                            // code.
                            Box(
                                Modifier.clip(RoundedCornerShape(20.dp)).background(Color.White).padding(16.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                Image(
                                    bitmap = bitmap,
                                    contentDescription = "QR code de connexion",
                                    modifier = Modifier.size(240.dp),
                                    // Aucun lissage : les modules du QR restent nets.
                                    contentScale = ContentScale.FillBounds,
                                    filterQuality = FilterQuality.None,
                                )
                            }
                        } else {
                            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(28.dp), color = Pm.secondary)
                        }
                        // This row does not depend on the bitmap, so a null qrCode result still
                        // shows the waiting status under a spinner.
                        if (waiting) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp), color = Pm.secondary)
                                Text("En attente de votre iPhone…", style = PmText.footnote.pm(color = Pm.secondary))
                            }
                        }
                        // Shown for every offer, including before waiting becomes true.
                        Text(
                            "Le code est valable 10 minutes. Le compte est chiffré : le serveur ne peut pas le lire. Pas d'iPhone ? Utilisez votre e-mail et votre mot de passe Playmore.",
                            style = PmText.caption.pm(color = Color.White.copy(alpha = 0.4f)),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.widthIn(max = 560.dp),
                        )
                    }
                }
                // Present in every branch, so the sheet can be left during loading, waiting or
                // after an error.
                TvBordered(
                    onClick = onDismiss,
                    modifier = Modifier.height(52.dp).focusRequester(closeFocus),
                ) { Text("Annuler", style = PmText.body.pm(FontWeight.Medium)) }
            }
        }
        // Runs once when the dialog content first composes. It waits 150 ms before requesting
        // focus, and runCatching discards any exception from the request.
        LaunchedEffect(Unit) { delay(150); runCatching { closeFocus.requestFocus() } }
    }
}

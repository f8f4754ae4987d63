/*
 * Builds the dialog that receives a playlist sent from another device, along with its open button
 * and a QR encoder. Each attempt calls Inbox.start() and stores the returned session, which
 * supplies a url for the QR code and a code to type. It then awaits the playlist, passes it to
 * onReceived and closes. The shared state is session, errorMessage and attempt. The body shows the
 * session if there is one, otherwise the error, otherwise a spinner. Changing attempt restarts the
 * effect, which happens automatically on expiry and on Retry.
 */
package fr.fenlaria.playmore.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import fr.fenlaria.playmore.core.Inbox
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * Muted white at 30% opacity, used only for the code-validity caption.
 */
private val Tertiary = Color.White.copy(alpha = 0.30f)

/** Encode le texte en QR code (ZXing) et le rend en bitmap ; null en cas d'échec. */
fun qrCode(text: String): ImageBitmap? = runCatching {
    // Medium error correction and a one-module quiet zone, which keeps the white frame around the
    // code thin.
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 1,
    )
    // With a requested size of 0×0, ZXing returns the matrix at its natural size of one pixel per
    // module, and the image is scaled up later.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
    // Total pixel count, one entry per module.
    val size = matrix.width * matrix.height
    // Row-major fill, where i % width is x and i / width is y; for a width of 25, i = 27 maps to
    // module (2, 1). Set modules become opaque black and all others opaque white.
    val content = IntArray(size) { i ->
        if (matrix[i % matrix.width, i / matrix.width]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    // Any exception from encoding or bitmap creation is turned into null by runCatching, so
    // callers simply skip the image.
    Bitmap.createBitmap(content, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
}.getOrNull()

/** Bouton pleine largeur qui ouvre le panneau « Ajouter depuis un ordinateur ». */
@Composable
fun AddFromComputerButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Focus flips the pill to white with black foreground; unfocused, it is a 14% white tint with
    // white foreground.
    var focused by remember { mutableStateOf(false) }
    val fg = if (focused) Color.Black else Color.White
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(if (focused) Color.White else Color.White.copy(alpha = 0.14f))
            .onFocusChanged { focused = it.isFocused }
            .pressable(onClick)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon uses the same foreground colour as the label, so both invert together on focus.
        Lucide(name = "qr-code", size = 18.dp, color = fg)
        Text("Ajouter depuis un ordinateur", style = pm(PmText.subheadline, FontWeight.SemiBold, fg))
    }
}

/** Bouton texte de la barre de sheet (Fermer / Réessayer). */
@Composable
private fun SheetButton(
    text: String,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    weight: FontWeight = FontWeight.Normal,
    onClick: () -> Unit,
) {
    // Focus state local to each button instance.
    var focused by remember { mutableStateOf(false) }
    // Background priority is focused first, then highlighted, then transparent. Non-highlighted
    // buttons get one added to the text style value.
    Text(text, modifier = modifier
        .clip(RoundedCornerShape(50))
        .background(when { focused -> Color.White; highlighted -> Color.White.copy(0.14f); else -> Color.Transparent })
        .onFocusChanged { focused = it.isFocused }
        .pressable(onClick)
        .padding(horizontal = 16.dp, vertical = 8.dp),
        style = pm(PmText.body + (if (highlighted) 0 else 1), weight, if (focused) Color.Black else Color.White))
}

/**
 * Panneau « Ajouter depuis un ordinateur » : affiche un code et un QR code,
 * attend la playlist envoyée par l'ordinateur, la transmet à onReceived puis ferme.
 */
@Composable
fun AddFromComputerSheet(
    onDismiss: () -> Unit,
    onReceived: (Inbox.Playlist) -> Unit,
) {
    // — État —
    var session by remember { mutableStateOf<Inbox.Session?>(null) }
    // Only displayed while session is null, because the session branch is checked first.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Key of the lifecycle effect: each increment cancels the running attempt and starts a new
    // one.
    var attempt by remember { mutableIntStateOf(0) }
    // Keeps the long-running effect calling the latest callbacks without restarting it when the
    // caller passes new lambdas.
    val currentOnReceive by rememberUpdatedState(onReceived)
    val currentOnClose by rememberUpdatedState(onDismiss)

    // — Cycle de vie : une session par tentative ; si le code expire,
    //   une nouvelle tentative démarre automatiquement.
    LaunchedEffect(attempt) {
        // Runs start, await, deliver and close in order; one failing step skips the rest.
        try {
            // Clears the previous session so a restarted attempt shows the spinner instead of a
            // stale code.
            session = null
            val started = Inbox.start()
            session = started
            // Suspends here until the playlist arrives or an exception ends the attempt.
            val playlist = started.await()
            currentOnReceive(playlist)
            // Closing comes after delivery, so the playlist is handed over before the sheet
            // disappears.
            currentOnClose()
        } catch (e: CancellationException) {
            // Rethrown so that a restart or leaving composition is not caught below and shown as
            // an error.
            throw e
        } catch (e: Exception) {
            session = null
            val message = e.message
            // Only this exact message triggers silent renewal through a new attempt; any other
            // message is shown as is. A null message falls back to the default text.
            if (message == Inbox.EXPIRED) attempt += 1
            else errorMessage = message ?: "Impossible de joindre relay.example. Vérifiez votre connexion."
        }
    }

    // Full-screen dialog without platform width limits, so the scrim and panel control their own
    // layout.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Picks between a bottom-anchored sheet and a centred card.
        val compact = M.compact
        // Attached to the Close button and used by the delayed focus effect at the end.
        val requester = remember { FocusRequester() }
        // Clic à l'extérieur = fermer
        val outside = remember { MutableInteractionSource() }
        // Dimmed backdrop; a tap on it closes the sheet, with no ripple.
        Box(
            Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable(interactionSource = outside, indication = null, onClick = onDismiss),
            contentAlignment = Alignment.TopStart,
        ) {
            // Separate source for the panel's empty click handler.
            val panel = remember { MutableInteractionSource() }
            Column(
                modifier = (
                    if (compact) {
                        // Compact mode fills the screen below the top inset plus 3dp, with rounded
                        // top corners. Otherwise the panel is a centred card at most 704dp wide
                        // and 86% of the height.
                        Modifier.fillMaxSize()
                            .padding(top = topInset() + 3.dp)
                            .clip(RoundedCornerShape(topStart = 38.dp, topEnd = 38.dp))
                    } else Modifier.align(Alignment.Center)
                        .widthIn(max = 704.dp).fillMaxWidth().fillMaxHeight(0.86f)
                        .clip(RoundedCornerShape(38.dp))
                    )
                    .background(Color(0xFF1C1C1E))
                    .clickable(interactionSource = panel, indication = null, onClick = {}), // absorbe les clics sur le panneau
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Poignée de drag (grabber)
                Box(Modifier.fillMaxWidth().padding(top = 6.dp), contentAlignment = Alignment.Center) {
                    // Purely decorative handle; no drag gesture is attached.
                    Box(Modifier.size(width = 36.dp, height = 5.dp).clip(RoundedCornerShape(50))
                        .background(Color(0xFF46464A)))
                }
                // Barre d'action : Fermer à gauche, titre centré
                Box(Modifier.fillMaxWidth().height(52.dp), contentAlignment = Alignment.TopStart) {
                    // The 96dp side padding keeps the centred title clear of the Close button on
                    // the left, and long titles are ellipsised.
                    Text("Depuis un ordinateur",
                        modifier = Modifier.align(Alignment.Center).padding(horizontal = 96.dp),
                        style = pm(PmText.headline + 1, FontWeight.SemiBold),
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Close button, which also receives initial focus.
                    SheetButton("Fermer", Modifier.align(Alignment.CenterStart).padding(start = 4.dp)
                        .focusRequester(requester), onClick = onDismiss)
                }

                // Corps centré, défilable
                Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {

                    // Consigne
                    val instruction = buildAnnotatedString {
                        // Instruction text with the address shown in bold.
                        append("Sur votre ordinateur, ouvrez ")
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("relay.example/add") }
                        append(" et tapez le code, ou scannez le QR code avec l'appareil photo.")
                    }
                    Text(instruction, modifier = Modifier.widthIn(max = 440.dp),
                        style = pm(PmText.subheadline, color = Pm.secondary), textAlign = TextAlign.Center)

                    // Copied into locals so they can be smart-cast; delegated state properties
                    // cannot be.
                    val current = session
                    val error = errorMessage
                    // Priority is session, then error, then spinner.
                    if (current != null) {
                        // Keyed on the url, so the QR code is encoded once per session rather than
                        // on every recomposition.
                        val qr = remember(current.url) { qrCode(current.url) }
                        qr?.let {
                            Box(Modifier.clip(RoundedCornerShape(20.dp)).background(Color.White).padding(16.dp)) {
                                // FillBounds stretches the small bitmap to the full 200dp square.
                                Image(it, contentDescription = "QR code d'ajout",
                                    modifier = Modifier.size(200.dp), contentScale = ContentScale.FillBounds,
                                    filterQuality = FilterQuality.None) } // interpolation désactivée (net)
                        }
                        // Shows the first four and last four characters separated by a space; for
                        // example, ABCD1234 becomes ABCD 1234.
                        Text("${current.code.take(4)} ${current.code.takeLast(4)}",
                            style = pm(PmText.largeTitle, FontWeight.Bold).copy(letterSpacing = 3.sp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(16.dp), color = Pm.secondary, strokeWidth = 2.dp)
                            Text("En attente de votre playlist…",
                                style = pm(PmText.footnote, color = Pm.secondary))
                        }
                        // Static caption; no timer here enforces the ten minutes.
                        Text("Le code est valable 10 minutes. La playlist est chiffrée : le serveur ne peut pas la lire.",
                            style = pm(PmText.caption, color = Tertiary), textAlign = TextAlign.Center)
                    } else if (error != null) {
                        // Error message in red, shown only when no session exists.
                        Text(error, style = pm(PmText.footnote, color = Color(0xFFFF453A)), textAlign = TextAlign.Center)
                        // Clears the error first, then bumps attempt, so the spinner shows while
                        // the effect restarts.
                        SheetButton("Réessayer", highlighted = true, weight = FontWeight.Medium, onClick = {
                            errorMessage = null
                            attempt += 1
                        })
                    } else {
                        // Shown while Inbox.start() is still running, because neither session nor
                        // error is set yet.
                        CircularProgressIndicator(Modifier.size(22.dp), color = Pm.secondary, strokeWidth = 2.dp)
                    }
                }
            }
        }
        // Focus sur Fermer à l'ouverture, après un court délai.
        LaunchedEffect(Unit) {
            // Waits 150 ms so the Close button is laid out and its requester attached before focus
            // is requested.
            delay(150)
            // runCatching absorbs the exception requestFocus throws if the requester is still
            // unattached.
            runCatching { requester.requestFocus() }
        }
    }
}

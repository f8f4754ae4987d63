package fr.fenlaria.playmore.jobs

import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_DPAD_CENTER as CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN as DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT as LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT as RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP as UP
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.hasContentDescription
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import fr.fenlaria.playmore.core.PlayRequest
import fr.fenlaria.playmore.ui.TourFrames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The TV's jobs, driven with the remote (D-pad and Back), and the tablet's. */
@RunWith(RobolectricTestRunner::class)
class TvTabletJobsTest : AppHarness() {

    /** Presses the remote's keys (KEYCODE_DPAD_…) one after the other; they go to the focused element. */
    @OptIn(ExperimentalTestApi::class)
    private fun remote(vararg codes: Int) = codes.forEach { code ->
        rule.onRoot().performKeyInput { pressKey(Key(code)) }
        rule.waitForIdle()
    }

    /** The remote's Back key, delivered to the activity as the TV delivers it. */
    private fun back() {
        rule.runOnUiThread {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        rule.waitForIdle()
    }

    /** Waits until the focused element shows [text]. */
    private fun focusOn(text: String) = waitUntil {
        rule.onAllNodes(isFocused() and (hasText(text) or hasAnyDescendant(hasText(text)))).fetchSemanticsNodes().isNotEmpty()
    }

    /** The TV's side menu is open: its rows can take the focus. */
    private fun menuShown() =
        rule.onAllNodes(isFocusable() and hasAnyDescendant(hasText("Ma liste"))).fetchSemanticsNodes().isNotEmpty()

    /** Loads the source, the welcome tour already seen (the tour is a job of its own). */
    private fun withSourceTourSeen() {
        seenTour()
        withSource()
    }

    /** The first of the films the TV's hero features (the newest of those rated 6.5 or more). */
    private val film get() = model.catalog!!.movies.first { it.title == "Les Heures Claires" }

    @Test
    fun tvMenuOpensOnLeftAndTheDpadChoosesAPage() {
        launch(Device.TV)
        withSourceTourSeen()
        // Free opens on the live page, with the first channel focused.
        focusOn("Canal Un")
        // Nothing lies left of the channel list: Left opens the side menu, on the current tab.
        remote(LEFT)
        focusOn("TV en direct")
        remote(DOWN)
        focusOn("Recherche")
        remote(DOWN, DOWN, CENTER)
        focusOn("Vos playlists")
        assertFalse(menuShown())
    }

    @Test
    fun tvBrowsesToAFilmPageAndPlaysIt() {
        launch(Device.TV)
        premiumTrial()
        withSourceTourSeen()
        // Premium opens on the films: the hero's play button takes the focus.
        focusOn("Regarder")
        assertTrue(shows("FILM À LA UNE"))
        // Right to "+", right to "i", which opens the title's page.
        remote(RIGHT, RIGHT, CENTER)
        waitFor("Retour")
        assertTrue(shows("LES HEURES CLAIRES"))
        focusOn("Regarder")
        remote(CENTER)
        waitUntil { model.playing != null }
        assertEquals(film.key, model.playing!!.mediaKey)
        assertEquals(film.key, model.recents.first())
    }

    @Test
    fun tvPlaysAChannelFromTheLivePage() {
        launch(Device.TV)
        withSourceTourSeen()
        focusOn("Canal Un")
        remote(DOWN, CENTER)
        waitUntil { model.playing != null }
        assertEquals("Horizon TV", model.playing!!.channel!!.name)
        assertTrue(model.playing!!.live)
    }

    @Test
    fun aFreeUsersFilmsOpenTheTvPaywallPage() {
        launch(Device.TV)
        withSourceTourSeen()
        focusOn("Canal Un")
        // Back on the home tab opens the menu; up twice to Films, gated for Free.
        back()
        focusOn("TV en direct")
        remote(UP, UP, CENTER)
        waitFor("Passer à Premium")
        remote(DOWN)
        focusOn("Passer à Premium")
        remote(CENTER)
        // model.offer opens the settings' Premium page full screen, with the offer's message.
        waitFor("Vous êtes en Free : direct, guide et une playlist.")
        assertTrue(shows("réservés à Premium.", substring = true))
        assertFalse(shows("Passer à Premium"))
        back()
        waitFor("Passer à Premium")
        assertNull(model.offer)
    }

    @Test
    fun tvHoldingSelectOnAContinueCardRemovesItAndItsReleaseActsOnNothingElse() {
        launch(Device.TV)
        premiumTrial()
        withSourceTourSeen()
        val (older, newer) = model.catalog!!.movies.distinctBy { it.title }.take(2)
        rule.runOnUiThread { model.touch(older.key); model.touch(newer.key) }
        focusOn("Regarder")
        rule.onNode(isFocusable() and hasAnyDescendant(hasText(newer.title.uppercase())), useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.RequestFocus)
        focusOn(newer.title.uppercase())
        // Select held: its first repeat removes the card, and the release reaches the control that
        // takes the focus after it, which must not act on it.
        for ((action, repeat) in listOf(KeyEvent.ACTION_DOWN to 0, KeyEvent.ACTION_DOWN to 1, KeyEvent.ACTION_UP to 0)) {
            rule.runOnUiThread { activity.dispatchKeyEvent(KeyEvent(0L, 0L, action, CENTER, repeat)) }
            rule.waitForIdle()
        }
        assertEquals(listOf(older.key), model.recents.toList())
        assertNull(model.playing)
        assertFalse(shows("Retour"))
    }

    @Test
    fun tvBackUnwindsPlayerDetailTabThenTheMenu() {
        launch(Device.TV)
        premiumTrial()
        withSourceTourSeen()
        focusOn("Regarder")
        rule.runOnUiThread { model.openMedia = film.key }
        waitFor("Retour")
        rule.runOnUiThread { model.play(PlayRequest("movie:${film.id}", film.url, film.title, mediaKey = film.key)) }
        waitFor(film.title)
        // Back hides the player's controls, then closes the player, then leaves the title's page.
        back()
        assertNotNull(model.playing)
        back()
        assertNull(model.playing)
        waitFor("Retour")
        back()
        waitFor("Accueil")
        assertFalse(shows("Retour"))
        // At home, Back opens the menu; from another tab chosen there, Back first returns home.
        back()
        focusOn("Films")
        remote(DOWN, CENTER)
        waitUntil { !shows("Accueil") }
        back()
        waitFor("Accueil")
        assertFalse(menuShown())
        back()
        waitUntil { menuShown() }
        back()
        waitUntil { !menuShown() }
    }

    @Test
    fun tabletTabsSwitchScreens() {
        launch(Device.TABLET)
        premiumTrial()
        withSourceTourSeen()
        // Premium opens on Films.
        waitFor("FILM À LA UNE")
        click("Séries")
        waitFor("SÉRIE À LA UNE")
        assertFalse(shows("FILM À LA UNE"))
        click("TV en direct")
        waitFor("Canal Un")
        click("Recherche")
        waitFor("Films, séries, chaînes…")
        // Ma liste is in the side menu.
        openPadMenu()
        click("Ma liste")
        waitFor("Ma liste est vide")
    }

    @Test
    fun aTabletFilmPageOpensOnItsTitleAndPlayButton() {
        launch(Device.TABLET)
        premiumTrial()
        withSourceTourSeen()
        rule.runOnUiThread { model.openLink("playmore://media/movie/205") }
        val screen = rule.onRoot().fetchSemanticsNode().boundsInRoot.bottom
        for (text in listOf("Les Heures Claires", "Regarder")) assertTrue(text, waitFor(text).fetchSemanticsNode().boundsInRoot.bottom <= screen)
    }

    @Test
    fun tabletMenuClosesOnATapOutside() {
        launch(Device.TABLET)
        withSourceTourSeen()
        waitFor("Canal Un")
        openPadMenu()
        waitFor("Séries TV")
        // A tap on the dimmed content, right of the menu.
        rule.onRoot().performTouchInput { this.click(Offset(width * 0.8f, height * 0.5f)) }
        waitUntil { !shows("Séries TV") }
    }

    @Test
    fun tvPairingSheetSignsInWithTheAccountAPhoneSendsToItsQrCode() {
        launch(Device.TV)
        val email = "pair-${System.nanoTime()}@example.com"
        val password = "cerf-volant-42"
        other("https://service.example/phone/account", mapOf("email" to email, "password" to password, "url" to server,
            "type" to "xtream", "user" to "alice", "pass" to "tele-2024"))
        // The add-a-playlist page offers the QR code first; the sheet shows it once the relay is polled.
        waitFor("Se connecter avec un QR code").performScrollTo().performClick()
        val qr = hasContentDescription("QR code de connexion")
        waitUntil { rule.onAllNodes(qr).fetchSemanticsNodes().isNotEmpty() }
        val link = qrText(rule.onAllNodes(qr).fetchSemanticsNodes().first())
        assertTrue(link, link.startsWith("playmore://pair?s="))
        // A signed-in phone scans it and sends the account: the TV signs in, loads its playlist and closes the sheet.
        other("https://service.example/phone", mapOf("link" to link, "email" to email, "password" to password))
        waitUntil(120_000) { model.account != null && model.catalog != null }
        assertEquals(email, model.account!!.email)
        assertEquals(server, model.source!!.url)
        assertFalse(shows("Connexion par QR code"))
    }

    /** The text of the QR code that an Image node draws. */
    private fun qrText(node: SemanticsNode): String {
        val painter = node.layoutInfo.getModifierInfo().firstNotNullOf { info ->
            info.modifier.javaClass.declaredFields.firstOrNull { Painter::class.java.isAssignableFrom(it.type) }
                ?.apply { isAccessible = true }?.get(info.modifier) as? BitmapPainter
        }
        val bitmap = (BitmapPainter::class.java.getDeclaredField("image").apply { isAccessible = true }.get(painter) as ImageBitmap).asAndroidBitmap()
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        return QRCodeReader().decode(source, mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    /** Taps the bar's menu button, found where the tour finds it. */
    private fun openPadMenu() {
        waitUntil { TourFrames.frames["pad:menu"] != null }
        val at = TourFrames.frames.getValue("pad:menu").center
        rule.onRoot().performTouchInput { this.click(at) }
    }
}

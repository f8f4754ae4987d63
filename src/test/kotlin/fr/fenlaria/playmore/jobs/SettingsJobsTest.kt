/*
 * Drives the phone app through its settings pages, account, add-from-computer, backup and paywall
 * flows, then checks the model, storage and Robolectric shadows that the taps should change. A few
 * tests call the model or Billing directly instead. Each UI test starts from phone(), which marks
 * the tour seen, launches the activity and by default loads the Xtream source, then waits for its
 * first channel. Taps go through tap, fieldAt and switchOf, which search the unmerged semantics
 * tree and tie a label to its control by position inside the same root. File pickers and browser
 * launches are read back from the activity's shadow, in the order they were started.
 */
package fr.fenlaria.playmore.jobs

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import fr.fenlaria.playmore.core.AlertKind
import fr.fenlaria.playmore.core.Backup
import fr.fenlaria.playmore.core.Billing
import fr.fenlaria.playmore.core.Download
import fr.fenlaria.playmore.core.Net
import fr.fenlaria.playmore.core.PlayRequest
import fr.fenlaria.playmore.core.PlaymoreError
import fr.fenlaria.playmore.core.PremiumGrant
import fr.fenlaria.playmore.core.Programme
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * The settings sheet page by page, the account and add-from-computer sheets, backups, the paywall
 * and the trial, on a phone (the pairing sheet exists only on the TV: TvTabletJobsTest), and the
 * rules under them.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest : AppHarness() {
    /**
     * Password for account creation and sign-in. It has at least ten characters, so it passes the
     * length rule that create(newEmail(), "court") is expected to fail.
     */
    private val pass = "cerf-volant-42"

    // ── Settings pages ──

    @Test
    fun playlistsPageHidesACategoryFromTheLiveList() {
        phone()
        assertTrue(shows("Info"))
        openSettings()
        tap("Vos playlists")
        waitFor("Xtream Codes")
        tap("Masquer des catégories")
        switchOf("Info").performClick()
        // Switching off Info stores exactly one hidden key, LIVE:2, and nothing else.
        assertEquals(setOf("LIVE:2"), model.hiddenCategories)
        tap("Vos playlists")
        // Before the sheet is closed, the playlists page sums up the hidden categories as a count.
        waitFor("1 masquée")
        tap("OK")
        // The chip leaves the live list only after the sheet closes, so this check waits for it.
        // Other categories' channels stay.
        waitUntil { !shows("Info") }
        assertTrue(shows("Canal Un"))
    }

    @Test
    fun profilesPageAddsAProfile() {
        phone(); premiumTrial(120_000)
        openSettings()
        tap("Profils familiaux")
        tap("Ajouter un profil")
        fieldAt("Prénom").performTextInput("Léa")
        tap("Ajouter")
        waitFor("Léa")
        // The main profile keeps first place, and the new profile follows it.
        assertEquals(listOf("Principal", "Léa"), model.profiles.map { it.name })
    }

    @Test
    fun parentalPageLocksACategoryUntilItsCodeIsGiven() {
        phone(); premiumTrial(120_000)
        openSettings()
        tap("Contrôle parental")
        tap("Activer le contrôle parental")
        // A new code is typed twice, as the code and as its confirmation, before it is saved.
        fieldAt("Nouveau code").performTextInput("1234")
        fieldAt("Confirmer").performTextInput("1234")
        tap("Enregistrer")
        switchOf("Sport").performClick()
        // Locking Sport stores its key, LIVE:3, as the only locked category.
        assertEquals(setOf("LIVE:3"), model.lockedCategories)
        // Locked from the next start on (Premium opens on the films), until the code is given.
        restart()
        waitFor("Top 10 : films")
        dock("live")
        waitFor("Canal Un")
        // While its category is locked, the Sport chip is missing from the live list.
        assertFalse(shows("Sport"))
        openSettings()
        tap("Contrôle parental")
        tap("Déverrouiller")
        fieldAt("Code").performTextInput("1234")
        tap("Valider")
        // After a correct code, the page lists the locked categories. Closing it with OK brings
        // Sport back.
        waitFor("Catégories verrouillées")
        tap("OK")
        waitFor("Sport")
    }

    @Test
    fun preferencePagesKeepTheirChoices() {
        phone()
        openSettings()
        tap("Lecteur vidéo")
        tap("Enchaînement des épisodes")
        tap("Sans limite")
        // The "Sans limite" choice is expected to be stored as chainMode 3. The test waits because
        // the setting is not applied at once.
        waitUntil { model.chainMode == 3 }
        switchOf("Préférer le format TS pour le direct").performClick()
        assertTrue(model.preferTs)
        tap("Protection multi-écran")
        switchOf("État").performClick()
        // The État switch confirms itself with a sentence on the same page.
        waitFor("La protection multi-écran est activée sur cet appareil.")
        // Two steps back: first to the player page, then to the settings root.
        tap("Lecteur vidéo"); tap("Réglages")

        tap("Vos playlists")
        tap("Réglages de la playlist")
        switchOf("Activer le guide des programmes").performClick()
        waitFor("Le guide est désactivé")
        // The user-agent field is found by its placeholder, which is the default agent string.
        // Net.customAgent is only checked after the page is left.
        fieldAt("VLC/3.0.20 LibVLC/3.0.20").performTextInput("Salon/2.0")
        tap("Vos playlists")
        waitUntil { Net.customAgent == "Salon/2.0" }
        // The guide switch is stored under epgEnabled, which defaults to true. Reading false
        // therefore proves the value was written.
        assertFalse(model.boolSetting("epgEnabled", true))
        tap("Réglages")

        tap("Notifications")
        // Alert rows are labelled with their kind's title, so the row is found through the enum's
        // text.
        switchOf(AlertKind.EPISODES.title).performClick()
        assertTrue(model.alerts.isOn(AlertKind.EPISODES))
        tap("Réglages")

        tap("Interface")
        switchOf("Lecture automatique des bandes-annonces").performClick()
        assertFalse(model.trailerAutoplay)
        // Replaying the tour shows its skip button and sets tutorialOpen.
        tap("Revoir la présentation")
        waitFor("Passer")
        assertTrue(model.tutorialOpen)
    }

    @Test
    fun deviceSearchTurnsMaListeAndPlayedChannelsIntoShortcutsOutsideLockedCategories() {
        phone()
        // Ids of the launcher's dynamic shortcuts, as a set so their order does not matter.
        fun shortcuts() = ShortcutManagerCompat.getDynamicShortcuts(activity).map { it.id }.toSet()
        // In order: two list entries, a parental code, a lock on LIVE:2, and then a reload. The
        // reload comes last so it runs with all of them in place.
        rule.runOnUiThread {
            model.toggleMyList("MOVIE:205")
            model.toggleMyList("live:103")
            model.setCode("2580")
            model.setLocked(setOf("LIVE:2"))
            model.retry()
        }
        // After the load, the film of Ma liste; Info Continu, in a locked category, never.
        waitUntil { "MOVIE:205" in shortcuts() }
        assertFalse("live:103" in shortcuts())
        // A channel that plays (the live tab opens on the favourites).
        tap("Généralistes")
        tap("Canal Un")
        waitUntil { "live:101" in shortcuts() }
        // Back leaves the player so the dock can be reached again.
        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        // Switched off, only search stays.
        openSettings()
        tap("Interface")
        switchOf("Recherche de l'appareil").performClick()
        // Comparing whole sets fails on any leftover content id. Only the search shortcut may
        // remain.
        waitUntil { shortcuts() == setOf("search") }
    }

    @Test
    fun aFailedEpisodeDownloadTappedInTheListIsRetriedUnderItsOwnEntry() {
        phone()
        premiumTrial()
        rule.runOnUiThread {
            // The request carries a media key, a season and an episode, which the retry must keep.
            // Its address ends in a failed download.
            model.download(PlayRequest("9001", "$server/series/alice/tele-2024/9001.mp4", "Épisode manqué",
                mediaKey = "series:1", season = 1, episode = 2))
        }
        // singleOrNull keeps the wait false while the list is empty or holds more than one entry.
        waitUntil { model.downloads.items.singleOrNull()?.state == Download.State.FAILED }
        val failed = model.downloads.items.single()
        openSettings()
        tap("Téléchargements")
        // Tapping a failed row in the downloads list starts its retry.
        tap("Épisode manqué")
        // The retry replaces the failed entry: same key, season and episode.
        waitUntil { model.downloads.items.none { it === failed } }
        val again = model.downloads.items.single()
        assertEquals(listOf(failed.id, 1, 2), listOf(again.id, again.season, again.episode))
    }

    @Test
    fun listAndDocumentPagesDoTheirAction() {
        phone()
        // Epoch seconds, the unit that Programme uses for its start and end.
        val now = System.currentTimeMillis() / 1000
        // A reminder one hour ahead is added through the model before the page opens. The page
        // then deletes it from the row's long-press menu.
        model.reminders.toggle(model.catalog!!.live.first(), Programme("Rappel d’essai", "", now + 3600, now + 7200))
        openSettings()
        tap("Rappels")
        waitFor("Rappel d’essai").performTouchInput { longClick() }
        tap("Supprimer")
        waitFor("Aucun rappel")
        assertTrue(model.reminders.items.isEmpty())
        tap("Réglages")

        tap("Téléchargements")
        waitFor("Aucun téléchargement")
        tap("Réglages")

        tap("Mes données")
        val data = ByteArrayOutputStream()
        // The URI is registered with the resolver's shadow, so the export writes into data, which
        // the test then parses.
        val file = Uri.parse("content://j3.test/mes-donnees.json")
        shadowOf(activity.contentResolver).registerOutputStream(file, data)
        tap("Préparer mes données")
        // The page starts ACTION_CREATE_DOCUMENT, and answerPicker hands back this URI as the
        // chosen file.
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, file)
        waitFor("Fichier enregistré.")
        // The export is JSON whose source.url is the loaded server's address.
        assertEquals(server, JSONObject(data.toString()).getJSONObject("source").getString("url"))
        tap("Réglages")

        tap("Licences")
        tap("Conditions générales")
        // Each legal link starts an ACTION_VIEW intent. startedView reads the address of the last
        // such intent.
        assertEquals("https://app-legal.example/terms", startedView())
        tap("Réglages")
        tap("Conditions et confidentialité")
        tap("Politique de confidentialité")
        assertEquals("https://app-legal.example/privacy", startedView())
    }

    // ── Account, add from a computer ──

    @Test
    fun anAccountStartsTheTrialAndSigningInAgainBringsBackItsPlaylist() {
        phone()
        // A fresh address is used because creating an account for an existing address is refused.
        val email = newEmail()
        openSettings()
        tap("Compte")
        fieldAt("E-mail").performTextInput(email)
        fieldAt("Mot de passe").performTextInput(pass)
        tap("Créer")
        // Account calls go over the network, hence the long timeout.
        waitFor("Compte créé. 7 jours de Premium offerts.", timeout = 120_000)
        assertTrue(model.premiumActive)
        assertEquals(7, model.trialDaysLeft)

        tap("Se déconnecter du compte")
        waitUntil { model.account == null }
        // Signing out drops Premium together with the account.
        assertFalse(model.premiumActive)
        // Reaches the playlist-change page, which holds the sign-in form.
        tap("Réglages"); tap("Vos playlists"); tap("Changer de playlist")

        fieldAt("E-mail").performTextInput(email)
        fieldAt("Mot de passe").performTextInput(pass)
        tap("Se connecter")
        // Signing in brings back the account's playlist and Premium, so the app opens on the films
        // tab.
        waitFor("Top 10 : films", timeout = 120_000)
        assertEquals(email, model.account!!.email)
        assertEquals(server, model.source!!.url)
        assertTrue(model.premiumActive)
    }

    @Test
    fun addFromComputerSheetLoadsThePlaylistSentToItsCode() {
        // With no source loaded, the home offers the add-from-computer entry.
        phone(source = false)
        tap("Ajouter depuis un ordinateur")
        // The sheet shows a code as two groups of four capitals or digits. The space is removed
        // before the code is sent.
        val shown = Regex("[A-Z0-9]{4} [A-Z0-9]{4}")
        val code = waitForNode(hasAnyAncestor(isDialog()) and textMatching(shown))
            .config[SemanticsProperties.Text].first { shown.matches(it.text) }.text.replace(" ", "")
        // The playlist address and a name are sent under that code from outside the app. The sheet
        // then loads that playlist.
        other("https://relay.example/add?c=$code", mapOf("url" to playlist, "name" to "Salon"))
        waitFor("Canal Un", timeout = 60_000)
        assertEquals(playlist, model.source!!.url)
        assertEquals("Salon", model.source!!.name)
    }

    // ── Backup, paywall and trial ──

    @Test
    fun backupRestoresMaListeWithItsPassphraseOnly() {
        phone()
        // live:101 is in the list when the backup is written.
        model.toggleMyList("live:101")
        openSettings()
        tap("Sauvegarde")
        fieldAt("Phrase secrète").performTextInput("phare-du-nord")
        fieldAt("Confirmer la phrase").performTextInput("phare-du-nord")
        // Collects the bytes of the exported file written to the registered URI.
        val sealed = ByteArrayOutputStream()
        val out = Uri.parse("content://j3.test/sauvegarde.pmbk")
        shadowOf(activity.contentResolver).registerOutputStream(out, sealed)
        tap("Exporter une sauvegarde")
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, out)
        waitFor("Sauvegarde enregistrée.", timeout = 60_000)

        // Removing 101 and adding 102 changes the list, so a restore can be seen.
        model.toggleMyList("live:101"); model.toggleMyList("live:102")
        val back = Uri.parse("content://j3.test/choisie.pmbk")
        // The exported bytes are served back as the file chosen for import.
        shadowOf(activity.contentResolver).registerInputStream(back, ByteArrayInputStream(sealed.toByteArray()))
        tap("Importer une sauvegarde")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, back)
        val phrase = fieldAt("Phrase de ce fichier")
        phrase.performTextInput("phare-du-sud")
        tap("Remplacer par ce fichier")
        // A wrong passphrase shows Backup.WRONG and leaves the current list untouched.
        waitFor(Backup.WRONG, timeout = 60_000)
        assertEquals(listOf("live:102"), model.myList.toList())
        phrase.performTextReplacement("phare-du-nord")
        tap("Remplacer par ce fichier")
        // The right passphrase replaces the list. The wait also requires the catalog to be loaded
        // again.
        waitUntil(60_000) { model.myList.toList() == listOf("live:101") && model.catalog != null }
    }

    @Test
    fun paywallSaysPlayIsMissingUntilTheTrialOpensFilms() {
        phone()
        dock("search")
        fieldAt("Films, séries, chaînes…").performTextInput("Convoi")
        // The film may appear as a poster with a description or as its title in any letter case.
        val film = hasClickAction() and (hasContentDescription("Le Dernier Convoi") or hasText("Le Dernier Convoi", ignoreCase = true))
        waitForNode(film); rule.onNode(film).performClick()
        // Without the Play Store, the paywall says so and describes the Free plan.
        waitFor("Google Play n'est pas disponible sur cet appareil.", substring = true)
        waitFor("Vous êtes en Free : direct, guide et une playlist.")
        assertFalse(model.premiumActive)
        tap("OK")
        // OK clears the offer.
        waitUntil { model.offer == null }

        // Once the trial is active, the same node opens the film page, and no offer is set.
        premiumTrial(120_000)
        rule.onNode(film).performClick()
        waitFor("Regarder")
        assertNull(model.offer)
    }

    // ── Rules ──

    @Test
    fun billingWithoutAPlayStoreAnswersUnpaid() = runBlocking<Unit> {
        val app = RuntimeEnvironment.getApplication()
        val owned = mutableListOf<PremiumGrant?>()
        // The callback records each grant that Billing reports.
        val billing = Billing(app) { owned += it }
        // offers() throws a PlaymoreError whose message starts with the unavailability sentence.
        val refused = runCatching { billing.offers() }.exceptionOrNull()
        assertTrue(refused is PlaymoreError && refused.message!!.startsWith("Google Play n'est pas disponible sur cet appareil."))
        assertNull(billing.refresh("zoe@example.com"))
        // refresh made exactly one report, and it was null.
        assertEquals(listOf<PremiumGrant?>(null), owned)
        // The Play Store counts where it is installed, except on Amazon's devices.
        val packages = shadowOf(app.packageManager)
        // Installing the store package makes playStoreAvailable true. Two vendor checks then turn
        // it false: one by a system feature and one by the build's manufacturer.
        packages.installPackage(PackageInfo().apply {
            packageName = "com.android.vending"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.vending" }
        })
        assertTrue(Billing.playStoreAvailable(app))
        packages.setSystemFeature("amazon.hardware.fire_tv", true)
        assertFalse(Billing.playStoreAvailable(app))
        // The feature is cleared first, so the last check fails on the manufacturer alone.
        packages.setSystemFeature("amazon.hardware.fire_tv", false)
        ShadowBuild.setManufacturer("Amazon")
        assertFalse(Billing.playStoreAvailable(app))
    }

    @Test
    fun accountCreationStartsTheTrialOncePerDevice() {
        launch()
        // Runs createAccount on the UI thread, waits until accountBusy clears, and returns the
        // message the model left behind.
        fun create(email: String, password: String = pass): String? {
            rule.runOnUiThread { model.createAccount(email, password) }
            waitUntil(120_000) { !model.accountBusy }
            return model.accountMessage
        }
        // The address format and the password length are both rejected before any account is made.
        assertEquals("Adresse e-mail invalide.", create("pas-une-adresse"))
        assertEquals("Le mot de passe doit faire au moins 10 caractères.", create(newEmail(), "court"))
        val first = newEmail()
        assertEquals("Compte créé. 7 jours de Premium offerts.", create(first))
        assertTrue(model.premiumActive)
        model.signOutAccount()
        assertFalse(model.premiumActive)
        // Creating the same address again is refused.
        assertEquals("Ce compte existe déjà : connectez-vous.", create(first))
        // A second account on the same device gets no trial: only the first creation granted one.
        assertEquals("Compte créé.", create(newEmail()))
        assertFalse(model.premiumActive)
        // Without a trial, trialDaysLeft is null, not zero.
        assertNull(model.trialDaysLeft)
    }

    // ── Helpers ──

    private fun newEmail() = "j3-${UUID.randomUUID().toString().take(8)}@example.com"

    /** The phone, past its tour, with the stand-in's Xtream source loaded. */
    private fun phone(source: Boolean = true) {
        // The tour is marked seen before launch, so no tour covers the home.
        seenTour()
        launch()
        // Waits for the first channel so each test starts on a loaded list.
        if (source) { withSource(); waitFor("Canal Un") }
    }

    /** The app stopped and started again (a new activity and model). */
    private fun restart() {
        // The old activity goes through pause, stop and destroy before the new launch.
        controller.pause().stop().destroy()
        launch()
    }

    private fun openSettings() {
        // Settings are reached from the profile tab of the dock.
        dock("profile")
        waitFor("Réglages")
    }

    /** Clicks the node showing [text], scrolled into view first when it sits in a scrolling list. */
    private fun tap(text: String) {
        // The unmerged tree is searched so that text inside merged rows still matches. The first
        // match is used.
        waitUntil { rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        val node = rule.onAllNodes(hasText(text), useUnmergedTree = true).onFirst()
        // Only nodes with a scrollable ancestor are scrolled, because performScrollTo throws
        // without one.
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }

    private fun waitForNode(matcher: SemanticsMatcher, timeout: Long = 60_000): SemanticsNode {
        waitUntil(timeout) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(matcher).fetchSemanticsNodes().first()
    }

    /**
     * The id of the top node of the node's semantics tree. Nodes with equal ids belong to the same
     * window, page or dialog.
     */
    private fun rootOf(node: SemanticsNode) = generateSequence(node) { it.parent }.last().id

    /** The text field under its label or placeholder (placeholders are drawn beneath the field). */
    private fun fieldAt(label: String): SemanticsNodeInteraction {
        waitUntil { rule.onAllNodes(hasText(label), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // Starts from the last node showing the label. The field returned is the one in the same
        // root whose bounds contain that label's centre.
        val hint = rule.onAllNodes(hasText(label), useUnmergedTree = true).fetchSemanticsNodes().last()
        val root = rootOf(hint)
        val at = hint.boundsInRoot.center
        return rule.onAllNodes(hasSetTextAction(), useUnmergedTree = true).filter(SemanticsMatcher("field at « $label »") {
            rootOf(it) == root && it.boundsInRoot.contains(at)
        }).onFirst()
    }

    /** The switch of a settings row: the nearest clickable right of its title, in the sheet. */
    private fun switchOf(title: String): SemanticsNodeInteraction {
        // Only text inside a dialog is matched, so rows of the page beneath the sheet are ignored.
        val inSheet = hasText(title) and hasAnyAncestor(isDialog())
        waitUntil { rule.onAllNodes(inSheet, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        val node = rule.onAllNodes(inSheet, useUnmergedTree = true).onFirst().performScrollTo()
        val label = node.fetchSemanticsNode()
        val root = rootOf(label)
        val y = label.boundsInRoot.center.y
        // Candidates are clickables in the same root whose left edge is at or right of the title's
        // right edge. The one whose vertical centre is nearest wins: with the title at y 200 and
        // switches at 198 and 260, it picks 198. minBy throws when there is none.
        val switch = rule.onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes()
            .filter { rootOf(it) == root && it.boundsInRoot.left >= label.boundsInRoot.right }
            .minBy { kotlin.math.abs(it.boundsInRoot.center.y - y) }
        // The chosen node is matched again by its id, so actions act on it alone.
        return rule.onAllNodes(hasClickAction(), useUnmergedTree = true).filter(SemanticsMatcher("switch of « $title »") { it.id == switch.id }).onFirst()
    }

    /**
     * Matches nodes where any one text fully matches the regex.
     */
    private fun textMatching(regex: Regex) = SemanticsMatcher("text ~ $regex") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { regex.matches(it.text) } == true
    }

    /** Answers the system file picker that the page opened with [uri]. */
    private fun answerPicker(action: String, uri: Uri) {
        val shadow = shadowOf(activity)
        // Started intents are drained in order up to the first with this action. Earlier ones are
        // consumed and lost.
        val request = generateSequence { shadow.nextStartedActivity }.first { it.action == action }
        // The result is delivered as RESULT_OK, with the URI as its data.
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The address of the last page opened in the browser. */
    private fun startedView(): String? =
        generateSequence { shadowOf(activity).nextStartedActivity }.last { it.action == Intent.ACTION_VIEW }.dataString
}

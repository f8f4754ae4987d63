package fr.fenlaria.playmore.jobs

import android.app.AlarmManager
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import fr.fenlaria.playmore.core.DeadChannels
import fr.fenlaria.playmore.core.Download
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The phone's playback jobs: the live list, a channel, favourites, replay, reminders, recordings,
 * the player (film, episodes, channel up and down), multiview and downloads. The players are the
 * app's own ExoPlayers, read from its PlayerViews: under Robolectric they fetch and parse the
 * stand-in's media and reach READY and playing, but find no decoder, so nothing is drawn; their
 * position moves with the host's clock, which [playUntil] advances.
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest : AppHarness() {

    private val live = "$server/live/alice/tele-2024"

    /** A programme's start time, that begins each row of the replay sheet (unmerged: sheets merge). */
    private val startTime = SemanticsMatcher("a programme's start time") { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d\\d:\\d\\d").matches(it.text) }
    }

    private fun poster(title: String) = hasClickAction() and (hasContentDescription(title) or hasText(title.uppercase()))

    /** Taps the first [matcher] near its top: a shelf's posters may lie under the floating dock. */
    private fun clickOn(matcher: SemanticsMatcher) {
        waitUntil { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(matcher).onFirst().performTouchInput { click(percentOffset(0.5f, 0.1f)) }
    }

    /** A Premium phone's page of the film « Les Heures Claires », from the films' tab. */
    private fun filmPage() {
        premiumFilms()
        clickOn(poster("Les Heures Claires"))
    }

    /** A live tile's menu, then the channel's sheet: its replay, multiview and programmes. */
    private fun channelSheet(name: String) {
        waitFor(name).performTouchInput { longClick() }
        click("Programmes et replay")
        waitFor("Regarder")
    }

    /** The icon buttons on the line that [anchor] begins, left to right, in its window. */
    private fun buttonsBeside(anchor: SemanticsNodeInteraction): List<SemanticsNodeInteraction> {
        val n = anchor.fetchSemanticsNode()
        val b = n.boundsInRoot
        return buttons(n) { it.center.y in b.top..(b.bottom + b.height) && it.left >= b.right - 1 }
    }

    /** The clickable nodes of [n]'s window whose bounds pass [where], left to right. */
    private fun buttons(n: SemanticsNode, where: (Rect) -> Boolean): List<SemanticsNodeInteraction> {
        fun all(x: SemanticsNode): List<SemanticsNode> = listOf(x) + x.children.flatMap(::all)
        return all(generateSequence(n) { it.parent }.last())
            .filter { it.id != n.id && it.config.contains(SemanticsActions.OnClick) && where(it.boundsInRoot) }
            .sortedBy { it.boundsInRoot.left }
            .map { found -> rule.onNode(SemanticsMatcher("node ${found.id}") { it.id == found.id }) }
    }

    /** The phone player's centre row: channel up, play/pause, channel down (or the 10 s skips). */
    private fun playerCentre(): List<SemanticsNodeInteraction> {
        val root = rule.onRoot().fetchSemanticsNode()
        val mid = root.boundsInRoot.center.y
        return buttons(root) { it.center.y in mid * 0.9f..mid * 1.1f }
    }

    private fun players(v: View = activity.window.decorView): List<ExoPlayer> = when (v) {
        is PlayerView -> listOfNotNull(v.player as? ExoPlayer)
        is ViewGroup -> (0 until v.childCount).flatMap { players(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The phone's live tab, its source loaded and the tour closed, and Canal Un tapped: its player, playing. */
    private fun canalUn(): ExoPlayer {
        launch()
        withSource()
        skipTour()
        click("Canal Un")
        return player().also { playing(it, "$live/101.ts") }
    }

    private fun player(): ExoPlayer {
        waitUntil { players().isNotEmpty() }
        return players().single()
    }

    private fun ExoPlayer.url() = currentMediaItem?.localConfiguration?.uri?.toString()

    /** Waits until [p] has prepared [url] and plays it (READY, playing). */
    private fun playing(p: ExoPlayer, url: String) =
        waitUntil { p.url() == url && p.playbackState == Player.STATE_READY && p.isPlaying }

    /** Lets time pass on the host's clock, which moves the players, until [done]. */
    private fun playUntil(done: () -> Boolean) = waitUntil {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }

    /** A gesture on the player's screen (its window, under any chrome that lets it through). */
    private fun onScreen(gesture: TouchInjectionScope.() -> Unit) = rule.onAllNodes(isRoot()).onFirst().performTouchInput(gesture)

    private fun back() = rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun theLiveListShowsTheChosenCategorysChannels() {
        launch()
        withSource()
        skipTour()
        // The first category's channels; another chip, its own.
        waitFor("Canal Un")
        assertTrue(shows("Horizon TV") && shows("Généralistes") && shows("Sport"))
        assertFalse(shows("Info Continu"))
        click("Info")
        waitFor("Info Continu")
        assertFalse(shows("Canal Un") || shows("Horizon TV"))
    }

    @Test
    fun aChannelPlaysFromTheStandIn() {
        val p = canalUn()
        waitFor("EN DIRECT")
        assertEquals(2, p.currentTracks.groups.size) // the stand-in's video and audio, parsed
        assertFalse(DeadChannels.isDead("101"))
    }

    @Test
    fun aFavouriteIsAddedAndTheLiveListOpensOnTheFavourites() {
        launch()
        withSource()
        skipTour()
        waitFor("Horizon TV").performTouchInput { longClick() }
        click("Ajouter aux favoris")
        waitFor("Favoris")
        assertEquals(listOf("live:102"), model.myList.toList())
        assertEquals(listOf("live:102"), model.storage.myList())
        // The favourites' chip comes first, and the live list opens on it.
        val chips = listOf("Favoris", "Généralistes").map { waitFor(it).fetchSemanticsNode().boundsInRoot.left }
        assertTrue(chips[0] < chips[1])
        dock("search")
        dock("live")
        waitFor("Horizon TV")
        assertFalse(shows("Canal Un"))
    }

    @Test
    fun aPastProgrammeIsReplayedFromTheTimeshiftAddress() {
        launch()
        withSource()
        skipTour()
        channelSheet("Canal Un")
        click("Replay")
        waitFor("Replay · Canal Un")
        // The latest programme that has ended, from the channel's archive.
        waitUntil { rule.onAllNodes(startTime, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(startTime, useUnmergedTree = true).onFirst().performClick()
        waitUntil { model.playing != null }
        val r = model.playing!!
        assertTrue(r.rewound && r.url.startsWith("$server/timeshift/alice/tele-2024/") && r.url.endsWith("/101.ts"))
        playing(player(), r.url)
    }

    @Test
    fun aReminderIsSetOnAComingProgramme() {
        launch()
        withSource()
        skipTour()
        channelSheet("Canal Un")
        // The bell of the programme two after the one on now: the next one may start within the
        // reminder's two minutes, and each programme lasts at least half an hour.
        val captions = rule.onAllNodes(hasText(" · ", substring = true), useUnmergedTree = true)
        waitUntil { captions.fetchSemanticsNodes().size > 2 }
        buttonsBeside(captions[2]).first().performClick()
        waitUntil { model.reminders.items.size == 1 }
        val reminder = model.reminders.items.single()
        assertEquals("101", reminder.channelId)
        assertTrue(reminder.start > System.currentTimeMillis() / 1000)
        // Its notification is due two minutes before the start (in a window: no exact-alarm right here).
        // (The subscription's expiry alarm may stand beside it.)
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertTrue(alarms.any { it.triggerAtMs + it.windowLengthMs == (reminder.start - 120) * 1000 })
    }

    @Test
    fun aPastProgrammeIsRecordedToItsFile() {
        launch()
        withSource()
        skipTour()
        premiumTrial()
        channelSheet("Canal Un")
        click("Replay")
        val start = rule.onAllNodes(startTime, useUnmergedTree = true)
        waitUntil { start.fetchSemanticsNodes().isNotEmpty() }
        buttonsBeside(start.onFirst()).last().performClick()
        waitUntil { model.downloads.items.singleOrNull()?.state == Download.State.DONE }
        val d = model.downloads.items.single()
        assertTrue(d.isRecording && d.remote.contains("/timeshift/") && d.fileName.endsWith(".ts"))
        val file = model.downloads.file(d)
        assertEquals(File(activity.filesDir, "downloads"), file.parentFile)
        assertTrue(file.length() > 0 && file.length() == d.bytes)
    }

    @Test
    fun aFilmResumesWhereItWasLeftAndSavesItsPosition() {
        filmPage()
        click("Regarder")
        val url = model.catalog!!.movies.first { it.id == "205" }.url
        val first = player()
        playing(first, url)
        playUntil { first.currentPosition >= 5_200 }
        back()
        waitUntil { players().isEmpty() }
        val saved = model.storage.position("movie:205")
        assertTrue(saved in 5_200 until 5_920)
        // The page's play button now resumes the film where it was left.
        clickOn(hasText("Reprendre"))
        val again = player()
        playing(again, url)
        assertTrue(again.currentPosition - saved in 0..1_000)
    }

    @Test
    fun theMultiScreenProtectionWarnsWhenTheProviderSaysAllConnectionsAreTaken() {
        filmPage()
        val url = model.catalog!!.movies.first { it.id == "205" }.url
        // Alice's two connections, taken elsewhere: two of her streams just sent by the stand-in.
        fun taken() = listOf("102", "103").forEach { other("$live/$it.ts") }
        fun play() = clickOn(hasText("Regarder") or hasText("Reprendre"))
        fun closed() { back(); waitUntil { players().isEmpty() } }
        rule.runOnUiThread { model.setSetting("multiScreenGuard", true) }
        taken()
        play()
        waitFor("Toutes vos connexions sont utilisées")
        val p = player()
        assertNull(p.url())
        click("Regarder quand même")
        playing(p, url)
        closed()
        // Asked before the run's first play only; with the detection, before each one.
        taken()
        play()
        playing(player(), url)
        assertFalse(shows("Toutes vos connexions sont utilisées"))
        closed()
        rule.runOnUiThread { model.setSetting("detectOtherApps", true) }
        taken()
        play()
        click("Annuler")
        waitUntil { players().isEmpty() && model.playing == null }
        // The protection off asks nothing.
        rule.runOnUiThread { model.setSetting("multiScreenGuard", false) }
        taken()
        play()
        playing(player(), url)
        assertFalse(shows("Toutes vos connexions sont utilisées"))
    }

    @Test
    fun anEpisodeChainsToTheNextOfItsSeasonThenStops() {
        launch()
        premiumTrial()
        withSource()
        skipTour()
        dock("series")
        waitFor("Top 10 : séries")
        clickOn(poster("Les Gardiens du Phare"))
        waitFor("La Lanterne", substring = true)
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Marée basse", substring = true))
        click("Marée basse", substring = true)
        val p = player()
        playing(p, "$server/series/alice/tele-2024/4002.mkv")
        // At its end the next episode of the season follows (the default chain setting)...
        playUntil { p.url()?.endsWith("/4003.mkv") == true }
        waitFor("S1, É3", substring = true)
        // ...and after the season's last one, the player closes.
        playUntil { players().isEmpty() }
        assertNull(model.playing)
        assertEquals("4003", model.storage.lastEpisode("SERIES:301"))
        assertEquals(0L, model.storage.position("ep:4002")) // an episode seen to its end starts over
    }

    @Test
    fun aLiveChannelGoesUpAndDownAroundItsCategory() {
        val p = canalUn()
        // Up from the category's first channel wraps to its last; down from there back to the first.
        playerCentre().first().performClick()
        playing(p, "$live/106.ts")
        playerCentre().last().performClick()
        playing(p, "$live/101.ts")
        playerCentre().last().performClick()
        playing(p, "$live/102.ts")
    }

    @Test
    fun aFailingChannelIsMarkedDead() {
        launch()
        withSource()
        skipTour()
        val ch = model.catalog!!.live.first { it.id == "101" }
        rule.runOnUiThread { model.playLive(ch.copy(url = "$live/999.ts")) }
        playUntil { shows("Cette chaîne ne répond pas pour le moment.") }
        assertTrue(DeadChannels.isDead("101"))
        assertTrue(player().playerError != null)
    }

    @Test
    fun multiviewShowsTheChannelsAddedToItsGrid() {
        launch()
        withSource()
        skipTour()
        channelSheet("Canal Un")
        click("Ajouter au multi-écran")
        waitFor("Multivue")
        click("Ajouter une chaîne")
        waitFor("Choisir une chaîne")
        click("Horizon TV")
        waitUntil { players().size == 2 && players().all { it.playbackState == Player.STATE_READY } }
        assertEquals(listOf("101", "102"), model.multiview.slots.take(2).map { it?.id })
        assertTrue(shows("Canal Un") && shows("Horizon TV"))
        assertEquals(2, rule.onAllNodes(hasText("Ajouter une chaîne")).fetchSemanticsNodes().size)
        // Only the focused panel has sound.
        assertEquals(listOf(1f, 0f), players().map { it.volume }.sortedDescending())
    }

    @Test
    fun aFilmIsDownloadedToItsFileThenPlaysFromIt() {
        filmPage()
        buttonsBeside(waitFor("Regarder")).last().performClick()
        waitUntil { model.downloads.items.singleOrNull()?.state == Download.State.DONE }
        val file = model.downloads.file(model.downloads.items.single())
        assertTrue(file.length() > 0 && file.name.endsWith(".mp4"))
        click("Regarder")
        playing(player(), android.net.Uri.fromFile(file).toString())
    }

    @Test
    fun aLiveChannelAnswersTheTourGestures() {
        val p = canalUn()
        // The left half: down plays the next channel, as the bar's chevron down.
        onScreen { swipe(percentOffset(0.1f, 0.25f), percentOffset(0.1f, 0.6f)) }
        playing(p, "$live/102.ts")
        // The right half: up raises the music stream's volume.
        val audio = activity.getSystemService(AudioManager::class.java)!!
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        onScreen { swipe(percentOffset(0.9f, 0.7f), percentOffset(0.9f, 0.3f)) }
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume)
        // A long press: a number that no channel has is refused, a channel's own number plays it.
        onScreen { longClick(percentOffset(0.1f, 0.3f)) }
        waitFor("Numéro de chaîne")
        rule.onNode(hasSetTextAction()).performTextInput("42")
        click("Regarder")
        waitFor("Aucune chaîne ne porte le numéro 42.")
        assertEquals("$live/102.ts", p.url())
        rule.onNode(hasSetTextAction()).performTextReplacement("3")
        click("Regarder")
        playing(p, "$live/103.ts")
        // Up from the bottom: picture-in-picture, which the system then reports, and the bar hides.
        onScreen { swipe(percentOffset(0.9f, 0.95f), percentOffset(0.9f, 0.4f)) }
        assertTrue(activity.isInPictureInPictureMode)
        rule.runOnUiThread { activity.onPictureInPictureModeChanged(true, activity.resources.configuration) }
        waitUntil { model.inPiP && !shows("EN DIRECT") }
    }

    @Test
    fun anM3u8ChannelPlaysAsHlsOrAtItsTsAddressWithTheTsPreference() {
        launch()
        rule.runOnUiThread { model.add("$playlist&output=m3u8", "", "") }
        waitUntil { model.catalog != null && !model.loading }
        skipTour()
        click("Canal Un")
        playing(player(), "$live/101.m3u8")
        back()
        waitUntil { players().isEmpty() }
        rule.runOnUiThread { model.setSetting("preferTs", true) }
        click("Canal Un")
        assertEquals("$live/101.m3u8", model.playing!!.url)
        playing(player(), "$live/101.ts")
    }
}

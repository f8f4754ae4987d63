package fr.fenlaria.playmore.jobs

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.Parental
import fr.fenlaria.playmore.core.SourceType
import fr.fenlaria.playmore.ui.Epg
import fr.fenlaria.playmore.ui.LaunchAnimation
import fr.fenlaria.playmore.ui.TourFrames
import fr.fenlaria.playmore.ui.clock
import fr.fenlaria.playmore.ui.laidOut
import fr.fenlaria.playmore.ui.nowOn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneJobsTest : AppHarness() {

    /** Types [text] into the [index]th text field on screen (dialogs included), replacing what it held. */
    private fun type(text: String, index: Int = 0) {
        waitUntil { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > index }
        rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
    }

    /** A poster: its picture's description, or its title while no picture is loading. */
    private fun poster(title: String) = hasClickAction() and (hasContentDescription(title) or hasText(title.uppercase()))

    private fun has(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** Taps the highest of the nodes that match, clear of the dock floating at the bottom. */
    private fun clickOn(matcher: SemanticsMatcher) {
        waitUntil { has(matcher) }
        val nodes = rule.onAllNodes(matcher)
        nodes[nodes.fetchSemanticsNodes().withIndex().minBy { it.value.boundsInRoot.top }.index].performClick()
    }

    @Test
    fun addingAnM3uLinkShowsTheLiveChannels() {
        launch()
        waitFor("Adresse M3U ou Xtream")
        rule.onNode(hasSetTextAction() and hasText("Adresse M3U ou Xtream")).performTextInput(playlist)
        click("Charger")
        waitFor("Canal Un")
        assertEquals(SourceType.M3U, model.source!!.type)
        assertTrue(model.catalog!!.live.isNotEmpty())
    }

    @Test
    fun theSplashClosesWhenTheLoadEndsJustBeforeItsWatchdog() {
        launch()
        var ready by mutableStateOf(false)
        var done = false
        rule.mainClock.autoAdvance = false
        rule.runOnUiThread { activity.setContent { LaunchAnimation(ready, tv = false) { done = true } } }
        rule.waitForIdle()
        // The load ends at 26 s; the watchdog's 26.35 s falls within the 1.75 s exit.
        rule.mainClock.advanceTimeBy(26_000)
        rule.waitForIdle()
        ready = true
        rule.waitForIdle()
        rule.mainClock.advanceTimeBy(3_000)
        rule.waitForIdle()
        assertTrue(done)
    }

    @Test
    fun addingAnXtreamLoginShowsARefusalThenTheCatalogue() {
        launch()
        fun login(pass: String) {
            rule.onNode(hasSetTextAction() and hasText("Adresse M3U ou Xtream")).performTextReplacement(server)
            rule.onNode(hasSetTextAction() and hasText("Identifiant (optionnel)")).performTextReplacement("alice")
            rule.onNode(hasSetTextAction() and hasText("Mot de passe (optionnel)")).performTextReplacement(pass)
            click("Charger")
        }
        waitFor("Adresse M3U ou Xtream")
        login("mauvais")
        waitFor("Identifiant ou mot de passe incorrect.")
        assertNull(model.catalog)
        login("tele-2024")
        waitFor("Canal Un")
        assertEquals(SourceType.XTREAM, model.source!!.type)
        assertEquals("alice", model.source!!.username)
        assertTrue(model.catalog!!.movies.isNotEmpty() && model.catalog!!.series.isNotEmpty())
    }

    @Test
    fun aChildProfileIsChosenThenLeftOnlyWithItsPin() {
        launch()
        premiumTrial()
        withSource()
        skipTour()
        // Profil > Profils familiaux: a child profile, its name, then its code twice.
        dock("profile")
        click("Profils familiaux")
        click("Ajouter un profil enfant")
        type("Léa")
        click("Continuer")
        waitFor("Code du profil enfant")
        type("2580", 0)
        type("2580", 1)
        click("Enregistrer")
        waitUntil { model.profiles.any { it.isChild } }
        // "Changer de profil" opens the chooser; the child's card is one swipe away (the cards of
        // the fan stand half a 270 dp card apart).
        click("Changer de profil")
        waitFor("QUI REGARDE ?")
        waitFor(model.displayName(model.profiles.first())).performTouchInput {
            swipe(center, center - Offset(135.dp.toPx(), 0f))
        }
        rule.waitForIdle()
        click("Léa")
        waitUntil { model.activeIsChild }
        // Back in the settings, a child can't add profiles; leaving it asks its code.
        dock("profile")
        click("Profils familiaux")
        waitFor("Changer de profil")
        assertFalse(shows("Ajouter un profil enfant"))
        click(model.displayName(model.profiles.first()))
        waitFor("Saisissez le code de ce profil enfant.")
        type("1111")
        click("Valider")
        waitFor("Code incorrect.")
        assertTrue(model.activeIsChild)
        type("2580")
        click("Valider")
        waitUntil { !model.activeIsChild }
        assertEquals("main", model.activeProfile.id)
    }

    @Test
    fun browsingFilmsACategoryGridAndASeriesWithItsEpisodes() {
        // The films (Premium): a category's shelf title opens its grid.
        premiumFilms()
        val comedies = hasText("Comédie") and hasClickAction()
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(comedies)
        clickOn(comedies)
        waitUntil { !shows("Top 10 : films") && has(poster("Mon Beau-Frère et Moi")) }
        assertFalse(has(poster("Le Dernier Convoi")))
        // A title of the grid opens its page.
        clickOn(poster("Vacances à la Ferme"))
        waitFor("Vacances à la Ferme")
        // The series tab; a series' page lists the episodes of its seasons.
        dock("series")
        waitFor("Top 10 : séries")
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToKey("top")
        clickOn(poster("Les Gardiens du Phare"))
        waitFor("La Lanterne", substring = true)
        click("Saison 2")
        waitFor("Le Retour", substring = true)
        assertFalse(shows("La Lanterne", substring = true))
    }

    @Test
    fun searchFindsFilmsSeriesAndChannelsAndPlaysAChannel() {
        launch()
        withSource()
        skipTour()
        dock("search")
        waitFor("Films, séries, chaînes…")
        type("ca")
        waitFor("Chaînes")
        assertTrue(shows("Films") && shows("Séries TV"))
        assertTrue(has(poster("Vacances à la Ferme")) && has(poster("Pablo le castor")))
        assertFalse(has(poster("Les Heures Claires")))
        click("Canal Un")
        waitUntil { model.playing != null }
        assertEquals("101", model.playing!!.channel!!.id)
    }

    @Test
    fun playmoreLinksOpenATitleThenPlayAChannel() {
        launch()
        premiumTrial()
        withSource()
        skipTour()
        // The app starts again from a link to a film: its page opens once the saved playlist is loaded.
        controller.pause().stop().destroy()
        launch(link = "playmore://media/movie/205")
        waitUntil { shows("Les Heures Claires") && shows("Drame") }
        assertNull(model.openMedia)
        // A link to a channel reaches the running app and plays it.
        rule.runOnUiThread {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("playmore://live/103")).setClass(activity, activity.javaClass))
        }
        waitUntil { model.playing != null }
        assertEquals("Info Continu", model.playing!!.channel!!.name)
        assertTrue(model.playing!!.live)
    }

    @Test
    fun theTourStepsThroughTheTabsOnceAfterTheFirstSource() {
        TourFrames.frames.clear()
        launch()
        withSource()
        waitFor("BIENVENUE SUR PLAYMORE")
        for (step in 1..9) {
            // One card at a time: the leaving card fades out before the next tap.
            waitUntil { shows("$step/10") && rule.onAllNodes(hasText("Suivant")).fetchSemanticsNodes().size == 1 }
            when (step) {
                3 -> assertNotNull(TourFrames.frames["chips"]) // the live tab's categories
                4 -> assertNotNull(TourFrames.frames["layout"]) // and its layout choice
                6 -> waitFor("Passer à Premium") // the Films tab, behind Premium on Free
                8 -> waitFor("Films, séries, chaînes…") // the search tab
            }
            click("Suivant")
        }
        waitFor("GRATUIT OU PREMIUM")
        click("Terminer")
        waitUntil { !model.tutorialOpen }
        assertNull(model.tourTab)
        assertTrue(activity.getSharedPreferences("playmore", 0).getBoolean("pm.tutorialSeen", false))
        waitFor("Canal Un")
    }

    /** Taps the [index]th icon of the live tab's layout choice (list, columns, grid), found where the tour finds it. */
    private fun layoutChoice(index: Int) {
        waitUntil { TourFrames.frames["layout"] != null }
        val f = TourFrames.frames.getValue("layout")
        rule.onAllNodes(isRoot()).onFirst().performTouchInput { click(Offset(f.left + f.width * (2 * index + 1) / 6, f.center.y)) }
    }

    @Test
    fun theLiveLayoutsShowTheCategorysProgrammesAndTheChoiceStays() {
        launch()
        withSource()
        skipTour()
        val canal = model.catalog!!.live.first { it.name == "Canal Un" }
        waitUntil { nowOn(Epg.cached(canal).laidOut()) != null }
        val guide = Epg.cached(canal).laidOut()
        val now = nowOn(guide)!!
        val next = guide.first { it.start >= now.stop }
        // The grid: each tile tells what is on now.
        waitFor(now.title)
        // The list: each row also tells what comes next; the other categories' channels are not there.
        layoutChoice(0)
        waitFor("À suivre : ${next.start.clock()} · ${next.title}")
        assertFalse(shows("Info Continu"))
        // The columns: the coming programmes under each channel, and the choice is kept.
        layoutChoice(1)
        waitFor(next.title)
        controller.pause().stop().destroy()
        launch()
        waitFor(next.title)
        assertFalse(shows("À suivre", substring = true))
    }

    @Test
    fun aSwipeAcrossTheChannelsChangesTheCategoryAndTheLastIconOpensMultiview() {
        launch()
        withSource()
        skipTour()
        waitFor("Canal Un")
        val root = rule.onAllNodes(isRoot()).onFirst()
        root.performTouchInput { swipe(Offset(width * 0.8f, height * 0.5f), Offset(width * 0.2f, height * 0.5f)) }
        waitFor("Info Continu")
        assertFalse(shows("Canal Un"))
        assertNull(model.playing)
        root.performTouchInput { swipe(Offset(width * 0.2f, height * 0.5f), Offset(width * 0.8f, height * 0.5f)) }
        waitFor("Canal Un")
        val f = TourFrames.frames.getValue("layout")
        root.performTouchInput { click(Offset(f.right + 28.dp.toPx(), f.center.y)) }
        waitUntil { model.multiview.open }
    }

    @Test
    fun hiddenLockedAndGrownUpCategoriesLeaveTheVisibleCatalogue() {
        launch()
        premiumTrial()
        withSource()
        val all = model.catalog!!
        fun id(name: String) = all.categories.first { it.name == name }.id
        fun films() = model.visible(all).movies.map { it.title }.toSet()
        rule.runOnUiThread {
            // Hidden by hand: the category and its channels are gone, the rest stays.
            model.setHidden(setOf(id("Info")))
            val shown = model.visible(all)
            assertFalse(shown.categories.any { it.name == "Info" } || shown.live.any { it.name == "Info Continu" })
            assertTrue(shown.live.any { it.name == "Canal Un" })
            // A locked category stays hidden until the right parental code is given.
            model.setCode("2580")
            model.setLocked(setOf(id("Action")))
            model.lock()
            assertFalse("Le Dernier Convoi" in films())
            assertFalse(model.unlock("1111"))
            assertFalse("Le Dernier Convoi" in films())
            assertTrue(model.unlock("2580"))
            assertTrue("Le Dernier Convoi" in films())
            // A profile left out of the control sees it even while locked.
            model.lock()
            model.setParentalApplies("main", false)
            assertTrue("Le Dernier Convoi" in films())
            // A child profile sees only the children's categories, and choosing a profile relocks.
            val child = model.addProfile("Léa", child = true, pin = Parental.hash("2580"))!!
            model.unlock("2580")
            model.selectProfile(child.id)
            assertFalse(model.parentalUnlocked)
            val kids = model.visible(all)
            assertEquals(listOf("Petits Loups"), kids.live.map { it.name })
            assertEquals(listOf("Pablo le castor"), kids.series.map { it.title })
            assertTrue(kids.movies.isEmpty())
        }
    }

    @Test
    fun linksWithoutATitleOnlyPickATabAndUnknownOnesDoNothing() {
        launch()
        withSource()
        rule.runOnUiThread {
            model.openLink("playmore://search")
            assertEquals("search", model.tourTab)
            model.openLink("playmore://live")
            assertEquals("live", model.tourTab)
            model.openLink("playmore://media/series/999")
            model.openLink("playmore://live/999")
            model.openLink("playmore://media/film/205")
            assertNull(model.openMedia)
            assertNull(model.playing)
            model.openLink("playmore://media/series/301")
            assertEquals("SERIES:301", model.openMedia)
        }
    }
}

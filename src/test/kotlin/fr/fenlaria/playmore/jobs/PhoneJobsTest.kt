package fr.fenlaria.playmore.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import fr.fenlaria.playmore.core.SourceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneJobsTest : AppHarness() {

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
}

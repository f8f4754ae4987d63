/*
 * Checks Metadata cast photos, filmography, trailers and video lists, Subtitles search and
 * download, and Sports match lookup against the servers that StandIns.start() brings up. One test
 * also checks offline how an episode's file is picked from a zip. Metadata.setup receives the
 * application context before each test. The names, titles and ids in the assertions must match
 * what those servers return.
 */
package fr.fenlaria.playmore.core

import androidx.test.core.app.ApplicationProvider
import fr.fenlaria.playmore.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cast, filmography, trailers, subtitles and sports, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class OnlineExtrasTest {
    @Before fun standIns() {
        StandIns.start()
        Metadata.setup(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun castPhotosFilmographyAndVideos() = runBlocking {
        val info = Metadata.info("Les Veilleurs du Nord", "2021", Kind.SERIES)
        // Photos are keyed by the folded form of a name, so lookups also go through Metadata.fold.
        assertNotNull(info.photos[Metadata.fold("Marc Delorme")])

        val works = Metadata.filmography("Éloïse Varnier")
        assertTrue(works.any { "Les Marées d'argent" in it.titles && it.kind == Kind.MOVIE })

        assertEquals("mRgT4x9LpQe", Metadata.officialTrailer("Les Marées d'argent", "2019", Kind.MOVIE))
        // The first video must be the official trailer with its label; the next check requires a
        // teaser and no repeated id.
        val videos = Metadata.videos("Les Marées d'argent", "2019", Kind.MOVIE, emptyList())
        assertEquals("mRgT4x9LpQe" to "Bande-annonce", videos.first().id to videos.first().label)
        assertTrue(videos.any { it.label == "Teaser" } && videos.map { it.id }.distinct() == videos.map { it.id })
        // An unknown title has no trailer and gives null rather than an error.
        assertEquals(null, Metadata.officialTrailer("Titre inconnu", null, Kind.MOVIE))
    }

    @Test
    fun frenchSubtitlesFoundAndUnzipped() = runBlocking<Unit> {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Searches by title with no year, for season 1, episode 2.
        val found = Subtitles.search("Les Veilleurs du Nord", null, 1, 2)
        // The episode's own file comes out of the whole-season zip.
        val file = Subtitles.download(context, found.first())
        assertTrue(file.readText().contains("-->"))
        assertTrue(Subtitles.search("Titre inconnu", "2001", null, null).isEmpty())
        // The search for this title is expected to fail with a message about saturation; the inner
        // runBlocking is needed because assertThrows takes a plain function.
        val busy = assertThrows(PlaymoreError::class.java) { runBlocking { Subtitles.search("Le Dernier Phare", "1987", null, null) } }
        assertTrue(busy.message!!.contains("saturé"))
        // A missing file's error page is a failed download, not a subtitle.
        val missing = Subtitles.Found("absent", "Absent", "https://dl.subdl.com/subtitle/absent.zip", null)
        // The URL points to a missing file, and its error page must raise PlaymoreError rather
        // than be saved as a subtitle.
        assertThrows(PlaymoreError::class.java) { runBlocking { Subtitles.download(context, missing) } }
    }

    @Test
    fun aSeasonPackGivesTheAskedEpisodeNotOneOfItsTens() {
        // Builds a zip in memory whose first entry is episode 10 and whose second is episode 1,
        // each entry holding its own name as content.
        val zip = java.io.ByteArrayOutputStream().also { out ->
            java.util.zip.ZipOutputStream(out).use { z ->
                for (name in listOf("Serie.S01E10.srt", "Serie.S01E01.srt")) {
                    z.putNextEntry(java.util.zip.ZipEntry(name)); z.write(name.toByteArray()); z.closeEntry()
                }
            }
        }.toByteArray()
        // Asking for episode 1 must return the S01E01 entry, not the S01E10 entry that comes
        // first.
        assertEquals("Serie.S01E01.srt", String(Subtitles.srt(zip, 1)!!))
    }

    @Test
    fun programmeMatchedToItsMatchWithScoreAndStats() = runBlocking {
        // The programme runs from an hour ago to an hour ahead, so the match found is expected to
        // be live with a score.
        val now = System.currentTimeMillis() / 1000
        val p = Programme("Football : Olympique Valmont - AS Brévanne", "Ligue Étoile", now - 3600, now + 3600)
        val m = Sports.find(p)!!
        // The expected title joins the two teams with an en dash instead of the programme's
        // hyphen.
        assertEquals("Olympique Valmont – AS Brévanne", m.title)
        assertTrue(m.isLive && m.home.score != null)
        val full = Sports.details(m)!!
        // details adds statistics and key moments to the match found above.
        assertTrue(full.stats.any { it.label == "Possession" } && full.moments.isNotEmpty())
    }
}

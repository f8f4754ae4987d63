package fr.fenlaria.playmore.core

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

/** Adding a source, against the IPTV provider's stand-in (stubs/IptvProvider.java). */
@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    private val server = "http://iptv.example:8080"

    @Before fun standIns() = StandIns.start()

    /**
     * runBlocking makes the suspending load synchronous, and the progress callback ignores both of
     * its arguments.
     */
    private fun load(src: Source) = runBlocking { Loader.load(src) { _, _ -> } }

    @Test
    fun xtreamLoginGivesChannelsFilmsAndSeriesWithEpisodes() {
        // sourceFrom drops the surrounding spaces and the /player_api.php path, because the next
        // assertion expects the bare server address.
        val src = Loader.sourceFrom(" $server/player_api.php ", "alice", "tele-2024")
        assertEquals(Source("Xtream", SourceType.XTREAM, server, "alice", "tele-2024"), src)
        val c = load(src)
        assertTrue(c.live.isNotEmpty() && c.movies.isNotEmpty() && c.series.isNotEmpty())
        assertEquals(setOf(Kind.LIVE, Kind.MOVIE, Kind.SERIES), c.categories.map { it.kind }.toSet())
        assertTrue(c.live.first().url.startsWith("$server/live/alice/tele-2024/") && c.live.first().url.endsWith(".ts"))

        val details = runBlocking { Loader.details(src, c.series.first()) }
        val first = details.seasons.first().episodes.first()
        assertEquals(1 to 1, first.season to first.episode)
        assertTrue(first.url.startsWith("$server/series/alice/tele-2024/"))
        assertNotNull(runBlocking { Loader.details(src, c.movies.first()) }.plot)
    }

    @Test
    fun playlistLinkGivesTheSameCatalogueAndItsGuide() {
        // A playlist link with credentials only in its query stays an M3U source; only the get.php
        // link below is turned into an Xtream login.
        val m3u = Loader.sourceFrom("$server/playlist.m3u?username=alice&password=tele-2024", "", "")
        assertEquals(SourceType.M3U, m3u.type)
        val c = load(m3u)
        assertTrue(c.live.isNotEmpty() && c.movies.isNotEmpty() && c.series.isNotEmpty())
        assertTrue(c.series.first().episodes!!.isNotEmpty())

        // Each channel's programmes come from the guide that the playlist names.
        val guide = runBlocking { XmlTv.fetch(XmlTv.urls(m3u, c)) }
        // Guide times are in seconds since the epoch, so the clock's milliseconds are divided by
        // 1000.
        val now = System.currentTimeMillis() / 1000
        val channel = c.live.first { it.epgId != null }
        assertTrue(guide.channels[channel.epgId]!!.any { it.start <= now && now < it.stop })

        // A provider's get.php link is read as its Xtream login.
        val xtream = Loader.sourceFrom("$server/get.php?username=alice&password=tele-2024&type=m3u_plus", "", "")
        assertEquals(Source("Xtream", SourceType.XTREAM, server, "alice", "tele-2024"), xtream)
    }

    @Test
    fun wrongLoginsAndAddressesAreRefused() {
        val refused = assertThrows(PlaymoreError::class.java) {
            load(Loader.sourceFrom(server, "alice", "mauvais"))
        }
        assertEquals("Identifiant ou mot de passe incorrect.", refused.message)
        val expired = assertThrows(PlaymoreError::class.java) { load(Loader.sourceFrom(server, "bruno", "ancien")) }
        assertTrue(expired.message!!.startsWith("Abonnement inactif"))
        // sourceFrom itself refuses text that is not an address, and an address with no host,
        // before any load.
        assertThrows(PlaymoreError::class.java) { Loader.sourceFrom("ma playlist", "", "") }
        assertThrows(PlaymoreError::class.java) { Loader.sourceFrom("http://", "alice", "x") }
    }

    @Test
    fun guideEpisodeNumbersAndWindow() {
        val xml = """<?xml version="1.0"?><tv>
            <programme start="20300101120000 +0100" stop="20300101130000 +0100" channel="c1">
              <title>Le Phare</title><episode-num system="xmltv_ns">1.4.0/1</episode-num></programme>
            <programme start="19990101120000 +0000" stop="19990101130000 +0000" channel="c1"><title>Vieux</title></programme>
            </tv>"""
        val start = 1_893_495_600L // 2030-01-01 11:00 UTC
        // The window is one hour either side of start. The first programme starts at 12:00 +0100,
        // which is 11:00 UTC, exactly start, so it is kept. The 1999 programme falls outside the
        // window and is dropped, so single() finds one programme.
        val out = XmlTv.parse(xml.byteInputStream(), start - 3600, start + 3600)
        val p = out.getValue("c1").single()
        assertEquals("Le Phare", p.title)
        assertEquals(start, p.start)
        // xmltv_ns numbers count from zero, so 1.4 reads as season 2, episode 5.
        assertEquals("S2 E5", p.episode)
    }
}

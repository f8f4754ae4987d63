/*
 * Feeds M3u.parse a small playlist holding a channel with guide tags, a film, two episodes out of
 * order and a radio whose group comes from an #EXTGRP line, then checks the catalogue it builds. A
 * second test expects both non-playlist text and a playlist with no URL line to be refused with
 * PlaymoreError.
 */
package fr.fenlaria.playmore.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class M3uTest {

    private val playlist = """
        #EXTM3U url-tvg="http://iptv.example/guide.xml,http://other.example/g.xml"
        #EXTINF:-1 tvg-id="canal1.fr" tvg-name="Canal 1" tvg-logo="http://iptv.example/c1.png" tvg-chno="4" group-title="Infos",Canal 1 HD
        http://iptv.example/live/u/p/101.ts
        #EXTINF:-1 tvg-logo="http://iptv.example/f.png" group-title="Films",La Forêt (2019)
        http://iptv.example/movie/u/p/201.mkv
        #EXTINF:-1 group-title="Séries",Les Voisins S01 E02 - Le Retour
        http://iptv.example/series/u/p/302.mp4
        #EXTINF:-1 group-title="Séries",Les Voisins S01 E01 - Arrivée
        http://iptv.example/series/u/p/301.mp4
        #EXTINF:-1,Radio Locale
        #EXTGRP:Radios
        http://radio.example/stream
    """.trimIndent()

    @Test
    fun playlistLinesBecomeChannelsFilmsAndSeries() {
        val c = M3u.parse(playlist)
        // Of the two comma-separated guide URLs in url-tvg, only the first is kept.
        assertEquals("http://iptv.example/guide.xml", c.epgUrl)

        val canal = c.live.first()
        assertEquals(listOf("Canal 1 HD", "Radio Locale"), c.live.map { it.name })
        assertEquals("canal1.fr", canal.epgId)
        assertEquals(4, canal.num)
        assertEquals("http://iptv.example/c1.png", canal.logo)
        // With no group-title, the #EXTGRP line that follows gives the category, prefixed with the
        // kind.
        assertEquals("LIVE:Radios", c.live[1].categoryId)

        val film = c.movies.single()
        // The year comes from the parenthesised part of the title.
        assertEquals("2019", film.year)
        assertEquals("MOVIE:Films", film.categoryId)

        val series = c.series.single()
        assertEquals("Les Voisins", series.name)
        // Episodes come sorted by season and episode, so E01 is first although it is listed
        // second.
        assertEquals(listOf(1 to 1, 1 to 2), series.episodes!!.map { it.season to it.episode })
        assertEquals("Arrivée", series.episodes!!.first().title)
        // One category per group, in order of first appearance: Infos, Films, Séries, then Radios.
        assertEquals(listOf(Kind.LIVE, Kind.MOVIE, Kind.SERIES, Kind.LIVE), c.categories.map { it.kind })
    }

    @Test
    fun textThatIsNotAPlaylistIsRefused() {
        val e = assertThrows(PlaymoreError::class.java) { M3u.parse("<html>Not found</html>") }
        assertEquals("Ce lien ne renvoie pas une playlist M3U valide.", e.message)
        // A header with an entry but no URL line also fails.
        assertThrows(PlaymoreError::class.java) { M3u.parse("#EXTM3U\n#EXTINF:-1,Rien\n") }
    }
}

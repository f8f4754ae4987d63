/*
 * Checks the rules that playback rests on, without any screen: the positions keep saves per item,
 * series and profile; the DeadChannels record in shared preferences; the Downloads lifecycle
 * against a local server; and the reordering of favourites in AppModel. Tests that start
 * background work poll with await, which also drains the main looper, because downloads run on
 * other threads.
 */
package fr.fenlaria.playmore.core

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import fr.fenlaria.playmore.StandIns
import fr.fenlaria.playmore.ui.AppModel
import fr.fenlaria.playmore.ui.TimeRequest
import fr.fenlaria.playmore.ui.keep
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

/** Rules that playback, downloads and the live list rest on, without their screens. */
@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    /**
     * The Robolectric application, shared by Storage, ExoPlayer, Downloads and AppModel in these
     * tests.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val server = "http://iptv.example:8080"

    /** Waits for the app's own threads (downloads run on Dispatchers.IO). */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            // Fails after 30 seconds instead of hanging; each round runs the pending main-looper
            // tasks, then sleeps 20 ms so that background threads can progress.
            check(System.currentTimeMillis() < end) { "still waiting after 30 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun thePlayerKeepsAPositionUnderItsTitleAndResumesOnlyPastFiveSeconds() {
        val storage = Storage(app)
        val player = ExoPlayer.Builder(app).build()
        val ep = PlayRequest("ep:4001", "$server/series/alice/tele-2024/4001.mkv", "Les Gardiens du Phare",
            mediaKey = "SERIES:301", season = 1, episode = 1, episodeId = "4001")
        // keep reads what is playing from this state, so setting state.value below switches it to
        // the live request.
        val state = mutableStateOf<TimeRequest?>(TimeRequest(ep, 0))
        // Setting the item with a start position makes ms the player's current position, which
        // keep then records.
        fun leaveAt(ms: Long) { player.setMediaItem(MediaItem.fromUri(ep.url), ms); keep(player, storage, state) }
        // Kept under the episode and its series, with the series' last episode; not yet worth resuming.
        leaveAt(5_000)
        assertEquals(5_000L, storage.position("ep:4001"))
        // One call saves the position under both the episode id and the series key, and records
        // the episode id as the series' last episode.
        assertEquals(5_000L, storage.position("SERIES:301"))
        assertEquals("4001", storage.lastEpisode("SERIES:301"))
        storage.saveDuration("ep:4001", 120_000)
        // 5 000 ms into a 120 000 ms episode gives no fraction, whereas 6 000 ms gives 6 000 / 120
        // 000 = 0.05.
        assertNull(storage.fraction("ep:4001"))
        leaveAt(6_000)
        assertEquals(0.05f, storage.fraction("ep:4001")!!, 0.0001f)
        leaveAt(200_000)
        // 200 000 ms exceeds the 120 000 ms duration, and the fraction is capped at 1.
        assertEquals(1f, storage.fraction("ep:4001")!!, 0f)
        // A live channel keeps nothing; another profile has its own positions.
        state.value = TimeRequest(PlayRequest("live:101", "$server/live/alice/tele-2024/101.ts", "Canal Un", live = true), C.TIME_UNSET)
        leaveAt(4_000)
        // Nothing is stored for the live id, so its position reads as 0.
        assertEquals(0L, storage.position("live:101"))
        storage.profile = "kid"
        // After switching profile, the episode's position saved under the previous profile reads
        // as 0.
        assertEquals(0L, storage.position("ep:4001"))
        player.release()
    }

    @Test
    fun aFailingChannelIsMarkedDeadUntilItPlaysAgain() {
        // DeadChannels keeps its state in its prefs field, so the test points it at the app's
        // preferences first.
        DeadChannels.prefs = app.getSharedPreferences("playmore", 0)
        // Several ids can be marked in one call, while markAlive clears just one.
        DeadChannels.markDead(listOf("rule-1", "rule-2"))
        assertTrue(DeadChannels.isDead("rule-1") && DeadChannels.isDead("rule-2"))
        assertFalse(DeadChannels.isDead("rule-3"))
        DeadChannels.markAlive("rule-1")
        assertFalse(DeadChannels.isDead("rule-1"))
        // Kept in the preferences, with the time of the failure.
        val kept = JSONObject(DeadChannels.prefs.getString("playmore.deadChannels", "{}")!!)
        assertFalse(kept.has("rule-1"))
        // The time must be under 60 seconds old, that is, written during this test.
        assertTrue(System.currentTimeMillis() / 1000 - kept.getLong("rule-2") < 60)
    }

    @Test
    fun aDownloadIsWrittenToItsNamedFileWithItsProgressAndKept() {
        StandIns.start()
        val downloads = Downloads(app) { "source" }
        val film = PlayRequest("movie:202", "$server/movie/alice/tele-2024/202.mkv", "Opération Mistral", mediaKey = "MOVIE:202")
        downloads.start(film)
        // The download runs on Dispatchers.IO, so the test polls until the item under the media
        // key reaches DONE.
        await { downloads.item("MOVIE:202")?.state == Download.State.DONE }
        val done = downloads.item("MOVIE:202")!!
        val file = downloads.file(done)
        // The file is named from M3u.hash of the media key plus the URL's extension.
        assertEquals(M3u.hash("MOVIE:202") + ".mkv", file.name)
        assertTrue(file.length() > 0)
        // When done, bytes, written and total all equal the file's size, and progress is exactly
        // 1.
        assertEquals(listOf(file.length(), file.length(), file.length()), listOf(done.bytes, done.written, done.total))
        assertEquals(1f, done.progress, 0f)
        assertEquals(file.length(), downloads.totalBytes)
        // A refused address fails; what finished is kept for the next start; removing deletes the file.
        downloads.start(PlayRequest("movie:999", "$server/movie/alice/tele-2024/999.mp4", "Inconnu"))
        await { downloads.item("movie:999")?.state == Download.State.FAILED }
        // A new Downloads built on the same app still sees the finished item.
        assertEquals(Download.State.DONE, Downloads(app) { "source" }.item("MOVIE:202")?.state)
        downloads.remove("MOVIE:202")
        assertFalse(file.exists())
        assertNull(downloads.item("MOVIE:202"))
        // An episode is filed under its series; a name keeps a short extension, else takes mp4.
        assertEquals("SERIES:301|ep:4001", downloads.key(PlayRequest("ep:4001", "u", "t", mediaKey = "SERIES:301", episode = 1)))
        fun name(remote: String) = Download("id", "t", null, null, remote).fileName.substringAfter('.')
        // An upper-case extension comes back in lower case; a URL with no extension, or with a
        // long one, gives mp4.
        assertEquals(listOf("mkv", "mp4", "mp4"), listOf(name("http://h/a.MKV?t=1"), name("http://h/live/12"), name("http://h/a.webmvideo")))
    }

    @Test
    fun aFavouriteMovesAmongTheFavouritesAndLeavesTheRestOfMyList() {
        val model = AppModel(app)
        // Each toggle of an absent id puts it first, so the list ends in reverse order of the
        // calls.
        listOf("live:3", "live:2", "MOVIE:5", "live:1").forEach(model::toggleMyList) // each goes first
        assertEquals(listOf("live:1", "MOVIE:5", "live:2", "live:3"), model.myList.toList())
        // Here the indexes count only the live: entries, [live:1, live:2, live:3]; moving 0 to 2
        // gives [live:2, live:3, live:1], written back into the live slots, so MOVIE:5 stays at
        // index 1.
        model.moveFavorite(0, 2)
        assertEquals(listOf("live:2", "MOVIE:5", "live:3", "live:1"), model.myList.toList())
        // The move is saved, so storage matches the in-memory list.
        assertEquals(model.myList.toList(), model.storage.myList())
        // Out of range, or in place: nothing moves.
        model.moveFavorite(0, 3)
        model.moveFavorite(1, 1)
        assertEquals(listOf("live:2", "MOVIE:5", "live:3", "live:1"), model.storage.myList())
    }
}

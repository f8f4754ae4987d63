/*
 * Immutable record of one download or scheduled recording, with its state, byte counters and
 * speed; the local file name joins M3u.hash of the id with the remote extension.
 */
package fr.fenlaria.playmore.core

data class Download(
    val id: String,
    val title: String,
    val subtitle: String?,
    val image: String?,
    val remote: String,
    val mediaKey: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val year: String? = null,
    val state: State = State.RUNNING,
    val progress: Float = 0f,
    val bytes: Long = 0L,
    val addedAt: Long = System.currentTimeMillis() / 1_000,
    // Planning fields.
    // start != null -> recording
    val start: Long? = null,
    val stop: Long? = null,
    val system: Long = -1L,
    // Real progress & throughput.
    val written: Long = 0L,
    val total: Long = 0L,
    val speed: Double = 0.0
) {
    enum class State { SCHEDULED, RUNNING, DONE, FAILED }

    val isRecording: Boolean get() = start != null

    val fileName: String
        get() {
            // The extension comes after the last dot before any query, so "a.MKV?t=1" gives "mkv";
            // if it is empty or longer than four characters, "mp4" is used.
            val raw = remote.substringBefore('?').substringAfterLast('.', "")
                .lowercase().takeIf { it.isNotEmpty() && it.length <= 4 } ?: "mp4"
            return "${M3u.hash(id)}.$raw"
        }
}

/*
 * Holds what the player should play as immutable data. next() builds the request for a later
 * episode by copying this one, so show-level fields carry over while the episode fields and the
 * remaining queue are replaced.
 */
package fr.fenlaria.playmore.core

/** What the player is asked to play. */
data class PlayRequest(
    val key: String,
    val url: String,
    val title: String,
    val subtitle: String? = null,
    val live: Boolean = false,
    val mediaKey: String? = null,
    val channel: LiveItem? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val episodeName: String? = null,
    val queue: List<Episode> = emptyList(),
    val image: String? = null,
    val episodeId: String? = null,
    val year: String? = null,
    val rewound: Boolean = false,
) {
    /** The request for [e], queued with the episodes that follow it in the queue. */
    fun next(e: Episode): PlayRequest {
        // Drops every episode up to and including e, matched by id. For example, a queue [a, b, c]
        // with e = b leaves [c]. If e isn't in the queue, nothing is left.
        val rest = queue.dropWhile { it.id != e.id }.drop(1)
        // copy keeps title, live, channel, image, year, mediaKey and rewound as they were, and the
        // key gets the "ep:" prefix.
        return copy(
            key = "ep:" + e.id,
            url = e.url,
            subtitle = "S" + e.season + ", É" + e.episode + " · " + e.cleanTitle,
            season = e.season,
            episode = e.episode,
            episodeName = e.cleanTitle,
            queue = rest,
            episodeId = e.id,
        )
    }
}

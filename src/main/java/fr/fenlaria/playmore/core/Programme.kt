package fr.fenlaria.playmore.core

/** One guide entry — title + window, plus optional synopsis/episode/artwork. */
data class Programme(
    val title: String,
    val desc: String,
    val start: Long,
    val stop: Long,
    val subtitle: String? = null,
    val episode: String? = null,
    val image: String? = null,
)

/*
 * Holds one episode of a series: its stream URL, season and number, plus optional artwork, plot,
 * duration and rating. cleanTitle is the title as Titles.clean aligns it, like Media.title.
 */
package fr.fenlaria.playmore.core

data class Episode(
    val id: String,
    val title: String,
    val season: Int,
    val episode: Int,
    val url: String,
    val image: String? = null,
    val plot: String? = null,
    val duration: String? = null,
    val rating: Double? = null,
) {
    val cleanTitle: String get() = Titles.clean(title)
}

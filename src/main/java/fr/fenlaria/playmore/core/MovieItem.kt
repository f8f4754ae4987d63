/*
 * Movie entry of the catalog with its kind fixed to MOVIE; rating, year, added and genre default
 * to null.
 */
package fr.fenlaria.playmore.core

data class MovieItem(
    override val id: String,
    override val name: String,
    override val poster: String?,
    override val categoryId: String,
    val url: String,
    override val rating: Double? = null,
    override val year: String? = null,
    override val added: Double? = null,
    override val genre: String? = null,
) : Media {
    override val kind: Kind get() = Kind.MOVIE
}

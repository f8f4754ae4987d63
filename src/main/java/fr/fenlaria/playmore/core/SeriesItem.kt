/*
 * Describes a series as a Media of kind SERIES. It carries an optional plot and backdrop, and its
 * episodes are null until they are provided.
 */
package fr.fenlaria.playmore.core

data class SeriesItem(
    override val id: String, override val name: String, override val poster: String?,
    override val categoryId: String, override val rating: Double? = null,
    override val year: String? = null, override val added: Double? = null,
    override val genre: String? = null, val plot: String? = null, val backdrop: String? = null,
    val episodes: List<Episode>? = null,
) : Media { override val kind get() = Kind.SERIES }

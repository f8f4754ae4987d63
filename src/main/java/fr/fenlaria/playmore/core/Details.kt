/*
 * Holds optional descriptive metadata for a title; every field defaults to null or an empty season
 * list, so partial details need no arguments.
 */
package fr.fenlaria.playmore.core

data class Details(
    val plot: String? = null,
    val cast: String? = null,
    val director: String? = null,

    val genre: String? = null,
    val release: String? = null,
    val duration: String? = null,

    val rating: Double? = null,
    val backdrop: String? = null,
    val poster: String? = null,

    val seasons: List<Season> = emptyList(),
    val trailer: String? = null
)

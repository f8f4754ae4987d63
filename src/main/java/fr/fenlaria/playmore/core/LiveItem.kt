/*
 * Holds one live channel: its stream URL and category, plus an optional logo, guide id, number and
 * archive value.
 */
package fr.fenlaria.playmore.core

data class LiveItem(
    val id: String,
    val name: String,
    val logo: String?,
    val categoryId: String,
    val url: String,
    val epgId: String? = null,
    val num: Int? = null,
    val archive: Int? = null,
)

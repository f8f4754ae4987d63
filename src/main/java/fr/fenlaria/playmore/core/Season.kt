/*
 * Groups a season number with the episodes that belong to it.
 */
package fr.fenlaria.playmore.core

data class Season(val number: Int, val episodes: List<Episode>)

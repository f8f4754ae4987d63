/*
 * Searches events with the away team named first and the home team second.
 */
package fr.fenlaria.playmore.core

internal suspend fun TheSportsDBProvider.searchAwayHome(away: String, home: String) =
    events("search", mapOf("s" to "Soccer", "h" to away, "a" to home))

/*
 * Searches events with a query naming the home team, then the away team.
 */
package fr.fenlaria.playmore.core

internal suspend fun TheSportsDBProvider.searchHomeAway(home: String, away: String) =
    events("search", mapOf("s" to "Soccer", "h" to home, "a" to away))

/*
 * Searches events with a query naming the home team, then the away team.
 */
package fr.fenlaria.playmore.core

private suspend fun TheSportsDBProvider.searchOne(home: String, away: String) =
    events("search", mapOf("q" to "$home vs $away"))

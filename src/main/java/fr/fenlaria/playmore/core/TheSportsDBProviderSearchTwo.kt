/*
 * Searches events with the away team named first and the home team second.
 */
package fr.fenlaria.playmore.core

private suspend fun TheSportsDBProvider.searchTwo(away: String, home: String) =
    events("search", mapOf("q" to "$away vs $home"))

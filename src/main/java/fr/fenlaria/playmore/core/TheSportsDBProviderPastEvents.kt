/*
 * Fetches one day's events through events, checking the shared days map before making any request.
 */
package fr.fenlaria.playmore.core

// Results are cached per date and sport; empty results are not cached.
internal suspend fun TheSportsDBProvider.pastEvents(date: String, name: String): List<SportMatch> {
    // Keyed "day/SportName" like the provider's days map; an empty name means all sports.
    val key = "$date/$name"
    days[key]?.let { return it }
    val params = mutableMapOf("d" to date)
    // An empty name leaves out the sport filter.
    if (name.isNotEmpty()) params["s"] = name
    return events("day", params).also { if (it.isNotEmpty()) days[key] = it }
}

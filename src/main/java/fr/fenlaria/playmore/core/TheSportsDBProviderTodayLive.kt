/*
 * Fetches live events through the live endpoint, sending no parameters.
 */
package fr.fenlaria.playmore.core

internal suspend fun TheSportsDBProvider.todayLive() =
    events("live", emptyMap())

/*
 * Fetches the events for the date that day derives from the current time.
 */
package fr.fenlaria.playmore.core

internal suspend fun TheSportsDBProvider.todayDay() =
    events("day", mapOf("d" to TheSportsDBProvider.day(System.currentTimeMillis())))

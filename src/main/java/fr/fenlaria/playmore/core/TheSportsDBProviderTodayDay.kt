/*
 * Fetches the events for the date that day derives from the current time.
 */
package fr.fenlaria.playmore.core

private suspend fun TheSportsDBProvider.todayDay() =
    events("day", mapOf("date" to TheSportsDBProvider.day(System.currentTimeMillis())))

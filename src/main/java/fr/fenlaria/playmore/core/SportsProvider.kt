/*
 * Declares suspend operations for sports data: today's and recent matches, past results per sport,
 * match details, and search by team pair.
 */
package fr.fenlaria.playmore.core

interface SportsProvider {
    suspend fun today(): List<SportMatch>
    suspend fun pastWeek(): List<SportMatch>
    /** Finished games of the last `days` days for `sport`. */
    suspend fun past(days: Int, sport: String): List<SportMatch>
    suspend fun details(m: SportMatch): SportMatch
    suspend fun search(home: String, away: String): List<SportMatch>
}

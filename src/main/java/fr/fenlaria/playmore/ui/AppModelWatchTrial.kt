/*
 * Sleeps until the grant's expiry, bumps clock, then announces the trial end; without an expiry it
 * announces at once.
 */
package fr.fenlaria.playmore.ui

import fr.fenlaria.playmore.core.PremiumGrant
import kotlinx.coroutines.delay

/** Wait out an active trial, then say it is over. The expiry is stored
 *  in epoch seconds and measured against the wall clock. */
internal suspend fun AppModel.watchTrialFlow(grant: PremiumGrant?) {
    grant?.expires?.let { expires ->
        val wait = expires - System.currentTimeMillis() / 1000.0
        if (wait > 0) {
            // Capped at eight days.
            val ms = ((wait + 1) * 1000).coerceAtMost(8.0 * 24 * 3600 * 1000).toLong()
            delay(ms)
        }
        clock++
    }
    announceTrialEnd()
}

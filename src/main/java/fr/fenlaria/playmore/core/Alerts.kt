/*
 * Schedules or immediately posts notifications through Notifier for three reminder kinds: playlist
 * expiry, Premium end and new series episodes. Each kind has an on/off switch stored in the
 * "playmore" SharedPreferences. All times are epoch seconds, and scheduled reminders are set three
 * days before the deadline. The expiry and premium methods first clear their notification id and
 * then repost it, so calling them again replaces the previous reminder. A Compose state counter
 * ties the switches to the UI: isOn reads it and set bumps it.
 */
package fr.fenlaria.playmore.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableIntStateOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Les rappels : fin d'abonnement d'une playlist, nouveaux épisodes des séries suivies et
 * échéance de Premium. Chacun peut être activé ou coupé.
 */
class Alerts(private val c: Context) {

    private val prefs = c.getSharedPreferences("playmore", Context.MODE_PRIVATE)
    /**
     * Reading this state inside isOn lets composables that call isOn recompose after set changes a
     * switch.
     */
    private val tick = mutableIntStateOf(0)
    /** Trois jours avant l'échéance, en secondes. */
    private val lead = 259_200L
    /**
     * Day and month in French without a year, for example "5 mars".
     */
    private val day = SimpleDateFormat("d MMMM", Locale.FRANCE)

    fun isOn(k: AlertKind): Boolean {
        tick.intValue
        // Seul le rappel d'abonnement est actif par défaut.
        return prefs.getBoolean("pm.alerts.${k.name.lowercase()}", k == AlertKind.EXPIRY)
    }

    fun set(k: AlertKind, on: Boolean) {
        prefs.edit().putBoolean("pm.alerts.${k.name.lowercase()}", on).apply()
        tick.intValue++
    }

    /**
     * L'échéance d'une playlist, en secondes. Le rappel est programmé trois jours avant ; si l'on
     * est déjà dans ce délai, il s'affiche tout de suite, une seule fois par échéance.
     */
    fun expiry(src: Source, exp: Long?) {
        // The id hashes url plus username, so two accounts on the same server get separate
        // reminders and separate "already posted" records.
        val id = "alert.expiry." + M3u.hash(src.url + src.username)
        // Clearing first means a switched-off kind or a missing date also removes any earlier
        // reminder.
        Notifier.clear(c, id)
        if (!isOn(AlertKind.EXPIRY) || exp == null || exp <= 0) return
        val now = System.currentTimeMillis() / 1000
        if (exp <= now) return
        val body = "Votre playlist « ${src.name} » prend fin le ${day.format(Date(exp * 1000))}. " +
            "Pensez à la renouveler auprès de votre fournisseur."
        // With exp at now + 10 days, the reminder is scheduled at now + 7 days. With exp at now +
        // 1 day, the else branch posts it immediately.
        if (exp - lead > now) {
            // Rappel programmé pour trois jours avant l'échéance.
            Notifier.post(c, id, "Abonnement bientôt terminé", body, at = exp - lead)
        } else {
            // On ne prévient qu'une fois par échéance : on mémorise pour quoi on l'a fait.
            if (prefs.getLong("pm.alerts.exp.$id", 0) == exp) return
            prefs.edit().putLong("pm.alerts.exp.$id", exp).apply()
            Notifier.post(c, id, "Abonnement bientôt terminé", body)
        }
    }

    /**
     * L'échéance de Premium (semaine offerte, essai ou renouvellement), en secondes : rappel
     * programmé trois jours avant, s'il reste assez de temps.
     */
    fun premium(ends: Long?, trial: Boolean, offered: Boolean = false) {
        Notifier.clear(c, "alert.premium")
        // Unlike expiry, there is no immediate branch here: with three days or less left, nothing
        // is posted.
        if (!isOn(AlertKind.PREMIUM) || ends == null || ends - lead <= System.currentTimeMillis() / 1000) return
        val date = day.format(Date(ends * 1000))
        val titre = when {
            // When offered is true, its text takes precedence over the trial text, although both
            // share the same title.
            offered || trial -> "Fin de votre essai"
            else -> "Renouvellement de Premium"
        }
        val texte = when {
            offered -> "Votre semaine de Premium offerte se termine le $date. Ensuite, votre compte repasse en Free : passez à Premium pour tout garder."
            trial -> "Votre essai de Playmore Premium se termine le $date. Il devient un abonnement sauf si vous l'annulez."
            else -> "Votre abonnement Playmore Premium arrive à échéance le $date : il se renouvelle sauf si vous l'avez annulé."
        }
        Notifier.post(c, "alert.premium", titre, texte, at = ends - lead)
    }

    /**
     * Les nouveaux épisodes des séries suivies (sources Xtream) : le nombre d'épisodes du serveur
     * est comparé au dernier relevé enregistré.
     */
    suspend fun episodes(src: Source, series: List<SeriesItem>) {
        if (!isOn(AlertKind.EPISODES) || src.type != SourceType.XTREAM) return
        // Holds the last episode count per source and series id. Missing or unreadable stored JSON
        // restarts from an empty object.
        val eps = kotlin.runCatching { org.json.JSONObject(prefs.getString("pm.alerts.eps", "{}")!!) }
            .getOrElse { org.json.JSONObject() }
        for (s in series.take(20)) {   // au plus 20 séries par passage
            // A failed fetch skips the series and leaves its stored count unchanged.
            val now = kotlin.runCatching { Xtream.seriesDetails(src, s.id) }.getOrNull() ?: continue
            val count = now.seasons.sumOf { it.episodes.size }
            val key = "${M3u.hash(src.url + src.username)}|${s.id}"
            // The first time a series is seen, its count is only recorded and nothing is posted. A
            // lower count posts nothing but is still stored.
            if (eps.has(key) && count > eps.getInt(key)) {
                val n = count - eps.getInt(key)
                Notifier.post(
                    c, "alert.episodes.${s.id}",
                    "Nouvel épisode",
                    if (n == 1) "${Titles.clean(s.name)} : un nouvel épisode est disponible."
                    else "${Titles.clean(s.name)} : $n nouveaux épisodes sont disponibles.",
                )
            }
            eps.put(key, count)
        }
        // Counts are saved once, after every fetch has finished. If the coroutine is cancelled
        // midway, nothing from that pass is kept.
        prefs.edit().putString("pm.alerts.eps", eps.toString()).apply()
    }

}

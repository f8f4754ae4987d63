/*
 * Schedules local reminders: post either shows a notification at once or sets an AlarmManager
 * alarm whose broadcast carries title, body and channel to NotifyReceiver, which calls show. Each
 * id maps to one alarm and one notification through its action and hashCode, so posting the same
 * id again replaces both and clear cancels both. setup creates the channel that show's
 * notifications are posted to.
 */
package fr.fenlaria.playmore.core

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import fr.fenlaria.playmore.R

// MARK: Notifier. Aucun serveur : AlarmManager réveille le receveur, qui
// poste la notification.

object Notifier {
    const val CHANNEL = "playmore"
    const val EXTRA_CHANNEL = "playmore.channel"

    fun setup(c: Context) {
        c.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, "Rappels et alertes", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Programmes à venir, abonnement, nouveaux épisodes." },
        )
    }

    /**
     * Before API 33 no runtime permission is needed; from 33 on it checks POST_NOTIFICATIONS.
     */
    fun allowed(c: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The per-id action keeps ids whose hashCode collide from sharing one PendingIntent, and
     * FLAG_UPDATE_CURRENT puts in the new extras when an id is rescheduled.
     */
    private fun intent(c: Context, id: String, title: String, body: String, channel: String?) =
        PendingIntent.getBroadcast(
            c, id.hashCode(),
            Intent(c, NotifyReceiver::class.java)
                .setAction("playmore.notify.$id")
                .putExtra("id", id).putExtra("title", title)
                .putExtra("body", body).putExtra(EXTRA_CHANNEL, channel),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    // `at` : horodatage Unix de déclenchement voulu. Une heure déjà passée se
    // notifie aussitôt plutôt que de disparaître silencieusement.
    fun post(c: Context, id: String, title: String, body: String,
             at: Long? = null, channel: String? = null) {
        val now = System.currentTimeMillis()
        // Seconds become milliseconds pushed at least one second ahead, so a past time takes the
        // under-1500 ms branch: ten minutes ago gives due = now + 1000 and shows at once, while an
        // hour ahead sets an alarm.
        val due = at?.times(1000)?.coerceAtLeast(now + 1000)
        if (due == null || due - now < 1500) {
            show(c, id, title, body, channel)
            return
        }
        val am = c.getSystemService(AlarmManager::class.java)!!
        val pending = intent(c, id, title, body, channel)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            // Sans droit d'alarme exacte : fenêtre d'une minute avant l'heure voulue.
            am.setWindow(AlarmManager.RTC_WAKEUP, due - 60_000, 60_000, pending)
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pending)
        }
    }

    fun clear(c: Context, id: String) {
        // Extras do not count when PendingIntents are matched, so a blank intent with the same
        // action and request code cancels the alarm set by post.
        c.getSystemService(AlarmManager::class.java)!!.cancel(intent(c, id, "", "", null))
        NotificationManagerCompat.from(c).cancel(id.hashCode())
    }

    fun show(c: Context, id: String, title: String, body: String, channel: String?) {
        if (!allowed(c)) return
        val open = c.packageManager.getLaunchIntentForPackage(c.packageName)!!
        // Touchée, la notification rouvre l'app avec la chaîne concernée.
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_CHANNEL, channel)
        val tap = PendingIntent.getActivity(
            c, id.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val note = NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true).setContentIntent(tap)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // runCatching drops any exception thrown by notify.
        runCatching { NotificationManagerCompat.from(c).notify(id.hashCode(), note) }
    }
}

/*
 * Receives the alarm broadcast built by Notifier and shows its notification; an intent without an
 * id is ignored, and a missing title or body becomes empty.
 */
package fr.fenlaria.playmore.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotifyReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val id = i.getStringExtra("id") ?: return
        Notifier.show(
            c, id,
            i.getStringExtra("title").orEmpty(),
            i.getStringExtra("body").orEmpty(),
            i.getStringExtra(Notifier.EXTRA_CHANNEL),
        )
    }
}

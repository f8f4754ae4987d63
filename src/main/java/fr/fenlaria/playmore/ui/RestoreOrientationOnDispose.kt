/*
 * When Compose disposes the effect, hands screen orientation back to the system and shows the
 * status and navigation bars again, but only when model.tv is false.
 */
package fr.fenlaria.playmore.ui

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Rend l'écran au système en quittant le lecteur. */
class RestoreOrientationOnDispose(
    private val model: AppModel,
    private val activity: ComponentActivity,
    private val compat: WindowInsetsControllerCompat,
) : DisposableEffectResult {
    override fun dispose() {
        if (!model.tv) {
            // UNSPECIFIED drops whatever orientation was requested before, so the system chooses
            // again.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            compat.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}

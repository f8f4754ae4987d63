/*
 * On leaving the player, non-TV devices get free orientation and visible system bars back, while
 * TV devices are left untouched.
 */
package fr.fenlaria.playmore.ui

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import fr.fenlaria.playmore.ui.tv.isTelevision

// Restaure la barre et l’orientation libre à la sortie du lecteur.
private fun DisposableEffectScope.restoreOrientationOnDispose(
    activity: ComponentActivity,
    controller: WindowInsetsControllerCompat,
) = onDispose {
    if (!isTelevision(activity)) {
        // UNSPECIFIED hands the orientation choice back to the system.
        activity.requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}

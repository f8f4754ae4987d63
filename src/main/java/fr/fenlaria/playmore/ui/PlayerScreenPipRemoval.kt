package fr.fenlaria.playmore.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer

// Retire l’écouteur PiP à la sortie du lecteur.
internal fun DisposableEffectScope.removePipListenerOnDispose(
    activity: ComponentActivity,
    listener: Consumer<PictureInPictureModeChangedInfo>,
) = onDispose { activity.removeOnPictureInPictureModeChangedListener(listener) }

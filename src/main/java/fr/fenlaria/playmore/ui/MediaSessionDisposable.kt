/*
 * Releases the given media session, if there is one, when its Compose disposable effect is
 * disposed.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaSession

class MediaSessionDisposable(private val session: MediaSession?) : DisposableEffectResult {
    override fun dispose() {
        session?.release()
    }
}

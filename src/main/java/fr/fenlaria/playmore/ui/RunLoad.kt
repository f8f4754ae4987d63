/*
 * Loads a source through Loader while reporting progress, then makes the result the current
 * catalog and source. It then sets up Epg, expiry alerts, the device's shortcuts, any pending link
 * and the tutorial, and starts the episode check in the given scope. The source is persisted and
 * pushed last, only when asked. Errors become user-facing French messages. The narrower network
 * exceptions are matched before the general IOException branch so that their messages win.
 */
package fr.fenlaria.playmore.ui

import android.app.Application
import android.content.Context
import fr.fenlaria.playmore.core.Loader
import fr.fenlaria.playmore.core.PlaymoreError
import fr.fenlaria.playmore.core.SeriesItem
import fr.fenlaria.playmore.core.Source
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Loads a source into the catalog; the new-episode check is launched in [scope]. */
internal suspend fun AppModel.runLoad(scope: CoroutineScope, src: Source, save: Boolean) {
    try {
        // The callback updates progressLabel and progress as the loader reports them.
        val cat = Loader.load(src) { label, frac -> progressLabel = label; progress = frac }
        catalog = cat
        // The source is assigned only after the load succeeds. A later failure still resets it
        // when save is true.
        source = src
        Epg.enabled = boolSetting("epgEnabled", true)
        Epg.attach(src, cat, boolSetting("epgPreload", true))
        alerts.expiry(src, cat.expDate)
        donateShortcuts()
        // Un lien mis en attente s'ouvre maintenant que le catalogue existe.
        pendingLink?.let { pendingLink = null; openLink(it) }
        // Le didacticiel s'ouvre tant qu'il n'a pas été marqué comme vu.
        if (!getApplication<Application>().getSharedPreferences("playmore", Context.MODE_PRIVATE).getBoolean(Tutorial.KEY, false)) tutorialOpen = true
        // Nouveaux épisodes : on compare ce qu'on suit au catalogue tout juste chargé. La récupération
        // des listes d'épisodes se fait en arrière-plan, sans bloquer l'interface.
        scope.launch {
            // Entries of myList missing from the new catalog, or not series, are dropped before
            // the check.
            val series = myList.mapNotNull { cat.find(it) as? SeriesItem }
            alerts.episodes(src, series)
        }
        // Only reached when every step above succeeded.
        if (save) { storage.saveSource(src); pushSource(src) }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of becoming an error message.
        // The loading flag below is then left untouched.
        throw e
    } catch (e: Exception) {
        // Anything other than a PlaymoreError becomes a French sentence
        // telling the user what went wrong instead of the raw exception message.
        error = when (e) {
            is PlaymoreError -> e.message
            is UnknownHostException,
            is ConnectException,
            is NoRouteToHostException -> "Le serveur est injoignable. Vérifiez votre connexion et l'adresse de la playlist."
            is SocketTimeoutException,
            is InterruptedIOException -> "Le serveur met trop de temps à répondre. Réessayez dans un instant."
            is SSLException -> "La connexion sécurisée au serveur a échoué."
            is IOException -> "La connexion au serveur a été interrompue. Réessayez."
            else -> "La playlist n'a pas pu être chargée."
        }
        if (save) source = null
    }
    loading = false
}

/*
 * Serves as the app's entry activity. On creation it sets up full-screen drawing, routes image
 * loading through the shared network client, and locks TV devices to landscape with the bars
 * hidden. It then prepares notifications, shortcuts and metadata, wires the reminder permission
 * request, and finally shows the Compose interface. Incoming intents become playmore links handed
 * to the model's openLink, both at launch and later through onNewIntent. The model comes from
 * viewModels, so it outlives rotation and other configuration changes.
 */
package fr.fenlaria.playmore

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import coil.Coil
import coil.ImageLoader
import fr.fenlaria.playmore.core.Metadata
import fr.fenlaria.playmore.core.Net
import fr.fenlaria.playmore.core.Notifier
import fr.fenlaria.playmore.core.Shortcuts
import fr.fenlaria.playmore.ui.AppModel
import fr.fenlaria.playmore.ui.PlaymoreApp

class MainActivity : ComponentActivity() {

    private val model: AppModel by viewModels()

    /** Une nouvelle intention arrive alors que l'activité tourne déjà : on la traite comme au lancement. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(i: Intent?) {
        if (i == null) return
        i.getStringExtra("playmore.channel")?.let { model.openLink("playmore://live/$it") }
        val uri = i.data?.takeIf { it.scheme == "playmore" } ?: return
        model.openLink(uri.toString())
    }

    /**
     * Sur téléviseur, la touche Retour va droit à la navigation (BackHandler) : Compose la prendrait
     * sinon d'abord pour sortir le focus de l'élément choisi, et chaque Retour demanderait deux appuis.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!model.tv || event.keyCode != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) onBackPressedDispatcher.onBackPressed()
        return true
    }

    /**
     * The launcher is a field because activity result registration must happen before the activity
     * is started. Calling it later from onCreate's callbacks would fail.
     */
    private val notifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // On retient si la permission de notifications a été refusée.
        model.reminders.refused = !granted
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // Sans ça, Android pose un voile semi-transparent sur la barre de gestes (gestuelle) ou
        // les boutons (3 touches). On veut tout l'écran : le voile n'a rien à y faire.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        // Les images passent par le client réseau partagé, avec un fondu de 250 ms.
        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .okHttpClient(Net.client)
                .crossfade(250)
                .build(),
        )
        // Sur téléviseur : on impose le paysage, et les barres s'effacent, réaffichées d'un balayage.
        if (model.tv) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        if (model.tv) {
            WindowCompat.getInsetsController(window, window.decorView).apply {
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        // Notifications, raccourcis et métadonnées se préparent avant l'affichage de l'interface.
        Notifier.setup(this)
        Shortcuts.setup(this)
        Metadata.setup(this)
        // Below Android 13 the lambda does nothing, so the result callback never runs and
        // refused is never set there.
        model.reminders.askPermission = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // After a recreation such as a rotation, savedInstanceState is non-null. The launch intent
        // was already handled then, so skipping it avoids opening the same link twice.
        if (savedInstanceState == null) handle(intent)
        setContent { PlaymoreApp(model) }
    }
}

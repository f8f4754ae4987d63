package fr.fenlaria.playmore.jobs

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import fr.fenlaria.playmore.MainActivity
import fr.fenlaria.playmore.StandIns
import fr.fenlaria.playmore.ui.AppModel
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the app as the host does: MainActivity created by Robolectric on a phone, a tablet or a TV,
 * against the stand-ins of stubs/, and read through Compose's semantics.
 */
abstract class AppHarness {
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val model: AppModel get() = ViewModelProvider(activity)[AppModel::class.java]

    /** The Xtream login of the IPTV stand-in, and its playlist link. */
    val server = "http://iptv.example:8080"
    val playlist = "$server/playlist.m3u?username=alice&password=tele-2024"

    enum class Device(val qualifiers: String) {
        PHONE("w411dp-h891dp-port-xxhdpi"),
        TABLET("sw800dp-w1280dp-h800dp-land-xhdpi"),
        TV("w960dp-h540dp-land-television-xhdpi"),
    }

    fun launch(device: Device = Device.PHONE, link: String? = null): MainActivity {
        StandIns.start()
        RuntimeEnvironment.setQualifiers(device.qualifiers)
        val app = RuntimeEnvironment.getApplication()
        if (device == Device.TV) shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val intent = (if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            .setClass(app, MainActivity::class.java)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity
    }

    /** Waits (the app's network threads work for real) until [text] shows. */
    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 30_000): SemanticsNodeInteraction {
        rule.waitUntil(timeout) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
        }
        return rule.onAllNodes(hasText(text, substring = substring)).onFirst()
    }

    fun waitUntil(timeout: Long = 30_000, condition: () -> Boolean) = rule.waitUntil(timeout) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    fun click(text: String, substring: Boolean = false) = waitFor(text, substring).performClick()

    fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** Loads the stand-in's Xtream source through the model, as the add screen does. */
    fun withSource(user: String = "alice", pass: String = "tele-2024") {
        rule.runOnUiThread { model.add(server, user, pass) }
        waitUntil { model.catalog != null && !model.loading }
    }
}

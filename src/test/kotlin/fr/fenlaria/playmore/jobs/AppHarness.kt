package fr.fenlaria.playmore.jobs

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import fr.fenlaria.playmore.MainActivity
import fr.fenlaria.playmore.StandIns
import fr.fenlaria.playmore.core.Net
import fr.fenlaria.playmore.ui.AppModel
import fr.fenlaria.playmore.ui.TourFrames
import fr.fenlaria.playmore.ui.Tutorial
import okhttp3.FormBody
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.ContinuationInterceptor

/**
 * Runs the app as the host does: MainActivity created by Robolectric on a phone, a tablet or a TV,
 * against the stand-ins of stubs/, and read through Compose's semantics.
 */
abstract class AppHarness {
    @OptIn(ExperimentalTestApi::class) @get:Rule val rule = createEmptyComposeRule(MainLooperTestDispatcher())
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
        forgetLastApplication()
        RuntimeEnvironment.setQualifiers(device.qualifiers)
        val app = RuntimeEnvironment.getApplication()
        if (device == Device.TV) shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val intent = (if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            .setClass(app, MainActivity::class.java)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity
    }

    /** Each test's app is stopped at its end, so that none of its work runs on into the next test. */
    @After fun stopTheApp() { runCatching { controller.pause().stop().destroy() } }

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

    /** A new account, which starts the app's own 7-day Premium trial. */
    fun premiumTrial(timeout: Long = 60_000) {
        rule.runOnUiThread { model.createAccount("trial-${System.nanoTime()}@example.com", "un mot de passe sûr") }
        waitUntil(timeout) { model.premiumActive }
    }

    /** The welcome tour marked as seen (the tour is a job of its own). */
    fun seenTour() {
        RuntimeEnvironment.getApplication().getSharedPreferences("playmore", 0).edit().putBoolean(Tutorial.KEY, true).commit()
    }

    /** Closes the tour that opens after the first source, as its "Passer" does; it leaves the app on the live tab. */
    fun skipTour() {
        click("Passer")
        waitUntil { !model.tutorialOpen }
    }

    /** A Premium phone on the films' tab, its source loaded and the tour closed. */
    fun premiumFilms() {
        launch()
        premiumTrial()
        withSource()
        skipTour()
        dock("movies")
        waitFor("Top 10 : films")
    }

    /** Taps a slot of the phone's dock (icons only), found where the tour finds it. */
    fun dock(tab: String) {
        waitUntil { TourFrames.frames["dock:$tab"] != null }
        val at = TourFrames.frames.getValue("dock:$tab").center
        rule.onAllNodes(isRoot()).onFirst().performTouchInput { click(at) }
    }

    /** The other side of a sheet (the phone or the computer), as the stand-ins offer it. */
    fun other(url: String, form: Map<String, String> = emptyMap()) {
        val request = Request.Builder().url(url)
        if (form.isNotEmpty()) request.post(FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build())
        Net.client.newCall(request.build()).execute().use { assertTrue(it.body!!.string(), it.isSuccessful) }
    }

    /**
     * The test JVM keeps lifecycle's static AndroidViewModelFactory, built with the first test's
     * Application: without this, a later test's AppModel would read the earlier test's storage.
     */
    private fun forgetLastApplication() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)

    /**
     * Writes made outside a composition (the app's network threads, a test's own calls) reach the
     * screen once the global snapshot is applied. Compose's GlobalSnapshotManager does it on
     * AndroidUiDispatcher.Main, built once per JVM: when a test ends with that dispatch pending,
     * Robolectric's reset drops it and the dispatcher never runs again, so later tests would wait
     * forever on those writes. Each test applies them itself, on its own main looper, from before
     * the Compose rule's first wait (this rule is the outer one) to its end. The dispatcher's own
     * lost dispatch, which the compositions' effects wait on, is posted again.
     */
    @get:Rule(order = Int.MIN_VALUE) val applyWrites = object : ExternalResource() {
        private var applier: ObserverHandle? = null
        override fun before() {
            val posted = AtomicBoolean(false)
            val main = Handler(Looper.getMainLooper())
            Snapshot.sendApplyNotifications()
            val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(ui)
            val dispatch = field("dispatchCallback")
            if (field("scheduledTrampolineDispatch") == true) main.post(dispatch as Runnable)
            if (field("scheduledFrameDispatch") == true) (field("choreographer") as Choreographer).postFrameCallback(dispatch as Choreographer.FrameCallback)
            applier = Snapshot.registerGlobalWriteObserver {
                if (posted.compareAndSet(false, true)) main.post { posted.set(false); Snapshot.sendApplyNotifications() }
            }
        }
        override fun after() { applier?.dispose() }
    }
}

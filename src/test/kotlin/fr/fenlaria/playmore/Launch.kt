package fr.fenlaria.playmore

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host part (README: `bash tools/start`): Robolectric creates MainActivity as a
 * phone, a tablet (sw600dp) or a TV (television UI mode and the leanback feature), with an optional
 * playmore:// link, lets it run, then writes a PNG of its window and the texts it shows into
 * target/start/. Not a test of a job: surefire runs it only when named (-Dtest=Launch).
 *   -Dplaymore.device=phone|tablet|tv  -Dplaymore.link=playmore://…  -Dplaymore.seconds=12
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    private val qualifiers = mapOf(
        "phone" to "w411dp-h891dp-port-xxhdpi",
        "tablet" to "sw800dp-w1280dp-h800dp-land-xhdpi",
        "tv" to "w960dp-h540dp-land-television-xhdpi",
    )

    @Test
    fun start() {
        val device = System.getProperty("playmore.device", "phone")
        RuntimeEnvironment.setQualifiers(qualifiers.getValue(device))
        val app = RuntimeEnvironment.getApplication()
        if (device == "tv") shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        StandIns.start()
        val link = System.getProperty("playmore.link").orEmpty()
        val intent = if (link.isEmpty()) Intent(Intent.ACTION_MAIN)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java))
            .setup().get()
        run(System.getProperty("playmore.seconds", "12").toLong())

        val out = File("target/start").apply { mkdirs() }
        val window = activity.window
        val bmp = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bmp, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        File(out, "$device.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = texts(window.decorView)
        File(out, "$device.txt").writeText(texts.joinToString("\n"))
        println("start: ${out.absolutePath}/$device.png\n" + texts.joinToString("\n") { "  $it" })
    }

    /** Lets the app run: the main looper in small steps, while its network threads work for real. */
    private fun run(seconds: Long) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> buildList { collect(view.semanticsOwner.unmergedRootSemanticsNode, this) }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun collect(node: SemanticsNode, into: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { into += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { into += "[${it.text}]" }
        node.children.forEach { collect(it, into) }
    }
}
